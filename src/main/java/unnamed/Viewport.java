package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** The view a page is laid out in and the host its nodes call back (ConnectionManager). */
public abstract class Viewport {

    public static int margin = 2;
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)};

    public int left;
    public int top;
    public int width;
    public int height;
    /** 1 when a tap hit the focused node again, -1 when it hit nothing focusable. */
    public int focusState;
    public boolean fullScreen = true;
    public Theme bottomBar;
    /** Room of the title bar above the page. */
    protected int barHeight;
    protected boolean dirty;

    public final int getBarHeight() {
        return barHeight;
    }

    /** Width for the page: the view less its margins and the scroll bar. */
    public final int getContentWidth() {
        return width - 2 * margin - ScrollBar2.getPreferredWidth();
    }

    /** Font sizes of the markup: 0 text, 1 bold text, 2 small (controls), 3 large heading. */
    public static Font getFont(int size) {
        return fonts[size < 0 || size > 3 ? 0 : size];
    }

    public final void requestRepaint() {
        dirty = true;
    }

    /** A request is running. */
    public abstract boolean isBusy();

    /** The image at src (relative to the page), or null; store keeps it for later pages. */
    abstract Image loadImage(String src, boolean store);

    /** A node was activated (link followed, field to edit, section toggled). */
    abstract void follow(LayoutNode node);
}
