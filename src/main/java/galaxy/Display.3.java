package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.ConnectionManager;
import unnamed.ObjectRegistry;
import unnamed.ErrorInfo;
import unnamed.MenuBuilder;
import unnamed.SoundPlayer;
import unnamed.FontManager;
import unnamed.Theme;
import unnamed.Resources2;
import unnamed.ProgressBarView;
import unnamed.ScreenManager2;
import unnamed.KeyCodes;
import unnamed.PointerTracker;
import unnamed.ServerSession;
import unnamed.ViewBounds;
import unnamed.AlertDisplay;
import unnamed.ConnectionReset;
import unnamed.ServerMessage2;
import unnamed.RecordStore;
import unnamed.Form;
import unnamed.ScreenListener;
import unnamed.GameMap;
import unnamed.FormScreen;
import unnamed.DialogScreen;
import unnamed.NumericKeypad;
import unnamed.BrowserForm2;
import unnamed.ErrorText;
import unnamed.Screen2;
import unnamed.Message;

/**
 * Full-screen canvas that owns the game thread. run() loads resources behind a splash screen and
 * then drives every frame: touch input, key input, timers, connection upkeep and frame pacing.
 * Most collaborators are static fields, so the loop works through the static instance rather than
 * this.
 */
public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {
    public static int panelHeight;
    private static int counter;
    private int frameCount;
    private int stepCount;
    public static int screenWidth;   // display width in pixels
    public static int screenHeight;  // display height in pixels
    public static String statusText;
    private String phoneNumber;
    private String smsText;
    private String server;
    private String port;
    private static String portParams;
    private String partId;
    private String buildNumber;
    public static String inviteCode;
    private String userId;
    private boolean pendingFlag;
    public static long startTime;
    private static long keyPressCount;
    public static long lastActionTime;
    private static long totalTime;
    private static Log midlet;
    public static Display instance;
    private static FakeDisplay display;
    private static Displayable currentDisplayable;
    public boolean running;
    private boolean paused;
    private long lastKeyTime;
    private long inputRepeatMillis;
    private long hashPressTime;
    /**
     * Window for the double press of key 2. A second press within 500 ms counts as a double press;
     * after that the first press expires.
     */
    private long longPressMillis = 500L;
    private long frameStartMillis;
    private long minFrameMillis = 50L;     // minimum frame duration
    private long gcLastMillis;             // timestamp of last garbage collection
    private long gcIntervalMillis = 3000L; // interval between garbage collections
    private long markTime;
    private static ServerSession session;
    private boolean dirty;
    public static boolean active;
    private boolean frameReady;
    private boolean canvasReady;
    private boolean showingSplash;
    private Image logoImage;
    private Image backImage;
    private long pauseStart;
    /**
     * Minimum time the splash stays up. It is measured from pauseStart, which is reset before each
     * wait.
     */
    private long animDelay = 1500L;
    private boolean loading;
    private int chatMode;
    private static ObjectRegistry chatManager;
    private boolean confirmCacheClear;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private long scrollStart;
    /**
     * Interval between accelerated scroll steps while a key is held in chatMode 1.
     */
    private long scrollStepMillis = 50L;
    private int scrollOffset;
    private int scrollAccel;
    private boolean fullRedraw;
    public int screenState;
    private int defaultMode;
    private String[] tokens;
    private static Form commandBar;
    public static String statusMessage;
    private static ErrorText chatForm;
    public static GameMap gameMap;
    private static NumericKeypad contentView;
    private static ViewBounds mapBounds;
    public static int canvasX;
    public static int canvasY;
    private FormScreen chatMenu;
    private FormScreen channelMenuItem;
    private static FormScreen aboutScreen;
    private FormScreen contextMenu;
    public FormScreen chatScreen;
    private FormScreen chatItem;
    private FormScreen playerMenuItem;
    private MenuBuilder menuBuilder;
    private FormScreen channelScreen;
    private ViewBounds cancelButton;
    public static KeyCodes displayListener;
    public static PointerTracker imageStore;
    public static Theme chatView;
    private static Theme alternateView;
    public static SoundPlayer chatDisplay;
    private InputHandler musicTrack;
    private InputHandler keyHandler;
    private InputHandler endJingle;
    public static ConnectionManager connection;
    /**
     * -1 means no idle command (1046) is outstanding. It is set to 1 once the command is sent, so
     * the command goes out only once per idle period.
     */
    private int activeIndex = -1;
    /**
     * Idle time in milliseconds on an active connection before the idle command is sent.
     */
    private int idleTimeoutMs = 60000;
    public static boolean touchEnabled;
    private boolean overlayShown;
    private BrowserForm2 browserForm;
    private int cursorIndex;
    private int accessLevel = 1;
    private boolean waitAfterDialog;
    public static ProgressBarView audioPlayer;
    private int minTimeoutMs = 0;
    private FormScreen dialogPanel;
    private DialogScreen commandScreen;
    private int editStep;
    private boolean pendingLink;
    private int maxChars = 10;
    private int hintIndex;
    private long queueTime;
    /**
     * chatLog and pendingParams are parallel vectors. An element and its parameters share an
     * index, so both must always be removed at the same position.
     */
    private Vector chatLog = new Vector();
    private Vector pendingParams = new Vector();
    private int cmdCount;

    /**
     * Thread body. Setup runs once, and any exception during setup abandons the rest of it
     * silently. relayout and the main loop still run afterwards, so partly built views are
     * possible. The loop then runs until running is cleared. Any exception inside a frame is
     * swallowed, and the next frame starts.
     */
    public final void run() {
        // Both flags are set before the first layout so paint code can treat the canvas as usable.
        frameReady = true;
        canvasReady = true;
        computeLayout(getWidth(), getHeight());
        try {
            showingSplash = true;
            String splashPath = "/res/m";
            if (Log.fnIsVersionIFree()) {
                splashPath = "/res/m_i";
            } else if (Log.fnIsVersionKCell()) {
                splashPath = "/res/kcell/m";
                backImage = Painter.loadImage("/res/kcell/3");
            }
            logoImage = Painter.loadImage(splashPath);
            pauseStart = System.currentTimeMillis();
            pollNetwork();

            // wait for animDelay
            while (System.currentTimeMillis() - pauseStart < animDelay) {
                Thread.yield();
            }

            new RecordStore();
            // Saved settings must be loaded before the font, sound, locale and theme choices below
            // read from Settings.
            Settings.load();
            Settings.loadDefaults();

            musicTrack = new InputHandler("/res/midi/music.mid", 50);
            keyHandler = new InputHandler("/res/midi/s.mid", 75);
            endJingle = new InputHandler("/res/midi/e.mid", 75);
            // Applies to the InputHandler instances created above as well as later ones only if
            // InputHandler reads the default at play time. The call order here keeps it after
            // their construction.
            InputHandler.setDefaultDelay(4000);

            if (Settings.musicOn) {
                musicTrack.play();
            }

            // Only 0 and 1 select a font folder. Any other value leaves fontSubPath null, and
            // string concatenation then produces the folder name "null".
            int fontIdx = Settings.fontSize;
            String fontSubPath = null;

            if (fontIdx == 0) { // small
                fontSubPath = "Small";
            } else if (fontIdx == 1) { // medium
                fontSubPath = "Medium";
            }

            FontManager.setAntialias(false);
            // Bold is used only for the medium size.
            FontManager.setBold(fontIdx == 1);
            new FontManager();

            FontManager.loadFonts(new int[]{1, 2, 3},
                    new String[]{"Green", "White", "BlackWhite"},
                    "/res/fonts/" + fontSubPath);

            // Font 3 is the third entry passed to loadFonts above, so that load must come first.
            FontManager.setFont(FontManager.fontFor(3));

            // Configuration values are read once at startup. Later config changes are not seen
            // until restart.
            phoneNumber = getConfig("Phone_Number");
            smsText = getConfig("Text_SMS");
            partId = getConfig("PartID");
            server = getConfig("Server");
            port = getConfig("Port");
            portParams = getConfig("PortParams");
            buildNumber = getConfig("BuildN");
            inviteCode = getConfig("InviteCode");
            userId = getConfig("userID");

            /* The progress bar depends on the screen size */
            audioPlayer.layoutForScreen(240, 320);

            loading = true;

            String scr = "240x320";
            String kcell = null;

            // For the KCell build the second splash comes from the kcell folder. Otherwise it
            // comes from the splash folder, named by resolution, e.g. "/res/splash/s240x320".
            if (Log.fnIsVersionKCell()) {
                kcell = "kcell/" + scr;
            }

            Image splash;
            if (kcell != null) {
                splash = Painter.loadImage("/res/" + kcell);
            } else {
                splash = Painter.loadImage("/res/splash/s" + scr);
            }

            // Restarting the timer here makes the final wait below measure from the moment the
            // second splash is ready. The second splash therefore shows for at least 1500 ms
            // whatever loading follows costs.
            pauseStart = System.currentTimeMillis();

            // If the image is not found, the first logo stays on screen.
            if (splash != null) {
                logoImage = splash;
            }

            pollNetwork();

            // The splash image is dropped, and a collection is requested immediately to free its
            // memory before loading fonts, strings and theme.
            showingSplash = false;
            logoImage = null;

            System.gc();
            ConnectionReset.resetLink();

            // Set progress point 165
            if (audioPlayer.getProgress() < 165) {
                audioPlayer.setProgress(165);
            }

            // On first run the cache is reset before strings and theme are loaded from it.
            if (ConnectionReset.isFirstRun()) {
                Settings.resetCache();
            }

            // Strings must be constructed before any Strings.lookup below. The menu titles depend
            // on it.
            new Strings(Settings.localeName);

            // Set progress point 214
            if (audioPlayer.getProgress() < 214) {
                audioPlayer.setProgress(214);
            }

            // The theme must be loaded before Resources2.getBarHeight is used for the map layout.
            new Resources2(Settings.themeName);

            audioPlayer.setProgress(audioPlayer.getMax());

            FontManager.setDirty(false);

            contentView = new NumericKeypad(displayListener);
            contentView.setGrid(3, 2);

            // Both fields refer to the same Theme object at this point. The touch code picks from
            // either one depending on screen state.
            alternateView = Display.chatView = new Theme(screenWidth, screenHeight, true);

            chatMenu = this.buildMainMenu();
            channelMenuItem = this.buildMainMenu();

            aboutScreen = createItemWithLabel(Strings.lookup(Strings.MENU_ROOT));
            chatItem = this.buildMainMenu();

            playerMenuItem = createItemWithLabel(Strings.lookup(Strings.MENU_CHAT));
            menuBuilder = new MenuBuilder(this);
            chatScreen = this.buildMainMenu();
            channelScreen = this.buildMainMenu();

            cancelButton = new ViewBounds();

            browserForm = new BrowserForm2(displayListener);

            dialogPanel = this.buildMainMenu();

            connection = new ConnectionManager(this, displayListener, imageStore);
            ConnectionManager.setTouchEnabled(touchEnabled);
            connection.setSize(screenWidth, screenHeight);
            connection.setTimeout(Settings.connTimeout);
            connection.setReady(ConnectionReset.isFirstRun());

            // The map sits above the bottom bar. Its vertical offset is the screen height minus
            // the bar height, e.g. 320 - 40 = 280 for a 40-pixel bar.
            gameMap.setScale(2, 2);
            gameMap.setOffset(0, screenHeight - chatView.getBarHeight(), screenWidth);

            // The map area starts below the top bar and loses that bar's height. For a 300-pixel
            // map with a 20-pixel bar, this gives bounds (0, 20, width, 280).
            int mapTop = Resources2.getBarHeight();
            int mapHeight = gameMap.getHeight() - mapTop;
            mapBounds.setBounds(0, mapTop, screenWidth, mapHeight);

            Settings.bindViews(mapBounds, displayListener);

            Hasher.init(mapBounds, displayListener);

            ScreenManager2.setHost(this);

            chatManager = new ObjectRegistry(this);
            // chatManager must be positioned before chatDisplay is laid out, because the layout
            // below uses chatManager.getHeight().
            chatManager.setBounds(0, screenHeight - chatView.getTopBarHeight(), screenWidth, panelHeight);

            chatDisplay.attach(displayListener);
            int registryHeight = chatManager.getHeight();
            chatDisplay.setLayout(screenWidth, registryHeight);
            chatDisplay.setSize(3, 2);
            chatDisplay.setTitle("Здесь очень длинное название планеты");

            int rowCount = chatView.getRowCount();

            chatDisplay.setPosition(registryHeight, rowCount);

            chatDisplay.layout();
            chatDisplay.show();

            chatForm.attach(displayListener, canvasX, canvasY);
            chatForm.start();

            audioPlayer.freeze();

            // wait for animDelay
            while (System.currentTimeMillis() - pauseStart < animDelay) {
                Thread.yield();
            }

            loading = false;
        } catch (Exception ex) {
        }

        // Layout is recomputed after loading, because the views built above may change the
        // available area.
        relayout(getWidth(), getHeight(), true);

        // State 3 is set before resetToMenu, which may switch to another state.
        screenState = 3;
        Resources2.preload();
        resetToMenu();

        // active is set so the first frame is treated as needing work.
        running = true;
        active = true;

        // Main game loop
        while (running) {
            try {
                frameStartMillis = System.currentTimeMillis();

                // While there is no instance or screenState is 0, a frame only yields and paces
                // itself.
                if (instance != null && instance.screenState != 0) {
                    // A hidden or paused canvas still ticks the connection and server messages.
                    // Touch and key input are skipped.
                    boolean hidden = instance.paused || !instance.isShown();
                    instance.frameCount++;

                    ConnectionReset.tick();

                    instance.processServerMessages();

                    if (!hidden) {
                        Display cur = instance;
                        int touchResult = 0;

                        // The overlay counts as shown only while the connection is active, the
                        // chat screen is hidden, and chatForm is not the current screen.
                        cur.overlayShown = connection.isActive() && !cur.chatScreen.isVisible()
                                && ScreenManager2.getCurrent() != chatForm;

                        // Touch screen handling
                        if (touchEnabled) {
                            imageStore.reset();
                            int result;
                            // Labelled block. Each break touch leaves with result already set,
                            // where 1 means the event was consumed and 0 means it was not.
                            touch: {
                                if (imageStore.isPressed()) {
                                    boolean wasPressed = imageStore.wasPressed();
                                    boolean wasDragging = imageStore.isDragging(false);
                                    boolean wasTapped = imageStore.isTapped();
                                    int x = imageStore.getX();
                                    int y = imageStore.getY();
                                    // Deltas are negated here, so later sign tests such as deltaX
                                    // > 0 refer to the opposite of the tracker's own delta.
                                    int deltaX = -imageStore.getDeltaX();
                                    int deltaY = -imageStore.getDeltaY();
                                    Theme menuView = chatView;
                                    int menuItem;
                                    if (!connection.isActive()) {
                                        // States 5 and 2, and state 1 with chatDisplay open, use
                                        // alternateView for the soft keys. All other states use
                                        // chatView. While connected, the connection's own menu
                                        // decides instead.
                                        if (cur.screenState != 5 && cur.screenState != 2
                                                && (cur.screenState != 1 || !chatDisplay.isOpen())) {
                                            menuItem = chatView.pick(x, y);
                                        } else {
                                            menuItem = alternateView.pick(x, y);
                                            menuView = alternateView;
                                        }
                                    } else {
                                        menuItem = connection.getResult();
                                        menuView = connection.getMenu();
                                    }

                                    // A non-negative index means a soft key was hit. Soft keys 0
                                    // and 1 map to two fixed cursor codes. The event is consumed
                                    // even when no press was registered.
                                    if (menuItem >= 0) {
                                        // a soft key of the bottom bar was hit
                                        if (wasPressed) {
                                            menuView.select(menuItem);
                                            if (menuItem == 0) {
                                                cur.moveCursor(131072, true);
                                            } else if (menuItem == 1) {
                                                cur.moveCursor(262144, true);
                                            }
                                        }
                                        result = 1;
                                    } else if (cur.chatMode == 1 && !chatManager.hitTest(x, y)) {
                                        result = 1;
                                    } else {
                                        if (ScreenManager2.getCurrent() == chatForm) {
                                            // Dragging inside chatForm releases the tracker lock
                                            // and returns 0, so the drag keeps being delivered on
                                            // later frames.
                                            if (wasDragging) {
                                                chatForm.onTouch(x, y);
                                                imageStore.releaseLock();
                                                result = 0;
                                                break touch;
                                            }
                                            if (wasPressed) {
                                                if (chatForm.handleTap(x, y) > 0) {
                                                    cur.moveCursor(16384, true);
                                                }
                                                result = 1;
                                                break touch;
                                            }
                                        }
                                        if (contentView != null && contentView.isVisible()) {
                                            Log.sout("visualForProcess instanceof CNumKeyb");
                                            if (wasPressed) {
                                                int code = contentView.handleTap(x, y);
                                                Log.sout("code = " + code);
                                                if (code > 0) {
                                                    cur.moveCursor(code, false);
                                                }
                                            }
                                            result = 1;
                                        } else {
                                            // Target priority is the chat screen first, then a
                                            // visible context menu, then the connection's target
                                            // while the overlay is shown. Otherwise the current
                                            // screen is used.
                                            Object currentScreen = ScreenManager2.getCurrent();
                                            if (cur.chatScreen.isVisible()) {
                                                currentScreen = cur.chatScreen;
                                            } else if (cur.contextMenu != null && cur.contextMenu.isVisible()) {
                                                currentScreen = cur.contextMenu;
                                            } else if (cur.overlayShown) {
                                                currentScreen = connection.getActiveTarget();
                                            }
                                            Object focused = currentScreen;

                                            if (cur.browserForm.isVisible()) {
                                                if (wasPressed) {
                                                    cur.browserForm.handleTap(x, y);
                                                    result = 1;
                                                } else {
                                                    result = 0;
                                                }
                                            } else if (focused instanceof DialogScreen) {
                                                ((DialogScreen) focused).handleTouch();
                                                result = 0;
                                            } else {
                                                // In state 1 with nothing focused and no overlay,
                                                // chatDisplay gets first chance at the touch. A tap
                                                // that returns 6 also moves the cursor. Any
                                                // non-negative tap result consumes the event.
                                                if (cur.screenState == 1 && focused == null && !cur.overlayShown) {
                                                    if (wasDragging) {
                                                        chatDisplay.handleDrag(x, y);
                                                        imageStore.releaseLock();
                                                        result = 0;
                                                        break touch;
                                                    }
                                                    if (wasPressed) {
                                                        chatDisplay.clearSelection();
                                                        int tapped;
                                                        if ((tapped = chatDisplay.handleTap(x, y)) == 6) {
                                                            cur.moveCursor(128, true);
                                                        }
                                                        if (tapped >= 0) {
                                                            result = 1;
                                                            break touch;
                                                        }
                                                    }
                                                }

                                                boolean onContextMenu = focused != null && focused == cur.contextMenu;
                                                // While the overlay is shown, touches outside the
                                                // context menu cancel all connection activity
                                                // instead of being handled.
                                                if (!onContextMenu && cur.overlayShown) {
                                                    connection.cancelAll();
                                                    result = 0;
                                                } else {
                                                    boolean horizontal = false;
                                                    boolean vertical = false;

                                                    // A swipe counts as horizontal beyond 10 pixels and
                                                    // as vertical beyond 12 pixels. Axis locks are set
                                                    // only when no overlay is shown or the context menu
                                                    // has focus.
                                                    if (wasTapped) {
                                                        if (Math.abs(deltaX) > 10) {
                                                            horizontal = true;
                                                            if (!cur.overlayShown || focused == cur.contextMenu) {
                                                                imageStore.setHorizontalLock(true);
                                                            }
                                                        }
                                                        if (Math.abs(deltaY) > 12) {
                                                            vertical = true;
                                                            if (!cur.overlayShown || focused == cur.contextMenu) {
                                                                imageStore.setVerticalLock(true);
                                                            }
                                                        }
                                                    }

                                                    // Any swipe clears the chat selection, so the
                                                    // selection does not survive a scroll.
                                                    if (horizontal || vertical) {
                                                        chatDisplay.clearSelection();
                                                    }

                                                    if (onContextMenu) {
                                                        if (wasDragging) {
                                                            cur.contextMenu.handleDrag(x, y);
                                                            imageStore.consume();
                                                            result = 0;
                                                        } else if (wasTapped && vertical) {
                                                            ScreenManager2.handlePointer(cur.contextMenu, x, y, deltaY);
                                                            result = 0;
                                                        } else if (wasPressed) {
                                                            if (cur.contextMenu.handleTap(x, y) > 0) {
                                                                cur.moveCursor(16384, true);
                                                            }
                                                            result = 1;
                                                        } else {
                                                            result = 0;
                                                        }
                                                    } else if (cur.overlayShown) {
                                                        connection.cancelAll();
                                                        result = 0;
                                                    } else {
                                                        imageStore.consume();
                                                        if (wasDragging && focused instanceof FormScreen) {
                                                            ((FormScreen) focused).handleDrag(x, y);
                                                            result = 0;
                                                        } else if (!wasTapped || !vertical || !(focused instanceof Screen2)
                                                                || ScreenManager2.handlePointer((Screen2) focused, x, y, deltaY) == 0) {
                                                            if (wasPressed && focused != null) {
                                                                if (focused instanceof FormScreen) {
                                                                    if (((FormScreen) focused).handleTap(x, y) > 0) {
                                                                        cur.moveCursor(32, true);
                                                                    }
                                                                } else if (focused instanceof Screen2) {
                                                                    ((Screen2) focused).handleTap(x, y);
                                                                }
                                                                result = 1;
                                                            } else if (!connection.isActive()) {
                                                                switch (cur.screenState) {
                                                                    case 1:
                                                                        if (focused == null) {
                                                                            // tap on the bottom center
                                                                            if (wasPressed && Math.abs(x - screenWidth / 2) < 30
                                                                                    && y > screenHeight - Resources2.getBarHeight()) {
                                                                                cur.resetToMenu2();
                                                                                result = 1;
                                                                                break;
                                                                            }
                                                                            if (vertical
                                                                                    && ScreenManager2.handlePointer(chatDisplay, x, y, deltaY) != 0) {
                                                                                result = 0;
                                                                                break;
                                                                            }
                                                                            if (chatManager.hitTest(x, y)) {
                                                                                if (cur.chatMode == 0) {
                                                                                    if (horizontal && deltaX != 0) {
                                                                                        // Settings.invertX flips the horizontal scroll
                                                                                        // direction.
                                                                                        computeScroll(deltaX * (Settings.invertX ? -1 : 1));
                                                                                    }
                                                                                } else if (wasTapped) {
                                                                                    // A tap in the left half of chatManager sends one
                                                                                    // cursor code, and a tap in the right half sends the
                                                                                    // other. fullRedraw then forces a complete repaint.
                                                                                    if (x < chatManager.getWidth() / 2) {
                                                                                        cur.moveCursor(1024, true);
                                                                                    } else {
                                                                                        cur.moveCursor(2048, true);
                                                                                    }
                                                                                    cur.fullRedraw = true;
                                                                                    result = 0;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            if (cur.chatMode == 0 && wasPressed && !chatDisplay.isOpen()) {
                                                                                if (cur.cancelButton.contains(x, y)) {
                                                                                    cur.showRegistrationForm();
                                                                                    result = 1;
                                                                                    break;
                                                                                }
                                                                                Vector items;
                                                                                // Items under the tap take precedence. Only when
                                                                                // there are none can a tap on the topmost message go
                                                                                // back.
                                                                                if (!(items = ObjectRegistry.itemsAt(x, y)).isEmpty()) {
                                                                                    cur.showItems(items);
                                                                                } else {
                                                                                    Message top = chatManager.getTopMessage();
                                                                                    Message hitMsg;
                                                                                    // Only the top message reacts. Taps on older
                                                                                    // messages are ignored.
                                                                                    if ((hitMsg = chatManager.messageAt(x, y)) != null
                                                                                            && hitMsg == top) {
                                                                                        chatDisplay.back();
                                                                                        cur.setCurrentScreen(null);
                                                                                    }
                                                                                }
                                                                                result = 1;
                                                                                break;
                                                                            }
                                                                        }
                                                                        result = 0;
                                                                        break;

                                                                    case 2:
                                                                        // the numeric keypad consumes the event
                                                                        if (focused == contentView) {
                                                                            result = 1;
                                                                            break;
                                                                        }
                                                                        result = 0;
                                                                        break;

                                                                    case 5:
                                                                        if (vertical) {
                                                                            // beginEdit precedes the vertical gesture. A
                                                                            // non-zero result from handleAction ends handling
                                                                            // for this touch.
                                                                            Settings.beginEdit();
                                                                            if (Settings.handleAction(deltaY) != 0) {
                                                                                result = 0;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (horizontal) {
                                                                            if (Settings.handleDrag(x, y)) {
                                                                                // deltaX is the negated tracker delta, so a positive
                                                                                // value here selects code 2048.
                                                                                if (deltaX > 0) {
                                                                                    cur.moveCursor(2048, true);
                                                                                } else {
                                                                                    cur.moveCursor(1024, true);
                                                                                }
                                                                            }
                                                                            result = 0;
                                                                            break;
                                                                        }
                                                                        if (wasDragging) {
                                                                            if (Settings.handleTap(x, y)) {
                                                                                active = true;
                                                                            }
                                                                            result = 0;
                                                                            break;
                                                                        }
                                                                        if (wasPressed) {
                                                                            if (Settings.handleTap(x, y)) {
                                                                                active = true;
                                                                                cur.moveCursor(32, true);
                                                                            }
                                                                            result = 1;
                                                                            break;
                                                                        }
                                                                        result = 0;
                                                                        break;

                                                                    default:
                                                                        result = 0;
                                                                        break;
                                                                }
                                                            } else {
                                                                result = 0;
                                                            }
                                                        } else {
                                                            result = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    result = 0;
                                }
                            }
                            // A consumed touch clears the tracker and zeroes scrollStart, so
                            // held-key scroll acceleration starts over.
                            touchResult = result;
                            if (result != 0) {
                                imageStore.clear();
                                cur.scrollStart = 0L;
                            }
                        }

                        // Handle the keyboard input
                        int keyResult;
                        // Labelled block producing keyResult, where 0 means not handled, 1 means
                        // handled, and 2 means handled and needing a redraw. break keys leaves
                        // early with the value already set.
                        keys: {
                            int key;
                            if ((key = displayListener.pollKey(false)) != 0 || displayListener.getKeyState() != 0) {
                                // Two-step key capture in settings. The first key goes to
                                // KeyCodes.keyA and opens a second prompt. The second key goes to
                                // KeyCodes.keyB and closes it. editStep then returns to 0.
                                if (cur.screenState == 5 && cur.commandScreen != null) {
                                    ScreenManager2.handleBack();
                                    if (cur.editStep == 0) {
                                        KeyCodes.keyA = displayListener.readKey();
                                        cur.commandScreen = ScreenManager2.createDialog(Strings.lookup(Strings.PIN_PROMPT));
                                        cur.editStep = 1;
                                        showAlert(null, "*****");
                                    } else if (cur.editStep == 1) {
                                        KeyCodes.keyB = displayListener.readKey();
                                        ScreenManager2.createDialog(Strings.lookup(Strings.PIN_CONFIRM));
                                        cur.commandScreen = null;
                                        cur.editStep = 0;
                                    }
                                    keyResult = 1;
                                } else {
                                    keyPressCount++;
                                    cur.inputRepeatMillis = 50L;
                                    if (cur.overlayShown) {
                                        cur.inputRepeatMillis = 50L;
                                    } else if (ScreenManager2.isEmpty()) {
                                        cur.inputRepeatMillis = 50L;
                                    }

                                    if (cur.chatMode == 1 && ScreenManager2.isEmpty()) {
                                        // accelerated scrolling while a key is held
                                        if (cur.scrollStart == 0L) {
                                            cur.scrollAccel = 0;
                                            cur.scrollStart = System.currentTimeMillis() - cur.scrollStepMillis;
                                        }
                                        if (System.currentTimeMillis() - cur.scrollStart >= cur.scrollStepMillis) {
                                            int direction = 0;
                                            if (displayListener.isUp()) {
                                                direction = -1;
                                            }
                                            if (displayListener.isDown()) {
                                                direction = 1;
                                            }
                                            if (direction != 0) {
                                                // Acceleration grows by 3 per step. The factor is
                                                // |accel / 25| raised to at least 1, plus 1. Steps
                                                // 1–16 move 6 pixels, steps 17–24 (accel 51–72) move
                                                // 9, and from accel 75 they move 12.
                                                cur.scrollAccel += 3;
                                                int factor;
                                                if ((factor = Math.abs(cur.scrollAccel / 25)) == 0) {
                                                    factor = 1;
                                                }
                                                factor++;
                                                cur.scrollOffset += 3 * direction * factor;
                                                chatManager.scrollTo(cur.scrollOffset);
                                                if (cur.fullRedraw) {
                                                    keyResult = 2;
                                                    break keys;
                                                }
                                            }
                                        }
                                    } else if (cur.lastKeyTime == 0L) {
                                        // On a first press the next allowed repeat is set 300 ms
                                        // in the future, so the difference stays negative at
                                        // first. The first repeat comes 350 ms after the press,
                                        // and later repeats every inputRepeatMillis. Because any
                                        // handled result resets lastKeyTime to 0, the delay
                                        // applies only while the key produces no result.
                                        cur.lastKeyTime = System.currentTimeMillis() + 300L;
                                    } else {
                                        if (System.currentTimeMillis() - cur.lastKeyTime < cur.inputRepeatMillis) {
                                            keyResult = 0;
                                            break keys;
                                        }
                                        cur.lastKeyTime = System.currentTimeMillis();
                                    }

                                    if (chatForm.isVisible()) {
                                        chatForm.processInput();
                                        if (!chatForm.isClosed() && !chatForm.isAccepted()) {
                                            keyResult = 0;
                                        } else {
                                            ScreenManager2.enterScreen(chatForm);
                                            boolean accepted = chatForm.isAccepted();
                                            ScreenManager2.enterScreen(chatForm);
                                            Displayable target;
                                            if ((target = chatForm.getDisplayable()) != null) {
                                                String text;
                                                if ((text = chatForm.getText()) == null) {
                                                    text = "";
                                                }
                                                // Only the command bar receives the entered text. If
                                                // the form was closed without accepting, the bar is
                                                // shown again with its input unchanged.
                                                if (target == commandBar) {
                                                    if (accepted) {
                                                        commandBar.setInput(text);
                                                    }
                                                    commandBar.show();
                                                }
                                            }
                                            keyResult = 2;
                                        }
                                    } else if (contentView.isVisible()) {
                                        int status;
                                        if ((status = contentView.processInput()) == 0) {
                                            keyResult = 0;
                                        } else {
                                            // Every non-zero keypad status sends "OK" with the
                                            // action label. Status 5 skips dialog handling and the
                                            // redraw.
                                            connection.sendAnswer("OK", contentView.getActionLabel());
                                            if (status != 5) {
                                                handleDialogResult(contentView);
                                                keyResult = 2;
                                            } else {
                                                keyResult = 0;
                                            }
                                        }
                                    } else if (cur.browserForm.isVisible()) {
                                        cur.browserForm.processInput();
                                        boolean handled = false;
                                        if (cur.browserForm.isClosed()) {
                                            cur.tickTimer2();
                                            handled = true;
                                        }
                                        if (cur.browserForm.isAccepted()) {
                                            if (cur.browserForm.isClosed()) {
                                                cur.tickTimer2();
                                            }
                                            String url;
                                            if ((url = cur.browserForm.getText()) == null) {
                                                url = "";
                                            }
                                            // external browser link
                                            if (url.startsWith("browser")) {
                                                connection.openBrowser(url.substring(8),
                                                        cur.browserForm.getParamA(), cur.browserForm.getParamB());
                                            }
                                            handled = true;
                                        }
                                        keyResult = handled ? 2 : 0;
                                    } else {
                                        int menuStatus;
                                        if (ScreenManager2.hasCurrent() && ScreenManager2.getCurrent() == cur.contextMenu
                                                && (menuStatus = cur.contextMenu.processInput()) != 0) {
                                            // Status 5 from the context menu is treated as not
                                            // handled.
                                            if (menuStatus != 5) {
                                                if (cur.contextMenu.isAccepted()) {
                                                    cur.quitGame2();
                                                    if (cur.contextMenu.matches("browser")) {
                                                        connection.closeBrowser();
                                                        cur.contextMenu.setPending(null);
                                                    }
                                                } else if (cur.contextMenu.isClosed()) {
                                                    ScreenManager2.enterScreen(cur.contextMenu);
                                                    cur.contextMenu.setPending(null);
                                                }
                                                keyResult = 2;
                                            } else {
                                                keyResult = 0;
                                            }
                                        } else if (cur.overlayShown) {
                                            keyResult = connection.pollStatus();
                                        } else if (ScreenManager2.getCurrent() instanceof DialogScreen
                                                && !cur.chatScreen.isVisible()) {
                                            int dialogResult;
                                            dialog: {
                                                if ((dialogResult = ((DialogScreen) ScreenManager2.getCurrent()).handleInput()) > 0) {
                                                    DialogScreen alarm = (DialogScreen) ScreenManager2.getCurrent();
                                                    ScreenManager2.enterScreen(alarm);
                                                    // After the last dialog closes, a default wait
                                                    // screen is shown only if waitAfterDialog is set.
                                                    if (ScreenManager2.isEmpty() && cur.waitAfterDialog) {
                                                        ScreenManager2.showDefaultWait();
                                                    }
                                                    // Type 2 dialogs carry answer tags set when they
                                                    // were created, "clear_cach" and "optimize_memory".
                                                    // A matching tag is handled here and skips the
                                                    // result-code switch below.
                                                    if (alarm.getType() == 2) {
                                                        if (alarm.checkAnswer("clear_cach")) {
                                                            cur.restoreView();
                                                            break dialog;
                                                        }
                                                        if (alarm.checkAnswer("optimize_memory")) {
                                                            Settings.memoryMode = -1;
                                                            Settings.saveSettings();
                                                            break dialog;
                                                        }
                                                    } else if (alarm.getType() == 3) {
                                                        String command = alarm.getExtra();
                                                        String argument = alarm.getMessage();
                                                        connection.prepareSend();
                                                        connection.sendCommand(command, new String[]{argument});
                                                    }

                                                    // The result code decides what follows. -101
                                                    // reconnects behind a wait screen, several codes
                                                    // return to the intro, -10 restores the default
                                                    // mode, and a third group drops the connection and
                                                    // returns to the menu.
                                                    switch (alarm.getResultCode()) {
                                                        case -101:
                                                            ScreenManager2.showWait(null, 0);
                                                            cur.connectTo(null);
                                                            break;
                                                        case -100:
                                                        case 403:
                                                        case 471:
                                                        case 473:
                                                        case 474:
                                                            cur.showIntro();
                                                            break;
                                                        case -10:
                                                            cur.screenState = cur.defaultMode;
                                                            if (alarm.getType() == 2) {
                                                                cur.showPreviousMenu();
                                                            }
                                                            break;
                                                        case 451:
                                                        case 452:
                                                        case 601:
                                                            cur.dropConnection();
                                                            cur.resetToMenu();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            keyResult = dialogResult;
                                        } else {
                                            Object currentScreen = ScreenManager2.getCurrent();
                                            if (cur.chatScreen.isVisible()) {
                                                currentScreen = cur.chatScreen;
                                            }
                                            if (currentScreen != null && currentScreen instanceof Screen2) {
                                                int itemStatus;
                                                if ((itemStatus = ((Screen2) currentScreen).processInput()) == 0) {
                                                    keyResult = 0;
                                                } else if (itemStatus != 5) {
                                                    cur.handleItemAction((Screen2) currentScreen);
                                                    keyResult = 2;
                                                } else {
                                                    keyResult = 0;
                                                }
                                            } else {
                                                switch (cur.screenState) {
                                                    case 1: {
                                                        // In state 1, while no screen is stacked and
                                                        // chatDisplay has a selection, keys are ignored
                                                        // here.
                                                        if (ScreenManager2.isEmpty() && chatDisplay.getSelected() != 0) {
                                                            keyResult = 0;
                                                            break;
                                                        }
                                                        if (cur.chatMode == 0) {
                                                            if (key == 1) {
                                                                chatDisplay.close();
                                                                clearPendingInput();
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                            if (key == 128) {
                                                                cur.menuBuilder.clear();
                                                                cur.menuBuilder.fill(cur.playerMenuItem);
                                                                cur.playerMenuItem.setTitle(Strings.lookup(Strings.MENU_CHAT));
                                                                cur.playerMenuItem.show();
                                                                ScreenManager2.switchTo(cur.playerMenuItem);
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                            // double press detection
                                                            if (key == 2) {
                                                                if (cur.hashPressTime == 0L) {
                                                                    cur.hashPressTime = System.currentTimeMillis();
                                                                } else {
                                                                    if (System.currentTimeMillis() - cur.hashPressTime
                                                                            < cur.longPressMillis) {
                                                                        cur.resetToMenu2();
                                                                    }
                                                                    cur.hashPressTime = 0L;
                                                                }
                                                            }
                                                            if (!chatDisplay.isOpen()) {
                                                                if (key == 2) {
                                                                    // When chatManager has a message, key 2 sets its
                                                                    // timeout and clears the double-press record. A
                                                                    // double press therefore cannot trigger while a
                                                                    // message is present.
                                                                    if (!chatManager.isMessageEmpty()) {
                                                                        chatManager.setTimeout(getTimeoutLimit());
                                                                        cur.hashPressTime = 0L;
                                                                    }
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                if (key == 8) {
                                                                    cur.showRegistrationForm();
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                if (key == 512) {
                                                                    cur.showItems(null);
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                int direction = 0;
                                                                if (displayListener.isUp()) {
                                                                    direction = -1;
                                                                }
                                                                if (displayListener.isDown()) {
                                                                    direction = 1;
                                                                }
                                                                // Up and down scroll one step. If both are held,
                                                                // down wins because it is checked last.
                                                                if (direction != 0) {
                                                                    computeScroll(direction);
                                                                    keyResult = 0;
                                                                    break;
                                                                }
                                                            } else if (ScreenManager2.isEmpty()) {
                                                                if (KeyCodes.isSelect(key) || KeyCodes.isBack(key)) {
                                                                    cur.promptInput(5, "");
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                if (KeyCodes.isClear(key)) {
                                                                    chatDisplay.close();
                                                                    cur.attachPanel(chatDisplay);
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                            }
                                                            if (ScreenManager2.isEmpty()
                                                                    && (KeyCodes.isSelect(key) || KeyCodes.isBack(key))) {
                                                                chatDisplay.back();
                                                                cur.setCurrentScreen(null);
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                        } else if (cur.chatMode == 1
                                                                && (KeyCodes.isMenu(key) || KeyCodes.isBack(key))) {
                                                            // The flag is false when the key also counts as
                                                            // clear.
                                                            boolean flag = true;
                                                            if (KeyCodes.isClear(key)) {
                                                                flag = false;
                                                            }
                                                            cur.removeSelected(flag);
                                                            keyResult = 2;
                                                            break;
                                                        }
                                                        if (ScreenManager2.isEmpty() && KeyCodes.isClear(key)) {
                                                            cur.resetToMenu();
                                                            keyResult = 2;
                                                            break;
                                                        }
                                                        keyResult = 0;
                                                        break;
                                                    }
                                                    case 5: {
                                                        if (KeyCodes.isClear(key)) {
                                                            Settings.applySettings();
                                                            cur.resetToMenu();
                                                            // Whether to restart is read after applySettings has
                                                            // run, so it reflects the newly applied values.
                                                            boolean restart = Settings.soundEnabled();
                                                            // Bit 4 of the settings flags reloads chatForm.
                                                            if ((Settings.getFlags() & 4) != 0) {
                                                                chatForm.reload();
                                                            }
                                                            if (restart) {
                                                                ScreenManager2.createDialog(Strings.lookup(Strings.RESTART_MSG));
                                                            }
                                                            keyResult = 2;
                                                            break;
                                                        }
                                                        // prevOpt is the selection before this key.
                                                        // handleTap2 compares against it below to detect a
                                                        // change.
                                                        int prevOpt = Settings.selectedOption;
                                                        // The memory state is sampled, refreshed and then
                                                        // restored to the old value, so checkMemory decides
                                                        // whether to accept the new one. A true result ends
                                                        // handling with result 1.
                                                        int memBase = Settings.getMemoryState();
                                                        Settings.refreshMemory();
                                                        int memNew;
                                                        if ((memNew = Settings.getMemoryState()) != memBase) {
                                                            Settings.setMemoryState(memBase);
                                                            if (Settings.checkMemory(memNew)) {
                                                                keyResult = 1;
                                                                break;
                                                            }
                                                        }
                                                        if (Settings.hasPendingMemory()) {
                                                            if (Settings.selectedOption == Settings.optionMemory) {
                                                                String prefix = "";
                                                                if (RecordStore.isAvailable()) {
                                                                    ScreenManager2.createFormDialog(
                                                                            prefix + Strings.lookup(Strings.OPTIMIZE_MSG),
                                                                            null, null, null, null);
                                                                } else {
                                                                    ScreenManager2.createDialog(
                                                                            prefix + Strings.lookup(Strings.OPTIMIZE_ASK));
                                                                }
                                                                // The tag set here is the answer that the dialog
                                                                // branch above checks for when the dialog is
                                                                // confirmed.
                                                                ScreenManager2.getLastDialog().setAnswer("optimize_memory");
                                                            } else if (Settings.selectedOption == Settings.optionClear) {
                                                                // Clearing the cache asks for confirmation only when
                                                                // confirmCacheClear is set. Otherwise the view is
                                                                // restored at once.
                                                                if (cur.confirmCacheClear) {
                                                                    ScreenManager2.createFormDialog(
                                                                            Strings.lookup(Strings.CLEAR_CACHE_MSG),
                                                                            null, null, null, null);
                                                                    ScreenManager2.getLastDialog().setAnswer("clear_cach");
                                                                } else {
                                                                    cur.restoreView();
                                                                }
                                                            } else if (Settings.selectedOption == Settings.optionChannel) {
                                                                // Input mode 1 starts the prompt at step 1, and
                                                                // other modes start it at step 10.
                                                                if (Settings.getInputMode() == 1) {
                                                                    cur.handlePromptStep(null, 1);
                                                                } else {
                                                                    cur.handlePromptStep(null, 10);
                                                                }
                                                            } else if (Settings.selectedOption == Settings.optionPassword) {
                                                                cur.handlePromptStep(null, 32);
                                                            } else if (Settings.selectedOption == Settings.optionLeave) {
                                                                cur.commandScreen = ScreenManager2.createDialog(
                                                                        Strings.lookup(Strings.SERVER_PROMPT));
                                                                showAlert("*****", null);
                                                            } else {
                                                                Settings.prepareMemory();
                                                                int memChanged = Settings.getMemoryState();
                                                                Settings.setMemoryState(memBase);
                                                                if (Settings.checkMemory(memChanged)) {
                                                                    keyResult = 1;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (displayListener.isRight()) {
                                                            Settings.nextPage();
                                                        } else if (displayListener.isLeft()) {
                                                            Settings.prevPage();
                                                        }
                                                        if (Settings.handleTap2(prevOpt)) {
                                                            active = true;
                                                        }
                                                        keyResult = 0;
                                                        break;
                                                    }
                                                    default:
                                                        keyResult = 0;
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                keyResult = 0;
                            }
                        }

                        int command = keyResult;
                        // Pending key state is cleared every frame, whether or not the key was
                        // handled.
                        displayListener.clear();
                        // Any handled key resets the repeat timer, so the next press is treated as
                        // a first press.
                        if (command > 0) {
                            cur.lastKeyTime = 0L;
                        }
                        // A redraw result or a dirty flag forces a repaint. The repaint is skipped
                        // while the pointer is still pressed.
                        if (command > 1 || cur.dirty) {
                            command = 2;
                            displayListener.flush();
                            if (!imageStore.isPressed()) {
                                showDefault();
                            }
                        }
                        // dirty and fullRedraw are cleared only after a consumed touch or a
                        // redraw, so they survive frames with no input.
                        if (touchResult > 0 || command > 1) {
                            cur.dirty = false;
                            cur.fullRedraw = false;
                        }
                    }

                    Display cur = instance;
                    ScreenManager2.tick();

                    long timeout;
                    // Login timeout. When a backdrop is shown with a positive timeout that has
                    // elapsed since its start, the progress screen is replaced by a wait screen
                    // carrying the configured message and code.
                    if (Settings.getLoginDelay() > 0 && ScreenManager2.hasBackdrop()
                            && (timeout = ScreenManager2.getTimeoutMs()) > 0L
                            && System.currentTimeMillis() > ScreenManager2.getStartTime() + timeout) {
                        ScreenManager2.dismissProgress();
                        ScreenManager2.showWait(Settings.getTimeoutMsg(), Settings.getTimeoutCode());
                    }

                    if (cur.chatScreen != null && cur.chatScreen.isVisible()) {
                        cur.chatScreen.tick();
                    }

                    // An unanswered first press of key 2 expires after longPressMillis, so a later
                    // press starts a new double press.
                    if (cur.hashPressTime > 0L && System.currentTimeMillis() - cur.hashPressTime > cur.longPressMillis) {
                        cur.hashPressTime = 0L;
                    }

                    // chatMode 2 waits for ConnectionReset to become ready. It then switches to
                    // mode 0 and dismisses the progress screen. Connection upkeep is skipped
                    // meanwhile.
                    if (cur.chatMode == 2) {
                        if (ConnectionReset.isReady()) {
                            cur.chatMode = 0;
                            ScreenManager2.dismissProgress();
                        }
                    } else {
                        if (connection.isActive()) {
                            connection.tickIfDue();
                            // After idleTimeoutMs (60 s) of connection idleness in state 1 with
                            // the timer enabled, command 1046 is sent once. activeIndex blocks
                            // repeats until the connection ends.
                            if (cur.screenState == 1 && Settings.enableTimer && cur.activeIndex == -1
                                    && connection.getIdleMillis() >= cur.idleTimeoutMs) {
                                ErrorInfo info = chatManager.newErrorInfo();
                                info.setCode(1046);
                                cur.activeIndex = 1;
                                cur.sendCommand(1046, "1", null);
                            }
                            connection.checkState(true);
                        } else if (cur.activeIndex != -1) {
                            int idx;
                            if (!cur.chatLog.isEmpty()
                                    && (idx = cur.chatLog.indexOf(String.valueOf(1046))) >= 0) {
                                cur.chatLog.removeElementAt(idx);
                                cur.pendingParams.removeElementAt(idx);
                                if (cur.chatLog.isEmpty()) {
                                    cur.queueTime = 0L;
                                }
                            }
                            cur.activeIndex = -1;
                            cur.sendCommand(1032, null, null);
                        }

                        if (commandBar != null) {
                            commandBar.update();
                        }

                        switch (cur.screenState) {
                            case 1:
                                cur.processPendingCommands();
                                break;
                            case 5: {
                                gameMap.refresh();
                                int flags;
                                // Only the first set flag is handled per frame, in the order 8,
                                // 0x10, 0x20, then 1. Bit 1 acts only when none of the others is
                                // set.
                                if (((flags = Settings.getFlags()) & 8) != 0) {
                                    cur.musicTrack.setPaused(true);
                                    break;
                                }
                                // Texts are reloaded in order: apply settings, switch locale,
                                // reset fonts, retitle the menus that hold looked-up strings, then
                                // save.
                                if ((flags & 0x10) != 0) {
                                    // language or font changed: reload the texts
                                    Settings.fontChanged = true;
                                    Settings.applySettings();
                                    Strings.setLocale(Settings.localeName);
                                    ErrorText.resetFonts();
                                    aboutScreen.setTitle(Strings.lookup(Strings.MENU_ROOT));
                                    cur.playerMenuItem.setTitle(Strings.lookup(Strings.MENU_CHAT));
                                    Settings.saveSettings();
                                    break;
                                }
                                if ((flags & 0x20) != 0) {
                                    chatManager.refresh();
                                    break;
                                }
                                if ((flags & 1) != 0) {
                                    cur.hideOverlay();
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        Housekeeping.run();

                        ServerMessage2 warn;
                        // A pending link notice is shown only when a type 1 message with a
                        // non-empty body arrives. pendingLink is cleared only then, so it keeps
                        // waiting otherwise.
                        if (cur.pendingLink && (warn = ConnectionReset.pollMessage(1)) != null) {
                            String val;
                            if ((val = warn.getBody()) != null && val.length() > 0) {
                                AlertDisplay.showNotice(val);
                            }
                            cur.pendingLink = false;
                        }
                    }

                    // The network is polled only while the canvas is shown and not paused.
                    if (!instance.paused && instance.isShown()) {
                        pollNetwork();
                    }
                }

                Thread.yield();
                long frameTime;
                // Frames last at least minFrameMillis (50 ms), about 20 frames per second. A 20 ms
                // frame pauses for 30 ms, and frames of 50 ms or more do not pause.
                if ((frameTime = System.currentTimeMillis() - frameStartMillis) < minFrameMillis) {
                    Painter.pause(minFrameMillis - frameTime);
                }

                // A collection is requested at most every gcIntervalMillis (3 s), timed from the
                // last request.
                if (System.currentTimeMillis() - this.gcLastMillis >= this.gcIntervalMillis) {
                    System.gc();
                    this.gcLastMillis = System.currentTimeMillis();
                }
            } catch (Exception ex) {
            }
        }
    }
}
