package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import galaxy.Display;

/**
 * The theme: colours from /res/themes/NAME ("key=rrggbb" lines) and images by id from
 * /res/img/ID.png, kept in a cache until release().
 */
public final class Resources2 {

    public static final int THUMB_ID = 1;
    public static final int ARROW_UP = 2;
    public static final int ARROW_DOWN = 3;
    private static final int ON_ICON = 4;
    private static final int OFF_ICON = 5;
    static final int CLOSE_ICON = 6;
    public static final int CHANNEL_ICON = 7;
    public static final int USER_ICON = 8;
    static final int EVENT_ICON = 9;
    /** Three icons: no line waiting for the server, one, more. */
    public static final int statusIconBase = 10;
    public static final int TRACK_COLOR = 0xC8D0DC;

    public static int accentColor = 0x8CA8D0;
    public static int borderColor = 0x8CA8D0;
    public static int highlightColor = 0x0060C0;
    public static int mentionColor = 0xC00000;
    public static int selfActionColor = 0x8000A0;
    public static int advMessageColor = 0x008040;
    public static int serverMessageColor = 0x806000;
    static int backgroundColor = 0xDCE4EE;
    static int panelColor = 0xF8F8F8;
    static int barColor = 0x203860;
    static int selectColor = 0xC8DCF4;

    private static final Hashtable images = new Hashtable();
    private static long fireworksStart = -1;
    // x steps of eight sparks round a circle; the y steps are the same table a quarter turn on
    private static final int[] SPARK_X = {0, 7, 10, 7, 0, -7, -10, -7};

    public Resources2(String themeName) {
        String text = ResourceLoader.readText("/res/themes/" + themeName);
        if (text == null) {
            text = ResourceLoader.readText("/res/themes/default");
        }
        int i = 0;
        while (text != null && i < text.length()) {
            int end = text.indexOf('\n', i);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(i, end).trim();
            int eq = line.indexOf('=');
            if (eq > 0) {
                setColor(line.substring(0, eq).trim(), ResourceLoader.parseColor(line.substring(eq + 1)));
            }
            i = end + 1;
        }
        Screen2.loadCloseIcon();
    }

    private static void setColor(String key, int color) {
        if (key.equals("accent")) accentColor = color;
        else if (key.equals("border")) borderColor = color;
        else if (key.equals("highlight")) highlightColor = color;
        else if (key.equals("mention")) mentionColor = color;
        else if (key.equals("self")) selfActionColor = color;
        else if (key.equals("adv")) advMessageColor = color;
        else if (key.equals("server")) serverMessageColor = color;
        else if (key.equals("background")) backgroundColor = color;
        else if (key.equals("panel")) panelColor = color;
        else if (key.equals("bar")) barColor = color;
        else if (key.equals("select")) selectColor = color;
    }

    /** The image with this id, or null when there is none. */
    public static ImageData getIcon(int id) {
        Integer key = new Integer(id);
        ImageData data = (ImageData) images.get(key);
        if (data == null) {
            Image image = null;
            try {
                image = Image.createImage("/res/img/" + id + ".png");
            } catch (Exception e) {
            }
            data = new ImageData(image);
            images.put(key, data);
        }
        return data.getImage() == null ? null : data;
    }

    public static Image loadImage(int id) {
        ImageData data = getIcon(id);
        return data == null ? null : data.getImage();
    }

    public static int onIconType() {
        return ON_ICON;
    }

    public static int offIconType() {
        return OFF_ICON;
    }

    /** Loads the chat screen's icons ahead of use. */
    public static void preload() {
        for (int id = CHANNEL_ICON; id <= statusIconBase + 2; id++) {
            getIcon(id);
        }
    }

    public static void release() {
        images.clear();
        fireworksStart = -1;
        Screen2.loadCloseIcon();
    }

    /** Height of the top bar (clock line); screens and dialogs keep below it. */
    public static int getBarHeight() {
        return FontManager.getFontHeight(3) + 4;
    }

    /** Height of a dialog's title line. */
    public static int lineHeight() {
        return FontManager.getFontHeight(3) + 6;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(backgroundColor);
        g.fillRect(x, y, w, h);
    }

    /** The whole screen; with topBar the clock line is drawn in the border colour. */
    public static void paintBackground(Graphics g, boolean topBar) {
        fillBackground(g, 0, 0, Display.screenWidth, Display.screenHeight);
        if (topBar) {
            ViewBounds.drawBar(g, 0, 0, Display.screenWidth, getBarHeight(), borderColor);
        }
    }

    /** Outline in the border colour; a non-zero style doubles it. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
        if (style != 0) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /** The item-mode cursor: a small arrow pointing down at (x, y). */
    public static void drawMarker(Graphics g, int x, int y) {
        g.setColor(highlightColor);
        g.fillTriangle(x - 5, y - 8, x + 5, y - 8, x, y);
    }

    public static void startFireworks() {
        fireworksStart = System.currentTimeMillis();
    }

    /** Fireworks for three seconds after startFireworks: three bursts of sparks. */
    public static void drawOverlay(Graphics g) {
        long t = System.currentTimeMillis() - fireworksStart;
        if (fireworksStart < 0 || t > 3000) {
            return;
        }
        Random random = new Random(fireworksStart);
        int r = (int) (t % 1000) / 12;
        for (int burst = 0; burst < 3; burst++) {
            int cx = Math.abs(random.nextInt()) % Display.screenWidth;
            int cy = getBarHeight() + Math.abs(random.nextInt()) % (Display.screenHeight / 2);
            g.setColor(random.nextInt() & 0xFFFFFF | 0x404040);
            for (int k = 0; k < 8; k++) {
                g.fillRect(cx + SPARK_X[k] * r / 10 - 1, cy + SPARK_X[(k + 6) % 8] * r / 10 - 1, 3, 3);
            }
        }
    }
}
