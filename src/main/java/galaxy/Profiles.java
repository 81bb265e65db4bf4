package galaxy;

/**
 * Profile choices. This build offers none: the canvas never enters the profile state, so the
 * state is 0 and the slots only keep what they are given.
 */
public final class Profiles {

    public static Object[] entries = new Object[0];
    private static final Profiles[] slots = {new Profiles(), new Profiles()};
    private static Object selected;
    private Object value;

    public static int getState() {
        return 0;
    }

    public static void select(Object entry) {
        selected = entry;
    }

    public static Object current() {
        return selected;
    }

    public static Profiles get(int slot) {
        return slots[slot];
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
