package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads jar resources: images by id (through the Resources2 cache) and text files. */
public final class ResourceLoader {

    /** Loads happen one at a time here, so there is nothing to prepare. */
    public static void beginLoad(int count) {
    }

    /** The image with this id (/res/img/id.png), or null. */
    public static ImageData load(int id, boolean cache, boolean wait) {
        return Resources2.getIcon(id);
    }

    /** Forgets the images of the session. */
    public static void reset() {
        Resources2.release();
    }

    /** Drops all cached images (cache clear). */
    public static void flush() {
        Resources2.release();
        System.gc();
    }

    /** The resource as UTF-8 text, or null when it is missing. */
    public static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** "rrggbb" to a colour; 0 when it is not hex. */
    public static int parseColor(String hex) {
        try {
            return Integer.parseInt(hex.trim(), 16);
        } catch (Exception e) {
            return 0;
        }
    }
}
