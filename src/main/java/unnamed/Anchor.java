package unnamed;

/** A named place of a page to scroll to. */
public final class Anchor extends LayoutNode {

    public Anchor(String name, Viewport viewport) {
        super(viewport);
        this.name = name;
    }

    protected int measure(int w) {
        rect.setBounds(rect.getX(), rect.getY(), 0, 0);
        return 0;
    }
}
