package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import galaxy.Display;
import galaxy.Strings;

/**
 * The status table (codes, texts, colours, icons /res/img/CODE.png) and, as an instance, the
 * on-canvas editor frame for a text box: digits type letters by repeated presses, clear deletes,
 * fire/left soft accepts and right soft closes. It is a Screen2 so ScreenManager2 paints it.
 */
public final class ErrorText extends Screen2 {

    private static final int[] CODES = {1032, 1033, 1034, 1035, 1036, 1046};
    private static final int[] COLORS = {0x008000, 0xC00000, 0xA06000, 0x0060C0, 0x606060, 0x808080};
    private static final String[] LETTERS = {" 0", ".,?!-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static int lineHeight;

    private Displayable content;
    private String text = "";
    private int maxSize;
    private boolean closed;
    private boolean accepted;
    private int lastDigit = -1;
    private int tap;
    private long lastTap;

    public static int count() {
        return CODES.length;
    }

    public static int getCode(int index) {
        return CODES[index];
    }

    private static int indexOf(int code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /** The text of table row n, or (n being a status code) of that status. */
    public static String getText(int n) {
        return n >= 0 && n < CODES.length ? Strings.get(Strings.STATUS_BASE + n) : describe(n);
    }

    public static String describe(int code) {
        int i = indexOf(code);
        return i < 0 ? "" : Strings.get(Strings.STATUS_BASE + i);
    }

    public static int getColor(int code) {
        int i = indexOf(code);
        return i < 0 ? -1 : COLORS[i];
    }

    /** The status code for a value from the server: the code itself when known, else 0. */
    public static int fromServer(int value) {
        return indexOf(value) < 0 ? 0 : value;
    }

    public static boolean isDefaultText(int code, String text) {
        return describe(code).equals(text);
    }

    public static int getIconSize() {
        ImageData icon = Resources2.getIcon(CODES[0]);
        return icon == null ? 12 : icon.getHeight();
    }

    /** The icon of a status code, or null when the code is not a status. */
    public static ImageSprite lookup(int code) {
        return indexOf(code) < 0 ? null : new ImageSprite(Resources2.getIcon(code), 0);
    }

    public static void resetFonts() {
        lineHeight = FontManager.getFontHeight(3);
    }

    public final void attach(KeyCodes keys, int width, int height) {
        handler = keys;
        place(width, height);
    }

    public final void start() {
        resetFonts();
    }

    public final void reload() {
        resetFonts();
    }

    public final void place(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void clearContent() {
        content = null;
        text = "";
        visible = closed = accepted = false;
    }

    /** Opens the frame on a text box's title and text. */
    public final void setContent(Displayable displayable) {
        content = displayable;
        title = displayable.getTitle();
        maxSize = 200;
        if (displayable instanceof TextBox) {
            TextBox box = (TextBox) displayable;
            text = box.getString();
            maxSize = box.getMaxSize();
        }
        visible = true;
        closed = accepted = false;
        lastDigit = -1;
    }

    public final Displayable getDisplayable() {
        return content;
    }

    public final String getText() {
        return text;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final boolean isAccepted() {
        return accepted;
    }

    public final void processInput() {
        int key = handler.getPressedKey();
        if (!visible || key == 0) {
            return;
        }
        for (int d = 0; d < 10; d++) {
            if ((key & 1 << d) != 0) {
                type(d);
                return;
            }
        }
        lastDigit = -1;
        if ((key & KeyCodes.CLEAR) != 0) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }
        } else if ((key & (KeyCodes.FIRE | KeyCodes.LEFT_SOFT)) != 0) {
            accepted = true;
            visible = false;
        } else if ((key & KeyCodes.RIGHT_SOFT) != 0) {
            closed = true;
            visible = false;
        }
    }

    // the same digit again within a second replaces the last letter with the next one
    private void type(int digit) {
        long now = System.currentTimeMillis();
        String letters = LETTERS[digit];
        if (digit == lastDigit && now - lastTap < 1000 && text.length() > 0) {
            tap = (tap + 1) % letters.length();
            text = text.substring(0, text.length() - 1) + letters.charAt(tap);
        } else if (text.length() < maxSize) {
            tap = 0;
            text += letters.charAt(0);
        }
        lastDigit = digit;
        lastTap = now;
    }

    /** A tap inside the frame accepts the text (1), elsewhere nothing (0). */
    public final int handleTap(int x, int y) {
        layoutFrame();
        return hitTest(x, y) ? 1 : 0;
    }

    /** A drag has nothing to move in the frame. */
    public final void onTouch(int x, int y) {
    }

    private void layoutFrame() {
        int lines = FontManager.wrap(text + "|", width - 8, 0, 3).length;
        panelWidth = width;
        panelHeight = Math.min(height, Resources2.lineHeight() + lines * lineHeight + 8);
        left = (Display.screenWidth - width) / 2;
        top = Display.getCenterY(this) - panelHeight / 2;
    }

    public final int paint(Graphics g) {
        if (!visible) {
            return -1;
        }
        layoutFrame();
        int x = left;
        int y = top;
        int h = panelHeight;
        ViewBounds.drawBar(g, x, y, width, h, Resources2.panelColor);
        ViewBounds.drawBar(g, x, y, width, Resources2.lineHeight(), Resources2.borderColor);
        FontManager.drawText(g, title, x + 4, y + Resources2.lineHeight() / 2, 2, 3);
        String shown = System.currentTimeMillis() % 1000 < 500 ? text + "|" : text;
        String[] lines = FontManager.wrap(shown, width - 8, 0, 3);
        // the last lines stay in view when the text is longer than the frame
        int rows = (h - Resources2.lineHeight() - 8) / Math.max(1, lineHeight);
        for (int i = Math.max(0, lines.length - rows), ly = y + Resources2.lineHeight() + 4; i < lines.length; i++) {
            FontManager.drawText(g, lines[i], x + 4, ly, 0, 3);
            ly += lineHeight;
        }
        Resources2.drawFrame(g, x, y, width, h, 0);
        return 1;
    }
}
