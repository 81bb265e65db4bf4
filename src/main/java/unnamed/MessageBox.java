package unnamed;

/** A message a page brings along (msgbox); the host shows it once the page is on screen. */
public final class MessageBox {

    private final String title;
    private final String text;

    public MessageBox(String title, String text, Viewport viewport) {
        this.title = title;
        this.text = text;
    }

    public final String getTitle() {
        return title;
    }

    public final String getText() {
        return text;
    }
}
