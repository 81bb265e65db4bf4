package unnamed;

/** The text encoding of the chat lines (UTF-8). */
public final class TextCodec {

    public static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }
}
