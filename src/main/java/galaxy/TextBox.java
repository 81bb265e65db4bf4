package galaxy;

import unnamed.FontManager;

/**
 * The text of a menu row cut to its width ("..." at the end when it is longer).
 */
public final class TextBox {

    private String text;
    private int width;
    private final int font;
    private String display;

    public TextBox(String text, int width, int font) {
        this.font = font;
        setText(text, width);
    }

    public void setText(String text, int width) {
        this.text = text;
        this.width = width;
        display = null;
    }

    public String getText() {
        return text;
    }

    public String getDisplayText() {
        if (display == null && text != null) {
            refreshLayout();
        }
        return display;
    }

    public void refreshLayout() {
        display = text;
        if (text == null || width <= 0 || FontManager.measureWidth(text, font) <= width) {
            return;
        }
        int n = text.length();
        while (n > 0 && FontManager.measureWidth(text.substring(0, n) + "...", font) > width) {
            n--;
        }
        display = text.substring(0, n) + "...";
    }

    /** The cut text is made again when it is next drawn. */
    public void clearBuffer() {
        display = null;
    }
}
