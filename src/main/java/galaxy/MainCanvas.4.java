/*
 * Runs the client side of a line-based server session and the side requests made through a browser
 * helper. connectToServer opens the link, tries the fallback hosts in order, and resets the
 * per-session fields once a connection is up. sendUserLogin, sendAddonsInfo and sendJoin then send
 * protocol lines through sendMessage, and sendAddonsInfo ends by calling sendJoin. Static fields
 * such as instance, connection, browserLauncher and chatPanel let the static entry points reach
 * the same session. saveCredentials fills the draft fields that the login line and request URLs
 * read back.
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

import unnamed.ChatCallback;
import unnamed.ChatChannel2;
import unnamed.ChatForm;
import unnamed.ChatView;
import unnamed.ActionTarget;
import unnamed.BoardCommand;
import unnamed.BoardView;
import unnamed.DeviceInfo;
import unnamed.DialogHost2;
import unnamed.GameObject;
import unnamed.IrcConnection;
import unnamed.MessageSender;
import unnamed.NetworkInfo;
import unnamed.Notifier;
import unnamed.ResponseListener;
import unnamed.TextFormatter;

public final class MainCanvas extends Canvas
        implements ChatCallback, Runnable, CommandListener, PublicKeys {

    /**
     * Adds the account id and password to the URL as a query string, so a bare url such as "x?a=1"
     * comes out as "x?a=1&userID=<id>&password=<pw>". When the launcher is idle it is cancelled,
     * otherwise the new URL is sent and retried if the launcher's last sent text equals what send
     * returned. The launcher is then pointed at the target and marked busy with the request. A
     * synthetic "-100 0" server command is fed in last, so the screen updates through the normal
     * command path.
     */
    private void sendRequest(String url, ActionTarget target) {
        resetInput();
        GameObject item = currentItem;
        String query = "&userID=" + draftTag + "&password=" + draftUrl;
        // usercur is added only for a BoardCommand item that is not the board's current one, so
        // re-selecting the current board sends no cursor.
        if(item != null && (item instanceof BoardCommand) && item != gameSession.currentBoard())
            query += "&usercur=" + item.getKey();
        String fullUrl = url + query;
        if(!browserLauncher.isSending())
            browserLauncher.cancel();
        else {
            String loaded = browserLauncher.send(fullUrl, (ResponseListener) null);
            String lastSent = browserLauncher.getLastSent();
            if(ResourceLoader.sameText(lastSent, loaded))
                browserLauncher.retry();
        }
        browserLauncher.setTarget(target);
        browserLauncher.setBusy(true);
        browserLauncher.setRequest(fullUrl);
        // Requests aimed at the main menu, directly or through the target's own target, are kept
        // retryable and persistent.
        if(target == mainMenu || target != null && target.getTarget() == mainMenu) {
            browserLauncher.setRetryable(true);
            browserLauncher.setPersistent(true);
        }
        handleServerCommand(new String[] {
                "", "", "-100 0", ""
        });
    }

    /**
     * With a null argument, only the current message is removed, and only when it is not pending.
     * Screen state 2 with the main menu is promoted to state 3 first. After that, any object other
     * than the main menu, or any call in state 2 or 3, is replaced by the current message if there
     * is one. For the main menu outside those states, null is removed instead.
     */
    public static void dispatchResult(Object obj) {
        instance.resetInput();
        chatPanel.clear();
        if(obj == null) {
            if((obj = MessageSender.current()) != null) {
                if(!MessageSender.isPending(obj))
                    MessageSender.remove(obj);
            }
            return;
        }
        if(instance.screenState == 2 && obj == instance.mainMenu) {
            instance.screenState = 3;
        }
        if((instance.screenState == 3 || instance.screenState == 2) || obj != instance.mainMenu) {
            if(MessageSender.hasCurrent())
                obj = MessageSender.current();
        } else
            obj = null;
        MessageSender.remove(obj);
    }

    public static void showAccount() {
        // In state 3 the launcher is closed rather than opening the addon page.
        if(instance.screenState == 3) {
            browserLauncher.close();
        } else {
            chatPanel.clear();
            // The cookie state and flag are zeroed only for the synthetic "-100 10086 url -1"
            // command and restored right after, so the addon URL opens without the saved cookie
            // settings.
            int savedCookieState = ClientState.cookieState;
            boolean savedCookieSet = ClientState.cookieSet;
            ClientState.cookieState = 0;
            ClientState.cookieSet = false;
            instance.handleServerCommand(new String[] {
                    "", "", "-100 10086 url -1", Messages.get(Messages.ADDON_URL)
            });
            ClientState.cookieState = savedCookieState;
            ClientState.cookieSet = savedCookieSet;
        }
    }

    public final void saveCredentials(String response) {
        // The parsed response must have at least three parts (account number, password, email), or
        // the indexing below throws ArrayIndexOutOfBoundsException before anything is saved.
        String[] parts = ResourceLoader.parse(response);
        ClientState.accountId = ResourceLoader.parseNumber(parts[0]);
        ClientState.password = parts[1];
        ClientState.email = parts[2];
        ClientState.save();
        // The draft fields mirror the saved values as text and are what sendRequest and
        // sendUserLogin read.
        draftName = parts[2];
        draftUrl = parts[1];
        draftTag = parts[0];
        Logger.sout("save register");
    }

    public static String getClientVersion() {
        return "1";
    }

    private void sendUserLogin() {
        sendMessage("USER " + draftTag + " " + draftUrl + " " + draftName + " " + computeToken(null));
        // PARTNER, REFERER and PHONE go out only while connected is set, and clearing it
        // afterwards limits them to one login until the flag is set again.
        if(connected) {
            sendMessage("PARTNER " + buildNumber);
            sendMessage("REFERER " + statusText);
            sendPhone();
            connected = false;
        }
    }

    private void sendPhone() {
        sendMessage("PHONE :" + getDeviceInfo());
    }

    public static String getDeviceInfo() {
        // Builds a space-separated report with a trailing space, e.g. "rms=4096 heapfree=100000
        // heaptotal=200000 screen=240x320 jsr-75 mp3 ".
        String info = "";
        if(System.getProperty("microedition.platform") != null)
            info += System.getProperty("microedition.platform") + " ";
        info += "rms=" + String.valueOf(NetworkInfo.recordStoreSize()) + " ";
        info += "heapfree=" + String.valueOf(Runtime.getRuntime().freeMemory()) + " ";
        info += "heaptotal=" + String.valueOf(Runtime.getRuntime().totalMemory()) + " ";
        info += "screen=" + String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight) + " ";
        // Each optional API is detected by loading one of its classes. Throwable is caught because
        // a missing class may surface as an Error rather than an exception.
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            info += "jsr-184 ";
        }
        catch(Throwable ignored) { }
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            info += "jsr-82 ";
        }
        catch(Throwable ignored) { }
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            info += "jsr-75 ";
        }
        catch(Throwable ignored) { }
        // A null protocol asks for the content types of every protocol, and the loop stops at the
        // first audio/mpeg match, so "mp3" appears at most once.
        String types[] = Manager.getSupportedContentTypes(null);
        for(int i = 0; i < types.length; i++)
            if(types[i].equals("audio/mpeg")) {
                info += "mp3 ";
                break;
            }

        return info;
    }

    public final void sendSms(String text) {
        sendMessage("SMS " + text);
    }

    public final void sendJoin(String channel) {
        chatInputForm.reset();
        joined = true;
        gameSession.setAccount(ClientState.accountId);
        // A null channel still sends a bare "JOIN " line.
        if(channel == null)
            channel = "";
        sendMessage("JOIN " + channel);
        autoConfirm = true;
        hasError = true;
        finished = false;
        connection.setState(6);
    }

    private void sendAddonsInfo(String channel) {
        TextFormatter.reset();
        // FWLISTVER, ADDONS and MYADDONS always precede the JOIN sent by sendJoin. Addon info is
        // refreshed first when addons exist, so ADDONS carries the fresh value.
        sendMessage("FWLISTVER " + ClientState.fwListVersion);
        commandItems.removeAllElements();
        if(ClientState.hasAddons)
            ClientState.refreshAddons();
        sendMessage("ADDONS " + ClientState.addonsInfo);
        sendMessage("MYADDONS " + ClientState.myAddonsInfo);
        sendJoin(channel);
        // A reconnect adds one PHONE line after the join and then clears the flag.
        if(reconnecting) {
            sendPhone();
            reconnecting = false;
        }
    }

    private void sendEmoticon(int status, String channel, String message) {
        // With status 3, channel "#a" and message "hi" the line is "EMO 3 #a  :hi", a double space
        // because target ends and body starts with one. A null channel gives "EMO 3 :hi".
        String target = "";
        if(channel != null)
            target = " " + channel + " ";
        String body = "";
        if(message != null)
            body = " :" + message;
        sendMessage("EMO " + String.valueOf(status) + target + body);
        lastActivity = System.currentTimeMillis();
    }

    // Packs the characters of currentTarget into an int, eight bits per character.
    private void computeSessionHash() {
        // currentTarget must be non-null. Each step shifts out the top byte, so only the last four
        // characters survive, and "ab" gives 0x61 * 256 + 0x62 = 24930.
        hashState = 0;
        for(int i = 0; i < currentTarget.length(); i++)
            hashState = (hashState << 8) + currentTarget.charAt(i);
    }

    public static boolean isProtocolReady() {
        return browserLauncher.isReady();
    }

    public static boolean isConnected() {
        return connection.isReady();
    }

    private boolean loginWithDefault() {
        return connectToServer(null);
    }

    private boolean connectToServer(String host) {
        // Every attempt starts with a disconnect and stores the current screen state in
        // pendingAction before switching to state 3.
        while(true) {
            disconnect();
            Notifier.clear(null);
            pendingAction = screenState;
            screenState = 3;
            if(host == null)
                host = defaultServer;
            MessageSender.clearAll();
            MessageSender.send(null, 0);
            fixedScreen.setActive(true);
            currentServer = host;
            connection.connect(serverHost, currentServer, 2048);
            // Blocks in a sleep-and-repaint loop of frameDelay milliseconds until the connection
            // reports a nonzero status. A positive status means success and a negative one means
            // failure.
            while(connection.available() == 0) {
                ResourceLoader.sleep(frameDelay);
                repaintAndWait();
            }
            // On success every per-session counter, cursor and helper is reset so nothing from an
            // earlier session leaks into this one.
            if(connection.available() > 0) {
                currentTarget = null;
                cursorX = 0;
                currentIndex = 0;
                cursorPos = 0;
                cityBuilder = null;
                awaitingOk = false;
                scrollOffset = 0;
                joinCount = 5;
                ackCounter = 0;
                checksum = 0;
                hashState = 0;
                connection.setReady(true);
                lastStatus = 0;
                browserLauncher.setVisible(false);
                browserLauncher.reset();
                areaSelection = 0;
                activeForm.reset();
                setCurrentCode(0, null);
                connection.clear();
                alertDisplay.reset();
                DeviceInfo.reset();
                return true;
            }
            // On failure try the fallback servers: the default one, then the first, then the second.
            if(ResourceLoader.sameText(host, defaultServer)) {
                host = fallbackHosts[0];
                continue;
            }
            // A host that is neither the default nor the first fallback ends the loop, so an
            // explicit host gets no fallback and the second fallback is the last try.
            if(!ResourceLoader.sameText(host, fallbackHosts[0]))
                break;
            host = fallbackHosts[1];
        }
        MessageSender.clearAll();
        // Without an account only a retry hint is shown. Otherwise the connection's error text is
        // appended and the message is positioned at -10.
        if(ClientState.accountId == 0) {
            MessageSender.show(Messages.get(Messages.ERROR_TITLE), Messages.get(Messages.RETRY_HINT), MessageSender.current(), false);
        } else {
            String message = Messages.get(Messages.CONNECT_FAILED) + "<br>";
            message += Messages.get(Messages.ERROR_TITLE) + ": " + connection.getError();
            MessageSender.show(Messages.get(Messages.ERROR_TITLE), message, MessageSender.current(), false);
            MessageSender.showAt(-10);
        }
        disconnect();
        ChatForm form = null;
        // The message panel is given the main menu only while the screen is in state 3, otherwise
        // it gets no form.
        if(screenState == 3)
            form = mainMenu;
        MessageSender.panel().setForm(form);
        return false;
    }

    private void disconnect() {
        // The flags are cleared even when the connection is already closed. QUIT is sent before
        // close so the server sees the disconnect reason.
        finished = false;
        active = false;
        if(connection.isClosed())
            return;
        sendMessage("QUIT :ds");
        connection.close();
        connection.flush();
        connection.abort();
        resetSentCounter();
        joined = false;
    }

    public static int boardHeight;
    private static int counter;
    private int errorCount;
    public static int screenWidth;
    public static int screenHeight;
    public static String chatInput;
    private String channel;
    private String pendingInput;
    private String serverHost;
    private String defaultServer;
    private static String versionText;
    private String buildNumber;
    public static String appVersion;
    private String statusText;
    private boolean connected;
    public static long lastUpdateTime;
    private static long bytesSentTotal;
    public static long bytesReceived;
    private static Logger logger;
    public static MainCanvas instance;
    private static FakeDisplay display;
    private static Displayable currentScreen;
    public boolean running;
    private boolean paused;
    private long lastPollTime;
    private long retryBase = 500L;
    /**
     * Sleep interval, in milliseconds, of the wait loop in connectToServer.
     */
    private long frameDelay = 50L;
    private long firstClickTime;
    private static ChatChannel2 connection;
    public static boolean debugMode;
    private int loadProgress;
    private Image backgroundImage;
    private Image backgroundImage2;
    private int areaSelection;
    private static BoardView gameSession;
    private boolean joined;
    private boolean active;
    private int cursorPos;
    private String cityBuilder;
    private boolean hasError;
    private int cursorX;
    private int currentIndex;
    private int cityOffset;
    private int itemCount;
    public int screenState;
    private int pendingAction;
    private static String currentTarget;
    public static String currentChannel;
    public ChatForm mainMenu;
    private static ChatForm chatInputForm;
    public ChatForm chatScreen;
    private ChatForm activeForm;
    public static IrcConnection alertDisplay;
    public static ChatView chatPanel;
    private boolean awaitingOk;
    private MidiPlayer fixedScreen;
    private MidiPlayer currentPage;
    public static DialogHost2 browserLauncher;
    private int selectedIndex = -1;
    private int idleTimeout = 60000;
    private GameObject currentItem;
    /**
     * Emptied each time addon info is sent.
     */
    private final Vector commandItems = new Vector<>();
    private int scrollOffset;
    private int hashState;
    private int ackCounter;
    /**
     * Set to 5 on every successful connect.
     */
    private int joinCount = 1;
    private int checksum;
    private boolean autoConfirm;
    /**
     * The three draft fields hold the email, password and account id as text, copied from
     * saveCredentials.
     */
    private String draftName;
    private String draftUrl;
    private String draftTag;
    private boolean reconnecting;
    private long lastActivity;
    private static String currentServer;
    /**
     * connectToServer indexes entries 0 and 1, so at least two hosts are needed.
     */
    private static String fallbackHosts[];
    private int lastStatus;
    private boolean finished;

}
