package unnamed;

/** Short notices in a dialog over a chosen screen (null: the current one). */
public final class AlertDisplay {

    private static Object target;

    public static void setTarget(Object screen) {
        target = screen;
    }

    public static void showNotice(String text) {
        ScreenManager2.createDialogFor(text, target != null ? target : ScreenManager2.getCurrent(), false);
    }
}
