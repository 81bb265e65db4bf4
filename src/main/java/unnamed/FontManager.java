/*
 * Loads fonts from per-id spec files into id-indexed tables and draws, measures and wraps text
 * with them. loadFonts fills the fonts and colors tables that fontFor and drawText read. setBold
 * only affects fonts loaded after it. Id 0 and ids that were not loaded fall back to the default
 * font drawn in colour 0. wrap and decode are stateless helpers over a font's widths and over
 * entity text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts by id and text drawing. A font file (/res/fonts/Small/Green, ...) names a lcdui font and a
 * colour: "size style rrggbb", size small/medium/large, style plain/bold.
 * Anchors: 0 top-left, 1 horizontal centre, 2 vertical centre, 8 right, 32 bottom.
 */
public final class FontManager {

    /**
     * Both tables are indexed by font id. Slots for ids that were not loaded stay null here and 0
     * in colors.
     */
    private static Font[] fonts = new Font[0];
    private static int[] colors = new int[0];
    private static Font defaultFont = Font.getDefaultFont();
    private static boolean bold;

    /** lcdui fonts are drawn as the phone draws them. */
    public static void setAntialias(boolean on) {
    }

    /** Nothing is cached from the font files, so there is nothing to mark. */
    public static void setDirty(boolean dirty) {
    }

    public static void setBold(boolean on) {
        bold = on;
    }

    /**
     * Each call replaces both tables. With ids {1, 3} they get length 4, and slots 0 and 2 stay
     * empty.
     */
    public static void loadFonts(int[] ids, String[] names, String folder) {
        int max = 0;
        for (int i = 0; i < ids.length; i++) {
            max = Math.max(max, ids[i]);
        }
        fonts = new Font[max + 1];
        colors = new int[max + 1];
        for (int i = 0; i < ids.length; i++) {
            String spec = ResourceLoader.readText(folder + "/" + names[i]);
            // Line breaks become spaces so a spec may span lines. A missing file gives no words.
            String[] w = split(spec == null ? "" : spec.replace('\n', ' ').replace('\r', ' '));
            int size = Font.SIZE_SMALL;
            int style = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            // With fewer than three words the font stays small, bold only if setBold was on, and
            // its colour stays 0.
            if (w.length > 2) {
                size = w[0].equals("large") ? Font.SIZE_LARGE : w[0].equals("medium") ? Font.SIZE_MEDIUM : size;
                if (w[1].equals("bold")) {
                    style = Font.STYLE_BOLD;
                }
                colors[ids[i]] = ResourceLoader.parseColor(w[2]);
            }
            fonts[ids[i]] = Font.getFont(Font.FACE_SYSTEM, style, size);
        }
    }

    /**
     * Splits on spaces and skips empty words, so "large  bold" gives two words.
     */
    private static String[] split(String line) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start) {
                    v.addElement(line.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    public static Font fontFor(int id) {
        // Id 0, negative ids, out-of-range ids and unloaded ids all get defaultFont, which setFont
        // can change.
        return id > 0 && id < fonts.length && fonts[id] != null ? fonts[id] : defaultFont;
    }

    /** The font used for ids that were not loaded. */
    public static void setFont(Font font) {
        defaultFont = font;
    }

    public static int getFontHeight(int id) {
        return fontFor(id).getHeight();
    }

    public static int measureWidth(String text, int id) {
        return text == null ? 0 : fontFor(id).stringWidth(text);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int id) {
        if (text == null) {
            return;
        }
        Font font = fontFor(id);
        // Horizontal centre wins over right, and vertical centre over bottom. x and y are shifted
        // so the string is always drawn from its top-left corner.
        if ((anchor & 1) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & 8) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        // The colour follows the font id, and ids outside the table draw in 0.
        g.setColor(id > 0 && id < colors.length ? colors[id] : 0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks text into lines no wider than width (0: only at line breaks). With maxLines > 0 the
     * rest is cut and the last line ends in "..". Never returns an empty array.
     */
    public static String[] wrap(String text, int width, int maxLines, int id) {
        Vector lines = new Vector();
        Font font = fontFor(id);
        String line = "";
        int i = 0;
        int n = text == null ? 0 : text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = "";
                i++;
                continue;
            }
            // A word runs up to the next space or break. A space on its own becomes a
            // one-character word, so spaces stay inside lines.
            int end = i;
            while (end < n && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            if (end == i) {
                end++;
            }
            String word = text.substring(i, end);
            // A word is never split, so one wider than width fills a line by itself. A space that
            // would overflow starts the new line empty, so it is dropped.
            if (width > 0 && line.length() > 0 && font.stringWidth(line + word) > width) {
                lines.addElement(line);
                line = word.equals(" ") ? "" : word;
            } else {
                line += word;
            }
            i = end;
        }
        // The last line is always added. Empty or null text therefore gives one empty line, and a
        // trailing break gives an empty last line.
        lines.addElement(line);
        if (maxLines > 0 && lines.size() > maxLines) {
            lines.setSize(maxLines);
            String last = (String) lines.elementAt(maxLines - 1);
            // The kept last line loses characters until it plus ".." fits. With width 0 it is not
            // shortened.
            while (last.length() > 0 && width > 0 && font.stringWidth(last + "..") > width) {
                last = last.substring(0, last.length() - 1);
            }
            lines.setElementAt(last + "..", maxLines - 1);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " "};

    /** Replaces the HTML entities (named ones above and &#n; / &#xn;). */
    public static String decode(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String rep = null;
            // Only names of 1 to 8 characters between & and ; are tried. For example "&#x41;"
            // parses hex 41 and "&#65;" parses decimal 65, and both give 'A'.
            if (end > i + 1 && end - i < 10) {
                String name = text.substring(i + 1, end);
                if (name.charAt(0) == '#') {
                    try {
                        rep = String.valueOf((char) (name.charAt(1) == 'x'
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
                    } catch (Exception e) {
                    }
                }
                // The named table holds name/replacement pairs. A numeric name never matches it,
                // so a parsed number is kept.
                for (int k = 0; k < ENTITIES.length; k += 2) {
                    if (ENTITIES[k].equals(name)) {
                        rep = ENTITIES[k + 1];
                    }
                }
            }
            // An unparseable number, "&#;" or an unknown name leaves rep null. The & is then
            // copied as one character, so entities further on are still found.
            if (rep != null) {
                out.append(rep);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
