/*
 * Holds one text and its font. measure wraps the text to the given width, stores the lines and
 * sets the box width to the widest line; paint draws those lines in black, so measure must run
 * before paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A run of text wrapped to the width it gets; children follow below it. */
public final class TextBlock extends LayoutNode {

    private final String text;
    private final Font font;
    /**
     * Null until measure runs.
     */
    private String[] lines;

    public TextBlock(String text, int size, Viewport viewport) {
        super(viewport);
        // Null text is kept as empty, which wraps to no lines.
        this.text = text == null ? "" : text;
        font = Viewport.getFont(size);
    }

    /** The box is as wide as the widest line. */
    protected int measure(int w) {
        lines = wrap(text, font, w);
        int tw = 0;
        for (int i = 0; i < lines.length; i++) {
            tw = Math.max(tw, font.stringWidth(lines[i]));
        }
        rect.setBounds(rect.getX(), rect.getY(), tw, 0);
        // The height is one font height per line, so blank text gives 0.
        return lines.length * font.getHeight();
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], rect.getX(), rect.getY() + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        super.paint(g);
    }

    /** Breaks text at spaces into lines no wider than w (a longer word is cut); blank text gives none. */
    static String[] wrap(String text, Font font, int w) {
        Vector out = new Vector();
        String line = "";
        int i = 0;
        // Trimming drops leading and trailing spaces, so blank text never enters the loop.
        text = text.trim();
        while (i < text.length()) {
            int e = text.indexOf(' ', i);
            String word = text.substring(i, e < 0 ? text.length() : e);
            i = e < 0 ? text.length() : e + 1;
            String next = line.length() == 0 ? word : line + " " + word;
            // A width of 0 or less never wraps: all words join on one line.
            if (font.stringWidth(next) <= w || w <= 0) {
                line = next;
                continue;
            }
            if (line.length() > 0) {
                out.addElement(line);
            }
            // A word wider than w is cut: with 10-pixel letters and w 40, abcdefghij gives abcd
            // and efgh, and ij starts the next line.
            while (font.stringWidth(word) > w && word.length() > 1) {
                int k = word.length() - 1;
                // k stops at 1, so each piece keeps at least one character even when that
                // character alone is wider than w.
                while (k > 1 && font.stringWidth(word.substring(0, k)) > w) {
                    k--;
                }
                out.addElement(word.substring(0, k));
                word = word.substring(k);
            }
            line = word;
        }
        if (line.length() > 0) {
            out.addElement(line);
        }
        String[] a = new String[out.size()];
        out.copyInto(a);
        return a;
    }
}
