/*
 * Shows one form text value in a white box, with an optional icon on its left, a highlight border
 * while focused and asterisks for password input. The constructor turns the page attributes into
 * TextField constraints kept for the editor. setText stores the edited text and asks for a
 * repaint, and activate hands the field to the viewport's follow.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** A text field of a page form; activating it asks the host for a text box. */
public final class InputField extends LayoutNode implements Selectable {

    String value;
    final String title;
    /** TextField constraints for the editor: phone="1", keyb="1" digits, format="*" hidden. */
    final int constraints;
    int maxLength = 256;
    private final Image icon;
    private final Font font = Viewport.getFont(2);

    public InputField(String name, String value, String title, String phone, String format, String keyb,
                      String imgName, boolean quiet, Viewport viewport) {
        super(viewport);
        this.name = name;
        this.value = value == null ? "" : value;
        // Falls back to the name, then to an empty string, so the title is never null.
        this.title = title != null ? title : name != null ? name : "";
        // phone takes precedence over keyb, and only the exact string "1" switches either one on.
        int c = "1".equals(phone) ? TextField.PHONENUMBER : "1".equals(keyb) ? TextField.NUMERIC : TextField.ANY;
        if ("*".equals(format)) {
            c |= TextField.PASSWORD;
        }
        // smiles="0": plain input, no word suggestions
        constraints = quiet ? c | TextField.NON_PREDICTIVE : c;
        icon = imgName == null ? null : viewport.loadImage(imgName, true);
    }

    public final void setMaxLength(int max) {
        maxLength = max;
    }

    public final void setText(String text) {
        value = text == null ? "" : text;
        viewport.requestRepaint();
    }

    String getValue() {
        return value;
    }

    protected int measure(int w) {
        // The font height plus 3 pixels of padding above and below, raised to the icon height when
        // the icon is taller.
        return Math.max(font.getHeight() + 6, icon == null ? 0 : icon.getHeight());
    }

    public void paint(Graphics g) {
        int x = rect.getX();
        int y = rect.getY();
        int w = rect.getWidth();
        int h = rect.getHeight();
        if (icon != null) {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
            x += icon.getWidth() + 2;
            w -= icon.getWidth() + 2;
        }
        Rect.fillRect(g, x, y, w, h, 0xFFFFFF);
        g.setColor(hasFocus ? Resources2.highlightColor : 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        String s = value;
        if ((constraints & TextField.PASSWORD) != 0) {
            // Masks the value with at most 20 asterisks, so a 25-character password still shows
            // 20.
            s = "********************".substring(0, Math.min(20, s.length()));
        }
        // Saves the caller's clip so the text can be cut to the inside of the box and the clip
        // restored afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x + 2, y, w - 4, h);
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public void activate() {
        viewport.follow(this);
    }
}
