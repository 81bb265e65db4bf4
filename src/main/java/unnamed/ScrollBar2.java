/*
 * Holds a bar's placement, its visible and total extents and a scroll position, and draws a track
 * with a thumb sized and placed in proportion to them. The position is also read back as a content
 * offset (getPos) and as the amount left to scroll either way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The page's scroll bar (vertical, or horizontal when made with 1). */
public final class ScrollBar2 {

    private final boolean horizontal;
    private int x;
    private int y;
    private int length;
    private int visible;
    private int total;
    private int pos;

    public ScrollBar2() {
        this(0);
    }

    public ScrollBar2(int kind) {
        horizontal = kind == 1;
    }

    public static int getPreferredWidth() {
        return 4;
    }

    public static int getPreferredHeight() {
        return 4;
    }

    public final void setBounds(int x, int y, int length) {
        this.x = x;
        this.y = y;
        this.length = length;
    }

    public final void setRange(int visible, int total) {
        this.visible = visible;
        this.total = total;
    }

    public final void setPosition(int pos) {
        this.pos = pos;
    }

    /** The content offset: the negated position. */
    public final int getPos() {
        return -pos;
    }

    public final int getScrollUp() {
        return pos;
    }

    /**
     * Returns what remains past the visible part, never below zero: total 200, visible 50 and pos
     * 120 give 30.
     */
    public final int getScrollDown() {
        return Math.max(0, total - visible - pos);
    }

    public final void draw(Graphics g) {
        // When there is nothing to scroll or no room, no bar is drawn, which also keeps the
        // divisor below positive.
        if (total <= visible || length <= 0) {
            return;
        }
        int thumb = Math.max(6, length * visible / total);
        // Clamping pos to total - visible pins the thumb at the end. For example, length 100,
        // visible 50 and total 200 give a thumb of 25, and pos 75 puts it at 75 * 75 / 150 = 37.
        int at = (length - thumb) * Math.min(pos, total - visible) / (total - visible);
        int w = getPreferredWidth();
        if (horizontal) {
            Rect.fillRect(g, x, y, length, w, Resources2.TRACK_COLOR);
            Rect.fillRect(g, x + at, y, thumb, w, Resources2.accentColor);
        } else {
            Rect.fillRect(g, x, y, w, length, Resources2.TRACK_COLOR);
            Rect.fillRect(g, x, y + at, w, thumb, Resources2.accentColor);
        }
    }
}
