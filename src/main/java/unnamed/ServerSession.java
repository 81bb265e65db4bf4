package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import galaxy.Display;

/**
 * The chat socket: UTF-8 text lines ended by "\n" ("\r\n" accepted). connect() opens the socket
 * on its own thread (the caller polls getStatus), start() starts the reader thread that queues
 * the incoming lines for hasNext()/nextLine().
 */
public final class ServerSession implements Runnable {

    /** Host list sent by the server (DOMAINS). */
    static String domains;

    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    private final Vector lines = new Vector();
    private String host;
    private String port;
    private int bufferSize;
    private volatile Thread reader;
    private volatile int status;
    private String error;
    private boolean closed = true;
    private boolean active;
    private volatile boolean failed;
    private boolean authenticating;
    private int state;

    public static void setDomains(String list) {
        domains = list;
    }

    /**
     * Splits "[:prefix ]COMMAND[ params][ :trailing]" into {prefix, command, params, trailing};
     * absent parts are null.
     */
    public static String[] parseLine(String line) {
        String[] t = new String[4];
        if (line.startsWith(":")) {
            int sp = line.indexOf(' ');
            if (sp < 0) {
                sp = line.length();
            }
            t[0] = line.substring(1, sp);
            line = sp < line.length() ? line.substring(sp + 1) : "";
        }
        int i = line.indexOf(" :");
        if (i >= 0) {
            t[3] = line.substring(i + 2);
            line = line.substring(0, i);
        }
        i = line.indexOf(' ');
        t[1] = i < 0 ? line : line.substring(0, i);
        if (i >= 0 && i + 1 < line.length()) {
            t[2] = line.substring(i + 1);
        }
        return t;
    }

    /** Opens "socket://host:port" plus the PortParams suffix without blocking the caller. */
    public void connect(String host, String port, int bufferSize) {
        this.host = host;
        this.port = port;
        this.bufferSize = bufferSize;
        status = 0;
        error = null;
        failed = false;
        new Thread(this).start();
    }

    /** 0 while connecting, 1 connected, -1 failed. */
    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    /** Marks the session live: from now on a broken connection counts as lost (isReady). */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Starts reading; the server's greeting (HAAAPSI) is awaited first. */
    public void start() {
        authenticating = true;
        reader = new Thread(this);
        reader.start();
    }

    public void run() {
        if (Thread.currentThread() != reader) {
            try {
                socket = (StreamConnection) Connector.open("socket://" + host + ":" + port + Display.getHeaderSuffix());
                in = socket.openInputStream();
                out = socket.openOutputStream();
                closed = false;
                status = 1;
            } catch (Exception e) {
                error = e.toString();
                close();
                status = -1;
            }
            return;
        }
        Thread me = reader;
        InputStream is = in;
        byte[] buf = new byte[bufferSize];
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int n;
            // a reader left over from a closed session stops here
            while (reader == me && (n = is.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buf[i] != '\n') {
                        line.write(buf[i]);
                        continue;
                    }
                    String s = new String(line.toByteArray(), "UTF-8");
                    line.reset();
                    if (s.endsWith("\r")) {
                        s = s.substring(0, s.length() - 1);
                    }
                    // an empty line has no command
                    if (s.length() > 0) {
                        lines.addElement(s);
                    }
                }
            }
        } catch (Exception e) {
            error = e.toString();
        }
        if (reader == me) {
            failed = true;
        }
    }

    public boolean hasNext() {
        return !lines.isEmpty();
    }

    public String nextLine() {
        String s = (String) lines.firstElement();
        lines.removeElementAt(0);
        return s;
    }

    public void write(String line) {
        try {
            out.write(TextCodec.encode(line + "\n"));
        } catch (Exception e) {
            failed = true;
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (Exception e) {
            failed = true;
        }
    }

    /** Closes the socket; the reader ends. */
    public void close() {
        closed = true;
        reader = null;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        in = null;
        out = null;
        socket = null;
    }

    /**
     * Leaves the room without closing the socket: the lines still queued are dropped and the
     * protocol state becomes newState (0 ignores chat commands until the next JOIN).
     */
    public void leaveRoom(int newState) {
        lines.removeAllElements();
        state = newState;
    }

    /** Back to the state of a new session (after close). */
    public void reset() {
        lines.removeAllElements();
        active = authenticating = failed = false;
        state = status = 0;
    }

    public boolean isOpen() {
        return !closed && out != null;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnected() {
        return !closed && !failed;
    }

    /** False once a live session's connection broke (read end, I/O error). */
    public boolean isReady() {
        return !(active && failed);
    }

    public boolean isAuthenticating() {
        return authenticating;
    }

    public void setAuthenticating(boolean on) {
        authenticating = on;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
