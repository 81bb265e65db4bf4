package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import galaxy.Display;
import galaxy.Painter;

/**
 * The chat message view: a header with the title, then the lines (sender, text, type, colour),
 * newest at the bottom, down to the room panel — or, while active (expanded), down to the soft-key
 * bar. A tap selects a line (getSenderName/getSenderId/getLineText tell about it, else about the
 * newest one), held up/down keys scroll while it is active or a line is selected, a drag scrolls.
 * Line types: 1 system, 2 action, 3 join/part notice, 4 status change, 5 chat message.
 */
public final class SoundPlayer extends Screen2 {

    private static final int MAX_LINES = 100;

    private static boolean titleVisible = true;
    private static int topMargin;
    private static int textX = 5;
    private static boolean dark;

    private final Vector lines = new Vector();
    private Vector users;
    private int panelH;
    private int barH;
    private boolean expanded;
    /** Rows hidden below the bottom (0: the newest row is shown). */
    private int scroll;
    /** 1 + index of the selected line, 0 none. */
    private int selection;
    private int options;
    private int dragY;
    private long lastMove;

    /** One message: {name, text, display rows} and {id, type, colour, wrap width}, its time. */
    private static final class Line {
        String name;
        String text;
        String[] rows;
        int id;
        int type;
        int color;
        int wrapWidth;
        long time;
    }

    /** Bottom of the clock bar and the header: where the lines (or the notice row) start. */
    public static int getHeaderHeight() {
        return Resources2.getBarHeight() + FontManager.getFontHeight(3) + 4;
    }

    public static int getTextX() {
        return textX;
    }

    /** Hidden, the title moves into a notice row below the header (the join/part notice). */
    public static void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    /** Height of that notice row. */
    public static void setTopMargin(int margin) {
        topMargin = margin;
    }

    /** Colour scheme: 0 light, 1 dark; others keep the current one. */
    public static void applyTheme(int theme) {
        if (theme == 0 || theme == 1) {
            dark = theme == 1;
        }
    }

    /**
     * The last step of the login token (Display.getUserSuffix): every char of chars becomes a
     * token char drawn from the seed, its key value and the mixed sum. Nothing is decoded.
     */
    public static void unscramble(int length, char[] chars, long seed, int[] key, int mixed) {
        String a = Painter.alphabet;
        for (int i = 0; i < length; i++) {
            int v = (int) (chars[i] + key[i] * 31 + mixed + (seed >>> (i % 32)) & 0x7FFFFFFF);
            chars[i] = a.charAt(v % a.length());
        }
    }

    public void attach(KeyCodes keys) {
        this.keys = handler = keys;
    }

    /** Width, and the height of the room panel below the view. */
    public void setLayout(int width, int panelHeight) {
        this.width = width;
        panelH = panelHeight;
    }

    /** Heights of the room panel and of the soft-key bar below the view. */
    public void setHeights(int panelHeight, int barHeight) {
        panelH = panelHeight;
        barH = barHeight;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsers(Vector users) {
        this.users = users;
    }

    public void layout() {
        left = 0;
        top = Resources2.getBarHeight();
        panelWidth = width;
        panelHeight = bottom() - top;
        textX = left + marginX + 2;
    }

    private int bottom() {
        return Display.screenHeight - barH - (expanded ? 0 : panelH);
    }

    /** Font of the lines: a FontManager id (1 green, 2 white, 3 black). */
    public void applyStyle(int style) {
        if (style >= 1 && style <= 3) {
            font = style;
        }
        rewrap();
    }

    /** Bits: 1 a time before every line, 2 one row per line (cut). */
    public void applyOptions(int bits) {
        options = bits;
        rewrap();
    }

    private void rewrap() {
        for (int i = 0; i < lines.size(); i++) {
            ((Line) lines.elementAt(i)).rows = null;
        }
    }

    public void setActive(boolean on) {
        expanded = on;
        layout();
    }

    public boolean isActive() {
        return expanded;
    }

    // ---- lines ----

    public void addLine(String name, int id, String text, int type, int color) {
        Line l = new Line();
        l.name = name;
        l.id = id;
        l.text = text == null ? "" : text;
        l.type = type;
        l.color = color;
        l.time = System.currentTimeMillis();
        lines.addElement(l);
        if (lines.size() > MAX_LINES) {
            lines.removeElementAt(0);
            selection = Math.max(0, selection - 1);
        } else if (scroll > 0) {
            // a reader further up keeps his place
            scroll += rows(l).length;
        }
    }

    public void addStatusLine(String name, int id, String text, int color) {
        addLine(name, id, text, 4, color);
    }

    private String[] rows(Line l) {
        int w = width - 2 * marginX - 4;
        if (l.rows == null || l.wrapWidth != w) {
            String s = l.text;
            if (l.type == 5 && l.name != null) {
                s = l.name + ": " + s;
            } else if (l.type == 4) {
                s = (l.name == null ? "" : l.name) + s;
            }
            if ((options & 1) != 0) {
                s = Painter.formatTime(l.time) + " " + s;
            }
            l.rows = FontManager.wrap(s, w, (options & 2) != 0 ? 1 : 0, font);
            l.wrapWidth = w;
        }
        return l.rows;
    }

    /** Drops all lines. */
    public void clearAll() {
        lines.removeAllElements();
        reset();
    }

    /** New room: the newest lines, nothing selected, not expanded. */
    public void reset() {
        scroll = selection = 0;
        setActive(false);
    }

    public void scrollToEnd() {
        scroll = 0;
    }

    public void clearSelection() {
        selection = 0;
    }

    /** Back to the newest line, the selection dropped. */
    public void back() {
        selection = scroll = 0;
    }

    /** Leaves the expanded view. */
    public void close() {
        selection = 0;
        setActive(false);
    }

    /** Another screen takes over: not expanded, back at the newest line. */
    public void stop() {
        back();
        setActive(false);
    }

    public int getSelected() {
        return selection;
    }

    /** The selected line, else the newest one. */
    private Line current() {
        if (lines.isEmpty()) {
            return null;
        }
        return (Line) lines.elementAt(selection > 0 ? selection - 1 : lines.size() - 1);
    }

    /** Sender of that line (null for lines without one). */
    public String getSenderName() {
        Line l = current();
        return l == null ? null : l.name;
    }

    public int getSenderId() {
        Line l = current();
        return l == null ? -1 : l.id;
    }

    public String getLineText() {
        Line l = current();
        return l == null ? "" : l.text;
    }

    // ---- input ----

    /** Per frame: held up/down scroll (or move the selection) while expanded or selecting. */
    public void tick() {
        if (!expanded && selection == 0 || handler == null) {
            return;
        }
        boolean up = handler.isUp();
        boolean down = handler.isDown();
        long now = System.currentTimeMillis();
        if (!up && !down) {
            lastMove = 0;
            if (selection > 0 && handler.getKeyState() != 0) {
                // any other key ends the selection
                selection = 0;
            }
            return;
        }
        if (now - lastMove < 200) {
            return;
        }
        lastMove = now;
        if (selection > 0) {
            selection = Math.max(1, Math.min(lines.size(), selection + (up ? -1 : 1)));
        } else {
            scroll = Math.max(0, scroll + (up ? 1 : -1));
        }
    }

    /** -1 outside the view; 6 on the header (the user list); else selects the line there. */
    public int handleTap(int x, int y) {
        if (!hitTest(x, y)) {
            return -1;
        }
        dragY = y;
        if (y < getHeaderHeight()) {
            return 6;
        }
        selection = lineAt(y) + 1;
        return 0;
    }

    public void handleDrag(int x, int y) {
        if (!hitTest(x, y)) {
            return;
        }
        int rh = FontManager.getFontHeight(font);
        int n = (y - dragY) / rh;
        if (n != 0) {
            scroll = Math.max(0, scroll + n);
            dragY += n * rh;
        }
    }

    /** Index of the line drawn at y, -1 none. */
    private int lineAt(int y) {
        int rh = FontManager.getFontHeight(font);
        int yy = bottom();
        int skip = scroll;
        for (int i = lines.size() - 1; i >= 0 && yy > getHeaderHeight(); i--) {
            for (int r = rows((Line) lines.elementAt(i)).length; r > 0; r--) {
                if (skip > 0) {
                    skip--;
                    continue;
                }
                yy -= rh;
                if (y >= yy) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ---- paint ----

    public void paintBackground(Graphics g) {
        // the clock line above the view: state 1 never clears the screen, so it is filled here
        Resources2.fillBackground(g, 0, 0, Display.screenWidth, top);
        g.setColor(dark ? 0 : Resources2.panelColor);
        g.fillRect(left, top, width, bottom() - top);
    }

    /** The header (or notice row) and the lines, up to panelTop (expanded: up to the bar). */
    public void paintMessages(Graphics g, int panelTop) {
        int hh = getHeaderHeight();
        ViewBounds.drawBar(g, left, top, width, hh - top, Resources2.borderColor);
        String t = title;
        if (users != null && t != null) {
            t += " (" + users.size() + ")";
        }
        if (titleVisible) {
            FontManager.drawText(g, t, textX, (top + hh) / 2, 2, 2);
        } else {
            FontManager.drawText(g, title, textX + 16, hh + topMargin / 2, 2, 3);
        }
        int bottom = expanded ? bottom() : panelTop;
        int yTop = hh + (titleVisible ? 0 : topMargin);
        Font f = FontManager.fontFor(font);
        int rh = f.getHeight();
        g.setFont(f);
        g.setClip(left, yTop, width, bottom - yTop);
        int y = bottom;
        int skip = scroll;
        for (int i = lines.size() - 1; i >= 0 && y > yTop; i--) {
            Line l = (Line) lines.elementAt(i);
            String[] r = rows(l);
            for (int k = r.length - 1; k >= 0 && y > yTop; k--) {
                if (skip > 0) {
                    skip--;
                    continue;
                }
                y -= rh;
                if (selection == i + 1) {
                    ViewBounds.drawBar(g, left, y, width, rh, Resources2.selectColor);
                }
                g.setColor(l.color != -1 ? l.color : l.type == 1 ? Resources2.serverMessageColor : dark ? 0xFFFFFF : 0);
                g.drawString(r[k], textX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
}
