/*
 * Holds parallel option labels and submitted values, shows the current option in a bordered box
 * with a down triangle, and steps to the next option, wrapping around, each time it is activated.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A choice of a page form; activating it steps to the next option. */
public final class Select extends LayoutNode implements Selectable {

    private final String[] options;
    private final String[] values;
    private int index;
    private final Font font = Viewport.getFont(2);

    /** sel names the chosen value (or option text). */
    public Select(String name, String[] options, String[] values, String sel, Viewport viewport) {
        super(viewport);
        this.name = name;
        this.options = options;
        this.values = values;
        // The last option whose value or text equals sel wins; with no match or a null sel, index
        // stays 0. values must be at least as long as options.
        for (int i = 0; i < options.length; i++) {
            if (sel != null && (sel.equals(values[i]) || sel.equals(options[i]))) {
                index = i;
            }
        }
    }

    public void activate() {
        if (options.length > 0) {
            // Wraps around: with three options, index 2 goes back to 0.
            index = (index + 1) % options.length;
        }
        viewport.requestRepaint();
    }

    String getValue() {
        // A null value falls back to the option's text; no options gives null.
        return options.length == 0 ? null : values[index] != null ? values[index] : options[index];
    }

    protected int measure(int w) {
        return font.getHeight() + 6;
    }

    public void paint(Graphics g) {
        int x = rect.getX();
        int y = rect.getY();
        int w = rect.getWidth();
        int h = rect.getHeight();
        Rect.fillRect(g, x, y, w, h, 0xFFFFFF);
        g.setColor(hasFocus ? Resources2.highlightColor : 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillTriangle(x + w - 12, y + h / 2 - 2, x + w - 4, y + h / 2 - 2, x + w - 8, y + h / 2 + 2);
        if (options.length > 0 && options[index] != null) {
            g.setFont(font);
            g.setColor(0);
            g.drawString(options[index], x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        }
    }
}
