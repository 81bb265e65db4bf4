/*
 * Runs the client's session screen. It starts and stops a board session, sends protocol lines and
 * adds a periodic "ct" checksum line, and applies server updates to items, units and player
 * status. Incoming text goes to the chat panel with highlight colours, sounds and vibration. Much
 * state is static and shared with other classes (instance, gameSession, chatPanel,
 * browserLauncher, formFactory), so startSession must run before the per-tick
 * processPendingCommands, and resetState undoes it. Delayed status changes wait in two parallel
 * vectors until idle and interval timers allow sending. Password entry is a step machine:
 * inputStage holds the next step, and each step opens the next prompt.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.DialogHost2;
import unnamed.BoardView;
import unnamed.BoardCommand;
import unnamed.FormSwitcher;
import unnamed.ChatView;
import unnamed.TextFormatter;
import unnamed.FontLoader;
import unnamed.IrcConnection;
import unnamed.ChatChannels;
import unnamed.MessageSender;
import unnamed.InputRouter;
import unnamed.ChatChannel2;
import unnamed.ByteCodec;
import unnamed.IconSprite;
import unnamed.HintDrawer;
import unnamed.DeviceInfo;
import unnamed.ContextMenu;
import unnamed.ChatCallback;
import unnamed.ChatForm;
import unnamed.ChannelItem;
import unnamed.HelpPanel;
import unnamed.BrowserForm;
import unnamed.ItemNames;
import unnamed.ActionTarget;
import unnamed.DialogCallback;
import unnamed.GameObject;
import unnamed.ActiveObject;

/**
 * One canvas object serves as the chat callback, the runnable and the command listener, and the
 * static instance field points to it so static helpers such as closeChatScreen can reach its
 * members.
 */
public final class MainCanvas extends Canvas implements ChatCallback, Runnable, CommandListener, PublicKeys {
    public static int boardHeight;
    private static int retryCount;
    private int cursorPos;
    public static int screenWidth;
    public static int screenHeight;
    public static String currentChannel;
    private String chatPrefix;
    private String chatTopic;
    private String chatSuffix;
    private static String sessionKey;
    public static String appVersion;
    private boolean connected;
    private static long bytesSent2;
    public static long bytesReceived;
    private static long elapsedTime;
    private static galaxy.DeviceInfo logger;
    public static MainCanvas instance;
    private static FakeDisplay display;
    public boolean running;
    private boolean paused;
    private long idleSince;
    private long retryDelay = 500L;
    private long gcInterval = 3000L;
    private long lastPollTime;
    private static ChatChannel2 connection;
    private boolean loggedIn;
    public static boolean debugMode;
    private Image backgroundImage;
    private int channelState;
    private static BoardView gameSession;
    private boolean active;
    private int scrollOffset;
    private String errorText;
    /**
     * Counts unforced formatText calls; once it reaches 5, further unforced calls return raw text
     * until refreshListing sets it back to 0.
     */
    private int errorCount2;
    private int pageCount;
    public int screenState;
    private String[] menuLabels;
    private static ContextMenu chatScreen;
    public static String chatInput;
    private static HelpPanel aboutScreen;
    public static int canvasX;
    public static int canvasY;
    public ChatForm mainMenu;
    private ChatForm chatForm;
    private ChatForm chatForm2;
    private FormSwitcher formSwitcher;
    private ChatForm activeForm;
    private IconSprite overlayIcon;
    public static InputRouter formFactory;
    public static IrcConnection alertDisplay;
    private static IrcConnection errorDisplay;
    public static ChatView chatPanel;
    private boolean awaitingOk;
    private MidiPlayer currentPage;
    private MidiPlayer fileLoader;
    public static DialogHost2 browserLauncher;
    /**
     * Only compared with 0 in applyPlayerUpdate; when it is above 0, a change of the player's
     * status also queues a 1046 entry.
     */
    private int lastStatus = -1;
    private int cityEventDelay = 60000;

    private BrowserForm browserPanel;
    private GameObject currentItem;
    /**
     * The same final vector becomes currentList whenever navigate is entered from chatForm or
     * chatForm2.
     */
    private final Vector commandItems = new Vector();
    private Vector currentList;
    /**
     * Running checksum state; it starts at 0 and is seeded from checksum on the first "ct" line
     * sendMessage builds.
     */
    private int hashState;
    private int checksum;
    /**
     * Total encoded bytes of counted (non-"ct") lines; it is also the shift amount in the
     * checksum, and Java uses only its low five bits for an int shift.
     */
    private int bytesSent;
    private int fontScale = 1;
    /**
     * Number of counted lines sent; it is checked against fontScale and is also an input to the
     * hash.
     */
    private int drawCornerIcon;
    private boolean autoConfirm;
    private int displayMode = 0;
    private int dialogStep;
    private long lastActivity;
    /**
     * Minimum quiet time, in milliseconds since lastActivity, before a queued status may be sent.
     */
    private long activityTimeout = 3000L;
    private int createInputBox;
    private int maxMessagesPerCall = 10;
    /**
     * Zero means the status queue is idle; otherwise it holds the time of the last enqueue or
     * send, and loadInterval is counted from it.
     */
    private long eventTimeout;
    private long loadInterval = 5000L;
    /**
     * Parallel to pendingChannels: element i of each vector forms one queued status, stored as the
     * decimal code string and its text.
     */
    private Vector pendingCommands = new Vector();
    private Vector pendingChannels = new Vector();
    /**
     * The last status code applied to the player, with its label; it is set directly, or from the
     * name table when the label is empty.
     */
    private int currentCode;
    private String currentLabel;
    private int inputStage;
    /**
     * Holds the first entry of a new password between the enter and repeat steps; every success or
     * failure sets it back to "".
     */
    private String emptyString = "";
    private long inputStartTime;
    private String hintText;
    /**
     * Vertical offset computed in showNotice from the font height and the chat view's top margin.
     */
    private int errorCount;
    private HintDrawer hintDrawer;
    private boolean finished;

    private void startSession() {
        try {
            // The session starts before any panel or owner setup, and refresh runs only after
            // setOwnerId, so the first redraw already knows its owner.
            gameSession.start();
            autoConfirm = false;
            active = true;
            MessageSender.clearScreens();
            if (MessageSender.isChatMode()) {
                alertDisplay.setMode(6);
            }
            gameSession.setOwnerId(getSelectedTagCount());
            gameSession.refresh();
            channelState = 0;
            chatPanel.clear();
            chatPanel.setHeaderHeight(ClientState.headerHeight);
            chatPanel.setHeaderText(ClientState.headerText);
            chatPanel.setStyle(ClientState.getStyle());
            // A screenState of 1 marks the running session; handleUnitUpdate later moves it to 3
            // at the end, and showFailure saves only when it is 5.
            screenState = 1;
            debugMode = true;
            if (MessageSender.isChatMode()) {
                showChatScreen();
            }
            updateMenuButton();
        } catch (Exception e) {
        }
        System.currentTimeMillis();
        // Sent after the try block, so the tips request goes out even if setup failed part way;
        // sendMessage drops it silently if the connection is not open.
        sendMessage("TIPS " + ClientState.tipsId);
    }

    /**
     * Saves the player's current status code and text in scrollOffset and errorText, but only when
     * keepStatus is set, a player exists and the code is neither 1046 nor 1032.
     */
    private void captureLastCommand() {
        BoardCommand command;
        int code;
        if (ClientState.keepStatus && (command = gameSession.getPlayer()) != null && (code = command.getStatus()) != 1046 && code != 1032) {
            scrollOffset = code;
            errorText = command.getStatusText();
        }
    }

    private void resetState() {
        // Must run before gameSession.stop, because it reads the player from the live session.
        captureLastCommand();
        awaitingOk = false;
        gameSession.stop();
        active = false;
        formSwitcher.clear();
        chatPanel.reset();
        ChatChannels.reset();
        BoardCommand.resetAll();
        DeviceInfo.reset();
        currentCode = 0;
        currentLabel = null;
        debugMode = false;
    }

    /**
     * Called each tick. It advances the chat panel and the board, marks every board entry reported
     * as updated with state 2, then sends at most one queued status.
     */
    private void processPendingCommands() {
        chatPanel.tick();
        // The board is told it is visible only when the canvas is shown and no browser overlay
        // covers it.
        boolean visible = !browserLauncher.isOverlayShown() && isShown();
        gameSession.update(visible);
        Vector vector;
        if (!(vector = BoardView.takeUpdated()).isEmpty()) {
            for (int idx = 0; idx < vector.size(); idx++) {
                formSwitcher.mark((BoardCommand) vector.elementAt(idx), 2);
            }
        }
        formSwitcher.update();
        if (ClientState.delayStatus && this.eventTimeout > 0L) {
            // Both timers must have passed. Example: with activityTimeout 3000 and loadInterval
            // 5000, an entry queued at t=0 with last activity at t=1000 is sent at t=5000 at the
            // earliest (quiet 4000 ≥ 3000, interval 5000 ≥ 5000).
            if (System.currentTimeMillis() - this.lastActivity >= this.activityTimeout && System.currentTimeMillis() - this.eventTimeout >= this.loadInterval) {
                int code = ResourceLoader.parseInt((String) this.pendingCommands.firstElement());
                String channel = (String) this.pendingChannels.firstElement();
                this.pendingCommands.removeElementAt(0);
                this.pendingChannels.removeElementAt(0);
                gameSession.getPlayer().setStatus(code);
                gameSession.getPlayer().setStatusText(channel);
                String text = null;
                // The 1046 code is the only one sent with the extra text "1"; all others send
                // null.
                if (code == 1046) {
                    text = "1";
                }
                this.sendEmoticon(code, text, channel);
                this.captureLastCommand();
                this.eventTimeout = 0L;
                // If entries remain, the interval restarts from now, so each later entry waits
                // another loadInterval.
                if (this.pendingCommands.size() > 0) {
                    this.eventTimeout = System.currentTimeMillis();
                }
            }

        }
    }


    /**
     * Puts the 30×30 overlay icon at the right edge, 11 pixels above the board's bottom; with a
     * width of 240 and a board height of 300 its bounds are (210, 289). It does nothing before a
     * session exists.
     */
    private void updateMenuButton() {
        if (gameSession == null) {
            return;
        }
        int left = screenWidth - 30;
        int top = gameSession.getHeight() - 11;
        overlayIcon.setBounds(left, top, 30, 30);
    }

    /**
     * args[2] holds space-separated fields: code, count, text and extra value, while args[3] is
     * the label. A count of 0 removes the item keyed by the decimal code. Otherwise the item is
     * found or created, updated, and the vibration and sound rules run for that code. For example,
     * "-100 0" removes item "-100".
     */
    private void handleServerCommand(String[] args) {
        String[] parts;
        String head;
        int code = ResourceLoader.parseInt(head = (parts = ResourceLoader.split(args[2]))[0]);
        String countText;
        int count;
        if ((count = ResourceLoader.parseInt(countText = parts[1])) == 0) {
            activeForm.removeItem(new StringBuffer().append(code).toString());
        } else {
            String text = parts[2];
            String extraText;
            int extra = ResourceLoader.parseInt(extraText = parts[3]);
            String label = args[3];
            ChannelItem item;
            if ((item = activeForm.findItem(code)) == null) {
                item = activeForm.addItem(label, code, count);
            }
            item.setValue(extra);
            item.setText(text);
            activeForm.refresh();
            vibrateFor(code);
        }
        updateMenuButton();
    }


    private void processFormState() {
        int state;
        // State 0 means nothing to do and 1 means a choice was made; any other state resets the
        // selection and shows the form again.
        if ((state = activeForm.getState()) == 0) {
            return;
        }
        if (state == 1) {
            handleInputResult(activeForm.getResult());
            return;
        }
        activeForm.resetSelection();
        MessageSender.showForm(activeForm);
    }


    private void handleInputResult(int result) {

        MessageSender.close(activeForm);
        // A result of -100 resets the browser host and removes the -100 entry through the same
        // path a server count of 0 takes; any other result sends the selected item's command.
        if (result == -100) {
            browserLauncher.reset();
            browserLauncher.refresh();
            this.handleServerCommand(new String[]{"", "", "-100 0", ""});
            return;
        }
        ChannelItem item;
        sendRequest((item = activeForm.getSelectedItem()).getCommand(), (ActionTarget) null);
    }


    /**
     * Result 0 is the mention path: it plays currentPage and vibrates only if vibrateOnMention is
     * set. Other results play fileLoader and vibrate according to vibrateMode (0 never, 1 only for
     * result 1, anything else always). Sound plays only when soundOn is set and either soundAlways
     * is set, the canvas is hidden or an overlay is shown.
     */
    private void vibrateFor(int result) {
        if (!running) {
            return;
        }
        int flag = ClientState.soundOn && (ClientState.soundAlways || !isShown() || browserLauncher.isOverlayShown()) ? 1 : 0;
        if (result == 0) {
            if (flag == 1) {
                currentPage.play();
            }
            if (!ClientState.vibrateOnMention) {
                return;
            }
        } else {
            if (flag == 1) {
                fileLoader.play();
            }
            if (ClientState.vibrateMode == 0) {
                return;
            }
            if (ClientState.vibrateMode == 1 && result != 1) {
                return;
            }
        }
        display.vibrate(1000);
    }

    /**
     * Colours a line before it goes to the chat panel. A kind 2 line starting with "* " plus the
     * player's nick gets the action colour, if highlightActions is set. Otherwise any line
     * containing the nick gets the mention colour and triggers vibrateFor(0). Kind 4 lines and
     * null text are never checked.
     */
    private void postMessage(String channel, int type, String text, int kind, int extra) {
        if (gameSession.getPlayer() == null) {
            return;
        }
        int highlight = -1;
        if (kind != 4 && text != null) {
            String nick = gameSession.getPlayer().getName();
            // A self action without highlightActions does not fall through to the mention check,
            // so it stays uncoloured.
            if (kind == 2 && text.startsWith(new StringBuffer("* ").append(nick).toString())) {
                if (ClientState.highlightActions) {
                    highlight = ChatChannels.actionColor;
                }
            } else if (text.indexOf(nick) >= 0) {
                highlight = ChatChannels.mentionColor;
                vibrateFor(0);
            }
        }
        // An explicit colour (extra not -1) always wins over the derived highlight.
        if (highlight != -1 && extra == -1) {
            extra = highlight;
        }
        chatPanel.addMessage(channel, type, text, kind, extra);
        // Channel lines mark the matching board entry with state 3 so the switcher shows new
        // activity.
        if (channel != null) {
            formSwitcher.mark(gameSession.findByName(channel), 3);
        }
    }

    private void postSystemMessage(String text, int kind) {
        postMessage(null, -1, text, 1, kind);
    }

    private void postTypedMessage(String channel, int type, String text, int kind) {
        postMessage(channel, type, text, 5, kind);
    }

    private void postNotice(String text, int kind, int extra) {
        postMessage(null, -1, text, kind, extra);
    }

    /**
     * Lines are written only while the connection is open, and every line is flushed.
     */
    public final void sendMessage(String line) {
        if (!connection.isOpen()) {
            return;
        }
        connection.write(line);
        // every fontScale-th line is followed by a "ct" checksum line
        if (!line.startsWith("ct ")) {
            byte[] encoded = ByteCodec.encode(line);
            bytesSent += encoded.length;
            drawCornerIcon++;
            if (drawCornerIcon % fontScale == 0) {
                MainCanvas canvas = this;
                if (canvas.hashState == 0) {
                    // The hash chains from its previous value, the line count and checksum shifted
                    // by the byte total, so both sides must count the same lines in the same
                    // order.
                    canvas.hashState = canvas.checksum;
                }
                canvas.hashState = ResourceLoader.hash(canvas.hashState, canvas.drawCornerIcon) ^ canvas.checksum << canvas.bytesSent;
                canvas.sendMessage(new StringBuffer("ct ").append(String.valueOf(canvas.hashState)).toString());
            }
        }
        connection.flush();
    }

    /**
     * Closes every form and the connection, releases device resources, and sets channelState to 2.
     */
    private void finishSetup() {
        MessageSender.closeAll();
        disconnect();
        DeviceInfo.release();
        channelState = 2;
    }

    /**
     * Limits the panel to 320×400; a 480×640 canvas gives 320×400, and a 240×320 canvas stays as
     * it is.
     */
    public static void showImageDialog(String title, String text, Image image, Object target) {
        int width = MainCanvas.canvasX;
        int height = MainCanvas.canvasY;
        if (width > 320) {
            width = 320;
        }
        if (height > 400) {
            height = 400;
        }
        aboutScreen.setContent(title, text, image, width, height);
        aboutScreen.setTarget(target);
        MessageSender.showPanel(aboutScreen);
        browserLauncher.setCommand("OK", aboutScreen.getHandler());
    }

    private static void handleDialogResult(ActionTarget target) {
        MessageSender.close(target);
        Object result;
        // Only a target that implements DialogCallback receives the panel's result; the instanceof
        // check also rejects null.
        if ((result = aboutScreen.getTarget()) != null && result instanceof DialogCallback) {
            ((DialogCallback) result).onResult(aboutScreen.getResult());
            browserLauncher.refresh();
        }
    }

    /**
     * Opens the form, then acts on its menu kind: 0 builds and pushes a titled child form, 1
     * resolves and sends a request, 2 sends MENU_CMD for the current item, and 5 sends OBJ_ACT for
     * the session's active object. Forms without a menu stop after opening.
     */
    private void navigate(ChatForm form, String text) {
        MessageSender.openForm(form, false);
        CommandQueue queue;
        if ((queue = form.getMenu()) == null) {
            return;
        }
        int kind = queue.getKind();
        if (form == chatForm || form == chatForm2) {
            currentList = commandItems;
        }
        if (kind == 0) {
            String name = queue.getTitle();
            ChatForm newForm;
            CommandQueue.fillForm(newForm = createTitledForm(name), queue.getData(), text, currentList, false);
            // On this device version, two items are removed from the generated form before it is
            // refreshed.
            if (galaxy.DeviceInfo.fnIsVersionKCell()) {
                newForm.removeItem("#147");
                newForm.removeItem("#129");
            }
            newForm.refresh();
            newForm.resetSelection();
            MessageSender.pushForm(newForm, form);
            return;
        }
        if (kind == 1) {
            String result;
            if ((result = CommandQueue.resolve(queue.getData(), queue.getArg(1), currentList)) != null) {
                ChatForm target = null;
                // Only a form with id 153 passes itself as the request target; other forms pass
                // null.
                if (form.getId() == 153) {
                    target = form;
                }
                sendRequest(result, target);
            }
            return;
        }
        if (kind == 2) {
            String command = queue.getArg(1);
            if (command != null && this.currentItem != null) {
                int id = this.currentItem.getId();
                this.sendMessage(new StringBuffer("MENU_CMD ").append(command).append(" ").append(String.valueOf(id)).toString());
            }
            return;
        }
        if (kind == 5) {
            // Builds the encoded text followed by the menu argument; the line sent is "OBJ_ACT
            // type id text arg".
            String command = new StringBuffer().append(CommandQueue.encode(text)).append(" ").append(queue.getArg(1)).toString();
            ActiveObject activeObject;
            if (command != null && (activeObject = gameSession.getActiveObject()) != null) {

                this.sendMessage(new StringBuffer("OBJ_ACT ").append(activeObject.getType()).append(" ").append(activeObject.getId()).append(" ").append(command).toString());
            }
        }
    }

    public final void showScreen(int mode) {
        showScreenWithFlag(mode, true);
    }

    /**
     * A true flag opens the screen in the factory and false only shows it; either way the canvas
     * counts as logged in and the idle timer is cleared.
     */
    private void showScreenWithFlag(int mode, boolean flag) {
        if (flag) {
            formFactory.open(mode, true);
        } else {
            formFactory.show(mode);
        }
        loggedIn = true;
        idleSince = 0L;
    }

    /**
     * update is "code count": the count is normalized to a status id, and "<" in the text becomes
     * "< ". Nothing changes when both the id and the text match what is stored. For the player,
     * delayStatus queues currentCode and currentLabel (plus a 1046 entry when lastStatus is above
     * 0) instead of updating currentCode at once.
     */
    private void applyPlayerUpdate(String update, String extra) {
        String[] parts;
        int code = ResourceLoader.parseInt((parts = ResourceLoader.split(update))[0]);
        int count;
        int labelId = ItemNames.normalize(count = ResourceLoader.parseInt(parts[1]));
        BoardCommand command = gameSession.findById(code);
        if (extra != null) {
            extra = ResourceLoader.replace(extra, "<", "< ");
        }
        if (command != null) {
            int current = command.getStatus();
            String currentText = command.getStatusText();
            if (labelId == current && ResourceLoader.textEquals(extra, currentText)) {
                return;
            }
            command.setStatus(labelId);
            command.setStatusText(extra);
            refreshItem(command);
            if (command == gameSession.getPlayer()) {
                if (ClientState.delayStatus) {
                    if (labelId != currentCode) {
                        queueCommand(currentCode, currentLabel);
                        if (lastStatus > 0) {
                            queueCommand(1046, "");
                        }
                    }
                } else {
                    setCurrentCode(labelId, extra);
                }
            }
        }
    }

    private void setCurrentCode(int code, String label) {
        currentCode = code;
        this.currentLabel = label;
        if (label == null || label.length() == 0) {
            this.currentLabel = ItemNames.getName(code);
        }
    }

    /**
     * Each enqueue restarts eventTimeout, so a burst of changes delays the first send until
     * loadInterval after the last one.
     */
    private void queueCommand(int code, String text) {
        pendingCommands.addElement(String.valueOf(code));
        pendingChannels.addElement(text);
        eventTimeout = System.currentTimeMillis();
    }

    /**
     * Adds a status line to the chat only while awaitingOk is set. It skips status 0, any change
     * to or from 1046, empty or blank text, and text the name table treats as the default.
     */
    private void refreshItem(BoardCommand command) {
        if (!awaitingOk) {
            return;
        }
        int status = command.getStatus();
        int previous = command.getPreviousStatus();
        if (status == 0 || status == 1046 || previous == 1046) {
            return;
        }
        String text;
        if ((text = command.getStatusText()) == null || text.trim().length() == 0) {
            return;
        }
        if (ItemNames.isDefault(status, text)) {
            return;
        }
        String formatted = new StringBuffer(" ").append(
                formatText(text, true)).toString();
        chatPanel.addStatus(command.getName(), command.getId(), formatted, ItemNames.getColor(status));
    }

    /**
     * Forced calls always format. Unforced calls format only the first 5 times, then return text
     * unchanged until refreshListing resets the counter.
     */
    private String formatText(String text, boolean force) {
        if (force) {
            return TextFormatter.format(text);
        }
        if (this.errorCount2 >= 5) {
            return text;
        }
        this.errorCount2++;
        return TextFormatter.format(text);
    }

    /**
     * Does nothing while channelState is 0. With remove set, it tags the player and sends REMOVE
     * with the tag id. In both cases it returns home, sets channelState to 0 and deletes the tag
     * locally.
     */
    public final void removeSelected(boolean remove) {
        if (channelState == 0) {
            return;
        }
        if (remove) {
            gameSession.getPlayer().setTag(pageCount, true);
            int code = BoardView.getTagId(pageCount);
            sendMessage(new StringBuffer("REMOVE ").append(String.valueOf(code)).toString());
        }
        showScreen(MessageSender.getHomeScreen());
        channelState = 0;
        gameSession.deleteTag(pageCount);
        gameSession.setChanged(true);
    }

    private void openPrompt(int mode, String text) {
        openTextInput(mode, null, text);
    }

    /**
     * Each mode sets its prompt text, character limit and columns: mode 2 forces the hint "+" with
     * a 30-character limit, mode 12 has no prompt of its own and relies on defaultText, and
     * unknown modes become mode 0. A non-null defaultText replaces the prompt, and setup failures
     * are ignored.
     */
    private void openTextInput(int mode, String defaultText, String hint) {
        resetInput();
        String text = "";
        int maxChars = 200;
        int cols = 0;
        boolean multiline = false;
        String initialMode = null;
        switch (mode) {
            case 2:
                text = Messages.get(Messages.promptPhone);
                maxChars = 30;
                cols = 3;
                hint = "+";
                break;

            case 3:
                text = Messages.get(Messages.promptNick);
                maxChars = 14;
                break;

            case 4:
                text = Messages.get(Messages.promptNumber);
                maxChars = 2;
                cols = 2;
                break;

            case 5:
                text = Messages.get(Messages.promptMessage);
                maxChars = 200;
                multiline = true;
                break;

            case 6:
                text = Messages.get(Messages.promptName);
                maxChars = 16;
                break;

            case 10:
                text = Messages.get(Messages.promptLogin);
                initialMode = "UCB_BASIC_LATIN";
                break;

            case 11:
                text = Messages.get(Messages.promptPrivateMessage);
                maxChars = 200;
                multiline = true;
                break;

            case 12:
                maxChars = 8;
                break;

            case 13:
                text = Messages.get(Messages.promptSearch);
                maxChars = 35;
                break;

            default:
                mode = 0;
                break;
        }
        try {
            if (defaultText != null) {
                text = defaultText;
            }
            initChatScreen();
            chatScreen.setup(text, hint, maxChars, cols);
            chatScreen.setMultiline(multiline);
            if (initialMode != null) {
                chatScreen.setInitialInputMode(initialMode);
            }
            chatScreen.open(this, mode);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Creates a new input screen each time, replacing any earlier one held in chatScreen.
     */
    private static void initChatScreen() {
        chatScreen = new ContextMenu(instance);
        chatScreen.setString("");
    }

    /**
     * Returns to the displayable that was shown before the input screen, then drops the screen;
     * input is reset even if no screen was open.
     */
    public static void closeChatScreen() {
        if (chatScreen != null) {
            showDisplayable(chatScreen.getPrevious());
            chatScreen = null;
        }
        instance.resetInput();
    }


    /**
     * Clears the step and the stored first entry, so any failure restarts the whole flow. With
     * withDetail, the too-short explanation is appended after a <br>.
     */
    private void showFailure(boolean withDetail) {
        closeChatScreen();
        inputStage = 0;
        emptyString = "";
        if (screenState == 5) {
            ClientState.save();
        }

        String text = Messages.get(Messages.passwordFailed);
        if (withDetail) {
            text = new StringBuffer().append(text).append("<br>").append(Messages.get(Messages.passwordTooShort)).toString();
        }

        MessageSender.showInfo(null, text, MessageSender.getHomeScreen());
    }

    private void showSuccess(String text) {
        inputStage = 0;
        emptyString = "";
        ClientState.save();
        MessageSender.showInfo(null, text, MessageSender.getHomeScreen());
    }

    /**
     * Steps come in groups: 1–3 set a password, 10–13 change it, 32–33 remove it, and 20–21 check
     * it before editing. inputStage always holds the next step. New passwords need at least 4
     * characters, so "abc" fails at step 2 or 12. The repeat step must equal emptyString.
     */
    private void handlePasswordStep(String input, int step) {
        if (step == 1) {
            inputStage = 2;
            openTextInput(12, Messages.get(Messages.enterPassword), "");
            return;
        }

        if (step == 2) {
            if (input.length() < 4) {
                // A new password that is too short shows the too-short detail (steps 2 and 12).
                showFailure(true);
                return;
            }
            emptyString = input;
            inputStage = 3;
            openTextInput(12, Messages.get(Messages.repeatPassword), "");
            return;
        }

        if (step == 3) {
            String stored = emptyString;
            String candidate = input;
            if (ResourceLoader.textEquals(input, stored)) {
                ClientState.password = input;
                showSuccess(Messages.get(Messages.passwordSet));
            } else {
                showFailure(false);
            }
            return;
        }

        if (step == 10) {
            inputStage = 11;
            openTextInput(12, Messages.get(Messages.enterOldPassword), "");
            return;
        }

        if (step == 11) {
            String expected = ClientState.password;
            String candidate = input;
            if (ResourceLoader.textEquals(input, expected)) {
                inputStage = 12;
                openTextInput(12, Messages.get(Messages.enterNewPassword), "");
            } else {
                showFailure(false);
            }
            return;
        }

        if (step == 12) {
            if (input.length() < 4) {
                showFailure(true);
                return;
            }
            emptyString = input;
            inputStage = 13;
            openTextInput(12, Messages.get(Messages.repeatPassword), "");
            return;
        }

        if (step == 13) {
            String stored = emptyString;
            String candidate = input;
            if (ResourceLoader.textEquals(input, stored)) {
                ClientState.password = input;
                showSuccess(Messages.get(Messages.passwordChanged));
            } else {
                showFailure(false);
            }
            return;
        }

        if (step == 32) {
            inputStage = 33;
            openTextInput(12, Messages.get(Messages.enterOldPassword), "");
            return;
        }

        if (step == 33) {
            String expected = ClientState.password;
            String candidate = input;
            if (ResourceLoader.textEquals(input, expected)) {
                ClientState.password = "";
                showSuccess(Messages.get(Messages.passwordRemoved));
            } else {
                showFailure(false);
            }
            return;
        }

        if (step == 20) {
            inputStage = 21;
            openTextInput(12, Messages.get(Messages.enterPassword), "");
            return;
        }

        if (step == 21) {
            String expected = ClientState.password;
            String candidate = input;
            if (ResourceLoader.textEquals(input, expected)) {
                // On a correct password, displayMode picks the editor: 0 opens the plain edit
                // form, 1 opens it with the tag, and other values do nothing.
                if (displayMode == 0) {
                    showEditForm();
                    return;
                }
                if (displayMode == 1) {
                    showEditFormWithTag(true);
                }
                return;
            } else {
                showFailure(false);
                // After a wrong password here, navigation also returns to the main menu.
                MessageSender.getNavigator().returnTo(mainMenu);
                return;
            }
        }
    }

    /**
     * Swaps the chat header for a 14-pixel hint line and picks a wide or narrow hint drawer. The
     * offset is half of font 3's height plus the top margin plus 1: with a height of 16 and a
     * margin of 2, that is 11.
     */
    private void showNotice(String text, boolean wide) {
        hintText = text;
        ChatView.setHeaderVisible(false);
        ChatView.setHeaderHeight(14);
        chatPanel.setHeaderText(hintText);
        if (wide) {
            hintDrawer = ChatChannels.createHint(ChatChannels.wideHint);
        } else {
            hintDrawer = ChatChannels.createHint(ChatChannels.narrowHint);
        }
        errorCount = FontLoader.getFontHeight(3) / 2 + ChatView.getTopMargin() + 1;
        inputStartTime = System.currentTimeMillis();
    }

    /**
     * Restores the header and shows the session title again; it does nothing when no hint is
     * shown.
     */
    private void clearHintText() {
        if (hintText == null) {
            return;
        }
        hintText = null;
        hintDrawer = null;
        ChatView.setHeaderVisible(true);
        ChatView.setHeaderHeight(0);
        chatPanel.setHeaderText(gameSession.getTitle());
    }

    private void refreshNamedItem(String name, int code) {
        BoardCommand command;
        if ((command = gameSession.findUnit(name, code)) != null) {
            formSwitcher.mark(command, 3);
        }
    }

    /**
     * Stops at the first entry of the given type that equals currentItem and clears it; otherwise
     * nothing changes.
     */
    private void refreshItemsOfType(int type) {
        Vector vector;
        if ((vector = gameSession.getByType(type)).isEmpty()) {
            return;
        }
        for (int idx = 0; idx < vector.size(); idx++) {
            if (vector.elementAt(idx) == currentItem) {
                clearCurrentItem(currentItem);
                return;
            }

        }
    }


    /**
     * args[0] is the actor, args[1] the target name or "PRISON", args[2] the numbers and args[3]
     * an optional comment. For a normal target, parts[0] is the id, parts[1] the count and the
     * coordinates start at parts[2]. For PRISON the player is the target, parts[0] is the count
     * and the coordinates start at parts[1]. Malformed input is ignored by the catch.
     */
    private void handleUnitUpdate(String[] args) {
        try {
            String name = args[1];
            String prisonTag = "PRISON";
            String owner = name;
            boolean prison = ResourceLoader.textEquals(name, prisonTag);
            String[] parts = ResourceLoader.split(args[2]);
            String ownerName = args[0];
            String extraText = args[3];
            int code;
            BoardCommand command;
            if (!prison) {
                String idText;
                code = ResourceLoader.parseInt(idText = parts[0]);
                command = gameSession.findById(code);
            } else {
                code = gameSession.getPlayer().getId();
                command = gameSession.getPlayer();
            }
            int count;
            int index;
            if (!prison) {
                String countText;
                count = ResourceLoader.parseInt(countText = parts[1]);
                index = 2;
            } else {
                String countText;
                count = ResourceLoader.parseInt(countText = parts[0]);
                index = 1;
            }

            // Matching the value given to setOwnerId in startSession ends the session. The input
            // screen closes unless the browser host is busy, state is reset, the connection drops
            // to state 0 and the end screen is shown (-100 normal, -101 prison).
            if (code == getSelectedTagCount()) {
                if (!browserLauncher.isBusy()) {
                    closeChatScreen();
                }

                String message;
                if (extraText != null && !extraText.trim().equals("")) {
                    message = new StringBuffer().append(ownerName).append(" ").append(Messages.get(Messages.selfActionWithComment + count)).append(": ").append(extraText).toString();
                } else {
                    message = new StringBuffer().append(ownerName).append(" ").append(Messages.get(Messages.selfAction + count)).toString();
                }

                MessageSender.showMessage(message, MessageSender.getHomeScreen(), false);
                resetState();
                connection.setState(0);
                finished = true;
                if (!prison) {
                    MessageSender.showEndScreen(-100);
                } else {
                    MessageSender.showEndScreen(-101);
                }
                screenState = 3;

            } else if (command != null) {
                int slot1 = -1;
                int slot2 = -1;
                int slot3 = -1;
                // Coordinates are read only when at least three fields follow the start index; for
                // "42 1 3 4 5" that gives 3, 4 and 5, and shorter lines leave all three at -1.
                if (parts.length > index + 2) {
                    slot1 = ResourceLoader.parseCoord(parts[index]);
                    slot2 = ResourceLoader.parseCoord(parts[index + 1]);
                    slot3 = ResourceLoader.parseCoord(parts[index + 2]);
                }

                command.setPosition(slot1, slot2, slot3, -1);
                if (!prison) {
                    gameSession.setUnitState(command, 2);
                } else {
                    gameSession.setUnitState(command, 3);
                }

                // The message key is offset by count, so each count selects its own phrasing.
                String message = new StringBuffer("** ").append(ownerName).append(" ").append(Messages.get(Messages.otherAction + count)).append(" ").append(
                        command.getName()).toString();
                if (extraText != null && !extraText.trim().equals("")) {
                    message = new StringBuffer().append(message).append(" (").append(extraText).append(")").toString();
                }
                postNotice(message, 2, -1);
                formSwitcher.mark(command, 2);
                clearCurrentItem(command);
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Marks every entry owned by the name with state 3 and lets formatText format unforced text
     * again.
     */
    private void refreshListing(String name) {
        Vector vector = gameSession.getByOwner(name);
        for (int idx = 0; idx < vector.size(); idx++) {
            BoardCommand command = (BoardCommand) vector.elementAt(idx);
            formSwitcher.mark(command, 3);
        }
        this.errorCount2 = 0;
    }

    /**
     * Only the sign matters: negative scrolls up, positive scrolls down, and 0 does nothing.
     */
    private static void handleScroll(int direction) {
        if (direction == 0) {
            return;
        }
        if (direction < 0) {
            gameSession.scrollUp();
        } else if (direction > 0) {
            gameSession.scrollDown();
        }
    }

    /**
     * The editor always opens at the fixed offset (120, 100), and its layer is set only after
     * open.
     */
    public final void showTextEditor(String text, int columns, int rows, boolean editable, boolean scrollable, boolean wrapped) {
        browserPanel.setText(text);
        browserPanel.setEditable(editable);
        browserPanel.setScrollable(scrollable);
        browserPanel.setWrapped(wrapped);
        browserPanel.setSize(columns, rows, true);
        browserPanel.setOffset(120, 100);
        browserPanel.layout();
        browserPanel.open();
        browserLauncher.setLayer(2);
    }

}
