package unnamed;

import javax.microedition.lcdui.Graphics;

/** Empty room (space, br) or a line (hr); width 0 takes the whole line. */
public final class Spacer extends LayoutNode {

    private final int h;
    private int color = -2;

    /** With percent, w is a share of the line and h of the screen height. */
    public Spacer(Viewport viewport, int w, int h, boolean percent) {
        super(viewport);
        if (percent) {
            setWidthPercent(w);
            h = h * MathUtil.getMetric(3) / 100;
        } else {
            setWidth(w);
        }
        this.h = h;
    }

    /** A rule h pixels thick; color -1 draws it grey. */
    public Spacer(Viewport viewport, int w, int h, int color) {
        this(viewport, w, h, false);
        this.color = color;
    }

    /** A line break. */
    public static Spacer create(Viewport viewport) {
        return new Spacer(viewport, 0, 2, false);
    }

    protected int measure(int w) {
        return h;
    }

    public void paint(Graphics g) {
        if (color != -2) {
            Rect.fillRect(g, rect.getX(), rect.getY(), rect.getWidth(), h, color == -1 ? 0xC0C0C0 : color);
        }
    }
}
