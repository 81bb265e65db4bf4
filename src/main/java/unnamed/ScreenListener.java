package unnamed;

/** What the text box (Form) calls back on its owner (Display). */
public interface ScreenListener {

    /** kind: 1 OK, 3 cancel, 2 edit on the canvas; mode is the mode the box was shown with. */
    void handleCommand(String text, int kind, int mode);
}
