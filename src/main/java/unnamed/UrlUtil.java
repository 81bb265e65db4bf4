package unnamed;

/** URL helpers of the page layer. */
public final class UrlUtil {

    /** A plain file (no query) may be kept and used again. */
    public static boolean isCacheable(String url) {
        return url.indexOf('?') < 0;
    }

    /** Percent-encodes text (as UTF-8) for a query value. */
    static String encode(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xFF;
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                    out.append((char) c);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }
        return out.toString();
    }
}
