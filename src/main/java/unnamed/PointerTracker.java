package unnamed;

/**
 * Touch state. press/drag/release come from the event thread; reset() starts an input frame: the
 * press and release edges that arrived since the last reset become visible for that frame.
 */
public final class PointerTracker {

    private static final int DRAG_SLOP = 6;

    private boolean down;
    private boolean newPress;
    private boolean newRelease;
    private boolean pressEdge;
    private boolean releaseEdge;
    private boolean moved;
    private boolean lockX;
    private boolean lockY;
    private int x;
    private int y;
    private int startX;
    private int startY;

    public final synchronized void press(int px, int py) {
        down = newPress = true;
        newRelease = moved = lockX = lockY = false;
        x = startX = px;
        y = startY = py;
    }

    public final synchronized void drag(int px, int py) {
        if (!down) {
            return;
        }
        x = px;
        y = py;
        if (Math.abs(x - startX) > DRAG_SLOP || Math.abs(y - startY) > DRAG_SLOP) {
            moved = true;
        }
    }

    public final synchronized void release() {
        if (down) {
            down = false;
            newRelease = true;
        }
    }

    /** Drops the gesture in progress (a soft key was pressed). */
    public final synchronized void cancel() {
        down = newPress = newRelease = pressEdge = releaseEdge = moved = false;
    }

    public final synchronized void reset() {
        pressEdge = newPress;
        releaseEdge = newRelease;
        newPress = newRelease = false;
    }

    /** The edges of this frame are handled. */
    public final void consume() {
        pressEdge = releaseEdge = false;
    }

    public final void releaseLock() {
        lockX = lockY = false;
    }

    public final void setHorizontalLock(boolean lock) {
        lockX = lock;
    }

    public final void setVerticalLock(boolean lock) {
        lockY = lock;
    }

    /** Something to handle: the pointer is down, or went down or up this frame. */
    public final boolean isPressed() {
        return down || pressEdge || releaseEdge;
    }

    public final boolean wasPressed() {
        return pressEdge;
    }

    /** Moving while down; with stop, the movement so far is forgotten. */
    public final boolean isDragging(boolean stop) {
        boolean dragging = down && moved && !pressEdge;
        if (stop) {
            moved = false;
        }
        return dragging;
    }

    /** The gesture ended this frame; getDeltaX/Y give its travel. */
    public final boolean isTapped() {
        return releaseEdge;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getDeltaX() {
        return lockY && !lockX ? 0 : x - startX;
    }

    public final int getDeltaY() {
        return lockX && !lockY ? 0 : y - startY;
    }
}
