package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of fixed height whose children (one per line) run upwards by step pixels a tick and
 * start over; a clickable box runs its action (or its first link) when activated.
 */
public final class ScrollBox extends LayoutNode implements Selectable {

    private final int boxHeight;
    private final int step;
    final String action;
    private final boolean clickable;
    private int offset;
    private int contentHeight;

    public ScrollBox(Viewport viewport, int width, int height, int step, String action, boolean clickable) {
        super(viewport);
        setWidth(width);
        boxHeight = height;
        this.step = step;
        this.action = action;
        this.clickable = clickable;
    }

    public boolean isVertical() {
        return true;
    }

    public final boolean isClickable() {
        return clickable;
    }

    public void layout(int x, int y, int maxW) {
        super.layout(x, y, maxW);
        contentHeight = rect.getHeight();
        offset = 0;
        rect.setHeight(boxHeight);
    }

    private void scrollTo(int to) {
        for (int i = 0; i < childCount; i++) {
            children[i].move(0, offset - to);
        }
        offset = to;
    }

    /** Brings the focused child into the box before the page checks whether it is seen. */
    public final void prepare() {
        for (int i = 0; i < childCount; i++) {
            Rect r = children[i].rect;
            if (children[i].hasFocus && (r.getY() < rect.getY() || r.getBottom() > rect.getBottom())) {
                scrollTo(offset + r.getY() - rect.getY());
            }
        }
    }

    /** One tick of the run (nothing while a child has focus). */
    public final void update() {
        if (step <= 0 || contentHeight <= boxHeight) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].hasFocus) {
                return;
            }
        }
        scrollTo(offset + step >= contentHeight ? 0 : offset + step);
        viewport.requestRepaint();
    }

    public void activate() {
        viewport.follow(this);
    }

    public void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(rect.getX(), rect.getY(), rect.getWidth(), boxHeight);
        super.paint(g);
        g.setClip(cx, cy, cw, ch);
        paintFocus(g);
    }
}
