package unnamed;

import javax.microedition.lcdui.Graphics;

/** A rectangle, plus the static box and track drawing the screens share. */
public final class ViewBounds {

    private int x;
    private int y;
    private int width;
    private int height;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Sets the size and keeps the corner. */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final boolean contains(int px, int py) {
        return contains(x, y, x + width, y + height, px, py);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** Corners (x1,y1) inclusive and (x2,y2) exclusive. */
    public static boolean contains(int x1, int y1, int x2, int y2, int px, int py) {
        return px >= x1 && px < x2 && py >= y1 && py < y2;
    }

    public static void drawCard(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public static void drawBar(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** A scroll track: a filled box with a darker outline. */
    public static void drawTrack(Graphics g, int x, int y, int w, int h, int color) {
        drawBar(g, x, y, w, h, color);
        g.setColor((color >> 1) & 0x7F7F7F);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
