package unnamed;

/** Markup snippets. */
public final class Labels {

    /** A button for dialog text: <a button="1" action="...">label</a>; value is not used. */
    public static String button(String label, String value, String action) {
        return "<a button=\"1\"" + (action == null ? "" : " action=\"" + action + "\"") + ">" + label + "</a>";
    }
}
