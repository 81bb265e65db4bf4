package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Display;

/**
 * A framed panel screen (menus, keypad, digit picker, chat view) shown through ScreenManager2:
 * show() opens it, hide() closes it (on leaving). paint() draws the frame and title,
 * keyAt() answers 2 for the close box (touch phones), handleKey() is the key round.
 */
public class Screen2 extends BaseScreen {

    /** The close-box icon. */
    public static ImageData closeIcon;

    protected int left;
    protected int inset = 3;
    protected int font = 3;
    protected String title;
    protected int panelWidth;
    protected int panelHeight;
    protected int contentHeight;
    protected int keyResult;
    protected int count;
    protected int marginX = 3;
    protected int marginY = 2;
    protected KeyCodes handler;
    protected boolean confirmed;
    protected boolean cancelled;
    private Screen2 parent;

    public Screen2() {
        this(Display.keyCodes);
    }

    public Screen2(KeyCodes keys) {
        super(Display.instance, keys, Display.pointerTracker);
        handler = keys;
    }

    /** Loads the close box; without its image it is an empty one, so dialogs still lay out. */
    public static void loadCloseIcon() {
        if (closeIcon == null) {
            closeIcon = Resources2.getIcon(Resources2.CLOSE_ICON);
            if (closeIcon == null) {
                closeIcon = new ImageData(null);
            }
        }
    }

    /** The screens read the clock themselves; nothing is kept here. */
    public static void updateTime() {
    }

    /** Fills key with values 0..key.length-1 drawn from seed (a linear congruential walk). */
    public static void fillKey(int[] key, long seed) {
        for (int i = 0; i < key.length; i++) {
            seed = seed * 0x5DEECE66DL + 11 & 0xFFFFFFFFFFFFL;
            key[i] = (int) ((seed >>> 17) % key.length);
        }
    }

    public void show() {
        visible = active = true;
        keyResult = 0;
        confirmed = cancelled = false;
    }

    /** Leaves the screen. */
    public void hide() {
        setOpen(false);
    }

    public boolean canEnter() {
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isBusy() {
        return visible;
    }

    /** Inner margins of the content. */
    public void setMargins(int marginX, int marginY) {
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public boolean isEnabled() {
        return visible;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public void setParent(Screen2 parent) {
        this.parent = parent;
    }

    public Screen2 getParent() {
        return parent;
    }

    public boolean hitTest(int x, int y) {
        return visible && ViewBounds.contains(left, top, left + panelWidth, top + panelHeight, x, y);
    }

    public int getTitleHeight() {
        return title == null ? 0 : FontManager.getFontHeight(3) + 4;
    }

    /** Places the close box in the title's right end. */
    public void relayout() {
        int size = getTitleHeight() > 0 ? getTitleHeight() : FontManager.getFontHeight(3) + 4;
        closeBox.setBounds(left + panelWidth - size, top, size, size);
    }

    /** Per-frame update. */
    public int handleInput() {
        return 0;
    }

    /** -1 while closed, else 0. */
    public int handleKey() {
        return visible ? 0 : -1;
    }

    /** -1 outside (or closed), 2 on the close box, else 0. */
    public int keyAt(int x, int y) {
        if (!visible) {
            return -1;
        }
        if (Display.hasPointer && closeBox.contains(x, y)) {
            return 2;
        }
        return hitTest(x, y) ? 0 : -1;
    }

    /** The frame and title; -1 while closed, 1 when a title was drawn, else 0. */
    public int paint(Graphics g) {
        if (!visible) {
            return -1;
        }
        ViewBounds.drawBar(g, left, top, panelWidth, panelHeight, Resources2.panelColor);
        int th = getTitleHeight();
        if (th > 0) {
            ViewBounds.drawBar(g, left, top, panelWidth, th, Resources2.borderColor);
            FontManager.drawText(g, title, left + inset + 2, top + th / 2, 2, 3);
        }
        if (Display.hasPointer && closeIcon != null) {
            closeIcon.draw(g, closeBox.getX() + closeBox.getWidth() / 2, closeBox.getY() + closeBox.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        Resources2.drawFrame(g, left, top, panelWidth, panelHeight, 0);
        return th > 0 ? 1 : 0;
    }
}
