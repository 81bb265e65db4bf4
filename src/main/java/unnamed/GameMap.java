package unnamed;

import galaxy.Display;

/** The strip that lies on the soft-key bar; the map band above ends at its top (getHeight). */
public final class GameMap {

    private int y;

    /** The strip is drawn 1:1; the scale is not used. */
    public void setScale(int sx, int sy) {
    }

    /** The strip spans the width from x; only its top matters here. */
    public void setOffset(int x, int y, int width) {
        this.y = y;
    }

    /** Top of the strip. */
    public int getHeight() {
        return y;
    }

    /** Keeps the strip on the bar (its height follows the font, which settings change). */
    public void refresh() {
        if (Display.softKeys != null) {
            y = Display.screenHeight - Display.softKeys.getHeight();
        }
    }
}
