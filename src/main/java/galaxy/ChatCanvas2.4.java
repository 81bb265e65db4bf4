/*
 * Runs a text-command client session: it connects to a server with fallback hosts, logs in, joins
 * a channel and sends protocol lines such as USER, JOIN, EMO and QUIT through sendCommandText,
 * while page loads go to the static gameClient viewport. Static methods reach per-instance state
 * through the static instance field, so that field must be set before dispatchEvent or
 * flushPending runs. loginWithHost must succeed before joinChannel or sendJoin are useful,
 * because on success it clears counters, buffers and views. The credentials stored by
 * applyLoginResponse feed both the USER line and the query string built by sendRequest.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.Viewport;
import unnamed.ChatManager;
import unnamed.RatingData;
import unnamed.Connection;
import unnamed.TextUtil;
import unnamed.CameraView;
import unnamed.Navigator;
import unnamed.OptionsStore;
import unnamed.RecordHelper;
import unnamed.UrlUtil;
import unnamed.RecordStore;
import unnamed.Screen3;
import unnamed.MenuItem;
import unnamed.Dialog;
import unnamed.HtmlPage;
import unnamed.SelectedUser;

public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {

    public static String commands;
    private String clientNick;
    private String channelName;
    private String serverHost;
    private String defaultServer;        // default server host
    private static String lastCommand;
    private String captionText;
    public static String appVersion2;
    private String lastError;
    private boolean paused;
    public static long connectTime;
    private static long startTime;
    public static long elapsedTime;
    private static Platform midlet;
    public static ChatCanvas2 instance;
    private static FakeDisplay display;
    private static Displayable currentScreen;
    public boolean isVisible;
    private boolean isNewMessage;
    private long lastActivity;
    /**
     * Polling interval in milliseconds; the connect loop in loginWithHost sleeps keyRepeatInterval
     * instead, so a connection attempt is re-checked every 50 ms.
     */
    private long pollInterval = 500L;
    private long keyRepeatInterval = 50L;
    private long deadline;
    private static OptionsStore connection;
    public static boolean started;
  
    private int frameRequests;
    private Image splashImage;
    private Image logoImage;
    private int previousState;
    private static ChatManager chatManager;
    private boolean awaitingNames;
    private boolean hasSelection;
    private int currentItemId;
    private String currentItemText;
    private boolean channelJoinPending;
    private int unreadCount;
    private int menuIndex;
    private int lastJoinIndex;
    private int cursorIndex;
    public int screenState;
    private int defaultState;

    public static int statusCode;
    private static int instanceCount;
    private int id;

    private static String currentTitle;
    public static String appTag;
    public MenuItem exitItem;
    private static MenuItem activeScreen;
    public MenuItem activeBuffer;
    private MenuItem cardDeck;
    public static CameraView cameraView;
    public static Connection audioManager;
    private boolean isItemListEnabled;
    private LifecycleHandler inputHandler;
    private LifecycleHandler chatBuffer;
    public static Viewport gameClient;
    private int selectedIndex = -1;
    private int timeoutMs = 60000;
    private SelectedUser currentRequest;
    /**
     * Holds users for the current channel; joinChannel empties it before each join so users from an
     * earlier channel do not carry over.
     */
    private final Vector channelUsers = new Vector();
    private int checksumSeed;
    /**
     * Set by computeHash from currentTitle and zeroed on every successful login.
     */
    private int checksum;
    private int abortCounter;
    private int checksumInterval = 1;
    private int maxPages;
    private boolean autoSave;
    private String commandText;
    private String lastPassword;
    private String lastCommandTarget;
    private boolean isDirty;
    private long lastSendTime;
    private static String currentHost;
    private static String[] fallbackHosts;
    private int eventCount;
    private boolean gameOver;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Appends the stored user id and password to url, plus usercur when the current request is a
     * RatingData other than the chat host. It then points gameClient at the result and pushes a
     * default item update. For example, url "p?a=1" with id 7 and password x gives
     * "p?a=1&userID=7&password=x".
     */
    private void sendRequest(String url, Dialog dialog) {
        resetInput2();

        String fullUrl;
        String query = new StringBuffer().append("&userID=").append(lastCommandTarget).append("&password=").append(lastPassword).toString();
        SelectedUser user = currentRequest;

        if (user != null && user instanceof RatingData && user != chatManager.getHost()) {
            query = new StringBuffer().append(query).append("&usercur=").append(user.getId()).toString();
        }

        fullUrl = new StringBuffer().append(url).append(query).toString();

        final String URL_FIELD = "";
        final String NULL_FIELD = "";
        final String DEFAULT_STATUS = "-100 0";
        final String DEFAULT_CAPTION = "";
        // A viewport that is not ready is reset rather than loaded. When a load returns the same
        // string the viewport already reports as its page URL, its cache is cleared so the page is
        // fetched again.
        if (!gameClient.isReady()) {
            gameClient.reset();
        } else {
            String loaded = gameClient.load(fullUrl, (HtmlPage) null);
            String pageUrl = gameClient.getPageUrl();

            if (StringUtils.equals(pageUrl, loaded)) {
                gameClient.clearCache();
            }
        }

        gameClient.setDialog(dialog);
        gameClient.setBusy(true);
        gameClient.setPage(fullUrl);

        // Requests tied to exitItem, directly or through the dialog's owner, also mark the
        // viewport for refresh and closing.
        if (dialog == exitItem || dialog != null && dialog.getOwner() == exitItem) {
            gameClient.setRefresh(true);
            gameClient.setClosing(true);
        }

        applyItemUpdate(new String[]{URL_FIELD, NULL_FIELD, DEFAULT_STATUS, DEFAULT_CAPTION});
    }

    /**
     * A null argument only re-pushes the current navigator entry when it cannot be popped, and
     * pushes nothing else. Otherwise the value pushed depends on screenState and on whether data
     * is exitItem.
     */
    public static void dispatchEvent(Object data) {
        instance.resetInput2();
        audioManager.stopAll();

        if (data == null) {
            Object current;

            if ((current = Navigator.current()) != null) {
                if (!Navigator.canPop(current)) {
                    Navigator.push(current);
                }
            }
            return;
        }

        // Promoting state 2 to 3 here makes the next test take its first branch, so exitItem in
        // state 2 is handled like any other item.
        if (instance.screenState == 2 && data == instance.exitItem) {
            instance.screenState = 3;
        }

        if (instance.screenState == 3 || instance.screenState == 2 || data != instance.exitItem) {
            if (Navigator.hasPrevious()) {
                data = Navigator.current();
            }
        } else {
            // Only exitItem outside states 2 and 3 reaches this, and it makes the push below clear
            // the navigator's target.
            data = null;
        }

        Navigator.push(data);
    }

    /**
     * In screen state 3 this only closes the game session. In any other state it stops audio and
     * applies a web-title item update with sound temporarily switched off.
     */
    public static void flushPending() {
        if (instance.screenState == 3) {
            gameClient.closeSession();
            return;
        }

        audioManager.stopAll();

        // mute sound while the page item is updated
        int savedLevel = Audio.soundLevel;
        boolean savedSoundOn = Audio.soundOn;
        Audio.soundLevel = 0;
        Audio.soundOn = false;

        instance.applyItemUpdate(new String[]{
                    "",
                    "",
                    "-100 " + 10086 + " url -1",
                    TextResources.get(TextResources.WEB_TITLE)
                });

        // Restores the saved level and flag so the mute lasts only for the update above.
        Audio.soundLevel = savedLevel;
        Audio.soundOn = savedSoundOn;
    }

    /**
     * Expects a string that StringUtils.split breaks into at least three parts: numeric user id,
     * password and server. The values are saved through Audio and mirrored into the fields that
     * sendUserLogin and sendRequest read. With fewer parts the parts[1] access throws after
     * Audio.userId is already set, and nothing is saved.
     */
    public final void applyLoginResponse(String response) {
        String[] parts;
        Audio.userId = StringUtils.parseInt((parts = StringUtils.split(response))[0]);
        Audio.password = parts[1];
        Audio.server = parts[2];
        Audio.save();
        commandText = parts[2];
        lastPassword = parts[1];
        lastCommandTarget = parts[0];
        Platform.sout("save register");
    }

    public static String getLicenseFlag() {
        return "1";
    }

    /**
     * Sends USER with id, password, server and the login suffix. While paused is set, it also
     * sends PARTNER, REFERER and PHONE, then clears the flag, so those extras go out on one login
     * only.
     */
    private void sendUserLogin() {
        sendCommandText(new StringBuffer().append("USER ").append(lastCommandTarget).append(" ").append(lastPassword).append(" ").append(commandText).append(" ").append(getLoginSuffix(null)).toString());

        if (paused) {
            sendCommandText(new StringBuffer().append("PARTNER ").append(captionText).toString());
            sendCommandText(new StringBuffer().append("REFERER ").append(lastError).toString());
            sendPhoneInfo();
            this.paused = false;
        }
    }

    private void sendPhoneInfo() {
        sendCommandText(new StringBuffer().append("PHONE :").append(getDeviceInfo()).toString());
    }

    /**
     * Builds a space-separated device report ending in a space, for example "rms=… heapfree=…
     * heaptotal=… screen=240x320 jsr-75 mp3 ". The platform name is included only when the system
     * property exists.
     */
    public static String getDeviceInfo() {
        String info = "";

        if (System.getProperty("microedition.platform") != null) {
            info = new StringBuffer().append(info).append(System.getProperty("microedition.platform")).append(" ").toString();
        }

        info = new StringBuffer().append(info).append("rms=").append(String.valueOf(RecordStore.size())).append(" ").toString();
        info = new StringBuffer().append(info).append("heapfree=").append(String.valueOf(Runtime.getRuntime().freeMemory())).append(" ").toString();
        info = new StringBuffer().append(info).append("heaptotal=").append(String.valueOf(Runtime.getRuntime().totalMemory())).append(" ").toString();
        info = new StringBuffer().append(info).append("screen=").append(String.valueOf(screenWidth)).append("x").append(String.valueOf(screenHeight)).append(" ").toString();

        // Each optional API is probed by loading one of its classes; any Throwable, such as a
        // missing class, just leaves that tag out.
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            info = new StringBuffer().append(info).append("jsr-184 ").toString();
        } catch (Throwable e) {
        }

        try {
            Class.forName("javax.bluetooth.LocalDevice");
            info = new StringBuffer().append(info).append("jsr-82 ").toString();
        } catch (Throwable e) {
        }

        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            info = new StringBuffer().append(info).append("jsr-75 ").toString();
        } catch (Throwable e) {
        }

        // Passing null asks for content types across all protocols; the loop stops at the first
        // audio/mpeg match, so mp3 is added at most once.
        String[] contentTypes = Manager.getSupportedContentTypes(null);

        for (int index = 0; index < contentTypes.length; index++) {
            if (contentTypes[index].equals("audio/mpeg")) {
                info = new StringBuffer().append(info).append("mp3 ").toString();
                break;
            }
        }

        return info;
    }

    public final void sendSms(String data) {
        sendCommandText(new StringBuffer().append("SMS ").append(data).toString());
    }

    /**
     * Clears the active screen's items and marks the client as waiting for a names list before
     * sending JOIN. A null channel sends "JOIN " with an empty argument. It also sets the join and
     * auto-save flags and moves the connection to state 6.
     */
    public final void sendJoin(String channel) {
        activeScreen.clearItems();
        awaitingNames = true;
        chatManager.join(Audio.userId);

        if (channel == null) {
            channel = "";
        }

        sendCommandText(new StringBuffer().append("JOIN ").append(channel).toString());
        autoSave = true;
        channelJoinPending = true;
        gameOver = false;
        connection.setState(6);
    }

    /**
     * Sends the friend-list version and add-on lists before joining, so they are sent ahead of the
     * JOIN line. The channel is used as the JOIN argument.
     */
    private void joinChannel(String channel) {
        TextUtil.reset();
        sendCommandText(new StringBuffer().append("FWLISTVER ").append(Audio.fwListVersion).toString());

        channelUsers.removeAllElements();

        if (Audio.sendAddons) {
            Audio.reloadAddons();
        }

        sendCommandText(new StringBuffer().append("ADDONS ").append(Audio.addons).toString());
        sendCommandText(new StringBuffer().append("MYADDONS ").append(Audio.myAddons).toString());
        sendJoin(channel);

        // The phone report goes with at most one join per time isDirty is set.
        if (isDirty) {
            sendPhoneInfo();
            isDirty = false;
        }
    }

    /**
     * Builds "EMO <param>[ <channel> ][ :<message>]". For example, 3, "#a" and "hi" give "EMO 3 #a
     * :hi", with two spaces because both parts add one. The send time is recorded after the line
     * is handed to sendCommandText.
     */
    private void sendEmote(int param, String channel, String message) {
        String target = "";
        if (channel != null) {
            target = new StringBuffer().append(" ").append(channel).append(" ").toString();
        }

        String body = "";
        if (message != null) {
            body = new StringBuffer().append(" :").append(message).toString();
        }

        sendCommandText(new StringBuffer().append("EMO ").append(String.valueOf(param)).append(target).append(body).toString());
        this.lastSendTime = System.currentTimeMillis();
    }

    /**
     * Shifts the running value left 8 bits per character and adds the char code; "AB" gives
     * 65*256+66 = 16706. Int overflow drops the high bits, so for 8-bit chars only the last four
     * characters affect the result. currentTitle must be non-null, and loginWithHost sets it to
     * null.
     */
    private void computeHash() {
        this.checksum = 0;

        for (int i = 0; i < currentTitle.length(); ++i) {
            this.checksum = (this.checksum << 8) + currentTitle.charAt(i);
        }
    }

    public static boolean isSessionReady() {
        return gameClient.isLoaded();
    }

    public static boolean isConnected() {
        return !connection.isClosed();
    }

    private boolean isReadyToSend() {
        // Uses loginWithHost(null), which starts from defaultServer.
        return loginWithHost(null);
    }

    /**
     * Tries defaultServer, then fallbackHosts[0], then fallbackHosts[1], calling disconnect before
     * each attempt. The screen state is saved in defaultState and forced to 3 while connecting.
     * Returns true on the first success; otherwise it shows an error dialog and returns false.
     */
    private boolean loginWithHost(String hostname) {
        while (true) {
            disconnect();
            RecordHelper.flush(null);
            defaultState = this.screenState;
            this.screenState = 3;

            if (hostname == null) {
                hostname = defaultServer;
            }

            Navigator.clear();
            Navigator.open(null, 0);
            inputHandler.setActive(true);
            currentHost = hostname;
            connection.open(serverHost, currentHost, 2048);

            String firstHost = defaultServer;

            // wait until the connection attempt has a result
            while (connection.readAvailable() == 0) {
                StringUtils.sleep(keyRepeatInterval);
                repaintSync();
            }

            if (connection.readAvailable() > 0) {
                currentTitle = null;
                unreadCount = 0;
                menuIndex = 0;
                currentItemId = 0;
                currentItemText = null;
                isItemListEnabled = false;
                checksumSeed = 0;
                checksumInterval = 5;
                abortCounter = 0;
                maxPages = 0;
                checksum = 0;
                // Successful connects reset the per-session counters, views and buffers, so
                // nothing from an earlier session leaks into the new one.
                connection.setBlocking(true);
                eventCount = 0;
                gameClient.setScrolling(false);
                gameClient.resetScroll();
                previousState = 0;
                cardDeck.clearItems();
                updateState(0, null);
                connection.resetBuffers();
                cameraView.resetView();
                UrlUtil.clearPending();
                return true;
            }

            // try the fallback hosts in turn
            if (StringUtils.equals(hostname, firstHost)) {
                hostname = fallbackHosts[0];
                continue;
            }

            if (!StringUtils.equals(hostname, fallbackHosts[0])) {
                break;
            }

            hostname = fallbackHosts[1];
        }

        Navigator.clear();

        // Guests, shown by userId 0, get a short message. Registered users see the connection's
        // error text, and the navigator is sent back by -10.
        if (Audio.userId == 0) {
            Navigator.show(TextResources.get(TextResources.CONNECTION_ERROR), TextResources.get(TextResources.CONNECT_FAILED_GUEST), Navigator.current(), false);
        } else {
            String text =
                    new StringBuffer().append(TextResources.get(TextResources.CONNECT_FAILED_USER)).append("<br>").toString();
            text =
                    new StringBuffer().append(text).append(TextResources.get(TextResources.CONNECTION_ERROR)).append(": ").append(connection.getErrorText()).toString();
            Navigator.show(TextResources.get(TextResources.CONNECTION_ERROR), text, Navigator.current(), false);
            Navigator.goBack(-10);
        }

        disconnect();
        MenuItem item = null;

        // After a failed connect screenState is still 3, so exitItem becomes the view's default.
        if (screenState == 3) {
            item = exitItem;
        }

        Navigator.getView().setDefault(item);
        return false;
    }

    /**
     * Always clears the game-over and selection flags. The QUIT and teardown steps run only when
     * connection.isOpen() returns true.
     */
    private void disconnect() {
        gameOver = false;
        hasSelection = false;

        if (!connection.isOpen()) {
            return;
        }

        // QUIT is written before close so the line is queued while the connection object is still
        // usable; clearState and awaitingNames then drop session state.
        sendCommandText("QUIT :ds");
        connection.close();
        connection.flush();
        connection.reset();
        clearState();
        awaitingNames = false;
    }
}
