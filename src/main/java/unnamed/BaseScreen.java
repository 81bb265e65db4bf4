/*
 * Gives a screen its size, key and touch state, and a scrollable text pane built from markup.
 * applyText lays the markup out for the current width, so setSize has to come first. paint draws
 * the panel and then the pane. handleInput and handleTouch turn keys and taps into focus moves,
 * scrolling or an answer. answer acts only when the object is a DialogScreen: it sets that
 * dialog's status and, for a tap, feeds in the right soft key. TextPane keeps each laid-out piece
 * in parallel vectors indexed alike, plus a list of which indexes are buttons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Display;

/**
 * Base of the message dialog and of Screen2. It owns the key and touch state, the soft-key bar
 * (softKeys) and a text pane (scroller) that shows simple markup: text, br, p, img src=code,
 * space h=n, and a-buttons with an action, which the dialog turns into its answer.
 */
public class BaseScreen {

    /**
     * One font id for every measure and draw in the pane, so the laid-out widths match what is
     * painted.
     */
    private static final int FONT = 3;

    protected Theme softKeys;
    protected int x;
    protected int top;
    protected int width;
    protected int height;
    protected int yPos;
    protected int bottom;
    protected boolean visible;
    protected boolean active;
    /** The close box of a dialog or panel screen. */
    protected final ViewBounds closeBox = new ViewBounds();
    /** The text; null until applyText, so that DialogScreen sizes a dialog by it only once it has one. */
    protected TextPane scroller;
    protected KeyCodes keys;
    protected PointerTracker pointer;
    /**
     * Pointer y at the last press or drag step, so each step scrolls only by the movement since
     * the one before.
     */
    private int dragY;

    public BaseScreen(Display canvas, KeyCodes keys, PointerTracker pointer) {
        this.keys = keys;
        this.pointer = pointer;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Used as the inset on both sides in applyText and as the left offset in paint and
     * handleTouch, so the layout and the hit tests agree.
     */
    public int getPadding() {
        return 4;
    }

    public void applyText(String markup) {
        if (scroller == null) {
            scroller = new TextPane();
        }
        // A reused pane is reloaded, which resets its scroll offset and focus. For example, a
        // width of 176 lays the text out in 168 pixels.
        scroller.load(markup, width - 2 * getPadding());
    }

    public void setOpen(boolean open) {
        // Both flags move together; while either is false, input is ignored.
        visible = active = open;
    }

    public void refresh() {
        setOpen(true);
    }

    /** Per-frame update; -1 while closed. */
    public int update() {
        return visible ? 0 : -1;
    }

    /** The body below the title line, with the text; -1 while closed. */
    public int paint(Graphics g) {
        if (!visible) {
            return -1;
        }
        // The bar runs from yPos down to the bottom of the screen area (top + height).
        ViewBounds.drawBar(g, x, yPos, width, top + height - yPos, Resources2.panelColor);
        if (scroller != null) {
            // The drawn height is whichever is smaller: the pane's own height, or the room from
            // the pane's top to the screen bottom. For example, with top 20, height 200, a pane
            // top of 60 and a pane height of 180, it is min(180, 160) = 160.
            scroller.paint(g, x + getPadding(), Math.min(scroller.height, top + height - scroller.top));
        }
        return 0;
    }

    /**
     * Keys for the text: with buttons, up/down/left/right move between them and fire answers
     * with the focused one; without, up/down scroll and fire answers OK (not while waiting).
     */
    public int handleInput() {
        if (!visible || !active) {
            return -1;
        }
        TextPane s = scroller;
        if (s != null && s.hasButtons()) {
            // moveFocus wraps around, so going back from the first button lands on the last.
            if (keys.isUp() || keys.isLeft()) {
                s.moveFocus(-1);
            } else if (keys.isDown() || keys.isRight()) {
                s.moveFocus(1);
            } else if (keys.isFire()) {
                answer(s.focus, false);
            }
        } else if (s != null && (keys.isUp() || keys.isDown())) {
            // Scrolls by one line of text per key; scrollBy keeps the offset inside the content.
            s.scrollBy(0, keys.isUp() ? -s.lineHeight : s.lineHeight);
        } else if (keys.isFire() && !(this instanceof DialogScreen && ((DialogScreen) this).getState() == 3)) {
            answer(-1, false);
            return 0;
        }
        return s == null ? -1 : 0; // without a text the dialog reads no further
    }

    /** A tap on a button answers with it; a drag scrolls the text. */
    public int handleTouch() {
        if (!visible || scroller == null) {
            return 0;
        }
        if (pointer.wasPressed()) {
            dragY = pointer.getY();
            // x is made relative to the text's left edge; y stays a screen coordinate because
            // buttonAt converts it itself.
            int button = scroller.buttonAt(pointer.getX() - x - getPadding(), pointer.getY());
            if (button >= 0) {
                scroller.focus = button;
                answer(button, true);
            }
        } else if (pointer.isDragging(false)) {
            // When the finger moves up, the text scrolls down. For example, dragY 100 and a
            // current y of 90 give scrollBy(0, 10).
            scroller.scrollBy(0, dragY - pointer.getY());
            dragY = pointer.getY();
        }
        return 0;
    }

    /**
     * Gives the dialog its answer: 2 for OK or yes (3 when the dialog carries a command), 1 for
     * any other button. From a touch the close key is fed in, so the next key round closes it.
     */
    private void answer(int button, boolean touch) {
        if (!(this instanceof DialogScreen)) {
            return;
        }
        DialogScreen dialog = (DialogScreen) this;
        // A button of -1 (fire with no buttons) or a button whose action is "confirm_yes" keeps
        // mode 2, or 3 when there is an extra. Any other button, such as one with action
        // "confirm_no", gives 1.
        int mode = 2;
        if (button >= 0 && !"confirm_yes".equals(scroller.actionOf(button))) {
            mode = 1;
        } else if (dialog.getExtra() != null) {
            mode = 3;
        }
        dialog.setStatus(mode, null, null);
        if (touch) {
            keys.injectBits(KeyCodes.RIGHT_SOFT, true);
        }
    }

    /** Laid-out markup: pieces with their boxes, scrolled inside (top, height). */
    static final class TextPane {

        // per piece: content (String text or ImageSprite), action (buttons only), box x/y/w/h
        private final Vector content = new Vector();
        /**
         * One entry per piece: null for words and icons, the action string for buttons.
         */
        private final Vector actions = new Vector();
        private final Vector boxes = new Vector();
        /**
         * Integer indexes into content, in the order the buttons were added; focus indexes this
         * list.
         */
        private final Vector buttons = new Vector();
        /**
         * top and height are the pane's screen area. offset is how far the content is scrolled, in
         * pixels. contentHeight is the total height of the layout.
         */
        int top;
        int height;
        int offset;
        int contentHeight;
        int focus;
        int lineHeight;
        private int width;
        /**
         * These are layout cursors, valid only while load runs: the pen position, the tallest
         * piece in the current row, and the index of the row's first piece.
         */
        private int cx;
        private int cy;
        private int rowHeight;
        private int rowStart;
        private boolean center;

        /** True when the text has buttons. */
        final boolean hasButtons() {
            return !buttons.isEmpty();
        }

        final boolean isAtTop() {
            return offset == 0;
        }

        final int getContentHeight() {
            return contentHeight;
        }

        final void setBounds(int top, int height) {
            this.top = top;
            this.height = height;
            scrollBy(0, 0);
        }

        final void setOffset(int offset) {
            this.offset = offset;
            scrollBy(0, 0);
        }

        final void scrollBy(int dx, int dy) {
            // The upper bound contentHeight - height is negative when the text fits, and max then
            // pins the offset to 0. For example, content 300 high in a pane 120 high scrolls
            // within 0..180.
            offset = Math.max(0, Math.min(offset + dy, contentHeight - height));
        }

        final void moveFocus(int step) {
            // Wraps both ways; for example, focus 0, step -1, 3 buttons gives (0 - 1 + 3) % 3 = 2.
            // Callers reach this only when hasButtons is true.
            focus = (focus + step + buttons.size()) % buttons.size();
            int[] b = (int[]) boxes.elementAt(((Integer) buttons.elementAt(focus)).intValue());
            // When the focused box is not wholly in view, it is scrolled to the top of the pane
            // (clamped by setOffset).
            if (b[1] < offset || b[1] + b[3] > offset + height) {
                setOffset(b[1]);
            }
        }

        final String actionOf(int button) {
            return (String) actions.elementAt(((Integer) buttons.elementAt(button)).intValue());
        }

        /** The button under (px relative to the text's left, py on the screen), or -1. */
        final int buttonAt(int px, int py) {
            for (int i = 0; i < buttons.size(); i++) {
                int[] b = (int[]) boxes.elementAt(((Integer) buttons.elementAt(i)).intValue());
                // py is turned into a content coordinate (minus the pane top, plus the scroll).
                // The box is passed as left, top, right, bottom.
                if (ViewBounds.contains(b[0], b[1], b[0] + b[2], b[1] + b[3], px, py - top + offset)) {
                    return i;
                }
            }
            return -1;
        }

        final void load(String markup, int width) {
            content.removeAllElements();
            actions.removeAllElements();
            boxes.removeAllElements();
            buttons.removeAllElements();
            this.width = width;
            lineHeight = FontManager.getFontHeight(FONT);
            // Each load starts a fresh layout at the top with the first button focused.
            cx = cy = rowHeight = rowStart = offset = focus = 0;
            center = false;
            int i = 0;
            while (markup != null && i < markup.length()) {
                int lt = markup.indexOf('<', i);
                int end = lt < 0 ? markup.length() : lt;
                if (end > i) {
                    addWords(FontManager.decode(markup.substring(i, end)));
                }
                if (lt < 0) {
                    break;
                }
                int gt = markup.indexOf('>', lt);
                // An unclosed tag ends parsing; the text after it is dropped.
                if (gt < 0) {
                    break;
                }
                String tag = markup.substring(lt + 1, gt).trim();
                String name = tag.toLowerCase();
                i = gt + 1;
                // These start a new row even when the current row is empty, so two br tags in a
                // row leave a blank line.
                if (name.startsWith("br") || name.startsWith("p") || name.startsWith("/p") || name.startsWith("tr")) {
                    newLine(true);
                } else if (name.startsWith("table") || name.startsWith("center")) {
                    newLine(false);
                    // Centring applies to the rows that follow until /table or /center.
                    center = name.startsWith("center") || "center".equals(attr(tag, "align"));
                } else if (name.startsWith("/table") || name.startsWith("/center")) {
                    newLine(false);
                    center = false;
                } else if (name.startsWith("space")) {
                    newLine(false);
                    String h = attr(tag, "h");
                    // If h is missing or a percentage, half a line is added; otherwise h is taken
                    // as pixels. For example, h="10" adds 10.
                    cy += h == null || h.endsWith("%") ? lineHeight / 2 : toInt(h);
                } else if (name.startsWith("img")) {
                    addIcon(toInt(attr(tag, "src")));
                } else if (name.startsWith("a ") || name.equals("a")) {
                    String action = attr(tag, "action");
                    // The label is the raw text up to </a>, and tags inside it are not parsed.
                    // Without a closing tag, the label runs to the end.
                    int close = markup.indexOf("</a>", i);
                    if (close < 0) {
                        close = markup.length();
                    }
                    addButton(FontManager.decode(markup.substring(i, close)), action == null ? "" : action);
                    // Skips the four characters of "</a>", without going past the end.
                    i = Math.min(close + 4, markup.length());
                }
            }
            // Flushes the last row so that cy includes it before it becomes the content height.
            newLine(false);
            contentHeight = cy;
        }

        private static String attr(String tag, String name) {
            // Only double-quoted values are found; a missing closing quote gives null.
            int at = tag.indexOf(name + "=\"");
            if (at < 0) {
                return null;
            }
            at += name.length() + 2;
            int end = tag.indexOf('"', at);
            return end < 0 ? null : tag.substring(at, end);
        }

        private static int toInt(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                // A missing or non-numeric value counts as 0.
                return 0;
            }
        }

        private void addWords(String text) {
            int i = 0;
            while (i < text.length()) {
                int end = text.indexOf(' ', i);
                if (end < 0) {
                    end = text.length();
                }
                if (end > i) {
                    String word = text.substring(i, end).trim();
                    if (word.length() > 0) {
                        place(word, null, FontManager.measureWidth(word, FONT), lineHeight);
                    }
                }
                // Each space adds its own width, so runs of spaces widen the gap, and a trailing
                // space carries into the next piece.
                if (end < text.length() || text.endsWith(" ")) {
                    cx += FontManager.measureWidth(" ", FONT);
                }
                i = end + 1;
            }
        }

        private void addIcon(int code) {
            // ErrorText is tried first, then the icon resources. A code with neither adds nothing.
            ImageSprite icon = ErrorText.lookup(code);
            if (icon == null) {
                ImageData data = Resources2.getIcon(code);
                icon = data == null ? null : new ImageSprite(data, 0);
            }
            if (icon != null && icon.getImageData() != null) {
                place(icon, null, icon.getImageData().getWidth() + 2, icon.getHeight());
            }
        }

        private void addButton(String label, String action) {
            buttons.addElement(new Integer(content.size()));
            // A button is 12 pixels wider and 6 taller than its label, with 6 more pixels of gap
            // after it.
            place(label.trim(), action, FontManager.measureWidth(label.trim(), FONT) + 12, lineHeight + 6);
            cx += 6;
        }

        private void place(Object piece, String action, int w, int h) {
            // A piece moves to a new row only when the row already has something in it, so a piece
            // wider than the pane still sits alone on its own row.
            if (cx > 0 && cx + w > width) {
                newLine(false);
            }
            content.addElement(piece);
            actions.addElement(action);
            boxes.addElement(new int[]{cx, cy, w, h});
            cx += w;
            rowHeight = Math.max(rowHeight, h);
        }

        /** Ends the row (centring it if asked); forced, an empty row still takes a line. */
        private void newLine(boolean forced) {
            if (rowStart == content.size() && !forced) {
                return;
            }
            // For centring, cx is the row's used width. For example, a pane of 168 with cx 100
            // shifts the row by 34. Each piece is also centred vertically: a 14-high piece in a
            // 20-high row moves down 3.
            int shift = center ? (width - cx) / 2 : 0;
            for (int k = rowStart; k < content.size(); k++) {
                int[] b = (int[]) boxes.elementAt(k);
                b[0] += shift;
                b[1] += (rowHeight - b[3]) / 2;
            }
            // An empty forced row still advances by one text line.
            cy += rowStart == content.size() ? lineHeight : rowHeight;
            cx = rowHeight = 0;
            rowStart = content.size();
        }

        final void paint(Graphics g, int x, int visibleHeight) {
            int cx0 = g.getClipX();
            int cy0 = g.getClipY();
            int cw0 = g.getClipWidth();
            int ch0 = g.getClipHeight();
            g.clipRect(x, top, width + 1, Math.max(0, visibleHeight));
            for (int k = 0; k < content.size(); k++) {
                int[] b = (int[]) boxes.elementAt(k);
                int y = top + b[1] - offset;
                // Skips any piece that lies wholly above or below the pane.
                if (y + b[3] < top || y > top + height) {
                    continue;
                }
                Object piece = content.elementAt(k);
                if (piece instanceof ImageSprite) {
                    ((ImageSprite) piece).draw(g, x + b[0], y, 0, 0);
                } else if (actions.elementAt(k) != null) {
                    boolean focused = k == ((Integer) buttons.elementAt(focus)).intValue();
                    ViewBounds.drawBar(g, x + b[0], y, b[2], b[3], focused ? Resources2.selectColor : Resources2.panelColor);
                    Resources2.drawFrame(g, x + b[0], y, b[2], b[3], 0);
                    FontManager.drawText(g, (String) piece, x + b[0] + b[2] / 2, y + b[3] / 2, 1 | 2, FONT);
                } else {
                    FontManager.drawText(g, (String) piece, x + b[0], y, 0, FONT);
                }
            }
            // Restores the caller's clip so that later drawing is not cut to the pane.
            g.setClip(cx0, cy0, cw0, ch0);
        }
    }
}
