package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.AddonManager;
import unnamed.ConnectionManager;
import unnamed.DialogCallback;
import unnamed.DialogScreen;
import unnamed.ErrorInfo;
import unnamed.Form;
import unnamed.FormScreen;
import unnamed.ListEntry;
import unnamed.MenuBuilder;
import unnamed.Message;
import unnamed.ObjectRegistry;
import unnamed.Panel;
import unnamed.ResourceLoader;
import unnamed.ServerSession;
import unnamed.ScreenListener;
import unnamed.ScreenManager2;
import unnamed.SoundPlayer;
import unnamed.FontManager;
import unnamed.Sprite;
import unnamed.StatusTable;
import unnamed.TextCodec;
import unnamed.Theme;
import unnamed.Resources2;
import unnamed.ViewBounds;
import unnamed.ViewSelector;
import unnamed.BrowserForm2;
import unnamed.WorldObject;

public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {

    public static int mode;
    private static int counter;

    private int frameCount;

    public static int screenWidth;

    public static int screenHeight;
    public static String authToken;
    private String host;
    private String channelName;
    private String authKey;
    private static String defaultHost;
    public static String clientVersion;

    private boolean connected;

    private static long elapsedTime;
    public static long gameTimeMillis;

    private static long baseTime;


    private static Log midlet;
    public static Display instance;
    private static FakeDisplay display;
    public boolean running;

    private boolean canvasActive;

    private long idleSince;
    private long longPressMillis = 500L;
    private long gcIntervalMillis = 3000L;

    private long idleStart;

    private static ServerSession logWriter;
    private boolean dirty;
    public static boolean active;
    private Image logoImage;
    private int chatMode;

    private static ObjectRegistry chatManager;
    private boolean awaitingInput;

    private int errorCode;
    private String lastCommandText;
    private int cursorIndex2;
    private int itemWidth;

    public int screenState;
    private String[] lastTokens;
    private static Form commandBar;
    public static String appTitle;

    private static DialogScreen contentView;

    public static int canvasX;

    public static int canvasY;

    public FormScreen mainMenu;
    private FormScreen chatMenu;
    private FormScreen channelMenuItem;
    private MenuBuilder menuBuilder;

    private FormScreen channelScreen;
    private ViewBounds cancelButton;
    public static ViewSelector displayListener;
    public static Theme chatView;
    private static Theme alternateView;
    public static SoundPlayer chatDisplay;
    private boolean hasChangedFlag;


    private ControlKeyHandler keyHandler;
    private ControlKeyHandler endJingle;

    public static ConnectionManager connection;
    private int activeIndex = -1;
    private int idleTimeoutMs = 60000;
    private BrowserForm2 browserForm;
    private Message currentCommand;

    private final Vector defaultItems = new Vector();

    private Vector activeItems;

    private int hashState;


    private int checksum;

    private int bytesSent;


    /**
     * Number of counted lines between checksum lines; must be nonzero.
     */
    private int accessLevel = 1;

    private int cursorIndex;

    private boolean autoHideMenu;

    private int confirmMode = 0;


    private int editStep;

    private long lastEmoTime;
    /**
     * Minimum gap after lastEmoTime before a queued status is sent.
     */
    private long minReplyGapMs = 3000L;

    private int loopCount;

    private int maxChars = 10;

    private long lastPongTime;
    /**
     * Minimum gap after lastPongTime before a queued status is sent.
     */
    private long pongTimeout = 5000L;

    /**
     * Status codes waiting to be sent, kept as strings; pendingParams holds the matching texts at
     * the same index.
     */
    private Vector chatLog = new Vector();

    private Vector pendingParams = new Vector();

    private int dragOffset;
    private String lastCmdText;
    private int promptStep;

    private String pendingInput = "";
    private long lastCommandTime;
    private String joinedChannel;

    private int cursorColumn;

    private Sprite iconDrawer;
    private boolean channelOpen;

    private void startSession() {
        try {
            chatManager.reset();
            autoHideMenu = false;
            awaitingInput = true;
            ScreenManager2.init();
            if (ScreenManager2.isEnabled()) {
                chatView.setMode(6);
            }

            chatManager.setOwnerId(getTimeoutLimit());
            chatManager.init();
            chatMode = 0;
            chatDisplay.reset();
            chatDisplay.applyStyle(Settings.style);
            SoundPlayer.applyTheme(Settings.theme);
            chatDisplay.applyOptions(Settings.getOptions());
            // Marks the session as started for the rest of the canvas.
            screenState = 1;
            active = true;
            if (ScreenManager2.isEnabled()) {
                startThread();
            }
            updateMenuButton();
        } catch (Exception e) {
        }

        System.currentTimeMillis();
        // Queued after the try block, so the tips line is sent even when a setup step above
        // throws.
        queueLine("TIPS " + Settings.tips);
    }

    private void captureLastCommand() {
        ErrorInfo info;
        int status;
        // Codes 1046 and 1032 are never remembered, so the earlier remembered status survives
        // them.
        if (Settings.rememberStatus && (info = chatManager.getSelf()) != null && (status = info.getStatus()) != 1046 && status != 1032) {
            errorCode = status;
            lastCommandText = info.getStatusText();
        }
    }

    private void clearState() {
        // Remembers the status before the chat state below is cleared.
        captureLastCommand();
        hasChangedFlag = false;
        chatManager.clear();
        awaitingInput = false;
        menuBuilder.clear();
        chatDisplay.clearAll();
        Resources2.release();
        ErrorInfo.resetAll();
        ResourceLoader.reset();
        dragOffset = 0;
        lastCmdText = null;
        active = false;
    }

    private void processPendingCommands() {
        chatDisplay.tick();
        // Counts as visible only when the canvas is shown and the connection screen does not cover
        // it.
        boolean visible = !connection.isCovered() && isShown();
        chatManager.tick(visible);
        Vector vector;
        if (!(vector = ObjectRegistry.pollUpdated()).isEmpty()) {
            for (int i = 0; i < vector.size(); i++) {
                menuBuilder.refresh((ErrorInfo) vector.elementAt(i), 2);
            }
        }

        menuBuilder.flush();
        // queued status changes go out one at a time, once both delays have passed
        if (Settings.delayStatus && lastPongTime > 0L) {
            // Both gaps are measured from now: something queued at t=0 goes out no earlier than
            // t=5000 with the default pongTimeout, and also no earlier than 3000 ms after
            // lastEmoTime.
            if (System.currentTimeMillis() - lastEmoTime >= minReplyGapMs && System.currentTimeMillis() - lastPongTime >= pongTimeout) {
                // chatLog and pendingParams are parallel queues, so element 0 of each belongs to
                // the same entry and both must be removed together.
                int code = Painter.parseInt((String) chatLog.firstElement());
                String text = (String) pendingParams.firstElement();
                chatLog.removeElementAt(0);
                pendingParams.removeElementAt(0);
                chatManager.getSelf().setStatus(code);
                chatManager.getSelf().setStatusText(text);
                String params = null;
                // Only code 1046 is sent with a parameter ("1"); every other code sends null.
                if (code == 1046) {
                    params = "1";
                }
                sendStatus(code, params, text);
                captureLastCommand();
                // lastPongTime doubles as the "queue not empty" mark; restarting it when entries
                // remain makes each later entry wait its own full gap.
                lastPongTime = 0L;
                if (chatLog.size() > 0) {
                    lastPongTime = System.currentTimeMillis();
                }
            }
            return;
        }
    }

    private void updateMenuButton() {
        // Returns early when called before the chat manager exists.
        if (chatManager == null) {
            return;
        }
        // A 30 by 30 button on the right edge, 11 pixels above the bar; a width of 240 puts it at
        // x 210.
        int x = screenWidth - 30;
        int y = chatManager.getBarY() - 11;
        cancelButton.setBounds(x, y, 30, 30);
    }

    private void handleServerCommand(String[] ss) {
        // ss[2] carries "code level text count" and ss[3] the entry name; text and count are read
        // only when level is nonzero.
        String s1 = ss[2];
        String[] parts = Painter.split(s1);
        String s2 = parts[0];
        int code = Painter.parseInt(s2);
        int level;
        // Level 0 removes the entry, so the synthetic "-100 0" from handleMenuAction removes entry
        // -100.
        if ((level = Painter.parseInt(s2 = parts[1])) == 0) {
            channelScreen.removeEntry(String.valueOf(code));
        } else {
            String s3 = parts[2];
            int type = Painter.parseInt(s2 = parts[3]);
            String s4 = ss[3];
            ListEntry item;
            // An existing entry is updated in place rather than added twice for the same code.
            if ((item = channelScreen.findEntry(code)) == null) {
                item = channelScreen.addEntry(s4, code, level);
            }
            item.setCount(type);
            item.setText(s3);
            channelScreen.relayout();
            signalAlert(code);
        }
        updateMenuButton();
    }

    private void restoreView() {
        int state;
        // With no entries nothing is shown, and a single entry is acted on directly without
        // showing the list.
        if ((state = channelScreen.getEntryCount()) == 0) {
            return;
        }
        if (state == 1) {
            handleMenuAction(channelScreen.getFirstId());
            return;
        }
        channelScreen.scrollToTop();
        ScreenManager2.show(channelScreen);
    }

    private void handleMenuAction(int action) {
        ScreenManager2.hide(channelScreen);
        if (action == -100) {
            connection.reset();
            connection.refresh();
            // Reuses the server path with level 0 so the entry is removed and the menu button
            // repositioned as for a real message.
            handleServerCommand(new String[]{"", "", "-100 0", ""});
            return;
        }
        ListEntry item;
        showChatPrompt((item = channelScreen.getSelected()).getName(), (Panel) null);
    }

    private void signalAlert(int code) {

        if (!running) {
            return;
        }

        boolean flag = false;
        // Sound plays only when enabled, and then either always or when the canvas is hidden or
        // covered.
        if (Settings.soundEnabled && (Settings.soundAlways || !isShown() || connection.isCovered())) {
            flag = true;
        }

        // Code 0 is the mention alert from addChatMessage; it vibrates only when vibrateOnMention
        // is set.
        if (code == 0) {
            if (flag) {
                keyHandler.play();
            }
            if (!Settings.vibrateOnMention) {
                return;
            }
        } else {
            if (flag) {
                endJingle.play();
            }
            // vibrateMode 0 never vibrates, 1 vibrates only for code 1, and any other value
            // vibrates for every nonzero code.
            if (Settings.vibrateMode == 0) {
                return;
            }
            if (Settings.vibrateMode == 1 && code != 1) {
                return;
            }
        }
        display.vibrate(1000);
    }

    private void addChatMessage(String channel, int statusCode, String pseudo, int type, int color) {
        if (chatManager.getSelf() == null) {
            return;
        }
        int i = -1;
        // Type 4 lines are never highlighted; a type 2 line starting with "* " and the own name is
        // an own action and raises no alert.
        if (type != 4 && pseudo != null) {
            String nick = chatManager.getSelf().getName();
            if (type == 2 && pseudo.startsWith("* " + nick)) {
                if (Settings.highlightSelf) {
                    i = Resources2.selfActionColor;
                }
            } else if (pseudo.indexOf(nick) >= 0) {
                i = Resources2.mentionColor;
                signalAlert(0);
            }
        }

        // An explicit color from the caller (anything but -1) wins over the highlight color.
        if (i != -1 && color == -1) {
            color = i;
        }
        chatDisplay.addLine(channel, statusCode, pseudo, type, color);
        if (channel != null) {
            menuBuilder.refresh(chatManager.findByName(channel), 3);
        }
    }

    private void addSystemMessage(String text, int color) {
        addChatMessage(null, -1, text, 1, color);
    }

    private void postMessage(String s1, int i, String s2, int i1) {
        addChatMessage(s1, i, s2, 5, i1);
    }

    private void postStatus(String text, int type, int color) {
        addChatMessage(null, -1, text, type, color);
    }

    public final void queueLine(String line) {
        // When the writer is closed the line is dropped and does not advance bytesSent,
        // cursorIndex or the checksum.
        if (!logWriter.isOpen()) {
            return;
        }
        logWriter.write(line);
        // every line except the checksum lines themselves feeds the rolling checksum
        if (!line.startsWith("ct ")) {
            byte[] bs = TextCodec.encode(line);
            bytesSent += bs.length;
            cursorIndex++;
            // accessLevel is the divisor here, so with the default of 1 every counted line is
            // followed by a "ct" line; a value of 0 would throw ArithmeticException.
            if (cursorIndex % accessLevel == 0) {
                if (hashState == 0) {
                    hashState = checksum;
                }
                // << binds tighter than ^, and Java uses only the low five bits of an int shift
                // count, so bytesSent 33 shifts checksum left by 1.
                hashState = Painter.mix(hashState, cursorIndex) ^ checksum << bytesSent;
                // The nested call does not recurse further because lines starting with "ct " skip
                // this block, and it writes the checksum line right after the line it covers.
                queueLine("ct " + String.valueOf(hashState));
            }
        }
        logWriter.flush();
    }

    private void restoreScreenState() {
        ScreenManager2.closeAll();
        disconnect();
        ResourceLoader.flush();
        chatMode = 2;
    }

    public static void showDialog(String title, String body, Image icon, Object action) {
        int w = canvasX;
        int h = canvasY;
        // The dialog is capped at 320 by 400, so a 480 by 800 canvas gives 320 by 400.
        if (w > 320) {
            w = 320;
        }
        if (h > 400) {
            h = 400;
        }
        contentView.setContent(title, body, icon, w, h);
        // The tag is read back in handleDialogResult when the dialog closes.
        contentView.setTag(action);
        ScreenManager2.push(contentView);
        connection.addCommand("OK", contentView.getScreen());
    }

    private static void handleDialogResult(Panel temporaryScreen) {
        ScreenManager2.hide(temporaryScreen);
        Object o;
        // A tag that is not a DialogCallback just closes the dialog.
        if ((o = contentView.getTag()) != null && o instanceof DialogCallback) {
            ((DialogCallback) o).onResult(contentView.getResult());
            connection.refresh();
        }
    }

    private void handleMenuItem(FormScreen screen, String action) {
        ScreenManager2.dismiss(screen, false);
        Listener listener;
        if ((listener = screen.getAction()) == null) {
            return;
        }
        int type = listener.getType();
        // The chat and channel menus start again from the default item list.
        if (screen == chatMenu || screen == channelMenuItem) {
            activeItems = defaultItems;
        }
        if (type == 0) {
            String s1 = listener.getTitle();

            FormScreen screen2;
            Listener.fill(screen2 = createTitledForm(s1), listener.getData(), action, activeItems, false);
            if (Log.fnIsVersionKCell()) {
                screen2.removeEntry("#147");
                screen2.removeEntry("#129");
            }
            screen2.relayout();
            screen2.scrollToTop();
            ScreenManager2.showOver(screen2, screen);
            return;
        }
        if (type == 1) {
            String s1;
            if ((s1 = Listener.buildCommand(listener.getData(), listener.getParam(1), activeItems)) != null) {
                FormScreen screen2 = null;
                // Only screen 153 is handed on to the prompt; others pass null.
                if (screen.getId() == 153) {
                    screen2 = screen;
                }
                showChatPrompt(s1, screen2);
            }
            return;
        }
        if (type == 2) {
            String s1 = listener.getParam(1);
            // Needs a current command, whose id is sent with the parameter.
            if (s1 != null && currentCommand != null) {
                int b = currentCommand.getId();
                queueLine("MENU_CMD " + s1 + " " + String.valueOf(b));
            }
        } else if (type == 5) {
            String s1 = Listener.normalize(action) + " " + listener.getParam(1);
            WorldObject item;
            if (s1 != null && (item = chatManager.getSelectedObject()) != null) {
                queueLine("OBJ_ACT " + item.getType() + " " + item.getId() + " " + s1);
            }
        }
    }

    public final void setScreenMode(int i) {
        moveCursor(i, true);
    }

    private void moveCursor(int i, boolean flag) {
        // true shows view i, false only selects it; either way the canvas is marked dirty.
        if (flag) {
            displayListener.show(i, true);
        } else {
            displayListener.select(i);
        }
        dirty = true;
        idleSince = 0L;
    }

    private void applyCommandUpdate(String channelStateInfos, String users) {
        String[] ss;
        int code = Painter.parseInt((ss = Painter.split(channelStateInfos))[0]);
        int level;
        int stateCode = StatusTable.fromServer(level = Painter.parseInt(ss[1]));
        ErrorInfo info = chatManager.findById(code);
        if (users != null) {
            // A space is added after every "<" in the status text before it is compared and
            // stored.
            users = Painter.replace(users, "<", "< ");
        }

        if (info != null) {
            int status = info.getStatus();
            String s2 = info.getStatusText();
            // An update with the same status and text changes nothing and is not shown again.
            if (stateCode == status && Painter.equal(users, s2)) {
                return;
            }
            info.setStatus(stateCode);
            info.setStatusText(users);
            refreshChatItem(info);
            if (info == chatManager.getSelf()) {
                // With delayed status the remembered status is queued for resending instead of
                // being overwritten.
                if (Settings.delayStatus) {
                    if (stateCode != dragOffset) {
                        queueCommand(dragOffset, lastCmdText);
                        if (activeIndex > 0) {
                            queueCommand(1046, "");
                            return;
                        }
                    }
                } else {
                    setLastCommand(stateCode, users);
                }
            }
        }
    }

    private void setLastCommand(int i, String text) {
        dragOffset = i;
        lastCmdText = text;
        // A null or empty text is replaced with the default text for the status.
        if (text == null || text.length() == 0) {
            lastCmdText = StatusTable.getText(i);
        }
    }

    private void queueCommand(int i, String s) {
        chatLog.addElement(String.valueOf(i));
        pendingParams.addElement(s);
        lastPongTime = System.currentTimeMillis();
    }

    private void refreshChatItem(ErrorInfo info) {
        if (!hasChangedFlag) {
            return;
        }
        int status = info.getStatus();
        int previousStatus = info.getPreviousStatus();
        // Status 0 and any change into or out of 1046 are not shown; neither is a blank text or
        // the default text of the status.
        if (status == 0 || status == 1046 || previousStatus == 1046) {
            return;
        }
        String s;
        if ((s = info.getStatusText()) != null && s.trim().length() != 0) {
            if (!StatusTable.isDefaultText(status, s)) {
                String s1 = " " + wrapText(s, true);
                chatDisplay.addStatusLine(info.getName(), info.getId(), s1, StatusTable.getColor(status));
            }
            return;
        }
    }

    private String wrapText(String s, boolean flag) {
        if (flag) {
            return AddonManager.format(s);
        }
        // Without the flag only the first five texts since the last refreshMatching are formatted;
        // later ones are returned as they are.
        if (cursorIndex2 >= 5) {
            return s;
        }
        cursorIndex2++;
        return AddonManager.format(s);
    }

    public final void removeSelected(boolean examine) {
        // Does nothing when chatMode is 0.
        if (chatMode == 0) {
            return;
        }
        // Only with examine is the item also removed from self and a REMOVE sent, using the server
        // id mapped from itemWidth.
        if (examine) {
            chatManager.getSelf().removeItem(itemWidth, true);
            int serverId = ObjectRegistry.toServerId(itemWidth);
            queueLine("REMOVE " + String.valueOf(serverId));
        }
        showChatScreen(ScreenManager2.getCurrent());
        chatMode = 0;
        chatManager.remove(itemWidth);
        chatManager.refreshAll(true);
    }

    private void promptInput(int code, String text) {
        openInputBox(code, null, text);
    }

    /**
     * mode picks the prompt, the maximum length (third argument of setup) and the fourth argument;
     * an unknown mode falls back to 0 with the defaults of 200 and 0.
     */
    private void openInputBox(int mode, String email, String role) {
        clearInputState();
        String s2 = "";
        int i1 = 200;
        int i2 = 0;
        boolean flag = false;
        String s1 = null;
        switch (mode) {
            case 2:
                s2 = Strings.get(Strings.PROMPT_PHONE);
                i1 = 30;
                i2 = 3;
                // The phone prompt always starts with "+", whatever role the caller passed.
                role = "+";
                break;
            case 3:
                s2 = Strings.get(Strings.PROMPT_SHORT);
                i1 = 14;
                break;
            case 4:
                s2 = Strings.get(Strings.PROMPT_NUMBER);
                i1 = 2;
                i2 = 2;
                break;
            case 5:
                s2 = Strings.get(Strings.PROMPT_MESSAGE);
                i1 = 200;
                flag = true;
                break;
            case 6:
                s2 = Strings.get(Strings.PROMPT_NAME);
                i1 = 16;
                break;
            case 10:
                s2 = Strings.get(Strings.PROMPT_LATIN);
                s1 = "UCB_BASIC_LATIN";
                break;
            case 11:
                s2 = Strings.get(Strings.PROMPT_LONG_TEXT);
                i1 = 200;
                flag = true;
                break;
            // The password mode has no prompt of its own, so callers pass the text as the second
            // argument.
            case 12:
                i1 = 8;
                break;
            case 13:
                s2 = Strings.get(Strings.PROMPT_TEXT);
                i1 = 35;
                break;
            default:
                mode = 0;
                break;
        }
        try {
            // A non-null second argument replaces the prompt chosen above.
            if (email != null) {
                s2 = email;
            }
            createTextBox();
            commandBar.setup(s2, role, i1, i2);
            commandBar.setMultiline(flag);
            if (s1 != null) {
                commandBar.setInitialInputMode(s1);
            }
            commandBar.show(this, mode);
            return;
        } catch (Exception e) {
        }
    }

    private static void createTextBox() {
        // A new box is built each time rather than reused.
        commandBar = new Form(instance);
        commandBar.setString("");
    }

    public static void closeTextBox() {
        if (commandBar != null) {
            // Returns to the screen the box was opened from; input state is cleared even when no
            // box was open.
            showChatScreen(commandBar.getReturnScreen());
            commandBar = null;
        }
        instance.clearInputState();
    }

    private void promptRetry(boolean flag) {
        closeTextBox();
        promptStep = 0;
        pendingInput = "";
        // Settings are saved here only when screenState is 5.
        if (screenState == 5) {
            Settings.save();
        }
        String s = Strings.get(Strings.PASSWORD_ERROR);
        // Only the first new password in step 2 adds the "too short" line.
        if (flag) {
            s = s + "<br>" + Strings.get(Strings.PASSWORD_TOO_SHORT);
        }
        ScreenManager2.showMessage(null, s, ScreenManager2.getCurrent());
    }

    private void showFinalNotice(String text) {
        promptStep = 0;
        pendingInput = "";
        Settings.save();
        ScreenManager2.showMessage(null, text, ScreenManager2.getCurrent());
    }

    // steps of the password dialogs; promptStep holds the step that the next input belongs to
    private void handlePromptStep(String input, int step) {
        // Set runs 1, 2, 3; change runs 10 to 13; remove runs 32, 33; the gate runs 20, 21.
        if (step == 1) {
            promptStep = 2;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD), "");
            return;
        } else if (step == 2) {
            // Passwords need at least four characters, so "abc" is refused.
            if (input.length() < 4) {
                promptRetry(true);
                return;
            }
            pendingInput = input;
            promptStep = 3;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CONFIRM), "");
            return;
        } else if (step == 3) {
            String s1 = pendingInput;
            String s3 = input;
            if (Painter.equal(input, s1)) {
                Settings.password = input;
                showFinalNotice(Strings.get(Strings.PASSWORD_SET));
                return;
            }
            promptRetry(false);
            return;
        } else if (step == 10) {
            promptStep = 11;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CURRENT), "");
            return;
        } else if (step == 11) {
            String s1 = Settings.password;
            String s3 = input;
            if (!Painter.equal(input, s1)) {
                promptRetry(false);
                return;
            }
            promptStep = 12;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_NEW), "");
            return;
        } else if (step == 12) {
            if (input.length() < 4) {
                promptRetry(false);
                return;
            }
            pendingInput = input;
            promptStep = 13;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CONFIRM), "");
            return;
        } else if (step == 13) {
            String s1 = pendingInput;
            String s3 = input;
            if (Painter.equal(input, s1)) {
                Settings.password = input;
                showFinalNotice(Strings.get(Strings.PASSWORD_CHANGED));
                return;
            }
            promptRetry(false);
            return;
        } else if (step == 32) {
            promptStep = 33;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CURRENT), "");
            return;
        } else if (step == 33) {
            String s1 = Settings.password;
            String s3 = input;
            if (Painter.equal(input, s1)) {
                Settings.password = "";
                showFinalNotice(Strings.get(Strings.PASSWORD_REMOVED));
                return;
            }
            promptRetry(false);
            return;
        } else if (step == 20) {
            promptStep = 21;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD), "");
            return;
        } else if (step == 21) {
            String s1 = Settings.password;
            String s3 = input;
            if (Painter.equal(input, s1)) {
                // confirmMode 0 opens registration after the gate and 1 connects.
                if (confirmMode == 0) {
                    showRegistrationForm();
                    return;
                } else if (confirmMode == 1) {
                    setConnected(true);
                    return;
                }
            } else {
                promptRetry(false);
                ScreenManager2.getNavigator().showScreen(mainMenu);
                return;
            }
        }
    }

    private void showOverlay(String channel, boolean isChannel) {
        joinedChannel = channel;
        SoundPlayer.setTitleVisible(false);
        SoundPlayer.setTopMargin(14);
        chatDisplay.setTitle(joinedChannel);
        if (isChannel) {
            iconDrawer = Resources2.getSprite(Resources2.CHANNEL_ICON);
        } else {
            iconDrawer = Resources2.getSprite(Resources2.USER_ICON);
        }
        // Centres on a font-3 line below the header, e.g. font height 12 and header height 20 give
        // 27.
        cursorColumn = FontManager.getHeight(3) / 2 + SoundPlayer.getHeaderHeight() + 1;
        lastCommandTime = System.currentTimeMillis();
    }

    private void hideOverlay() {
        // Does nothing when no overlay is shown, so it can be called more than once.
        if (joinedChannel == null) {
            return;
        }
        joinedChannel = null;
        iconDrawer = null;
        SoundPlayer.setTitleVisible(true);
        SoundPlayer.setTopMargin(0);
        chatDisplay.setTitle(chatManager.getTitle());
    }

    private void connectTo(String s1, int i) {
        ErrorInfo info;
        if ((info = chatManager.add(s1, i)) != null) {
            menuBuilder.refresh(info, 3);
        }
    }

    private void selectMenuItem(int i) {
        Vector vector;
        if ((vector = chatManager.getItems(i)).isEmpty()) {
            return;
        }
        for (int i1 = 0; i1 < vector.size(); i1++) {
            // Dispatches only when the current command is one of the items for i, compared by
            // identity.
            if (vector.elementAt(i1) == currentCommand) {
                handleDispatch(currentCommand);
                return;
            }
        }
    }

    private void handleDuelCommand(String[] params) {
        try {
            String s1 = params[1];
            String s2 = "PRISON";
            boolean includesPrison = Painter.equal(s1, s2);
            // params[0] is the initiator, params[1] the kind, params[2] the fields and params[3]
            // the optional reason.
            String[] parts = Painter.split(params[2]);
            String pseudoInitiator = params[0];
            String pseudoReceiver = params[3];
            int code;
            ErrorInfo info;
            // For "PRISON" the target is always self and parts[0] is the level; otherwise parts[0]
            // is the target id and parts[1] the level.
            if (!includesPrison) {
                code = Painter.parseInt(s2 = parts[0]);
                info = chatManager.findById(code);
            } else {
                code = chatManager.getSelf().getId();
                info = chatManager.getSelf();
            }
            int level;
            int slot;
            if (!includesPrison) {
                level = Painter.parseInt(s2 = parts[1]);
                slot = 2;
            } else {
                level = Painter.parseInt(s2 = parts[0]);
                slot = 1;
            }
            // The owner id set in startSession comes from the same getTimeoutLimit(), so this
            // branch is the event aimed at the user.
            if (code == getTimeoutLimit()) {
                if (!connection.isBusy()) {
                    closeTextBox();
                }

                String s4;
                if (pseudoReceiver != null && !pseudoReceiver.trim().equals("")) {
                    s4 = pseudoInitiator + " " + Strings.get(Strings.SELF_EVENT_REASON + level) + ": " + pseudoReceiver;
                } else {
                    s4 = pseudoInitiator + " " + Strings.get(Strings.SELF_EVENT + level);
                }
                ScreenManager2.showAlert(s4, ScreenManager2.getCurrent(), false);
                clearState();
                logWriter.close(0);
                channelOpen = true;
                if (!includesPrison) {
                    // -100 ends a normal event, -101 a "PRISON" one.
                    ScreenManager2.finish(-100);
                } else {
                    ScreenManager2.finish(-101);
                }
                screenState = 3;
                return;
            } else if (info != null) {
                int i1 = -1;
                int i2 = -1;
                int i3 = -1;


                // The location is set only when all three fields follow the level, e.g. at least
                // five parts for a non-"PRISON" event; otherwise all three stay -1.
                if (parts.length > slot + 2) {
                    i1 = Painter.toInt(parts[slot]);
                    i2 = Painter.toInt(parts[slot + 1]);
                    i3 = Painter.toInt(parts[slot + 2]);
                }
                info.setLocation(i1, i2, i3, -1);
                if (!includesPrison) {
                    chatManager.updateUser(info, 2);
                } else {
                    chatManager.updateUser(info, 3);
                }
                String s3 = "** " + pseudoInitiator + " " + Strings.get(Strings.USER_EVENT + level) + " " + info.getName();
                if (pseudoReceiver != null && !pseudoReceiver.trim().equals("")) {
                    s3 = s3 + " (" + pseudoReceiver + ")";
                }
                postStatus(s3, 2, -1);
                menuBuilder.refresh(info, 2);
                handleItemAction(info);
            }
        } catch (Exception e) {
        }
    }

    private void refreshMatching(String s1) {
        Vector vector = chatManager.findAll(s1);
        for (int i = 0; i < vector.size(); i++) {
            ErrorInfo info = (ErrorInfo) vector.elementAt(i);
            menuBuilder.refresh(info, 3);
        }
        // Restarts the count of texts that wrapText formats.
        cursorIndex2 = 0;
    }

    private static void handleScroll(int delta) {
        if (delta == 0) {
            return;
        }
        // Only the sign is used; one call scrolls by one step whatever the magnitude.
        if (delta < 0) {
            chatManager.scrollUp();
            return;
        }
        if (delta > 0) {
            chatManager.scrollDown();
        }
    }

    public final void showForm(String formDefinition, int skipCount, int itemCount, boolean showHeader, boolean showFooter, boolean expectItems) {
        browserForm.load(formDefinition);
        browserForm.setShowHeader(showHeader);
        browserForm.setShowFooter(showFooter);
        browserForm.setExpectItems(expectItems);
        // skipCount and itemCount are passed as the range to show.
        browserForm.setRange(skipCount, itemCount, true);
        // The form is always sized 120 by 100, whatever the screen size.
        browserForm.setSize(120, 100);
        browserForm.layout();
        browserForm.show();
        connection.setState(2);
    }

}
