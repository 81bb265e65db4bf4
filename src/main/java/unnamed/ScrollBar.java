/*
 * Draws a scroll bar along one axis and turns scroll requests into an offset clamped to 0..range,
 * where range is valueMax minus valueMin. The thumb position follows the offset in proportion.
 * loadThumb must run before setRange or paint, since both read the shared thumb image. setBounds
 * must come before setRange, which sizes the thumb from length. Direction 2, the default, lays the
 * bar out vertically; any other value lays it out horizontally.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ScrollBar {

    private int          x;
    private int          y;
    private int          length;
    /**
     * Set by setRange to valueMax minus valueMin. The offset stays within 0..range.
     */
    private int          range;
    private int          valueMin;
    private static Image thumbImage;
    private int          layoutDirection;
    private int          thumbHeight;
    /**
     * Distance the thumb can travel: length minus thumbLength.
     */
    private int          page;
    private int          trackStart;
    private int          thumbLength;
    private int          offset;
    private static int   minThumb;
    private int          thumbPos;
    private boolean      hasRange;
    private int          valueMax;
    private static int   thumbWidth;

    static {
        MultiME.classLoaded("ex");
    }

    public ScrollBar() {
        this(2);
    }

    public ScrollBar(int dir) {
        // Placeholder range until setRange is called. hasRange stays false until then, so scroll
        // and paint do nothing.
        valueMin = 300;
        valueMax = 500;
        layoutDirection = dir;
    }

    /**
     * Loads the shared thumb image and sets the smallest thumb length to 15 pixels. setRange and
     * paint read both values.
     */
    public static void loadThumb(boolean force)
    {
        thumbImage = Resources2.loadImage(Resources2.THUMB_ID);
        thumbWidth = thumbImage.getWidth();
        minThumb = 15;
    }

    public static int getThumbWidth()
    {
        return thumbWidth;
    }

    /**
     * The thumb returns to the track start, but the offset keeps its value until the next
     * setOffset.
     */
    public final void setBounds(int x, int y, int length)
    {
        this.x = x;
        this.y = y;
        this.length = length;
        if (layoutDirection == 2) {
            trackStart = this.y;
        } else {
            trackStart = this.x;
        }
        thumbPos = trackStart;
    }

    /**
     * Thumb length is length scaled by valueMin over valueMax, at least 15 and at most length. For
     * example, length 100 with 30..120 gives range 90, thumbLength 25 and page 75.
     */
    public final void setRange(int min, int max)
    {
        valueMin = min;
        valueMax = max;
        range = valueMax - valueMin;
        if (range <= 0) {
            hasRange = false;
            return;
        }
        hasRange = true;
        thumbLength = length * valueMin / valueMax;
        if (thumbLength < minThumb) {
            thumbLength = minThumb;
        }
        thumbHeight = thumbImage.getHeight();
        // paint tiles the thumb image every thumbHeight pixels, so that step is capped to the
        // track length.
        if (thumbHeight > length) {
            thumbHeight = length;
        }
        if (thumbLength > length) {
            thumbLength = length;
        }
        page = length - thumbLength;
    }

    /**
     * Clamps to 0..range and moves the thumb in proportion: with page 75 and range 90, offset 45
     * puts it at trackStart + 37.
     */
    private int setOffset(int value)
    {
        offset = value;
        if (offset < 0) {
            offset = 0;
        }
		if (offset > range) {
			offset = range;
		}
        if (range != 0) {
            thumbPos = trackStart + page * offset / range;
        }
        return offset;
    }

    public final int scroll(int amount, boolean byItem)
    {
        if (!hasRange) {
            return 0;
        }
        int ampl = amount;
        if (byItem && valueMin != 0) {
            // Item amounts scale by valueMax/valueMin in integer maths: 1 item with 30..120 moves
            // 4 units; with a minimum of 0 they move unscaled.
            ampl = ampl * valueMax / valueMin;
        }
        int old = offset;
        setOffset(offset + ampl);
        // Returns 1 if the offset moved, and 0 when it was already clamped at either end.
        return offset != old ? 1 : 0;
    }

    public final int getInvertedOffset()
    {
        return -offset;
    }

    public final void moveTo(int pos)
    {
        setOffset(pos);
    }

    public final void paint(Graphics g)
    {
        if (!hasRange) {
            return;
        }
        galaxy.Painter.saveClip(g);
        if (layoutDirection == 2) {
            ViewBounds.drawTrack(g, x, y, thumbWidth, length, Resources2.TRACK_COLOR);
            galaxy.Painter.fillRect(g, x, thumbPos, thumbWidth, thumbLength);
            // Tiles the image from thumbPos in steps of thumbHeight until the thumb length is
            // covered.
            for (int i = thumbPos; i < thumbPos + thumbLength; i += thumbHeight) {
                g.drawImage(thumbImage, x, i, 0);
            }
        } else {
            ViewBounds.drawTrack(g, x, y, length, thumbWidth, Resources2.TRACK_COLOR);
            galaxy.Painter.fillRect(g, thumbPos, y, thumbLength, thumbWidth);
            for (int i = thumbPos; i < thumbPos + thumbLength; i += thumbHeight) {
                galaxy.Painter.drawImage(g, thumbImage, i, y, 5, 0);
            }
        }
        galaxy.Painter.restoreClip(g);
    }

    /**
     * Distance left to the far end, which is 0 once the offset reaches range.
     */
    public final int getRemaining()
    {
        return range - offset;
    }

    public final int getOffset()
    {
        return offset;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ex");
    }

    /**
     * Clears the shared thumb state, so loadThumb has to run again before setRange or paint.
     */
    public static void staticSuperCleaningRoutine()
    {
        thumbImage = null;
        thumbWidth = 0;
        minThumb = 0;
    }
}
