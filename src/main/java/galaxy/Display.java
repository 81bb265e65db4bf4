/*
 * Runs the whole client on one full-screen canvas. A single worker thread shows a splash, loads
 * settings, sounds, fonts, strings and theme, and builds every menu and view. It then loops with
 * frames of at least 50 ms: each frame takes a capped batch of server lines, turns pointer and key
 * input into actions on the view that has focus, runs upkeep for the current state and repaints.
 * The integer state selects the mode: 1 is the in-room chat view, 3 the main menu and 5 the
 * settings screen. A separate session state on the shared ServerSession steps through
 * registration, login and the joined room. Outgoing lines are written only through queueLine,
 * which also interleaves a rolling checksum line. repaintNow and paint share a counter handshake,
 * so a requested frame is drawn exactly once before the caller goes on.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ConnectionManager;
import unnamed.ObjectRegistry;
import unnamed.ErrorInfo;
import unnamed.MenuBuilder;
import unnamed.SoundPlayer;
import unnamed.Theme;
import unnamed.Resources2;
import unnamed.ProgressBarView;
import unnamed.ScrollBar;
import unnamed.ScreenManager2;
import unnamed.KeyCodes;
import unnamed.PointerTracker;
import unnamed.ServerSession;
import unnamed.ViewBounds;
import unnamed.ImageData;
import unnamed.RecordStore;
import unnamed.Form;
import unnamed.ScreenListener;
import unnamed.GameMap;
import unnamed.FormScreen;
import unnamed.KeypadScreen;
import unnamed.DialogScreen;
import unnamed.BrowserForm2;
import unnamed.ErrorText;
import unnamed.Screen2;
import unnamed.Message;
import javax.microedition.media.Manager;
import unnamed.AddonManager;
import unnamed.AlertDisplay;
import unnamed.ConnectionReset;
import unnamed.DialogCallback;
import unnamed.FontManager;
import unnamed.HtmlParser;
import unnamed.ItemMessage;
import unnamed.ListEntry;
import unnamed.MenuForm;
import unnamed.MenuItem;
import unnamed.ResourceLoader;
import unnamed.ServerMessage2;
import unnamed.TextCodec;
import unnamed.WorldObject;

/**
 * The one canvas the app draws on. Much of its state is static, and other classes reach the canvas
 * through instance and the shared views without holding a reference.
 */
public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {
   /**
    * Height passed to room's bounds in run and relayout. The static block sets it to 82.
    */
   public static int panelHeight;
   /**
    * Updated by CURRENT_VERSION replies. showMainMenu compares it with the value parsed from "122"
    * to decide whether to add the news item.
    */
   private static int serverVersion;
   /**
    * Incremented on every loop pass while instance exists and state is non-zero, including hidden
    * frames.
    */
   private int frameCount;
   /**
    * Incremented at the end of every repaintNow call that got past its guards.
    */
   private int repaintCount;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * getUserSuffix reads its length and characters and returns a scrambled copy of the same
    * length.
    */
   public static String authToken;
   /**
    * Read from the application properties by getConfig during setup. smsNumber and smsText go into
    * the IDENT line sent after the HAAAPSI reply.
    */
   private String smsNumber;
   private String smsText;
   /**
    * Host that connect passes to session.connect. It stays fixed across the port fallbacks.
    */
   private String serverHost;
   /**
    * First port connect tries when no target is given. Its value also decides the fallback order.
    */
   private String serverPort;
   /**
    * Extra parameters read during setup. getHeaderSuffix turns a non-empty value p into ";p".
    */
   private static String portParams;
   /**
    * Sent as the PARTNER line after USER for a new account.
    */
   private String partId;
   /**
    * Sent as the second field of the IDENT line.
    */
   private String buildNumber;
   /**
    * Second input to the hash that forms the REGISTER payload.
    */
   public static String inviteCode;
   /**
    * Sent as the REFERER line for a new account.
    */
   private String referrer;
   /**
    * Set when REGISTER is sent. The next sendUserCommand follows USER with PARTNER, REFERER and
    * PHONE once, then clears it.
    */
   private boolean newAccount;
   /**
    * Multiplier in getUserSuffix and step size for gameTimeMillis in paint. It is 32 after the
    * static block.
    */
   public static long hashSeedA;
   /**
    * Counter fed into getUserSuffix. It rises by one for each polled key and each getUserSuffix
    * call with a suffix, and resetToMenu sets it to 1035.
    */
   private static long elapsedTime;
   /**
    * Advanced by hashSeedA on each splash paint that draws the logo. It keys the shuffle of
    * Painter.alphabet and is added per character in getUserSuffix.
    */
   public static long gameTimeMillis;
   /**
    * Decremented on every menu paint in states 3 and 4. Once negative, its high bits change the
    * branch getUserSuffix takes.
    */
   private static long baseTime;
   /**
    * The application object. It gives getConfig its properties and is asked to open URLs and to
    * destroy the app.
    */
   private static Log midlet;
   /**
    * Set by the constructor. Static helpers, repaintNow and the frame loop all act through it.
    */
   public static Display instance;
   /**
    * Display wrapper obtained for the midlet. setCurrentDisplay switches screens through it and
    * signalAlert vibrates through it.
    */
   private static FakeDisplay display;
   /**
    * Last screen passed to setCurrentDisplay, recorded even when it was already current. resume
    * shows it again.
    */
   private static Displayable currentScreen;
   /**
    * Loop flag for run. quit clears it, and signalAlert does nothing while it is false.
    */
   public boolean running;
   /**
    * Set by pause and cleared by resume. A paused canvas skips input handling and repainting in
    * the frame loop.
    */
   private boolean paused;
   /**
    * Time base for held-key repeat. Zero means the next polled key starts a new press. injectKey,
    * key presses and releases, and any handled key result reset it.
    */
   private long repeatTime;
   /**
    * Minimum gap between repeats of a held key. The key step sets it to 50 ms before every use.
    */
   private long inputRepeatMillis;
   /**
    * Time of an unanswered first press of key 2 in the chat view. Zero means none is pending.
    */
   private long key2PressTime;
   /**
    * Two presses of key 2 closer than this (500 ms) open the message details.
    */
   private long doublePressMillis = 500L;
   /**
    * Start of the current loop pass, used to pad the pass to minFrameMillis.
    */
   private long frameStartMillis;
   /**
    * Shortest loop pass (50 ms). connect also polls the session at this interval while waiting.
    */
   private long minFrameMillis = 50L;
   /**
    * Time of the last forced System.gc. The loop runs another one once gcIntervalMillis (3 s) has
    * passed.
    */
   private long gcLastMillis;
   private long gcIntervalMillis = 3000L;
   /**
    * drawClock reformats clockText at most every 3000 ms, and clockTime records when it last did.
    */
   private long clockTime;
   private String clockText;
   /**
    * One session object serves every connection. connect and disconnect reuse it, and only
    * staticClinitSuperClone replaces it.
    */
   private static ServerSession session;
   /**
    * Set by injectKey. The key step then treats the frame as one that needs a flush and a repaint,
    * even when no key produced a result.
    */
   private boolean dirty;
   /**
    * When set, the next paint fills the whole screen first and then clears the flag. Handlers set
    * it after changes that leave stale pixels.
    */
   public static boolean fullClear;
   /**
    * Handshake with paint. repaintNow clears it before asking for a frame, and paint sets it true
    * when the frame is finished.
    */
   private boolean frameReady;
   /**
    * Lets repaintNow keep waiting while the canvas is hidden. paint clears it once the logo has
    * been drawn.
    */
   private boolean canvasReady;
   /**
    * requestedPaints rises in repaintNow and completedPaints in paint. paint draws only while the
    * first is ahead of the second.
    */
   private int requestedPaints;
   private int completedPaints;
   /**
    * True while the first logo is up. paint then clears to black, or to white on one build
    * variant, and draws logoImage.
    */
   private boolean showingSplash;
   private Image logoImage;
   /**
    * Loaded only on one build variant. While loading, paint draws it anchored at the top right.
    */
   private Image backImage;
   private long splashStart;
   /**
    * Minimum time each splash stage stays up, counted from splashStart.
    */
   private long splashMillis = 1500L;
   /**
    * True from the second splash until setup finishes. paint shows the progress bar while it is
    * set.
    */
   private boolean loading;
   /**
    * 0 is the normal chat view and 1 is item mode, a cursor over the own items at ownLocation. 2
    * waits after clearCache until ConnectionReset reports ready.
    */
   private int chatMode;
   /**
    * Reset to 0 on each successful connect.
    */
   private int frameCount2;
   /**
    * Users and objects of the current room. It is built in run and cleared by clearState.
    */
   private static ObjectRegistry room;
   /**
    * Set by joinChannel. The next 353 reply clears the old room state before it adds users, and
    * then clears this flag.
    */
   private boolean joined;
   /**
    * True from startSession until disconnect or clearState. It selects the in-game main menu and
    * gates 850 notices and the cache-clear confirmation.
    */
   private boolean inSession;
   /**
    * Status code and text saved by rememberOwnStatus. The next topic reply (332) after a join
    * restores them. A zero code means nothing is saved.
    */
   private int rememberedStatus;
   private String rememberedText;
   /**
    * Set by joinChannel and used up by the first 332 reply. That reply alone re-sends the
    * remembered status.
    */
   private boolean freshJoin;
   /**
    * Sequence number put into each outgoing PRIVMSG. It rises after each send and is reset to 0 on
    * connect.
    */
   private int messageSeq;
   /**
    * One past the counter of the last P line from the server. paint compares it with messageSeq.
    */
   private int ackedSeq;
   /**
    * Number of messages formatText has passed through AddonManager since the last JOIN or 353.
    * After 5, later messages are shown raw.
    */
   private int formattedCount;
   /**
    * Start of the held-key scroll in item mode. Zero restarts the acceleration. Key presses and
    * consumed touches reset it.
    */
   private long lastScrollTime;
   private long scrollDelay = 50L;
   /**
    * In item mode, the position room scrolls to. Held up and down keys change it, and
    * removeSelected uses it.
    */
   private int ownLocation;
   /**
    * Grows by 3 per scroll step while a key is held in item mode. pointerReleased resets it.
    */
   private int scrollAccel;
   /**
    * Set by a tap in item mode. When set, the scroll step returns key result 2 so the frame is
    * flushed and repainted. Cleared once a frame reports handled input.
    */
   private boolean fullRedraw;
   /**
    * Mode of the canvas. 1 is the chat view, 3 the main menu and 5 the settings, and 4 is set
    * after recovery starts. 0 makes the loop only pace itself.
    */
   public int state;
   /**
    * State saved at the start of each connect. A dialog that closes with result code -10 restores
    * it.
    */
   private int stateBeforeConnect;
   private String lastLine;
   private String[] lastTokens;
   /**
    * First HAAAPSI argument. computeHash hashes it, and getUserSuffix mixes it in. A non-null
    * getUserSuffix argument replaces it.
    */
   private static String serverAddress;
   /**
    * Text entry screen. createTextBox makes a new one, and closeTextBox drops it after restoring
    * the screen it returns to.
    */
   private static Form textBox;
   /**
    * Text picked from the message details. While it is non-empty the details offer an item that
    * clears it. It must never be null when showMessageInfo runs.
    */
   public static String pendingChatText;
   /**
    * Frame view that hosts another displayable (see showInFrame). Its key input is checked before
    * any other view.
    */
   private static ErrorText frame;
   public static GameMap gameMap;
   private static KeypadScreen keypad;
   public static ScrollBar scrollBar;
   private static ViewBounds viewBounds;
   /**
    * paneWidth and paneHeight size every menu. computeLayout sets them from the screen, with
    * minimums of 120 by 110 and paneWidth capped at 340.
    */
   public static int paneWidth;
   public static int paneHeight;
   /**
    * Pane size before paneWidth is capped at 340.
    */
   public static int widePaneWidth;
   public static int widePaneHeight;
   /**
    * Rebuilt by showMainMenu. Its item ids are what handleItemAction's main-menu switch acts on.
    */
   public FormScreen mainMenu;
   /**
    * Reused for every user or object. showContextMenu clears and refills it.
    */
   private FormScreen contextMenu;
   private FormScreen ownMenu;
   /**
    * Filled by 852 replies and built by 853. Choosing an item sends ACTION for the selected user.
    */
   private static FormScreen actionList;
   /**
    * A new MenuForm is created each time showStatusMenu runs, so it is null until the status menu
    * is first opened.
    */
   private FormScreen statusMenu;
   /**
    * Reused list of options for pages that the connection loads. While visible it takes touch and
    * key input ahead of the current screen.
    */
   public FormScreen pageOptions;
   /**
    * Actions for the chat line under the cursor, built by showMessageInfo.
    */
   private FormScreen messageInfo;
   /**
    * Users listed by menuBuilder. Choosing an entry focuses or selects that user, and closing it
    * clears menuBuilder's users.
    */
   private FormScreen playerList;
   private MenuBuilder menuBuilder;
   /**
    * One entry per EVENT code. applyEvent adds or updates entries and removes an entry whose level
    * is 0.
    */
   private FormScreen eventList;
   /**
    * 30 by 30 tap area at the right edge above the room bar. placeEventButton sets it.
    */
   private ViewBounds eventButton;
   /**
    * Shared key state that the canvas key callbacks and injectKey write and the frame loop polls.
    */
   public static KeyCodes keyCodes;
   public static PointerTracker pointerTracker;
   /**
    * run assigns one new Theme to both softKeys and altSoftKeys, so after setup the two names
    * refer to the same object.
    */
   public static Theme softKeys;
   private static Theme altSoftKeys;
   /**
    * The chat view. Its active flag switches many handlers between chat input and the room view.
    */
   public static SoundPlayer chatDisplay;
   /**
    * Set by the 881 reply and cleared on connect and in clearState. showStatusChange posts nothing
    * while it is false.
    */
   private boolean statusNotices;
   private SoundTrack musicTrack;
   private SoundTrack mentionSound;
   private SoundTrack eventSound;
   /**
    * Page overlay over the canvas. While it is active it gets first call on touches, keys and
    * painting.
    */
   public static ConnectionManager connection;
   /**
    * -1 while no automatic away status is set. It becomes 1 when the idle timer sends code 1046,
    * and returns to -1 when the connection ends.
    */
   private int autoAway = -1;
   /**
    * Connection idle time in milliseconds (60000) after which the away emote is sent.
    */
   private int awayDelay = 60000;
   /**
    * Taken from hasPointerEvents in the constructor. The frame loop handles touches only when it
    * is true.
    */
   public static boolean hasPointer;
   /**
    * Recomputed each frame. When true, touches outside the status menu and keys go to the
    * connection.
    */
   private boolean overlayShown;
   private BrowserForm2 browserForm;
   /**
    * User or object the next menu command applies to. showMenuFor, showContextMenu and
    * closeMenuFor set and clear it.
    */
   private Message selectedUser;
   /**
    * "Name," set by startReplyTo. The next message sent through slot 5 of handleCommand checks it
    * once and then clears it.
    */
   private String replyPrefix;
   /**
    * Entries filled by ListCommands from 858 and 870 replies. sendListCommands empties it before
    * each join.
    */
   private final Vector menuEntries = new Vector();
   /**
    * Entry list that handleMenuItem builds submenus and page URLs from. The show methods point it
    * at menuEntries or at an object's filtered entries.
    */
   private Vector activeEntries;
   /**
    * pointerX holds the rolling checksum that queueLine sends as "ct" lines. pointerY holds the
    * hash of serverAddress that seeds it.
    */
   private int pointerX;
   private int pointerY;
   /**
    * dragStartY counts encoded bytes and cursorIndex counts lines written since connect.
    * accessLevel sets how many lines pass between checksum lines.
    */
   private int dragStartY;
   private int accessLevel = 1;
   private int cursorIndex;
   private boolean waitAfterDialog;
   /**
    * When graphics is non-null, paint draws into it and then copies offscreenImage to the screen.
    */
   private Graphics graphics;
   private Image offscreenImage;
   public static ProgressBarView progressBar;
   /**
    * True while textBox is the current displayable. repaintNow returns at once while it is set.
    */
   private static boolean textBoxShown;
   /**
    * Records which main-menu choice opened the app-password prompt: 0 for login (choice 1), 1 for
    * the login form (choice 14).
    */
   private int gateChoice = 0;
   private FormScreen loginForm;
   private String loginName;
   private String loginPassword;
   private String loginId;
   /**
    * Dialog of the two-key capture in settings. While it is set in state 5, the next polled keys
    * are captured instead of handled.
    */
   private DialogScreen keyCaptureDialog;
   private int keyCaptureStep;
   /**
    * Account id and name saved before a RECOVER is sent. On the next own join they are sent in a
    * HISTORY request once.
    */
   private String previousId;
   private String previousName;
   /**
    * Set by a RECOVER send. The next sendListCommands sends the PHONE line once.
    */
   private boolean sendPhoneNext;
   /**
    * Time of the last EMO sent. A queued status waits until statusGapMs (3 s) have passed since
    * it.
    */
   private long lastEmoTime;
   private long statusGapMs = 3000L;
   /**
    * Set by the proxy info reply. The frame loop shows the next non-empty type 1 message as a
    * notice and then clears it.
    */
   private boolean proxyInfoPending;
   /**
    * Port of the connect attempt in progress.
    */
   private static String connectTarget;
   private static String[] fallbackPorts;
   /**
    * Lines handled in the current batch. processServerMessageBatch stops at maxLines (10).
    */
   private int linesRead;
   private int maxLines = 10;
   /**
    * Index of the event whose icon the chat view shows. It advances each blink interval while
    * events exist.
    */
   private int eventIconIndex;
   private boolean blinkOff;
   private long lastBlinkTime;
   private long blinkInterval = 2000L;
   /**
    * queuedCodes and queuedTexts are parallel queues of status changes that wait to be sent.
    * queuedSince is 0 while they are empty.
    */
   private long queuedSince;
   private long queueDelay = 5000L;
   private Vector queuedCodes = new Vector();
   private Vector queuedTexts = new Vector();
   /**
    * Last status the client itself sent or accepted. A differing server update for the own user
    * queues this status again when delayStatus is on.
    */
   private int sentStatus;
   private String sentText;
   /**
    * promptStep is the step the next password input belongs to. pendingInput holds the first entry
    * of a new password until it is confirmed.
    */
   private int promptStep;
   private String pendingInput = "";
   /**
    * Join or part banner. noticeNick is null when none is shown. paint hides the banner
    * noticeMillis after noticeStart.
    */
   private long noticeStart;
   private long noticeMillis = 3000L;
   private String noticeNick;
   private int noticeIconY;
   private ImageData noticeIcon;
   /**
    * Count of own JOIN lines since connect. The first one stores the nick.
    */
   private int ownJoins;
   /**
    * Set when the user is removed from the room by moderation. The main menu then offers Play, and
    * Play shows the room list instead of the chat view.
    */
   private boolean thrownOut;
   /**
    * tickIfDue and repaintIfDue repaint only while ticking is set and at most once per frameDelay
    * (or half of it) since lastPollTime.
    */
   private static long lastPollTime;
   private static long frameDelay;
   private static boolean ticking;
   /**
    * The version text is drawn on the first loading frame only.
    */
   private boolean showVersion = true;
   /**
    * Set by every real key press and never cleared in this class.
    */
   public static boolean keyPressedFlag;
   /**
    * Width of clockText in font 3, measured when the text changes.
    */
   private static int clockWidth;

   static {
      // staticClinitSuperClone repeats every assignment in this block, so a default changed here
      // has to be changed there as well.
      MultiME.classLoaded("galaxy.be");
      panelHeight = 82;
      serverVersion = 0;
      screenWidth = 240;
      screenHeight = 320;
      authToken = "5itndg36hj";
      hashSeedA = 32L;
      elapsedTime = 1031L;
      gameTimeMillis = 33L;
      baseTime = 0L;
      session = new ServerSession();
      String[] values = {"30", "188", "13", "55"};
      pendingChatText = "";
      frame = new ErrorText();
      gameMap = new GameMap();
      scrollBar = new ScrollBar();
      viewBounds = new ViewBounds();
      keyCodes = new KeyCodes();
      pointerTracker = new PointerTracker();
      chatDisplay = new SoundPlayer();
      progressBar = new ProgressBarView();
      // connect tries these ports after serverPort fails, in this order.
      fallbackPorts = new String[]{"120", "103"};
      frameDelay = 100L;
      ticking = true;
      clockWidth = 0;
   }

   /**
    * Must run before run. It sets instance, which setCurrentDisplay, repaintNow and every static
    * helper use. hasPointer is fixed here and decides whether the frame loop handles touches.
    */
   public Display(Log midlet) {
      Display.midlet = midlet;
      display = FakeDisplay.getDisplay(midlet);
      this.setFullScreenMode(true);
      hasPointer = this.hasPointerEvents();
      keyCodes.setCanvas(this);
      // instance and display are both set before setCurrentDisplay, which reads display and maps a
      // null screen to instance.
      instance = this;
      setCurrentDisplay(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands are only offered to the preview hook. Nothing else happens, whatever it returns.
      if(!MultiME.previewCommandAction(this, command, displayable)) {
      }
   }

   public static boolean isDemoMode() {
      return false;
   }

   /**
    * A null screen means this canvas. currentScreen is always recorded. textBoxShown and
    * setCurrent change only when the screen is not already current, so showing the same screen
    * again keeps the previous textBoxShown value.
    */
   public static void setCurrentDisplay(Displayable screen) {
      if(screen == null) {
         screen = instance;
      }

      currentScreen = screen;
      if(display.getCurrent() == screen) {
         return;
      }
      textBoxShown = screen == textBox;
      display.setCurrent(screen);
   }

   /**
    * Used by handleEvent in state 2. An open screen puts the alternate bar in mode 2. Otherwise
    * Profiles.getState decides: state 9 sets the two alternate labels, 10 sets mode 5, and any
    * other value sets mode 4.
    */
   public static void chooseAltSoftKeys() {
      if(ScreenManager2.hasCurrent()) {
         altSoftKeys.setMode(2);
         return;
      }
      switch(Profiles.getState()) {
      case 9:
         altSoftKeys.setLabels(Strings.get(Strings.ALT_LEFT), Strings.get(Strings.ALT_RIGHT));
         return;
      case 10:
         altSoftKeys.setMode(5);
         return;
      default:
         altSoftKeys.setMode(4);
         return;
      }
   }

   /**
    * Used by handleEvent in state 5. While a screen is open the alternate bar is left as it is.
    * Otherwise it gets the menu and refresh labels.
    */
   public static void refresh() {
      if(ScreenManager2.hasCurrent()) {
         return;
      }
      altSoftKeys.setLabels(Strings.get(Strings.MENU_LEFT), Strings.get(Strings.REFRESH_RIGHT));
   }

   // Updates the softkey bar for the current state and the screen that asks for it.
   public final void handleEvent(Object source) {
      // The loop runs at most twice. When source is null and a screen is open, source becomes that
      // screen and the state checks run again.
      while(true) {
         if(this.state == 5) {
            refresh();
            return;
         }
         if(this.state == 2) {
            chooseAltSoftKeys();
            return;
         }
         // While page options are shown, the connection takes over the soft keys in mode 2.
         if(source == this.pageOptions && this.pageOptions.isVisible()) {
            connection.setMode(2);
            return;
         }
         if(source != null || !ScreenManager2.hasCurrent()) {
            break;
         }
         source = ScreenManager2.getCurrent();
      }

      // A dialog keeps whatever bar it already has.
      if(source instanceof DialogScreen) {
         return;
      }
      if(source == frame) {
         softKeys.setMode(2);
         return;
      }
      // While the connection is busy the bar is not changed. A pending request is cancelled unless
      // pageOptions is open.
      if(connection.isBusy()) {
         if(!this.pageOptions.isVisible()) {
            connection.cancel();
         }
         return;
      }
      if(this.state == 5 && source == null) {
         softKeys.setLabels(Strings.get(Strings.MENU_LEFT), Strings.get(Strings.EXIT_RIGHT));
         return;
      }
      // The chat view as source, or a progress screen over an active chat, goes to
      // updateMenuButton. Every other source is handled inside this block.
      if(source != chatDisplay && (!ScreenManager2.isProgressShown() || !chatDisplay.isActive())) {
         if(source == this.mainMenu) {
            if(!Settings.sessionActive) {
               softKeys.setMode(1);
               return;
            }
            softKeys.setMode(7);
            return;
         }
         // Any other open screen gets mode 2. With nothing open only state 1 sets mode 6, and
         // other states leave the bar as it is.
         if(source != null) {
            softKeys.setMode(2);
            return;
         }
         if(this.state == 1) {
            softKeys.setMode(6);
         }
         return;
      }
      updateMenuButton();
   }

   private static void setSoftKeyLabels(String left, String right) {
      softKeys.setLabels(left, right);
   }

   /**
    * While the chat view is active the bar shows mode 8 and does not react. Otherwise it is mode 6
    * and enabled.
    */
   public static void updateMenuButton() {
      if(chatDisplay.isActive()) {
         Theme view;
         (view = softKeys).setMode(8);
         view.setEnabled(false);
         return;
      }
      softKeys.setMode(6);
      softKeys.setEnabled(true);
   }

   // The chat softkey bar is shown only while the game runs normally; otherwise the alternate bar.
   public static Theme getActiveView() {
      if(instance.state != 5 && instance.state != 2 && !chatDisplay.isActive()) {
         return softKeys;
      }
      return altSoftKeys;
   }

   /**
    * Pressed and caption on softKeys are cleared after every paint, even when the alternate bar
    * was drawn. Either one therefore lasts a single frame.
    */
   private static void paintActiveView(Graphics g) {
      Theme view;
      (view = getActiveView()).paint(g);
      softKeys.setPressed(false);
      softKeys.setCaption(null);
      if(ScreenManager2.hasBackdrop()) {
         Resources2.fillBackground(g, 0, view.getY(), screenWidth, view.getHeight());
      }
   }

   /**
    * Runs when a Screen2 reports a key status that is neither 0 nor 5. A confirmed FormScreen is
    * dispatched by which menu it is and by its selected key, and a confirmed KeypadScreen passes
    * its input to the dialog listener. A cancel closes the screen, except the main menu with no
    * session. Cancelling the main menu during a session quits. Returns true when the screen was
    * confirmed or the cancel was accepted.
    */
   private boolean handleItemAction(Screen2 screen) {
      boolean handled = false;
      if(screen.isConfirmed()) {
         if(screen instanceof FormScreen) {
            FormScreen menu = (FormScreen)screen;
            String key = menu.getSelectedKey();
            // A key starting with "#" names a menu entry that handleMenuItem resolves. Any other
            // key is a numeric id that each branch below reads its own way.
            if(key.startsWith("#")) {
               this.handleMenuItem(menu, key);
            } else {
               int id = Painter.toInt(key);
               if(menu == this.mainMenu) {
                  ScreenManager2.enterScreen(this.mainMenu);
                  switch(id) {
                  case 1:
                     // With an app password set, its prompt is shown before the login.
                     // gateChoice records which choice opened the prompt: 0 here, 1 for choice
                     // 14.
                     if(Settings.appPassword.length() > 0) {
                        this.gateChoice = 0;
                        this.handlePromptStep(null, 20);
                        break;
                     }
                     this.login();
                     break;
                  case 2:
                     // Opens the registration page with the PartID property in its query and the
                     // main menu as its return screen. openUrl appends the login fields.
                     this.openUrl("http://portal.example/services/?a=registration_main&partner=" + getConfig("PartID"), this.mainMenu);
                     break;
                  case 3:
                     // After the user was removed from the room, Play lists the rooms instead of
                     // returning to the chat view.
                     if(!this.thrownOut) {
                        // Returning to the game sets state 1 and opens the chat view, refreshes
                        // the bar for the current screen and saves the own status for a later
                        // restore.
                        this.state = 1;
                        softKeys.reset();
                        chatDisplay.setActive(true);
                        this.handleEvent(ScreenManager2.getCurrent());
                        this.rememberOwnStatus();
                        break;
                     }
                     this.showRoomList();
                     break;
                  case 4:
                     this.openUrl("http://portal.example/services/?a=mainmenu_help", this.mainMenu);
                     break;
                  case 5:
                     this.openUrl("http://portal.example/services/?a=support_version_update", this.mainMenu);
                     break;
                  case 6:
                     // tryOpenUrl quits the app when the platform must exit before it can open the
                     // link. Otherwise the main menu is rebuilt.
                     this.tryOpenUrl("studio.example/galaforum/", false);
                     this.resetToMenu();
                     break;
                  case 7:
                     this.tryOpenUrl("studio.example/galahelp/", false);
                     this.resetToMenu();
                     break;
                  case 8:
                     // connect closes any old session first. On success, session state 3 makes the
                     // next server line that reaches the session switch open the Latin-text prompt
                     // (mode 10), whose input is sent as RECOVER.
                     if(this.connect()) {
                        session.setState(3);
                        this.state = 4;
                     }
                     break;
                  case 9:
                     this.openUrl("http://portal.example/services/?a=main", this.mainMenu);
                     break;
                  case 10:
                     this.openUrl("http://portal.example/services/?a=invite_friend", this.mainMenu);
                     break;
                  case 11:
                     // Opens the settings screen (state 5): no pending change, first page; the
                     // current values are saved.
                     Settings.clearFlags();
                     Settings.resetOptions();
                     Settings.save();
                     this.state = 5;
                     break;
                  case 12:
                     String site;
                     // Choice 12 opens one of two sites, chosen by whether the language code is
                     // "ru".
                     if(Strings.getLanguage().equals("ru")) {
                        site = "wap-ru.example/";
                     } else {
                        site = "wap.example/";
                     }

                     this.tryOpenUrl(site, false);
                     this.resetToMenu();
                     break;
                  case 13:
                     this.quit();
                     break;
                  case 14:
                     if(Settings.appPassword.length() > 0) {
                        this.gateChoice = 1;
                        this.handlePromptStep(null, 20);
                        break;
                     }
                     this.showLoginForm(true);
                     break;
                  default:
                     break;
                  }
               } else if(menu == actionList) {
                  // The list is closed before anything is sent, and nothing is sent when no user
                  // is selected.
                  ScreenManager2.showScreen(actionList, false);
                  if(this.selectedUser != null) {
                     int userId = this.selectedUser.getId();
                     // ACTION is not sent when the action list was opened from the context menu
                     // for the user's own entry.
                     if(actionList.getParent() != this.contextMenu || userId != getOwnId()) {
                        chatDisplay.back();
                        // Sends "ACTION <item id> <user id>". For example, item 4 on user 17 gives
                        // "ACTION 4 17".
                        this.queueLine("ACTION " + String.valueOf(id) + " " + String.valueOf(userId));
                     }
                  }
               } else if(menu == this.contextMenu) {
                  ScreenManager2.enterScreen(this.contextMenu);
                  switch(id) {
                  case 1:
                     ScreenManager2.closeAll();
                     // All screens are closed before the message input opens. For a user other
                     // than oneself the input starts with "Name, ".
                     this.startMessageTo(this.selectedUser);
                     break;
                  // Cases 3 to 7 send KICK, BAN, INVITE, OP or DEOP with the selected user's id.
                  // Each does nothing when no user is selected.
                  case 3:
                     if(this.selectedUser != null) {
                        int userId = this.selectedUser.getId();
                        chatDisplay.back();
                        this.queueLine("KICK " + String.valueOf(userId));
                     }
                     break;
                  case 4:
                     if(this.selectedUser != null) {
                        int userId = this.selectedUser.getId();
                        chatDisplay.back();
                        this.queueLine("BAN " + String.valueOf(userId));
                     }
                     break;
                  case 5:
                     if(this.selectedUser != null) {
                        this.queueLine("INVITE " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 6:
                     if(this.selectedUser != null) {
                        this.queueLine("OP " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 7:
                     if(this.selectedUser != null) {
                        this.queueLine("DEOP " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 10:
                     // The list starts at its first item and has the context menu as parent. The
                     // ACTION branch checks that parent to tell self-actions apart.
                     actionList.setSelectedIndex(0);
                     ScreenManager2.setScreen(actionList, this.contextMenu);
                     break;
                  case 28:
                     // Opens the menu of the room's current object with the context menu as
                     // parent.
                     this.showObjectMenu(this.contextMenu);
                     break;
                  default:
                     if(Painter.matches(key, "chat_6")) {
                        if(!room.isFocused()) {
                           room.focusUser(getOwnId());
                        }
                        break;
                     }
                     if(Painter.matches(key, "menu_main")) {
                        this.resetToMenu();
                        break;
                     }
                     this.handleMenuItem(this.contextMenu, key);
                     break;
                  }
               } else if(menu == null) {
                  ScreenManager2.enterScreen(null);
                  Profiles.select(Profiles.entries[((FormScreen)null).getSelectedId()]);
                  Profiles.get(1).setValue(Profiles.current());
               } else if(menu == null) {
                  Settings.selectOption(id);
               } else if(menu == this.statusMenu) {
                  // The status menu reports its choice through applyStatus, which also closes it.
                  this.applyStatus();
               } else if(menu == this.pageOptions) {
                  ScreenManager2.enterScreen(this.pageOptions);
                  connection.clearPending();
                  String command;
                  // A key without '~' is a request: the text before the first space is the command
                  // and the rest its one argument. For example "page 12" sends command "page" with
                  // argument "12". A key with '~' splits into target, url and up to two
                  // parameters.
                  if((command = this.pageOptions.getSelectedKey()) != null) {
                     String[] parts;
                     if((parts = Painter.split(command, '~')).length == 1) {
                        String argument = null;
                        int space;
                        // indexOf(32) finds a space. A space at index 0 is not used as a split
                        // point, so the whole key becomes the command.
                        if((space = command.indexOf(32)) > 0) {
                           argument = command.substring(space + 1);
                           command = command.substring(0, space);
                        }

                        connection.sendRequest(command, new String[]{argument});
                     } else {
                        String target = parts[0];
                        String url = parts[1];
                        String firstParam = null;
                        if(parts.length > 2) {
                           firstParam = parts[2];
                        }

                        String secondParam = null;
                        if(parts.length > 3) {
                           secondParam = parts[3];
                        }

                        int space;
                        // A target of "cmd rest" splits into command "cmd" and target "rest".
                        // Without a space, command stays the whole key string, '~' parts included.
                        if((space = target.indexOf(32)) > 0) {
                           command = target.substring(0, space);
                           target = target.substring(space + 1);
                        }

                        // Pages flagged "browser" are loaded through the connection. Others open
                        // through the screen manager.
                        if(this.pageOptions.hasFlag("browser")) {
                           connection.openBrowserPage(url, firstParam, secondParam, target, command);
                        } else {
                           ScreenManager2.openBrowser(url, firstParam, secondParam, target, command);
                        }
                     }
                  }
               } else if(menu == this.playerList) {
                  ScreenManager2.enterScreen(this.playerList);
                  ErrorInfo focused;
                  // The list id is negated before lookup. A user the room can focus gets focus,
                  // and the own menu when the chat view is active. Otherwise the entry held by
                  // menuBuilder becomes selectedUser and gets its menu.
                  if((focused = room.focusUser(-id)) != null) {
                     if(chatDisplay.isActive()) {
                        this.showMenuFor(null);
                     }
                  } else {
                     ErrorInfo listed = this.menuBuilder.getUser(-id);
                     this.selectedUser = listed;
                     this.showMenuFor(listed);
                  }

                  this.menuBuilder.clearUsers();
               } else if(menu == this.eventList) {
                  this.openEvent(id);
               } else if(menu == this.messageInfo) {
                  ScreenManager2.enterScreen(this.messageInfo);
                  // chat_1 focuses the sender by id, chat_5 joins the channel named by the sender,
                  // and chat_6 focuses the own user. Any other key copies its tag into
                  // pendingChatText, so chat_4, whose tag is "", clears it.
                  String selectedKey = this.messageInfo.getSelectedKey();
                  String value = this.messageInfo.getSelectedValue();
                  if(Painter.matches(selectedKey, "chat_1")) {
                     room.focusUser(Painter.toInt(value));
                  } else if(Painter.matches(selectedKey, "chat_5")) {
                     this.joinChannel(value);
                  } else if(Painter.matches(selectedKey, "chat_6")) {
                     if(!room.isFocused()) {
                        room.focusUser(getOwnId());
                     }
                  } else {
                     pendingChatText = value;
                  }
               } else if(menu == this.loginForm) {
                  // A non-null key tells loginWith to take the account from the chosen form entry.
                  this.loginWith(key);
               } else {
                  // The remaining screens are the own menu and generated submenus, which share the
                  // ids below.
                  ScreenManager2.enterScreen(menu);
                  switch(id) {
                  case 9:
                     this.startMessageTo(this.selectedUser);
                     break;
                  case 10:
                     actionList.setSelectedIndex(0);
                     ScreenManager2.setScreen(actionList, this.ownMenu);
                     break;
                  case 11:
                     // The own room is read before the room view is hidden and enters it, and the
                     // own user is focused last.
                     this.chatMode = 1;
                     softKeys.setMode(2);
                     this.ownLocation = room.getSelf().getItemOffset();
                     room.setVisible(false);
                     room.enterItemMode(this.ownLocation);
                     room.focusUser(getOwnId());
                     break;
                  case 13:
                     // Mode 11 is the long-text prompt. Its input is sent as an "adv" PRIVMSG.
                     this.promptInput(11, "");
                     break;
                  case 14:
                     // Resets the chat view and shows the own menu again.
                     chatDisplay.reset();
                     ScreenManager2.navigateTo(this.ownMenu);
                     break;
                  case 16:
                     this.showStatusMenu();
                     break;
                  case 24:
                     // Mode 6 asks for a room name. handleCommand joins it when it contains no
                     // space.
                     this.promptInput(6, "");
                     break;
                  case 27:
                     room.sendMode("2");
                     break;
                  case 28:
                     this.showObjectMenu(this.ownMenu);
                     break;
                  case 29:
                     if(this.selectedUser != null) {
                        // Sends "OBJ_UACT <object id> <object name> <user id> <value>", with an
                        // empty value when the item has none.
                        Callback callback = menu.getSelectedCallback();
                        String objectId = new StringBuffer().append(callback.getId()).toString();
                        String objectName = callback.getName();
                        String value;
                        if((value = menu.getSelectedValue()) == null) {
                           value = "";
                        }

                        this.queueLine("OBJ_UACT " + objectId + " " + objectName + " " + this.selectedUser.getId() + " " + value);
                     }
                     break;
                  case 153:
                     this.showRoomList();
                     break;
                  default:
                     if(Painter.matches(key, "menu_main")) {
                        this.resetToMenu();
                        break;
                     }
                     this.handleMenuItem(menu, key);
                     break;
                  }
               }
            }
         } else if(screen instanceof KeypadScreen) {
            // A confirmed keypad dialog passes its input to its DialogCallback listener.
            handleDialogResult(screen);
         }

         handled = true;
      } else if(screen.isCancelled() && (Settings.sessionActive || screen != this.mainMenu)) {
         if(screen == this.mainMenu) {
            this.quit();
         } else if(screen == this.playerList) {
            this.menuBuilder.clearUsers();
         }

         ScreenManager2.enterScreen(screen);
         handled = true;
      }

      return handled;
   }

   /**
    * Every call starts another thread running run.
    */
   public final void startThread() {
      Thread thread;
      (thread = new Thread(this)).start();
   }

   /**
    * Sends QUIT when the session is open, flushes the record store and gives the line about 450 ms
    * (three sleeps of 150 ms) to go out. It then shuts the connection and stops the sounds. Any
    * exception is swallowed so destroyApp still runs, including the NullPointerException from stop
    * when setup failed before the sound tracks existed.
    */
   public final void quit() {
      try {
         this.running = false;
         if(!session.isClosed()) {
            this.queueLine("QUIT :ds");
            Thread.yield();
            RecordStore.flush();

            for(int i = 0; i < 3; ++i) {
               Painter.sleep(150L);
               Thread.yield();
            }
         }

         if(connection != null) {
            connection.shutdown();
         }

         this.musicTrack.stop(true);
         this.mentionSound.stop(true);
         this.eventSound.stop(true);
      } catch(Exception e) {
      }

      midlet.destroyApp(true);
   }

   public static boolean isSoftkeyMode() {
      return false;
   }

   public static boolean isSideCommandsLeft() {
      return false;
   }

   public static boolean isRegistrationLinkEnabled() {
      return false;
   }

   /**
    * The displayable is placed inside the frame at the canvas origin, and this canvas is made
    * current again so the framed content is drawn by it.
    */
   public final void showInFrame(Displayable displayable) {
      int x = paneWidth;
      int y = paneHeight;
      // The pane size sets the frame's extent. The placement itself is described above.
      frame.place(x, y);
      frame.clearContent();
      frame.setContent(displayable);
      ScreenManager2.navigateTo(frame);
      setCurrentDisplay(this);
   }

   /**
    * Reuses pageOptions and drops its earlier items. labels must have at least as many entries as
    * keys, since entries are paired by index.
    */
   public final FormScreen showOptions(String title, String[] keys, String[] labels, String footer) {
      this.pageOptions.clear();
      this.pageOptions.setTitle(title);

      for(int i = 0; i < keys.length; ++i) {
         this.pageOptions.addItem(keys[i], labels[i]);
      }

      this.pageOptions.layout();
      this.pageOptions.setFooter(footer);
      ScreenManager2.navigateTo(this.pageOptions);
      return this.pageOptions;
   }

   /**
    * Menus created without a title get the default title string.
    */
   private FormScreen createMenu() {
      return createItemWithLabel(null);
   }

   public final FormScreen createItem(String title) {
      return createItemWithLabel(title);
   }

   /**
    * Creates a FormScreen at the current pane size with margins 3 and 2. Menus made here keep that
    * size, and relayout resizes only the menus held in fields.
    */
   public static FormScreen createItemWithLabel(String title) {
      int y = paneHeight;
      FormScreen item;
      (item = new FormScreen(keyCodes)).setSize(paneWidth, y);
      item.setMargins(3, 2);
      if(title != null) {
         item.setTitle(title);
      } else {
         item.setTitle(Strings.get(Strings.DEFAULT_TITLE));
      }

      return item;
   }

   /**
    * A null vector means the map's current selection. A vector of exactly one user is shown as
    * that user, and the own user opens the status menu instead. Any other size, and a null vector
    * with nothing selected, goes to showErrorList unchanged.
    */
   private void showItems(Vector users) {
      // users == null means the key handler asked for the map's current selection.
      ErrorInfo user = null;
      if(users == null) {
         user = (ErrorInfo)room.getSelected();
      } else if(users.size() == 1) {
         user = (ErrorInfo)users.firstElement();
      }

      if(user != null) {
         if(user == room.getSelf()) {
            this.showStatusMenu();
            return;
         }
         ScreenManager2.showErrorCode(user);
         return;
      }
      ScreenManager2.showErrorList(users);
   }

	/**
	 * Builds a new status menu on each call. The first option reports id 1, which applyStatus
	 * reads as clearing the status. Every ErrorText entry follows with its code. On one build
	 * variant, code 1035 carrying the alternate item name is listed under the regular name, and
	 * applyStatus maps it back before sending.
	 */
	private void showStatusMenu() {
		statusMenu = new MenuForm(keyCodes);
		statusMenu.setSize(paneWidth, paneHeight);
		statusMenu.setMargins(3, 2);
		statusMenu.setTitle(Strings.get(Strings.MENU_TITLE));
		statusMenu.addOption(Strings.get(Strings.MENU_SUBTITLE), 1, 0);

		int count = ErrorText.count();
		int offset = 0;

		for (int i = 0; i < count; i++) {
			int code = ErrorText.getCode(i);
			String label = ErrorText.getText(i);
			// The check runs only for code 1035 and only on that variant. It relabels the entry
			// for display only.
			if (Log.fnIsVersionOvi() && code == 1035
					&& label.equals(Strings.get(Strings.ITEM_ALT_NAME))) {
				label = Strings.get(Strings.ITEM_NAME);
			}
			statusMenu.addOption(label, code, code);
		}

		// The first option is selected, so opening the menu never preselects the current status.
		statusMenu.build();
		statusMenu.setSelectedIndex(0);

		// Switches to the new menu. The old statusMenu object is discarded.
		ScreenManager2.switchTo(statusMenu);
	}

	/**
	 * Reads the chosen status and sends it as an EMO unless nothing would change. The clear option
	 * gives code 0 with no text, and clearing an already cleared status does nothing. The same
	 * code with the same text also returns early. Otherwise the own user is updated, the change is
	 * shown, and the EMO is sent, remembered and recorded as sent.
	 */
	private void applyStatus() {
		ScreenManager2.enterScreen(statusMenu);

		int selected = statusMenu.getSelectedId();
		String text = statusMenu.getSelectedText();
		if (selected == 1) {
			selected = 0;
			text = null;
		}
		int kind = room.getSelf().getCode();
		if (selected == 0 && kind == 0) {
			return;
		}

		String caption = room.getSelf().getText();
		if (selected == kind && Painter.sameText(text, caption)) {
			return;
		}

		// The local code changes before the text, and showStatusChange reads both.
		room.getSelf().setCode(selected);
		String commandText = text;

		// Only the outgoing text is remapped on the variant. The own user keeps the displayed
		// label.
		if (text != null) {
			if (Log.fnIsVersionOvi() && selected == 1035
					&& text.equals(Strings.get(Strings.ITEM_NAME))) {
				commandText = Strings.get(Strings.ITEM_ALT_NAME);
			}
			room.getSelf().setText(text);
		} else {
			// A clear sends "EMO <code> :" with an empty text and records an empty sent text.
			// setSentStatus then replaces it with the default text for the code.
			text = "";
			commandText = "";
		}

		showStatusChange(room.getSelf());
		sendEmote(selected, null, commandText);
		rememberOwnStatus();
		setSentStatus(selected, text);
	}

	/**
	 * The other states centre on the full screen height, for example 160 for a height of 320.
	 */
	public static int getCenterY(Object item) {
		if (instance.state == 1 || instance.state == 2
				|| instance.state == 5 || item == actionList) {
			// Centres the softKeys block plus margin in the screen height. With height 320, size
			// 200 and margin 10: (320 - 210) / 2 + 10 = 65.
			return (screenHeight - (softKeys.getHeight() + Resources2
					.getBarHeight())) / 2 + Resources2.getBarHeight();
		}
		return screenHeight / 2;
	}

	/**
	 * Opens the menu for a target. A null target means the room's default message, or the own menu
	 * when the own user has focus.
	 */
	private void showMenuFor(Message target) {
		selectedUser = target;
		// A null target with an open session shows the own menu and returns. Without a
		// session, showContextMenu receives null and uses the default message.
		if (target == null) {
			selectedUser = room.getDefaultMessage();

			if (room.isSelfFocused()) {
				selectedUser = room.getSelf();
				ownMenu.clear();

				// Fills the own menu from the entries received in 870 replies, passing whether the
				// own user is an operator. Entry 28, the object menu, is removed when the current
				// object offers no items.
				boolean root = selectedUser.isOperator();
				boolean hasCurrent = hasObjectMenu();
				Callback.populate(ownMenu, 870, "0", menuEntries, root);
				if (!hasCurrent) {
					ownMenu.removeEntry(String.valueOf(28));
				}
				// handleMenuItem builds submenus from this list.
				activeEntries = menuEntries;

				ownMenu.layout();
				ownMenu.build();

				ScreenManager2.navigateTo(ownMenu);
				return;
			}
		}
		showContextMenu(target);
	}

	/**
	 * Called after a user parts, sleeps or is moderated, or an object is deleted, so no menu stays
	 * open for something that has gone. Closing the menu also focuses the own user and clears
	 * selectedUser.
	 */
	private void closeMenuFor(Message target) {
		// Acts only while the context menu or the action list is showing and the given target is the
		// selected user or object.
		if ((ScreenManager2.getCurrent() != contextMenu && ScreenManager2
				.getCurrent() != actionList) || target == null
				|| target != selectedUser) {
			return;
		}
		ScreenManager2.showScreen(ScreenManager2.getCurrent(), false);
		room.focusUser(getOwnId());
		selectedUser = null;
	}

	/**
	 * The numbers given to addItem are the ids that handleItemAction's main-menu switch dispatches
	 * on.
	 */
	public final void showMainMenu(boolean clearAndReuse) {
		// With clearAndReuse the existing object is refilled, so other references to it stay
		// valid. resetToMenu passes false, which always makes a new, non-dismissable menu.
		if (clearAndReuse && mainMenu != null) {
			mainMenu.clear();
		} else {
			mainMenu = createItemWithLabel("Galaxy");
			mainMenu.setDismissable(false);
		}

		// In game, or after being removed from the room, the menu offers Play. Otherwise it offers
		// the saved-account entry.
		boolean ingame = inSession || thrownOut;

		if (ingame) {
			mainMenu.addItem(Strings.get(Strings.ITEM_PLAY), 3);
			// The account entry gets an icon only when a saved name exists.
			if (Settings.isRemembered()) {
				MenuItem logoutItem = mainMenu.addItem(
						Strings.get(Strings.ITEM_LOGOUT), 14);
				if (Settings.savedName.length() > 0) {
					logoutItem.setImage(ConnectionReset.getIcon(
							ConnectionReset.ICON_DEFAULT, false, false));
				}
			}
		} else {
			// A saved account needs a non-zero user id and a password longer than 3 characters.
			// For example, password "abcd" qualifies and "abc" does not.
			boolean hasSaved = Settings.userId != 0
					&& Settings.password.length() > 3;
			if (hasSaved) {
				MenuItem resumeItem = mainMenu.addItem(
						Strings.get(Strings.ITEM_RESUME), 1);
				if (Settings.savedName.length() > 0) {
					resumeItem.setImage(ConnectionReset.getIcon(
							ConnectionReset.ICON_DEFAULT, false, false));
				}
			}
			mainMenu.addItem(Strings.get(Strings.ITEM_SETTINGS), 2);
		}

		mainMenu.addItem(Strings.get(Strings.ITEM_HELP), 8);

		String currentVersion = "122";
		// The news item appears only when serverVersion is greater than the value parsed from "122".
		if (Display.serverVersion > Painter.toInt(currentVersion)) {
			MenuItem newsItem = mainMenu.addItem(
					Strings.get(Strings.ITEM_NEWS), 5);
			newsItem.setImage(ConnectionReset.getIcon(ConnectionReset.ICON_ALERT,
					false, false));
		}

		mainMenu.addItem(Strings.get(Strings.ITEM_EXIT), 11);
		mainMenu.addItem(Strings.get(Strings.ITEM_PROFILE), 4);
		// The next two items are left out on one build variant.
		if (!Log.fnIsVersionOvi()) {
			mainMenu.addItem(Strings.get(Strings.ITEM_SUPPORT), 10);
		}
		if (!Log.fnIsVersionOvi()) {
			mainMenu.addItem(Strings.get(Strings.ITEM_ABOUT), 12);
		}
		mainMenu.addItem(Strings.get(Strings.ITEM_CHAT), 13);
		mainMenu.build();
	}

	/**
	 * Rebuilds the main menu from scratch, shows it and sets state 3. elapsedTime is reset to
	 * 1035, a value getUserSuffix reads later.
	 */
	private void resetToMenu() {
		state = 3;
		showMainMenu(false);
		ScreenManager2.navigateTo(mainMenu);
		elapsedTime = 1035;
	}

	/**
	 * True only when none of the five views reports busy. A view that does not exist yet counts as
	 * idle.
	 */
	public final boolean isIdle() {
		if (pageOptions != null && pageOptions.isBusy()) {
			return false;
		}
		if (statusMenu != null && statusMenu.isBusy()) {
			return false;
		}
		if (frame != null && frame.isBusy()) {
			return false;
		}
		if (browserForm != null && browserForm.isBusy()) {
			return false;
		}
		if (keypad != null && keypad.isBusy()) {
			return false;
		}
		return true;
	}

	/**
	 * Lists actions for the chat line under the cursor. The sender items appear only when the room
	 * knows the sender: join (chat_5) only when the sender is not oneself, focus by id (chat_1)
	 * always. The line text (chat_2) is always offered, the name (chat_3) when the sender is known
	 * by name, clear (chat_4) while pendingChatText is set, and own focus (chat_6) while chat is
	 * not enabled.
	 */
	private void showMessageInfo() {
		// With message details off, messageInfo keeps its previous contents and no navigation happens.
		if (!Settings.messageDetails) {
			return;
		}

		messageInfo.clear();
		String text = chatDisplay.getSenderName();
		// The title is the sender's name and may be null for a system line, in which case only the
		// text item and the trailing items are added.
		messageInfo.setTitle(text);

		if (text != null) {
			int index = chatDisplay.getSenderId();
			boolean found = room.findMessage(index) != null;

			if (found) {
				String title = room.getSelf().getTitle();
				if (!Painter.sameText(text, title)) {
					MenuItem item = messageInfo.addTaggedItem(
							Strings.get(Strings.CHAT_FROM), "chat_5");
					item.setTag(text);
				}
			}
			if (found) {
				MenuItem item = messageInfo.addTaggedItem(
						Strings.get(Strings.CHAT_ID), "chat_1");
				item.setTag(String.valueOf(index));
			}
		}

		MenuItem item2 = messageInfo.addTaggedItem(Strings.get(Strings.CHAT_TEXT),
				"chat_2");
		item2.setTag(chatDisplay.getLineText());
		if (text != null) {
			MenuItem item3 = messageInfo.addTaggedItem(
					Strings.get(Strings.CHAT_NAME), "chat_3");
			item3.setTag(text);
		}
		// pendingChatText must not be null here.
		if (pendingChatText.length() > 0) {
			MenuItem item4 = messageInfo.addTaggedItem(
					Strings.get(Strings.CHAT_CLEAR), "chat_4");
			item4.setTag("");
		}
		if (!chatDisplay.isEnabled()) {
			messageInfo.addTaggedItem(Strings.get(Strings.CHAT_OFFLINE), "chat_6");
		}

		messageInfo.build();
		ScreenManager2.navigateTo(messageInfo);
	}

	/**
	 * Without a remembered account, logs in at once from the stored data. With one, the account
	 * form opens first.
	 */
	private void login() {
		if (!Settings.isRemembered()) {
			loginWith(null);
		} else {
			showLoginForm(false);
		}
	}

	/**
	 * usePassword fills the form with the last login password. Otherwise the form gets null in its
	 * place. Backing out returns to the main menu.
	 */
	private void showLoginForm(boolean usePassword) {
		loginForm.clear();
		String password = usePassword ? loginPassword : null;
		Settings.fillForm(loginForm, password);
		loginForm.build();
		ScreenManager2.setScreen(loginForm, mainMenu);
	}

	/**
	 * Parses loginId again on every call, so a change of loginId takes effect at once.
	 */
	public static int getOwnId() {
		return Painter.toInt(instance.loginId);
	}

	public static String getLoginPassword() {
		return instance.loginPassword;
	}

	/**
	 * The account comes from one of three sources: the chosen form entry, the latest saved
	 * account, or the plain settings. It is written back as the active account before connecting.
	 */
	private void loginWith(String name) {
		// The form is closed before its selection is read, so the selection must still be valid
		// after closing.
		ScreenManager2.showScreen(loginForm, false);

		if (name != null) {
			loginName = loginForm.getSelectedText();
			loginPassword = loginForm.getSelectedValue();
			String existing = Settings.findAccountId(loginName, loginPassword);
			if (existing != null) {
				// Without a stored match, loginId keeps its earlier value.
				loginId = existing;
			}
		} else if (Settings.savedCount() > 0) {
			loginName = Settings.getLatestName();
			loginPassword = Settings.getLatestPassword();
			loginId = Settings.getLatestId();
		} else {
			loginName = Settings.userName;
			loginPassword = Settings.password;
			loginId = String.valueOf(Settings.userId);
		}

		// Settings are saved before connecting, so a failed connect still keeps the chosen
		// account.
		Settings.userId = Painter.toInt(loginId);
		Settings.password = loginPassword;
		Settings.saveLogin(false, false);
		connectAndLogin();
	}

	public final void connectAndLogin() {
		// The session goes to state 2 (login) only after a successful connection.
		if (connect(null)) {
			session.setState(2);
		}
	}

	// The registration page's call-back: a new account is asked for (REGISTER in state 1).
	public final void register() {
		if (connect(null)) {
			session.setState(1);
		}
	}

	public final boolean openExternalUrl(String url) {
		return tryOpenUrl(url, false);
	}

	private boolean tryOpenUrl(String url, boolean force) {
		try {
			if (url == null) {
				return false;
			}
			if (!url.startsWith("http")) {
				url = new StringBuffer("http://").append(url).toString();
			}
			if (midlet.platformRequest(url)) {
				quit();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Fills the context menu for the target. Users (type 1) get the entries from 858 replies plus
	 * moderation items that depend on both levels. Other targets add their own items. The menu
	 * opens only when it has items.
	 */
	private void showContextMenu(Message target) {
		if (target == null) {
			target = room.getDefaultMessage();
			selectedUser = target;
		}

		contextMenu.clear();

		// This path reads selectedUser and expects it to be the target. A null target has already
		// been replaced above.
		if (target.getType() == 1) {
			boolean hasParent = hasObjectMenu();
			boolean root = selectedUser.isOperator();
			Callback.populate(contextMenu, 858, "0", menuEntries, root);
			if (!hasParent) {
				contextMenu.removeEntry(String.valueOf(28));
			}
			if (selectedUser != null) {
				contextMenu.addLabel("%s", selectedUser.getTitle());
			}
			int count = contextMenu.getCount();
			// When the type is 1, selectedUser must be an ErrorInfo, or this cast throws
			// ClassCastException.
			boolean isError = ((ErrorInfo) selectedUser).getLevel() == 2;
			// With own level 4 or more, a level 2 user gets item 6 (sends OP) and any other user
			// gets item 7 (sends DEOP). With own level 3 or more, a level 2 user also gets items
			// 3, 4 and 5 (KICK, BAN, INVITE).
			int priority = room.getSelf().getLevel();
			if (priority >= 4) {
				if (isError) {
					MenuItem item = contextMenu.addItem(
							Strings.get(Strings.ACCEPT_ITEM), 6);
					// Each added item gets an index one below the previous one, counting down from
					// the item count before them. For example, 5 existing items give indexes 4, 3
					// and 2.
					item.setIndex(--count);
				} else {
					MenuItem item = contextMenu.addItem(
							Strings.get(Strings.DECLINE_ITEM), 7);
					item.setIndex(--count);
				}
			}
			if (isError && priority >= 3) {
				MenuItem item = contextMenu.addItem(
						Strings.get(Strings.OPTION_A), 3);
				item.setIndex(--count);
				item = contextMenu.addItem(Strings.get(Strings.OPTION_B), 4);
				item.setIndex(--count);
				item = contextMenu.addItem(Strings.get(Strings.OPTION_C), 5);
				item.setIndex(--count);
			}
			activeEntries = menuEntries;
		} else {
			// The target supplies its own items and the entry list that its submenus use.
			activeEntries = ((ItemMessage) target).fillItems(contextMenu);
			contextMenu.getCount();
		}

		if (contextMenu.getCount() > 0) {
			contextMenu.layout();
			contextMenu.build();
			ScreenManager2.navigateTo(contextMenu);
		}
	}

	private void startMessageTo(Message target) {
		// Starts an empty input for the own user in an open session or for a non-ErrorInfo
		// target. Otherwise it starts a message addressed to the target's title.
		if ((target == room.getSelf() && room
				.isSelfFocused()) || !(target instanceof ErrorInfo)) {
			int code = 5;
			promptInput(code, "");
		} else {
			String text = "";
			if (target != null) {
				text = target.getTitle();
			}
			startReplyTo(text);
		}
	}

	private void startReplyTo(String text) {
		// The line always ends in a comma, so the branch below always runs. For "Bob",
		// replyPrefix becomes "Bob," and the message becomes "Bob, ". A null text appends "null".
		String line = new StringBuffer().append(text).append(",").toString();
		String message = line;
		if (line.length() > 0) {
			message = new StringBuffer().append(line).append(" ").toString();
			replyPrefix = line;
		}
		int code = 5;
		openInputBox(code, null, message);
	}

	/**
	 * Builds a submenu for the room's current object. It is titled with the caller's selected
	 * text, has the caller as parent and is not modal. Does nothing when there is no object.
	 */
	private void showObjectMenu(FormScreen screen) {
		ErrorInfo info = room.getErrorInfo();
		if (info == null) {
			return;
		}

		String tag = screen.getSelectedText();
		FormScreen form = createItemWithLabel(tag);
		form.setParent(screen);
		form.setModal(false);

		Vector filtered = info.fillItems(form);
		activeEntries = filtered;

		// A form with no items is never shown, but activeEntries has already been replaced.
		if (form.isEmpty()) {
			return;
		}

		form.layout();
		form.build();
		ScreenManager2.navigateTo(form);
	}

	/**
	 * Fills a throwaway form only to learn whether the current object offers any items. The menus
	 * use the result to drop entry 28.
	 */
	private static boolean hasObjectMenu() {
		ErrorInfo info = room.getErrorInfo();
		if (info == null) {
			return false;
		}

		FormScreen form = new FormScreen(keyCodes);
		info.fillItems(form);

		return !form.isEmpty();
	}

	/**
	 * Builds the room list from the 870 entries under parent "153", titled by the "#153" entry.
	 * Outside the chat view the state drops to 3 and the main menu becomes the parent. In state 1
	 * there is no parent. Screen id 153 makes handleMenuItem use the list as the return screen for
	 * pages it opens.
	 */
	private void showRoomList() {
		String text = String.valueOf(153);
		String label = text;
		int code = 870;

		String tag;
		// "153" never starts with "#", so the tag is always "#153".
		if (text.startsWith("#")) {
			tag = text;
		} else {
			tag = new StringBuffer().append("#").append(text).toString();
		}

		tag = Callback.titleFor(tag, menuEntries);
		FormScreen form = createItemWithLabel(tag);

		Callback.populate(form, code, label, menuEntries, false);
		form.layout();
		form.build();

		FormScreen parent = null;
		if (state != 1) {
			state = 3;
			parent = mainMenu;
		}
		form.setId(153);
		form.setParent(parent);
		activeEntries = menuEntries;
		ScreenManager2.navigateTo(form);
	}

	/**
	 * Reads an application property. Build constants override PartID and Port, and built-in
	 * defaults fill in missing or empty values for the other keys.
	 */
	public static String getConfig(String key) {
		String value = midlet.getAppProperty(key);
		// PartID always returns here, with the build constant preferred over the property.
		if (key.equals("PartID")) {
			if (Log.PARTNER_ID != null) {
				value = Log.PARTNER_ID;
			}
			return value;
		}
		if (key.equals("Port") && Log.SERVER_PORT != null) {
			return Log.SERVER_PORT;
		}
		// Built-in defaults for properties missing from the application descriptor
		if (value == null || value.length() == 0) {
			if (key.equals("Phone_Number")) {
				if (Log.SMS_PHONE_NUMBER == null) {
					return "5550";
				}
				return Log.SMS_PHONE_NUMBER;
			}
			if (key.equals("Text_SMS")) {
				if (Log.SMS_TEXT == null) {
					return "GALA";
				}
				return Log.SMS_TEXT;
			}
			if (key.equals("PartID")) {
				return "4";
			}
			if (key.equals("Server")) {
				return "server.example";
			}
			if (key.equals("Port")) {
				// 6648 + 19 gives "6667".
				return String.valueOf(6648 + 19);
			}
			if (key.equals("PortParams")) {
				return "";
			}
			if (key.equals("BuildN")) {
				return "-1";
			}
			if (key.equals("InviteCode")) {
				return "0x0y0z0a0b";
			}
			if (key.equals("userID")) {
				return "0";
			}
		}
		return value;
	}

	public static String getHeaderSuffix() {
		// portParams must not be null. A value p yields ";p".
		if (portParams.length() == 0) {
			return "";
		}
		return new StringBuffer().append(";").append(portParams).toString();
	}

    /**
     * Thread body. Setup runs once, and any exception during setup ends the app (quit), since the
     * frames need the views that setup builds. relayout and the main loop run after a finished
     * setup, until running is cleared. Any exception inside a frame is swallowed, and the next
     * frame starts.
     */
    public final void run() {
        // Both flags start true so the first repaintNow can request a frame. computeLayout sizes
        // the panes from the real canvas before any view is built.
        frameReady = true;
        canvasReady = true;
        computeLayout(getWidth(), getHeight());
        try {
            showingSplash = true;
            String splashPath = "/res/m";
            // The logo path depends on the build variant. One variant also loads an image that
            // paint draws at the top right while loading.
            if (Log.fnIsVersionIFree()) {
                splashPath = "/res/m_i";
            } else if (Log.fnIsVersionKCell()) {
                splashPath = "/res/kcell/m";
                backImage = Painter.loadImage("/res/kcell/3");
            }
            logoImage = Painter.loadImage(splashPath);
            splashStart = System.currentTimeMillis();
            // showingSplash is set, so this frame clears the screen and draws the logo.
            repaintNow();

            // wait for splashMillis
            while (System.currentTimeMillis() - splashStart < splashMillis) {
                Thread.yield();
            }

            new RecordStore();
            // Settings must be loaded before the music check and the font, locale and theme
            // choices below.
            Settings.load();
            Settings.loadDefaults();

            musicTrack = new SoundTrack("/res/midi/music.mid", 50);
            mentionSound = new SoundTrack("/res/midi/s.mid", 75);
            eventSound = new SoundTrack("/res/midi/e.mid", 75);
            // Applies to the SoundTrack instances created above as well as later ones only if
            // SoundTrack reads the default at play time. The call order here keeps it after
            // their construction.
            SoundTrack.setDefaultDelay(4000);

            // The music starts only when the saved setting allows it.
            if (Settings.musicOn) {
                musicTrack.play();
            }

            int fontIdx = Settings.fontSize;
            String fontSubPath = null;

            // Font size 0 selects the Small set and 1 the Medium set. Size 1 also turns bold on.
            if (fontIdx == 0) { // small
                fontSubPath = "Small";
            } else if (fontIdx == 1) { // medium
                fontSubPath = "Medium";
            }

            FontManager.setAntialias(false);
            FontManager.setBold(fontIdx == 1);
            new FontManager();

            // Loads font ids 1, 2 and 3 with their colour names. Id 3 becomes the default font,
            // and drawClock and the join banner also measure with it.
            FontManager.loadFonts(new int[]{1, 2, 3},
                    new String[]{"Green", "White", "BlackWhite"},
                    "/res/fonts/" + fontSubPath);

            FontManager.setFont(FontManager.fontFor(3));

            // Each value comes through getConfig with its overrides and defaults. connect uses
            // serverHost and serverPort, and buildNumber, smsNumber and smsText go into the IDENT
            // line.
            smsNumber = getConfig("Phone_Number");
            smsText = getConfig("Text_SMS");
            partId = getConfig("PartID");
            serverHost = getConfig("Server");
            serverPort = getConfig("Port");
            portParams = getConfig("PortParams");
            buildNumber = getConfig("BuildN");
            inviteCode = getConfig("InviteCode");
            referrer = getConfig("userID");

            /* The progress bar depends on the screen size */
            progressBar.layoutForScreen(240, 320);

            loading = true;

            // The second splash image is chosen by the same fixed size string, not by the measured
            // screen.
            String scr = "240x320";
            String kcell = null;

            if (Log.fnIsVersionKCell()) {
                kcell = "kcell/" + scr;
            }

            Image splash;
            if (kcell != null) {
                splash = Painter.loadImage("/res/" + kcell);
            } else {
                splash = Painter.loadImage("/res/splash/s" + scr);
            }

            // splashStart restarts, so the wait at the end of setup keeps this image up for at
            // least splashMillis.
            splashStart = System.currentTimeMillis();

            if (splash != null) {
                logoImage = splash;
            }

            repaintNow();

            // From here paint draws only the progress bar while loading, since the logo reference
            // is dropped.
            showingSplash = false;
            logoImage = null;

            System.gc();
            ConnectionReset.checkFirstRun();

            // Set progress point 165
            if (progressBar.getProgress() < 165) {
                progressBar.setProgress(165);
            }

            // On first run the cache starts empty.
            if (ConnectionReset.isFirstRun()) {
                Settings.resetCache();
            }

            // Strings must exist before any Strings.get below. Resources2 must be created before
            // the views that use its bar height and icons.
            new Strings(Settings.localeName);

            // Set progress point 214
            if (progressBar.getProgress() < 214) {
                progressBar.setProgress(214);
            }

            new Resources2(Settings.themeName);

            // The bar jumps to full before the views are built.
            progressBar.setProgress(progressBar.getMax());

            FontManager.setDirty(false);

            keypad = new KeypadScreen(keyCodes);
            keypad.setMargins(3, 2);

            altSoftKeys = Display.softKeys = new Theme(screenWidth, screenHeight, true);

            // The shared menus are sized from the pane size as it stands now. relayout resizes
            // them later.
            contextMenu = this.createMenu();
            ownMenu = this.createMenu();

            actionList = createItemWithLabel(Strings.get(Strings.MENU_ROOT));
            messageInfo = this.createMenu();

            playerList = createItemWithLabel(Strings.get(Strings.MENU_CHAT));
            menuBuilder = new MenuBuilder(this);
            pageOptions = this.createMenu();
            eventList = this.createMenu();

            eventButton = new ViewBounds();

            browserForm = new BrowserForm2(keyCodes);

            loginForm = this.createMenu();

            connection = new ConnectionManager(this, keyCodes, pointerTracker);
            // Touch support in the connection follows the canvas's pointer support. The connection
            // gets the full screen size and the saved timeout.
            ConnectionManager.setTouchEnabled(hasPointer);
            connection.setSize(screenWidth, screenHeight);
            connection.setTimeout(Settings.connTimeout);
            connection.setFirstRun(ConnectionReset.isFirstRun());

            // The map's offset puts its top softKeys.getHeight() above the screen bottom.
            // viewBounds then covers the band from the top bar down, gameMap.getHeight() minus
            // that bar high.
            gameMap.setScale(2, 2);
            gameMap.setOffset(0, screenHeight - softKeys.getHeight(), screenWidth);

            int mapTop = Resources2.getBarHeight();
            int mapHeight = gameMap.getHeight() - mapTop;
            viewBounds.setBounds(0, mapTop, screenWidth, mapHeight);

            // Settings and Hasher get the same bounds and key source.
            Settings.bindViews(viewBounds, keyCodes);

            Hasher.init(viewBounds, keyCodes);

            ScreenManager2.setHost(this);

            room = new ObjectRegistry(this);
            // room must be positioned before chatDisplay is laid out, because the layout
            // below uses room.getHeight().
            room.setBounds(0, screenHeight - softKeys.getTopBarHeight(), screenWidth, panelHeight);

            chatDisplay.attach(keyCodes);
            int registryHeight = room.getHeight();
            chatDisplay.setLayout(screenWidth, registryHeight);
            chatDisplay.setMargins(3, 2);
            chatDisplay.setTitle("Здесь очень длинное название планеты");

            int softKeyHeight = softKeys.getHeight();

            chatDisplay.setHeights(registryHeight, softKeyHeight);

            chatDisplay.layout();
            chatDisplay.show();

            // The frame is sized to the pane and started before the loading flag drops.
            frame.attach(keyCodes, paneWidth, paneHeight);
            frame.start();

            progressBar.freeze();

            // wait for splashMillis
            while (System.currentTimeMillis() - splashStart < splashMillis) {
                Thread.yield();
            }

            loading = false;
        } catch (Exception ex) {
            quit();
            return;
        }

        // Forced, so views built during setup are fitted again even when the size did not change.
        // It does nothing while the canvas is not shown.
        relayout(getWidth(), getHeight(), true);

        state = 3;
        Resources2.preload();
        // resetToMenu sets state 3 again and builds and shows a fresh main menu.
        resetToMenu();

        // fullClear is set so the first frame is treated as needing work.
        running = true;
        fullClear = true;

        // Main game loop
        while (running) {
            try {
                // Start of this pass, used to pad it to minFrameMillis at the end.
                frameStartMillis = System.currentTimeMillis();

                // While there is no instance or state is 0, a frame only yields and paces
                // itself.
                if (instance != null && instance.state != 0) {
                    // Hidden frames still process server lines and run upkeep, but skip input
                    // handling and painting.
                    boolean hidden = instance.paused || !instance.isShown();
                    instance.frameCount++;

                    ConnectionReset.tick();

                    // Server lines are handled before input, so a reply and a tap in the same
                    // frame act on the updated room.
                    instance.processServerMessageBatch();

                    if (!hidden) {
                        Display cur = instance;
                        int touchResult = 0;

                        // The overlay counts as shown only while the connection is active, the
                        // chat screen is hidden, and the frame is not the current screen.
                        cur.overlayShown = connection.isActive() && !cur.pageOptions.isVisible()
                                && ScreenManager2.getCurrent() != frame;

                        // Touch screen handling
                        if (hasPointer) {
                            pointerTracker.reset();
                            int result;
                            touch: {
                                if (pointerTracker.isPressed()) {
                                    boolean wasPressed = pointerTracker.wasPressed();
                                    boolean wasDragging = pointerTracker.isDragging(false);
                                    boolean wasTapped = pointerTracker.isTapped();
                                    int x = pointerTracker.getX();
                                    int y = pointerTracker.getY();
                                    // The deltas are negated here, and the sign tests below use
                                    // the negated values.
                                    int deltaX = -pointerTracker.getDeltaX();
                                    int deltaY = -pointerTracker.getDeltaY();
                                    Theme menuView = softKeys;
                                    int menuItem;
                                    if (!connection.isActive()) {
                                        // States 5 and 2, and state 1 with chatDisplay open, use
                                        // altSoftKeys for the soft keys. All other states use
                                        // softKeys. While connected, the connection's own menu
                                        // decides instead.
                                        if (cur.state != 5 && cur.state != 2
                                                && (cur.state != 1 || !chatDisplay.isActive())) {
                                            menuItem = softKeys.pick(x, y);
                                        } else {
                                            menuItem = altSoftKeys.pick(x, y);
                                            menuView = altSoftKeys;
                                        }
                                    } else {
                                        menuItem = connection.pickSoftKey();
                                        menuView = connection.getSoftKeys();
                                    }

                                    // A non-negative index means a soft key was hit. Soft keys 0
                                    // and 1 inject the left and right soft keys. The event is consumed
                                    // even when no press was registered.
                                    if (menuItem >= 0) {
                                        // a soft key of the bottom bar was hit
                                        if (wasPressed) {
                                            menuView.select(menuItem);
                                            if (menuItem == 0) {
                                                cur.injectKey(KeyCodes.LEFT_SOFT, true);
                                            } else if (menuItem == 1) {
                                                cur.injectKey(KeyCodes.RIGHT_SOFT, true);
                                            }
                                        }
                                        result = 1;
                                    } else if (cur.chatMode == 1 && !room.hitTest(x, y)) {
                                        result = 1;
                                    } else {
                                        if (ScreenManager2.getCurrent() == frame) {
                                            // Dragging inside the frame releases the tracker lock
                                            // and returns 0, so the drag keeps being delivered on
                                            // later frames.
                                            if (wasDragging) {
                                                frame.onTouch(x, y);
                                                pointerTracker.releaseLock();
                                                result = 0;
                                                break touch;
                                            }
                                            // A tap on a frame item that reports a positive result
                                            // becomes a FIRE press. Any tap is consumed.
                                            if (wasPressed) {
                                                if (frame.handleTap(x, y) > 0) {
                                                    cur.injectKey(KeyCodes.FIRE, true);
                                                }
                                                result = 1;
                                                break touch;
                                            }
                                        }
                                        // A positive code from the keypad is injected as a canvas
                                        // key code, not as key bits.
                                        if (keypad != null && keypad.isVisible()) {
                                            Log.sout("visualForProcess instanceof CNumKeyb");
                                            if (wasPressed) {
                                                int code = keypad.keyAt(x, y);
                                                Log.sout("code = " + code);
                                                if (code > 0) {
                                                    cur.injectKey(code, false);
                                                }
                                            }
                                            result = 1;
                                        } else {
                                            // Target priority is the page options first, then a
                                            // visible status menu, then the connection's target
                                            // while the overlay is shown. Otherwise the current
                                            // screen is used.
                                            Object currentScreen = ScreenManager2.getCurrent();
                                            if (cur.pageOptions.isVisible()) {
                                                currentScreen = cur.pageOptions;
                                            } else if (cur.statusMenu != null && cur.statusMenu.isVisible()) {
                                                currentScreen = cur.statusMenu;
                                            } else if (cur.overlayShown) {
                                                currentScreen = connection.peek();
                                            }
                                            Object focused = currentScreen;

                                            // The browser form takes every touch while it is
                                            // visible. Only presses count as consumed.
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
                                                // Chat view with nothing open and no overlay: a drag
                                                // scrolls the chat and a press selects the line hit.
                                                if (cur.state == 1 && focused == null && !cur.overlayShown) {
                                                    if (wasDragging) {
                                                        chatDisplay.handleDrag(x, y);
                                                        pointerTracker.releaseLock();
                                                        result = 0;
                                                        break touch;
                                                    }
                                                    if (wasPressed) {
                                                        chatDisplay.clearSelection();
                                                        int tapped;
                                                        // Tap result 6 injects key bit 128, the value the
                                                        // chat key handler uses to open the player list.
                                                        if ((tapped = chatDisplay.handleTap(x, y)) == 6) {
                                                            cur.injectKey(128, true);
                                                        }
                                                        if (tapped >= 0) {
                                                            result = 1;
                                                            break touch;
                                                        }
                                                    }
                                                }

                                                boolean onContextMenu = focused != null && focused == cur.statusMenu;
                                                // While the overlay is shown, touches outside the
                                                // status menu cancel all connection activity
                                                // instead of being handled.
                                                if (!onContextMenu && cur.overlayShown) {
                                                    connection.handleTouch();
                                                    result = 0;
                                                } else {
                                                    boolean horizontal = false;
                                                    boolean vertical = false;

                                                    // A swipe counts as horizontal beyond 10 pixels and
                                                    // as vertical beyond 12 pixels. Axis locks are set
                                                    // only when no overlay is shown or the status menu
                                                    // has focus.
                                                    if (wasTapped) {
                                                        if (Math.abs(deltaX) > 10) {
                                                            horizontal = true;
                                                            if (!cur.overlayShown || focused == cur.statusMenu) {
                                                                pointerTracker.setHorizontalLock(true);
                                                            }
                                                        }
                                                        if (Math.abs(deltaY) > 12) {
                                                            vertical = true;
                                                            if (!cur.overlayShown || focused == cur.statusMenu) {
                                                                pointerTracker.setVerticalLock(true);
                                                            }
                                                        }
                                                    }

                                                    // Any recognised swipe drops the chat line
                                                    // selection.
                                                    if (horizontal || vertical) {
                                                        chatDisplay.clearSelection();
                                                    }

                                                    if (onContextMenu) {
                                                        // In the status menu a drag moves the list, a
                                                        // vertical swipe goes to handlePointer, and a press
                                                        // on an item becomes FIRE.
                                                        if (wasDragging) {
                                                            cur.statusMenu.handleDrag(x, y);
                                                            pointerTracker.consume();
                                                            result = 0;
                                                        } else if (wasTapped && vertical) {
                                                            ScreenManager2.handlePointer(cur.statusMenu, x, y, deltaY);
                                                            result = 0;
                                                        } else if (wasPressed) {
                                                            if (cur.statusMenu.keyAt(x, y) > 0) {
                                                                cur.injectKey(KeyCodes.FIRE, true);
                                                            }
                                                            result = 1;
                                                        } else {
                                                            result = 0;
                                                        }
                                                    } else if (cur.overlayShown) {
                                                        connection.handleTouch();
                                                        result = 0;
                                                    } else {
                                                        pointerTracker.consume();
                                                        if (wasDragging && focused instanceof FormScreen) {
                                                            ((FormScreen) focused).handleDrag(x, y);
                                                            result = 0;
                                                        } else if (!wasTapped || !vertical || !(focused instanceof Screen2)
                                                                || ScreenManager2.handlePointer((Screen2) focused, x, y, deltaY) == 0) {
                                                            if (wasPressed && focused != null) {
                                                                if (focused instanceof FormScreen) {
                                                                    if (((FormScreen) focused).keyAt(x, y) > 0) {
                                                                        cur.injectKey(32, true);
                                                                    }
                                                                } else if (focused instanceof Screen2) {
                                                                    ((Screen2) focused).keyAt(x, y);
                                                                }
                                                                result = 1;
                                                            } else if (!connection.isActive()) {
                                                                switch (cur.state) {
                                                                    case 1:
                                                                        if (focused == null) {
                                                                            // tap on the bottom center
                                                                            if (wasPressed && Math.abs(x - screenWidth / 2) < 30
                                                                                    && y > screenHeight - Resources2.getBarHeight()) {
                                                                                cur.showMessageInfo();
                                                                                result = 1;
                                                                                break;
                                                                            }
                                                                            // A vertical swipe is offered to the chat view. A
                                                                            // non-zero answer means it scrolled.
                                                                            if (vertical
                                                                                    && ScreenManager2.handlePointer(chatDisplay, x, y, deltaY) != 0) {
                                                                                result = 0;
                                                                                break;
                                                                            }
                                                                            if (room.hitTest(x, y)) {
                                                                                if (cur.chatMode == 0) {
                                                                                    if (horizontal && deltaX != 0) {
                                                                                        // handleScroll uses only the sign: deltaX 40 scrolls
                                                                                        // one step down and -40 one step up, and invertX
                                                                                        // swaps them.
                                                                                        handleScroll(deltaX * (Settings.invertX ? -1 : 1));
                                                                                    }
                                                                                } else if (wasTapped) {
                                                                                    // A tap in the left half of room sends one
                                                                                    // cursor code, and a tap in the right half sends the
                                                                                    // other. fullRedraw then forces a complete repaint.
                                                                                    if (x < room.getWidth() / 2) {
                                                                                        cur.injectKey(1024, true);
                                                                                    } else {
                                                                                        cur.injectKey(2048, true);
                                                                                    }
                                                                                    cur.fullRedraw = true;
                                                                                    result = 0;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            // Outside item mode and with chat closed, a press
                                                                            // opens the event list from the event button or the
                                                                            // menu for the items under the finger. A press on
                                                                            // the room's own entry opens showMenuFor(null).
                                                                            if (cur.chatMode == 0 && wasPressed && !chatDisplay.isActive()) {
                                                                                if (cur.eventButton.contains(x, y)) {
                                                                                    cur.showEventList();
                                                                                    result = 1;
                                                                                    break;
                                                                                }
                                                                                Vector items;
                                                                                if (!(items = ObjectRegistry.itemsAt(x, y)).isEmpty()) {
                                                                                    cur.showItems(items);
                                                                                } else {
                                                                                    Message top = room.getRoom();
                                                                                    Message hitMsg;
                                                                                    if ((hitMsg = room.messageAt(x, y)) != null
                                                                                            && hitMsg == top) {
                                                                                        chatDisplay.back();
                                                                                        cur.showMenuFor(null);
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
                                                                        if (focused == keypad) {
                                                                            result = 1;
                                                                            break;
                                                                        }
                                                                        result = 0;
                                                                        break;

                                                                    case 5:
                                                                        // In settings a vertical swipe goes to
                                                                        // Settings.handleAction, and a non-zero result ends
                                                                        // handling.
                                                                        if (vertical) {
                                                                            Settings.beginEdit();
                                                                            if (Settings.handleAction(deltaY) != 0) {
                                                                                result = 0;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (horizontal) {
                                                                            // A horizontal swipe on a draggable option injects
                                                                            // 2048 for positive deltaX and 1024 for negative,
                                                                            // the same bits as the right and left halves in item
                                                                            // mode.
                                                                            if (Settings.handleDrag(x, y)) {
                                                                                if (deltaX > 0) {
                                                                                    cur.injectKey(2048, true);
                                                                                } else {
                                                                                    cur.injectKey(1024, true);
                                                                                }
                                                                            }
                                                                            result = 0;
                                                                            break;
                                                                        }
                                                                        // A drag and a press both go to Settings.handleTap.
                                                                        // A hit clears the screen, and on a press it also
                                                                        // injects bit 32.
                                                                        if (wasDragging) {
                                                                            if (Settings.handleTap(x, y)) {
                                                                                fullClear = true;
                                                                            }
                                                                            result = 0;
                                                                            break;
                                                                        }
                                                                        if (wasPressed) {
                                                                            if (Settings.handleTap(x, y)) {
                                                                                fullClear = true;
                                                                                cur.injectKey(32, true);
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
                            // A consumed touch clears the tracker and zeroes lastScrollTime, so
                            // held-key scroll acceleration starts over.
                            touchResult = result;
                            if (result != 0) {
                                pointerTracker.consume();
                                cur.lastScrollTime = 0L;
                            }
                        }

                        // Handle the keyboard input
                        int keyResult;
                        keys: {
                            int key;
                            // Runs for a freshly polled key and also while any key state is still
                            // held, which is what drives held-key repeat and scrolling.
                            if ((key = keyCodes.pollKey(false)) != 0 || keyCodes.getKeyState() != 0) {
                                // Two-step key capture in settings. The first key goes to
                                // KeyCodes.leftSoftKey and opens a second prompt. The second key goes to
                                // KeyCodes.rightSoftKey and closes it. keyCaptureStep then returns to 0.
                                if (cur.state == 5 && cur.keyCaptureDialog != null) {
                                    ScreenManager2.reshowCurrent();
                                    if (cur.keyCaptureStep == 0) {
                                        KeyCodes.leftSoftKey = keyCodes.readKey();
                                        cur.keyCaptureDialog = ScreenManager2.createDialog(Strings.get(Strings.PIN_PROMPT));
                                        cur.keyCaptureStep = 1;
                                        // The right label is masked while the second key is
                                        // awaited.
                                        setSoftKeyLabels(null, "*****");
                                    } else if (cur.keyCaptureStep == 1) {
                                        KeyCodes.rightSoftKey = keyCodes.readKey();
                                        ScreenManager2.createDialog(Strings.get(Strings.PIN_CONFIRM));
                                        cur.keyCaptureDialog = null;
                                        cur.keyCaptureStep = 0;
                                    }
                                    keyResult = 1;
                                } else {
                                    // Each key that gets past the capture step advances
                                    // elapsedTime, which getUserSuffix reads.
                                    elapsedTime++;
                                    // inputRepeatMillis ends up 50 ms on every path here.
                                    cur.inputRepeatMillis = 50L;
                                    if (cur.overlayShown) {
                                        cur.inputRepeatMillis = 50L;
                                    } else if (ScreenManager2.isEmpty()) {
                                        cur.inputRepeatMillis = 50L;
                                    }

                                    if (cur.chatMode == 1 && ScreenManager2.isEmpty()) {
                                        // accelerated scrolling while a key is held
                                        if (cur.lastScrollTime == 0L) {
                                            cur.scrollAccel = 0;
                                            cur.lastScrollTime = System.currentTimeMillis() - cur.scrollDelay;
                                        }
                                        if (System.currentTimeMillis() - cur.lastScrollTime >= cur.scrollDelay) {
                                            int direction = 0;
                                            if (keyCodes.isUp()) {
                                                direction = -1;
                                            }
                                            if (keyCodes.isDown()) {
                                                direction = 1;
                                            }
                                            if (direction != 0) {
                                                // Step n of a held key raises scrollAccel to 3n.
                                                // Steps 1 to 16 move 6 units, steps 17 to 24 move 9,
                                                // and from step 25 each step moves 12.
                                                cur.scrollAccel += 3;
                                                int factor;
                                                if ((factor = Math.abs(cur.scrollAccel / 25)) == 0) {
                                                    factor = 1;
                                                }
                                                factor++;
                                                cur.ownLocation += 3 * direction * factor;
                                                room.scrollTo(cur.ownLocation);
                                                if (cur.fullRedraw) {
                                                    keyResult = 2;
                                                    break keys;
                                                }
                                            }
                                        }
                                    } else if (cur.repeatTime == 0L) {
                                        // On a first press the next allowed repeat is set 300 ms
                                        // in the future, so the difference stays negative at
                                        // first. The first repeat comes 350 ms after the press,
                                        // and later repeats every inputRepeatMillis. Because any
                                        // handled result resets repeatTime to 0, the delay
                                        // applies only while the key produces no result.
                                        cur.repeatTime = System.currentTimeMillis() + 300L;
                                    } else {
                                        // A held key inside its repeat gap produces no result this
                                        // frame.
                                        if (System.currentTimeMillis() - cur.repeatTime < cur.inputRepeatMillis) {
                                            keyResult = 0;
                                            break keys;
                                        }
                                        cur.repeatTime = System.currentTimeMillis();
                                    }

                                    if (frame.isVisible()) {
                                        frame.processInput();
                                        if (!frame.isClosed() && !frame.isAccepted()) {
                                            keyResult = 0;
                                        } else {
                                            // The frame is closed whether it was accepted or
                                            // cancelled. Accepted text goes only to the text box.
                                            ScreenManager2.enterScreen(frame);
                                            boolean accepted = frame.isAccepted();
                                            ScreenManager2.enterScreen(frame);
                                            Displayable target;
                                            if ((target = frame.getDisplayable()) != null) {
                                                String text;
                                                if ((text = frame.getText()) == null) {
                                                    text = "";
                                                }
                                                // Only the text box receives the entered text. If
                                                // the frame was closed without accepting, the box is
                                                // shown again with its input unchanged.
                                                if (target == textBox) {
                                                    if (accepted) {
                                                        textBox.setInput(text);
                                                    }
                                                    textBox.show();
                                                }
                                            }
                                            keyResult = 2;
                                        }
                                    } else if (keypad.isVisible()) {
                                        int status;
                                        // Keypad status 0 means nothing happened. Status 5 only
                                        // updates the labels, and any other status delivers the
                                        // result to the listener.
                                        if ((status = keypad.handleKey()) == 0) {
                                            keyResult = 0;
                                        } else {
                                            // The connection's soft keys show OK and the keypad's
                                            // action label after each keypad key.
                                            connection.setLabels("OK", keypad.getActionLabel());
                                            if (status != 5) {
                                                handleDialogResult(keypad);
                                                keyResult = 2;
                                            } else {
                                                keyResult = 0;
                                            }
                                        }
                                    } else if (cur.browserForm.isVisible()) {
                                        cur.browserForm.processInput();
                                        boolean handled = false;
                                        // A closed form is reset and its page refreshed. An
                                        // accepted form also reads its text.
                                        if (cur.browserForm.isClosed()) {
                                            cur.closeBrowserForm();
                                            handled = true;
                                        }
                                        if (cur.browserForm.isAccepted()) {
                                            if (cur.browserForm.isClosed()) {
                                                cur.closeBrowserForm();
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
                                        // The status menu takes keys only while it is the current
                                        // screen. An accepted choice is applied and refreshes a
                                        // page flagged "browser". A close clears its pending
                                        // value.
                                        if (ScreenManager2.hasCurrent() && ScreenManager2.getCurrent() == cur.statusMenu
                                                && (menuStatus = cur.statusMenu.handleKey()) != 0) {
                                            // Status 5 from the status menu is treated as not
                                            // handled.
                                            if (menuStatus != 5) {
                                                if (cur.statusMenu.isAccepted()) {
                                                    cur.applyStatus();
                                                    if (cur.statusMenu.hasFlag("browser")) {
                                                        connection.reloadPage();
                                                        cur.statusMenu.setPending(null);
                                                    }
                                                } else if (cur.statusMenu.isClosed()) {
                                                    ScreenManager2.enterScreen(cur.statusMenu);
                                                    cur.statusMenu.setPending(null);
                                                }
                                                keyResult = 2;
                                            } else {
                                                keyResult = 0;
                                            }
                                        } else if (cur.overlayShown) {
                                            // While the overlay is shown, the connection decides
                                            // the key result.
                                            keyResult = connection.handleKeys();
                                        } else if (ScreenManager2.getCurrent() instanceof DialogScreen
                                                && !cur.pageOptions.isVisible()) {
                                            int dialogResult;
                                            dialog: {
                                                if ((dialogResult = ((DialogScreen) ScreenManager2.getCurrent()).handleInput()) > 0) {
                                                    DialogScreen alarm = (DialogScreen) ScreenManager2.getCurrent();
                                                    ScreenManager2.enterScreen(alarm);
                                                    // joinChannel sets waitAfterDialog and startSession
                                                    // or any error reply clears it. While it is set,
                                                    // closing the last dialog shows the default wait
                                                    // screen.
                                                    if (ScreenManager2.isEmpty() && cur.waitAfterDialog) {
                                                        ScreenManager2.showDefaultWait();
                                                    }
                                                    // Mode 2 dialogs carry an answer tag set in
                                                    // settings. Mode 3 dialogs send their extra field as
                                                    // a request command with the message as argument.
                                                    if (alarm.getMode() == 2) {
                                                        if (alarm.checkAnswer("clear_cach")) {
                                                            cur.clearCache();
                                                            break dialog;
                                                        }
                                                        if (alarm.checkAnswer("optimize_memory")) {
                                                            Settings.memoryMode = -1;
                                                            Settings.save();
                                                            break dialog;
                                                        }
                                                    } else if (alarm.getMode() == 3) {
                                                        String command = alarm.getExtra();
                                                        String argument = alarm.getMessage();
                                                        connection.clear();
                                                        connection.sendRequest(command, new String[]{argument});
                                                    }

                                                    // The result code decides what follows. -101
                                                    // rejoins behind a wait screen, several codes
                                                    // return to the intro, -10 restores the default
                                                    // mode, and a third group drops the connection and
                                                    // returns to the menu.
                                                    switch (alarm.getResultCode()) {
                                                        case -101:
                                                            ScreenManager2.showWait(null, 0);
                                                            cur.joinChannel(null);
                                                            break;
                                                        case -100:
                                                        case 403:
                                                        case 471:
                                                        case 473:
                                                        case 474:
                                                            cur.showRoomList();
                                                            break;
                                                        case -10:
                                                            cur.state = cur.stateBeforeConnect;
                                                            if (alarm.getMode() == 2) {
                                                                cur.connectAndLogin();
                                                            }
                                                            break;
                                                        case 451:
                                                        case 452:
                                                        case 601:
                                                            cur.disconnect();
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
                                            if (cur.pageOptions.isVisible()) {
                                                currentScreen = cur.pageOptions;
                                            }
                                            // Any other Screen2 handles the key itself. A status
                                            // other than 0 and 5 is then acted on by
                                            // handleItemAction.
                                            if (currentScreen != null && currentScreen instanceof Screen2) {
                                                int itemStatus;
                                                if ((itemStatus = ((Screen2) currentScreen).handleKey()) == 0) {
                                                    keyResult = 0;
                                                } else if (itemStatus != 5) {
                                                    cur.handleItemAction((Screen2) currentScreen);
                                                    keyResult = 2;
                                                } else {
                                                    keyResult = 0;
                                                }
                                            } else {
                                                switch (cur.state) {
                                                    case 1: {
                                                        // While chat has a selected line and nothing is
                                                        // open, keys are ignored here.
                                                        if (ScreenManager2.isEmpty() && chatDisplay.getSelected() != 0) {
                                                            keyResult = 0;
                                                            break;
                                                        }
                                                        if (cur.chatMode == 0) {
                                                            // Key 1 closes the chat view, and key 128 fills and
                                                            // opens the player list.
                                                            if (key == 1) {
                                                                chatDisplay.close();
                                                                updateMenuButton();
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                            if (key == 128) {
                                                                cur.menuBuilder.clear();
                                                                cur.menuBuilder.fill(cur.playerList);
                                                                cur.playerList.setTitle(Strings.get(Strings.MENU_CHAT));
                                                                cur.playerList.show();
                                                                ScreenManager2.switchTo(cur.playerList);
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                            // double press detection
                                                            if (key == 2) {
                                                                // For example, presses at 0 and 400 ms open the
                                                                // message details. A second press at 600 ms finds
                                                                // the first already expired by the frame loop, so it
                                                                // starts a new pair.
                                                                if (cur.key2PressTime == 0L) {
                                                                    cur.key2PressTime = System.currentTimeMillis();
                                                                } else {
                                                                    if (System.currentTimeMillis() - cur.key2PressTime
                                                                            < cur.doublePressMillis) {
                                                                        cur.showMessageInfo();
                                                                    }
                                                                    cur.key2PressTime = 0L;
                                                                }
                                                            }
                                                            if (!chatDisplay.isActive()) {
                                                                if (key == 2) {
                                                                    // When room has a message, key 2 sets its
                                                                    // timeout and clears the double-press record. A
                                                                    // double press therefore cannot trigger while a
                                                                    // message is present.
                                                                    if (!room.isMessageEmpty()) {
                                                                        room.focusUser(getOwnId());
                                                                        cur.key2PressTime = 0L;
                                                                    }
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                // Key 8 opens the event list and key 512 opens the
                                                                // menu of the map's selected items.
                                                                if (key == 8) {
                                                                    cur.showEventList();
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                if (key == 512) {
                                                                    cur.showItems(null);
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                int direction = 0;
                                                                if (keyCodes.isUp()) {
                                                                    direction = -1;
                                                                }
                                                                if (keyCodes.isDown()) {
                                                                    direction = 1;
                                                                }
                                                                if (direction != 0) {
                                                                    // Up and down scroll the room one step. The result 0
                                                                    // means no forced flush this frame.
                                                                    handleScroll(direction);
                                                                    keyResult = 0;
                                                                    break;
                                                                }
                                                            } else if (ScreenManager2.isEmpty()) {
                                                                // With chat active and nothing open, select or the
                                                                // left soft key opens the message input (mode 5),
                                                                // and clear closes the chat.
                                                                if (KeyCodes.isSelect(key) || KeyCodes.isLeftSoft(key)) {
                                                                    cur.promptInput(5, "");
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                                if (KeyCodes.isClear(key)) {
                                                                    chatDisplay.close();
                                                                    cur.handleEvent(chatDisplay);
                                                                    keyResult = 2;
                                                                    break;
                                                                }
                                                            }
                                                            // Select or the left soft key opens the menu for the
                                                            // room with nothing open. Chat is stepped back
                                                            // first.
                                                            if (ScreenManager2.isEmpty()
                                                                    && (KeyCodes.isSelect(key) || KeyCodes.isLeftSoft(key))) {
                                                                chatDisplay.back();
                                                                cur.showMenuFor(null);
                                                                keyResult = 2;
                                                                break;
                                                            }
                                                        } else if (cur.chatMode == 1
                                                                && (KeyCodes.isClear(key) || KeyCodes.isLeftSoft(key))) {
                                                            // Clear leaves item mode without sending anything.
                                                            // The left soft key also removes the item and sends
                                                            // REMOVE.
                                                            boolean flag = true;
                                                            if (KeyCodes.isClear(key)) {
                                                                flag = false;
                                                            }
                                                            cur.removeSelected(flag);
                                                            keyResult = 2;
                                                            break;
                                                        }
                                                        // Clear with nothing open goes back to the main
                                                        // menu.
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
                                                            // Clear applies the settings and leaves to the main
                                                            // menu. A restart notice follows when a change needs
                                                            // one.
                                                            Settings.applySettings();
                                                            cur.resetToMenu();
                                                            boolean restart = Settings.needsRestart();
                                                            // Bit 4 of the settings flags reloads the frame.
                                                            if ((Settings.getFlags() & 4) != 0) {
                                                                frame.reload();
                                                            }
                                                            if (restart) {
                                                                ScreenManager2.createDialog(Strings.get(Strings.RESTART_MSG));
                                                            }
                                                            keyResult = 2;
                                                            break;
                                                        }
                                                        // prevOpt is the selection before this key.
                                                        // moveSelection compares against it below to
                                                        // detect a change.
                                                        int prevOpt = Settings.selectedOption;
                                                        // The selected value is sampled, stepped and then
                                                        // restored to the old value, so changeSelectedValue
                                                        // decides whether to accept the new one. A true result
                                                        // ends handling with result 1.
                                                        int oldValue = Settings.getSelectedValue();
                                                        Settings.stepSelectedValue();
                                                        int newValue;
                                                        if ((newValue = Settings.getSelectedValue()) != oldValue) {
                                                            Settings.setSelectedValue(oldValue);
                                                            if (Settings.changeSelectedValue(newValue)) {
                                                                keyResult = 1;
                                                                break;
                                                            }
                                                        }
                                                        // Select acts on the option under the cursor,
                                                        // matched against the option indexes Settings
                                                        // exposes.
                                                        if (Settings.isSelectPressed()) {
                                                            if (Settings.selectedOption == Settings.optionMemory) {
                                                                String prefix = "";
                                                                if (RecordStore.isAvailable()) {
                                                                    ScreenManager2.showFormDialog(
                                                                            prefix + Strings.get(Strings.OPTIMIZE_MSG),
                                                                            null, null, null, null);
                                                                } else {
                                                                    ScreenManager2.createDialog(
                                                                            prefix + Strings.get(Strings.OPTIMIZE_ASK));
                                                                }
                                                                // The answer tag makes the confirmed dialog set
                                                                // memoryMode to -1 in the DialogScreen branch above.
                                                                ScreenManager2.getLastDialog().setAnswer("optimize_memory");
                                                            } else if (Settings.selectedOption == Settings.optionClear) {
                                                                // Clearing the cache asks for confirmation only when
                                                                // inSession is set. Otherwise the view is
                                                                // restored at once.
                                                                if (cur.inSession) {
                                                                    ScreenManager2.showFormDialog(
                                                                            Strings.get(Strings.CLEAR_CACHE_MSG),
                                                                            null, null, null, null);
                                                                    // The answer tag makes the confirmed dialog run
                                                                    // clearCache in the DialogScreen branch above.
                                                                    ScreenManager2.getLastDialog().setAnswer("clear_cach");
                                                                } else {
                                                                    cur.clearCache();
                                                                }
                                                            } else if (Settings.selectedOption == Settings.optionAppPassword) {
                                                                // Input mode 1 starts the new-password steps (1).
                                                                // Any other mode starts the change steps (10).
                                                                if (Settings.getInputMode() == 1) {
                                                                    cur.handlePromptStep(null, 1);
                                                                } else {
                                                                    cur.handlePromptStep(null, 10);
                                                                }
                                                            } else if (Settings.selectedOption == Settings.optionRemovePassword) {
                                                                cur.handlePromptStep(null, 32);
                                                            } else if (Settings.selectedOption == Settings.optionSoftKeys) {
                                                                // Storing the dialog makes the next two keys go to
                                                                // the capture branch at the top of the key step.
                                                                cur.keyCaptureDialog = ScreenManager2.createDialog(
                                                                        Strings.get(Strings.SERVER_PROMPT));
                                                                setSoftKeyLabels("*****", null);
                                                            } else {
                                                                // Other options cycle to their next value, through
                                                                // the same accept-or-restore test as above.
                                                                Settings.nextSelectedValue();
                                                                int nextValue = Settings.getSelectedValue();
                                                                Settings.setSelectedValue(oldValue);
                                                                if (Settings.changeSelectedValue(nextValue)) {
                                                                    keyResult = 1;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // Left and right change the settings page. A change
                                                        // of the selected option clears the screen.
                                                        if (keyCodes.isRight()) {
                                                            Settings.nextPage();
                                                        } else if (keyCodes.isLeft()) {
                                                            Settings.prevPage();
                                                        }
                                                        if (Settings.moveSelection(prevOpt)) {
                                                            fullClear = true;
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

                        // Result 1 means handled. Result 2 means handled and needing a flush and
                        // repaint, which a dirty canvas also forces.
                        int command = keyResult;
                        keyCodes.clear();
                        if (command > 0) {
                            cur.repeatTime = 0L;
                        }
                        if (command > 1 || cur.dirty) {
                            command = 2;
                            keyCodes.flush();
                            // While a finger is down the immediate repaint is skipped. The repaint
                            // at the end of the pass still runs.
                            if (!pointerTracker.isPressed()) {
                                repaintNow();
                            }
                        }
                        // Handled touch or forced input clears both the dirty and full-redraw
                        // marks.
                        if (touchResult > 0 || command > 1) {
                            cur.dirty = false;
                            cur.fullRedraw = false;
                        }
                    }

                    Display cur = instance;
                    ScreenManager2.refreshCurrent();

                    long timeout;
                    // With a login delay set, a progress screen older than its timeout is replaced
                    // by the timeout message and code from the settings.
                    if (Settings.getLoginDelay() > 0 && ScreenManager2.isProgressShown()
                            && (timeout = ScreenManager2.getTimeout()) > 0L
                            && System.currentTimeMillis() > ScreenManager2.getStartTime() + timeout) {
                        ScreenManager2.dismissProgress();
                        ScreenManager2.showWait(Settings.getTimeoutMsg(), Settings.getTimeoutCode());
                    }

                    if (cur.pageOptions != null && cur.pageOptions.isVisible()) {
                        cur.pageOptions.handleInput();
                    }

                    // An unanswered first press of key 2 expires after doublePressMillis, so a
                    // later press starts a new double press.
                    if (cur.key2PressTime > 0L && System.currentTimeMillis() - cur.key2PressTime > cur.doublePressMillis) {
                        cur.key2PressTime = 0L;
                    }

                    // After clearCache the loop waits here for the reset to finish, then returns
                    // to the normal view and dismisses the progress.
                    if (cur.chatMode == 2) {
                        if (ConnectionReset.isReady()) {
                            cur.chatMode = 0;
                            ScreenManager2.dismissProgress();
                        }
                    } else {
                        if (connection.isActive()) {
                            connection.tickIfDue();
                            // After awayDelay (60 s) of connection idleness in state 1 with
                            // the timer enabled, command 1046 is sent once. autoAway blocks
                            // repeats until the connection ends.
                            if (cur.state == 1 && Settings.awayWhenIdle && cur.autoAway == -1
                                    && connection.getIdleMillis() >= cur.awayDelay) {
                                ErrorInfo info = room.getSelf();
                                info.setCode(1046);
                                cur.autoAway = 1;
                                cur.sendEmote(1046, "1", null);
                            }
                            // Checks the connection state every frame while a page is active.
                            connection.checkState(true);
                        } else if (cur.autoAway != -1) {
                            // After the connection ends, any queued away entry (1046) is dropped
                            // and 1032 is sent. For example a queue of just "1046" becomes empty
                            // and queuedSince returns to 0.
                            int idx;
                            if (!cur.queuedCodes.isEmpty()
                                    && (idx = cur.queuedCodes.indexOf(String.valueOf(1046))) >= 0) {
                                cur.queuedCodes.removeElementAt(idx);
                                cur.queuedTexts.removeElementAt(idx);
                                if (cur.queuedCodes.isEmpty()) {
                                    cur.queuedSince = 0L;
                                }
                            }
                            cur.autoAway = -1;
                            cur.sendEmote(1032, null, null);
                        }

                        if (textBox != null) {
                            textBox.update();
                        }

                        // Only states 1 and 5 have per-frame upkeep.
                        switch (cur.state) {
                            case 1:
                                cur.processPendingCommands();
                                break;
                            case 5: {
                                gameMap.refresh();
                                int flags;
                                // Each frame handles only the first of the bits 8 (pause music),
                                // 0x10 (reload the texts for the new language or font) and 0x20
                                // (lay out room). Bit 1 hides the join banner only when none of
                                // those is set.
                                if (((flags = Settings.getFlags()) & 8) != 0) {
                                    cur.musicTrack.setPaused(true);
                                    break;
                                }
                                if ((flags & 0x10) != 0) {
                                    // language or font changed: reload the texts
                                    Settings.fontChanged = true;
                                    Settings.applySettings();
                                    Strings.setLocale(Settings.localeName);
                                    ErrorText.resetFonts();
                                    actionList.setTitle(Strings.get(Strings.MENU_ROOT));
                                    cur.playerList.setTitle(Strings.get(Strings.MENU_CHAT));
                                    Settings.save();
                                    break;
                                }
                                if ((flags & 0x20) != 0) {
                                    room.layout();
                                    break;
                                }
                                if ((flags & 1) != 0) {
                                    cur.hideJoinNotice();
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        Housekeeping.run();

                        ServerMessage2 warn;
                        // A pending link notice is shown only when a type 1 message with a
                        // non-empty body arrives. proxyInfoPending is cleared only then, so it
                        // keeps waiting otherwise.
                        if (cur.proxyInfoPending && (warn = ConnectionReset.pollMessage(1)) != null) {
                            String val;
                            if ((val = warn.getBody()) != null && val.length() > 0) {
                                AlertDisplay.showNotice(val);
                            }
                            cur.proxyInfoPending = false;
                        }
                    }

                    // A frame is drawn only while the canvas is shown and not paused.
                    if (!instance.paused && instance.isShown()) {
                        repaintNow();
                    }
                }

                // A pass shorter than 50 ms sleeps the rest. For example a 20 ms pass sleeps 30
                // ms.
                Thread.yield();
                long frameTime;
                if ((frameTime = System.currentTimeMillis() - frameStartMillis) < minFrameMillis) {
                    Painter.sleep(minFrameMillis - frameTime);
                }

                // A full collection runs every 3 seconds at most.
                if (System.currentTimeMillis() - this.gcLastMillis >= this.gcIntervalMillis) {
                    System.gc();
                    this.gcLastMillis = System.currentTimeMillis();
                }
            } catch (Exception ex) {
            }
        }
    }

   /**
    * Opens a page in the connection overlay. The query gets
    * "&userID=<loginId>&password=<password>", plus "&usercur=<id>" when a user other than the room
    * is selected. A closed connection is opened first. An open one reloads when the request equals
    * the last one, so asking for the same page refreshes it. Pages opened from the main menu or
    * one of its direct children return to the menu. Event entry -100 is then removed.
    */
   private void openUrl(String url, Screen2 returnScreen) {
      this.clearInputState();
      StringBuffer buffer = (new StringBuffer()).append(url);
      Message command = this.selectedUser;
      String query = "&userID=" + this.loginId + "&password=" + this.loginPassword;
      if(command != null && command instanceof ErrorInfo && command != room.getRoom()) {
         query = query + "&usercur=" + command.getId();
      }

      String fullUrl = buffer.append(query).toString();
      // buildRequestUrl forms what the connection would request, and comparing it with the last
      // URL is what decides the forced reload.
      if(!connection.isOpen()) {
         connection.open();
      } else {
         String requestUrl = connection.buildRequestUrl(fullUrl, null);
         if(Painter.sameText(connection.getLastUrl(), requestUrl)) {
            connection.forceReload();
         }
      }

      connection.setReturnScreen(returnScreen);
      connection.setActive(true);
      connection.load(fullUrl);
      if(returnScreen == this.mainMenu || returnScreen != null && returnScreen.getParent() == this.mainMenu) {
         connection.setMenuReturn(true);
         connection.setBackEnabled(true);
      }

      this.applyEvent(new String[]{"", "", "-100 0", ""});
   }

   /**
    * Restores navigation after the overlay gives up focus. A null target re-shows the current
    * screen unless it is a progress dialog. Otherwise the main menu leads out of state 2 into
    * state 3. Outside states 3 and 2 the main menu becomes null, meaning the canvas itself, and
    * any open screen wins over the given target.
    */
   public static void dispatchEvent(Object target) {
      instance.clearInputState();
      chatDisplay.stop();
      if(target == null) {
         Object current;
         if((current = ScreenManager2.getCurrent()) != null) {
            if(!ScreenManager2.isProgressDialog(current)) {
               ScreenManager2.navigateTo(current);
            }

         }
      } else {
         if(instance.state == 2 && target == instance.mainMenu) {
            instance.state = 3;
         }

         if(instance.state != 3 && instance.state != 2 && target == instance.mainMenu) {
            target = null;
         } else if(ScreenManager2.hasCurrent()) {
            target = ScreenManager2.getCurrent();
         }

         ScreenManager2.navigateTo(target);
      }
   }

   /**
    * In state 3 the page is simply closed. Otherwise chat stops and event entry -100 is set to
    * level 10086 with the URL title. Sound and vibration are off for that call, so signalAlert
    * stays silent, and the saved values are put back afterwards.
    */
   public static void hidePage() {
      if(instance.state == 3) {
         connection.close();
      } else {
         chatDisplay.stop();
         int savedMode = Settings.vibrateMode;
         boolean savedFlag = Settings.soundEnabled;
         Settings.vibrateMode = 0;
         Settings.soundEnabled = false;
         instance.applyEvent(new String[]{"", "", "-100 " + 10086 + " url -1", Strings.get(Strings.URL_TITLE)});
         Settings.vibrateMode = savedMode;
         Settings.soundEnabled = savedFlag;
      }
   }

   /**
    * The data holds "<id> <password> <name>". All three go into the settings, which are saved, and
    * become the current login.
    */
   public final void saveRegistration(String data) {
      String[] parts = Painter.split(data);
      Settings.userId = Painter.toInt(parts[0]);
      Settings.password = parts[1];
      Settings.userName = parts[2];
      Settings.save();
      this.loginName = parts[2];
      this.loginPassword = parts[1];
      this.loginId = parts[0];
      Log.sout("save register");
   }

   public static String getAppFlag() {
      return "1";
   }

   /**
    * Sends "USER <id> <password> <name> <suffix>". The suffix comes from getUserSuffix with the
    * current serverAddress. The extra lines for a new account go out only once.
    */
   private void sendUserCommand() {
      this.queueLine((new StringBuffer("USER ")).append(this.loginId).append(" ").append(this.loginPassword).append(" ").append(this.loginName).append(" ").append(getUserSuffix(null)).toString());
      if(this.newAccount) {
         this.queueLine((new StringBuffer("PARTNER ")).append(this.partId).toString());
         this.queueLine((new StringBuffer("REFERER ")).append(this.referrer).toString());
         this.sendPhoneInfo();
         this.newAccount = false;
      }

   }

   private void sendPhoneInfo() {
      this.queueLine((new StringBuffer("PHONE :")).append(getDeviceInfo()).toString());
   }

   /**
    * Builds a space-separated device report: platform, record store space, free and total heap,
    * and screen size. Tags are appended for each optional API whose class loads, and "mp3" when
    * audio/mpeg is a supported content type. Every token ends with a space, for example "...
    * screen=240x320 jsr-75 mp3 ".
    */
   public static String getDeviceInfo() {
      String info = "";
      if(System.getProperty("microedition.platform") != null) {
         String platform = System.getProperty("microedition.platform");
         info = info + platform + " ";
      }

      String withFeature;
      String result;
      checkM3g: {
         info = info + "rms=" + RecordStore.getAvailableSize() + " ";
         Runtime runtime;
         long memory = (runtime = Runtime.getRuntime()).freeMemory();
         info = info + "heapfree=" + memory + " ";
         memory = runtime.totalMemory();
         info = info + "heaptotal=" + memory + " ";
         info = info + "screen=" + screenWidth + "x" + screenHeight + " ";

         try {
            // A failed class lookup breaks out of its block, so only the tag for that API is left
            // out.
            Class.forName("javax.microedition.m3g.Graphics3D");
            withFeature = info + "jsr-184 ";
         } catch (Throwable e) {
            break checkM3g;
         }

         info = withFeature;
      }

      checkBluetooth: {
         try {
            Class.forName("javax.bluetooth.LocalDevice");
            withFeature = info + "jsr-82 ";
         } catch (Throwable e) {
            break checkBluetooth;
         }

         info = withFeature;
      }

      checkFileApi: {
         try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            withFeature = info + "jsr-75 ";
         } catch (Throwable e) {
            break checkFileApi;
         }

         info = withFeature;
      }

      String[] contentTypes = Manager.getSupportedContentTypes(null);
      int index = 0;

      // Scans the content types until audio/mpeg is found. The loop always returns on its first
      // pass through the else or the match.
      while(true) {
         if(index < contentTypes.length) {
            if(!contentTypes[index].equals("audio/mpeg")) {
               ++index;
               continue;
            }

            result = info + "mp3 ";
         } else {
            result = info;
         }

         return result;
      }
   }

   public final void sendSms(String message) {
      this.queueLine((new StringBuffer("SMS ")).append(message).toString());
   }

   /**
    * Clears the action list so the 852 and 853 replies rebuild it, then sends JOIN with an empty
    * name for a null channel. Session state 6 makes the chat commands take effect.
    */
   public final void joinChannel(String channel) {
      actionList.clear();
      this.joined = true;
      room.setOwnerId(Settings.userId);
      this.queueLine((new StringBuffer("JOIN ")).append(channel == null?"":channel).toString());
      this.waitAfterDialog = true;
      this.freshJoin = true;
      this.thrownOut = false;
      session.setState(6);
   }

   /**
    * Order matters: the entry list is emptied before the ADDONS and MYADDONS lines and the join,
    * so the 858 and 870 replies fill it anew.
    */
   private void sendListCommands(String channel) {
      AddonManager.load();
      this.queueLine((new StringBuffer("FWLISTVER ")).append(Settings.friendListVersion).toString());
      Vector items;
      (items = this.menuEntries).removeAllElements();
      if(Settings.addonsChanged) {
         Settings.refreshAddons();
      }

      this.queueLine((new StringBuffer("ADDONS ")).append(Settings.addonList).toString());
      this.queueLine((new StringBuffer("MYADDONS ")).append(Settings.myAddonList).toString());
      this.joinChannel(channel);
      if(this.sendPhoneNext) {
         this.sendPhoneInfo();
         this.sendPhoneNext = false;
      }

   }

   /**
    * Forms "EMO <code>", then " <target> " when a target is given, then " :<text>" when text is
    * given. For example (5, null, "hi") gives "EMO 5 :hi" and (1046, "1", null) gives "EMO 1046 1
    * ". Stamps lastEmoTime for the queued-status gap.
    */
   private void sendEmote(int emote, String target, String text) {
      String targetPart = "";
      if(target != null) {
         targetPart = " " + target + " ";
      }

      String textPart;
      if(text == null) {
         textPart = "";
      } else {
         textPart = " :" + text;
      }

      this.queueLine((new StringBuffer("EMO ")).append(String.valueOf(emote)).append(targetPart).append(textPart).toString());
      this.lastEmoTime = System.currentTimeMillis();
   }

   /**
    * Folds serverAddress into pointerY by shifting left 8 and adding each character, with int
    * overflow dropping the high bits. For example "ab" gives 97*256+98 = 24930.
    */
   private void computeHash() {
      this.pointerY = 0;

      for(int index = 0; index < serverAddress.length(); ++index) {
         this.pointerY = (this.pointerY << 8) + serverAddress.charAt(index);
      }
   }

   public static boolean hasPage() {
      return connection.isCovered();
   }

   public static boolean isSocketOpen() {
      return session.isConnected();
   }

   private boolean connect() {
      return this.connect(null);
   }

   /**
    * Only the port changes between attempts, and serverHost stays. Starting from serverPort the
    * order is serverPort, "120", "103". A target equal to neither serverPort nor "120" gets one
    * attempt. Each attempt closes the old session, saves the state, switches to state 3 and waits
    * on the session status with repaints.
    */
   private boolean connect(String target) {
      // try the given server, then the default one, then the two fallback servers
      while(true) {
         this.disconnect();
         AlertDisplay.setTarget(null);
         this.stateBeforeConnect = this.state;
         this.state = 3;
         if(target == null) {
            target = this.serverPort;
         }

         ScreenManager2.closeAll();
         ScreenManager2.showWait(null, 0);
         this.musicTrack.setEnabled(true);
         connectTarget = target;
         session.connect(this.serverHost, connectTarget, 2048);

         // Status 0 means still connecting. The wait polls every minFrameMillis and repaints so
         // the wait screen stays animated.
         while(session.getStatus() == 0) {
            Painter.sleep(this.minFrameMillis);
            repaintNow();
         }

         if(session.getStatus() > 0) {
            // A new connection starts the checksum over, with accessLevel 5 until HAAAPSI supplies
            // a value, and clears the sequence counters, the remembered status and the event list.
            serverAddress = null;
            this.messageSeq = 0;
            this.ackedSeq = 0;
            this.rememberedStatus = 0;
            this.rememberedText = null;
            this.statusNotices = false;
            this.pointerX = 0;
            this.accessLevel = 5;
            this.dragStartY = 0;
            this.cursorIndex = 0;
            this.pointerY = 0;
            session.setActive(true);
            this.ownJoins = 0;
            connection.setEnabled(false);
            connection.reset();
            this.frameCount2 = 0;
            this.eventList.clear();
            this.setSentStatus(0, null);
            session.start();
            softKeys.reset();
            ConnectionReset.reset();
            return true;
         }

         if(Painter.sameText(target, this.serverPort)) {
            target = fallbackPorts[0];
         } else if(Painter.sameText(target, fallbackPorts[0])) {
            target = fallbackPorts[1];
         } else {
            break;
         }
      }

      ScreenManager2.closeAll();
      String title;
      String message;
      // Without an account the dialog only reports the failure. With one it adds the session error
      // and takes type -10, so closing it restores stateBeforeConnect.
      if(Settings.userId == 0) {
         title = Strings.get(Strings.ERROR);
         message = Strings.get(Strings.CONNECT_FAILED);
         ScreenManager2.createDialogFlagged(title, message, ScreenManager2.getCurrent(), false);
      } else {
         message = Strings.get(Strings.SERVER_UNAVAILABLE) + "<br>" + Strings.get(Strings.ERROR) + ": " + session.getError();
         title = Strings.get(Strings.ERROR);
         ScreenManager2.createDialogFlagged(title, message, ScreenManager2.getCurrent(), false);
         ScreenManager2.setDialogType(-10);
      }

      this.disconnect();
      FormScreen nextScreen;
      if(this.state == 3) {
         nextScreen = this.mainMenu;
      } else {
         nextScreen = null;
      }

      // The last dialog returns to the main menu when state is 3.
      ScreenManager2.getLastDialog().setNext(nextScreen);
      return false;
   }

   /**
    * The session flags are cleared even when the session is already closed. An open session gets
    * QUIT, is flushed, closed and reset, and the room state is cleared.
    */
   private void disconnect() {
      this.thrownOut = false;
      this.inSession = false;
      if(!session.isClosed()) {
         this.queueLine("QUIT :ds");
         session.flush();
         session.close();
         session.reset();
         this.clearState();
         this.joined = false;
      }
   }

    /**
     * Drains the lines the session has buffered and handles each one by its command token. Stops
     * when the session closes, when no line is left, or when maxLines lines have been handled.
     * Every path shown returns false.
     */
    private boolean processServerMessageBatch() {

        if (session.isClosed()) {
            return false;
        }

        // A session that is open but no longer ready counts as lost. The client goes back to the
        // menu with a dialog of type -102.
        if (!session.isReady()) {
            disconnect();
            resetToMenu();
            ScreenManager2.createDialogFor(Strings.get(Strings.CONNECTION_LOST), mainMenu, false);
            ScreenManager2.setDialogType(-102);
            handleEvent(instance);
            return false;
        }

        int processed = 0;
        // Reset on every call, so the maxLines cap counts only the lines of this batch.
        linesRead = 0;

        while (!session.isClosed() && session.hasNext()) {
            lastLine = session.nextLine();
            Log.sout(new StringBuffer("srv: ").append(lastLine).toString());
            // The parsed fields are used below as [0] the source of the line, [1] the command, [2]
            // the middle parameters and [3] the trailing text.
            lastTokens = ServerSession.parseLine(lastLine);
            String[] tokens = lastTokens;
            String cmd = tokens[1];

            handled: {
                // while authenticating only the authentication reply is accepted
                if (session.isAuthenticating()) {
                    if (!Painter.sameText(cmd, "HAAAPSI")) {
                        break handled;
                    }
                    String[] args = Painter.split(tokens[2]);
                    serverAddress = args[0];
                    // The flag is cleared before computeHash and the IDENT send. There is no
                    // break after this block, so the HAAAPSI line goes on into the dispatch below
                    // and the state switch can act on it too, for example by sending REGISTER in
                    // state 1.
                    session.setAuthenticating(false);
                    computeHash();

                    // The second argument sets the checksum period. For example "x 3" sets
                    // serverAddress to "x", and a "ct" line then follows every third counted line.
                    if (args.length > 1) {
                        accessLevel = Painter.toInt(args[1]);
                    }
                    // Resulting line: ":<clientId> IDENT 122 <buildNumber> <smsNumber> 0 1
                    // :<smsText>".
                    queueLine(new StringBuffer(":").append(Strings.clientId()).append(" IDENT").append(" 122").append(" ")
                            .append(buildNumber).append(" ").append(smsNumber).append(" ").append("0").append(" ").append("1")
                            .append(" :").append(smsText).toString());
                }

                if (Painter.sameText(cmd, "P")) {
                    // store ping server counter
                    ackedSeq = Painter.toInt(tokens[2]) + 1;
                } else if (Painter.sameText(cmd, "DOMAINS")) {
                    ServerSession.setDomains(tokens[2]);
                } else if (Painter.sameText(cmd, "PING")) {
                    queueLine("PONG");
                } else if (Painter.sameText(cmd, "EVENT")) {
                    applyEvent(tokens);
                } else if (Painter.sameText(cmd, "LBS")) {
                    // The parameter is encoded and sent straight back as a line.
                    queueLine(Encoder.encode(tokens[2]));
                } else if (Painter.sameText(cmd, "WEATHER")) {
                    if (Settings.weatherEnabled) {
                        room.setWeather(tokens[2]);
                    }
                } else if (Painter.sameText(cmd, "FIREWORKS")) {
                    Resources2.startFireworks();
                } else if (Painter.sameText(cmd, "SET_FOCUS")) {
                    room.setFocus(tokens[2]);
                } else if (Painter.sameText(cmd, "CURRENT_VERSION")) {
                    serverVersion = Painter.toInt(tokens[2]);
                } else if (Painter.sameText(cmd, "GET_OBJ_VIEW_URL")) {
                    ConnectionReset.setObjViewUrl(tokens[2]);
                } else if (Painter.sameText(cmd, "MTS_PROXY_INFO_SCRIPT")) {
                    String[] args = Painter.split(tokens[2]);
                    ConnectionReset.applyProxyInfo(args[0], 1);
                    proxyInfoPending = true;
                } else {

                    if (Character.isDigit(cmd.charAt(0))) {
                        // server message with a numeric reply code
                        try {
                            // An exception while handling a numeric reply is swallowed, and the
                            // line still reaches the session-state switch below.
                            int code = Painter.toInt(cmd);

                            // error replies
                            boolean isError = true;
                            // Every code listed here counts as an error, clears waitAfterDialog and
                            // ends the line. 421 shows nothing. 474 is the only dialog case that
                            // skips reshowCurrent. 451 also makes the settings forget loginId.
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
                                        Settings.forget(loginId);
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
                                // 950 ends the session, returns to the menu and shows the trailing
                                // text in a dialog on the main menu.
                                case 950:
                                    disconnect();
                                    resetToMenu();
                                    ScreenManager2.createDialogFor(tokens[3], mainMenu, true);
                                    ScreenManager2.setDialogType(code);
                                    break;
                                default:
                                    isError = false;
                                    break;
                            }
                            if (isError) {
                                waitAfterDialog = false;
                                break handled;
                            }

                            // regular replies
                            boolean isReply = true;
                            switch (code) {
                                case 332:
                                    String channel = tokens[0];
                                    // Without a source, the channel name comes from the user whose
                                    // id is in the parameters.
                                    if (channel == null) {
                                        int userId = Painter.toInt(tokens[2]);
                                        ErrorInfo eo = room.findUser(userId);
                                        if (eo != null) {
                                            channel = eo.getName();
                                        }
                                    }
                                    String text = tokens[3];
                                    if (text == null) {
                                        text = "";
                                    }
                                    text = text.trim();
                                    String message;
                                    if (channel != null) {
                                        // With a channel the line reads TOPIC "text" TOPIC_FOR
                                        // channel. Without one it is TOPIC: text.
                                        message = new StringBuffer().append(Strings.get(Strings.TOPIC)).append(" \"").append(text).append("\" ").append(Strings.get(Strings.TOPIC_FOR)).append(" ").append(channel).toString();
                                    } else {
                                        message = new StringBuffer().append(Strings.get(Strings.TOPIC)).append(": ").append(text).toString();
                                    }
                                    addSystemMessage(message, Resources2.serverMessageColor);
                                    // Both copies take freshJoin before it is cleared, so the
                                    // flag is used up by the first topic reply that arrives.
                                    boolean join = freshJoin;
                                    boolean curJoin = freshJoin;
                                    freshJoin = false;

                                    // The remembered status is applied only when rememberStatus is
                                    // on and rememberedStatus is non-zero. rememberedStatus is
                                    // cleared only once the own user exists, so a topic that
                                    // arrives before that leaves the status to be applied on a
                                    // later one.
                                    if (Settings.rememberStatus && rememberedStatus != 0) {
                                        if (curJoin) {
                                            sendEmote(rememberedStatus, null, rememberedText);
                                        }
                                        ErrorInfo activeChat = room.getSelf();
                                        if (activeChat != null) {
                                            activeChat.setCode(rememberedStatus);
                                            activeChat.setText(rememberedText);
                                            if (join) {
                                                showStatusChange(activeChat);
                                            }
                                            sentStatus = rememberedStatus;
                                            sentText = rememberedText;
                                            rememberedStatus = 0;
                                        }
                                    }
                                    break;
                                case 353:
                                    // After joined is set, only the first 353 replaces the
                                    // user list; the 353 lines that follow add to it.
                                    if (joined) {
                                        clearState();
                                        joined = false;
                                    }
                                    room.addUsers(tokens[2]);
                                    chatDisplay.setUsers(room.getUsers());
                                    refreshMatching(tokens[3]);
                                    break;
                                // 366 ends the user list. The room view starts with state 1.
                                case 366:
                                    session.setState(6);
                                    startSession();
                                    break;
                                case 850:
                                    // Server notices appear only in a session. In state 3 the
                                    // notice opens over the main menu, and the mention sound and
                                    // vibration rules apply.
                                    if (inSession) {
                                        Object target = ScreenManager2.getCurrent();
                                        if (state == 3) {
                                            target = mainMenu;
                                        }
                                        ScreenManager2.createDialogFlagged(tokens[0], tokens[3], target, false);
                                        signalAlert(0);
                                    }
                                    break;
                                case 852:
                                    // 852 adds one action item, and 853 builds the list once the
                                    // items are in.
                                    actionList.addItem(tokens[3], tokens[2]);
                                    break;
                                case 853:
                                    actionList.build();
                                    break;
                                case 858:
                                case 870:
                                    // 858 and 870 lines add entries to menuEntries, 859 and 871
                                    // end each list, and 874 and 875 reset them.
                                    ListCommands.handleList(code, tokens, menuEntries);
                                    break;
                                case 859:
                                    ListCommands.handleListEnd(858, tokens[2], menuEntries);
                                    break;
                                case 860:
                                    room.updateLocation(tokens[2]);
                                    break;
                                case 863:
                                    applyStatusUpdate(tokens[2], tokens[3]);
                                    break;
                                case 864:
                                    room.updateStatus(tokens[2]);
                                    break;
                                case 866:
                                    room.applyUpdate(tokens[2]);
                                    break;
                                case 869:
                                    if (Settings.listEnabled) {
                                        room.applyList(tokens[2]);
                                    }
                                    break;
                                case 871:
                                    ListCommands.handleListEnd(870, tokens[2], menuEntries);
                                    break;
                                case 874:
                                    ListCommands.resetList(858, menuEntries);
                                    break;
                                case 875:
                                    ListCommands.resetList(870, menuEntries);
                                    break;
                                case 880:
                                    room.endList(tokens[2]);
                                    break;
                                case 881:
                                    statusNotices = true;
                                    break;
                                case 882:
                                    // 882, 885 and 886 append parts to three buffers, each part
                                    // separated by one space. 883 stores and applies the buffers,
                                    // 884 reapplies the stored texts, and the buffers are reset
                                    // after storing.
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
                                    if (tokens[3] != null && tokens[3].length() > 0) {
                                        // The marker is the first character of the trailing text,
                                        // or '\0' when there is none.
                                        Settings.textsMarker = tokens[3].charAt(0);
                                    } else {
                                        Settings.textsMarker = '\0';
                                    }
                                    HtmlParser.apply(Settings.infoText, Settings.privilegesText, Settings.commandsText, Settings.textsMarker);
                                    Settings.saveTexts();
                                    HtmlParser.reset();
                                    break;
                                case 884:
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
                                    String[] lastFields = Painter.splitFields(tokens[2]);
                                    // Fields 2 and 3 are optional and default to -1. With fields
                                    // "a b 5", the location is "a b", style is 5 and theme is -1.
                                    int style = lastFields.length < 3 ? -1 : Painter.toInt(lastFields[2]);
                                    int theme = lastFields.length < 4 ? -1 : Painter.toInt(lastFields[3]);
                                    Settings.setLocation(new StringBuffer().append(lastFields[0]).append(" ").append(lastFields[1]).toString(), style, theme);
                                    break;
                                case 889:
                                    if (tokens[2] != null) {
                                        String[] updateFields = Painter.splitFields(tokens[2]);
                                        // Missing fields give -1, and a null parameter sets both
                                        // to -1.
                                        int newStyle = updateFields.length <= 0 ? -1 : Painter.toInt(updateFields[0]);
                                        int newTheme = updateFields.length < 2 ? -1 : Painter.toInt(updateFields[1]);
                                        Settings.setStyleAndTheme(newStyle, newTheme);
                                    } else {
                                        Settings.setStyleAndTheme(-1, -1);
                                    }
                                    break;
                                case 999:
                                    // The server ends the session and the client returns to the
                                    // main menu without a dialog.
                                    closeSession(null);
                                    break;
                                default:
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
                    switch (session.getState()) {
                        case 1:
                            // The REGISTER payload is the hash of the user suffix combined with
                            // inviteCode.
                            String regCmd = Hasher.hash(getUserSuffix(null), inviteCode);
                            queueLine(new StringBuffer("REGISTER ").append(regCmd).toString());
                            // newAccount makes the USER sent after the REGISTER reply also send
                            // PARTNER, REFERER and PHONE.
                            newAccount = true;
                            session.setState(4);
                            break;

                        case 2:
                            // The first line in login state sends USER and moves on to wait in
                            // state 4.
                            sendUserCommand();
                            session.setState(4);
                            break;

                        case 3:
                            // The state does not change here, so every line that reaches this
                            // point in state 3 calls promptInput again.
                            promptInput(10, "");
                            break;

                        case 4:
                            // wait for REGISTER server reply
                            if (Painter.sameText(cmd, "REGISTER")) {
                                // A REGISTER reply carries "<id> <password> <name>". They are
                                // saved and used for the USER line, and state 5 stops further
                                // handling in this switch.
                                saveRegistration(tokens[2]);
                                sendUserCommand();
                                session.setState(5);
                            }
                            break;

                        case 6:
                            if (Painter.sameText(cmd, "PRIVMSG")) {

                                String[] args = Painter.split(tokens[2]);

                                String who = null;
                                int senderId = -1;

                                // message from a user who is not known is not displayed
                                boolean isDisplayable = true;
                                // The sender id in args[0] is read only when there is more than
                                // one argument. Otherwise who stays null and senderId stays -1.
                                if (args.length > 1) {
                                    ErrorInfo eo = room.findUser(Painter.toInt(args[0]));
                                    if (eo != null) {
                                        room.markActive(eo);
                                        who = eo.getName();
                                        senderId = eo.getId();
                                    } else {
                                        isDisplayable = false;
                                    }
                                }

                                // message colour
                                int color = -1;
                                // The "adv" and "srv" sources are shown even when the sender is
                                // unknown. Any other source is parsed as a numeric colour.
                                if (tokens[0] != null) {
                                    if (Painter.sameText(tokens[0], "adv")) {
                                        color = Resources2.advMessageColor;
                                        isDisplayable = true;
                                    } else if (Painter.sameText(tokens[0], "srv")) {
                                        color = Resources2.serverMessageColor;
                                        isDisplayable = true;
                                    } else {
                                        color = Painter.toInt(tokens[0]);
                                    }
                                }

                                if (isDisplayable) {
                                    // Only the first five messages after a JOIN or 353 go through
                                    // AddonManager. Later ones are shown as received.
                                    String text = formatText(tokens[3], false);
                                    postMessage(who, senderId, text, color);
                                }

                            } else if (Painter.sameText(cmd, "PART")) {

                                ErrorInfo eo = room.partUser(tokens[2]);
                                if (eo != null) {
                                    // The notice text depends on the user's kind, for example "**
                                    // Ann" followed by the part text for that kind.
                                    String text = new StringBuffer("** ").append(eo.getName()).append(" ").append(Strings.get(Strings.PART_BASE + eo.getKind())).toString();
                                    // With text notices off, parts and joins show as a banner in
                                    // the chat title instead of a chat line.
                                    if (!Settings.textNotices) {
                                        showJoinNotice(eo.getName(), false);
                                    } else {
                                        postStatus(text, 3, -1);
                                    }
                                    menuBuilder.update(eo, 2);
                                    closeMenuFor(eo);
                                }

                            } else if (Painter.sameText(cmd, "JOIN")) {

                                ErrorInfo eo = room.joinUser(tokens[2]);
                                // The own join never posts a notice. It may request missed
                                // history, and on the first own join it stores the nick.
                                if (eo != room.getSelf()) {
                                    String text = new StringBuffer("** ").append(eo.getName()).append(" ").append(Strings.get(Strings.JOIN_BASE + eo.getKind())).toString();
                                    if (!Settings.textNotices) {
                                        showJoinNotice(eo.getName(), true);
                                    } else {
                                        postStatus(text, 3, -1);
                                    }
                                } else {
                                    // own join: request the missed history once
                                    if (previousId != null && Settings.userId != 0) {
                                        // History is requested only when previousId is set, is not
                                        // "0" and differs from the stored user id. Clearing it
                                        // after the send means one request per value.
                                        if (!Painter.sameText(previousId, "0") && !Painter.sameText(previousId, String.valueOf(Settings.userId))) {
                                            queueLine(new StringBuffer("HISTORY ").append(previousId).append(" ").append(previousName).toString());
                                            previousId = null;
                                        }
                                    }
                                    if (ownJoins == 0) {
                                        Settings.nick = eo.getName();
                                        Settings.save();
                                    }
                                    ownJoins++;
                                }
                                menuBuilder.update(eo, 1);
                                // Restarts formatText's count, so the next five messages are
                                // formatted again.
                                formattedCount = 0;

                            } else if (Painter.sameText(cmd, "REMOVE")) {

                                room.removeUser(tokens[2]);

                            } else if (Painter.sameText(cmd, "OP")) {

                                // OP, DEOP and FOUNDER set levels 3, 2 and 4, the levels
                                // showContextMenu compares.
                                setUserRole(tokens[2], 3);

                            } else if (Painter.sameText(cmd, "DEOP")) {

                                setUserRole(tokens[2], 2);

                            } else if (Painter.sameText(cmd, "FOUNDER")) {

                                setUserRole(tokens[2], 4);

                            } else if (Painter.sameText(cmd, "NICK")) {

                                // a renamed own user updates the stored nick
                                ErrorInfo eo = room.renameUser(tokens[2]);
                                // The stored nick changes only when the renamed user's id equals
                                // getOwnId().
                                if (eo != null && eo.getId() == getOwnId()) {
                                    Settings.nick = eo.getName();
                                    Settings.save();
                                }

                            } else if (Painter.sameText(cmd, "PASS")) {

                                // A PASS line replaces the stored password and the current login
                                // password.
                                Settings.password = tokens[2];
                                loginPassword = tokens[2];
                                Settings.save();

                            } else if (Painter.sameText(cmd, "SLEEP")) {

                                // This uses Integer.parseInt, unlike the Painter.toInt used
                                // elsewhere. A non-numeric id throws NumberFormatException, which
                                // this method does not catch.
                                int id = Integer.parseInt(tokens[2]);
                                ErrorInfo eo = room.findUser(id);

                                if (eo != null) {
                                    // A sleeping user forces a full clear, refreshes the player
                                    // entry and closes any menu open for that user.
                                    room.setSleeping(eo);
                                    fullClear = true;
                                    menuBuilder.update(eo, 2);
                                    closeMenuFor(eo);
                                }

                            } else if (Painter.sameText(cmd, "ACTION")) {

                                String[] args = Painter.split(tokens[2]);
                                ErrorInfo eo;

                                int color = -1;
                                String source = tokens[0];
                                if (source != null) {
                                    // Unlike PRIVMSG, sources are matched by prefix here, so
                                    // "advX" also gets the adv colour.
                                    if (source.startsWith("adv")) {
                                        color = Resources2.advMessageColor;
                                    } else if (source.startsWith("srv")) {
                                        color = Resources2.serverMessageColor;
                                    } else {
                                        color = Painter.toInt(source);
                                    }
                                }

                                // A sender of "-1" means the own user, and the message is forced
                                // to the server colour.
                                if (Painter.sameText(args[0], "-1")) {
                                    color = Resources2.serverMessageColor;
                                    eo = room.getSelf();
                                } else {
                                    eo = room.findUser(Painter.toInt(args[0]));
                                }
                                room.markActive(eo);

                                // Posted as a type 2 line, so addChatMessage highlights an action
                                // by oneself when highlightSelf is on.
                                postStatus("* " + tokens[3], 2, color);

                                String[] words = Painter.split(tokens[3]);
                                // The first word of the text names the user whose player entry is
                                // refreshed.
                                ErrorInfo target = room.findByName(words[0]);
                                if (target != null) {
                                    menuBuilder.update(target, 3);
                                }

                            } else if (Painter.sameText(cmd, "KICK") || Painter.sameText(cmd, "BAN") || Painter.sameText(cmd, "PRISON")) {

                                handleModeration(tokens);

                            } else if (Painter.sameText(cmd, "OBJ_ADD")) {
                                // The OBJ_ lines change room objects. A deleted object, or the
                                // deleted objects of a type, closes any menu open for it.
                                room.addObject(tokens[2], tokens[3]);

                            } else if (Painter.sameText(cmd, "OBJ_DEL")) {
                                int id = Painter.toInt(tokens[2]);
                                Message m = room.removeObject(id);
                                if (m != null) {
                                    closeMenuFor(m);
                                }

                            } else if (Painter.sameText(cmd, "OBJ_POS_SET")) {
                                room.setObjectPosition(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_MOVE")) {
                                room.moveObject(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_STATUS_SET")) {
                                room.setObjectStatus(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_STATUS_ADD")) {
                                ObjectRegistry.addObjectStatus(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_OWNER_SET")) {
                                room.setObjectOwner(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_SPEED_SET")) {
                                room.setObjectSpeed(tokens[2]);

                            } else if (Painter.sameText(cmd, "OBJ_DEL_BY_TYPE")) {
                                closeMenuOfType(Painter.toInt(tokens[2]));

                            } else if (Painter.sameText(cmd, "OBJ_MENU_ADD")) {
                                ObjectRegistry.addObjectMenu(tokens[2], tokens[3]);

                            } else if (Painter.sameText(cmd, "USER_VIEW_SET")) {
                                room.setUserView(tokens[2]);

                            } else if (Painter.sameText(cmd, "USER_MENU_ADD")) {
                                ObjectRegistry.addUserMenu(tokens[2], tokens[3]);

                            } else if (Painter.sameText(cmd, "USER_STATUS_ADD")) {
                                ErrorInfo.addStatus(tokens[2]);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            processed = 1;
            linesRead++;

            // limit the number of lines handled in one batch
            if (maxLines > 0 && linesRead == maxLines) {
                break;
            }
        }

        if (processed == 1) {
            System.currentTimeMillis();
        }
        return false;
    }

    // The 999 reply: the server ends the session, handled like
    // 950 without a dialog. The only caller passes null.
    private void closeSession(Object reason) {
        disconnect();
        resetToMenu();
    }

    /**
     * Starts the room view after the user list is in: it resets the room, closes screens, sets the
     * owner id and applies the chat style, theme and options. Then state 1 and a full clear take
     * effect. Exceptions are swallowed, and TIPS is sent either way.
     */
    private void startSession() {
        try {
            room.reset();
            waitAfterDialog = false;
            inSession = true;
            ScreenManager2.closeAll();
            // With a touch screen the bar switches to mode 6 and updateMenuButton fits it to the
            // chat.
            if (ScreenManager2.hasPointer()) {
                softKeys.setMode(6);
            }

            room.setOwnerId(getOwnId());
            room.init();
            chatMode = 0;
            chatDisplay.reset();
            chatDisplay.applyStyle(Settings.style);
            SoundPlayer.applyTheme(Settings.theme);
            chatDisplay.applyOptions(Settings.getOptions());
            state = 1;
            fullClear = true;
            if (ScreenManager2.hasPointer()) {
                updateMenuButton();
            }
            placeEventButton();
        } catch (Exception e) {
        }

        System.currentTimeMillis();
        queueLine("TIPS " + Settings.tips);
    }

    /**
     * Away codes 1046 and 1032 are never saved, so an automatic away is not restored after a
     * rejoin.
     */
    private void rememberOwnStatus() {
        ErrorInfo info;
        int status;
        if (Settings.rememberStatus && (info = room.getSelf()) != null && (status = info.getCode()) != 1046 && status != 1032) {
            rememberedStatus = status;
            rememberedText = info.getText();
        }
    }

    /**
     * The own status is saved before the room is cleared, so the next topic reply after a join can
     * restore it.
     */
    private void clearState() {
        rememberOwnStatus();
        statusNotices = false;
        room.clear();
        inSession = false;
        menuBuilder.clear();
        chatDisplay.clearAll();
        Resources2.release();
        ErrorInfo.resetAll();
        ResourceLoader.reset();
        sentStatus = 0;
        sentText = null;
        fullClear = false;
    }

    /**
     * Runs each frame in state 1. It ticks the chat and the room, with visible meaning no page
     * covers the canvas and it is shown. It refreshes the entries of users the registry flagged as
     * updated, flushes menuBuilder and sends at most one queued status.
     */
    private void processPendingCommands() {
        chatDisplay.tick();
        boolean visible = !connection.isCovered() && isShown();
        room.tick(visible);
        Vector vector;
        if (!(vector = ObjectRegistry.pollUpdated()).isEmpty()) {
            for (int i = 0; i < vector.size(); i++) {
                menuBuilder.update((ErrorInfo) vector.elementAt(i), 2);
            }
        }

        menuBuilder.flush();
        // queued status changes go out one at a time, once both delays have passed
        if (Settings.delayStatus && queuedSince > 0L) {
            // Both gaps are measured from now: something queued at t=0 goes out no earlier than
            // t=5000 with the default queueDelay, and also no earlier than 3000 ms after
            // lastEmoTime.
            if (System.currentTimeMillis() - lastEmoTime >= statusGapMs && System.currentTimeMillis() - queuedSince >= queueDelay) {
                // queuedCodes and queuedTexts are parallel queues, so element 0 of each belongs to
                // the same entry and both must be removed together.
                int code = Painter.toInt((String) queuedCodes.firstElement());
                String text = (String) queuedTexts.firstElement();
                queuedCodes.removeElementAt(0);
                queuedTexts.removeElementAt(0);
                room.getSelf().setCode(code);
                room.getSelf().setText(text);
                String params = null;
                // The away code 1046 is sent with target "1", as the idle timer does.
                if (code == 1046) {
                    params = "1";
                }
                sendEmote(code, params, text);
                rememberOwnStatus();
                // queuedSince doubles as the "queue not empty" mark; restarting it when entries
                // remain makes each later entry wait its own full gap.
                queuedSince = 0L;
                if (queuedCodes.size() > 0) {
                    queuedSince = System.currentTimeMillis();
                }
            }
            return;
        }
    }

    /**
     * Places the 30 by 30 event button at the right edge, 11 pixels above the room bar. For
     * example width 240 and bar y 250 give (210, 239).
     */
    private void placeEventButton() {
        // Returns early when called before the room exists.
        if (room == null) {
            return;
        }
        int x = screenWidth - 30;
        int y = room.getBarY() - 11;
        eventButton.setBounds(x, y, 30, 30);
    }

    /**
     * Handles "code level text count" in ss[2] and a display name in ss[3]. For example "5 2 x 3"
     * with name "Mail" adds entry 5 at level 2 when it is missing, then sets count 3 and text "x",
     * lays out the list and signals alert 5.
     */
    private void applyEvent(String[] ss) {
        String[] parts = Painter.split(ss[2]);
        int code = Painter.toInt(parts[0]);
        int level;
        // Level 0 removes the entry, so the synthetic "-100 0" from openEvent removes entry
        // -100.
        if ((level = Painter.toInt(parts[1])) == 0) {
            eventList.removeEntry(String.valueOf(code));
        } else {
            String text = parts[2];
            int count = Painter.toInt(parts[3]);
            String name = ss[3];
            ListEntry item;
            if ((item = eventList.findEntry(code)) == null) {
                item = eventList.addEntry(name, code, level);
            }
            item.setCount(count);
            item.setText(text);
            eventList.layout();
            signalAlert(code);
        }
        placeEventButton();
    }

    /**
     * No events does nothing, one event opens at once, and more than one shows the list from the
     * top.
     */
    private void showEventList() {
        int state;
        if ((state = eventList.getEntryCount()) == 0) {
            return;
        }
        if (state == 1) {
            openEvent(eventList.getFirstId());
            return;
        }
        eventList.scrollToTop();
        ScreenManager2.navigateTo(eventList);
    }

    /**
     * Entry -100 resets and refreshes the connection and removes itself. Any other entry opens the
     * selected entry's name as a page.
     */
    private void openEvent(int action) {
        ScreenManager2.enterScreen(eventList);
        if (action == -100) {
            connection.reset();
            connection.refresh();
            applyEvent(new String[]{"", "", "-100 0", ""});
            return;
        }
        ListEntry item;
        openUrl((item = eventList.getSelected()).getName(), null);
    }

    /**
     * Plays a sound when sound is on and either plays always, the canvas is hidden, or a page
     * covers it. Code 0 is a mention: it uses the mention sound and vibrates when vibrateOnMention
     * is on. Other codes use the event sound and vibrate for any code with vibrateMode 2 or more,
     * only for code 1 with mode 1, and never with mode 0.
     */
    private void signalAlert(int code) {

        if (!running) {
            return;
        }

        boolean flag = false;
        if (Settings.soundEnabled && (Settings.soundAlways || !isShown() || connection.isCovered())) {
            flag = true;
        }

        if (code == 0) {
            if (flag) {
                mentionSound.play();
            }
            if (!Settings.vibrateOnMention) {
                return;
            }
        } else {
            if (flag) {
                eventSound.play();
            }
            if (Settings.vibrateMode == 0) {
                return;
            }
            if (Settings.vibrateMode == 1 && code != 1) {
                return;
            }
        }
        display.vibrate(1000);
    }

    /**
     * Lines arriving before the own user exists are dropped.
     */
    private void addChatMessage(String name, int id, String text, int type, int color) {
        if (room.getSelf() == null) {
            return;
        }
        int highlight = -1;
        if (type != 4 && text != null) {
            String nick = room.getSelf().getName();
            // An action by oneself ("* Ann ...") gets the self-action colour when highlightSelf is
            // on. Any other line containing the nick as a substring gets the mention colour and
            // the alert, so "Annie" also matches "Ann". An explicit colour is kept over either.
            if (type == 2 && text.startsWith("* " + nick)) {
                if (Settings.highlightSelf) {
                    highlight = Resources2.selfActionColor;
                }
            } else if (text.indexOf(nick) >= 0) {
                highlight = Resources2.mentionColor;
                signalAlert(0);
            }
        }

        if (highlight != -1 && color == -1) {
            color = highlight;
        }
        chatDisplay.addLine(name, id, text, type, color);
        // A named sender's player entry is refreshed as active.
        if (name != null) {
            menuBuilder.update(room.findByName(name), 3);
        }
    }

    private void addSystemMessage(String text, int color) {
        addChatMessage(null, -1, text, 1, color);
    }

    private void postMessage(String name, int id, String text, int color) {
        addChatMessage(name, id, text, 5, color);
    }

    private void postStatus(String text, int type, int color) {
        addChatMessage(null, -1, text, type, color);
    }

    /**
     * Writes one line. Every accessLevel-th counted line is followed by a "ct <checksum>" line.
     * With accessLevel 5, the checksum follows the 5th, 10th and later lines, and the "ct" lines
     * themselves are not counted.
     */
    public final void queueLine(String line) {
        // When the writer is closed the line is dropped and does not advance dragStartY,
        // cursorIndex or the checksum.
        if (!session.isOpen()) {
            return;
        }
        session.write(line);
        // every line except the checksum lines themselves feeds the rolling checksum
        if (!line.startsWith("ct ")) {
            byte[] bs = TextCodec.encode(line);
            dragStartY += bs.length;
            cursorIndex++;
            if (cursorIndex % accessLevel == 0) {
                // The first checksum of a connection starts from pointerY, the hash of
                // serverAddress.
                if (pointerX == 0) {
                    pointerX = pointerY;
                }
                // << binds tighter than ^, and Java uses only the low five bits of an int shift
                // count, so dragStartY 33 shifts pointerY left by 1.
                pointerX = Painter.mix(pointerX, cursorIndex) ^ pointerY << dragStartY;
                queueLine("ct " + String.valueOf(pointerX));
            }
        }
        session.flush();
    }

    /**
     * Closes screens, ends the session and flushes the loader. chatMode 2 then makes the frame
     * loop wait for the reset to finish.
     */
    private void clearCache() {
        ScreenManager2.closeAll();
        disconnect();
        ResourceLoader.flush();
        chatMode = 2;
    }

    /**
     * Shows a keypad dialog at the pane size, capped at 320 by 400. The action object gets the
     * input on confirm when it is a DialogCallback.
     */
    public static void showDialog(String title, String body, Image icon, Object action) {
        int w = paneWidth;
        int h = paneHeight;
        if (w > 320) {
            w = 320;
        }
        if (h > 400) {
            h = 400;
        }
        keypad.setup(title, body, icon, w, h);
        keypad.setListener(action);
        ScreenManager2.switchTo(keypad);
        connection.setLabels("OK", keypad.getActionLabel());
    }

    /**
     * Only a DialogCallback listener receives the input. The page is refreshed afterwards.
     */
    private static void handleDialogResult(Screen2 temporaryScreen) {
        ScreenManager2.enterScreen(temporaryScreen);
        Object o;
        if ((o = keypad.getListener()) != null && o instanceof DialogCallback) {
            ((DialogCallback) o).onResult(keypad.getInput());
            connection.refresh();
        }
    }

    /**
     * Acts on the chosen entry by its type: 0 opens a submenu from the entry's list, 1 opens the
     * entry's page, 2 sends "MENU_CMD <param> <user id>" for the selected user, and 5 sends
     * "OBJ_ACT <type> <id> <action> <param>" for the selected object.
     */
    private void handleMenuItem(FormScreen screen, String action) {
        ScreenManager2.showScreen(screen, false);
        Callback listener;
        if ((listener = screen.getSelectedCallback()) == null) {
            return;
        }
        int type = listener.getType();
        // The context and own menus start again from the full entry list.
        if (screen == contextMenu || screen == ownMenu) {
            activeEntries = menuEntries;
        }
        if (type == 0) {
            String title = listener.getTitle();

            FormScreen submenu;
            Callback.populate(submenu = createItemWithLabel(title), listener.getList(), action, activeEntries, false);
            // Two entries are removed from submenus on one build variant.
            if (Log.fnIsVersionKCell()) {
                submenu.removeEntry("#147");
                submenu.removeEntry("#129");
            }
            submenu.layout();
            submenu.scrollToTop();
            ScreenManager2.setScreen(submenu, screen);
            return;
        }
        if (type == 1) {
            String url;
            if ((url = Callback.pageUrl(listener.getList(), listener.getParam(1), activeEntries)) != null) {
                FormScreen returnScreen = null;
                // Pages opened from the room list return to it. Other pages have no return screen.
                if (screen.getId() == 153) {
                    returnScreen = screen;
                }
                openUrl(url, returnScreen);
            }
            return;
        }
        if (type == 2) {
            String param = listener.getParam(1);
            if (param != null && selectedUser != null) {
                int id = selectedUser.getId();
                queueLine("MENU_CMD " + param + " " + String.valueOf(id));
            }
        } else if (type == 5) {
            String command = Callback.normalize(action) + " " + listener.getParam(1);
            WorldObject item;
            if (command != null && (item = room.getSelectedObject()) != null) {
                queueLine("OBJ_ACT " + item.getType() + " " + item.getId() + " " + command);
            }
        }
    }

    public final void injectKeyBits(int bits) {
        injectKey(bits, true);
    }

    /**
     * Clearing repeatTime lets the injected press be handled at once, without a repeat delay.
     */
    private void injectKey(int key, boolean asBits) {
        // asBits: key holds key bits, else a canvas key code; either way the canvas is marked dirty.
        if (asBits) {
            keyCodes.injectBits(key, true);
        } else {
            keyCodes.injectKey(key);
        }
        dirty = true;
        repeatTime = 0L;
    }

    /**
     * Handles a 863 status update: "<user id> <server level>" plus text. The server level is
     * mapped through ErrorText.fromServer, and "<" becomes "< ", so "a<b" shows as "a< b".
     * Unchanged updates do nothing.
     */
    private void applyStatusUpdate(String fields, String text) {
        String[] ss;
        int code = Painter.toInt((ss = Painter.split(fields))[0]);
        int level;
        int stateCode = ErrorText.fromServer(level = Painter.toInt(ss[1]));
        ErrorInfo info = room.findUser(code);
        if (text != null) {
            text = Painter.replace(text, "<", "< ");
        }

        if (info != null) {
            int status = info.getCode();
            String previousText = info.getText();
            if (stateCode == status && Painter.sameText(text, previousText)) {
                return;
            }
            info.setCode(stateCode);
            info.setText(text);
            showStatusChange(info);
            // With delayStatus, a server change of the own status that differs from what was sent
            // queues the sent status again, followed by away when auto-away is active. Without
            // delayStatus the server value is accepted as sent.
            if (info == room.getSelf()) {
                if (Settings.delayStatus) {
                    if (stateCode != sentStatus) {
                        queueStatus(sentStatus, sentText);
                        if (autoAway > 0) {
                            queueStatus(1046, "");
                            return;
                        }
                    }
                } else {
                    setSentStatus(stateCode, text);
                }
            }
        }
    }

    /**
     * An empty or null text is replaced by the default text for the code.
     */
    private void setSentStatus(int code, String text) {
        sentStatus = code;
        sentText = text;
        if (text == null || text.length() == 0) {
            sentText = ErrorText.getText(code);
        }
    }

    /**
     * Each add restarts queuedSince, so the first entry waits the full queueDelay from the latest
     * add.
     */
    private void queueStatus(int code, String text) {
        queuedCodes.addElement(String.valueOf(code));
        queuedTexts.addElement(text);
        queuedSince = System.currentTimeMillis();
    }

    /**
     * Posts a status line only after 881 has enabled notices. Changes to or from 0 and away (1046)
     * are skipped, as are empty and default texts.
     */
    private void showStatusChange(ErrorInfo info) {
        if (!statusNotices) {
            return;
        }
        int status = info.getCode();
        int previousStatus = info.getPreviousStatus();
        if (status == 0 || status == 1046 || previousStatus == 1046) {
            return;
        }
        String text;
        if ((text = info.getText()) != null && text.trim().length() != 0) {
            if (!ErrorText.isDefaultText(status, text)) {
                String line = " " + formatText(text, true);
                chatDisplay.addStatusLine(info.getName(), info.getId(), line, ErrorText.getColor(status));
            }
            return;
        }
    }

    /**
     * flag true always formats. Otherwise the first five calls since the last reset are formatted.
     * For example the sixth message after a JOIN is returned unchanged.
     */
    private String formatText(String s, boolean flag) {
        if (flag) {
            return AddonManager.format(s);
        }
        if (formattedCount >= 5) {
            return s;
        }
        formattedCount++;
        return AddonManager.format(s);
    }

    public final void removeSelected(boolean examine) {
        if (chatMode == 0) {
            return;
        }
        // Only with examine is the item also removed from self and a REMOVE sent, using the server
        // id mapped from ownLocation.
        if (examine) {
            room.getSelf().removeItem(ownLocation, true);
            int serverId = ObjectRegistry.toServerId(ownLocation);
            queueLine("REMOVE " + String.valueOf(serverId));
        }
        // The bar is refreshed for the current screen before item mode ends and the room is
        // redrawn.
        handleEvent(ScreenManager2.getCurrent());
        chatMode = 0;
        room.leaveItemMode(ownLocation);
        room.refreshAll(true);
    }

    private void promptInput(int code, String text) {
        openInputBox(code, null, text);
    }

    /**
     * Opens a new text box. The mode sets the prompt, length limit, constraints, line mode and
     * input mode, and unknown modes become 0 with no prompt and 200 characters. The same mode is
     * handed to textBox.show, and handleCommand's slot cases use the same numbers. A title
     * overrides the prompt, and exceptions are swallowed.
     */
    private void openInputBox(int mode, String title, String text) {
        clearInputState();
        String prompt = "";
        int maxSize = 200;
        int constraints = 0;
        boolean multiline = false;
        String inputMode = null;
        switch (mode) {
            case 2:
                prompt = Strings.get(Strings.PROMPT_PHONE);
                maxSize = 30;
                constraints = 3;
                // The phone prompt always starts with "+", whatever text the caller passed.
                text = "+";
                break;
            case 3:
                prompt = Strings.get(Strings.PROMPT_SHORT);
                maxSize = 14;
                break;
            case 4:
                prompt = Strings.get(Strings.PROMPT_NUMBER);
                maxSize = 2;
                constraints = 2;
                break;
            case 5:
                prompt = Strings.get(Strings.PROMPT_MESSAGE);
                maxSize = 200;
                multiline = true;
                break;
            case 6:
                prompt = Strings.get(Strings.PROMPT_NAME);
                maxSize = 16;
                break;
            case 10:
                prompt = Strings.get(Strings.PROMPT_LATIN);
                inputMode = "UCB_BASIC_LATIN";
                break;
            case 11:
                prompt = Strings.get(Strings.PROMPT_LONG_TEXT);
                maxSize = 200;
                multiline = true;
                break;
            case 12:
                maxSize = 8;
                break;
            case 13:
                prompt = Strings.get(Strings.PROMPT_TEXT);
                maxSize = 35;
                break;
            default:
                mode = 0;
                break;
        }
        try {
            if (title != null) {
                prompt = title;
            }
            createTextBox();
            textBox.setup(prompt, text, maxSize, constraints);
            textBox.setMultiline(multiline);
            if (inputMode != null) {
                textBox.setInitialInputMode(inputMode);
            }
            textBox.show(this, mode);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Each call makes a new box, replacing any earlier one.
     */
    private static void createTextBox() {
        textBox = new Form(instance);
        textBox.setString("");
    }

    /**
     * The canvas takes over again when the box has no return screen, since setCurrentDisplay maps
     * null to instance.
     */
    public static void closeTextBox() {
        if (textBox != null) {
            setCurrentDisplay(textBox.getReturnScreen());
            textBox = null;
        }
        instance.clearInputState();
    }

    /**
     * Ends the password steps and shows the failure. The state goes back to no pending step.
     */
    private void promptRetry(boolean tooShort) {
        closeTextBox();
        promptStep = 0;
        pendingInput = "";
        // Settings are saved here only when state is 5.
        if (state == 5) {
            Settings.save();
        }
        String message = Strings.get(Strings.PASSWORD_ERROR);
        // A new password that is too short (steps 2 and 12) adds the "too short" line.
        if (tooShort) {
            message = message + "<br>" + Strings.get(Strings.PASSWORD_TOO_SHORT);
        }
        ScreenManager2.createDialogWith(null, message, ScreenManager2.getCurrent());
    }

    /**
     * Ends a password flow with a success message and saves the new app password.
     */
    private void showFinalNotice(String text) {
        promptStep = 0;
        pendingInput = "";
        Settings.save();
        ScreenManager2.createDialogWith(null, text, ScreenManager2.getCurrent());
    }

    // steps of the password dialogs; promptStep holds the step that the next input belongs to
    private void handlePromptStep(String input, int step) {
        if (step == 1) {
            promptStep = 2;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD), "");
            return;
        } else if (step == 2) {
            if (input.length() < 4) {
                promptRetry(true);
                return;
            }
            pendingInput = input;
            promptStep = 3;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CONFIRM), "");
            return;
        } else if (step == 3) {
            if (Painter.sameText(input, pendingInput)) {
                Settings.appPassword = input;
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
            if (!Painter.sameText(input, Settings.appPassword)) {
                promptRetry(false);
                return;
            }
            promptStep = 12;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_NEW), "");
            return;
        } else if (step == 12) {
            if (input.length() < 4) {
                promptRetry(true);
                return;
            }
            pendingInput = input;
            promptStep = 13;
            openInputBox(12, Strings.get(Strings.PROMPT_PASSWORD_CONFIRM), "");
            return;
        } else if (step == 13) {
            if (Painter.sameText(input, pendingInput)) {
                Settings.appPassword = input;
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
            if (Painter.sameText(input, Settings.appPassword)) {
                Settings.appPassword = "";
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
            if (Painter.sameText(input, Settings.appPassword)) {
                // gateChoice 0 logs in after the gate and 1 shows the login form.
                if (gateChoice == 0) {
                    login();
                    return;
                } else if (gateChoice == 1) {
                    showLoginForm(true);
                    return;
                }
            } else {
                promptRetry(false);
                // A wrong gate password leaves the retry dialog over the main menu.
                ScreenManager2.getLastDialog().setParent(mainMenu);
                return;
            }
        }
    }

    /**
     * Shows the nick as the chat title with a join or part icon. The title area is hidden and a
     * top margin of 14 added. The icon sits at half the font 3 height plus the header height plus
     * 1, and paint hides the banner after noticeMillis.
     */
    private void showJoinNotice(String nick, boolean joined) {
        noticeNick = nick;
        SoundPlayer.setTitleVisible(false);
        SoundPlayer.setTopMargin(14);
        chatDisplay.setTitle(noticeNick);
        if (joined) {
            noticeIcon = Resources2.getIcon(Resources2.CHANNEL_ICON);
        } else {
            noticeIcon = Resources2.getIcon(Resources2.USER_ICON);
        }
        noticeIconY = FontManager.getFontHeight(3) / 2 + SoundPlayer.getHeaderHeight() + 1;
        noticeStart = System.currentTimeMillis();
    }

    /**
     * Restores the chat title to the room title. Nothing happens when no banner is shown.
     */
    private void hideJoinNotice() {
        if (noticeNick == null) {
            return;
        }
        noticeNick = null;
        noticeIcon = null;
        SoundPlayer.setTitleVisible(true);
        SoundPlayer.setTopMargin(0);
        chatDisplay.setTitle(room.getTitle());
    }

    /**
     * Refreshes the player entry only when the room knew the user.
     */
    private void setUserRole(String id, int level) {
        ErrorInfo info;
        if ((info = room.setLevel(id, level)) != null) {
            menuBuilder.update(info, 3);
        }
    }

    private void closeMenuOfType(int type) {
        Vector vector;
        if ((vector = room.removeObjectsOfType(type)).isEmpty()) {
            return;
        }
        for (int i = 0; i < vector.size(); i++) {
            // Dispatches only when the current command is one of the items for type, compared by
            // identity.
            if (vector.elementAt(i) == selectedUser) {
                closeMenuFor(selectedUser);
                return;
            }
        }
    }

    /**
     * KICK and BAN carry "<user id> <level> [x y z]". PRISON carries "<level> [x y z]" and names
     * the own user. If the user is oneself, a notice is shown, the room state is cleared, the room
     * is left and the client returns to state 3. Dialog type -100 then shows the room list and
     * -101 rejoins. For another user the location is set, with -1 when fields are missing, and a
     * line is posted. For example KICK "17 2 5 6 7" moves user 17 to (5, 6, 7) at level 2.
     */
    private void handleModeration(String[] params) {
        try {
            boolean includesPrison = Painter.sameText(params[1], "PRISON");
            String[] parts = Painter.split(params[2]);
            String pseudoInitiator = params[0];
            String reason = params[3];
            int code;
            ErrorInfo info;
            if (!includesPrison) {
                code = Painter.toInt(parts[0]);
                info = room.findUser(code);
            } else {
                code = room.getSelf().getId();
                info = room.getSelf();
            }
            int level;
            int slot;
            if (!includesPrison) {
                level = Painter.toInt(parts[1]);
                slot = 2;
            } else {
                level = Painter.toInt(parts[0]);
                slot = 1;
            }
            // The owner id set in startSession comes from the same getOwnId(), so this
            // branch is the event aimed at the user.
            if (code == getOwnId()) {
                // The text box closes unless the connection is busy.
                if (!connection.isBusy()) {
                    closeTextBox();
                }

                String notice;
                if (reason != null && !reason.trim().equals("")) {
                    notice = pseudoInitiator + " " + Strings.get(Strings.SELF_EVENT_REASON + level) + ": " + reason;
                } else {
                    notice = pseudoInitiator + " " + Strings.get(Strings.SELF_EVENT + level);
                }
                ScreenManager2.createDialogFor(notice, ScreenManager2.getCurrent(), false);
                clearState();
                session.leaveRoom(0);
                thrownOut = true;
                if (!includesPrison) {
                    ScreenManager2.setDialogType(-100);
                } else {
                    ScreenManager2.setDialogType(-101);
                }
                state = 3;
                return;
            } else if (info != null) {
                int x = -1;
                int y = -1;
                int z = -1;


                if (parts.length > slot + 2) {
                    x = Painter.toInt(parts[slot]);
                    y = Painter.toInt(parts[slot + 1]);
                    z = Painter.toInt(parts[slot + 2]);
                }
                info.setLocation(x, y, z, -1);
                if (!includesPrison) {
                    room.updateUser(info, 2);
                } else {
                    room.updateUser(info, 3);
                }
                String line = "** " + pseudoInitiator + " " + Strings.get(Strings.USER_EVENT + level) + " " + info.getName();
                if (reason != null && !reason.trim().equals("")) {
                    line = line + " (" + reason + ")";
                }
                postStatus(line, 2, -1);
                menuBuilder.update(info, 2);
                closeMenuFor(info);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the player entry of each user named in the list.
     */
    private void refreshMatching(String names) {
        Vector vector = room.findAll(names);
        for (int i = 0; i < vector.size(); i++) {
            ErrorInfo info = (ErrorInfo) vector.elementAt(i);
            menuBuilder.update(info, 3);
        }
        // Restarts the count of texts that formatText formats.
        formattedCount = 0;
    }

    /**
     * Only the sign of delta counts: one step up for any negative value, one step down for any
     * positive value.
     */
    private static void handleScroll(int delta) {
        if (delta == 0) {
            return;
        }
        if (delta < 0) {
            room.scrollUp();
            return;
        }
        if (delta > 0) {
            room.scrollDown();
        }
    }

    /**
     * Shows a server-defined form at a fixed 120 by 100. The connection takes the soft keys in
     * mode 2.
     */
    public final void showForm(String formDefinition, int skipCount, int itemCount, boolean showHeader, boolean showFooter, boolean expectItems) {
        browserForm.load(formDefinition);
        browserForm.setShowHeader(showHeader);
        browserForm.setShowFooter(showFooter);
        browserForm.setExpectItems(expectItems);
        browserForm.setRange(skipCount, itemCount, true);
        browserForm.setSize(120, 100);
        browserForm.layout();
        browserForm.show();
        connection.setMode(2);
    }

    private void closeBrowserForm() {
        browserForm.reset();
        connection.refresh();
        connection.clear();
    }

    // Requests a repaint and waits until paint() has finished or the canvas is gone.
    public static void repaintNow() {
        // frameReady is false while a paint is in progress or still awaited, so nested or
        // concurrent calls return at once instead of queuing a second frame.
        if (!instance.frameReady) {
            return;
        }
        // While the text box is the current screen the canvas is not painted.
        if (textBoxShown) {
            Log.sout("TEXTBOX VISIBLE");
            return;
        }
        // Clearing frameReady and bumping requestedPaints past completedPaints lets exactly one
        // paint() through. paint() sets frameReady back to true when it finishes, which ends the
        // wait below.
        instance.frameReady = false; 
        instance.requestedPaints++;
        instance.repaint();
        instance.serviceRepaints();
        int i = 1;
        // The wait also ends once the canvas is neither shown nor canvasReady. Without that, a
        // call made while hidden would spin forever, since paint() is never called.
        while (!instance.frameReady && i == 1) {
            i = (!instance.isShown() && !instance.canvasReady) ? 0 : 1;
            Thread.yield();
        }
        // This is forced true even when the loop ended because the canvas was hidden. Otherwise
        // the guard at the top would block every later call.
        instance.frameReady = true;
        instance.repaintCount++;
    }

    public static void setTicking(boolean enabled) {
        Display.ticking = enabled;
    }

    public static boolean isTicking() {
        return ticking;
    }

    public static void tickIfDue() {
        if (!ticking) {
            return;
        }
        // This repaints at most once per frameDelay (100 ms after init). Nothing runs while
        // ticking is false.
        if (System.currentTimeMillis() - lastPollTime >= frameDelay) {
            repaintNow();
            lastPollTime = System.currentTimeMillis();
        }
    }

    public static void repaintIfDue(boolean unused) {
        if (!ticking) {
            return;
        }
        // The half interval here is 50 ms by default. Clearing fullClear first means the forced frame
        // is not blanked.
        if (System.currentTimeMillis() - lastPollTime >= frameDelay / 2L) {
            fullClear = false;
            repaintNow();
            lastPollTime = System.currentTimeMillis();
        }
    }

    /**
     * Any held key or touch is dropped before the views are resized.
     */
    public final void sizeChanged(int width, int height) {
        clearInputState();
        relayout(width, height, false);
    }

    /**
     * Pauses the music and drops held keys and touches, so nothing stays pressed while the canvas
     * is hidden.
     */
    public final void hideNotify() {
        if (connection != null) {
            connection.refresh();
        }
        musicTrack.setPaused(true);
        if (keyCodes != null) {
            keyCodes.reset();
        }
        if (pointerTracker != null) {
            pointerTracker.reset();
        }
    }

    /**
     * Drops held keys and touches on return. The music is not resumed here.
     */
    public final void showNotify() {
        if (connection != null) {
            connection.refresh();
        }
        if (keyCodes != null) {
            keyCodes.reset();
        }
        if (pointerTracker != null) {
            pointerTracker.reset();
        }
    }

   
    /**
     * For example 240 by 320 with bar height 30 reserves 2*30+10 = 70, which gives a 220 by 250
     * pane.
     */
    private static void computeLayout(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        int reserved = 50;
        // pad is 6 on screens up to 176 wide, 10 otherwise. Without softKeys, 50 rows are
        // reserved.
        int pad = width <= 176 ? 6 : 10;
        if (softKeys != null) {
            reserved = (softKeys.getHeight() << 1) + pad;
        }
        paneWidth = screenWidth - 20;
        paneHeight = screenHeight - reserved;
        if (paneWidth < 120) {
            paneWidth = 120;
        }
        if (paneHeight < 110) {
            paneHeight = 110;
        }
        // Frame size is taken before paneWidth is capped at 340, so widePaneWidth can exceed
        // paneWidth. Example: width 480 gives widePaneWidth 460 and paneWidth 340. Minimums are 120
        // by 110, so height 100 still gives paneHeight 110.
        widePaneWidth = paneWidth;
        widePaneHeight = paneHeight;
        if (paneWidth > 340) {
            paneWidth = 340;
        }
    }

    /**
     * Refits every view to a new size. It runs only while the canvas is shown, and an unchanged
     * size is skipped unless forced. A main menu on screen is rebuilt, and an open dialog is
     * refreshed.
     */
    private void relayout(int width, int height, boolean force) {
        if (!isShown()) {
            return;
        }
        if (!force && screenWidth == width && screenHeight == height) {
            return;
        }
        computeLayout(width, height);
        if (state == 3 && ScreenManager2.getCurrent() == mainMenu) {
            resetToMenu();
        }
        if (ScreenManager2.getCurrent() instanceof DialogScreen) {
            ScreenManager2.refreshDialog();
        }
        if (contextMenu != null) {
            contextMenu.setSize(paneWidth, paneHeight);
            contextMenu.layout();
        }
        if (ownMenu != null) {
            ownMenu.setSize(paneWidth, paneHeight);
            ownMenu.layout();
        }
        if (messageInfo != null) {
            messageInfo.setSize(paneWidth, paneHeight);
            messageInfo.layout();
        }
        if (actionList != null) {
            actionList.setSize(paneWidth, paneHeight);
            actionList.layout();
        }
        if (pageOptions != null) {
            pageOptions.setSize(paneWidth, paneHeight);
            pageOptions.layout();
        }
        if (eventList != null) {
            eventList.setSize(paneWidth, paneHeight);
            eventList.layout();
        }
        if (playerList != null) {
            playerList.setSize(paneWidth, paneHeight);
            playerList.layout();
        }
        if (gameMap != null && softKeys != null) {
            softKeys.resize(screenWidth, height);
            // altSoftKeys is used under the softKeys check alone, here and in releaseInput, so
            // the two must be set together.
            altSoftKeys.resize(screenWidth, height);
            int w = screenWidth;
            // The map's top again sits one bar height above the bottom of the new height.
            gameMap.setOffset(0, height - softKeys.getHeight(), w);
            if (viewBounds != null) {
                // viewBounds fills the band from the top margin down to the top of the map.
                int bottom = gameMap.getHeight() - Resources2.getBarHeight();
                viewBounds.setBounds(0, Resources2.getBarHeight(), screenWidth, bottom);
            }
        }
        // room sits softKeys.getTopBarHeight() above the bottom, and the chat view is fitted to
        // room's height.
        if (room != null && softKeys != null) {
            room.setBounds(0, height - softKeys.getTopBarHeight(), screenWidth, panelHeight);
            room.layout();
            if (chatDisplay != null) {
                int roomHeight = room.getHeight();
                chatDisplay.setLayout(screenWidth, roomHeight);
                int sideHeight = softKeys.getHeight();
                chatDisplay.setHeights(roomHeight, sideHeight);
                chatDisplay.layout();
            }
        }
        if (connection != null) {
            connection.resize(screenWidth, height);
        }
        placeEventButton();
        // The settings screen lays out again for the new size.
        if (state == 5) {
            Settings.layout();
            Settings.refresh();
        }
    }

    /**
     * Draws one requested frame. Splash and loading frames show the logo or the progress bar.
     * Otherwise the page overlay draws first, and when it reports a positive height the state
     * views are skipped. The active bar and the overlay's top layer come last. frameReady and
     * completedPaints are updated at the end, which releases repaintNow.
     */
    public final void paint(Graphics screen) {
        Graphics target = screen;
        if (graphics != null) {
            target = this.graphics;
        }
        // This skips repaints the system asks for on its own. Only a paint requested through
        // repaintNow raises requestedPaints above completedPaints. Example: with both at 5 the call
        // returns; after a call requestedPaints is 6, so one frame draws and completedPaints
        // becomes 6.
        if (requestedPaints <= completedPaints) {
            return;
        }
        Painter.resetGraphics(target);
        // This is held false for the whole frame and set true only at the end, which is what
        // repaintNow waits on.
        frameReady = false;
        // A covering page is never cleared underneath. State 5 always clears and state 1 never
        // does.
        if (connection != null && connection.isCovered()) {
            fullClear = false;
        }
        if (state == 5) {
            fullClear = true;
        } else if (state == 1) {
            fullClear = false;
        }
        if (fullClear || showingSplash) {
            if (showingSplash && Log.fnIsVersionKCell()) {
                target.setColor(16777215);
            } else {
                target.setColor(0);
            }
            target.fillRect(0, 0, screenWidth, screenHeight);
            // The clear happens once per request. Whoever wants another must set fullClear again.
            fullClear = false;
        }

        if (showingSplash || loading) {
            if (logoImage != null) {
            	 target.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            	 // Each logo frame advances gameTimeMillis by hashSeedA and reshuffles
            	 // Painter.alphabet with it. getUserSuffix reads both, so the number of logo
            	 // frames changes its result.
            	 gameTimeMillis += hashSeedA;
                 Painter.alphabet = Painter.shuffle(Painter.alphabet, gameTimeMillis);
                 // Clearing canvasReady lets repaintNow stop waiting once the canvas is no longer
                 // shown.
                 canvasReady = false;
            }
            if (loading) {
                if (backImage != null) {
                    target.drawImage(backImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                }
                progressBar.paint(target);
                if (showVersion) {
                    FontManager.drawText(target, "7.2", 4, 0, 0, 2);
                    showVersion = false;
                }
            }
        } else if (state != 0) {
            ScreenManager2.clearBackdrop(false);
            int y = screenHeight - getActiveView().getHeight();
            int topPad = 0;
            // The page draws first. The views open over it are then drawn clipped to the band
            // above the bar, or above the alternate bar for the browser form and keypad.
            if (connection.isActive()) {
            	Painter.resetGraphics(target);
                int h = connection.paintScreen(target);
                Painter.resetGraphics(target);
                topPad = h;
                if (pageOptions.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    pageOptions.paint(target);
                }
                if (frame.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    frame.paint(target);
                }
                if (browserForm != null && browserForm.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, screenHeight - altSoftKeys.getHeight());
                    browserForm.paint(target);
                }
                if (ScreenManager2.hasCurrent() && ScreenManager2.getCurrent() == statusMenu && statusMenu.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    statusMenu.paint(target);
                }
                if (keypad != null && keypad.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, screenHeight - altSoftKeys.getHeight());
                    keypad.paint(target);
                }
            }
            if (topPad <= 0) {
                int handled = 1;
                switch (state) {
                    case 1:
                        chatDisplay.paintBackground(target);
                        // The chat lines are drawn at room's scroll offset before the room list,
                        // the event icon and the frame.
                        chatDisplay.paintMessages(target, room.getOffset());
                        softKeys.setVisible(true);
                        if (!Settings.quietMode) {
                            if (noticeNick != null) {
                                noticeIcon.draw(target, SoundPlayer.getTextX(), noticeIconY, Graphics.VCENTER | Graphics.LEFT);
                                // The join notice stays for noticeMillis ms (3000 by default)
                                // after noticeStart.
                                if (System.currentTimeMillis() - noticeStart >= noticeMillis) {
                                    hideJoinNotice();
                                }
                            }
                        }
                        if (!chatDisplay.isActive()) {
                            room.paintList(target, chatMode == 0);
                            
                            room.getHeight();
                            int slotIndex;
                            // This is the count of lines not yet acknowledged, capped at 2, and it
                            // picks one of three status icons from statusIconBase. Example:
                            // messageSeq 7 and ackedSeq 3 give 4, which becomes 2.
                            if ((slotIndex = messageSeq - ackedSeq) > 2) {
                                slotIndex = 2;
                            }
                            int count;
                            if ((count = eventList.getEntryCount()) > 0) {
                                if (System.currentTimeMillis() - lastBlinkTime >= blinkInterval) {
                                    // With no unacknowledged lines (slotIndex 0) the event icon
                                    // stays on. Otherwise it alternates with the status icon every
                                    // blinkInterval (2 s). Each time it shows, the next event's
                                    // icon is used.
                                    blinkOff = !blinkOff;
                                    if (slotIndex == 0) {
                                        blinkOff = false;
                                    }
                                    if (!blinkOff) {
                                        eventIconIndex = (eventIconIndex + 1) % count;
                                    }
                                    lastBlinkTime = System.currentTimeMillis();
                                }
                            } else {
                                blinkOff = true;
                            }
                            int iconOffset = 0;
                            int iconY = eventButton.getY() + eventButton.getHeight() / 2;
                            int iconX = screenWidth - 10;
                            ImageData icon;
                            if (!blinkOff) {
                                ListEntry item;
                                // An item in state 1 bobs down one pixel during the second half of
                                // every 500 ms. eventIconIndex is taken modulo the count again: an
                                // entry removed since the last blink must not leave it past the
                                // end.
                                if ((item = eventList.getItem(eventIconIndex % count)).getState() == 1 && System.currentTimeMillis() % 500L > 250L) {
                                    iconOffset = 1;
                                } else {
                                    iconOffset = 0;
                                }
                                icon = item.getIcon();
                            } else {
                                icon = Resources2.getIcon(Resources2.statusIconBase + slotIndex);
                            }
                            if (icon != null) {
                                icon.draw(target, iconX, iconY + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            room.paintFrame(target);
                            Resources2.drawOverlay(target);
                            if (chatMode != 1 && ScreenManager2.isEmpty() && !chatDisplay.isActive()) {
                                // The room supplies the soft-key commands only outside item mode,
                                // with nothing open and chat inactive.
                                softKeys.setLeftCommand(room.getLeftCommand());
                                softKeys.setRightCommand(room.getRightCommand());
                            }
                        }
                        if (chatMode == 1) {
                            Resources2.drawMarker(target, screenWidth / 2, room.getCursorY());
                        }
                        // Clock align 0 draws at x 5 from the left. Align 4 draws from the right
                        // edge, so with width 240 and clock width 40 the text starts at 195.
                        int yPos = Settings.clockOnLeft ? 0 : 4;
                        Screen2.updateTime();
                        drawClock(target, 5, 1, yPos);
                        paintActiveView(target);
                        if (state == 1 && chatMode != 1 && !chatDisplay.isActive() && ScreenManager2.isEmpty()) {
                            room.paintFocusLine(target);
                        }
                        ScreenManager2.paintCurrent(target);
                        handled = 0;
                        break;
                    case 3:
                    case 4:
                        if (connection != null && connection.isActive()) {
                            break;
                        }
                        Resources2.paintBackground(target, false);
                        // Menus set fullClear for the next frame. baseTime falls by one per menu
                        // frame, and getUserSuffix reads it.
                        fullClear = true;
                        ScreenManager2.paintCurrent(target);
                        baseTime--;
                        break;
                    case 5:
                        ScreenManager2.clearBackdrop(false);
                        altSoftKeys.setVisible(true);
                        Settings.paintSettings(target);
                        paintActiveView(target);
                        ScreenManager2.paintCurrent(target);
                        handled = 0;
                        break;
                }
                // States that do not paint their own bar, including 3 and 4, get the active bar
                // here.
                if (state != 0 && handled == 1) {
                    paintActiveView(target);
                }
            }
            if (connection.isActive()) {
                connection.paintOverlay(target, true);
            }
        }
        if (graphics != null) {
            // With an off-screen buffer, the buffered frame is copied to the screen in one draw.
            screen.drawImage(offscreenImage, 0, 0, 0);
        }
        frameReady = true;
        completedPaints++;
    }

    /**
     * Key events go through the global hooks, which forward them to the double-underscore handlers
     * below.
     */
    public void keyPressed(int keyCode) {
    	MultiME.globalKeyPressed(this, keyCode);
    }
    
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    
    /**
     * Records the press and restarts the repeat and scroll timers. A soft key press cancels any
     * touch in progress.
     */
    public void __keyPressed(int keyCode) {
        keyPressedFlag = true;
        keyCodes.press(keyCode);
        repeatTime = 0L;
        lastScrollTime = 0L;
        if (keyCodes.isDown(KeyCodes.LEFT_SOFT) || keyCodes.isDown(KeyCodes.RIGHT_SOFT)) {
            pointerTracker.cancel();
        }
    }

    public void __keyRepeated(int keyCode) {
    	// does nothing
    }
    
    public void __keyReleased(int keyCode) {
        keyCodes.release(keyCode);
        repeatTime = 0L;
    }

    protected final void pointerPressed(int x, int y) {
        pointerTracker.press(x, y);
    }

    /**
     * Releasing the finger resets the scroll acceleration and clears the pressed state of every
     * bar.
     */
    protected final void pointerReleased(int x, int y) {
        pointerTracker.release();
        scrollAccel = 0;
        releaseInput();
    }

    protected final void pointerDragged(int x, int y) {
        pointerTracker.drag(x, y);
    }

    private static void releaseInput() {
        if (softKeys != null) {
            softKeys.clearPressed();
            altSoftKeys.clearPressed();
            connection.clearPressed();
        }
    }

    /**
     * Reformats the time at most every 3 seconds and measures it in font 3. Align 4 puts the text
     * x pixels from the right edge and then draws with align 0.
     */
    public final void drawClock(Graphics graphics, int x, int y, int align) {
    	long currentTimeMillis;
    	
        if ((currentTimeMillis = System.currentTimeMillis()) >= clockTime + 3000L) {
            clockTime = currentTimeMillis;
            clockText = Painter.formatTime(currentTimeMillis);
            clockWidth = FontManager.measureWidth(clockText, 3);
        }
        if (align == 4) { 
        	x = screenWidth - x - clockWidth;
        	align = 0;
        } 
        FontManager.drawText(graphics, this.clockText, x, y, align, 3);
    }

    public final void pause() {
        this.paused = true;
    }
    
    /**
     * Shows the screen that was current before the pause, which may be a screen other than this
     * canvas.
     */
    public final void resume() {
        this.paused = false;
        Display.setCurrentDisplay(currentScreen);
    }
    
    /**
     * Handles a finished text box: kind is the outcome and slot the mode it was opened with. Slots
     * 2, 3, 4 and 13 submit the trimmed text to Hasher under indexes 3, 0, 2 and 4. Slot 5 sends a
     * chat message, 10 a recovery code, 11 an adv message, 12 a password step and 6 a room to
     * join.
     */
    public final void handleCommand(String text, int kind, int slot) {
        clearInputState();
        // Kind 2 shows the text box in the frame. Every other kind closes the text box first. Only
        // kinds 1 and 3 read input, and most slots act only on kind 1.
        if (kind != 2) {
            closeTextBox();
        }
        if (kind == 1 || kind == 3) {
            String line;
            // A null input from AddonManager skips every slot.
            if ((line = AddonManager.getInput(text)) != null) {
                String input = line.trim();
                switch (slot) {
                    case 2:
                        if (kind == 1) {
                            Hasher.submit(3, input);
                        }
                        break;
                    case 3:
                        if (kind == 1) {
                            Hasher.submit(0, input);
                        }
                        break;
                    case 4:
                        if (kind == 1) {
                            Hasher.submit(2, input);
                        }
                        break;
                    case 5:
                        if (kind == 1 && input.length() > 0) {
                        	String message = input;
                        	
                            int cut;
                            char ch;

                            // When the text ends with replyPrefix, it is rewritten to a space,
                            // the room name minus its last character. With replyPrefix "ab", both
                            // "hi ab" and "hiab" become "hi a". replyPrefix is cleared after one
                            // use, whether or not it matched.
                            if (replyPrefix != null) {
                                if (message.endsWith(replyPrefix)) {
                                    if ((cut = message.length() - replyPrefix.length() - 1) >= 0) {
                                        if ((ch = message.charAt(cut)) == ' ') {
                                            message = message.substring(0, message.length() - 1);
                                        } else {
                                        	message = new StringBuffer().append(message.substring(0, cut + 1)).append(" ").
                                                    append(message.substring(cut + 1, message.length() - 1)).toString();
                                        }
                                    } else {
                                        message = message.substring(0, message.length() - 1);
                                    }
                                }
                                replyPrefix = null;
                            }
                            // messageSeq numbers each outgoing line and rises after every send.
                            // paint() compares it with ackedSeq to pick the pending status icon.
                            queueLine("PRIVMSG " + String.valueOf(messageSeq) + " :" + message);
                            int msgType = -1;
                            if (Settings.colorOwnMessages) {
                                msgType = Resources2.highlightColor;
                            }
                            postMessage(room.getSelf().getName(), room.getSelf().getId(), message, msgType);
                            room.getSelf().wake();
                            messageSeq++;
                            chatDisplay.scrollToEnd();
                        }
                        break;
                    case 10:
                        if (kind == 1 && input.length() > 0) {
                            // The current account is remembered before RECOVER, so history for it
                            // can be requested after the next own join. Session state 4 waits for
                            // the REGISTER reply.
                            previousId = String.valueOf(Settings.userId);
                            previousName = Settings.userName;
                            queueLine("RECOVER " + input);
                            sendPhoneNext = true;
                            session.setState(4);
                        } else {
                            // A cancelled or empty recovery code ends the session and returns to
                            // the menu.
                            disconnect();
                            resetToMenu();
                        }
                        break;
                    case 11:
                        if (kind == 1 && input.length() > 0) {
                            chatDisplay.scrollToEnd();
                            queueLine(":adv PRIVMSG " + String.valueOf(messageSeq) + " :" + input);
                            messageSeq++;
                        }
                        break;
                    case 12:
                        if (kind == 1) {
                            handlePromptStep(input, promptStep);
                        } else if (state != 5) {
                            resetToMenu();
                        }
                       
                        break;
                    case 13:
                        if (kind == 1) {
                            Hasher.submit(4, input);
                        }
                        break;
                    case 6:
                        if (kind == 1) {
                            // A non-empty room name without spaces joins behind a wait screen.
                            // Anything else shows an empty dialog, and a cancel shows the room
                            // list.
                            if (input.length() > 0 && input.indexOf(" ") < 0) {
                                ScreenManager2.showWait(null, 0);
                                sendListCommands(input);
                            } else {
                                ScreenManager2.createDialog(null);
                            }
                        } else {
                            showRoomList();
                        }
                        break;
                }
            }
        } else if (kind == 2) {
            showInFrame(textBox);
        }
        // Every outcome clears the screen on the next frame.
        fullClear = true;
    }

    public final void clearInputState() {
        keyCodes.reset();
        repeatTime = 0L;
        pointerTracker.reset();
    }

    /**
     * Only item mode is left. Mode 2 (waiting for a cache reset) stays as it is.
     */
    public final void leaveItemMode() {
        if (chatMode == 1) {
            chatMode = 0;
        }
    }

    public static Form getTextBox() {
        // The text box is created on first use.
        if (textBox == null) {
            createTextBox();
        }
        return textBox;
    }

    // Derives a scrambled copy of authToken keyed on the given text and the counters.
    public static String getUserSuffix(String suffix) {
        // A non-null argument replaces serverAddress and advances elapsedTime, so two calls with
        // the same suffix give different results.
        if (suffix != null) {
            Display.serverAddress = suffix;
            elapsedTime++;
        }
        try {
            long hash = 508L;
            // The start value is 508. When baseTime has any bit from 31 up set and elapsedTime has
            // bit 0x400 set, it becomes 508 XOR hashSeedA, unless elapsedTime mod 256 is 233.
            // Otherwise it is 508 XOR elapsedTime. For example elapsedTime 1035 with a negative
            // baseTime gives 508 XOR 32 = 476.
            if ((baseTime & 0xFFFFFFFF80000000L) != 0L && (elapsedTime & 0x400L) > 0L) {
                if (elapsedTime % 256L != 233L) {
                    hash = 0x1FCL ^ hashSeedA;
                }
            } else {
                hash = 0x1FCL ^ elapsedTime;
            }
            // Each character of serverAddress adds its code times hashSeedA.
            for (int i = 0; i < Display.serverAddress.length(); i++) {
                hash += Display.serverAddress.charAt(i) * hashSeedA;
            }
            int length = authToken.length();
            long l1 = 1L;
            int i = length;
            long l2 = hash;
            // Works from the last token character to the first, adding (alphabet index + 1) times
            // a power of 63 plus gameTimeMillis. The weight for the last character is 1, for the
            // one before it 63, and so on.
            for (int i1 = i - 1; i1 >= 0; i1--) {
                l2 += l1 * (Painter.alphabet.indexOf(authToken.charAt(i1)) + 1) + Display.gameTimeMillis;
                l1 *= 63L;
            }
            long l3 = l2;
            int[] is = new int[authToken.length()];
            char[] cs = authToken.toCharArray();
            // The key array is filled from the sum and the characters are transformed in place, so
            // the result has the token's length. Any exception returns null.
            Screen2.fillKey(is, l3);
            int a1 = RecordStore.mix(cs, is, 1);
            new StringBuffer().append(Display.serverAddress).append(authToken).toString();
            SoundPlayer.unscramble(length, cs, l3, is, a1);
            String s1 = null;
            return s1 = new String(cs);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-runs the static block's assignments, so a restarted run begins from the same defaults.
     * Keep it in step with the static block.
     */
    public static void staticClinitSuperClone() {
    	MultiME.classLoaded("galaxy.be");
    	
        Display.panelHeight = 82;
        Display.serverVersion = 0;
        Display.screenWidth = 240;
        Display.screenHeight = 320;
        Display.authToken = "5itndg36hj";
        Display.hashSeedA = 32L;
        Display.elapsedTime = 1031L;
        Display.gameTimeMillis = 33L;
        Display.baseTime = 0L;
        Display.session = new ServerSession();
        String[] ss = {"30", "188", "13", "55"};
        Display.pendingChatText = "";
        Display.frame = new ErrorText();
        Display.gameMap = new GameMap();
        Display.scrollBar = new ScrollBar();
        Display.viewBounds = new ViewBounds();
        Display.keyCodes = new KeyCodes();
        Display.pointerTracker = new PointerTracker();
        Display.chatDisplay = new SoundPlayer();
        Display.progressBar = new ProgressBarView();
        Display.fallbackPorts = new String[] {"120", "103"};
        Display.frameDelay = 100L;
        Display.ticking = true;
        Display.clockWidth = 0;
    }
    
    /**
     * Drops the statics this routine lists back to null, zero or false, including instance and the
     * views, and turns ticking off.
     */
    public static void staticSuperCleaningRoutine() {
    	Display.panelHeight = 0;
    	Display.serverVersion = 0;
        Display.screenWidth = 0;
        Display.screenHeight = 0;
        Display.authToken = null;
        Display.portParams = null;
        Display.inviteCode = null;
        Display.hashSeedA = 0L;
        Display.elapsedTime = 0L;
        Display.gameTimeMillis = 0L;
        Display.baseTime = 0L;
        Display.midlet = null;
        Display.instance = null;
        Display.display = null;
        Display.currentScreen = null;
        Display.fullClear = false;
        Display.room = null;
        Display.serverAddress = null;
        Display.textBox = null;
        Display.pendingChatText = null;
        Display.frame = null;
        Display.keypad = null;
        Display.paneWidth = 0;
        Display.paneHeight = 0;
        Display.widePaneWidth = 0;        
        Display.widePaneHeight = 0;        
        Display.actionList = null;
        Display.softKeys = null;
        Display.altSoftKeys = null;
        Display.connection = null;
        Display.hasPointer = false;
        Display.textBoxShown = false;
        Display.connectTarget = null;
        Display.lastPollTime = 0L;
        Display.frameDelay = 0L;
        Display.ticking = false;
        Display.keyPressedFlag = false;
        Display.clockWidth = 0;
    }
}
