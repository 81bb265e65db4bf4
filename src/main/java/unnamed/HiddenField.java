package unnamed;

/** A value a page form sends without showing it. */
public final class HiddenField extends LayoutNode {

    String value;

    public HiddenField(String name, String value, Viewport viewport) {
        super(viewport);
        this.name = name;
        this.value = value;
    }

    String getValue() {
        return value;
    }

    protected int measure(int w) {
        rect.setBounds(rect.getX(), rect.getY(), 0, 0);
        return 0;
    }
}
