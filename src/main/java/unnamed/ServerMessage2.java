package unnamed;

/** A message kept for later display (ConnectionReset.pollMessage): its type, text and time. */
public final class ServerMessage2 {

    final int type;
    private final String body;
    final long time = System.currentTimeMillis();

    ServerMessage2(int type, String body) {
        this.type = type;
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
