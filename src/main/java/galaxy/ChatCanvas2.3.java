/*
 * Drives a MIDP canvas from its own thread: run() performs a staged start-up behind timed splash
 * images, then loops at roughly one frame per frameDuration milliseconds while isRunning stays
 * true. Each frame works on the static instance rather than on this. It updates the session and
 * drains pending commands, then routes pointer input and key input to the topmost element that
 * wants them, then updates screens, alerts, auto-join and per-state work, and repaints. Most
 * collaborators are static fields that start-up fills and every later step reads, so the start-up
 * order matters. screenState picks the mode-specific branches, with states 1 and 5 the richest.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.Area;
import unnamed.BottomBar;
import unnamed.ChatItem;
import unnamed.ChatManager;
import unnamed.Environment;
import unnamed.Fonts;
import unnamed.InfoPanel;
import unnamed.KeyInput;
import unnamed.MenuPanel;
import unnamed.MessageAlert;
import unnamed.MessageBox;
import unnamed.MessageLog;
import unnamed.Notice;
import unnamed.NumKeyboard;
import unnamed.OptionsStore;
import unnamed.PointerInput;
import unnamed.ProgressBar;
import unnamed.ScreenCallback;
import unnamed.Screens;
import unnamed.Session;
import unnamed.SoftKeyBar;
import unnamed.TextEditor;
import unnamed.TextScreen;
import unnamed.Theme;
import unnamed.Toast;
import unnamed.Viewport;
import unnamed.Widget;

public final class ChatCanvas2 extends Canvas
  implements ScreenCallback, Runnable, CommandListener, PublicKeys {

  public static int listHeight;
  private static int stateValue;
  private int frameCount;
  private int pendingCount;
  public static int SW;
  public static int SH;
  public static String headerText;
  private String PhoneNumber;
  private String TextSMS;
  private String Server;
  private String Port;
  private static String PortParams;
  private String PartID;
  private String BuildNumber;
  public static String InviteCode;
  private String UserID;
  private boolean isPaused;
  public static long curTime;
  private static long keyEventCount;
  public static long timeSpent;
  private static long sessionStartTime;
  private static Platform platform;
  /**
   * Static handle the main loop reads on every frame; while it is null or its screenState is 0, a
   * frame only yields, paces itself and runs periodic garbage collection.
   */
  public static ChatCanvas2 instance;
  private static FakeDisplay display;
  private static Displayable currentScreen;
  public boolean isRunning;
  private boolean paintSuspended;
  /**
   * Time of the last accepted repeated key; 0 means the next key is treated as a first press and
   * processed at once.
   */
  private long lastKeyTime;
  private long keyRepeatDelay;
  /**
   * Time of the first press of key 2 in screen state 1, or 0 when no double press is pending.
   */
  private long lastKey2Time;
  private long doubleClickDelay = 500L;
  private long frameStart;
  /**
   * Target frame length in milliseconds; a frame that finishes early sleeps the rest, so a frame
   * that took 20 ms sleeps 30 ms.
   */
  private long frameDuration = 50L;
  private long lastGcTime;
  /**
   * Minimum milliseconds between the loop's explicit System.gc() calls.
   */
  private long gcInterval = 3000L;
  private long markTime;
  private static OptionsStore optionsStore;
  private boolean needsRepaint;
  public static boolean isDirty;
  private boolean threadStarted;
  private boolean firstRun;
  private boolean showingLogo;
  private Image splashImage;
  private Image backgroundImage;
  private long splashStart;
  /**
   * Minimum milliseconds each splash stage stays up; start-up spins on Thread.yield() until this
   * much time has passed since splashStart.
   */
  private long splashDuration = 1500L;
  private boolean isSplash;
  /**
   * Takes the values 0, 1 and 2 in run(). Mode 2 waits for Session.isReady() and then becomes 0.
   * Mode 1 turns pointer moves over chatManager into commands 1024 and 2048 and makes up and down
   * keys scroll chatManager with acceleration.
   */
  private int chatMode;
  private static ChatManager chatManager;
  private boolean confirmClearCache;
  private int mid;
  private int lastItemsCount;
  private int menutype;
  private int scrollY;
  private long scrollStartTime;
  /**
   * Minimum gap in milliseconds between accelerated scroll steps in chatMode 1.
   */
  private long scrollInterval = 50L;
  private int scrollPos;
  /**
   * Grows by 3 per accelerated scroll step; every 25 adds one to the step size.
   */
  private int scrollAccel;
  /**
   * Set when a pointer move in chatMode 1 sent 1024 or 2048; while it is set, an accelerated key
   * scroll step ends key handling with result 2. It is cleared after any consumed input.
   */
  private boolean viewerSwiped;
  /**
   * Selects the mode-specific pointer, key and update handling; start-up sets 3, the branches in
   * run() handle 1, 2 and 5, and 0 makes the loop skip its per-frame work.
   */
  public int screenState;
  /**
   * State put back into screenState when an alert with code -10 is dismissed.
   */
  private int returnState;
  private String[] roomNames;
  private static TextScreen textScreen;
  public static String okString;
  private static TextEditor textEditor;
  public static BottomBar bottomBar;
  private static NumKeyboard numKeyboard;
  private static Area contentArea;
  public static int editorX;
  public static int editorY;
  private MenuPanel optionsMenu;
  private MenuPanel awayMenu;
  private static MenuPanel rootMenu;
  private MenuPanel popupMenu;
  public MenuPanel activeMenu;
  private MenuPanel backMenu;
  private MenuPanel infoMenu;
  private MessageLog messageLog;
  private MenuPanel userMenu;
  private Area hotspot;
  public static KeyInput keyInput;
  public static PointerInput pointer;
  public static SoftKeyBar softKeys;
  /**
   * Soft-key bar hit-tested in screenState 5, in screenState 2, and in screenState 1 while the
   * info panel is open.
   */
  private static SoftKeyBar altSoftKeys;
  public static InfoPanel infoPanel;
  private Sound musicSound;
  private Sound startSound;
  private Sound endSound;
  public static Viewport viewport;
  /**
   * -1 when no auto-join is pending; becomes 1 once command 1046 is sent and returns to -1, with
   * command 1032 sent, when the viewport stops being active.
   */
  private int autoJoinState = -1;
  /**
   * Viewport idle time in milliseconds after which auto-join sends command 1046.
   */
  private int autoJoinDelay = 60000;
  public static boolean hasPointer;
  /**
   * Recomputed each visible frame: true only when the viewport is active, no active menu is
   * visible and the text editor is not the current screen.
   */
  private boolean viewportActive;
  private MessageBox messageBox;
  private int selectedIndex;
  private int stepSize = 1;
  private boolean autoClose;
  public static ProgressBar progress;
  private int displayMode = 0;
  private MenuPanel favoritesMenu;
  private MessageAlert passwordAlert;
  /**
   * 0 while the first password entry is awaited, 1 while its confirmation is awaited.
   */
  private int passwordStep;
  private boolean showNotice;
  private int pingInterval = 10;
  private int notifyCount;
  /**
   * Reset to 0 when removing an auto-join entry leaves the command queue empty.
   */
  private long commandQueueTime;
  /**
   * commandQueue and commandReplies are parallel: the loop removes the same index from both, so
   * each queued command stays paired with the element at the same index in commandReplies.
   */
  private Vector commandQueue = new Vector();
  private Vector commandReplies = new Vector();
  private int lastSelectedId;

  /**
   * Runs start-up once and then the frame loop. An exception inside start-up closes the app, since
   * the frames need what start-up builds; an exception within a frame ends only that frame.
   */
  public final void run() {
    threadStarted = true;
    firstRun = true;
    updateScreenSize(getWidth(), getHeight());

    try {
      showingLogo = true;

      // The logo path depends on the platform variant, and the KCell variant also loads a
      // background image.
      String logoPath = "/res/m";
      if (Platform.fnIsVersionIFree()) {
        logoPath = "/res/m_i";
      } else if (Platform.fnIsVersionKCell()) {
        logoPath = "/res/kcell/m";
        backgroundImage = Tools.loadImage("/res/kcell/3");
      }
      splashImage = Tools.loadImage(logoPath);

      // The logo is painted synchronously and then held for splashDuration by yielding the CPU in
      // a loop rather than sleeping.
      splashStart = System.currentTimeMillis();
      repaintSync();
      while (System.currentTimeMillis() - splashStart < splashDuration)
        Thread.yield();

      // Settings are loaded and applied before the sounds are created, because Settings.musicOn
      // decides whether music starts.
      new Environment();
      Settings.load();
      Settings.apply();
      musicSound = new Sound("/res/midi/music.mid", 50);
      startSound = new Sound("/res/midi/s.mid", 75);
      endSound = new Sound("/res/midi/e.mid", 75);
      Sound.setTimeout(4000);
      if (Settings.musicOn)
        musicSound.play();

      // Settings.fontSize 0 picks the Small font directory and 1 the Medium one, and setMedium
      // follows the same choice.
      int fontSize = Settings.fontSize;
      String fontName = null;
      if (fontSize == 0)
        fontName = "Small";
      else if (fontSize == 1)
        fontName = "Medium";

      Fonts.setOutline(false);
      Fonts.setMedium(fontSize == 1);
      new Fonts();
      // Loads fonts 1, 2 and 3 from the chosen directory, pairing each id with the name in the
      // same array position; font 3 then becomes current.
      Fonts.load(
        new int[]{1, 2, 3},
        new String[]{"Green", "White", "BlackWhite"},
        "/res/fonts/" + fontName);
      Fonts.setCurrent(Fonts.get(3));

      // Application properties are read once here; later code uses the stored field values.
      PhoneNumber = appProperty("Phone_Number");
      TextSMS = appProperty("Text_SMS");
      PartID = appProperty("PartID");
      Server = appProperty("Server");
      Port = appProperty("Port");
      PortParams = appProperty("PortParams");
      BuildNumber = appProperty("BuildN");
      InviteCode = appProperty("InviteCode");
      UserID = appProperty("userID");

      // The progress bar gets a fixed 240x320 size, the same resolution string used to pick the
      // second splash image.
      progress.setSize(240, 320);
      isSplash = true;

      // The second splash path is built from this string: KCell uses /res/kcell/240x320, and every
      // other variant uses /res/splash/s240x320.
      String resolution = "240x320";
      String kcellSplash = null;
      if (Platform.fnIsVersionKCell()) kcellSplash = "kcell/" + resolution;
      Image image;
      if (kcellSplash != null)
        image = Tools.loadImage("/res/" + kcellSplash);
      else
        image = Tools.loadImage("/res/splash/s" + resolution);

      // splashStart restarts here, so the final wait keeps this second image up for at least
      // splashDuration, loading time included. If loading took longer than that, there is no extra
      // wait.
      splashStart = System.currentTimeMillis();
      // A failed load leaves the logo image in place for this paint.
      if (image != null)
        splashImage = image;
      repaintSync();
      // Drops the splash image reference and asks for a collection before the loading that
      // follows.
      showingLogo = false;
      splashImage = null;
      System.gc();

      Session.start();
      // Progress only moves forward: each stage raises it to at least 165, then 214, then the
      // maximum, and never lowers a value already reached.
      if (progress.getValue() < 165)
        progress.setValue(165);
      // Defaults are applied only on the session's first run, before the texts and theme read the
      // language and theme settings.
      if (Session.isFirstRun())
        Settings.applyDefaults();
      new TextResources(Settings.language);
      if (progress.getValue() < 214)
        progress.setValue(214);
      new Theme(Settings.theme);
      progress.setValue(progress.getMax());
      Fonts.setBuffered(false);

      // Widgets are created after texts and theme. Several menus come from buildRootMenu, while
      // rootMenu and infoMenu get titled menus from createMenuFor.
      numKeyboard = new NumKeyboard(keyInput);
      numKeyboard.setMargins(3, 2);

      // Both soft-key fields are set to the same new bar here.
      altSoftKeys = softKeys = new SoftKeyBar(SW, SH, true);

      optionsMenu = buildRootMenu();
      awayMenu = buildRootMenu();
      rootMenu = createMenuFor(
        TextResources.get(TextResources.ROOT_MENU_TITLE));
      backMenu = buildRootMenu();
      infoMenu = createMenuFor(
        TextResources.get(TextResources.INFO_MENU_TITLE));
      messageLog = new MessageLog(this);
      activeMenu = buildRootMenu();
      userMenu = buildRootMenu();
      hotspot = new Area();
      messageBox = new MessageBox(keyInput);
      favoritesMenu = buildRootMenu();
      // The viewport shares keyInput and pointer with the canvas and receives pointer support,
      // size, layout mode and the first-run flag before the loop uses it.
      viewport = new Viewport(this, keyInput, pointer);
      Viewport.setPointerEnabled(hasPointer);
      viewport.setSize(SW, SH);
      viewport.setLayout(Settings.layoutMode);
      viewport.setFirstRun(Session.isFirstRun());
      int width = SW;
      // The bottom bar is placed panelHeight above SH. The content area then spans from the theme
      // bar height down to bottomBar.getTop(); for a top of 300 and a 16-pixel theme bar, its
      // height is 284.
      bottomBar.setPadding(2, 2);
      bottomBar.setBounds(0, SH - softKeys.panelHeight(), width);
      int top = Theme.barHeight();
      int height = bottomBar.getTop() - top;
      contentArea.setBounds(0, top, SW, height);
      // Settings and Decorator both attach to the same content area and key input.
      Settings.attach(contentArea, keyInput);
      Decorator.attach(contentArea, keyInput);
      Screens.init(this);
      // chatManager is placed barHeight above SH with height listHeight, and the info panel is
      // sized to the space above chatManager's top.
      chatManager = new ChatManager(this);
      chatManager.setBounds(0, SH - softKeys.barHeight(), SW, listHeight);
      infoPanel.setInput(keyInput);
      int panelTop = chatManager.getTop();
      infoPanel.setSize(SW, panelTop);
      infoPanel.setMargins(3, 2);

      // The panel is laid out with this fixed title and then closed until it is needed.
      infoPanel.setTitle("Здесь очень длинное название планеты");
      int panelHeight = softKeys.contentHeight();
      infoPanel.setArea(panelTop, panelHeight);
      infoPanel.layout();
      infoPanel.close();
      // The text editor is positioned at editorX, editorY and starts closed.
      textEditor.init(keyInput, editorX, editorY);
      textEditor.close();
      progress.finish();

      // Holds the second splash image until splashDuration has passed since it was shown.
      while (System.currentTimeMillis() - splashStart < splashDuration)
        Thread.yield();
      isSplash = false;
    } catch (Exception e) {
      closeScreen();
      return;
    }
    // Once start-up has finished, the canvas size is applied again and the state is set to 3
    // before the theme is initialised.
    setScreenSize(getWidth(), getHeight(), true);
    this.screenState = 3;
    Theme.init();

    // Input is reset before isRunning is set, and isDirty marks the canvas as changed for the
    // first frames.
    resetInput();
    this.isRunning = true;
    isDirty = true;

    // Each pass is one frame.
    while (this.isRunning) {
      try {
        frameStart = System.currentTimeMillis();

        // The frame works on the static instance, not on this; with no instance or with
        // screenState 0, only pacing and garbage collection run.
        if (instance != null && instance.screenState != 0) {
          // Session update and pending commands run on every frame; pointer and key routing run
          // only when painting is not suspended and the canvas is shown.
          boolean visible = !instance.paintSuspended && instance.isShown();
          instance.frameCount++;
          Session.update();
          instance.processPendingCommands();

          if (visible) {
            ChatCanvas2 current = instance;
            int pointerResult = 0;
            current.viewportActive = viewport.isActive() && !current.activeMenu.isVisible()
              && Screens.current() != textEditor;

            // Pointer input is routed only on devices with pointer support. pointerState 1 means
            // the event was consumed, and 0 means it was not.
            if (hasPointer) {
              pointer.update();
              int pointerState = 0;
              pointerCheck: {
                if (pointer.isActive()) {
                  boolean pressed = pointer.isPressed();
                  boolean dragged = pointer.isDragged(false);
                  boolean moved = pointer.isMoved();
                  int px = pointer.getX();
                  int py = pointer.getY();
                  // The deltas are negated, so dx and dy carry the opposite sign of getDeltaX and
                  // getDeltaY; all swipe and scroll code below uses these negated values.
                  int dx = -pointer.getDeltaX();
                  int dy = -pointer.getDeltaY();
                  SoftKeyBar keyBar = softKeys;
                  int softKey;
                  // Soft keys are hit-tested first. The viewport supplies its own bar and key when
                  // active; otherwise altSoftKeys serves screenState 5, screenState 2, and
                  // screenState 1 with the info panel open, and softKeys serves every other state.
                  if (!viewport.isActive()) {
                    if (current.screenState != 5 && current.screenState != 2
                      && (current.screenState != 1 || !infoPanel.isOpen())) {
                      softKey = softKeys.hitTest(px, py);
                    } else {
                      softKey = altSoftKeys.hitTest(px, py);
                      keyBar = altSoftKeys;
                    }
                  } else {
                    softKey = viewport.getSoftKey();
                    keyBar = viewport.getSoftKeys();
                  }
                  // A press on soft key 0 sends command 131072, and a press on soft key 1 sends
                  // 262144. Any hit on a soft key consumes the pointer, pressed or not.
                  if (softKey >= 0) {
                    if (pressed) {
                      keyBar.press(softKey);
                      if (softKey == 0) {
                        current.handleCommand(131072, true);
                      } else if (softKey == 1) {
                        current.handleCommand(262144, true);
                      }
                    }
                    pointerState = 1;
                  } else if (current.chatMode == 1 && !chatManager.contains(px, py)) {
                    pointerState = 1;
                  } else {
                    // While the text editor is the current screen, drags go to the editor and end
                    // routing without consuming. A press is consumed, and a positive editor result
                    // sends command 16384.
                    if (Screens.current() == textEditor) {
                      if (dragged) {
                        textEditor.pointerDragged(px, py);
                        pointer.consumeDrag();
                        pointerState = 0;
                        break pointerCheck;
                      }
                      if (pressed) {
                        if (textEditor.pointerPressed(px, py) > 0) {
                          current.handleCommand(16384, true);
                        }
                        pointerState = 1;
                        break pointerCheck;
                      }
                    }
                    // A visible numeric keyboard takes every pointer event; a press that returns a
                    // positive code passes that code on as a command with false as the second
                    // argument.
                    if (numKeyboard != null && numKeyboard.isVisible()) {
                      Platform.sout("visualForProcess instanceof CNumKeyb");
                      if (pressed) {
                        int code = numKeyboard.pointerPressed(px, py);
                        Platform.sout("code = " + code);
                        if (code > 0) {
                          current.handleCommand(code, false);
                        }
                      }
                      pointerState = 1;
                    } else {
                      // the topmost visible element receives the pointer
                      Object target = Screens.current();
                      if (current.activeMenu.isVisible()) {
                        target = current.activeMenu;
                      } else if (current.popupMenu != null && current.popupMenu.isVisible()) {
                        target = current.popupMenu;
                      } else if (current.viewportActive) {
                        target = viewport.getFocus();
                      }
                      // A visible message box outranks the chosen target, and only its presses are
                      // consumed.
                      if (current.messageBox.isVisible()) {
                        if (pressed) {
                          current.messageBox.pointerPressed(px, py);
                          pointerState = 1;
                        } else {
                          pointerState = 0;
                        }
                      } else if (target instanceof MessageAlert) {
                        ((MessageAlert) target).handlePointer();
                        pointerState = 0;
                      } else {
                        // In screenState 1, with no target and the viewport inactive, the info
                        // panel gets first chance. A drag scrolls it; a press stops its scrolling
                        // and consumes when it hits an item, and item 6 also sends command 128. A
                        // miss falls through to the code below.
                        if (current.screenState == 1 && target == null && !current.viewportActive) {
                          if (dragged) {
                            infoPanel.pointerDragged(px, py);
                            pointer.consumeDrag();
                            pointerState = 0;
                            break pointerCheck;
                          }
                          if (pressed) {
                            infoPanel.stopScroll();
                            int item;
                            if ((item = infoPanel.pointerPressed(px, py)) == 6) {
                              current.handleCommand(128, true);
                            }
                            if (item >= 0) {
                              pointerState = 1;
                              break pointerCheck;
                            }
                          }
                        }
                        // onPopup is true only when the popup is the target; while viewportActive
                        // is set, every other target leaves the pointer to the viewport.
                        boolean onPopup = target != null && target == current.popupMenu;
                        if (!onPopup && current.viewportActive) {
                          viewport.handlePointer();
                          pointerState = 0;
                        } else {
                          boolean horizontal = false;
                          boolean vertical = false;
                          // A move counts as horizontal beyond 10 of dx and as vertical beyond 12
                          // of dy; outside the viewport, or on the popup, it also locks the
                          // pointer to that axis. For dx = -15 and dy = 5, only the horizontal
                          // flag is set.
                          if (moved) {
                            if (Math.abs(dx) > 10) {
                              horizontal = true;
                              if (!current.viewportActive || target == current.popupMenu)
                                pointer.lockHorizontal(true);
                            }
                            if (Math.abs(dy) > 12) {
                              vertical = true;
                              if (!current.viewportActive || target == current.popupMenu)
                                pointer.lockVertical(true);
                            }
                          }
                          // Any recognised swipe stops the info panel's scrolling.
                          if (horizontal || vertical) {
                            infoPanel.stopScroll();
                          }
                          // On the popup, a drag is passed to the popup, a vertical move
                          // drag-scrolls it by dy, and a press is consumed and sends command 16384
                          // when the popup reports a positive result.
                          if (onPopup) {
                            if (dragged) {
                              current.popupMenu.pointerDragged(px, py);
                              pointer.resetDrag();
                              pointerState = 0;
                            } else if (moved && vertical) {
                              Screens.dragScroll(current.popupMenu, px, py, dy);
                              pointerState = 0;
                            } else if (pressed) {
                              if (current.popupMenu.pointerPressed(px, py) > 0) {
                                current.handleCommand(16384, true);
                              }
                              pointerState = 1;
                            } else {
                              pointerState = 0;
                            }
                          } else if (current.viewportActive) {
                            viewport.handlePointer();
                            pointerState = 0;
                          } else {
                            // For other targets, the pointer's drag state is reset first. Menus
                            // take drags, and widgets take vertical moves as drag-scrolls; only
                            // when dragScroll returns 0, or the move was not a vertical one on a
                            // widget, is the event treated as a press or passed to screen-state
                            // handling.
                            pointer.resetDrag();
                            if (dragged && target instanceof MenuPanel) {
                              ((MenuPanel) target).pointerDragged(px, py);
                              pointerState = 0;
                            } else if (!moved || !vertical || !(target instanceof Widget)
                              || Screens.dragScroll((Widget) target, px, py, dy) == 0) {
                              // A press on a target is consumed; a positive menu result sends
                              // command 32, while a widget only receives the press.
                              if (pressed && target != null) {
                                if (target instanceof MenuPanel) {
                                  if (((MenuPanel) target).pointerPressed(px, py) > 0) {
                                    current.handleCommand(32, true);
                                  }
                                } else if (target instanceof Widget) {
                                  ((Widget) target).pointerPressed(px, py);
                                }
                                pointerState = 1;
                              } else if (!viewport.isActive()) {
                                switch (current.screenState) {
                                  case 1:
                                    // With no target, a press within 30 pixels of SW / 2, inside
                                    // the strip of theme-bar height at the bottom, resets the
                                    // view; for SW 240 that means px from 91 to 149.
                                    if (target == null) {
                                      if (pressed && Math.abs(px - SW / 2) < 30
                                        && py > SH - Theme.barHeight()) {
                                        current.resetView();
                                        pointerState = 1;
                                        break;
                                      }
                                      // A vertical move that scrolls the info panel is not
                                      // consumed.
                                      if (vertical && Screens.dragScroll(infoPanel, px, py, dy) != 0) {
                                        pointerState = 0;
                                        break;
                                      }
                                      // Over chatManager, chatMode 0 turns horizontal moves into
                                      // scrollBy(dx), negated when Settings.invertScroll is on.
                                      // Any other mode turns a move into command 1024 on the left
                                      // half of chatManager's width and 2048 on the right half;
                                      // for a width of 240, px 100 sends 1024.
                                      if (chatManager.contains(px, py)) {
                                        if (current.chatMode == 0) {
                                          if (horizontal && dx != 0) {
                                            scrollBy(dx * (Settings.invertScroll ? -1 : 1));
                                          }
                                        } else if (moved) {
                                          if (px < chatManager.getWidth() / 2) {
                                            current.handleCommand(1024, true);
                                          } else {
                                            current.handleCommand(2048, true);
                                          }
                                          current.viewerSwiped = true;
                                          pointerState = 0;
                                          break;
                                        }
                                      }
                                      // In chatMode 0, a press with the info panel closed is
                                      // always consumed. The hotspot activates the shortcut;
                                      // otherwise objects under the pointer go to handleSelection,
                                      // and a tap on the already selected item deselects it.
                                      if (current.chatMode == 0 && pressed && !infoPanel.isOpen()) {
                                        if (current.hotspot.contains(px, py)) {
                                          current.activateShortcut();
                                          pointerState = 1;
                                          break;
                                        }
                                        Vector objects;
                                        if (!(objects = ChatManager.objectsAt(px, py)).isEmpty()) {
                                          current.handleSelection(objects);
                                        } else {
                                          ChatItem selected = chatManager.getSelected();
                                          ChatItem hit;
                                          if ((hit = chatManager.itemAt(px, py)) != null && hit == selected) {
                                            infoPanel.deselect();
                                            current.handleItem((ChatItem) null);
                                          }
                                        }
                                        pointerState = 1;
                                        break;
                                      }
                                    }
                                    pointerState = 0;
                                    break;
                                  case 2:
                                    // In screenState 2, only a numeric-keyboard target consumes
                                    // the pointer.
                                    if (target == numKeyboard) {
                                      pointerState = 1;
                                      break;
                                    }
                                    pointerState = 0;
                                    break;
                                  case 5:
                                    // In screenState 5, a vertical move that scrolls the settings
                                    // ends handling. A horizontal move over the tabs sends 2048
                                    // for positive dx and 1024 otherwise. A drag only changes the
                                    // selection, while a press that selects marks the canvas dirty
                                    // and sends command 32.
                                    if (vertical) {
                                      Settings.beginScroll();
                                      if (Settings.scroll(dy) != 0) {
                                        pointerState = 0;
                                        break;
                                      }
                                    }
                                    if (horizontal) {
                                      if (Settings.tabsAt(px, py)) {
                                        if (dx > 0) {
                                          current.handleCommand(2048, true);
                                        } else {
                                          current.handleCommand(1024, true);
                                        }
                                      }
                                      pointerState = 0;
                                      break;
                                    }
                                    if (dragged) {
                                      if (Settings.selectAt(px, py)) {
                                        isDirty = true;
                                      }
                                      pointerState = 0;
                                      break;
                                    }
                                    if (pressed) {
                                      if (Settings.selectAt(px, py)) {
                                        isDirty = true;
                                        current.handleCommand(32, true);
                                      }
                                      pointerState = 1;
                                      break;
                                    }
                                    pointerState = 0;
                                    break;
                                  default:
                                    pointerState = 0;
                                    break;
                                }
                              } else {
                                pointerState = 0;
                              }
                            } else {
                              pointerState = 0;
                            }
                          }
                        }
                      }
                    }
                  }
                } else {
                  pointerState = 0;
                }
              }
              pointerResult = pointerState;
              // A consumed pointer is swallowed and resets the key-scroll timer, so the next
              // held-key scroll restarts its acceleration.
              if (pointerState != 0) {
                pointer.consume();
                current.scrollStartTime = 0L;
              }
            }

            // Key handling follows the same priority as pointer routing; keyState 0 means not
            // handled, 1 means handled, and 2 means handled and in need of a repaint and input
            // clear.
            int keyState = 0;
            keyCheck: {
              int key;
              // Either a new key or a held key starts processing; key holds the new key code,
              // which is 0 when only a hold is present.
              if ((key = keyInput.getKey(false)) != 0 || keyInput.getHeldKey() != 0) {
                if (current.screenState == 5 && current.passwordAlert != null) {
                  // password change: first entry, then confirmation
                  Screens.closeAll();
                  // The first key stores the typed input in KeyInput.savedInput and opens the
                  // repeat prompt; the second stores it in KeyInput.confirmedInput and clears
                  // passwordAlert, which ends the sequence.
                  if (current.passwordStep == 0) {
                    KeyInput.savedInput = keyInput.getInput();
                    current.passwordAlert = Screens.showAlert(TextResources.get(TextResources.PASSWORD_REPEAT));
                    current.passwordStep = 1;
                    showAlert(null, "*****");
                  } else if (current.passwordStep == 1) {
                    KeyInput.confirmedInput = keyInput.getInput();
                    Screens.showAlert(TextResources.get(TextResources.PASSWORD_CHANGED));
                    current.passwordAlert = null;
                    current.passwordStep = 0;
                  }
                  keyState = 1;
                } else {
                  keyEventCount += 1L;
                  current.keyRepeatDelay = 50L;
                  if (current.viewportActive) {
                    current.keyRepeatDelay = 50L;
                  } else if (Screens.isEmpty()) {
                    current.keyRepeatDelay = 50L;
                  }
                  // In chatMode 1 with no screens open, up and down scroll chatManager with
                  // acceleration instead of obeying the repeat delay. scrollAccel grows by 3 per
                  // step, and the speed is scrollAccel / 25 (at least 1) plus 1, moving scrollPos
                  // by 3 * speed: steps 1 to 16 move 6, and from step 17 (scrollAccel 51) each
                  // step moves 9.
                  if (current.chatMode == 1 && Screens.isEmpty()) {
                    if (current.scrollStartTime == 0L) {
                      current.scrollAccel = 0;
                      // Starting one interval in the past lets the first step run at once.
                      current.scrollStartTime = System.currentTimeMillis() - current.scrollInterval;
                    }
                    if (System.currentTimeMillis() - current.scrollStartTime >= current.scrollInterval) {
                      int direction = 0;
                      if (keyInput.isUp()) direction = -1;
                      if (keyInput.isDown()) direction = 1;
                      if (direction != 0) {
                        current.scrollAccel += 3;
                        int speed = Math.abs(current.scrollAccel / 25);
                        if (speed == 0) speed = 1;
                        speed++;
                        current.scrollPos += 3 * direction * speed;
                        chatManager.scrollTo(current.scrollPos);
                        if (current.viewerSwiped) {
                          keyState = 2;
                          break keyCheck;
                        }
                      }
                    }
                  } else if (current.lastKeyTime == 0L) {
                    current.lastKeyTime = System.currentTimeMillis() + 300L;
                  } else {
                    if (System.currentTimeMillis() - current.lastKeyTime < current.keyRepeatDelay) {
                      keyState = 0;
                      break keyCheck;
                    }
                    current.lastKeyTime = System.currentTimeMillis();
                  }

                  // The text editor takes keys until it reports cancel or confirm. On either it is
                  // closed, and if its owner is textScreen, confirmed text (null taken as empty)
                  // is copied in and the screen is committed in both cases.
                  if (textEditor.isVisible()) {
                    textEditor.handleKeys();
                    if (!textEditor.isCancelled() && !textEditor.isConfirmed()) {
                      keyState = 0;
                    } else {
                      Screens.close(textEditor);
                      boolean confirmed = textEditor.isConfirmed();
                      Screens.close(textEditor);
                      Displayable owner;
                      if ((owner = textEditor.getOwner()) != null) {
                        String text;
                        if ((text = textEditor.getText()) == null) text = "";
                        if (owner == textScreen) {
                          if (confirmed) {
                            textScreen.setText(text);
                          }
                          textScreen.commit();
                        }
                      }
                      keyState = 2;
                    }
                  } else if (numKeyboard.isVisible()) {
                    // Any nonzero numeric-keyboard result submits its value to the viewport under
                    // "OK"; results other than 5 also go to handleDialogResult and count as
                    // handled.
                    int result;
                    if ((result = numKeyboard.handleKeys()) == 0) {
                      keyState = 0;
                    } else {
                      viewport.submit("OK", numKeyboard.getValue());
                      if (result != 5) {
                        handleDialogResult(numKeyboard);
                        keyState = 2;
                      } else {
                        keyState = 0;
                      }
                    }
                  } else if (current.messageBox.isVisible()) {
                    // A cancelled box calls onMessageBoxClosed. A confirmed box whose text starts
                    // with "browser" drops the first 8 characters, one more than that prefix, and
                    // passes the rest to viewport.navigate with the box's argument and extra.
                    current.messageBox.handleKeys();
                    boolean handled = false;
                    if (current.messageBox.isCancelled()) {
                      current.onMessageBoxClosed();
                      handled = true;
                    }
                    if (current.messageBox.isConfirmed()) {
                      if (current.messageBox.isCancelled()) {
                        current.onMessageBoxClosed();
                      }
                      String message;
                      if ((message = current.messageBox.getText()) == null) message = "";
                      if (message.startsWith("browser")) {
                        viewport.navigate(message.substring(8), current.messageBox.getArgument(),
                          current.messageBox.getExtra());
                      }
                      handled = true;
                    }
                    keyState = handled ? 2 : 0;
                  } else {
                    int result;
                    // The popup handles keys only while it is the current screen. A confirm calls
                    // onDialogConfirmed and, for a popup tagged "browser", reloads the viewport
                    // page and clears the tag; a cancel closes the popup and clears its tag.
                    if (Screens.isActive() && Screens.current() == current.popupMenu
                      && (result = current.popupMenu.handleKeys()) != 0) {
                      if (result != 5) {
                        if (current.popupMenu.isConfirmed()) {
                          current.onDialogConfirmed();
                          if (current.popupMenu.hasTag("browser")) {
                            viewport.reloadPage();
                            current.popupMenu.setTag(null);
                          }
                        } else if (current.popupMenu.isCancelled()) {
                          Screens.close(current.popupMenu);
                          current.popupMenu.setTag(null);
                        }
                        keyState = 2;
                      } else {
                        keyState = 0;
                      }
                    } else if (current.viewportActive) {
                      keyState = viewport.handleKeys();
                    } else if (Screens.current() instanceof MessageAlert && !current.activeMenu.isVisible()) {
                      int alertResult;
                      alertCheck: {
                        if ((alertResult = ((MessageAlert) Screens.current()).handleKeys()) > 0) {
                          MessageAlert alert = (MessageAlert) Screens.current();
                          Screens.close(alert);
                          if (Screens.isEmpty() && current.autoClose) {
                            Screens.restore();
                          }
                          // Type 2 alerts tagged "clear_cach" or "optimize_memory" run their
                          // action and skip the code switch below. Type 3 alerts run their stored
                          // command with its single argument in the prepared viewport.
                          if (alert.getType() == 2) {
                            if (alert.hasTag("clear_cach")) {
                              current.clearCache();
                              break alertCheck;
                            }
                            if (alert.hasTag("optimize_memory")) {
                              Settings.menuState = -1;
                              Settings.rebuild();
                              break alertCheck;
                            }
                          } else if (alert.getType() == 3) {
                            String command = alert.getCommand();
                            String argument = alert.getArgument();
                            viewport.prepare();
                            viewport.runCommand(command, new String[]{argument});
                          }
                          // The alert code picks the follow-up. -101 shows a message and resets
                          // the session; -100, 403, 471, 473 and 474 call onAuthError; -10 returns
                          // to returnState, reloading the menu for type 2; 451, 452 and 601 drop
                          // the connection and reset input.
                          switch (alert.getCode()) {
                            case -101:
                              Screens.showMessage(null, 0);
                              current.resetSession((String) null);
                              break;
                            case -100:
                            case 403:
                            case 471:
                            case 473:
                            case 474:
                              current.onAuthError();
                              break;
                            case -10:
                              current.screenState = current.returnState;
                              if (alert.getType() == 2) {
                                current.reloadMenu();
                              }
                              break;
                            case 451:
                            case 452:
                            case 601:
                              current.dropConnection();
                              current.resetInput();
                              break;
                            default:
                              break;
                          }
                        }
                      }
                      // keyState takes the alert's own result, so an alert that did not act leaves
                      // a value of 0 or less.
                      keyState = alertResult;
                    } else {
                      // Otherwise a visible active menu, or else the current screen, gets keys as
                      // a Widget; a result other than 0 and 5 goes through processDialog and
                      // counts as handled.
                      Object focused = Screens.current();
                      if (current.activeMenu.isVisible()) {
                        focused = current.activeMenu;
                      }
                      if (focused != null && focused instanceof Widget) {
                        int widgetResult;
                        if ((widgetResult = ((Widget) focused).handleKeys()) == 0) {
                          keyState = 0;
                        } else if (widgetResult != 5) {
                          current.processDialog((Widget) focused);
                          keyState = 2;
                        } else {
                          keyState = 0;
                        }
                      } else {
                        switch (current.screenState) {
                          case 1: {
                            // With no screens open, the info panel gets keys first in screenState
                            // 1; if it reacts, the key is taken without a repaint.
                            if (Screens.isEmpty() && infoPanel.handleKeys() != 0) {
                              keyState = 0;
                              break;
                            }
                            if (current.chatMode == 0) {
                              if (key == 1) {
                                infoPanel.collapse();
                                resetToMainMenu();
                                keyState = 2;
                                break;
                              }
                              if (key == 128) {
                                current.messageLog.clear();
                                current.messageLog.attach(current.infoMenu);
                                current.infoMenu.setTitle(TextResources.get(TextResources.INFO_MENU_TITLE));
                                current.infoMenu.reset();
                                Screens.open(current.infoMenu);
                                keyState = 2;
                                break;
                              }
                              if (key == 2) {
                                // a quick second press resets the view
                                if (current.lastKey2Time == 0L) {
                                  current.lastKey2Time = System.currentTimeMillis();
                                } else {
                                  if (System.currentTimeMillis() - current.lastKey2Time < current.doubleClickDelay) {
                                    current.resetView();
                                  }
                                  current.lastKey2Time = 0L;
                                }
                              }
                              // With the info panel closed, key 2 shows device info as
                              // chatManager's status when none is set, and it clears the
                              // double-press timer, so a double press only completes once a status
                              // is shown. Keys 8 and 512 activate the shortcut and the selection,
                              // and up or down scroll by one without a repaint.
                              if (!infoPanel.isOpen()) {
                                if (key == 2) {
                                  if (!chatManager.hasStatus()) {
                                    chatManager.setStatus(getDeviceInfoText());
                                    current.lastKey2Time = 0L;
                                  }
                                  keyState = 2;
                                  break;
                                }
                                if (key == 8) {
                                  current.activateShortcut();
                                  keyState = 2;
                                  break;
                                }
                                if (key == 512) {
                                  current.handleSelection((Vector) null);
                                  keyState = 2;
                                  break;
                                }
                                int offset = 0;
                                if (keyInput.isUp()) offset = -1;
                                if (keyInput.isDown()) offset = 1;
                                if (offset != 0) {
                                  scrollBy(offset);
                                  keyState = 0;
                                  break;
                                }
                              } else if (Screens.isEmpty()) {
                                if (KeyInput.isSelectKey(key) || KeyInput.isFireKey(key)) {
                                  current.sendUserLogin(5, "");
                                  keyState = 2;
                                  break;
                                }
                                if (KeyInput.isBackKey(key)) {
                                  infoPanel.collapse();
                                  current.showObject((Object) infoPanel);
                                  keyState = 2;
                                  break;
                                }
                              }
                              // With no screens open, select or fire clears the current item
                              // selection.
                              if (Screens.isEmpty() && (KeyInput.isSelectKey(key) || KeyInput.isFireKey(key))) {
                                infoPanel.deselect();
                                current.handleItem((ChatItem) null);
                                keyState = 2;
                                break;
                              }
                            } else if (current.chatMode == 1 && (KeyInput.isSoftKey(key) || KeyInput.isFireKey(key))) {
                              boolean forward = true;
                              if (KeyInput.isBackKey(key)) forward = false;
                              current.scrollViewer(forward);
                              keyState = 2;
                              break;
                            }
                            // Back with no screens open returns through resetInput.
                            if (Screens.isEmpty() && KeyInput.isBackKey(key)) {
                              current.resetInput();
                              keyState = 2;
                              break;
                            }
                            keyState = 0;
                            break;
                          }
                          case 5: {
                            // Back saves the settings and resets input; flag 4 resets the text
                            // editor, and a pending restart shows a notice.
                            if (KeyInput.isBackKey(key)) {
                              Settings.save();
                              current.resetInput();
                              boolean restartNeeded = Settings.needsRestart();
                              if ((Settings.getFlags() & 4) != 0) {
                                textEditor.reset();
                              }
                              if (restartNeeded) {
                                Screens.showAlert(TextResources.get(TextResources.RESTART_NOTICE));
                              }
                              keyState = 2;
                              break;
                            }
                            // Settings.handleKeys may move to another page; the old page is put
                            // back first, and openPage(newPage) is then asked to switch, with a
                            // successful switch ending handling with result 1.
                            int previousKey = Settings.selectedKey;
                            int page = Settings.currentPage();
                            Settings.handleKeys();
                            int newPage;
                            if ((newPage = Settings.currentPage()) != page) {
                              Settings.setPage(page);
                              if (Settings.openPage(newPage)) {
                                keyState = 1;
                                break;
                              }
                            }
                            // An activated item is matched against the special keys; any other
                            // item advances to the next page through the same restore-then-open
                            // sequence.
                            if (Settings.isActivated()) {
                              if (Settings.selectedKey == Settings.optimizeKey) {
                                String prefix = "";
                                // The optimize item asks a question when Environment.canRestart()
                                // is true and shows a notice otherwise. Either alert is tagged
                                // optimize_memory, which the alert handler acts on when the alert
                                // is type 2.
                                if (Environment.canRestart()) {
                                  Screens.showQuestion(prefix + TextResources.get(TextResources.OPTIMIZE_QUESTION),
                                    null, null, null, null);
                                } else {
                                  Screens.showAlert(prefix + TextResources.get(TextResources.OPTIMIZE_NOTICE));
                                }
                                Screens.getLastAlert().setTag("optimize_memory");
                              } else if (Settings.selectedKey == Settings.clearCacheKey) {
                                // Clear cache asks for confirmation first only when
                                // confirmClearCache is set.
                                if (current.confirmClearCache) {
                                  Screens.showQuestion(TextResources.get(TextResources.CLEAR_CACHE_QUESTION),
                                    null, null, null, null);
                                  Screens.getLastAlert().setTag("clear_cach");
                                } else {
                                  current.clearCache();
                                }
                              } else if (Settings.selectedKey == Settings.connectionKey) {
                                // Connection type 1 opens page 1 and any other type opens page 10;
                                // the info item opens page 32.
                                if (Settings.connectionType() == 1) {
                                  current.openPage(null, 1);
                                } else {
                                  current.openPage(null, 10);
                                }
                              } else if (Settings.selectedKey == Settings.infoKey) {
                                current.openPage(null, 32);
                              } else if (Settings.selectedKey == Settings.passwordKey) {
                                // Starts the two-step password sequence that the top of key
                                // processing handles.
                                current.passwordAlert = Screens.showAlert(TextResources.get(TextResources.PASSWORD_PROMPT));
                                showAlert("*****", null);
                              } else {
                                Settings.nextPage();
                                int nextPage = Settings.currentPage();
                                Settings.setPage(page);
                                if (Settings.openPage(nextPage)) {
                                  keyState = 1;
                                  break;
                                }
                              }
                            }
                            // Left and right scroll the settings list, and a changed selection
                            // marks the canvas dirty.
                            if (keyInput.isLeft()) {
                              Settings.scrollUp();
                            } else if (keyInput.isRight()) {
                              Settings.scrollDown();
                            }
                            if (Settings.selectionChanged(previousKey)) {
                              isDirty = true;
                            }
                            keyState = 0;
                            break;
                          }
                          default:
                            keyState = 0;
                            break;
                        }
                      }
                    }
                  }
                }
              } else {
                keyState = 0;
              }
            }
            int keyResult = keyState;
            // Input state is reset every frame after routing.
            keyInput.reset();

            // Any handled key clears lastKeyTime, so the next key counts as a first press.
            if (keyResult > 0) {
              current.lastKeyTime = 0L;
            }
            // needsRepaint forces the repaint path even without a handled key; the repaint request
            // is skipped while the pointer is active.
            if (keyResult > 1 || current.needsRepaint) {
              keyResult = 2;
              keyInput.clear();
              if (!pointer.isActive()) requestRepaint();
            }
            // Consumed pointer input, or a key that needed a repaint, clears both the repaint
            // request and the swipe marker.
            if (pointerResult > 0 || keyResult > 1) {
              current.needsRepaint = false;
              current.viewerSwiped = false;
            }
          }

          ChatCanvas2 current = instance;
          // The remaining work runs on every frame of the instance, even when it is not shown.
          Screens.update();
          long timeout;
          // When alert timeouts are enabled, an alert older than its timeout is closed and
          // replaced by the configured message; an alert shown at time t with a 3000 ms timeout
          // closes on the first frame after t + 3000.
          if (Settings.getAlertTimeout() > 0 && Screens.hasAlert() && (timeout = Screens.alertTimeout()) > 0L
            && System.currentTimeMillis() > Screens.alertShownTime() + timeout) {
            Screens.closeAlert();
            Screens.showMessage(Settings.getAlertText(), Settings.getAlertMode());
          }

          if (current.activeMenu != null && current.activeMenu.isVisible()) {
            current.activeMenu.animate();
          }

          // A first key-2 press expires once doubleClickDelay has passed, so a late second press
          // starts a new pair.
          if (current.lastKey2Time > 0L
            && System.currentTimeMillis() - current.lastKey2Time > current.doubleClickDelay) {
            current.lastKey2Time = 0L;
          }

          // chatMode 2 waits for the session; once it is ready, the mode becomes 0 and the current
          // alert is closed, and no other updates run in that frame.
          if (current.chatMode == 2) {
            if (Session.isReady()) {
              current.chatMode = 0;
              Screens.closeAlert();
            }
          } else {
            // While the viewport is active it is updated. In screenState 1 with Settings.autoJoin
            // on, an idle time of at least autoJoinDelay sends command 1046 once, marked by
            // autoJoinState 1.
            if (viewport.isActive()) {
              viewport.update();
              if (current.screenState == 1 && Settings.autoJoin && current.autoJoinState == -1
                && viewport.getIdleTime() >= current.autoJoinDelay) {
                chatManager.getRating().setCommand(1046);
                current.autoJoinState = 1;
                current.sendCommand(1046, "1", null);
              }
              viewport.checkState(true);
            } else if (current.autoJoinState != -1) {
              int index;
              if (!current.commandQueue.isEmpty()
                && (index = current.commandQueue.indexOf(String.valueOf(1046))) >= 0) {
                current.commandQueue.removeElementAt(index);
                current.commandReplies.removeElementAt(index);
                if (current.commandQueue.isEmpty()) current.commandQueueTime = 0L;
              }
              current.autoJoinState = -1;
              current.sendCommand(1032, null, null);
            }
            if (textScreen != null) textScreen.update();
            // Per-state updates: screenState 1 updates the chat, and screenState 5 animates the
            // bottom bar and acts on the settings flags.
            switch (current.screenState) {
              case 1:
                current.updateChat();
                break;
              case 5: {
                bottomBar.animate();
                int flags;
                // The flags are checked in the order 8, 0x10, 0x20, 1; if one of the first three
                // is set, it is the only action this frame. Flag 0x10 reloads texts in the new
                // language and retitles menus before the settings are rebuilt.
                if (((flags = Settings.getFlags()) & 8) != 0) {
                  current.musicSound.update(true);
                  break;
                }
                if ((flags & 0x10) != 0) {
                  Settings.restarting = true;
                  Settings.save();
                  TextResources.load(Settings.language);
                  TextEditor.reloadTexts();
                  rootMenu.setTitle(TextResources.get(TextResources.ROOT_MENU_TITLE));
                  current.infoMenu.setTitle(TextResources.get(TextResources.INFO_MENU_TITLE));
                  Settings.rebuild();
                  break;
                }
                if ((flags & 0x20) != 0) {
                  chatManager.refresh();
                  break;
                }
                if ((flags & 1) != 0) {
                  current.applySettings();
                }
                break;
              }
              default:
                break;
            }
            // Animations advance once per frame, after the state updates.
            Animator.tick();
            Notice notice;
            // A notice from Session.getNotice(1) is shown as a toast at most once; as soon as a
            // notice is available, showNotice is cleared, whether or not the notice has text.
            if (current.showNotice && (notice = Session.getNotice(1)) != null) {
              String text;
              if ((text = notice.getText()) != null && text.length() > 0) {
                Toast.show(text);
              }
              current.showNotice = false;
            }
          }
          // The repaint happens only when painting is not suspended and the canvas is shown.
          if (!instance.paintSuspended && instance.isShown()) {
            repaintSync();
          }
        }

        // Yielding before pacing lets other threads run even when the frame used its whole budget.
        Thread.yield();

        long elapsed;
        // Sleeps only the part of frameDuration the frame has not used, so slow frames run back to
        // back.
        if ((elapsed = System.currentTimeMillis() - frameStart) < frameDuration) {
          Tools.sleep(frameDuration - elapsed);
        }

        // Garbage collection runs at most once per gcInterval, measured from the previous
        // collection.
        if (System.currentTimeMillis() - this.lastGcTime >= this.gcInterval) {
          System.gc();
          this.lastGcTime = System.currentTimeMillis();
        }
      } catch (Exception e) {
      }
    }
  }
}
