package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;
import unnamed.BoardCommand;
import unnamed.BoardView;
import unnamed.ChatCallback;
import unnamed.ChatForm;
import unnamed.ChatChannels;
import unnamed.ChatView;
import unnamed.ConfigStore;
import unnamed.ContextMenu;
import unnamed.FormSwitcher;
import unnamed.GameObject;
import unnamed.IconSprite;
import unnamed.MessageSender;
import unnamed.ServerConnection;
import unnamed.TextFormatter;
import unnamed.UrlOpener;

public final class MainCanvas
extends Canvas implements ChatCallback, Runnable, CommandListener, PublicKeys {
    public static int lastUpdateTime;
    private static int frameIndex;
    private int selectedIndex;
    private int itemCount;
    public static int screenWidth;
    public static int screenHeight;
    public static String serverHost;
    private String chatInput2;
    private String channel;
    private String loginName;
    private String loginPassword;
    private static String statusText;
    private String inputText;
    private String buildLabel;
    public static String appVersion;
    private String lastInput;
    private boolean connected;
    public static long startTime;
    private static long lastPingTime;
    public static long lastActivityTime;
    private static long lastRepaintTime;
    private static DeviceInfo deviceInfo;
    public static MainCanvas instance;
    private static FakeDisplay display;
    private static Displayable previousScreen;
    public boolean paused;
    private long noticeDuration = 3000L;
    private long noticeShownAt;
    private String noticeText;
    private static ServerConnection connection;
    public static boolean debugMode;
    private int cursorX;
    private int cursorY;
    private Image backgroundImage;
    private long lastKeyTime;
    private long keyRepeatDelay = 1500L;
    private static BoardView gameSession;
    private boolean joined;
    private boolean active;
    private int scrollOffset;
    private String errorText;
    private boolean hasError;
    private int pendingCount;
    private int ackCounter;
    private int errorCount2;
    private int retryCount;
    public int screenState;
    private String currentMessage;
    private String[] menuLabels;
    private static String currentTarget;
    private static ConfigStore configStore;
    public static String sessionId;
    public static IconSprite iconSprite;
    private static ContextMenu contextMenu;
    public ChatForm mainMenu;
    private ChatForm infoForm;
    private ChatForm helpForm;
    private static ChatForm dialogForm;
    public ChatForm optionsForm;
    private FormSwitcher formSwitcher;
    public static ChatView chatPanel;
    private boolean awaitingOk;
    private SubScreen subScreen;
    private int selectedObjectId = -1;
    private int pingInterval = 60000;
    private final Vector commandItems = new Vector<>();
    private int frameCount;
    private int animationStep;
    private int scrollY;
    private int fontScale = 1;
    private int menuIndex;
    private boolean waitingForReply;
    private int reconnectCount = 0;
    private String draftUrl;
    private String draftTag;
    private int historyCount;
    private String channelName;
    private String channelTopic;
    private boolean fullScreen;
    private int messagesHandled;
    // at most this many server messages are handled per call; 0 or less means no limit
    private int maxMessagesPerCall = 10;
    private int currentCode;
    private String currentLabel;
    private int joinCount;

    private boolean handleServerMessages() {
        if (connection.isClosed()) {
            return false;
        }
        if (!connection.isConnected()) {
            this.disconnect();
            this.showMainMenuAndExit();
            MessageSender.showError(Messages.get(Messages.CONNECTION_FAILED), this.mainMenu, false);
            MessageSender.setLastCode(-102);
            MainCanvas.setCurrentScreen(instance);
            return false;
        }
        int processed = 0;
        this.messagesHandled = 0;
        while (!connection.isClosed() && connection.hasMessage()) {
            this.currentMessage = connection.readMessage();
            DeviceInfo.sout(new StringBuffer("srv: ").append(this.currentMessage).toString());
            this.menuLabels = ServerConnection.parseMessage(this.currentMessage);
            String command = this.menuLabels[1];
            dispatch: {
                if (connection.isHandshakePending()) {
                    // until the server greets us, every other message is ignored
                    if (!ResourceLoader.matches(command, "HAAAPSI")) {
                        break dispatch;
                    }
                    String[] greeting = ResourceLoader.split(this.menuLabels[2]);
                    currentTarget = greeting[0];
                    connection.setHandshakePending(false);
                    this.computeSessionHash();
                    if (greeting.length > 1) {
                        this.fontScale = ResourceLoader.toInt(greeting[1]);
                    }
                    this.sendMessage(":" + Messages.getLocale() + " IDENT" + " 122" + " " + this.buildLabel + " " + this.chatInput2 + " " + "0" + " " + "1" + " :" + this.channel);
                }
                if (ResourceLoader.matches(command, "P")) {
                    this.ackCounter = ResourceLoader.toInt(this.menuLabels[2]) + 1;
                } else if (ResourceLoader.matches(command, "DOMAINS")) {
                    ServerConnection.setDomains(this.menuLabels[2]);
                } else if (ResourceLoader.matches(command, "PING")) {
                    this.sendMessage("PONG");
                } else if (ResourceLoader.matches(command, "EVENT")) {
                    this.handleEvent(this.menuLabels);
                } else if (ResourceLoader.matches(command, "LBS")) {
                    this.sendMessage(LocationFormatter.format(this.menuLabels[2]));
                } else if (ResourceLoader.matches(command, "WEATHER")) {
                    if (ClientState.weatherEnabled) {
                        gameSession.setWeather(this.menuLabels[2]);
                    }
                } else if (ResourceLoader.matches(command, "FIREWORKS")) {
                    ChatChannels.launchFireworks();
                } else if (ResourceLoader.matches(command, "SET_FOCUS")) {
                    gameSession.setFocus(this.menuLabels[2]);
                } else if (ResourceLoader.matches(command, "CURRENT_VERSION")) {
                    frameIndex = ResourceLoader.toInt(this.menuLabels[2]);
                } else if (ResourceLoader.matches(command, "GET_OBJ_VIEW_URL")) {
                    UrlOpener.setObjectViewUrl(this.menuLabels[2]);
                } else if (ResourceLoader.matches(command, "MTS_PROXY_INFO_SCRIPT")) {
                    UrlOpener.open(ResourceLoader.split(this.menuLabels[2])[0], 1);
                    this.fullScreen = true;
                } else {
                    if (Character.isDigit(command.charAt(0))) {
                        try {
                            int code = ResourceLoader.toInt(command);
                            String[] fields = this.menuLabels;
                            boolean handled = true;
                            switch (code) {
                                case 403: {
                                    MessageSender.reset();
                                    MessageSender.setSender(fields[0]);
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 421: {
                                    break;
                                }
                                case 432:
                                case 451:
                                case 452: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], fields[3], this.mainMenu);
                                    if (code == 451) {
                                        ClientState.rememberTag(this.draftTag);
                                    }
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 433: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], Messages.get(Messages.NICK_IN_USE), this.mainMenu);
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 471: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], Messages.get(Messages.CHANNEL_FULL), MessageSender.getCurrent());
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 473: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], Messages.get(Messages.INVITE_ONLY), MessageSender.getCurrent());
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 474: {
                                    MessageSender.reset();
                                    MessageSender.showAlert(fields[0], new StringBuffer().append(Messages.get(Messages.BANNED)).append(" ").append(fields[3]).toString(), MessageSender.getCurrent());
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 475: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], Messages.get(Messages.BAD_CHANNEL_KEY), MessageSender.getCurrent());
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 601: {
                                    MessageSender.reset();
                                    MessageSender.alert();
                                    MessageSender.showAlert(fields[0], Messages.get(Messages.ERROR_601), MessageSender.getCurrent());
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                case 950: {
                                    this.disconnect();
                                    this.showMainMenuAndExit();
                                    MessageSender.showError(fields[3], this.mainMenu, true);
                                    MessageSender.setLastCode(code);
                                    break;
                                }
                                default: {
                                    handled = false;
                                    break;
                                }
                            }
                            if (handled) {
                                this.waitingForReply = false;
                                break dispatch;
                            }
                            handled = true;
                            switch (code) {
                                case 332: {
                                    String setter = fields[0];
                                    if (setter == null) {
                                        BoardCommand boardObject = gameSession.findUser(ResourceLoader.toInt(fields[2]));
                                        if (boardObject != null) {
                                            setter = boardObject.getName();
                                        }
                                    }
                                    String topic = fields[3];
                                    if (topic == null) {
                                        topic = "";
                                    }
                                    topic = topic.trim();
                                    String text;
                                    if (setter != null) {
                                        text = Messages.get(Messages.TOPIC) + " \"" + topic + "\" " + Messages.get(Messages.TOPIC_SET_BY) + " " + setter;
                                    } else {
                                        text = Messages.get(Messages.TOPIC) + ": " + topic;
                                    }
                                    this.postSystemMessage(text, ChatChannels.serverChannel);
                                    boolean notify = this.hasError;
                                    this.hasError = false;
                                    if (ClientState.statusEnabled && this.scrollOffset != 0) {
                                        if (notify) {
                                            this.sendEmoticon(this.scrollOffset, null, this.errorText);
                                        }
                                        BoardCommand boardObject = gameSession.getSelf();
                                        if (boardObject != null) {
                                            boardObject.setStatus(this.scrollOffset);
                                            boardObject.setStatusText(this.errorText);
                                            if (notify) {
                                                this.refreshItem(boardObject);
                                            }
                                            this.currentCode = this.scrollOffset;
                                            this.currentLabel = this.errorText;
                                            this.scrollOffset = 0;
                                        }
                                    }
                                    break;
                                }
                                case 353: {
                                    if (this.joined) {
                                        this.leaveChannel();
                                        this.joined = false;
                                    }
                                    gameSession.addUsers(fields[2]);
                                    chatPanel.setUsers(gameSession.getUsers());
                                    this.refreshListing(fields[3]);
                                    break;
                                }
                                case 366: {
                                    connection.setState(6);
                                    this.startSession();
                                    break;
                                }
                                case 850: {
                                    if (this.active) {
                                        Object next = MessageSender.getCurrent();
                                        if (this.screenState == 3) {
                                            next = this.mainMenu;
                                        }
                                        MessageSender.showMessage(fields[0], fields[3], next, false);
                                        this.vibrateFor(0);
                                    }
                                    break;
                                }
                                case 852: {
                                    dialogForm.update(fields[3], fields[2]);
                                    break;
                                }
                                case 853: {
                                    dialogForm.close();
                                    break;
                                }
                                case 858:
                                case 870: {
                                    CommandQueue.add(code, fields, this.commandItems);
                                    break;
                                }
                                case 859: {
                                    CommandQueue.remove(858, fields[2], this.commandItems);
                                    break;
                                }
                                case 860: {
                                    gameSession.loadList(fields[2]);
                                    break;
                                }
                                case 863: {
                                    this.applyPlayerUpdate(fields[2], fields[3]);
                                    break;
                                }
                                case 864: {
                                    gameSession.loadDetails(fields[2]);
                                    break;
                                }
                                case 866: {
                                    gameSession.loadStats(fields[2]);
                                    break;
                                }
                                case 869: {
                                    if (ClientState.extrasEnabled) {
                                        gameSession.loadExtras(fields[2]);
                                    }
                                    break;
                                }
                                case 871: {
                                    CommandQueue.remove(870, fields[2], this.commandItems);
                                    break;
                                }
                                case 874: {
                                    CommandQueue.clear(858, this.commandItems);
                                    break;
                                }
                                case 875: {
                                    CommandQueue.clear(870, this.commandItems);
                                    break;
                                }
                                case 880: {
                                    gameSession.loadInfo(fields[2]);
                                    break;
                                }
                                case 881: {
                                    this.awaitingOk = true;
                                    break;
                                }
                                case 882: {
                                    if (TextFormatter.firstBuffer.length() > 0) {
                                        TextFormatter.firstBuffer.append(' ');
                                    }
                                    TextFormatter.firstBuffer.append(fields[2]);
                                    break;
                                }
                                case 883: {
                                    ClientState.firstText = TextFormatter.firstBuffer.toString();
                                    ClientState.secondText = TextFormatter.secondBuffer.toString();
                                    ClientState.thirdText = TextFormatter.thirdBuffer.toString();
                                    ClientState.extraText = fields[2];
                                    if (fields[3] != null && fields[3].length() > 0) {
                                        ClientState.markerChar = fields[3].charAt(0);
                                    } else {
                                        ClientState.markerChar = '\u0000';
                                    }
                                    TextFormatter.apply(ClientState.firstText, ClientState.secondText, ClientState.thirdText, ClientState.markerChar);
                                    ClientState.storeTexts();
                                    TextFormatter.reset();
                                    break;
                                }
                                case 884: {
                                    TextFormatter.apply(ClientState.firstText, ClientState.secondText, ClientState.thirdText, ClientState.markerChar);
                                    break;
                                }
                                case 885: {
                                    if (TextFormatter.secondBuffer.length() > 0) {
                                        TextFormatter.secondBuffer.append(' ');
                                    }
                                    TextFormatter.secondBuffer.append(fields[2]);
                                    break;
                                }
                                case 886: {
                                    if (TextFormatter.thirdBuffer.length() > 0) {
                                        TextFormatter.thirdBuffer.append(' ');
                                    }
                                    TextFormatter.thirdBuffer.append(fields[2]);
                                    break;
                                }
                                case 887: {
                                    ClientState.applyNotice(fields[3]);
                                    break;
                                }
                                case 888: {
                                    String[] objects = ResourceLoader.splitList(fields[2]);
                                    int first = objects.length < 3 ? -1 : ResourceLoader.toInt(objects[2]);
                                    int second = objects.length < 4 ? -1 : ResourceLoader.toInt(objects[3]);
                                    ClientState.setEntry(objects[0] + " " + objects[1], first, second);
                                    break;
                                }
                                case 889: {
                                    if (fields[2] != null) {
                                        String[] objects = ResourceLoader.splitList(fields[2]);
                                        ClientState.setRange(objects.length <= 0 ? -1 : ResourceLoader.toInt(objects[0]), objects.length < 2 ? -1 : ResourceLoader.toInt(objects[1]));
                                        break;
                                    }
                                    ClientState.setRange(-1, -1);
                                    break;
                                }
                                case 999: {
                                    this.resetState(null);
                                    break;
                                }
                                default: {
                                    handled = false;
                                    break;
                                }
                            }
                            if (handled) {
                                break dispatch;
                            }
                        }
                        catch (Exception exception) {
                            // an unparsable numeric reply is handled by the connection state below
                        }
                    }
                    switch (connection.getState()) {
                        case 1: {
                            String token = Encoder.encode(this.computeToken(null), appVersion);
                            this.sendMessage("REGISTER " + token);
                            this.connected = true;
                            connection.setState(4);
                            break;
                        }
                        case 2: {
                            this.sendUserLogin();
                            connection.setState(4);
                            break;
                        }
                        case 3: {
                            this.openPrompt(10, "");
                            break;
                        }
                        case 4: {
                            if (ResourceLoader.matches(command, "REGISTER")) {
                                this.saveCredentials(this.menuLabels[2]);
                                this.sendUserLogin();
                                connection.setState(5);
                            }
                            break;
                        }
                        case 6: {
                            if (ResourceLoader.matches(command, "PRIVMSG")) {
                                String[] fields = this.menuLabels;
                                String[] parts = ResourceLoader.split(fields[2]);
                                String senderName = null;
                                boolean show = true;
                                int senderId = -1;
                                if (parts.length > 1) {
                                    BoardCommand boardObject = gameSession.findUser(ResourceLoader.toInt(parts[0]));
                                    if (boardObject != null) {
                                        gameSession.markActive(boardObject);
                                        senderName = boardObject.getName();
                                        senderId = boardObject.getId();
                                    } else {
                                        show = false;
                                    }
                                }
                                int channelType = -1;
                                if (fields[0] != null) {
                                    if (ResourceLoader.matches(fields[0], "adv")) {
                                        channelType = ChatChannels.advertChannel;
                                        show = true;
                                    } else if (ResourceLoader.matches(fields[0], "srv")) {
                                        channelType = ChatChannels.serverChannel;
                                        show = true;
                                    } else {
                                        channelType = ResourceLoader.toInt(fields[0]);
                                    }
                                }
                                if (show) {
                                    this.postTypedMessage(senderName, senderId, this.formatText(fields[3], false), channelType);
                                }
                                break;
                            }
                            if (ResourceLoader.matches(command, "PART")) {
                                BoardCommand boardObject = gameSession.removeUser(this.menuLabels[2]);
                                if (boardObject != null) {
                                    String notice = "** " + boardObject.getName() + " " + Messages.get(Messages.USER_LEFT + boardObject.getGender());
                                    if (!ClientState.showJoinsInChat) {
                                        this.showNotice(boardObject.getName(), false);
                                    } else {
                                        this.postNotice(notice, 3, -1);
                                    }
                                    this.formSwitcher.notifyUser(boardObject, 2);
                                    this.clearCurrentUser(boardObject);
                                }
                                break;
                            }
                            if (ResourceLoader.matches(command, "JOIN")) {
                                BoardCommand boardObject = gameSession.addUser(this.menuLabels[2]);
                                if (boardObject != gameSession.getSelf()) {
                                    String notice = "** " + boardObject.getName() + " " + Messages.get(Messages.USER_JOINED + boardObject.getGender());
                                    if (!ClientState.showJoinsInChat) {
                                        this.showNotice(boardObject.getName(), true);
                                    } else {
                                        this.postNotice(notice, 3, -1);
                                    }
                                } else {
                                    // request the history of the previous room once we are back in another one
                                    if (this.channelName != null && ClientState.roomId != 0
                                            && !ResourceLoader.matches(this.channelName, "0")
                                            && !ResourceLoader.matches(this.channelName, String.valueOf(ClientState.roomId))) {
                                        this.sendMessage("HISTORY " + this.channelName + " " + this.channelTopic);
                                        this.channelName = null;
                                    }
                                    if (this.joinCount == 0) {
                                        ClientState.nickname = boardObject.getName();
                                        ClientState.save();
                                    }
                                    ++this.joinCount;
                                }
                                this.formSwitcher.notifyUser(boardObject, 1);
                                this.errorCount2 = 0;
                                break;
                            }
                            if (ResourceLoader.matches(command, "REMOVE")) {
                                gameSession.remove(this.menuLabels[2]);
                                break;
                            }
                            if (ResourceLoader.matches(command, "OP")) {
                                this.refreshNamedItem(this.menuLabels[2], 3);
                                break;
                            }
                            if (ResourceLoader.matches(command, "DEOP")) {
                                this.refreshNamedItem(this.menuLabels[2], 2);
                                break;
                            }
                            if (ResourceLoader.matches(command, "FOUNDER")) {
                                this.refreshNamedItem(this.menuLabels[2], 4);
                                break;
                            }
                            if (ResourceLoader.matches(command, "NICK")) {
                                BoardCommand boardObject = gameSession.renameUser(this.menuLabels[2]);
                                if (boardObject != null && boardObject.getId() == this.getSelectedTagCount()) {
                                    ClientState.nickname = boardObject.getName();
                                    ClientState.save();
                                }
                                break;
                            }
                            if (ResourceLoader.matches(command, "PASS")) {
                                String password = this.menuLabels[2];
                                ClientState.password = password;
                                this.draftUrl = password;
                                ClientState.save();
                                break;
                            }
                            if (ResourceLoader.matches(command, "SLEEP")) {
                                int userId = Integer.parseInt(this.menuLabels[2]);
                                BoardCommand boardObject = gameSession.findUser(userId);
                                if (boardObject != null) {
                                    gameSession.setSleeping(boardObject);
                                    debugMode = true;
                                    this.formSwitcher.notifyUser(boardObject, 2);
                                    this.clearCurrentUser(boardObject);
                                }
                                break;
                            }
                            if (ResourceLoader.matches(command, "ACTION")) {
                                String[] fields = this.menuLabels;
                                String[] parts = ResourceLoader.split(fields[2]);
                                int channelType = -1;
                                String prefix = fields[0];
                                if (prefix != null) {
                                    if (prefix.startsWith("adv")) {
                                        channelType = ChatChannels.advertChannel;
                                    } else if (prefix.startsWith("srv")) {
                                        channelType = ChatChannels.serverChannel;
                                    } else {
                                        channelType = ResourceLoader.toInt(prefix);
                                    }
                                }
                                BoardCommand boardObject;
                                if (ResourceLoader.matches(parts[0], "-1")) {
                                    channelType = ChatChannels.serverChannel;
                                    boardObject = gameSession.getSelf();
                                } else {
                                    boardObject = gameSession.findUser(ResourceLoader.toInt(parts[0]));
                                }
                                gameSession.markActive(boardObject);
                                this.postNotice("* " + fields[3], 2, channelType);
                                String[] words = ResourceLoader.split(fields[3]);
                                BoardCommand target = gameSession.findUserByName(words[0]);
                                if (target != null) {
                                    this.formSwitcher.notifyUser(target, 3);
                                }
                                break;
                            }
                            if (!ResourceLoader.matches(command, "KICK") && !ResourceLoader.matches(command, "BAN") && !ResourceLoader.matches(command, "PRISON")) {
                                if (ResourceLoader.matches(command, "OBJ_ADD")) {
                                    gameSession.addObject(this.menuLabels[2], this.menuLabels[3]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_DEL")) {
                                    int objectId = ResourceLoader.toInt(this.menuLabels[2]);
                                    GameObject gameObject = gameSession.removeObject(objectId);
                                    if (gameObject != null) {
                                        this.clearCurrentItem(gameObject);
                                    }
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_POS_SET")) {
                                    gameSession.setObjectPosition(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_MOVE")) {
                                    gameSession.moveObject(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_STATUS_SET")) {
                                    gameSession.setObjectStatus(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_STATUS_ADD")) {
                                    BoardView.addObjectStatus(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_OWNER_SET")) {
                                    gameSession.setObjectOwner(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_SPEED_SET")) {
                                    gameSession.setObjectSpeed(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_DEL_BY_TYPE")) {
                                    this.refreshItemsOfType(ResourceLoader.toInt(this.menuLabels[2]));
                                    break;
                                }
                                if (ResourceLoader.matches(command, "OBJ_MENU_ADD")) {
                                    BoardView.addObjectMenu(this.menuLabels[2], this.menuLabels[3]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "USER_VIEW_SET")) {
                                    gameSession.setUserView(this.menuLabels[2]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "USER_MENU_ADD")) {
                                    BoardView.addUserMenu(this.menuLabels[2], this.menuLabels[3]);
                                    break;
                                }
                                if (ResourceLoader.matches(command, "USER_STATUS_ADD")) {
                                    BoardCommand.addStatus(this.menuLabels[2]);
                                }
                                break;
                            }
                            this.handleUnitUpdate(this.menuLabels);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            processed = 1;
            ++this.messagesHandled;
            if (this.maxMessagesPerCall > 0 && this.messagesHandled == this.maxMessagesPerCall) {
                break;
            }
        }
        if (processed == 1) {
            System.currentTimeMillis();
        }
        return false;
    }
}
