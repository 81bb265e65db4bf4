/*
 * Shows a numeric entry panel made of an optional image, an input field with a blinking cursor and
 * a 3x4 grid of keys. setup fills the layout fields that paint and keyAt read. Key presses arrive
 * through handleKey, which maps digit bits to characters and edits the input up to maxDigits.
 * keyAt turns a touch into the character code of the grid cell that was hit. keyResult carries the
 * outcome: 5 while editing, 4 to accept, 2 to cancel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import galaxy.Display;
import galaxy.Painter;
import galaxy.Strings;
import multime.MultiME;

public final class KeypadScreen extends Screen2 {

    /**
     * Distance from the panel top to the key grid: margin, image, input field, 9 pixels and the
     * title.
     */
    private int keypadOffset;
    private int labelHeight;
    private int halfWidth;
    private int imageHeight;
    private Image image;
    private int width;
    private int height;
    private int keyWidth;
    private int keyHeight;
    private String input;
    /**
     * Input length cap; digits typed beyond 4 are ignored.
     */
    private int maxDigits;
    private Object listener;

    private static String[][] keyLabels;
    private static int[][] keyCodes;

    public KeypadScreen(KeyCodes keys) {
        super(keys);
        this.maxDigits = 4;
        this.keyWidth = 50;
        this.keyHeight = 36;
        this.input = "";
    }

    public final void setup(String title, String initial, Image image, int width, int height) {
        if (initial != null) {
            this.input = initial;
        }
        this.width = width;
        this.height = height;
        this.halfWidth = this.width / 2;
        this.left = Display.screenWidth / 2 - this.halfWidth;
        this.top = Display.getCenterY(this) - this.height / 2;
        // Three keys across with 12 pixels of margin. A width of 162 gives keyWidth 50 and a
        // panelWidth of 162 again, while 160 gives 49 and a panel of 159.
        this.keyWidth = (this.width - 12) / 3;
        this.panelWidth = this.keyWidth * 3 + 6 + 6;
        this.title = title;
        this.image = image;
        if (this.image != null) {
            this.imageHeight = this.image.getHeight();
        } else {
            this.imageHeight = 0;
        }
        this.labelHeight = FontManager.getFontHeight(this.font) + 2;
        this.keypadOffset = 3 + this.imageHeight + this.labelHeight + 9 + getTitleHeight();
        // Four rows share what is left after the offset and 6 pixels of margin. Example: height
        // 200 with offset 50 gives keyHeight 36, and panelHeight comes back as 144 + 56 = 200.
        this.keyHeight = (this.height - ((this.keypadOffset + 3) + 3)) / 4;
        this.panelHeight = (this.keyHeight << 2) + this.keypadOffset + 3 + 3;
        this.contentHeight = this.panelHeight;
        relayout();
    }

    public final int paint(Graphics g) {
        int result;

        if ((result = super.paint(g)) == -1) {
            return -1;
        }

        int startX = this.left + this.halfWidth;
        int currentY = this.top + this.inset;
        int keypadTop;

        // A positive result from super.paint means a title was drawn, so the content starts below
        // it.
        if (result > 0) {
            currentY += getTitleHeight() + 3;
        }
        if (this.image != null) {
            g.drawImage(this.image, startX, currentY, Graphics.TOP | Graphics.HCENTER);
            currentY += this.imageHeight + 3;
        }

        Painter.fillBox(g, this.left + this.inset + 3, currentY,
                this.panelWidth - ((this.inset + 3) << 1), this.labelHeight,
                Resources2.accentColor, 0);

        // blinking cursor
        String text = this.input;
        // The cursor bar is appended during the first half of each second, so it blinks once a
        // second.
        if (System.currentTimeMillis() % 1000 < 500) {
            text = text + "|";
        }

        FontManager.drawText(g, text, this.left + this.inset + 3 + 3, currentY, 0, this.font);

        keypadTop = this.top + this.keypadOffset;
        g.setColor(Resources2.accentColor);

        // Each row draws its top line, and the column lines are drawn only on row 0, spanning all
        // four rows; the two lines after the loop close the bottom and right edges.
        for (int row = 0; row < 4; row++) {
            g.drawLine(this.left + this.inset + 3, keypadTop + this.keyHeight * row,
                    this.left + this.inset + 3 + this.keyWidth * 3, keypadTop + this.keyHeight * row);

            for (int col = 0; col < 3; col++) {
                if (row == 0) {
                    g.drawLine(this.left + this.inset + 3 + this.keyWidth * col, keypadTop,
                            this.left + this.inset + 3 + this.keyWidth * col, keypadTop + (this.keyHeight << 2));
                }
                FontManager.drawText(g, keyLabels[row][col],
                        this.left + this.inset + 3 + this.keyWidth / 2 + this.keyWidth * col,
                        keypadTop + this.keyHeight / 2 + this.keyHeight * row, 3, this.font);
            }
        }

        g.drawLine(this.left + this.inset + 3, keypadTop + (this.keyHeight << 2),
                this.left + this.inset + 3 + this.keyWidth * 3, keypadTop + (this.keyHeight << 2));
        g.drawLine(this.left + this.inset + 3 + this.keyWidth * 3, keypadTop,
                this.left + this.inset + 3 + this.keyWidth * 3, keypadTop + (this.keyHeight << 2));

        return 0;
    }

    public final String getInput() {
        return this.input;
    }

    public final int keyAt(int screenX, int screenY) {
        int baseKey;
        // A result of -1 from super yields 0 (no key), and 2 from super marks a cancel and reports
        // '#' (35).
        if ((baseKey = super.keyAt(screenX, screenY)) == -1) {
            return 0;
        }
        if (baseKey == 2) {
            this.keyResult = 2;
            return 35;
        }
        // The hit test covers only the grid: three keys wide and four rows tall, starting 6 pixels
        // inside the left edge.
        if (!ViewBounds.contains(this.left + 3 + 3,
                this.top + this.keypadOffset,
                this.left + 3 + 3 + (this.keyWidth << 1) + this.keyWidth,
                this.top + this.keypadOffset + (this.keyHeight << 2),
                screenX, screenY)) {
            return 0;
        }

        // Example: with keyWidth 50 and keyHeight 36, a touch 120 pixels right of the grid's left
        // edge and 80 below its top gives col 2 and row 2, returning '9'.
        int col = (screenX - (this.left + 3 + 3)) / this.keyWidth;
        int row = (screenY - (this.top + this.keypadOffset)) / this.keyHeight;
        return keyCodes[row][col];
    }

    public final int handleKey() {
        if (super.handleKey() == -1) {
            return 0;
        }
        if (this.keyResult == 2) {
            return this.keyResult;
        }

        // The default result 5 means still editing; the switch may change it to 4 or 2.
        this.keyResult = 5;

        String appendChar = null;
        int action = this.handler.getPressedKey();
        if (action == 0) {
            return this.keyResult;
        }

        // Pressed-key bits 1 through 512 stand for digits 0 to 9 in order.
        switch (action) {
            case 1:
                appendChar = "0";
                break;
            case 2:
                appendChar = "1";
                break;
            case 4:
                appendChar = "2";
                break;
            case 8:
                appendChar = "3";
                break;
            case 16:
                appendChar = "4";
                break;
            case 32:
                appendChar = "5";
                break;
            case 64:
                appendChar = "6";
                break;
            case 128:
                appendChar = "7";
                break;
            case 256:
                appendChar = "8";
                break;
            case 512:
                appendChar = "9";
                break;
            case KeyCodes.FIRE:
            case KeyCodes.STAR:
            case KeyCodes.LEFT_SOFT:
                this.keyResult = 4;
                break;
            case KeyCodes.CLEAR:
            case KeyCodes.RIGHT_SOFT:
                // Clear and right soft delete the last character; on empty input they cancel with
                // 2.
                if (this.input.length() > 0) {
                    this.input = this.input.substring(0, this.input.length() - 1);
                } else {
                    this.keyResult = 2;
                }
                break;
        }

        // Digits past maxDigits are dropped without any signal.
        if (appendChar != null && this.input.length() < this.maxDigits) {
            this.input = this.input + appendChar;
        }

        return this.keyResult;
    }

    public final String getActionLabel() {
        // The label switches from ENTER to OK once something has been typed.
        if (this.input != null && this.input.length() != 0) {
            return Strings.get(Strings.OK);
        }
        return Strings.get(Strings.ENTER);
    }

    public final void setListener(Object listener) {
        this.listener = listener;
    }

    public final Object getListener() {
        return this.listener;
    }

    /**
     * Re-creates the same tables that the static block builds.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ft");
        keyLabels = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Ok", "0", "C"}};
        keyCodes = new int[][]{{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}, {'*', '0', '#'}};
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        MultiME.classLoaded("ft");
        keyLabels = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Ok", "0", "C"}};
        // key code reported for each keypad cell
        keyCodes = new int[][]{{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}, {'*', '0', '#'}};
    }
}
