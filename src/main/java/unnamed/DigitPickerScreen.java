/*
 * Shows a row of digits with arrow images above and below the one under the cursor, and lets keys
 * move the cursor and step the selected digit. handleKey moves the cursor through isDown and isUp
 * and calls changeDigit for fire (+1) or back (-1), which updates both the number array and its
 * drawn label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class DigitPickerScreen extends Screen2 {

    private String[] digitLabels;
    private int[] digits;
    private int cursor;

    /**
     * Used by paint; they are null until loadImages runs and again after the cleaning routine.
     */
    private static Image upArrow;
    private static Image downArrow;

    public static void loadImages() {
        upArrow = Resources2.loadImage(Resources2.ARROW_UP);
        downArrow = Resources2.loadImage(Resources2.ARROW_DOWN);
    }

    public final int paint(Graphics g) {
        if (super.paint(g) == -1) {
            return -1;
        }

        // Digits sit 15 pixels apart, starting 10 pixels inside the left edge and just below the
        // title.
        int startX = this.left + 10;
        int currentY = this.top + getTitleHeight() + 13;

        for (int i = 0; i < this.count; i++) {
            if (i == this.cursor) {
                g.drawImage(upArrow, startX, currentY - 5, 0);
                g.drawImage(downArrow, startX, currentY + 16, 0);
            }
            FontManager.drawText(g, this.digitLabels[i], startX, currentY, 0, 3);
            startX += 15;
        }
        return 0;
    }

    public final int handleKey() {
        // Down moves the cursor to the next digit and up to the previous one, clamped to
        // 0..count-1.
        if (this.handler.isDown() && this.cursor < this.count - 1) {
            this.cursor++;
        }
        if (this.handler.isUp() && this.cursor > 0) {
            this.cursor--;
        }
        if (this.handler.isFire()) {
            changeDigit(1);
        }
        if (this.handler.isBack()) {
            changeDigit(-1);
        }
        return 0;
    }

    // steps the digit under the cursor, wrapping between 0 and 9
    private void changeDigit(int delta) {
        // Example: 9 plus 1 becomes 0, and 0 minus 1 becomes 9.
        int newValue = this.digits[this.cursor] + delta;

        if (newValue > 9) {
            newValue = 0;
        }
        if (newValue < 0) {
            newValue = 9;
        }

        this.digits[this.cursor] = newValue;
        this.digitLabels[this.cursor] = String.valueOf(newValue);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fu");
    }

    public static void staticSuperCleaningRoutine() {
        upArrow = null;
        downArrow = null;
    }

    static {
        MultiME.classLoaded("fu");
    }
}
