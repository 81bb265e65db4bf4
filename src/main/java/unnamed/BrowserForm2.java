package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The browser form (Display.showForm): a small framed list read from markup
 * <form title="..."><item text="..." value="..." a="..." b="..."/>...</form>. The value of the
 * item chosen is getText(); "browser:<url>" makes the page layer open url with a and b.
 */
public final class BrowserForm2 {

    /** Rows in the dark text font, the title in the light one on its bar. */
    private static final int FONT = 3;

    private final KeyCodes keys;
    private final Vector items = new Vector();
    private String title;
    private HtmlTag chosen;
    private boolean header;
    private boolean footer;
    private boolean expect;
    private boolean wrap;
    private int first;
    private int count = 1;
    private int sel;
    private int x;
    private int y;
    private int w;
    private int h;
    private int rowH;
    private boolean visible;
    private boolean closed;
    private boolean accepted;

    public BrowserForm2(KeyCodes keys) {
        this.keys = keys;
    }

    public final void load(String markup) {
        items.removeAllElements();
        title = null;
        HtmlTag[] tags = galaxy.HtmlParser.parse(markup == null ? "" : markup);
        HtmlTag[] list = tags.length > 0 ? tags[0].getChildren() : null;
        if (tags.length > 0) {
            title = tags[0].getAttr("title");
        }
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].name.equals("item")) {
                items.addElement(list[i]);
            }
        }
    }

    public final void setShowHeader(boolean on) {
        header = on;
    }

    public final void setShowFooter(boolean on) {
        footer = on;
    }

    /** More items are to come: an empty list says it is loading. */
    public final void setExpectItems(boolean on) {
        expect = on;
    }

    /** Starts at item skip and shows count rows at a time; with wrap, moving past an end goes round. */
    public final void setRange(int skip, int count, boolean wrap) {
        first = sel = Math.max(0, Math.min(skip, items.size() - 1));
        this.count = Math.max(1, count);
        this.wrap = wrap;
    }

    public final void setSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    /** Centres the box and fits the rows in it. */
    public final void layout() {
        rowH = FontManager.getFontHeight(FONT) + 4;
        int room = h - (header ? rowH : 0) - (footer ? rowH : 0);
        count = Math.max(1, Math.min(count, room / rowH));
        x = (galaxy.Display.screenWidth - w) / 2;
        y = (galaxy.Display.screenHeight - h) / 2;
    }

    public final void show() {
        visible = true;
        closed = accepted = false;
        chosen = null;
    }

    public final void reset() {
        visible = false;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isBusy() {
        return visible;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final boolean isAccepted() {
        return accepted;
    }

    public final String getText() {
        return chosen == null ? null : chosen.getAttr("value");
    }

    public final String getParamA() {
        return chosen == null ? null : chosen.getAttr("a");
    }

    public final String getParamB() {
        return chosen == null ? null : chosen.getAttr("b");
    }

    private void move(int step) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        sel += step;
        if (sel < 0 || sel >= n) {
            sel = wrap ? (sel + n) % n : Math.max(0, Math.min(sel, n - 1));
        }
        if (sel < first) {
            first = sel;
        } else if (sel >= first + count) {
            first = sel - count + 1;
        }
    }

    private void choose() {
        if (sel < items.size()) {
            chosen = (HtmlTag) items.elementAt(sel);
        }
        accepted = closed = true;
    }

    /** Up/down choose a row, fire or the left soft key takes it, the right soft key or clear closes. */
    public final void processInput() {
        if (keys.isBack()) {
            closed = true;
        } else if (keys.isFire()) {
            choose();
        } else if (keys.isUp() || keys.isDown()) {
            move(keys.isUp() ? -1 : 1);
        }
        keys.flush();
    }

    /** A tap on a row takes it, a tap outside the box closes. */
    public final void handleTap(int px, int py) {
        if (!ViewBounds.contains(x, y, x + w, y + h, px, py)) {
            closed = true;
            return;
        }
        int row = (py - y - (header ? rowH : 0)) / rowH;
        if (py >= y + (header ? rowH : 0) && row < count && first + row < items.size()) {
            sel = first + row;
            choose();
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        ViewBounds.drawBar(g, x, y, w, h, Resources2.panelColor);
        Resources2.drawFrame(g, x, y, w, h, 0);
        int ry = y;
        if (header) {
            ViewBounds.drawBar(g, x, y, w, rowH, Resources2.accentColor);
            FontManager.drawText(g, title, x + 4, y + 2, 0, 2);
            ry += rowH;
        }
        for (int i = first; i < first + count && i < items.size(); i++) {
            if (i == sel) {
                ViewBounds.drawBar(g, x + 1, ry, w - 2, rowH, Resources2.selectColor);
            }
            FontManager.drawText(g, ((HtmlTag) items.elementAt(i)).getAttr("text"), x + 4, ry + 2, 0, FONT);
            ry += rowH;
        }
        if (expect && items.isEmpty()) {
            FontManager.drawText(g, galaxy.Strings.get(galaxy.Strings.LOADING), x + 4, ry + 2, 0, FONT);
        }
        if (footer && !items.isEmpty()) {
            FontManager.drawText(g, (sel + 1) + "/" + items.size(), x + w - 4, y + h - rowH + 2, 8, FONT);
        }
    }
}
