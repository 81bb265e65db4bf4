/*
 * Holds one menu row: an optional icon sprite followed by a text box, plus key, tag, index and
 * listener values kept for the caller. The icon choice sets the text offset and width through
 * layout, so each icon change runs updateIconHeight and then layout, and setContent re-wraps the
 * text to the resulting width. Two shared sprites serve the on and off icon types and are swapped
 * by setSelected; other positive types come from ErrorText.lookup or ResourceLoader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Display;
import galaxy.ItemListener;
import galaxy.Painter;
import galaxy.TextBox;
import multime.MultiME;

public final class MenuItem {

    private int index;
    private int itemHeight;
    private int maxWidth;
    private int textWidth;
    private int textOffset;
    private int iconHeight;
    private int rowHeight;
    private int font;
    private int fontHeight;
    private int textLength;

    /**
     * Shared by all items; created by refreshIcons and set to null by the cleaning routine.
     */
    private static ImageSprite onIcon;
    private static ImageSprite offIcon;

    private ImageSprite icon;
    /**
     * True only for the shared on/off icons, which setSelected may swap.
     */
    private boolean presetIcon;

    private TextBox textBox;
    private String text;
    private String key;
    private String tag;
    private ItemListener listener;

    public MenuItem(String label, String text, int type, int availHeight, int availWidth, int typeFont) {

        refreshIcons(false);

        this.text = text;
        this.itemHeight = availHeight;
        this.maxWidth = availWidth;
        this.font = typeFont;

        // textWidth is still 0 at this point; setContent below lays out first and then passes the
        // computed width.
        this.textBox = new TextBox("", textWidth, font);

        setIconType(type);
        setContent(label);

        fontHeight = FontManager.getFontHeight(font);
        // Pointer devices get rows 1.5 times the font height, so a font height of 12 gives 18 and
        // a rowHeight of 20.
        if (Display.hasPointer) {
            fontHeight = fontHeight * 3 / 2;
        }

        rowHeight = fontHeight + 2;
    }

    public static void refreshIcons(boolean force) {
        // The sprites are built once; force rebuilds them even when they already exist.
        if (onIcon == null || force) {
            onIcon = new ImageSprite(Resources2.loadImage(Resources2.onIconType()), 1, 6);
            offIcon = new ImageSprite(Resources2.loadImage(Resources2.offIconType()), 1, 6);
        }
    }

    public final void setContent(String str) {
        if (str == null) {
            return;
        }

        layout();

        this.textBox.setText(str, this.textWidth);
        this.textLength = FontManager.measureWidth(str, this.font);
    }

    public final String getContent() {
        return this.textBox.getText();
    }

    private void layout() {
        this.textOffset = 3;
        if (this.icon != null) {
            // Text starts past the icon plus a 3-pixel gap, with iconHeight also serving as the
            // icon width. Example: an icon of height 14 gives textOffset 20 and a textWidth of
            // maxWidth minus 20.
            this.textOffset += this.iconHeight + 3;
        }
        this.textWidth = this.maxWidth - this.textOffset;
    }

    private void setIconType(int type) {
        ImageSprite sprite = null;

        if (type == Resources2.onIconType()) {
            this.icon = onIcon;
            presetIcon = true;
        } else if (type == Resources2.offIconType()) {
            this.icon = offIcon;
            presetIcon = true;
        } else if (type > 0 && (sprite = ErrorText.lookup(type)) == null) {
            ResourceLoader.beginLoad(1);
            this.icon = new ImageSprite(ResourceLoader.load(type, true, true), 6);
        }

        if (sprite == null) {
            setIcon(this.icon);
        } else {
            setIcon(sprite);
        }
    }

    public final void clearIcon() {
        this.icon = null;
        updateIconHeight();
        layout();
    }

    private void setIcon(ImageSprite sprite) {
        this.icon = sprite;
        updateIconHeight();
        layout();
    }

    public final void setImage(ImageData imgData) {
        this.icon = new ImageSprite(imgData, 6);
        updateIconHeight();
        layout();
    }

    public final ImageData getImage() {
        return this.icon.getImageData();
    }

    private void updateIconHeight() {
        if (this.icon != null) {
            // Type 3 sprites get a fixed 14-pixel height; others use their own height and restart
            // their animation.
            if (this.icon.getType() == 3) {
                this.iconHeight = 14;
            } else {
                this.iconHeight = this.icon.getHeight();
                this.icon.reset();
            }
        } else {
            this.iconHeight = 0;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.icon != null) {
            // The icon animation advances one frame per paint.
            this.icon.nextFrame();
            int centeredY = y + 1 + this.fontHeight / 2 + 1;
            this.icon.draw(g, x + 3, centeredY, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        if (this.textBox != null && this.textBox.getDisplayText() != null) {
            int textX = x + this.textOffset;
            int textY = y + this.fontHeight / 2 + 1 - 1;
            FontManager.drawText(g, this.textBox.getDisplayText(), textX, textY, 2, this.font);
        }
    }

    public final void setSelected(boolean selected) {
        this.textBox.refreshLayout();
        // Selected rows show the off-type icon and unselected rows the on-type icon.
        if (this.presetIcon) {
            if (selected) {
                setIconType(Resources2.offIconType());
            } else {
                setIconType(Resources2.onIconType());
            }
        }
    }

    public final void resetText() {
        this.textBox.clearBuffer();
    }

    public final int getRowHeight() {
        return this.rowHeight;
    }

    public final int getWidth() {
        // Full row width: the icon space plus the measured text width.
        return this.textOffset + this.textLength;
    }

    public final int measureText() {
        return Painter.measure(this.text);
    }

    public final int getItemHeight() {
        return this.itemHeight;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setKey(String str) {
        this.key = str;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setTag(String str) {
        this.tag = str;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public final ItemListener getListener() {
        return this.listener;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fr");
    }

    public static void staticSuperCleaningRoutine() {
        onIcon = null;
        offIcon = null;
    }

    static {
        MultiME.classLoaded("fr");
    }
}
