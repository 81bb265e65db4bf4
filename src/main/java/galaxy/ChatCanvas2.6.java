/*
 * Runs a chat screen. It turns server updates (channel cards, user statuses, removed users) into
 * lines in the message view and entries in the user log, and it sends commands back through one
 * shared writer, which adds checksum lines. Login and disconnect set or clear shared static state
 * (inGame, chatManager, audioManager) that the other methods read. Status changes can be queued
 * and are sent one per interval by updateChat, which must be called repeatedly. Password setup,
 * change, removal and unlock each run as a chain of input forms tracked by passwordStep, and each
 * answer calls handlePasswordInput with the next step.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.Viewport;
import unnamed.ChatManager;
import unnamed.RatingData;
import unnamed.MessageLog;
import unnamed.Connection;
import unnamed.TextUtil;
import unnamed.MathUtil;
import unnamed.CameraView;
import unnamed.DrawUtils;
import unnamed.Navigator;
import unnamed.EventBus;
import unnamed.OptionsStore;
import unnamed.Encoder;
import unnamed.Rect;
import unnamed.LinkState;
import unnamed.UrlUtil;
import unnamed.HomeScreen;
import unnamed.Screen3;
import unnamed.MenuItem;
import unnamed.Card;
import unnamed.AlertScreen;
import unnamed.DialogScreen;
import unnamed.Dialog;
import unnamed.InputField;
import unnamed.SelectedUser;
import unnamed.Contact;

public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {

    public static int mode;
    private static int loopCount;
    private int paintCount;
    public static int canvasWidth;
    public static int canvasHeight;
    public static String videoUrl;
    private String loginName;
    private String loginPassword;
    private String loginToken;
    private static String clientVersion;
    public static String clientId;
    private boolean started;
    private static long startTime;
    public static long elapsedTime;
    private static long lastTime;
    private static Platform middlet;
    public static ChatCanvas2 instance;
    private static FakeDisplay display;
    public boolean alertsEnabled;
    private boolean paused;
    private long eventTime;
    private long blinkInterval = 500L;
    private long tipInterval = 3000L;
    private long lastTick;
    private static OptionsStore commandSender;
    private boolean eventPending;
    public static boolean inGame;
    private Image backgroundImage;
    private int itemMode;
    private static ChatManager chatManager;
    private boolean connected;
    private int savedStatus;
    private String savedStatusText;
    private int escapeCount;
    private int selectedItem;
    public int screenState;
    private String[] menuLabels;
    private static HomeScreen textInput;
    public static String lastMessage;
    private static AlertScreen alertScreen;
    public static int displayWidth;
    public static int displayHeight;
    public MenuItem mainMenu;
    private MenuItem contextMenu;
    private MenuItem objectMenu;
    private MessageLog messageLog;
    private MenuItem channelMenu;
    private Rect indicatorRect;
    public static EventBus eventBus;
    public static CameraView cameraView;
    private static CameraView spareView;
    public static Connection audioManager;
    private boolean showStatusChanges;
    private LifecycleHandler mentionSound;
    private LifecycleHandler privateSound;
    public static Viewport viewport;
    /**
     * Starts at -1; handleStatusUpdate queues the extra 1046 status only while this is above zero.
     */
    private int awayDelay = -1;
    private int idleTimeout = 60000;
    private SelectedUser selectedUser;
    /**
     * Assigned to currentTargets whenever the context or object menu runs an action, so those
     * menus always act on this fixed list.
     */
    private final Vector defaultTargets = new Vector();
    private Vector currentTargets;
    /**
     * Running checksum value; while it is zero, sendCommand reseeds it from checksumSeed before
     * mixing.
     */
    private int checksum;
    private int checksumSeed;
    private int bytesSent;
    /**
     * sendCommand takes commandCount modulo this value, so with the default of 1 every counted
     * command is followed by a checksum line.
     */
    private int checksumInterval = 1;
    private int commandCount;
    private boolean reconnecting;
    /**
     * Chooses what a correct unlock password does at step 21: 0 continues startup, 1 resumes.
     */
    private int unlockAction = 0;
    private int retryCount;
    private long statusChangeTime;
    private long statusChangeDelay = 3000L;
    private int messageCount;
    private int maxMessages = 10;
    private long statusQueueTime;
    private long statusQueueDelay = 5000L;
    /**
     * Runs in parallel with queuedStatusTexts: index i of each holds one queued status, and the
     * status is stored as a string that updateChat parses back.
     */
    private Vector queuedStatuses = new Vector();
    private Vector queuedStatusTexts = new Vector();
    private int currentStatus;
    private String currentStatusText;
    /**
     * The step that the next answered password form will report; 0 means no chain is active.
     */
    private int passwordStep;
    private String newPassword = "";
    private long bannerTime;
    private String bannerTitle;
    private int bannerHeight;
    private LinkState bannerIcon;

    /**
     * Prepares the screen after login: it resets the chat manager, closes open screens, loads the
     * current page, restyles the message view and marks the client as in game. Exceptions inside
     * the block are swallowed, so the TIPS command at the end is still sent if a step throws.
     */
    private void onLoggedIn() {
        try {
            chatManager.reset();
            reconnecting = false;
            connected = true;
            Navigator.closeAll();
            // Tab 6 and the primary menu are set only on devices where Navigator.hasPointer() is
            // true.
            if (Navigator.hasPointer()) {
                cameraView.setTab(6);
            }
            chatManager.setPage(currentPageId());
            chatManager.load();
            itemMode = 0;
            audioManager.clear();
            audioManager.setStyle(Audio.chatStyle);
            Connection.setColorScheme(Audio.colorScheme);
            audioManager.applySettings(Audio.getChatSettings());
            // Other code compares screenState, for example showPasswordError, which saves settings
            // only when it is 5.
            screenState = 1;
            inGame = true;
            if (Navigator.hasPointer()) {
                showPrimaryMenu();
            }
            layoutIndicator();
        } catch (Exception e) {
        }
        System.currentTimeMillis();
        sendCommand(new StringBuffer("TIPS ").append(Audio.tipsId).toString());
    }

    /**
     * Remembers the user's own status and text so they can be restored later. It runs only when
     * rememberStatus is on and a self entry exists, and it never stores status 1046 or 1032, so
     * the last other status is kept.
     */
    private void saveOwnStatus() {
        RatingData self;
        int status;
        if (Audio.rememberStatus && (self = chatManager.getSelf()) != null && (status = self.getStatus()) != 1046
                && status != 1032) {
            savedStatus = status;
            savedStatusText = self.getStatusText();
        }
    }

    /**
     * Tears down the session state. saveOwnStatus runs first, so the self entry is read before
     * chatManager.disconnect() is called. Turning off showStatusChanges stops showStatusChange
     * from adding notice lines.
     */
    private void onDisconnected() {
        saveOwnStatus();
        showStatusChanges = false;
        chatManager.disconnect();
        connected = false;
        messageLog.clear();
        audioManager.reset();
        DrawUtils.clearCache();
        RatingData.clearAll();
        UrlUtil.clear();
        currentStatus = 0;
        currentStatusText = null;
        inGame = false;
    }

    /**
     * Per-tick update. The chat counts as visible only when no overlay is shown and the canvas
     * itself is shown.
     */
    private void updateChat() {
        audioManager.update();
        boolean visible = !viewport.hasOverlay() && isShown();
        chatManager.setVisible(visible);
        Vector vector;
        // Users newly reported by ChatManager are logged with kind 2; users who speak or are added
        // are logged with kind 3.
        if (!(vector = ChatManager.takeNewUsers()).isEmpty()) {
            for (int i = 0; i < vector.size(); i++) {
                messageLog.update((RatingData) vector.elementAt(i), 2);
            }
        }
        messageLog.flush();
        // queued status changes are sent one at a time, spaced by the configured delays
        if (Audio.keepStatus && statusQueueTime > 0L) {
            // Both gaps must have passed. With the defaults of 3000 and 5000 ms, if the queue was
            // last touched at t=10000 and the last change was at t=9000, the next send happens at
            // t>=15000.
            if (System.currentTimeMillis() - statusChangeTime >= statusChangeDelay
                    && System.currentTimeMillis() - statusQueueTime >= statusQueueDelay) {
                int status = Utils.parseInt((String) queuedStatuses.firstElement());
                String text = (String) queuedStatusTexts.firstElement();
                queuedStatuses.removeElementAt(0);
                queuedStatusTexts.removeElementAt(0);
                chatManager.getSelf().setStatus(status);
                chatManager.getSelf().setStatusText(text);
                String away = null;
                // Only status 1046 sends the away argument "1"; every other status sends null.
                if (status == 1046) {
                    away = "1";
                }
                sendStatus(status, away, text);
                saveOwnStatus();
                // Zero stops the queue. If entries remain, the timer restarts from now, so each
                // remaining entry waits another full statusQueueDelay.
                statusQueueTime = 0L;
                if (queuedStatuses.size() > 0) {
                    statusQueueTime = System.currentTimeMillis();
                }
            }
            return;
        }
    }

    /**
     * Places a 30x30 indicator at the right edge, 11 pixels above the top of the chat area. For
     * example, width 240 and top 50 give the rectangle (210, 39, 30, 30). It does nothing before
     * chatManager exists.
     */
    private void layoutIndicator() {
        if (chatManager == null) {
            return;
        }
        int x = canvasWidth - 30;
        int y = chatManager.getTop() - 11;
        indicatorRect.set(x, y, 30, 30);
    }

    /**
     * args[2] holds space-separated fields: id, type, text, unread. Type 0 removes the card whose
     * key is the id as a string. Any other type finds or creates the card (titled args[3]),
     * updates its unread count and text, then alerts for that id. args needs at least 4 entries,
     * and parts needs at least 4 when the type is not 0.
     */
    private void handleChannelUpdate(String[] args) {
        String[] parts = Utils.split(args[2]);
        int id = Utils.parseInt(parts[0]);
        int type = Utils.parseInt(parts[1]);
        if (type == 0) {
            channelMenu.removeItem(new StringBuffer().append(id).toString());
        } else {
            String text = parts[2];
            int unread = Utils.parseInt(parts[3]);
            String title = args[3];
            Card card;
            if ((card = channelMenu.findCard(id)) == null) {
                card = channelMenu.addCard(title, id, type);
            }
            card.setUnread(unread);
            card.setText(text);
            channelMenu.update();
            notifyMessage(id);
        }
        layoutIndicator();
    }

    /**
     * With no channels it does nothing. With exactly one it opens that channel directly and skips
     * the list. With more it shows the channel menu with its selection reset.
     */
    private void openChannels() {
        int count;
        if ((count = channelMenu.getCount()) == 0) {
            return;
        }
        if (count == 1) {
            openChannel(channelMenu.getFirstId());
            return;
        }
        channelMenu.resetSelection();
        Navigator.show(channelMenu);
    }

    /**
     * For id -100 it hides the viewport and feeds the synthetic update "-100 0"; as type 0, that
     * removes the card keyed "-100". Any other id runs the command of the menu's currently
     * selected card, not of a card looked up by id.
     */
    private void openChannel(int id) {
        Navigator.remove(channelMenu);
        if (id == -100) {
            viewport.hide();
            viewport.refresh();
            handleChannelUpdate(new String[]{"", "", "-100 0", ""});
            return;
        }
        Card card = channelMenu.getSelected();
        runCommand(card.getCommand(), (Dialog) null);
    }

    /**
     * Plays a sound and may vibrate for an incoming message. Id 0 is the mention path used by
     * addMessage. A sound plays only when sound is enabled and alwaysSound is set or the chat is
     * hidden or covered.
     */
    private void notifyMessage(int id) {
        if (!alertsEnabled) {
            return;
        }
        int playSound = Audio.soundEnabled && (Audio.alwaysSound || !isShown() || viewport.hasOverlay()) ? 1 : 0;
        if (id == 0) {
            if (playSound == 1) {
                mentionSound.play();
            }
            if (!Audio.vibrateOnMention) {
                return;
            }
        } else {
            if (playSound == 1) {
                privateSound.play();
            }
            // For non-mention ids, vibrateMode 0 never vibrates, mode 1 vibrates only for id 1,
            // and any other mode vibrates for every id.
            if (Audio.vibrateMode == 0) {
                return;
            }
            if (Audio.vibrateMode == 1 && id != 1) {
                return;
            }
        }
        display.vibrate(1000);
    }

    /**
     * Adds one line to the message view and picks a highlight for it. Nothing is added before a
     * self entry exists. A highlight passed in by the caller wins; the computed one is used only
     * when the caller passes -1.
     */
    private void addMessage(String nick, int color, String text, int type, int highlight) {
        if (chatManager.getSelf() == null) {
            return;
        }
        int ownHighlight = -1;
        if (type != 4 && text != null) {
            String ownNick = chatManager.getSelf().getNick();
            // A type 2 line that starts with "* " plus the user's own nick gets the own-action
            // color, if enabled, and never counts as a mention. Any other line containing the nick
            // anywhere is a mention: with nick "Bob", both "hi Bob" and "Bobby" match because
            // indexOf is used.
            if (type == 2 && text.startsWith(new StringBuffer("* ").append(ownNick).toString())) {
                if (Audio.highlightOwnActions) {
                    ownHighlight = DrawUtils.COLOR_OWN_ACTION;
                }
            } else if (text.indexOf(ownNick) >= 0) {
                ownHighlight = DrawUtils.COLOR_MENTION;
                notifyMessage(0);
            }
        }
        if (ownHighlight != -1 && highlight == -1) {
            highlight = ownHighlight;
        }
        audioManager.addLine(nick, color, text, type, highlight);
        if (nick != null) {
            messageLog.update(chatManager.findUser(nick), 3);
        }
    }

    /**
     * System lines use type 1, no nick and color -1.
     */
    private void addSystemMessage(String text, int highlight) {
        addMessage(null, -1, text, 1, highlight);
    }

    /**
     * Action lines use type 5 and keep the speaker's nick and color.
     */
    private void addActionMessage(String nick, int color, String text, int highlight) {
        addMessage(nick, color, text, 5, highlight);
    }

    private void addTypedMessage(String text, int type, int highlight) {
        addMessage(null, -1, text, type, highlight);
    }

    /**
     * Writes one command and flushes. It does nothing while the writer is closed. Commands that
     * start with "ct " are neither counted nor followed by a checksum, and that is what ends the
     * recursion when the checksum line is itself sent through this method.
     */
    public final void sendCommand(String command) {
        if (!commandSender.isOpen()) {
            return;
        }
        commandSender.write(command);
        if (!command.startsWith("ct ")) {
            byte[] bytes = Encoder.encode(command);
            bytesSent += bytes.length;
            commandCount++;
            // every few commands a checksum line follows
            if (commandCount % checksumInterval == 0) {
                if (checksum == 0) {
                    checksum = checksumSeed;
                }
                // << binds tighter than ^, so this is mix(...) XOR (checksumSeed << bytesSent).
                // Java uses only the low 5 bits of an int shift count, so a bytesSent of 33 shifts
                // by 1.
                checksum = Utils.mix(checksum, commandCount) ^ checksumSeed << bytesSent;
                sendCommand(new StringBuffer("ct ").append(String.valueOf(checksum)).toString());
            }
        }
        commandSender.flush();
    }

    /**
     * Sets itemMode to 2 after clearing screens and the scene; leaveItemMode returns early only
     * when itemMode is 0.
     */
    private void enterItemMode() {
        Navigator.clear();
        resetScene();
        UrlUtil.reset();
        itemMode = 2;
    }

    /**
     * Caps the alert at 320x400. For example, a 480x800 display gives a 320x400 alert, while a
     * 240x320 display keeps its own size. The tag is handed back when the alert closes.
     */
    public static void showAlert(String title, String text, Image image, Object tag) {
        int width = displayWidth;
        int height = displayHeight;
        if (width > 320) {
            width = 320;
        }
        if (height > 400) {
            height = 400;
        }
        alertScreen.setContent(title, text, image, width, height);
        alertScreen.setTag(tag);
        Navigator.push(alertScreen);
        viewport.addButton("OK", alertScreen.getDefaultCommand());
    }

    /**
     * When the alert was opened with an InputField tag, the alert's result is written into that
     * field and the viewport is redrawn.
     */
    private static void onAlertClosed(Dialog dialog) {
        Navigator.remove(dialog);
        Object tag;
        if ((tag = alertScreen.getTag()) != null && tag instanceof InputField) {
            ((InputField) tag).setValue(alertScreen.getResult());
            viewport.refresh();
        }
    }

    /**
     * Closes the menu, then acts on its action type: 0 opens a submenu, 1 runs a built command, 2
     * sends MENU_CMD for the selected user, and 5 sends OBJ_ACT for the selected object. Other
     * types do nothing.
     */
    private void executeMenuAction(MenuItem menu, String arg) {
        Navigator.close(menu, false);
        MenuAction action;
        if ((action = menu.getAction()) == null) {
            return;
        }
        int type = action.getType();
        if (menu == contextMenu || menu == objectMenu) {
            currentTargets = defaultTargets;
        }
        if (type == 0) {
            String title = action.getTitle();
            MenuItem submenu;
            MenuAction.fillMenu(submenu = createMenu(title), action.getItems(), arg, currentTargets, false);
            // On KCell versions, the items "#147" and "#129" are removed from the submenu before
            // it is shown.
            if (Platform.fnIsVersionKCell()) {
                submenu.removeItem("#147");
                submenu.removeItem("#129");
            }
            submenu.update();
            submenu.resetSelection();
            Navigator.open(submenu, menu);
            return;
        }
        if (type == 1) {
            String command;
            if ((command = MenuAction.buildCommand(action.getItems(), action.getParam(1), currentTargets)) != null) {
                MenuItem source = null;
                // The menu is passed as the command's source only when its id is 153; otherwise
                // null is passed.
                if (menu.getId() == 153) {
                    source = menu;
                }
                runCommand(command, source);
            }
            return;
        }
        if (type == 2) {
            String command = action.getParam(1);
            if (command != null && selectedUser != null) {
                int id = selectedUser.getId();
                sendCommand(new StringBuffer("MENU_CMD ").append(command).append(" ").append(String.valueOf(id)).toString());
            }
            return;
        }
        if (type == 5) {
            String command = new StringBuffer().append(MenuAction.quote(arg)).append(" ").append(action.getParam(1)).toString();
            Contact target;
            if (command != null && (target = chatManager.getSelectedObject()) != null) {
                sendCommand(new StringBuffer("OBJ_ACT ").append(target.getType()).append(" ").append(target.getId()).append(" ").append(command)
                        .toString());
            }
        }
    }

    /**
     * Posts the event at once instead of queueing it.
     */
    public final void postEvent(int event) {
        dispatchEvent(event, true);
    }

    /**
     * Either posts the event now or queues it. Both paths set eventPending and zero eventTime.
     */
    private void dispatchEvent(int event, boolean now) {
        if (now) {
            eventBus.post(event, true);
        } else {
            eventBus.queue(event);
        }
        eventPending = true;
        eventTime = 0L;
    }

    /**
     * parts[0] is the user id, and parts[1] is a raw value converted by DialogScreen.toStatus. An
     * update that changes neither status nor text is ignored.
     */
    private void handleStatusUpdate(String args, String text) {
        String[] parts = Utils.split(args);
        int id = Utils.parseInt(parts[0]);
        int status = DialogScreen.toStatus(Utils.parseInt(parts[1]));
        RatingData user = chatManager.getUser(id);
        if (text != null) {
            // Puts a space after every "<", so "<b>" becomes "< b>".
            text = Utils.replace(text, "<", "< ");
        }
        if (user != null) {
            int oldStatus = user.getStatus();
            String oldText = user.getStatusText();
            if (status == oldStatus && Utils.equal(text, oldText)) {
                return;
            }
            user.setStatus(status);
            user.setStatusText(text);
            showStatusChange(user);
            // For the user's own entry with keepStatus on, a status that differs from
            // currentStatus is not adopted: currentStatus is queued to be sent again, and while
            // awayDelay is positive 1046 is queued after it. With keepStatus off, the server's
            // status becomes the current one.
            if (user == chatManager.getSelf()) {
                if (Audio.keepStatus) {
                    if (status != currentStatus) {
                        queueStatus(currentStatus, currentStatusText);
                        if (awayDelay > 0) {
                            queueStatus(1046, "");
                            return;
                        }
                    }
                } else {
                    setCurrentStatus(status, text);
                }
            }
        }
    }

    /**
     * A null or empty text is replaced by the status's name from DialogScreen.
     */
    private void setCurrentStatus(int status, String text) {
        currentStatus = status;
        this.currentStatusText = text;
        if (text == null || text.length() == 0) {
            this.currentStatusText = DialogScreen.getStatusName(status);
        }
    }

    /**
     * Each call also restarts statusQueueTime, so the queue delay counts from the most recent
     * addition.
     */
    private void queueStatus(int status, String text) {
        queuedStatuses.addElement(String.valueOf(status));
        queuedStatusTexts.addElement(text);
        statusQueueTime = System.currentTimeMillis();
    }

    /**
     * Adds a notice only when showStatusChanges is on. Status 0, status 1046 and a previous status
     * of 1046 are skipped. Blank text, or text that DialogScreen counts as the default for that
     * status, adds nothing. Otherwise the text is escaped and prefixed with a space.
     */
    private void showStatusChange(RatingData user) {
        if (!showStatusChanges) {
            return;
        }
        int status = user.getStatus();
        int previous = user.getPreviousStatus();
        if (status != 0 && status != 1046 && previous != 1046) {
            String text;
            if ((text = user.getStatusText()) != null && text.trim().length() != 0) {
                if (!DialogScreen.isDefaultText(status, text)) {
                    String line = new StringBuffer(" ").append(escapeText(text, true)).toString();
                    audioManager.addNotice(user.getNick(), user.getNickColor(), line, DialogScreen.getStatusColor(status));
                }
                return;
            }
            return;
        }
    }

    /**
     * With always true, every call escapes. Otherwise only the first 5 calls on this instance
     * escape, and later calls return the text unchanged.
     */
    private String escapeText(String text, boolean always) {
        if (always) {
            return TextUtil.escape(text);
        }
        if (this.escapeCount >= 5) {
            return text;
        }
        this.escapeCount++;
        return TextUtil.escape(text);
    }

    /**
     * With remove true, the item is taken from the user's own inventory and REMOVE is sent with
     * the id mapped by ChatManager.getItemId. In both cases the main screen returns, the item is
     * dropped and the inventory refreshes.
     */
    public final void leaveItemMode(boolean remove) {
        if (itemMode == 0) {
            return;
        }
        if (remove) {
            chatManager.getSelf().removeItem(selectedItem, true);
            int itemId = ChatManager.getItemId(selectedItem);
            sendCommand(new StringBuffer("REMOVE ").append(String.valueOf(itemId)).toString());
        }
        setCurrent(Navigator.getMainScreen());
        itemMode = 0;
        chatManager.dropItem(selectedItem);
        chatManager.refreshInventory(true);
    }

    private void openInput(int type, String text) {
        openInputForm(type, null, text);
    }

    /**
     * Closes any open form, then picks a prompt, maximum size, constraints and multiline flag from
     * the type. The defaults are 200 characters and constraints 0. Type 2 always starts with "+",
     * whatever text the caller passed. Unknown types become 0, and a non-null title replaces the
     * prompt. Exceptions are swallowed, so a failing setup opens nothing.
     */
    private void openInputForm(int type, String title, String text) {
        closeInputForm();
        String prompt = "";
        int maxSize = 200;
        int constraints = 0;
        boolean multiline = false;
        String inputMode = null;
        switch (type) {
            case 2:
                prompt = TextResources.get(TextResources.PHONE_PROMPT);
                maxSize = 30;
                constraints = 3;
                text = "+";
                break;
            case 3:
                prompt = TextResources.get(TextResources.NAME_PROMPT);
                maxSize = 14;
                break;
            case 4:
                prompt = TextResources.get(TextResources.NUMBER_PROMPT);
                maxSize = 2;
                constraints = 2;
                break;
            case 5:
                prompt = TextResources.get(TextResources.MESSAGE_PROMPT);
                maxSize = 200;
                multiline = true;
                break;
            case 6:
                prompt = TextResources.get(TextResources.SEARCH_PROMPT);
                maxSize = 16;
                break;
            case 10:
                prompt = TextResources.get(TextResources.LOGIN_PROMPT);
                inputMode = "UCB_BASIC_LATIN";
                break;
            case 11:
                prompt = TextResources.get(TextResources.PRIVATE_MESSAGE_PROMPT);
                maxSize = 200;
                multiline = true;
                break;
            // Type 12 has no prompt of its own; the password chain always passes a title for it.
            case 12:
                maxSize = 8;
                break;
            case 13:
                prompt = TextResources.get(TextResources.STATUS_PROMPT);
                maxSize = 35;
                break;
            default:
                type = 0;
                break;
        }
        try {
            if (title != null) {
                prompt = title;
            }
            createTextInput();
            textInput.setup(prompt, text, maxSize, constraints);
            textInput.setMultiline(multiline);
            if (inputMode != null) {
                textInput.setInitialInputMode(inputMode);
            }
            textInput.open(this, type);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds a fresh input screen each time and replaces any previous one.
     */
    private static void createTextInput() {
        textInput = new HomeScreen(instance);
        textInput.setString("");
    }

    /**
     * Returns to the screen stored in the input and drops the reference. closeInputForm still runs
     * when no input exists.
     */
    public static void dismissTextInput() {
        if (textInput != null) {
            setCurrent(textInput.getReturnScreen());
            textInput = null;
        }
        instance.closeInputForm();
    }

    /**
     * Ends any password chain. Settings are saved only when screenState is 5. The too-short note
     * is joined to the message with "<br>".
     */
    private void showPasswordError(boolean tooShort) {
        dismissTextInput();
        passwordStep = 0;
        newPassword = "";
        if (screenState == 5) {
            Audio.save();
        }
        String message = TextResources.get(TextResources.WRONG_PASSWORD);
        if (tooShort) {
            message = new StringBuffer().append(message).append("<br>").append(TextResources.get(TextResources.PASSWORD_TOO_SHORT)).toString();
        }
        Navigator.showMessage(null, message, Navigator.getMainScreen());
    }

    private void finishPasswordChange(String message) {
        passwordStep = 0;
        newPassword = "";
        Audio.save();
        Navigator.showMessage(null, message, Navigator.getMainScreen());
    }

    /**
     * Steps 1-3 set a password, 10-13 change it, 32-33 remove it, and 20-21 unlock. Each step
     * records the next one before opening its form. The minimum length is 4: "abc" is rejected at
     * step 2 or 12 with the too-short note.
     */
    private void handlePasswordInput(String input, int step) {
        if (step == 1) {
            passwordStep = 2;
            openInputForm(12, TextResources.get(TextResources.ENTER_PASSWORD), "");
            return;
        }
        if (step == 2) {
            if (input.length() < 4) {
                showPasswordError(true);
                return;
            }
            this.newPassword = input;
            passwordStep = 3;
            openInputForm(12, TextResources.get(TextResources.REPEAT_PASSWORD), "");
            return;
        }
        if (step == 3) {
            if (Utils.equal(input, this.newPassword)) {
                Audio.password = input;
                finishPasswordChange(TextResources.get(TextResources.PASSWORD_SET));
                return;
            }
            showPasswordError(false);
            return;
        }
        if (step == 10) {
            passwordStep = 11;
            openInputForm(12, TextResources.get(TextResources.OLD_PASSWORD), "");
            return;
        }
        if (step == 11) {
            if (!Utils.equal(input, Audio.password)) {
                showPasswordError(false);
                return;
            }
            passwordStep = 12;
            openInputForm(12, TextResources.get(TextResources.NEW_PASSWORD), "");
            return;
        }
        if (step == 12) {
            if (input.length() < 4) {
                showPasswordError(true);
                return;
            }
            this.newPassword = input;
            passwordStep = 13;
            openInputForm(12, TextResources.get(TextResources.REPEAT_PASSWORD), "");
            return;
        }
        if (step == 13) {
            if (Utils.equal(input, this.newPassword)) {
                Audio.password = input;
                finishPasswordChange(TextResources.get(TextResources.PASSWORD_CHANGED));
                return;
            }
            showPasswordError(false);
            return;
        }
        if (step == 32) {
            passwordStep = 33;
            openInputForm(12, TextResources.get(TextResources.OLD_PASSWORD), "");
            return;
        }
        if (step == 33) {
            if (Utils.equal(input, Audio.password)) {
                Audio.password = "";
                finishPasswordChange(TextResources.get(TextResources.PASSWORD_REMOVED));
                return;
            }
            showPasswordError(false);
            return;
        }
        if (step == 20) {
            passwordStep = 21;
            openInputForm(12, TextResources.get(TextResources.ENTER_PASSWORD), "");
            return;
        }
        // On a match, unlockAction 0 continues startup and 1 resumes; any other value does
        // nothing.
        if (step == 21) {
            if (Utils.equal(input, Audio.password)) {
                if (unlockAction == 0) {
                    continueStartup();
                    return;
                }
                if (unlockAction == 1) {
                    continueResume(true);
                    return;
                }
            } else {
                showPasswordError(false);
                // After a wrong unlock password, the main menu is put on the canvas.
                Navigator.getCanvas().setScreen(mainMenu);
            }
        }
    }

    /**
     * Replaces the normal title with a banner, offset by 14, that shows an alert or info icon. The
     * height is half of font 3's height plus the title height plus 1: a font height of 16 and a
     * title height of 20 give 8+20+1=29. bannerTime records when it was shown.
     */
    private void showBanner(String title, boolean alert) {
        this.bannerTitle = title;
        Connection.setTitleVisible(false);
        Connection.setTitleOffset(14);
        audioManager.setTitle(this.bannerTitle);
        if (alert) {
            bannerIcon = DrawUtils.getIcon(DrawUtils.ICON_ALERT);
        } else {
            bannerIcon = DrawUtils.getIcon(DrawUtils.ICON_INFO);
        }
        bannerHeight = MathUtil.getFontHeight(3) / 2 + Connection.getTitleHeight() + 1;
        bannerTime = System.currentTimeMillis();
    }

    /**
     * Does nothing when no banner is shown; otherwise it restores the title line and sets it back
     * to the room name.
     */
    private void hideBanner() {
        if (bannerTitle == null) {
            return;
        }
        bannerTitle = null;
        bannerIcon = null;
        Connection.setTitleVisible(true);
        Connection.setTitleOffset(0);
        audioManager.setTitle(chatManager.getRoomName());
    }

    /**
     * The log is updated only when chatManager returns a user; null leaves it unchanged.
     */
    private void addUser(String nick, int color) {
        RatingData user;
        if ((user = chatManager.addUser(nick, color)) != null) {
            messageLog.update(user, 3);
        }
    }

    /**
     * If the users removed for this id include selectedUser (compared by reference), the selection
     * is cleared and the scan stops.
     */
    private void checkRemovedUsers(int id) {
        Vector removed;
        if ((removed = chatManager.removeUsers(id)).isEmpty()) {
            return;
        }
        for (int i = 0; i < removed.size(); i++) {
            if (removed.elementAt(i) == selectedUser) {
                clearSelection(selectedUser);
                return;
            }
        }
    }
}
