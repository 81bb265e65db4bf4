/*
 * A form control that is either a check box or a radio button, sharing the name field as the radio
 * group. Its value feeds form submission: getValue gives null while unchecked, so an unchecked
 * control sends nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A check box (type 0) or a radio button (type 1, one per group = name). */
public final class CheckBox extends LayoutNode implements Selectable {

    private final String value;
    private boolean checked;
    private final boolean radio;

    public CheckBox(String name, String value, boolean checked, int type, Viewport viewport) {
        super(viewport);
        this.name = name;
        this.value = value;
        this.checked = checked;
        radio = type == 1;
    }

    public static boolean isRadio(LayoutNode node) {
        return node instanceof CheckBox && ((CheckBox) node).radio;
    }

    public final String getGroup() {
        return name;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** A radio is checked (the page has cleared its group), a check box flips. */
    public void activate() {
        // For a radio this always sets checked to true, since clicking never unchecks it. For a
        // check box it inverts the state.
        checked = radio || !checked;
        viewport.requestRepaint();
    }

    String getValue() {
        // A checked box with no value attribute submits "1".
        return !checked ? null : value == null ? "1" : value;
    }

    protected int measure(int w) {
        int s = Viewport.getFont(2).getHeight();
        // Only the width is set here, to the text height of font 2; the height is left at 0 for
        // the caller to fill.
        rect.setBounds(rect.getX(), rect.getY(), s, 0);
        return s;
    }

    public void paint(Graphics g) {
        // The square is inset 1 px and the mark 3 px. For a height of 16, s is 14 and the mark is
        // 8 by 8.
        int s = rect.getHeight() - 2;
        int x = rect.getX() + 1;
        int y = rect.getY() + 1;
        Rect.fillRect(g, x, y, s, s, 0xFFFFFF);
        g.setColor(hasFocus ? Resources2.highlightColor : 0x606060);
        if (radio) {
            g.drawArc(x, y, s - 1, s - 1, 0, 360);
            if (checked) {
                g.fillArc(x + 3, y + 3, s - 6, s - 6, 0, 360);
            }
        } else {
            g.drawRect(x, y, s - 1, s - 1);
            if (checked) {
                g.fillRect(x + 3, y + 3, s - 6, s - 6);
            }
        }
    }
}
