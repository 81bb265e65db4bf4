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

    private void sendRequest(String s, ActionTarget actiontarget) {
        resetInput();
        GameObject gameobject = currentItem;
        MainCanvas canvas = this;
        String s2 = "&userID=" + canvas.draftTag + "&password=" + canvas.draftUrl;
        if(gameobject != null && (gameobject instanceof BoardCommand) && gameobject != gameSession.currentBoard())
            s2 += "&usercur=" + gameobject.getKey();
        String s3 = s + s2;
        if(!browserLauncher.isSending())
            browserLauncher.cancel();
        else {
            String s4 = browserLauncher.send(s3, (ResponseListener) null);
            String s5 = browserLauncher.getLastSent();
            if(ResourceLoader.sameText(s5, s4))
                browserLauncher.retry();
        }
        browserLauncher.setTarget(actiontarget);
        browserLauncher.setBusy(true);
        browserLauncher.setRequest(s3);
        if(actiontarget == mainMenu || actiontarget != null && actiontarget.getTarget() == mainMenu) {
            browserLauncher.setRetryable(true);
            browserLauncher.setPersistent(true);
        }
        handleServerCommand(new String[] {
                "", "", "-100 0", ""
        });
    }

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
        if(instance.screenState == 3) {
            MainCanvas canvas = instance;
            browserLauncher.close();
        } else {
            chatPanel.clear();
            int i = ClientState.cookieState;
            boolean flag = ClientState.cookieSet;
            ClientState.cookieState = 0;
            ClientState.cookieSet = false;
            instance.handleServerCommand(new String[] {
                    "", "", "-100 10086 url -1", Messages.get(Messages.ADDON_URL)
            });
            ClientState.cookieState = i;
            ClientState.cookieSet = flag;
        }
    }

    public final void saveCredentials(String s) {
        String s1[] = ResourceLoader.parse(s);
        ClientState.accountId = ResourceLoader.parseNumber(s1[0]);
        ClientState.password = s1[1];
        ClientState.email = s1[2];
        ClientState.save();
        draftName = s1[2];
        draftUrl = s1[1];
        draftTag = s1[0];
        Logger.sout("save register");
    }

    public static String getClientVersion() {
        String s = "1";
        return s;
    }

    private void sendUserLogin() {
        sendMessage("USER " + draftTag + " " + draftUrl + " " + draftName + " " + computeToken(null));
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
        String s = "";
        if(System.getProperty("microedition.platform") != null)
            s += System.getProperty("microedition.platform") + " ";
        s += "rms=" + String.valueOf(NetworkInfo.recordStoreSize()) + " ";
        s += "heapfree=" + String.valueOf(Runtime.getRuntime().freeMemory()) + " ";
        s += "heaptotal=" + String.valueOf(Runtime.getRuntime().totalMemory()) + " ";
        s += "screen=" + String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight) + " ";
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
            s += "jsr-184 ";
        }
        catch(Throwable ignored) { }
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            s += "jsr-82 ";
        }
        catch(Throwable ignored) { }
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            s += "jsr-75 ";
        }
        catch(Throwable ignored) { }
        String types[] = Manager.getSupportedContentTypes(null);
        for(int i = 0; i < types.length; i++)
            if(types[i].equals("audio/mpeg")) {
                s += "mp3 ";
                break;
            }

        return s;
    }

    public final void sendSms(String s) {
        sendMessage("SMS " + s);
    }

    public final void sendJoin(String s) {
        chatInputForm.reset();
        joined = true;
        gameSession.setAccount(ClientState.accountId);
        if(s == null)
            s = "";
        sendMessage("JOIN " + s);
        autoConfirm = true;
        hasError = true;
        finished = false;
        connection.setState(6);
    }

    private void sendAddonsInfo(String s) {
        MainCanvas canvas = this;
        TextFormatter.reset();
        canvas.sendMessage("FWLISTVER " + ClientState.fwListVersion);
        canvas = this;
        Vector vector;
        (vector = commandItems).removeAllElements();
        if(ClientState.hasAddons)
            ClientState.refreshAddons();
        canvas.sendMessage("ADDONS " + ClientState.addonsInfo);
        canvas.sendMessage("MYADDONS " + ClientState.myAddonsInfo);
        sendJoin(s);
        if(reconnecting) {
            sendPhone();
            reconnecting = false;
        }
    }

    private void sendEmoticon(int i, String s, String s1) {
        String s2 = "";
        if(s != null)
            s2 = " " + s + " ";
        String s3 = "";
        if(s1 != null)
            s3 = " :" + s1;
        sendMessage("EMO " + String.valueOf(i) + s2 + s3);
        lastActivity = System.currentTimeMillis();
    }

    // Packs the characters of currentTarget into an int, eight bits per character.
    private void computeSessionHash() {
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

    private boolean connectToServer(String s) {
        while(true) {
            disconnect();
            Notifier.clear(null);
            pendingAction = screenState;
            screenState = 3;
            if(s == null)
                s = defaultServer;
            MessageSender.clearAll();
            MessageSender.send(null, 0);
            fixedScreen.setActive(true);
            currentServer = s;
            connection.connect(serverHost, currentServer, 2048);
            while(connection.available() == 0) {
                ResourceLoader.sleep(frameDelay);
                repaintAndWait();
            }
            boolean flag = connection.available() > 0;
            if(flag) {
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
            if(ResourceLoader.sameText(s, defaultServer)) {
                s = colorCodes[0];
                continue;
            }
            if(!ResourceLoader.sameText(s, colorCodes[0]))
                break;
            s = colorCodes[1];
        }
        MessageSender.clearAll();
        if(ClientState.accountId == 0) {
            MessageSender.show(Messages.get(Messages.ERROR_TITLE), Messages.get(Messages.RETRY_HINT), MessageSender.current(), false);
        } else {
            String s1 = Messages.get(Messages.CONNECT_FAILED) + "<br>";
            s1 += Messages.get(Messages.ERROR_TITLE) + ": " + connection.getError();
            MessageSender.show(Messages.get(Messages.ERROR_TITLE), s1, MessageSender.current(), false);
            MessageSender.showAt(-10);
        }
        disconnect();
        ChatForm form1 = null;
        if(screenState == 3)
            form1 = mainMenu;
        MessageSender.panel().setForm(form1);
        return false;
    }

    private void disconnect() {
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
    private final Vector commandItems = new Vector<>();
    private int scrollOffset;
    private int hashState;
    private int ackCounter;
    private int joinCount = 1;
    private int checksum;
    private boolean autoConfirm;
    private String draftName;
    private String draftUrl;
    private String draftTag;
    private boolean reconnecting;
    private long lastActivity;
    private static String currentServer;
    private static String colorCodes[];
    private int lastStatus;
    private boolean finished;

}
