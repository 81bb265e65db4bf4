package galaxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.FontManager;
import unnamed.FormScreen;
import unnamed.KeyCodes;
import unnamed.Resources2;
import unnamed.ViewBounds;

/**
 * The options and account data kept in the record store "settings", the saved accounts, the
 * server texts, and the settings screen of canvas state 5 (pages of options; an option with no
 * values is an action that Display runs).
 */
public final class Settings {

    public static String localeName = "en";
    public static String themeName = "default";
    // the account: id, password and name as the server gave them (REGISTER), and the chat nick
    public static int userId;
    public static String password = "";
    public static String userName = "";
    public static String nick = "";
    // app-lock password ("" none)
    public static String appPassword = "";
    public static String savedName = "";
    // true once an account exists: the main menu may then be left with the exit key
    public static boolean sessionActive;

    // options of the settings screen
    public static boolean textNotices, quietMode, highlightSelf = true, colorOwnMessages = true,
            clockOnLeft, messageDetails = true, weatherEnabled = true, listEnabled = true,
            rememberStatus = true, delayStatus, awayWhenIdle = true, musicOn = true,
            soundEnabled = true, soundAlways = true, vibrateOnMention, invertX, invertY;
    public static int vibrateMode = 1;
    public static int fontSize = 1;
    public static boolean fontChanged;
    // -1: rewrite the record store at the next start
    public static int memoryMode;

    // sent at the start of a session (TIPS, FWLISTVER, ADDONS, MYADDONS); tips counts the starts
    public static int tips;
    public static int friendListVersion;
    public static String addonList = "";
    public static String myAddonList = "";
    public static boolean addonsChanged;

    // from the server: texts (882-886), chat-view options (887), place (888), style/colours (889)
    public static String infoText = "";
    public static String privilegesText = "";
    public static String commandsText = "";
    public static String textsVersion = "";
    public static char textsMarker;
    public static String location = "";
    public static int style;
    public static int theme;
    private static int options;

    // portal page timeout (ms)
    public static int connTimeout = 30000;

    // settings screen
    public static final int optionSoftKeys = 19, optionAppPassword = 20, optionRemovePassword = 21,
            optionMemory = 22, optionClear = 23;
    private static final int[] PAGE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3};
    // number of values (0: an action)
    private static final int[] VALUES = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2,
            0, 0, 0, 0, 0};
    private static final int PAGES = 4;
    public static int selectedOption;
    private static int page;
    private static int top;
    private static int rowHeight;
    private static int anchor;
    private static int flags;
    private static int loadedFontSize;
    private static ViewBounds area;
    private static KeyCodes keys;

    // saved accounts {id, name, password}, the latest first
    private static final Vector accounts = new Vector();

    public static void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            if (data == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            localeName = in.readUTF();
            themeName = in.readUTF();
            for (int o = 0; o < VALUES.length; o++) {
                put(o, in.readInt());
            }
            memoryMode = in.readInt();
            tips = in.readInt();
            options = in.readInt();
            style = in.readInt();
            theme = in.readInt();
            userId = in.readInt();
            password = in.readUTF();
            userName = in.readUTF();
            nick = in.readUTF();
            appPassword = in.readUTF();
            location = in.readUTF();
            infoText = in.readUTF();
            privilegesText = in.readUTF();
            commandsText = in.readUTF();
            textsVersion = in.readUTF();
            textsMarker = in.readChar();
            KeyCodes.leftSoftKey = in.readInt();
            KeyCodes.rightSoftKey = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                accounts.addElement(new String[] {in.readUTF(), in.readUTF(), in.readUTF()});
            }
        } catch (Exception e) {
            // an unreadable store leaves the defaults
        }
    }

    /** What follows from the loaded values: a pending rewrite, the tip counter, the font in use. */
    public static void loadDefaults() {
        if (memoryMode == -1) {
            memoryMode = 0;
            try {
                RecordStore.deleteRecordStore("settings");
            } catch (Exception e) {
            }
        }
        tips++;
        loadedFontSize = fontSize;
        flags = 0;
        save();
    }

    public static void save() {
        sessionActive = userId != 0;
        if (userId != 0 && password.length() > 0) {
            String id = String.valueOf(userId);
            accounts.removeElement(find(id));
            accounts.insertElementAt(new String[] {id, userName, password}, 0);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(localeName);
            out.writeUTF(themeName);
            for (int o = 0; o < VALUES.length; o++) {
                out.writeInt(get(o));
            }
            out.writeInt(memoryMode);
            out.writeInt(tips);
            out.writeInt(options);
            out.writeInt(style);
            out.writeInt(theme);
            out.writeInt(userId);
            out.writeUTF(password);
            out.writeUTF(userName);
            out.writeUTF(nick);
            out.writeUTF(appPassword);
            out.writeUTF(location);
            out.writeUTF(infoText);
            out.writeUTF(privilegesText);
            out.writeUTF(commandsText);
            out.writeUTF(textsVersion);
            out.writeChar(textsMarker);
            out.writeInt(KeyCodes.leftSoftKey);
            out.writeInt(KeyCodes.rightSoftKey);
            out.writeInt(accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                String[] a = (String[]) accounts.elementAt(i);
                out.writeUTF(a[0]);
                out.writeUTF(a[1]);
                out.writeUTF(a[2]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Save after the login form (false, false): the chosen account keeps its saved name. */
    public static void saveLogin(boolean first, boolean second) {
        String[] a = find(String.valueOf(userId));
        if (a != null) {
            userName = a[1];
        }
        save();
    }

    public static void saveTexts() {
        save();
    }

    /** First start of this build: the data cached from the server are dropped. */
    public static void resetCache() {
        infoText = privilegesText = commandsText = textsVersion = location = "";
        textsMarker = '\0';
        options = style = theme = 0;
        save();
    }

    public static void refreshAddons() {
        addonsChanged = false;
    }

    // server options: 887 (chat-view option bits), 888 (place), 889 (style and colours)
    public static void applyOptions(String text) {
        options = Painter.toInt(text);
        save();
    }

    public static int getOptions() {
        return options;
    }

    public static void setLocation(String place, int newStyle, int newTheme) {
        location = place;
        setStyleAndTheme(newStyle, newTheme);
    }

    /** -1 keeps a value. */
    public static void setStyleAndTheme(int newStyle, int newTheme) {
        if (newStyle >= 0) {
            style = newStyle;
        }
        if (newTheme >= 0) {
            theme = newTheme;
        }
        save();
    }

    // wait dialogs: default timeout, then a notice that waits without end
    public static int getLoginDelay() {
        return 30;
    }

    public static int getDefaultTimeout() {
        return getLoginDelay() * 1000;
    }

    public static String getTimeoutMsg() {
        return Strings.get(Strings.TIMEOUT_MSG);
    }

    public static int getTimeoutCode() {
        return -1;
    }

    // --- saved accounts

    private static String[] find(String id) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] a = (String[]) accounts.elementAt(i);
            if (a[0].equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** More than one saved account: the login form offers the choice. */
    public static boolean isRemembered() {
        return accounts.size() > 1;
    }

    public static int savedCount() {
        return accounts.size();
    }

    // name, password and id of the latest saved account
    public static String getLatestName() {
        return ((String[]) accounts.firstElement())[1];
    }

    public static String getLatestPassword() {
        return ((String[]) accounts.firstElement())[2];
    }

    public static String getLatestId() {
        return ((String[]) accounts.firstElement())[0];
    }

    /** The id of the saved account with this name and password, or null. */
    public static String findAccountId(String name, String pass) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] a = (String[]) accounts.elementAt(i);
            if (a[1].equals(name) && a[2].equals(pass)) {
                return a[0];
            }
        }
        return null;
    }

    /** One row per saved account (key id, value password); the one with this password is chosen. */
    public static void fillForm(FormScreen form, String pass) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] a = (String[]) accounts.elementAt(i);
            form.addTaggedItem(a[1], a[0]).setTag(a[2]);
            if (a[2].equals(pass)) {
                form.setDefaultValue(a[0]);
                pass = null;
            }
        }
    }

    /** The server refused the login of this id: it is no longer offered, and the next saved account is used. */
    public static void forget(String id) {
        accounts.removeElement(find(id));
        if (Painter.toInt(id) == userId) {
            password = "";
            if (!accounts.isEmpty()) { // the next saved account becomes current
                String[] a = (String[]) accounts.firstElement();
                userId = Painter.toInt(a[0]);
                userName = a[1];
                password = a[2];
            }
        }
        save();
    }

    // --- settings screen

    public static void bindViews(ViewBounds bounds, KeyCodes keyCodes) {
        area = bounds;
        keys = keyCodes;
    }

    /** Opening the screen (main menu choice 11): no change is pending yet. */
    public static void clearFlags() {
        flags = 0;
        fontChanged = false;
    }

    /** The screen starts on its first page, with its soft keys. */
    public static void resetOptions() {
        page = 0;
        select(0);
        layout();
        Display.refresh();
    }

    public static void selectOption(int option) {
        if (option >= 0 && option < PAGE.length) {
            page = PAGE[option];
            select(option);
        }
    }

    /**
     * Pending effects of the changed options, read once: 1 join notices, 8 music off, 0x10 font,
     * 0x20 room view; 4 (the editor needs the new font) stays until the screen is opened again.
     */
    public static int getFlags() {
        int f = flags;
        flags &= 4;
        return f;
    }

    /** Leaving the screen or reloading the texts: the values are kept. */
    public static void applySettings() {
        if (fontChanged) {
            flags |= 4;
            fontChanged = false;
        }
        save();
    }

    /** A restart is needed: the fonts are loaded only at the start. */
    public static boolean needsRestart() {
        return fontSize != loadedFontSize;
    }

    /** 1 when no app password is set (set it), 2 otherwise (change it). */
    public static int getInputMode() {
        return appPassword.length() == 0 ? 1 : 2;
    }

    // The selected option's value: Display samples it, lets a key change it and re-applies it.
    public static int getSelectedValue() {
        return get(selectedOption);
    }

    public static void setSelectedValue(int value) {
        put(selectedOption, value);
    }

    /** Left/right step through an option with more than two values. */
    public static void stepSelectedValue() {
        int n = VALUES[selectedOption];
        if (n > 2 && (keys.isLeft() || keys.isRight())) {
            put(selectedOption, (get(selectedOption) + (keys.isLeft() ? n - 1 : 1)) % n);
            // one step per press: the key still held next frame neither steps again nor turns the page
            keys.flush();
        }
    }

    /** The select key (fire, 5, left soft key) was pressed in this frame. */
    public static boolean isSelectPressed() {
        return (keys.getPressedKey() & (KeyCodes.FIRE | 32 | KeyCodes.LEFT_SOFT)) != 0;
    }

    /** The next value of the selected option. */
    public static void nextSelectedValue() {
        int n = VALUES[selectedOption];
        if (n > 0) {
            put(selectedOption, (get(selectedOption) + 1) % n);
        }
    }

    /** Sets the selected option to the value; false when it already has it. */
    public static boolean changeSelectedValue(int value) {
        if (value == get(selectedOption)) {
            return false;
        }
        put(selectedOption, value);
        return true;
    }

    private static int get(int o) {
        boolean b;
        switch (o) {
            case 0: b = textNotices; break;
            case 1: b = quietMode; break;
            case 2: b = highlightSelf; break;
            case 3: b = colorOwnMessages; break;
            case 4: b = clockOnLeft; break;
            case 5: b = messageDetails; break;
            case 6: b = weatherEnabled; break;
            case 7: b = listEnabled; break;
            case 8: b = rememberStatus; break;
            case 9: b = delayStatus; break;
            case 10: b = awayWhenIdle; break;
            case 11: b = musicOn; break;
            case 12: b = soundEnabled; break;
            case 13: b = soundAlways; break;
            case 14: return vibrateMode;
            case 15: b = vibrateOnMention; break;
            case 16: return fontSize;
            case 17: b = invertX; break;
            case 18: b = invertY; break;
            default: return 0;
        }
        return b ? 1 : 0;
    }

    private static void put(int o, int v) {
        boolean b = v != 0;
        switch (o) {
            case 0: textNotices = b; flags |= 1; break;
            case 1: quietMode = b; flags |= 1; break;
            case 2: highlightSelf = b; break;
            case 3: colorOwnMessages = b; break;
            case 4: clockOnLeft = b; break;
            case 5: messageDetails = b; break;
            case 6: weatherEnabled = b; flags |= 0x20; break;
            case 7: listEnabled = b; flags |= 0x20; break;
            case 8: rememberStatus = b; break;
            case 9: delayStatus = b; break;
            case 10: awayWhenIdle = b; break;
            case 11: musicOn = b; flags |= b ? 0 : 8; break;
            case 12: soundEnabled = b; break;
            case 13: soundAlways = b; break;
            case 14: vibrateMode = v; break;
            case 15: vibrateOnMention = b; break;
            case 16: fontSize = v; flags |= 0x10; break;
            case 17: invertX = b; break;
            case 18: invertY = b; break;
        }
    }

    private static String valueText(int o) {
        int v = get(o);
        if (o == 16) {
            return Strings.get(Strings.FONT_SMALL + v);
        }
        if (o == 14 && v > 0) {
            return Strings.get(Strings.VIBRATE_SOME + v - 1);
        }
        return VALUES[o] == 0 ? null : Strings.get(v == 0 ? Strings.VALUE_OFF : Strings.VALUE_ON);
    }

    private static int first(int p) {
        int o = 0;
        while (PAGE[o] != p) {
            o++;
        }
        return o;
    }

    private static int count(int p) {
        int n = 0;
        for (int o = 0; o < PAGE.length; o++) {
            n += PAGE[o] == p ? 1 : 0;
        }
        return n;
    }

    /** Rows of options below the page title that fit in the area. */
    private static int visibleRows() {
        return Math.max(1, area.getHeight() / rowHeight - 1);
    }

    private static void select(int o) {
        selectedOption = o;
        refresh();
    }

    /** Scrolls the page so that the selected option shows. */
    public static void refresh() {
        int row = selectedOption - first(page);
        if (rowHeight == 0 || area == null) {
            return;
        }
        if (row < top) {
            top = row;
        } else if (row >= top + visibleRows()) {
            top = row - visibleRows() + 1;
        }
    }

    public static void layout() {
        rowHeight = FontManager.getFontHeight(3) * (Display.hasPointer ? 2 : 1) + 6;
        top = 0;
        refresh();
    }

    public static void nextPage() {
        page = (page + 1) % PAGES;
        top = 0;
        select(first(page));
    }

    public static void prevPage() {
        page = (page + PAGES - 1) % PAGES;
        top = 0;
        select(first(page));
    }

    /** Up/down move the selection within the page; true when it moved since prev. */
    public static boolean moveSelection(int prev) {
        int o = selectedOption + (keys.isUp() ? -1 : keys.isDown() ? 1 : 0);
        if (o >= first(page) && o < first(page) + count(page)) {
            select(o);
        }
        return selectedOption != prev;
    }

    /** A vertical swipe starts from the selected option. */
    public static void beginEdit() {
        anchor = selectedOption;
    }

    /** Moves the selection by the swipe (rows of the page); returns the rows moved. */
    public static int handleAction(int dy) {
        int rows = (invertY ? -dy : dy) / rowHeight;
        int o = Math.max(first(page), Math.min(first(page) + count(page) - 1, anchor + rows));
        if (rows != 0) {
            select(o);
        }
        return rows;
    }

    /** A horizontal swipe over the screen turns the page (Display injects left/right). */
    public static boolean handleDrag(int x, int y) {
        return area.contains(x, y);
    }

    /** Selects the option under the point (true: it was selected already); a tap on the title turns the page. */
    public static boolean handleTap(int x, int y) {
        if (!area.contains(x, y)) {
            return false;
        }
        int row = (y - area.getY()) / rowHeight - 1;
        if (row < 0) {
            if (x < area.getX() + area.getWidth() / 2) {
                prevPage();
            } else {
                nextPage();
            }
            return false;
        }
        if (row + top >= count(page)) {
            return false;
        }
        // true (change it) only for the option already selected: a press on another row (a swipe's start) only selects it
        int o = first(page) + row + top;
        boolean again = o == selectedOption;
        select(o);
        return again;
    }

    public static void paintSettings(Graphics g) {
        if (area == null) {
            return;
        }
        if (rowHeight == 0) {
            layout();
        }
        int x = area.getX();
        int y = area.getY();
        int w = area.getWidth();
        Painter.saveClip(g);
        // the title bar also covers the band above the area (no clock bar in this state)
        g.setClip(x, 0, w, y + area.getHeight());
        Resources2.fillBackground(g, x, y, w, area.getHeight());
        ViewBounds.drawBar(g, x, 0, w, y + rowHeight, Resources2.borderColor);
        FontManager.drawText(g, "< " + Strings.get(Strings.PAGE_BASE + page) + " >", x + w / 2,
                y + rowHeight / 2, 3, 3);
        int n = count(page);
        for (int row = top; row < n && row < top + visibleRows(); row++) {
            int o = first(page) + row;
            int ry = y + (row - top + 1) * rowHeight + rowHeight / 2;
            if (o == selectedOption) {
                ViewBounds.drawBar(g, x + 2, ry - rowHeight / 2, w - 4, rowHeight, Resources2.accentColor);
            }
            String value = valueText(o);
            int room = w - 18 - FontManager.measureWidth(value, 3);
            FontManager.drawText(g, FontManager.wrap(Strings.get(Strings.SETTING_BASE + o), room, 1, 3)[0],
                    x + 6, ry, 2, 3);
            FontManager.drawText(g, value, x + w - 6, ry, 10, 3);
        }
        if (page == PAGES - 1 && location.length() > 0) {
            FontManager.drawText(g, Strings.get(Strings.LOCATION) + ": " + location, x + 6,
                    y + area.getHeight() - 2, 32, 3);
        }
        Painter.restoreClip(g);
    }
}
