/*
 * Draws a horizontal progress bar whose position, width, height and drawing style come from
 * per-resolution tables that layoutForScreen selects. Callers lay the bar out first, call advance
 * once per completed step, and call paint on each frame. paint draws a background box, then fills
 * rows up to an x position proportional to progress over max. The colour and layout tables are
 * static and shared by every instance. staticClinitSuperClone and staticSuperCleaningRoutine
 * rebuild and reset that static state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ProgressBarView {

    /**
     * Filled amount. advance and paint clamp it to max, while setProgress stores any value as
     * given.
     */
    private int           progress;
    /**
     * Denominator of the fill: 100 from the constructor, and 214 once layoutForScreen reaches its
     * end.
     */
    private int           max;
    private final ViewBounds frame;
    /**
     * Drawing style taken from the Type table. paint handles 2, 4, 8 and 11 and draws nothing for
     * any other value, including the initial 0.
     */
    private int           style;
    public static int     frameCounter;
    /**
     * Once freeze sets this, advance returns before changing progress or requesting a repaint.
     */
    private boolean       frozen;

    static {
        MultiME.classLoaded("ew");
        // Row colour tables: paint uses index 0 for the background, 1 for the border, and 2 upward
        // for one fill line each.
        Red = new int[]{13, 1, 0, 0, 0, 0, 1, 1, 1};
        Green = new int[]{0, 16, 154, 140, 120, 97, 73, 50, 30};
        Blue = new int[]{76, 197, 255, 249, 241, 231, 221, 211, 203};
        // These four layout tables line up with the resolutions array in layoutForScreen: entry i
        // gives x, y, width and height for the i-th screen size.
        HPos = new int[]{12, 12, 12, 25, 21, 41, 20, 54, 24, 24, 24, 88, 30, 50, 80, 35, 144, 140, 66, 360, 400};
        VPos = new int[]{154, 205, 169, 200, 212, 201, 298, 169, 307, 373, 413, 230, 450, 398, 460, 576, 307, 343, 728, 272, 300};
        Width = new int[]{104, 104, 108, 126, 134, 126, 168, 112, 192, 192, 192, 144, 258, 252, 200, 290, 192, 210, 348, 254, 348};
        Type = BarHeight = new int[]{2, 8, 2, 2, 2, 2, 11, 2, 4, 11, 11, 4, 11, 8, 8, 11, 4, 8, 11, 11, 11};
    }

    public ProgressBarView() {
        max = 100;
        frame = new ViewBounds();
    }

    public final void layoutForScreen(int screenWidth, int screenHeight) {
        try {
            // The index matched here selects the same entry of HPos, VPos, Width and the shared
            // height/style table. An unlisted size keeps index 0, the 128x160 layout.
            String resolutions[] = {"128x160", "128x220", "132x176", "176x208", "176x220", "208x208", "208x320", "220x176", "240x320", "240x400", "240x480", "320x240", "320x480", "352x416", "360x480", "360x640", "480x320", "480x360", "480x800", "640x320", "800x352"};
            int displayWidth = galaxy.Display.screenWidth;
            int displayHeight = galaxy.Display.screenHeight;
            String resolution = "" + screenWidth + "x" + screenHeight;
            // 480x640 and 640x480 have no table row, so they borrow the 360-wide layouts. Width
            // and height are changed too, so the centring offset below uses the borrowed size.
            if (resolution.equals("480x640")) {
                resolution = "360x640";
                screenWidth = 360;
                screenHeight = 640;
            } else if (resolution.equals("640x480")) {
                resolution = "360x480";
                screenWidth = 360;
                screenHeight = 480;
            }
            int matchIndex = 0;
            for (int i = 0; i < resolutions.length; i++) {
                if (resolution.equals(resolutions[i])) {
                    matchIndex = i;
                    break;
                }
            }
            // The layout is centred in a larger display by half the surplus: a 240x320 layout on a
            // 240x400 display gets vGap 80, so y = 307 + 40 = 347. A smaller display gives a
            // negative gap and shifts the bar up or left.
            int hGap = displayWidth - screenWidth;
            int vGap = displayHeight - screenHeight;
            int x = HPos[matchIndex] + hGap / 2;
            int y = VPos[matchIndex] + vGap / 2;
            int barHeight = BarHeight[matchIndex];
            // Keeps the bar's bottom edge inside the display: y 398 with height 8 on a 400-high
            // display becomes 400 - 8 - 1 = 391.
            if (y + barHeight > displayHeight) {
                y = displayHeight - barHeight - 1;
            }
            int w = Width[matchIndex];
            frame.setBounds(x, y, w, barHeight);
            style = Type[matchIndex];
            // Each layout restarts the bar at zero out of 214.
            progress = 0;
            max = 214;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final int getMax() {
        return max;
    }

    public final void setProgress(int p)
    {
        progress = p;
    }

    public final int getProgress() {
        return progress;
    }

    /**
     * Each call adds one step, capped at max, then asks the display to repaint if a repaint is
     * due.
     */
    public final void advance(int steps)
    {
        if (frozen) {
            return;
        }
        progress++;
        if (progress > max) {
            progress = max;
        }
        galaxy.Display.repaintIfDue(false);
    }

    public final void freeze() {
        frozen = true;
    }

    /**
     * Clamps progress before drawing so the fill cannot run past the track.
     */
    public final void paint(Graphics g)
    {
        if (progress > max) {
            progress = max;
        }
        int x = frame.getX();
        int y = frame.getY();
        int w = frame.getWidth();
        int h = frame.getHeight();
		int fillWidth;
        if (style == 2) {
            // fillWidth is the right-hand x coordinate of the fill, not a width: with w 104,
            // progress 107 and max 214 it is x + 52.
            fillWidth = x + w * progress / max;
            // Red, Green and Blue hold the three components of each row colour, in the order
            // setColor(int, int, int) takes them.
            g.setColor(Red[0], Green[0], Blue[0]);
            g.fillRect(x, y, w, h);
            g.setColor(Red[2], Green[2], Blue[2]);
            g.drawLine(x, y, fillWidth, y);
            g.setColor(Red[3], Green[3], Blue[3]);
            g.drawLine(x, y + 1, fillWidth, y + 1);
        } else if (style == 4) {
            g.setColor(Red[0], Green[0], Blue[0]);
            g.fillRect(x, y, w, h);
            // Style 4 insets the fill by one pixel on each side, so the lines start at x + 1 and
            // scale over w - 2.
            w -= 2;
            fillWidth = x + 1 + w * progress / max;
            g.setColor(Red[2], Green[2], Blue[2]);
            g.drawLine(x + 1, y + 1, fillWidth, y + 1);
            g.setColor(Red[3], Green[3], Blue[3]);
            g.drawLine(x + 1, y + 2, fillWidth, y + 2);
        } else if (style == 8) {
            g.setColor(Red[0], Green[0], Blue[0]);
            g.fillRect(x, y, w, h);
            g.setColor(Red[1], Green[1], Blue[1]);
            // Height minus one keeps the border's bottom edge within the h rows the background
            // filled.
            g.drawRect(x, y, w, h - 1);
            w -= 4;
            fillWidth = x + 2 + w * progress / max;
            // Colour rows 2 to 5 give four stacked lines at y + 2 to y + 5, inside the two-pixel
            // inset.
            for (int i = 2; i < 6; i++) {
                g.setColor(Red[i], Green[i], Blue[i]);
                g.drawLine(x + 2, y + i, fillWidth, y + i);
            }
        } else if (style == 11) {
            g.setColor(Red[0], Green[0], Blue[0]);
            g.fillRect(x, y, w, h);
            g.setColor(Red[1], Green[1], Blue[1]);
            g.drawRect(x, y, w, h - 1);
            w -= 4;
            fillWidth = x + 2 + w * progress / max;
            // Style 11 draws seven lines from rows 2 to 8, which uses every entry of the colour
            // tables.
            for (int i = 2; i < 9; i++) {
                g.setColor(Red[i], Green[i], Blue[i]);
                g.drawLine(x + 2, y + i, fillWidth, y + i);
            }
        }
    }


    private static int Red[];
    private static int Green[];
    private static int Blue[];
    private static int HPos[];
    private static int VPos[];
    private static int Width[];
    // BarHeight and Type share one table: its entry is both the bar height and the drawing style
    private static int BarHeight[];
    private static int Type[];

    /**
     * Rebuilds the same static tables as the static initializer, so the class can be set up again
     * after staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ew");
        Red = new int[]{13, 1, 0, 0, 0, 0, 1, 1, 1};
        Green = new int[]{0, 16, 154, 140, 120, 97, 73, 50, 30};
        Blue = new int[]{76, 197, 255, 249, 241, 231, 221, 211, 203};
        HPos = new int[]{12, 12, 12, 25, 21, 41, 20, 54, 24, 24, 24, 88, 30, 50, 80, 35, 144, 140, 66, 360, 400};
        VPos = new int[]{154, 205, 169, 200, 212, 201, 298, 169, 307, 373, 413, 230, 450, 398, 460, 576, 307, 343, 728, 272, 300};
        Width = new int[]{104, 104, 108, 126, 134, 126, 168, 112, 192, 192, 192, 144, 258, 252, 200, 290, 192, 210, 348, 254, 348};
        Type = BarHeight = new int[]{2, 8, 2, 2, 2, 2, 11, 2, 4, 11, 11, 4, 11, 8, 8, 11, 4, 8, 11, 11, 11};
    }

    /**
     * Clears only Type and frameCounter. BarHeight still refers to the shared table, and the other
     * tables are left as they are.
     */
    public static void staticSuperCleaningRoutine()
    {
		Type = null;
        frameCounter = 0;
    }
}
