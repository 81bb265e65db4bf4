package unnamed;

/** An entry of the event list: a FormScreen row keyed by the event code; name is its target. */
public final class ListEntry {

    private final String name;
    private final int code;
    private final int state;
    private final MenuItem row;
    private String text;
    private int count;

    ListEntry(String name, int code, int state, MenuItem row) {
        this.name = name;
        this.code = code;
        this.state = state;
        this.row = row;
        this.text = name;
    }

    final int getCode() {
        return code;
    }

    final MenuItem getRow() {
        return row;
    }

    public final String getName() {
        return name;
    }

    /** 1 for an entry that asks for attention (its icon bobs). */
    public final int getState() {
        return state;
    }

    public final ImageData getIcon() {
        return Resources2.getIcon(Resources2.EVENT_ICON);
    }

    public final void setText(String text) {
        this.text = text;
        showLabel();
    }

    public final void setCount(int count) {
        this.count = count;
        showLabel();
    }

    private void showLabel() {
        row.setContent(count > 1 ? text + " (" + count + ")" : text);
    }
}
