package unnamed;

import javax.microedition.lcdui.Graphics;

/** A box of the page layout. */
public final class Rect {

    private int x;
    private int y;
    private int w;
    private int h;

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setHeight(int h) {
        this.h = h;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return w;
    }

    public final int getHeight() {
        return h;
    }

    public final int getRight() {
        return x + w;
    }

    public final int getBottom() {
        return y + h;
    }

    private boolean holds(Rect r) {
        return r.x >= x && r.y >= y && r.x + r.w <= x + w && r.y + r.h <= y + h;
    }

    /**
     * One of the two lies wholly inside the other: a box inside the view, or a box taller than the
     * view that covers it. A point (empty box) tests as inside.
     */
    public final boolean contains(Rect r) {
        return holds(r) || r.holds(this);
    }

    public static boolean intersects(Rect a, Rect b) {
        return a.x < b.x + b.w && b.x < a.x + a.w && a.y < b.y + b.h && b.y < a.y + a.h;
    }

    /** Clips drawing to this box. */
    public final void draw(Graphics g) {
        g.setClip(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
