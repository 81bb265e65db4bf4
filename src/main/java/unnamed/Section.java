/*
 * Draws a header row with an open/close icon and a title above its children, flips between open
 * and closed on activation, and mirrors that state as "1"/"0" into an optional hidden field. When
 * closed, layout still runs over the children but then shifts them by a large negative offset and
 * shrinks the block to the header height, so only the header takes space and gets painted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A titled block (div) that opens and closes on activation; its children stand one per line.
 * Closed, they are laid out far above the page, out of sight and out of reach.
 */
public final class Section extends LayoutNode implements Selectable {

    private static final int AWAY = -100000;

    private final String title;
    private boolean expanded;
    private final Image open;
    private final Image close;
    private final int imgW;
    private final int imgH;
    private final int imgDx;
    private final int imgDy;
    private final int textDx;
    private final boolean store;
    private HiddenField hidden;
    private final Font font = Viewport.getFont(1);

    public Section(String title, boolean expanded, String imgOpen, String imgClose, int imgW, int imgH, int imgDx,
                   int imgDy, int textDx, boolean store, LayoutNode parent, Viewport viewport) {
        super(viewport);
        this.title = title == null ? "" : title;
        this.expanded = expanded;
        open = imgOpen == null ? null : viewport.loadImage(imgOpen, true);
        close = imgClose == null ? null : viewport.loadImage(imgClose, true);
        // Without a given size the icon is 4 pixels smaller than the font height, and the title
        // starts 4 pixels after the icon unless textDx is set.
        this.imgW = imgW > 0 ? imgW : font.getHeight() - 4;
        this.imgH = imgH > 0 ? imgH : font.getHeight() - 4;
        this.imgDx = imgDx;
        this.imgDy = imgDy;
        this.textDx = textDx > 0 ? textDx : this.imgW + 4;
        this.store = store;
        this.parent = parent;
        indent = 2;
    }

    /** The field that carries the open state ("1"/"0"); with store it is sent with forms. */
    public final void setHidden(HiddenField field) {
        hidden = field;
        if (store) {
            field.name = "div_" + title;
        }
        updateState();
    }

    public final void updateState() {
        if (hidden != null) {
            hidden.value = expanded ? "1" : "0";
        }
    }

    public void activate() {
        expanded = !expanded;
        updateState();
        viewport.follow(this);
    }

    public boolean isVertical() {
        return true;
    }

    protected int measure(int w) {
        // This is the height of the header row alone, whatever the width: font height 16 with a
        // 12-pixel icon at imgDy 0 gives max(16, 12) + 2 = 18.
        return Math.max(font.getHeight(), imgH + imgDy) + 2;
    }

    public void layout(int x, int y, int maxW) {
        super.layout(x, y, maxW);
        // The full layout runs first; a closed block then moves every child away and reports only
        // the header height.
        if (!expanded) {
            for (int i = 0; i < childCount; i++) {
                children[i].move(0, AWAY);
            }
            rect.setHeight(measure(0));
        }
    }

    public void paint(Graphics g) {
        int x = rect.getX();
        int y = rect.getY();
        int h = measure(0);
        Rect.fillRect(g, x, y, rect.getWidth(), h, hasFocus ? 0xB0C8F0 : 0xE8E8F0);
        Image img = expanded ? open : close;
        if (img != null) {
            g.drawImage(img, x + imgDx, y + imgDy + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            // Without images a box is drawn instead: a minus when open, with a vertical stroke
            // added when closed to form a plus.
            g.setColor(0x404040);
            int cy = y + imgDy + 1 + imgH / 2;
            g.drawRect(x + imgDx + 1, y + imgDy + 1, imgW - 1, imgH - 1);
            g.drawLine(x + imgDx + 3, cy, x + imgDx + imgW - 3, cy);
            if (!expanded) {
                g.drawLine(x + imgDx + 1 + imgW / 2, y + imgDy + 3, x + imgDx + 1 + imgW / 2, y + imgDy + imgH - 1);
            }
        }
        g.setFont(font);
        g.setColor(0);
        g.drawString(title, x + textDx, y + 1, Graphics.TOP | Graphics.LEFT);
        if (expanded) {
            // Children are painted only while open; closed ones sit at the AWAY offset anyway.
            super.paint(g);
        }
    }
}
