package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A figure (pers): head and body drawn in the colours of their numbers. One that may be changed
 * (change_head / change_body) takes the next number when activated or moved sideways, and a form
 * sends "head,body" under its name; otherwise it acts as its link.
 */
public final class Person extends Link {

    private static final int[] COLORS = {0xF0C090, 0xC08050, 0x80C0F0, 0xF08080, 0x90E090, 0xE0E060, 0xB090E0, 0x707070};

    private int head;
    private int body;
    private final boolean changeHead;
    private final boolean changeBody;
    private final boolean showDefault;
    private int h;

    public Person(String name, int head, int body, boolean changeHead, boolean changeBody, boolean showDefault,
                  Viewport viewport) {
        super(null, null, null, viewport);
        this.name = name;
        this.head = head;
        this.body = body;
        this.changeHead = changeHead;
        this.changeBody = changeBody;
        this.showDefault = showDefault;
        width = 32;
        h = 48;
    }

    /** params "head,body"; a figure only to look at. */
    public Person(String params, int w, int h, Viewport viewport) {
        this(null, 0, 0, false, false, true, viewport);
        if (params != null && params.indexOf(',') > 0) {
            head = galaxy.Painter.toInt(params.substring(0, params.indexOf(',')).trim());
            body = galaxy.Painter.toInt(params.substring(params.indexOf(',') + 1).trim());
        }
        width = w > 0 ? w : 32;
        this.h = h > 0 ? h : 48;
    }

    /** Once its link is set: a figure that can change is a target of its own. */
    public final void init() {
        linkable = changeHead || changeBody;
    }

    /** Forms are gone with their page: the figure takes no more input. */
    public final void dispose() {
        linkable = false;
        setActive(false);
    }

    public final boolean isInteractive() {
        return changeHead || changeBody || !isDisabled(this);
    }

    /** 0: it changes (sideways moves change it), 1: it is a link. */
    public final int getMode() {
        return changeHead || changeBody ? 0 : 1;
    }

    public final int getCursorType() {
        return getMode() == 0 ? 14 : isDisabled(this) ? -1 : 12;
    }

    public void activate() {
        if (getMode() != 0) {
            super.activate();
            return;
        }
        if (changeHead) {
            head = (head + 1) % COLORS.length;
        } else {
            body = (body + 1) % COLORS.length;
        }
        viewport.requestRepaint();
    }

    String getValue() {
        return head + "," + body;
    }

    protected int measure(int w) {
        return h;
    }

    public void paint(Graphics g) {
        int x = rect.getX();
        int y = rect.getY();
        int w = rect.getWidth();
        if (showDefault || head != 0 || body != 0) {
            int d = Math.min(w, h) * 2 / 5;
            Rect.fillRect(g, x + w / 4, y + d, w / 2, h - d, COLORS[Math.abs(body) % COLORS.length]);
            g.setColor(COLORS[Math.abs(head) % COLORS.length]);
            g.fillArc(x + (w - d) / 2, y, d, d, 0, 360);
        }
        paintFocus(g);
    }
}
