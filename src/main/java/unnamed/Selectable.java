package unnamed;

/** A page node that takes focus and can be activated (LayoutNode gives focus and blur). */
public interface Selectable {

    void activate();

    void focus();

    void blur();
}
