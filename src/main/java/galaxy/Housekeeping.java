package galaxy;

import unnamed.ResourceLoader;

/**
 * Per-frame upkeep: when the heap runs low the cached images are dropped (at most every 10 s).
 */
public final class Housekeeping {

    private static long lastFlush;

    public static void run() {
        Runtime rt = Runtime.getRuntime();
        long now = System.currentTimeMillis();
        if (rt.freeMemory() < rt.totalMemory() / 8 && now - lastFlush > 10000L) {
            lastFlush = now;
            ResourceLoader.flush();
        }
    }
}
