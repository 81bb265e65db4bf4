/*
 * Acts as the main chat canvas. It turns the results of text-input forms into server commands or
 * screen changes, and it records key presses for idle tracking and command triggering. It also
 * builds a scrambled string from appVersion. Form results enter through handleCommand, which
 * dispatches on a tag, while key callbacks feed the shared EventBus keyState and PointerHandler
 * commandRouter. Nearly all state is static and shared: staticClinitSuperClone creates the helpers
 * and starting values, and staticSuperCleaningRoutine clears them, so the setup routine must run
 * before any input handling that uses keyState, commandRouter or audioManager.
 */
package galaxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.Viewport;
import unnamed.ChatManager;
import unnamed.Connection;
import unnamed.TextUtil;
import unnamed.CameraView;
import unnamed.DrawUtils;
import unnamed.SplashScreen;
import unnamed.ScrollBar2;
import unnamed.Navigator;
import unnamed.EventBus;
import unnamed.PointerHandler;
import unnamed.OptionsStore;
import unnamed.Rect;
import unnamed.CharScrambler;
import unnamed.HomeScreen;
import unnamed.Screen3;
import unnamed.KeyHandler;
import unnamed.MenuItem;
import unnamed.AlertScreen;
import unnamed.DialogScreen;
import unnamed.Dialog;

public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {

    public static int connectionState;
    private static int mode;
    public static int screenWidth, screenHeight;

    public static String appVersion;
    private String accountName;
    private String defaultServer;
    private static String lastCommand;
    public static String appVersion2;
    public static long connectTime;
    private static long startTime;
    public static long elapsedTime;
    private static long baseTime;
    private static Platform midlet;
    public static ChatCanvas2 instance;
    private static FakeDisplay display;
    private static Displayable currentScreen;
    public boolean isVisible;
    private long idleTicks;
    private long lastActivity;
    private long gcInterval = 3000L;
    private long deadline;

    // Options and state
    private static OptionsStore connection;
    public static boolean awayFlag;
    private long frameStart;
    private long flashDelay = 1500L;

    private int chatState;
    private static ChatManager chatManager;
    /**
     * Sent as the number after PRIVMSG and incremented after each send by tags 5 and 11, so both
     * paths share one running count.
     */
    private int unreadCount;
    private long lastHoldTime;
    private int scrollPosition;
    public int screenState;

    private static String currentTitle;
    private static HomeScreen homeScreen;
    public static String appTag;
    private static DialogScreen dialogScreen;
    public static KeyHandler keyHandler;
    private static AlertScreen alertScreen;
    public static ScrollBar2 soundPlayer;
    private static Rect alertManager;
    public static int clipX;
    public static int clipY;
    public static int baseWidth;
    public static int baseHeight;
    private static MenuItem activeScreen;
    public MenuItem selectedItem;
    public static EventBus keyState;
    public static PointerHandler commandRouter;
    public static CameraView cameraView;
    private static CameraView alertView;
    public static Connection audioManager;
    private ChatView chatView;
    public static Viewport gameClient;
    private int timeoutMs = 60000;
    public static boolean connected;
    /**
     * Used by exactly one tag 5 message: the message end is checked against it once, then it is
     * set to null whether or not it matched.
     */
    private String lastPrefix;
    public static SplashScreen nickCache;
    private static boolean authenticated;
    private String historyChannel;
    private String historyNick;
    private boolean isDirty;
    private static String currentHost;
    private static String[] fallbackHosts;
    private int linesHandled;
    private int charCount;
    private static long lastRepaintTime;
    private static long inputDelay;
    private static boolean repaintEnabled;
    public static boolean isMuted;
    private static int clockWidth;

    /**
     * Dispatches a finished input form by tag. Only property 1 performs the tag's main action.
     * Property 3 takes the fallback branch for tags 6, 10 and 12 and does nothing for the rest.
     * Property 2 skips the switch and returns to homeScreen.
     */
    public final void handleCommand(String text, int property, int tag) {
        // Clears held keys and the idle counter first, so keys still down when the form closed do
        // not carry over into the canvas.
        resetInput2();
        if (property != 2) {
            closeInputForm();
        }

        if (property == 1 || property == 3) {
            String trimmedInput;
            // If clean returns null, no tag is handled, but awayFlag is still set at the end.
            if ((trimmedInput = TextUtil.clean(text)) != null) {
                trimmedInput = trimmedInput.trim();

                switch (tag) {
                    case 2:
                        if (property == 1) {
                            InputActions.start(3, trimmedInput);
                        }
                        break;

                    case 3:
                        if (property == 1) {
                            InputActions.start(0, trimmedInput);
                        }
                        break;

                    case 4:
                        if (property == 1) {
                            InputActions.start(2, trimmedInput);
                        }
                        break;

                    case 5:
                        if (property == 1 && trimmedInput.length() > 0) {
                            // Adjust a message that ends with the remembered suffix
                            if (this.lastPrefix != null) {
                                // Both branches drop the final character. When the character
                                // before the suffix is not a space, a space is also inserted
                                // before the suffix. With suffix "ab", "hi xab" gives index 3
                                // ('x') and becomes "hi x a", while "hi ab" gives index 2 (a
                                // space) and becomes "hi a".
                                if (trimmedInput.endsWith(this.lastPrefix)) {
                                    int lastSpaceIndex = trimmedInput.length() - this.lastPrefix.length() - 1;
                                    if (lastSpaceIndex >= 0) {
                                        char before = trimmedInput.charAt(lastSpaceIndex);
                                        if (before == ' ') {
                                            trimmedInput = trimmedInput.substring(0, trimmedInput.length() - 1);
                                        } else {
                                            trimmedInput = new StringBuffer().append(trimmedInput.substring(0, lastSpaceIndex + 1)).append(" ").append(trimmedInput.substring(lastSpaceIndex + 1, trimmedInput.length() - 1)).toString();
                                        }
                                    } else {
                                        trimmedInput = trimmedInput.substring(0, trimmedInput.length() - 1);
                                    }
                                }
                                this.lastPrefix = null;
                            }
                            // The message is sent before being added locally, and chatManager must
                            // be non-null here because the cleaning routine nulls it.
                            this.sendCommandText(new StringBuffer("PRIVMSG ").append(String.valueOf(this.unreadCount)).append(" :").append(trimmedInput).toString());

                            // Determine message color
                            int msgColor = -1;
                            if (Audio.useColor) {
                                msgColor = DrawUtils.textColor;
                            }
                            this.addMessageWithType(chatManager.getCurrent().getName(), chatManager.getCurrent().getId(), trimmedInput, msgColor);
                            chatManager.getCurrent().touch();

                            this.unreadCount++;
                            audioManager.onSend();
                        }
                        break;
                    case 6:
                        if (property == 1) {
                            // Text is joined as a channel name only if it is non-empty and has no
                            // space; anything else closes the Navigator without joining.
                            if (trimmedInput.length() > 0 && trimmedInput.indexOf(" ") < 0) {
                                Navigator.open(null, 0);
                                joinChannel(trimmedInput);
                            } else {
                                Navigator.close(null);
                            }
                        } else {
                            exitToMenu();
                        }
                        break;
                    case 10:
                        if (property == 1 && trimmedInput.length() > 0) {
                            // Channel and nick are saved before RECOVER is sent, so they are
                            // available when the state-4 response arrives.
                            historyChannel = String.valueOf(Audio.channel);
                            this.historyNick = Audio.nick;

                            this.sendCommandText(new StringBuffer("RECOVER ").append(trimmedInput).toString());
                            this.isDirty = true;
                            connection.setState(4);
                        } else {
                            disconnect();
                            showMainMenu();
                        }
                        break;
                    case 11:
                        if (property == 1 && trimmedInput.length() > 0) {
                            audioManager.onSend();

                            // Uses the same counter as tag 5 but prefixes ":adv " and does not
                            // echo the text into the chat view.
                            this.sendCommandText(new StringBuffer(":adv ").append("PRIVMSG ").append(String.valueOf(this.unreadCount)).append(" :").append(trimmedInput).toString());
                            this.unreadCount++;
                        }
                        break;
                    case 12:
                        if (property == 1) {
                            submitText(trimmedInput, this.charCount);
                        } else if (screenState != 5) {
                            showMainMenu();
                        }
                        break;
                    case 13:
                        if (property == 1) {
                            InputActions.start(4, trimmedInput);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (property == 2) {
            setDisplayable(homeScreen);
        }
        // Set on every path, including property 2 and a null result from clean.
        awayFlag = true;
    }

    public final void resetInput2() {
        // Also called by handleCommand before any dispatch, so every form result starts from
        // released keys and a zero idle count.
        keyState.clear();
        this.idleTicks = 0L;
        commandRouter.reset();
    }

    public final void clearChatState() {
        // Only state 1 is reset to 0; any other chat state is kept.
        if (this.chatState == 1) {
            this.chatState = 0;
        }
    }

    public static HomeScreen getMenu() {
        // Creates the menu on first use; later calls return the same homeScreen until the cleaning
        // routine nulls it.
        if (homeScreen == null) {
            createInputForm();
        }
        return homeScreen;
    }

    // Scrambles appVersion with a seed derived from the given title and the counters
    public static String computeHash(String text) {
        // A null argument reuses the previous title and does not advance startTime. If no title
        // was ever set, the loop below throws and the method returns null.
        if (text != null) {
            currentTitle = text;
            startTime += 1L;
        }

        try {
            long seed = 508L;
            // The mask tests for bits above bit 30 of baseTime. While baseTime stays 0, as both
            // static routines leave it, the else branch always mixes startTime into the seed.
            if ((baseTime & ~0x7fffffffL) != 0L && (startTime & 0x400L) > 0L) {
                if (startTime % 256L != 233L) {
                    seed = 0x1fcL ^ connectTime;
                }
            } else {
                seed = 0x1fcL ^ startTime;
            }
            for (int i = 0; i < currentTitle.length(); i++) {
                // Each title character is multiplied by connectTime and added; long overflow wraps
                // silently rather than failing.
                seed += currentTitle.charAt(i) * connectTime;
            }
            int len = appVersion.length();
            long factor = 1L;
            long sum = seed;
            // Walks appVersion from its last character. Each character adds its position in
            // StringUtils.charset plus one, weighted by 1, 63, 63² and so on, plus elapsedTime. A
            // two-character string therefore adds idx(last)+1 + 63·(idx(first)+1) + 2·elapsedTime.
            for (int i = len - 1; i >= 0; i--) {
                sum += factor * (StringUtils.charset.indexOf(appVersion.charAt(i)) + 1) + elapsedTime;
                factor *= 63L;
            }
            long finalSeed = sum;
            // One key entry per appVersion character, so the key and chars arrays have the same
            // length for fillKey, scramble and mix.
            int[] key = new int[appVersion.length()];
            char[] chars = appVersion.toCharArray();
            Dialog.fillKey(key, finalSeed);
            int offset = CharScrambler.scramble(chars, key, 1);
            new StringBuffer().append(currentTitle).append(appVersion).toString();
            Connection.mix(len, chars, finalSeed, key, offset);
            return new String(chars);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void staticClinitSuperClone() {
        // Sets every static to its starting value and recreates the shared helpers. It must run
        // before input handling, since keyState, commandRouter and audioManager are created only
        // here.
        MultiME.classLoaded("galaxy.cg");
        connectionState = 82;
        mode = 0;
        screenWidth = 240;
        screenHeight = 320;
        appVersion = "5itndg36hj";
        connectTime = 32L;
        startTime = 1031L;
        elapsedTime = 33L;
        baseTime = 0L;
        connection = new OptionsStore();
        String[] commandStrings = {"30", "188", "13", "55"};
        appTag = "";
        dialogScreen = new DialogScreen();
        keyHandler = new KeyHandler();
        soundPlayer = new ScrollBar2();
        alertManager = new Rect();
        keyState = new EventBus();
        commandRouter = new PointerHandler();
        audioManager = new Connection();
        nickCache = new SplashScreen();
        fallbackHosts = new String[]{"120", "103"};
        inputDelay = 100L;
        repaintEnabled = true;
        clockWidth = 0;
    }

    public void __keyPressed(int keyCode) {
        // Any key press sets isMuted and resets both idle and hold timers before the key is
        // recorded.
        isMuted = true;
        keyState.press(keyCode);
        this.idleTicks = 0L;
        this.lastHoldTime = 0L;
        // Either of the two key bits triggers the same commandRouter action; the first one found
        // wins, so it triggers once even if both are down.
        if (keyState.isDown(131072)) {
            commandRouter.trigger();
        } else if (keyState.isDown(262144)) {
            commandRouter.trigger();
        }
    }

    @Override
    public void keyRepeated(int keyCode) {
        // Repeats go through MultiME's global dispatcher rather than straight to __keyRepeated.
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        // Releasing a key also counts as activity and restarts the idle count.
        keyState.release(keyCode);
        this.idleTicks = 0L;
    }

    public static void staticSuperCleaningRoutine() {
        // Clears screens, strings and counters but leaves keyHandler, keyState, commandRouter,
        // audioManager, connection and the other helpers as they are; staticClinitSuperClone
        // replaces them on the next setup.
        connectionState = 0;
        mode = 0;
        screenWidth = 0;
        screenHeight = 0;
        appVersion = null;
        lastCommand = null;
        appVersion2 = null;
        connectTime = 0L;
        startTime = 0L;
        elapsedTime = 0L;
        baseTime = 0L;
        midlet = null;
        instance = null;
        display = null;
        currentScreen = null;
        awayFlag = false;
        chatManager = null;
        currentTitle = null;
        homeScreen = null;
        appTag = null;
        dialogScreen = null;
        alertScreen = null;
        clipX = 0;
        clipY = 0;
        baseWidth = 0;
        baseHeight = 0;
        activeScreen = null;
        cameraView = null;
        alertView = null;
        gameClient = null;
        connected = false;
        authenticated = false;
        currentHost = null;
        lastRepaintTime = 0L;
        inputDelay = 0L;
        repaintEnabled = false;
        isMuted = false;
        clockWidth = 0;
    }
}
