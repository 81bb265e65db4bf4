/*
 * Turns a comma-separated colour list into equal-width stripes across the node's width, h pixels
 * tall (8 when h is not positive); a null list gives one grey stripe. When moving, each stripe's
 * colour rotates one place every half second.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A band of colour stripes (colors "#rrggbb,..."); with rand the stripes keep moving. */
public final class Portal extends LayoutNode {

    private final int[] colors;
    private final int h;
    private final boolean moving;
    private int shift;
    private long next;

    public Portal(String colors, int h, String rand, Viewport viewport) {
        super(viewport);
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        String s = colors == null ? "#808080" : colors;
        // Running i up to s.length() closes the last item, which has no trailing comma; a "#" item
        // is read as hex, any other through galaxy.Painter.toInt.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ',') {
                String c = s.substring(start, i).trim();
                v.addElement(new Integer(c.startsWith("#") ? Integer.parseInt(c.substring(1), 16) : galaxy.Painter.toInt(c)));
                start = i + 1;
            }
        }
        this.colors = new int[v.size()];
        for (int i = 0; i < this.colors.length; i++) {
            this.colors[i] = ((Integer) v.elementAt(i)).intValue();
        }
        this.h = h > 0 ? h : 8;
        moving = rand != null && !rand.equals("0");
    }

    protected int measure(int w) {
        return h;
    }

    public boolean updateAnimation() {
        if (!moving || System.currentTimeMillis() < next) {
            return false;
        }
        // next starts at 0, so a moving band advances on its first call; true marks the ticks
        // where shift changed.
        next = System.currentTimeMillis() + 500;
        shift++;
        return true;
    }

    public void paint(Graphics g) {
        int n = colors.length;
        int w = rect.getWidth();
        for (int i = 0; i < n; i++) {
            // Edges from w*i/n meet exactly and the last ends at w: w=10, n=3 gives edges 0, 3, 6
            // and widths 3, 3, 4.
            int x0 = w * i / n;
            Rect.fillRect(g, rect.getX() + x0, rect.getY(), w * (i + 1) / n - x0, h, colors[(i + shift) % n]);
        }
    }
}
