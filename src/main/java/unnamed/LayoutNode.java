package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the page layout: its own content on top (measure), then its children in lines,
 * wrapping when a child does not fit; a text block takes lines of its own, a vertical node puts
 * one child per line.
 */
public class LayoutNode {

    private static final int GAP = 3;

    protected final Viewport viewport;
    public final Rect rect = new Rect();
    public LayoutNode parent;
    public LayoutNode[] children = new LayoutNode[0];
    public int childCount;
    /** False: key focus passes over it. */
    public boolean selectable = true;
    public String name;
    protected int indent;
    /** Preferred width; 0 fills the room given. */
    protected int width;
    protected int percent;
    protected boolean hasFocus;

    public LayoutNode(Viewport viewport) {
        this.viewport = viewport;
    }

    public void addChild(LayoutNode node) {
        if (childCount == children.length) {
            LayoutNode[] a = new LayoutNode[childCount + 4];
            System.arraycopy(children, 0, a, 0, childCount);
            children = a;
        }
        children[childCount++] = node;
        node.parent = this;
    }

    /** This node and all below it, in document order. */
    public final void collect(Vector out) {
        out.addElement(this);
        for (int i = 0; i < childCount; i++) {
            children[i].collect(out);
        }
    }

    /** The node under the point p (an empty box), preferring one that takes focus. */
    public LayoutNode findAt(Rect p) {
        if (!rect.contains(p)) {
            return null;
        }
        for (int i = childCount - 1; i >= 0; i--) {
            LayoutNode hit = children[i].findAt(p);
            if (hit != null) {
                return hit instanceof Selectable || !(this instanceof Selectable) ? hit : this;
            }
        }
        return this;
    }

    public int getAvailWidth() {
        return (width > 0 ? width : viewport.getContentWidth()) - 2 * indent;
    }

    public final int getHeight() {
        return rect.getHeight();
    }

    public boolean isVertical() {
        return false;
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public final void setWidthPercent(int percent) {
        this.percent = percent;
    }

    /** Lays the node out at (x, y) in at most maxW (0: its own width). */
    public void layout(int x, int y, int maxW) {
        int w = percent > 0 ? maxW * percent / 100 : width > 0 ? width : maxW;
        rect.setBounds(x, y, w, 0);
        int head = measure(w);
        int avail = w - 2 * indent;
        int cx = indent;
        int cy = indent + head;
        int line = 0;
        int right = rect.getWidth();
        boolean brk = false;
        for (int i = 0; i < childCount; i++) {
            LayoutNode c = children[i];
            c.layout(0, 0, avail);
            int cw = c.rect.getWidth();
            boolean block = c instanceof TextBlock;
            if (cx > indent && (brk || block || isVertical() || cx + cw > indent + avail)) {
                cy += line;
                cx = indent;
                line = 0;
            }
            c.move(x + cx, y + cy);
            right = Math.max(right, cx + cw + indent);
            cx += cw + (cw > 0 ? GAP : 0);
            line = Math.max(line, c.rect.getHeight());
            brk = block;
        }
        rect.setBounds(x, y, right, cy + line + (childCount > 0 ? indent : 0));
    }

    /** Sizes the node's own content in width w (it may narrow rect); returns its height. */
    protected int measure(int w) {
        return 0;
    }

    public void move(int dx, int dy) {
        rect.translate(dx, dy);
        for (int i = 0; i < childCount; i++) {
            children[i].move(dx, dy);
        }
    }

    /** Paints the children that meet the clip. */
    public void paint(Graphics g) {
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        for (int i = 0; i < childCount; i++) {
            Rect r = children[i].rect;
            if (r.getBottom() >= top && r.getY() <= bottom) {
                children[i].paint(g);
            }
        }
    }

    /** Advances animations; true when something changed. */
    public boolean updateAnimation() {
        boolean changed = false;
        for (int i = 0; i < childCount; i++) {
            changed |= children[i].updateAnimation();
        }
        return changed;
    }

    public void focus() {
        hasFocus = true;
    }

    public void blur() {
        hasFocus = false;
    }

    /** Frames the node while it has focus. */
    protected final void paintFocus(Graphics g) {
        if (hasFocus) {
            g.setColor(Resources2.highlightColor);
            g.drawRect(rect.getX(), rect.getY(), rect.getWidth() - 1, rect.getHeight() - 1);
        }
    }

    public String getName() {
        return name;
    }

    /** The value a form sends under getName(), or null. */
    String getValue() {
        return null;
    }
}
