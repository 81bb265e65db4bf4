package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;
import unnamed.ConnectionReset;
import unnamed.ErrorInfo;
import unnamed.FormScreen;
import unnamed.HtmlParser;
import unnamed.MenuBuilder;
import unnamed.Message;
import unnamed.ObjectRegistry;
import unnamed.Resources2;
import unnamed.ScreenListener;
import unnamed.ScreenManager2;
import unnamed.ScrollBar;
import unnamed.ServerSession;
import unnamed.SoundPlayer;
import unnamed.UserListView;
import unnamed.ViewBounds;

/**
 * Canvas that also acts as the screen, command and Runnable listener; most connection and chat
 * state is kept in static fields, so it is shared by every instance.
 */
public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {
    public static int connectionState;
    private static int currentVersion;
    private int screenWidth;
    private int screenHeight;
    public static int port;
    public static int displayMode;
    public static String serverHost;
    private String host;
    private String channelName;
    private String statusText;
    private String titleText;
    private static String savedText;
    private String userAgent;
    private String buildNumber;
    public static String clientVersion;
    private String deviceName;
    private boolean registered;
    public static long lastActivity;
    private static long lastPing;
    public static long startTime;
    private static long lastSend;
    private static Log log;
    public static Display instance;
    private static FakeDisplay fakeDisplay;
    private static Displayable previousScreen;
    public boolean visible;
    private long repaintInterval = 3000L;
    private long lastRepaint;
    private String pendingText;
    private static ServerSession logWriter;
    public static boolean active;
    private int imageX;
    private int imageY;
    private Image backgroundImage;
    private long lastFrame;
    private long frameDelay = 1500L;
    private static ObjectRegistry chatManager;
    private boolean clearOnNames;
    private boolean awaitingReply;
    private int firstRun;
    private String lastJoinChannel;
    private boolean welcomeSent;
    private int scrollOffset;
    private int pingCounter;
    private int scrollPosition;
    private int selectedIndex;
    public int screenType;
    private String line;
    private String[] commandTokens2;
    private static String sessionId;
    private static ScrollBar scrollBar;
    public static String serverName;
    public static SoundPlayer soundPlayer;
    private static ViewBounds viewBounds;
    public FormScreen mainMenu;
    private FormScreen chatScreen;
    private FormScreen userScreen;
    private static FormScreen listScreen;
    public FormScreen menuScreen;
    private MenuBuilder menuBuilder;
    public static UserListView chatDisplay;
    private boolean hasChangedFlag;
    private Renderer renderer;
    private int selectedUser = -1;
    private int timeout = 60000;
    private final Vector defaultItems = new Vector<>();
    private int lastX;
    private int lastY;
    private int frameCount;
    private int accessLevel = 1;
    private int retryCount;
    private boolean connecting;
    private int errorCount = 0;
    private String passwordText;
    private String nickPrefix;
    private int reconnectCount;
    private String lastError;
    private String historyMarker;
    private boolean proxyInfoReceived;
    private int linesProcessed;
    private int maxChars = 10;
    private int lastRoomId;
    private String knownChannels;
    private int attempts;

    /**
     * Drains the lines the session has buffered and handles each one by its command token. Stops
     * when the session closes, when no line is left, or when maxChars lines have been handled.
     * Every path shown returns false.
     */
    private boolean processServerMessageBatch() {

        // A closed session is left untouched: no line is read and the screen does not change.
        if (logWriter.isClosed()) {
            return false;
        }

        // Open but not ready counts as a lost connection. The view and state are reset first, then
        // the lost-connection message is shown over the main menu with dialog type -102 before the
        // event is raised.
        if (!logWriter.isReady()) {
            resetView();
            cleanupAndReset();
            ScreenManager2.showMessage(Strings.get(Strings.CONNECTION_LOST), mainMenu, false);
            ScreenManager2.setDialogType(-102);
            handleEvent(instance);
            return false;
        }

        int processed = 0;
        // Reset on every call, so the maxChars cap counts only the lines of this batch.
        linesProcessed = 0;

        // isClosed is checked again for every line, so once the session closes mid-batch the
        // remaining buffered lines are left unread.
        while (!logWriter.isClosed() && logWriter.hasNext()) {
            line = logWriter.nextLine();
            Log.sout(new StringBuffer("srv: ").append(line).toString());
            // Token layout as used below: [0] source or prefix, [1] command, [2] parameters, [3]
            // trailing text. [0], [2] and [3] can be null and are checked in several places.
            commandTokens2 = ServerSession.parseLine(line);
            String[] tokens = commandTokens2;
            String cmd = tokens[1];

            // break handled ends the handling of this line only; the line still counts toward the
            // batch cap below.
            handled: {
                // while authenticating only the authentication reply is accepted
                if (logWriter.isAuthenticating()) {
                    // While authenticating, every line except HAAAPSI is dropped unhandled.
                    if (!TextUtil.same(cmd, "HAAAPSI")) {
                        break handled;
                    }
                    // args[0] is the session id. The optional args[1] sets the access level, which
                    // otherwise keeps its previous value (initially 1).
                    String[] args = TextUtil.split(tokens[2]);
                    sessionId = args[0];
                    // The flag is cleared before onAuthenticated and the IDENT send. There is no
                    // break after this block, so the HAAAPSI line goes on into the dispatch below
                    // and the state switch can act on it too, for example by sending REGISTER in
                    // state 1.
                    logWriter.setAuthenticating(false);
                    onAuthenticated();

                    if (args.length > 1) {
                        accessLevel = TextUtil.parseInt(args[1]);
                    }
                    // Resulting line: ":<clientId> IDENT 122 <buildNumber> <host> 0 1
                    // :<channelName>".
                    send(new StringBuffer(":").append(Strings.clientId()).append(" IDENT").append(" 122").append(" ")
                            .append(buildNumber).append(" ").append(host).append(" ").append("0").append(" ").append("1")
                            .append(" :").append(channelName).toString());
                }

                if (TextUtil.same(cmd, "P")) {
                    // store ping server counter
                    pingCounter = TextUtil.parseInt(tokens[2]) + 1;
                } else if (TextUtil.same(cmd, "DOMAINS")) {
                    ServerSession.setDomains(tokens[2]);
                } else if (TextUtil.same(cmd, "PING")) {
                    send("PONG");
                } else if (TextUtil.same(cmd, "EVENT")) {
                    applyItemUpdate(tokens);
                } else if (TextUtil.same(cmd, "LBS")) {
                    // The reply is the encoded parameter string and nothing else.
                    send(Encoder.encode(tokens[2]));
                } else if (TextUtil.same(cmd, "WEATHER")) {
                    // Weather lines are dropped when the setting is off.
                    if (Settings.weatherEnabled) {
                        chatManager.setWeather(tokens[2]);
                    }
                } else if (TextUtil.same(cmd, "FIREWORKS")) {
                    Resources2.startFireworks();
                } else if (TextUtil.same(cmd, "SET_FOCUS")) {
                    chatManager.setFocus(tokens[2]);
                } else if (TextUtil.same(cmd, "CURRENT_VERSION")) {
                    currentVersion = TextUtil.parseInt(tokens[2]);
                } else if (TextUtil.same(cmd, "GET_OBJ_VIEW_URL")) {
                    ConnectionReset.setObjViewUrl(tokens[2]);
                } else if (TextUtil.same(cmd, "MTS_PROXY_INFO_SCRIPT")) {
                    // Only the first argument of the proxy info is used.
                    String[] args = TextUtil.split(tokens[2]);
                    ConnectionReset.applyProxyInfo(args[0], 1);
                    proxyInfoReceived = true;
                } else {

                    // Only commands that start with a digit are treated as numeric replies. An
                    // exception thrown while parsing or handling one is swallowed, and the line
                    // then goes on to the state switch as if it were unhandled.
                    if (Character.isDigit(cmd.charAt(0))) {
                        // server message with a numeric reply code
                        try {
                            int code = TextUtil.parseInt(cmd);

                            // error replies
                            boolean isError = true;
                            // Every code listed here counts as an error, clears connecting and
                            // ends the line. 421 shows nothing. 474 is the only dialog case that
                            // skips reshowCurrent. 451 also makes the settings forget nickPrefix.
                            switch (code) {
                                case 403:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.showAlert(tokens[0]);
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 421:
                                    break;
                                case 432:
                                case 451:
                                case 452:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], tokens[3], mainMenu);
                                    if (code == 451) {
                                        Settings.forget(nickPrefix);
                                    }
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 433:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], Strings.get(Strings.NICK_IN_USE), mainMenu);
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 471:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], Strings.get(Strings.CHANNEL_FULL), ScreenManager2.getCurrent());
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 473:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], Strings.get(Strings.INVITE_ONLY), ScreenManager2.getCurrent());
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 474:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.createDialogWith(tokens[0], new StringBuffer().append(Strings.get(Strings.BANNED)).append(" ").append(tokens[3]).toString(), ScreenManager2.getCurrent());
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 475:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], Strings.get(Strings.BAD_KEY), ScreenManager2.getCurrent());
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 601:
                                    ScreenManager2.dismissProgress();
                                    ScreenManager2.reshowCurrent();
                                    ScreenManager2.createDialogWith(tokens[0], Strings.get(Strings.REQUEST_DENIED), ScreenManager2.getCurrent());
                                    ScreenManager2.setDialogType(code);
                                    break;
                                case 950:
                                    resetView();
                                    cleanupAndReset();
                                    // 950 resets the view and state just like a lost connection,
                                    // but shows the server's own text.
                                    ScreenManager2.showMessage(tokens[3], mainMenu, true);
                                    ScreenManager2.setDialogType(code);
                                    break;
                                default:
                                    isError = false;
                                    break;
                            }
                            if (isError) {
                                connecting = false;
                                break handled;
                            }

                            // regular replies
                            boolean isReply = true;
                            switch (code) {
                                case 332:
                                    // With no channel in tokens[0], the name is looked up from the
                                    // user id in tokens[2]. An unknown id leaves it null, and the
                                    // shorter "TOPIC: text" form is used.
                                    String channel = tokens[0];
                                    if (channel == null) {
                                        int userId = TextUtil.parseInt(tokens[2]);
                                        ErrorInfo eo = chatManager.findUser(userId);
                                        if (eo != null) {
                                            channel = eo.getName();
                                        }
                                    }
                                    String text = tokens[3];
                                    // A missing topic text becomes an empty string, so trim and
                                    // append never see null.
                                    if (text == null) {
                                        text = "";
                                    }
                                    text = text.trim();
                                    String message;
                                    if (channel != null) {
                                        message = new StringBuffer().append(Strings.get(Strings.TOPIC)).append(" \"").append(text).append("\" ").append(Strings.get(Strings.TOPIC_FOR)).append(" ").append(channel).toString();
                                    } else {
                                        message = new StringBuffer().append(Strings.get(Strings.TOPIC)).append(": ").append(text).toString();
                                    }
                                    addSystemMessage(message, Resources2.serverMessageType);
                                    // Both copies take welcomeSent before it is cleared, so the
                                    // flag is used up by the first topic reply that arrives.
                                    boolean join = welcomeSent;
                                    boolean curJoin = welcomeSent;
                                    welcomeSent = false;

                                    // The remembered room is applied only when rememberChannel is
                                    // on and firstRun is non-zero. firstRun is cleared only once
                                    // the own user exists, so a topic that arrives before that
                                    // leaves the room to be applied on a later one.
                                    if (Settings.rememberChannel && firstRun != 0) {
                                        if (curJoin) {
                                            setLastCommand(firstRun, null, lastJoinChannel);
                                        }
                                        ErrorInfo activeChat = chatManager.getSelf();
                                        if (activeChat != null) {
                                            activeChat.setRoomId(firstRun);
                                            activeChat.setRoomName(lastJoinChannel);
                                            if (join) {
                                                refreshChatItem(activeChat);
                                            }
                                            lastRoomId = firstRun;
                                            knownChannels = lastJoinChannel;
                                            firstRun = 0;
                                        }
                                    }
                                    break;
                                case 353:
                                    // After clearOnNames is set, only the first 353 replaces the
                                    // user list; the 353 lines that follow add to it.
                                    if (clearOnNames) {
                                        clearUserList();
                                        clearOnNames = false;
                                    }
                                    chatManager.addUsers(tokens[2]);
                                    chatDisplay.setUsers(chatManager.getUsers());
                                    refreshMatching(tokens[3]);
                                    break;
                                case 366:
                                    // State 6 is what enables the chat commands (PRIVMSG, JOIN and
                                    // others) in the state switch below.
                                    logWriter.setState(6);
                                    startSession();
                                    break;
                                case 850:
                                    if (awaitingReply) {
                                        Object target = ScreenManager2.getCurrent();
                                        // On screen type 3 the reply is shown over the main menu
                                        // instead of the current screen.
                                        if (screenType == 3) {
                                            target = mainMenu;
                                        }
                                        ScreenManager2.showReply(tokens[0], tokens[3], target, false);
                                        setRequestState(0);
                                    }
                                    break;
                                case 852:
                                    listScreen.addItem(tokens[3], tokens[2]);
                                    break;
                                case 853:
                                    listScreen.finish();
                                    break;
                                case 858:
                                case 870:
                                    // The lists are paired: 859 closes 858, 871 closes 870, 874
                                    // resets 858 and 875 resets 870.
                                    ListCommands.handleList(code, tokens, defaultItems);
                                    break;
                                case 859:
                                    ListCommands.handleListEnd(858, tokens[2], defaultItems);
                                    break;
                                case 860:
                                    chatManager.updateLocation(tokens[2]);
                                    break;
                                case 863:
                                    showUserInfo(tokens[2], tokens[3]);
                                    break;
                                case 864:
                                    chatManager.updateStatus(tokens[2]);
                                    break;
                                case 866:
                                    chatManager.applyUpdate(tokens[2]);
                                    break;
                                case 869:
                                    if (Settings.listEnabled) {
                                        chatManager.applyList(tokens[2]);
                                    }
                                    break;
                                case 871:
                                    ListCommands.handleListEnd(870, tokens[2], defaultItems);
                                    break;
                                case 874:
                                    ListCommands.resetList(858, defaultItems);
                                    break;
                                case 875:
                                    ListCommands.resetList(870, defaultItems);
                                    break;
                                case 880:
                                    chatManager.endList(tokens[2]);
                                    break;
                                case 881:
                                    hasChangedFlag = true;
                                    break;
                                case 882:
                                    // 882, 885 and 886 gather text in chunks joined by single
                                    // spaces: the chunks "a" and "b" give "a b". 883 commits all
                                    // three.
                                    if (HtmlParser.infoBuffer.length() > 0) {
                                        HtmlParser.infoBuffer.append(' ');
                                    }
                                    HtmlParser.infoBuffer.append(tokens[2]);
                                    break;
                                case 883:
                                    // all text parts received: store and apply them
                                    Settings.infoText = HtmlParser.infoBuffer.toString();
                                    Settings.privilegesText = HtmlParser.privilegesBuffer.toString();
                                    Settings.commandsText = HtmlParser.commandsBuffer.toString();
                                    Settings.textsVersion = tokens[2];
                                    // The marker is the first character of tokens[3], or '\0' when
                                    // that is missing or empty.
                                    if (tokens[3] != null && tokens[3].length() > 0) {
                                        Settings.textsMarker = tokens[3].charAt(0);
                                    } else {
                                        Settings.textsMarker = '\0';
                                    }
                                    HtmlParser.apply(Settings.infoText, Settings.privilegesText, Settings.commandsText, Settings.textsMarker);
                                    Settings.saveTexts();
                                    HtmlParser.reset();
                                    break;
                                case 884:
                                    // Applies the texts already stored, without a new download.
                                    HtmlParser.apply(Settings.infoText, Settings.privilegesText, Settings.commandsText, Settings.textsMarker);
                                    break;
                                case 885:
                                    if (HtmlParser.privilegesBuffer.length() > 0) {
                                        HtmlParser.privilegesBuffer.append(' ');
                                    }
                                    HtmlParser.privilegesBuffer.append(tokens[2]);
                                    break;
                                case 886:
                                    if (HtmlParser.commandsBuffer.length() > 0) {
                                        HtmlParser.commandsBuffer.append(' ');
                                    }
                                    HtmlParser.commandsBuffer.append(tokens[2]);
                                    break;
                                case 887:
                                    Settings.applyOptions(tokens[3]);
                                    break;
                                case 888:
                                    String[] lastFields = TextUtil.splitFields(tokens[2]);
                                    // Fields 2 and 3 are optional and default to -1. With fields
                                    // "a b 5", the location is "a b", s is 5 and ns is -1.
                                    int s = lastFields.length < 3 ? -1 : TextUtil.parseInt(lastFields[2]);
                                    int ns = lastFields.length < 4 ? -1 : TextUtil.parseInt(lastFields[3]);
                                    Settings.setLocation(new StringBuffer().append(lastFields[0]).append(" ").append(lastFields[1]).toString(), s, ns);
                                    break;
                                case 889:
                                    // No parameters gives (-1, -1); a single field gives (x, -1).
                                    if (tokens[2] != null) {
                                        String[] updateFields = TextUtil.splitFields(tokens[2]);
                                        int s_1 = updateFields.length <= 0 ? -1 : TextUtil.parseInt(updateFields[0]);
                                        int s_2 = updateFields.length < 2 ? -1 : TextUtil.parseInt(updateFields[1]);
                                        Settings.setPosition(s_1, s_2);
                                    } else {
                                        Settings.setPosition(-1, -1);
                                    }
                                    break;
                                case 999:
                                    closeSession(null);
                                    break;
                                default:
                                    // Numeric codes not listed in either switch go on to the state
                                    // switch.
                                    isReply = false;
                                    break;
                            }
                            if (isReply) {
                                break handled;
                            }
                        } catch (Exception e) {
                        }
                    }

                    // process non-numeric commands depending on the session state
                    switch (logWriter.getState()) {
                        // Session states as handled here: 1 sends REGISTER, then moves to 4. 2
                        // sends login info, then moves to 4. 3 reconnects. 4 waits for the
                        // REGISTER reply, then moves to 5. 6 is the chat. Any other state ignores
                        // the line.
                        case 1:
                            // The REGISTER payload is the hash of the user suffix combined with
                            // clientVersion.
                            String regCmd = Hasher.hash(getUserSuffix(null), clientVersion);
                            send(new StringBuffer("REGISTER ").append(regCmd).toString());
                            registered = true;
                            logWriter.setState(4);
                            break;

                        case 2:
                            sendLoginInfo();
                            logWriter.setState(4);
                            break;

                        case 3:
                            // The state does not change here, so every line that reaches this
                            // point in state 3 calls connectTo again.
                            connectTo(10, "");
                            break;

                        case 4:
                            // wait for REGISTER server reply
                            if (TextUtil.same(cmd, "REGISTER")) {
                                handleRegisterReply(tokens[2]);
                                sendLoginInfo();
                                logWriter.setState(5);
                            }
                            break;

                        case 6:
                            if (TextUtil.same(cmd, "PRIVMSG")) {

                                String[] args = TextUtil.split(tokens[2]);

                                String who = null;
                                int channel = -1;

                                // message from a user who is not known is not displayed
                                boolean isDisplayable = true;
                                // The sender id in args[0] is read only when there is more than
                                // one argument. Otherwise who stays null and channel stays -1.
                                if (args.length > 1) {
                                    ErrorInfo eo = chatManager.findUser(TextUtil.parseInt(args[0]));
                                    if (eo != null) {
                                        chatManager.markActive(eo);
                                        who = eo.getName();
                                        channel = eo.getId();
                                    } else {
                                        isDisplayable = false;
                                    }
                                }

                                // message type
                                int type = -1;
                                // The "adv" and "srv" sources are shown even when the sender is
                                // unknown. Any other source is parsed as a numeric message type.
                                if (tokens[0] != null) {
                                    if (TextUtil.same(tokens[0], "adv")) {
                                        type = Resources2.advMessageType;
                                        isDisplayable = true;
                                    } else if (TextUtil.same(tokens[0], "srv")) {
                                        type = Resources2.serverMessageType;
                                        isDisplayable = true;
                                    } else {
                                        type = TextUtil.parseInt(tokens[0]);
                                    }
                                }

                                if (isDisplayable) {
                                    String text = wrapText(tokens[3], false);
                                    addChatMessage(who, channel, text, type);
                                }

                            } else if (TextUtil.same(cmd, "PART")) {

                                ErrorInfo eo = chatManager.partUser(tokens[2]);
                                if (eo != null) {
                                    String text = new StringBuffer("** ").append(eo.getName()).append(" ").append(Strings.get(Strings.PART_BASE + eo.getKind())).toString();
                                    if (!Settings.textNotices) {
                                        showOverlay(eo.getName(), false);
                                    } else {
                                        postStatus(text, 3, -1);
                                    }
                                    menuBuilder.update(eo, 2);
                                    removeFromScene(eo);
                                }

                            } else if (TextUtil.same(cmd, "JOIN")) {

                                ErrorInfo eo = chatManager.joinUser(tokens[2]);
                                // Other users get a join notice, either as an overlay or as status
                                // text depending on textNotices. The own join gets none.
                                if (eo != chatManager.getSelf()) {
                                    String text = new StringBuffer("** ").append(eo.getName()).append(" ").append(Strings.get(Strings.JOIN_BASE + eo.getKind())).toString();
                                    if (!Settings.textNotices) {
                                        showOverlay(eo.getName(), true);
                                    } else {
                                        postStatus(text, 3, -1);
                                    }
                                } else {
                                    // own join: request the missed history once
                                    if (lastError != null && Settings.lastHistory != 0) {
                                        // History is requested only when lastError is set, is not
                                        // "0" and differs from the stored lastHistory. Clearing it
                                        // after the send means one request per value.
                                        if (!TextUtil.same(lastError, "0") && !TextUtil.same(lastError, String.valueOf(Settings.lastHistory))) {
                                            send(new StringBuffer("HISTORY ").append(lastError).append(" ").append(historyMarker).toString());
                                            lastError = null;
                                        }
                                    }
                                    // Only the first own join saves the nick; later own joins are
                                    // only counted.
                                    if (attempts == 0) {
                                        Settings.nick = eo.getName();
                                        Settings.save();
                                    }
                                    attempts++;
                                }
                                menuBuilder.update(eo, 1);
                                // Every JOIN line resets the scroll position, whoever joined.
                                scrollPosition = 0;

                            } else if (TextUtil.same(cmd, "REMOVE")) {

                                chatManager.removeUser(tokens[2]);

                            } else if (TextUtil.same(cmd, "OP")) {

                                setUserRole(tokens[2], 3);

                            } else if (TextUtil.same(cmd, "DEOP")) {

                                setUserRole(tokens[2], 2);

                            } else if (TextUtil.same(cmd, "FOUNDER")) {

                                setUserRole(tokens[2], 4);

                            } else if (TextUtil.same(cmd, "NICK")) {

                                // a renamed own user updates the stored nick
                                ErrorInfo eo = chatManager.renameUser(tokens[2]);
                                // The stored nick changes only when the renamed user's id equals
                                // getTimeoutLimit().
                                if (eo != null && eo.getId() == getTimeoutLimit()) {
                                    Settings.nick = eo.getName();
                                    Settings.save();
                                }

                            } else if (TextUtil.same(cmd, "PASS")) {

                                Settings.password = tokens[2];
                                passwordText = tokens[2];
                                Settings.save();

                            } else if (TextUtil.same(cmd, "SLEEP")) {

                                // This uses Integer.parseInt, unlike the TextUtil.parseInt used
                                // elsewhere. A non-numeric id throws NumberFormatException, which
                                // this method does not catch.
                                int id = Integer.parseInt(tokens[2]);
                                ErrorInfo eo = chatManager.findUser(id);

                                if (eo != null) {
                                    chatManager.setSleeping(eo);
                                    active = true;
                                    menuBuilder.update(eo, 2);
                                    removeFromScene(eo);
                                }

                            } else if (TextUtil.same(cmd, "ACTION")) {

                                String[] args = TextUtil.split(tokens[2]);
                                ErrorInfo eo;

                                int type = -1;
                                String source = tokens[0];
                                if (source != null) {
                                    // Unlike PRIVMSG, the source is matched by prefix here, so
                                    // "adv" and "srv" followed by more characters also match.
                                    if (source.startsWith("adv")) {
                                        type = Resources2.advMessageType;
                                    } else if (source.startsWith("srv")) {
                                        type = Resources2.serverMessageType;
                                    } else {
                                        type = TextUtil.parseInt(source);
                                    }
                                }

                                // A sender of "-1" means the own user, and the message is forced
                                // to the server type.
                                if (TextUtil.same(args[0], "-1")) {
                                    type = Resources2.serverMessageType;
                                    eo = chatManager.getSelf();
                                } else {
                                    eo = chatManager.findUser(TextUtil.parseInt(args[0]));
                                }
                                chatManager.markActive(eo);

                                postStatus("* " + tokens[3], 2, type);

                                // When the first word of the text is a user name, that user's menu
                                // entry gets update kind 3. Kind 1 is used for joins and kind 2
                                // for parts and sleep.
                                String[] words = TextUtil.split(tokens[3]);
                                ErrorInfo target = chatManager.findByName(words[0]);
                                if (target != null) {
                                    menuBuilder.update(target, 3);
                                }

                            } else if (TextUtil.same(cmd, "KICK") || TextUtil.same(cmd, "BAN") || TextUtil.same(cmd, "PRISON")) {

                                handleModeration(tokens);

                            } else if (TextUtil.same(cmd, "OBJ_ADD")) {
                                chatManager.addObject(tokens[2], tokens[3]);

                            } else if (TextUtil.same(cmd, "OBJ_DEL")) {
                                int id = TextUtil.parseInt(tokens[2]);
                                Message m = chatManager.removeObject(id);
                                if (m != null) {
                                    removeFromScene(m);
                                }

                            } else if (TextUtil.same(cmd, "OBJ_POS_SET")) {
                                chatManager.setObjectPosition(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_MOVE")) {
                                chatManager.moveObject(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_STATUS_SET")) {
                                chatManager.setObjectStatus(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_STATUS_ADD")) {
                                ObjectRegistry.addObjectStatus(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_OWNER_SET")) {
                                chatManager.setObjectOwner(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_SPEED_SET")) {
                                chatManager.setObjectSpeed(tokens[2]);

                            } else if (TextUtil.same(cmd, "OBJ_DEL_BY_TYPE")) {
                                selectMenuItem(TextUtil.parseInt(tokens[2]));

                            } else if (TextUtil.same(cmd, "OBJ_MENU_ADD")) {
                                ObjectRegistry.addObjectMenu(tokens[2], tokens[3]);

                            } else if (TextUtil.same(cmd, "USER_VIEW_SET")) {
                                chatManager.setUserView(tokens[2]);

                            } else if (TextUtil.same(cmd, "USER_MENU_ADD")) {
                                ObjectRegistry.addUserMenu(tokens[2], tokens[3]);

                            } else if (TextUtil.same(cmd, "USER_STATUS_ADD")) {
                                ErrorInfo.addStatus(tokens[2]);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            // Every line read counts, including lines dropped while authenticating and lines no
            // branch handled.
            processed = 1;
            linesProcessed++;

            // limit the number of lines handled in one batch
            if (maxChars > 0 && linesProcessed == maxChars) {
                break;
            }
        }

        if (processed == 1) {
            System.currentTimeMillis();
        }
        return false;
    }
}
