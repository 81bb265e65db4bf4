package unnamed;

import java.util.Vector;

import galaxy.Display;

/**
 * Start-up and per-connection bookkeeping: the first run of a build, icons for the menu rows,
 * and notices the server leaves for later (MTS_PROXY_INFO_SCRIPT).
 */
public final class ConnectionReset {

    public static final int ICON_DEFAULT = Resources2.USER_ICON;
    public static final int ICON_ALERT = Resources2.EVENT_ICON;

    private static boolean firstRun;
    private static final Vector messages = new Vector();
    /** GET_OBJ_VIEW_URL: where object views are found. */
    static String objViewUrl;

    /** Checks for this build's marker store; none means the first run (the marker is made). */
    public static void checkFirstRun() {
        String name = "run" + Display.getConfig("BuildN");
        try {
            javax.microedition.rms.RecordStore.openRecordStore(name, false).closeRecordStore();
            firstRun = false;
        } catch (Exception e) {
            firstRun = true;
            try {
                javax.microedition.rms.RecordStore.openRecordStore(name, true).closeRecordStore();
            } catch (Exception x) {
            }
        }
    }

    public static boolean isFirstRun() {
        return firstRun;
    }

    /** The cache is cleared at once (ResourceLoader.flush), so nothing is ever pending. */
    public static boolean isReady() {
        return true;
    }

    /** Per frame: notices older than a minute are dropped unshown. */
    public static void tick() {
        long now = System.currentTimeMillis();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (now - ((ServerMessage2) messages.elementAt(i)).time > 60000) {
                messages.removeElementAt(i);
            }
        }
    }

    /** A new connection: the old notices go. */
    public static void reset() {
        messages.removeAllElements();
    }

    /** The oldest notice of this type, taken out; null when there is none. */
    public static ServerMessage2 pollMessage(int type) {
        for (int i = 0; i < messages.size(); i++) {
            ServerMessage2 m = (ServerMessage2) messages.elementAt(i);
            if (m.type == type) {
                messages.removeElementAt(i);
                return m;
            }
        }
        return null;
    }

    public static void applyProxyInfo(String info, int type) {
        messages.addElement(new ServerMessage2(type, info));
    }

    public static void setObjViewUrl(String url) {
        objViewUrl = url;
    }

    public static ImageData getIcon(int id, boolean cache, boolean wait) {
        return ResourceLoader.load(id, cache, wait);
    }
}
