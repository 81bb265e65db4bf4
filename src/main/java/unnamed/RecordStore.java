package unnamed;

/**
 * The app's probe record store: tells whether record stores can be used and how much room is
 * left (PHONE report, memory optimisation); closed at exit.
 */
public final class RecordStore {

    private static javax.microedition.rms.RecordStore store;

    public RecordStore() {
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("probe", true);
        } catch (Exception e) {
            store = null;
        }
    }

    public static void flush() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    /** Free bytes, -1 when unknown. */
    public static int getAvailableSize() {
        try {
            return store.getSizeAvailable();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isAvailable() {
        return store != null;
    }

    /** Token step (Display.getUserSuffix): swaps chars by the key's indices; returns their sum. */
    public static int mix(char[] chars, int[] key, int rounds) {
        int n = chars.length;
        for (int r = 0; r < rounds; r++) {
            for (int i = 0; i < n; i++) {
                int j = key[i] % n;
                char c = chars[i];
                chars[i] = chars[j];
                chars[j] = c;
            }
        }
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum = sum * 31 + chars[i];
        }
        return sum;
    }
}
