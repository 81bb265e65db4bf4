package galaxy;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * String, number and drawing helpers.
 */
public final class Painter {

    // The 62 token characters; Display reshuffles it on splash frames (shuffle).
    public static String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // clip rectangles saved by saveClip, four ints each
    private static final int[] clips = new int[32];
    private static int clipTop;

    /** Equal texts; two nulls are equal. */
    public static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A non-null text equal to the other. */
    public static boolean matches(String a, String b) {
        return a != null && a.equals(b);
    }

    /** The leading (signed) number of a text; 0 when there is none. "12px" gives 12. */
    public static int toInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int i = 0;
        boolean minus = false;
        if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            minus = s.charAt(0) == '-';
            i++;
        }
        int n = 0;
        for (; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + s.charAt(i) - '0';
        }
        return minus ? -n : n;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** The words of a text, split at spaces; null gives none. */
    public static String[] split(String s) {
        return split(s, ' ', false);
    }

    /** The fields between the separators, empty ones included. */
    public static String[] split(String s, char separator) {
        return split(s, separator, true);
    }

    /** Space-separated fields, empty ones kept so that positions stay. */
    public static String[] splitFields(String s) {
        return split(s, ' ', true);
    }

    private static String[] split(String s, char separator, boolean keepEmpty) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0;
            for (int end; start <= s.length(); start = end + 1) {
                if ((end = s.indexOf(separator, start)) < 0) {
                    end = s.length();
                }
                if (keepEmpty || end > start) {
                    parts.addElement(s.substring(start, end));
                }
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replace(String s, String what, String with) {
        if (s == null || what.length() == 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int at; (at = s.indexOf(what, start)) >= 0; start = at + what.length()) {
            out.append(s.substring(start, at)).append(with);
        }
        return out.append(s.substring(start)).toString();
    }

    /** "hh:mm" of the given time. */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
    }

    /** The image of a resource, or null when it is missing or unreadable. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** One step of the rolling checksum of the sent lines. */
    public static int mix(int state, int count) {
        return (state << 5 | state >>> 27) + count * 0x9E3779B1;
    }

    /** A permutation of the characters of s chosen by the seed (same seed, same order). */
    public static String shuffle(String s, long seed) {
        char[] cs = s.toCharArray();
        for (int i = cs.length - 1; i > 0; i--) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int j = (int) ((seed >>> 33) % (i + 1));
            char c = cs[i];
            cs[i] = cs[j];
            cs[j] = c;
        }
        return new String(cs);
    }

    /** Whole canvas as clip, no translation, black, default font. */
    public static void resetGraphics(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
    }

    public static void saveClip(Graphics g) {
        if (clipTop < clips.length) {
            clips[clipTop++] = g.getClipX();
            clips[clipTop++] = g.getClipY();
            clips[clipTop++] = g.getClipWidth();
            clips[clipTop++] = g.getClipHeight();
        }
    }

    public static void restoreClip(Graphics g) {
        if (clipTop >= 4) {
            clipTop -= 4;
            g.setClip(clips[clipTop], clips[clipTop + 1], clips[clipTop + 2], clips[clipTop + 3]);
        }
    }

    /** Fills with the current colour. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Draws the image turned by a Sprite transform; anchor 0 means top left. */
    public static void drawImage(Graphics g, Image image, int x, int y, int transform, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** A filled box in the colour, with corners rounded by arc (0: square). */
    public static void fillBox(Graphics g, int x, int y, int w, int h, int color, int arc) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arc, arc);
    }

    /** Width of a text in the default font; null counts as empty. */
    public static int measure(String s) {
        return s == null ? 0 : Font.getDefaultFont().stringWidth(s);
    }
}
