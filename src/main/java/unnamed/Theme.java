package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Display;
import galaxy.Strings;

/**
 * The soft-key bar along the bottom of the screen: a left and a right label (set directly or by
 * mode), an optional caption in the middle; pick() tells which label a touch hit.
 */
public final class Theme {

    private int width;
    private int screenHeight;
    private boolean visible;
    private boolean enabled = true;
    private boolean pressed;
    private int pressedKey = -1;
    private String left;
    private String right;
    private String caption;

    public Theme(int width, int height, boolean visible) {
        this.visible = visible;
        resize(width, height);
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.screenHeight = height;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Preset labels: 1 main menu (no session), 2 a screen or dialog, 4/5 the alternate bar,
     * 6 the chat, 7 main menu in a session, 8 the chat view open; others clear the labels.
     */
    public final void setMode(int mode) {
        int l = -1;
        int r = -1;
        switch (mode) {
            case 1:
                l = Strings.OK;
                break;
            case 2:
                l = Strings.OK;
                r = Strings.BACK;
                break;
            case 4:
            case 6:
                l = Strings.MENU_LEFT;
                r = Strings.BACK;
                break;
            case 5:
                r = Strings.BACK;
                break;
            case 7:
                l = Strings.OK;
                r = Strings.EXIT_RIGHT;
                break;
            case 8:
                l = Strings.WRITE;
                r = Strings.BACK;
                break;
        }
        setLabels(l < 0 ? null : Strings.get(l), r < 0 ? null : Strings.get(r));
    }

    public final void setLabels(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public final void setLeftCommand(String label) {
        left = label;
    }

    public final void setRightCommand(String label) {
        right = label;
    }

    /** A disabled bar shows no labels and takes no touches. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final void reset() {
        left = right = caption = null;
        enabled = true;
        pressed = false;
        pressedKey = -1;
    }

    /** Shows soft key i (0 left, 1 right) pressed until clearPressed. */
    public final void select(int key) {
        pressedKey = key;
    }

    public final void clearPressed() {
        pressedKey = -1;
    }

    /**
     * 0 for the left label, 1 for the right one, -1 when the touch is elsewhere; the middle third
     * is the caption's (Display: a tap at the bottom centre opens the message-info form).
     */
    public final int pick(int x, int y) {
        if (!visible || !enabled || y < getY() || x >= width / 3 && x < width - width / 3) {
            return -1;
        }
        if (x < width / 2) {
            return left != null ? 0 : -1;
        }
        return right != null ? 1 : -1;
    }

    public final int getHeight() {
        return FontManager.getFontHeight(2) + 6;
    }

    public final int getY() {
        return screenHeight - getHeight();
    }

    /** Distance of the chat panel's top from the screen bottom: the panel sits on the bar. */
    public final int getTopBarHeight() {
        return getHeight() + Display.panelHeight;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int h = getHeight();
        int y = getY();
        ViewBounds.drawBar(g, 0, y, width, h, pressed ? Resources2.highlightColor : Resources2.barColor);
        if (pressedKey >= 0) {
            ViewBounds.drawBar(g, pressedKey == 0 ? 0 : width / 2, y, width / 2, h, Resources2.highlightColor);
        }
        if (enabled) {
            FontManager.drawText(g, left, 4, y + h / 2, 2, 2);
            FontManager.drawText(g, right, width - 4, y + h / 2, 8 | 2, 2);
        }
        FontManager.drawText(g, caption, width / 2, y + h / 2, 1 | 2, 2);
    }
}
