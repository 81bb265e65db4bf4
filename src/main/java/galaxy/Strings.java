package galaxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The UI texts. The table /res/lang/<language>.txt holds "id=text" lines (UTF-8; "#" starts a
 * comment line); a missing language falls back to English. *_BASE and *_EVENT ids start ranges.
 */
public final class Strings {

    public static final int OK = 0, YES = 1, NO = 2, ENTER = 3, BACK = 4, WRITE = 5, EDIT = 6,
            LOADING = 7, MENU_LEFT = 8, EXIT_RIGHT = 9, REFRESH_RIGHT = 10, ALT_LEFT = 11,
            ALT_RIGHT = 12, DEFAULT_TITLE = 13, ERROR_TITLE = 14, UNKNOWN_ERROR = 15,
            OVI_UNSUPPORTED = 16, OVI_MESSAGE = 17, CHAT_INSERT = 18;
    // main menu
    public static final int ITEM_RESUME = 20, ITEM_SETTINGS = 21, ITEM_PLAY = 22, ITEM_LOGOUT = 23,
            ITEM_HELP = 24, ITEM_NEWS = 25, ITEM_EXIT = 26, ITEM_PROFILE = 27, ITEM_SUPPORT = 28,
            ITEM_ABOUT = 29, ITEM_CHAT = 30;
    public static final int MENU_TITLE = 31, MENU_SUBTITLE = 32, ITEM_NAME = 33, ITEM_ALT_NAME = 34,
            MENU_ROOT = 35, MENU_CHAT = 36;
    public static final int CHAT_FROM = 40, CHAT_ID = 41, CHAT_TEXT = 42, CHAT_NAME = 43,
            CHAT_CLEAR = 44, CHAT_OFFLINE = 45, ACCEPT_ITEM = 46, DECLINE_ITEM = 47, OPTION_A = 48,
            OPTION_B = 49, OPTION_C = 50;
    public static final int ERROR = 51, CONNECT_FAILED = 52, SERVER_UNAVAILABLE = 53, URL_TITLE = 54,
            CONNECTION_LOST = 55, NICK_IN_USE = 56, CHANNEL_FULL = 57, INVITE_ONLY = 58, BANNED = 59,
            BAD_KEY = 60, REQUEST_DENIED = 61, TOPIC = 62, TOPIC_FOR = 63, TIMEOUT_MSG = 64;
    public static final int PROMPT_PHONE = 65, PROMPT_SHORT = 66, PROMPT_NUMBER = 67,
            PROMPT_MESSAGE = 68, PROMPT_NAME = 69, PROMPT_LATIN = 70, PROMPT_LONG_TEXT = 71,
            PROMPT_TEXT = 72, PROMPT_PASSWORD = 73, PROMPT_PASSWORD_CONFIRM = 74,
            PROMPT_PASSWORD_CURRENT = 75, PROMPT_PASSWORD_NEW = 76, PASSWORD_ERROR = 77,
            PASSWORD_TOO_SHORT = 78, PASSWORD_SET = 79, PASSWORD_CHANGED = 80, PASSWORD_REMOVED = 81;
    public static final int SERVER_PROMPT = 82, PIN_PROMPT = 83, PIN_CONFIRM = 84, RESTART_MSG = 85,
            OPTIMIZE_MSG = 86, OPTIMIZE_ASK = 87, CLEAR_CACHE_MSG = 88;
    // ranges: + join/part kind, + kick level (0 kick, 1 ban, 2 prison), + status row (ErrorText)
    public static final int JOIN_BASE = 100, PART_BASE = 110, SELF_EVENT = 120,
            SELF_EVENT_REASON = 130, USER_EVENT = 140, STATUS_BASE = 150;
    // settings screen: + page, + option (Settings' order), + font size, + vibration mode - 1
    public static final int PAGE_BASE = 200, SETTING_BASE = 210, VALUE_OFF = 240, VALUE_ON = 241,
            FONT_SMALL = 242, VIBRATE_SOME = 244, LOCATION = 246;

    private static String[] texts = new String[0];
    private static String language = "en";

    public Strings(String language) {
        setLocale(language);
    }

    public static void setLocale(String name) {
        String[] table = load(name);
        if (table == null) {
            table = load(name = "en");
        }
        if (table != null) {
            texts = table;
            language = name;
        }
    }

    private static String[] load(String name) {
        String all;
        try {
            InputStream in = Strings.class.getResourceAsStream("/res/lang/" + name + ".txt");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
            all = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        String[] table = new String[300];
        String[] lines = Painter.split(all, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                int id = Painter.toInt(line.substring(0, eq));
                if (id >= 0 && id < table.length) {
                    table[id] = line.substring(eq + 1);
                    // one step of the start-up bar per text (a no-op once the bar is frozen)
                    Display.progressBar.advance(1);
                }
            }
        }
        return table;
    }

    /** The text of an id; "" when the table has none. */
    public static String get(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /** The language of the loaded table, e.g. "en". */
    public static String getLanguage() {
        return language;
    }

    /** The UI language code that prefixes the IDENT line. */
    public static String clientId() {
        return language;
    }
}
