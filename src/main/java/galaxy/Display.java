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
import unnamed.StatusScreen;
import unnamed.DialogScreen;
import unnamed.BrowserForm2;
import unnamed.ErrorText;
import unnamed.Screen2;
import unnamed.Message;

/**
 * Full-screen canvas that holds the app's screens and softkey bars, turns menu choices into server
 * commands or screen changes, and runs shutdown. The constructor publishes it through the static
 * instance field, which the static helpers read.
 */
public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {
   public static int versionCode;
   private static int launchCount;
   private int frameCount;
   private int columnIndex;
   public static int screenWidth;
   public static int screenHeight;
   public static String authToken;
   private String host;
   private String channelName;
   private String authKey;
   private String appVersion;
   private static String defaultHost;
   private String partId;
   private String buildNumber;
   public static String clientVersion;
   private String password;
   private boolean loggedIn;
   public static long hashSeedA;
   private static long elapsedTime;
   public static long gameTimeMillis;
   private static long baseTime;
   private static Log midlet;
   public static Display instance;
   private static FakeDisplay display;
   private static Displayable currentScreen;
   public boolean running;
   private boolean canvasActive;
   private long idleSince;
   private long inputRepeatMillis;
   private long keyRepeatDelay;
   private long longPressMillis = 500L;
   private long frameStartMillis;
   private long minFrameMillis = 50L;
   private long gcLastMillis;
   private long gcIntervalMillis = 3000L;
   private long idleStart;
   private String clockText;
   private static ServerSession logWriter;
   private boolean dirty;
   public static boolean active;
   private boolean frameReady;
   private boolean canvasReady;
   private int cursorX;
   private int completedPaints;
   private boolean showingSplash;
   private Image logoImage;
   private Image backImage;
   private long pauseStart;
   private long animDelay = 1500L;
   private boolean loading;
   private int chatMode;
   private int frameCount2;
   private static ObjectRegistry chatManager;
   private boolean joined;
   private boolean awaitingInput;
   private int errorCode;
   private String lastCommandText;
   private boolean autoJoin;
   private int itemCount;
   private int ackCount;
   private int scrollIndex;
   private long lastScrollTime;
   private long scrollDelay = 50L;
   private int ownLocation;
   private int itemHeight;
   private boolean scrollActive;
   public int state;
   private int selectedIndex;
   private String statusText;
   private String[] menuLabels;
   private static String serverAddress;
   private static Form chatForm;
   public static String pendingChatText;
   private static ErrorText errorScreen;
   public static GameMap gameMap;
   private static DialogScreen dialog;
   public static ScrollBar scrollBar;
   private static ViewBounds viewBounds;
   public static int canvasX;
   public static int canvasY;
   public static int canvasWidth;
   public static int canvasHeight;
   public FormScreen mainMenu;
   private FormScreen chatChannelMenu;
   private FormScreen defaultList;
   private static FormScreen aboutScreen;
   private FormScreen settingsMenu;
   public FormScreen chatScreen;
   private FormScreen formScreen;
   private FormScreen playerList;
   private MenuBuilder menuBuilder;
   private FormScreen channelScreen;
   private ViewBounds bounds;
   public static KeyCodes keyCodes;
   public static PointerTracker pointerTracker;
   public static Theme chatView;
   private static Theme alternateView;
   public static SoundPlayer chatDisplay;
   private boolean paused;
   private SoundTrack musicTrack;
   private SoundTrack keyHandler;
   private SoundTrack endJingle;
   public static ConnectionManager connection;
   private int lastKeyCode = -1;
   private int pingInterval = 60000;
   public static boolean hasPointer;
   private boolean pointerDown;
   private BrowserForm2 browserForm;
   private Message selectedUser;
   private String selectedNick;
   private final Vector commandQueue = new Vector();
   private Vector pendingCommands;
   private int pointerX;
   private int pointerY;
   private int dragStartY;
   private int accessLevel = 1;
   private int cursorIndex;
   private boolean autoHideMenu;
   private Graphics graphics;
   private Image cursorImage;
   public static ProgressBarView audioPlayer;
   private static boolean isFormScreen;
   private int confirmMode = 0;
   private FormScreen listView;
   private String nickPrefix;
   private String inputText;
   private String inputTitle;
   private StatusScreen statusScreen;
   private int editStep;
   private String lastError;
   private String historyMarker;
   private boolean hintVisible;
   private long lastEmoTime;
   private long minReplyGapMs = 3000L;
   private boolean pendingLink;
   private static String lastUrl;
   private static String[] presetCodes;
   private int loopCount;
   private int maxChars = 10;
   private int charCount;
   private boolean blinkOff;
   private long lastBlinkTime;
   private long blinkInterval = 2000L;
   private long lastPongTime;
   private long pongTimeout = 5000L;
   private Vector chatLog = new Vector();
   private Vector pendingParams = new Vector();
   private int dragOffset;
   private String lastCmdText;
   private int promptStep;
   private String pendingInput = "";
   private long lastCommandTime;
   private long reconnectDelay = 3000L;
   private String joinedChannel;
   private int cursorColumn;
   private ImageData iconDrawer;
   private int attempts;
   private boolean channelOpen;
   private static long lastPollTime;
   private static long frameDelay;
   private static boolean firstLaunch;
   private boolean autoScroll = true;
   public static boolean keyPressedFlag;
   private static int clockWidth;

   static {
      // MultiME is told about the class before any static field below is given a value.
      MultiME.classLoaded("galaxy.be");
      versionCode = 82;
      launchCount = 0;
      screenWidth = 240;
      screenHeight = 320;
      authToken = "5itndg36hj";
      hashSeedA = 32L;
      elapsedTime = 1031L;
      gameTimeMillis = 33L;
      baseTime = 0L;
      logWriter = new ServerSession();
      String[] values = {"30", "188", "13", "55"};
      pendingChatText = "";
      errorScreen = new ErrorText();
      gameMap = new GameMap();
      scrollBar = new ScrollBar();
      viewBounds = new ViewBounds();
      keyCodes = new KeyCodes();
      pointerTracker = new PointerTracker();
      chatDisplay = new SoundPlayer();
      audioPlayer = new ProgressBarView();
      presetCodes = new String[]{"120", "103"};
      frameDelay = 100L;
      firstLaunch = true;
      clockWidth = 0;
   }

   /**
    * The static display must be set before setCurrentDisplay runs, because that method reads it.
    * Each new canvas replaces the static instance and midlet.
    */
   public Display(Log midlet) {
      Display.midlet = midlet;
      display = FakeDisplay.getDisplay(midlet);
      this.setFullScreenMode(true);
      hasPointer = this.hasPointerEvents();
      keyCodes.setCanvas(this);
      instance = this;
      setCurrentDisplay(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(!MultiME.previewCommandAction(this, command, displayable)) {
      }
   }

   public static boolean isDemoMode() {
      return false;
   }

   /**
    * A null screen means this canvas. currentScreen is always recorded. isFormScreen and
    * setCurrent change only when the screen is not already current, so showing the same screen
    * again keeps the previous isFormScreen value.
    */
   public static void setCurrentDisplay(Displayable screen) {
      if(screen == null) {
         screen = instance;
      }

      currentScreen = screen;
      if(display.getCurrent() == screen) {
         return;
      }
      isFormScreen = screen == chatForm;
      display.setCurrent(screen);
   }

   /**
    * Chooses the alternate softkey bar. Mode 2 is used while a ScreenManager2 screen is current.
    * Otherwise the profile state decides: state 9 gets explicit labels, state 10 gets mode 5, and
    * anything else gets mode 4.
    */
   public static void resetConnection() {
      if(ScreenManager2.hasCurrent()) {
         alternateView.setMode(2);
         return;
      }
      switch(Profiles.getState()) {
      case 9:
         alternateView.setLabels(Strings.get(Strings.ALT_LEFT), Strings.get(Strings.ALT_RIGHT));
         return;
      case 10:
         alternateView.setMode(5);
         return;
      default:
         alternateView.setMode(4);
         return;
      }
   }

   /**
    * Leaves the bar untouched while any ScreenManager2 screen is current.
    */
   public static void refresh() {
      if(ScreenManager2.hasCurrent()) {
         return;
      }
      alternateView.setLabels(Strings.get(Strings.MENU_LEFT), Strings.get(Strings.REFRESH_RIGHT));
   }

   // Updates the softkey bar for the current state and the screen that asks for it.
   public final void handleEvent(Object source) {
      // States 5 and 2 win over any screen. With a null source and a current ScreenManager2
      // screen, that screen is taken as the source and the checks are repeated for it.
      while(true) {
         if(this.state == 5) {
            refresh();
            return;
         }
         if(this.state == 2) {
            resetConnection();
            return;
         }
         if(source == this.chatScreen && this.chatScreen.isOpen()) {
            connection.setState(2);
            return;
         }
         if(source != null || !ScreenManager2.hasCurrent()) {
            break;
         }
         source = ScreenManager2.getCurrent();
      }

      if(source instanceof StatusScreen) {
         return;
      }
      if(source == errorScreen) {
         chatView.setMode(2);
         return;
      }
      // While the connection is busy the bar is not changed. A pending request is cancelled unless
      // chatScreen is open.
      if(connection.isBusy()) {
         if(!this.chatScreen.isOpen()) {
            connection.cancel();
         }
         return;
      }
      if(this.state == 5 && source == null) {
         chatView.setLabels(Strings.get(Strings.MENU_LEFT), Strings.get(Strings.EXIT_RIGHT));
         return;
      }
      // The chat display's own button is used when it is the source, or when an overlay is up
      // while it is active.
      if(source != chatDisplay && (!ScreenManager2.hasOverlay() || !chatDisplay.isActive())) {
         if(source == this.mainMenu) {
            // The main menu gets mode 1 before a session exists and mode 7 after.
            if(!Settings.sessionActive) {
               chatView.setMode(1);
               return;
            }
            chatView.setMode(7);
            return;
         }
         if(source != null) {
            chatView.setMode(2);
            return;
         }
         // With no screen at all, only state 1 changes the bar. Other states keep whatever bar was
         // set before.
         if(this.state == 1) {
            chatView.setMode(6);
         }
         return;
      }
      updateMenuButton();
   }

   private static void showAlert(String left, String right) {
      chatView.setLabels(left, right);
   }

   /**
    * Enabled must be set back to true in the else path, because the flag set by the active branch
    * otherwise stays false.
    */
   public static void updateMenuButton() {
      if(chatDisplay.isActive()) {
         Theme view;
         (view = chatView).setMode(8);
         view.setEnabled(false);
         return;
      }
      chatView.setMode(6);
      chatView.setEnabled(true);
   }

   // The chat softkey bar is shown only while the game runs normally; otherwise the alternate bar.
   public static Theme getActiveView() {
      if(instance.state != 5 && instance.state != 2 && !chatDisplay.isActive()) {
         return chatView;
      }
      return alternateView;
   }

   /**
    * Pressed and caption on chatView are cleared after every paint, even when the alternate bar
    * was drawn. Either one therefore lasts a single frame.
    */
   private static void paintActiveView(Graphics g) {
      Theme view;
      (view = getActiveView()).paint(g);
      chatView.setPressed(false);
      chatView.setCaption((String)null);
      if(ScreenManager2.needsBackground()) {
         Resources2.fillBackground(g, 0, view.getY(), screenWidth, view.getHeight());
      }
   }

   /**
    * Returns true when the screen was confirmed, or when it was cancelled and closed. Keys
    * starting with "#" go to handleMenuItem. Any other key is read as a numeric id, and its
    * meaning depends on which menu it came from.
    */
   private boolean handleItemAction(Screen2 screen) {
      boolean handled = false;
      if(screen.isConfirmed()) {
         if(screen instanceof FormScreen) {
            FormScreen menu = (FormScreen)screen;
            String key = menu.getSelectedKey();
            if(key.startsWith("#")) {
               this.handleMenuItem(menu, key);
            } else {
               int id = Painter.toInt(key);
               if(menu == this.mainMenu) {
                  // The main menu is closed before the choice runs, so a screen opened by the
                  // choice goes on top of what lay beneath it.
                  ScreenManager2.close(this.mainMenu);
                  switch(id) {
                  case 1:
                     // With a saved login a prompt is shown instead of the registration form.
                     // confirmMode records which choice opened the prompt: 0 here, 1 for choice
                     // 14.
                     if(Settings.savedLogin.length() > 0) {
                        this.confirmMode = 0;
                        this.showPrompt(null, 20);
                        break;
                     }
                     this.showRegistrationForm();
                     break;
                  case 2:
                     this.showWebPage("http://portal.example/services/?a=registration_main&partner=" + getConfig("PartID"), this.mainMenu);
                     break;
                  case 3:
                     // State is set to 1 before handleEvent, so the bar is worked out for the chat
                     // state. Only after that does the chat start.
                     if(!this.channelOpen) {
                        this.state = 1;
                        chatView.reset();
                        chatDisplay.setActive(true);
                        this.handleEvent(ScreenManager2.getCurrent());
                        this.startChat();
                        break;
                     }
                     this.showIntro();
                     break;
                  case 4:
                     this.showWebPage("http://portal.example/services/?a=mainmenu_help", this.mainMenu);
                     break;
                  case 5:
                     this.showWebPage("http://portal.example/services/?a=support_version_update", this.mainMenu);
                     break;
                  case 6:
                     this.openLink("studio.example/galaforum/", false);
                     this.resetToMenu();
                     break;
                  case 7:
                     this.openLink("studio.example/galahelp/", false);
                     this.resetToMenu();
                     break;
                  case 8:
                     this.closeConnection();
                     logWriter.setState(3);
                     this.state = 4;
                     break;
                  case 9:
                     this.showWebPage("http://portal.example/services/?a=main", this.mainMenu);
                     break;
                  case 10:
                     this.showWebPage("http://portal.example/services/?a=invite_friend", this.mainMenu);
                     break;
                  case 11:
                     // Login and options are both reset before store, so the cleared values are
                     // what gets saved. Then the state moves to 5.
                     Settings.clearLogin();
                     Settings.resetOptions();
                     Settings.store();
                     this.state = 5;
                     break;
                  case 12:
                     String site;
                     if(Strings.getLanguage().equals("ru")) {
                        site = "wap-ru.example/";
                     } else {
                        site = "wap.example/";
                     }

                     this.openLink(site, false);
                     this.resetToMenu();
                     break;
                  case 13:
                     this.quit();
                     break;
                  case 14:
                     if(Settings.savedLogin.length() > 0) {
                        this.confirmMode = 1;
                        this.showPrompt(null, 20);
                        break;
                     }
                     this.setConnected(true);
                     break;
                  default:
                     break;
                  }
               } else if(menu == aboutScreen) {
                  ScreenManager2.hide(aboutScreen, false);
                  if(this.selectedUser != null) {
                     int userId = this.selectedUser.getId();
                     // ACTION is not sent when the about screen was opened from the channel menu
                     // for the user's own entry.
                     if(aboutScreen.getParent() != this.chatChannelMenu || userId != getOwnUserId()) {
                        chatDisplay.flush();
                        this.sendCommand("ACTION " + String.valueOf(id) + " " + String.valueOf(userId));
                     }
                  }
               } else if(menu == this.chatChannelMenu) {
                  ScreenManager2.close(this.chatChannelMenu);
                  switch(id) {
                  case 1:
                     ScreenManager2.closeAll();
                     this.openUserProfile(this.selectedUser);
                     break;
                  case 3:
                     if(this.selectedUser != null) {
                        int userId = this.selectedUser.getId();
                        chatDisplay.flush();
                        this.sendCommand("KICK " + String.valueOf(userId));
                     }
                     break;
                  case 4:
                     if(this.selectedUser != null) {
                        int userId = this.selectedUser.getId();
                        chatDisplay.flush();
                        this.sendCommand("BAN " + String.valueOf(userId));
                     }
                     break;
                  case 5:
                     if(this.selectedUser != null) {
                        this.sendCommand("INVITE " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 6:
                     if(this.selectedUser != null) {
                        this.sendCommand("OP " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 7:
                     if(this.selectedUser != null) {
                        this.sendCommand("DEOP " + String.valueOf(this.selectedUser.getId()));
                     }
                     break;
                  case 10:
                     aboutScreen.setSelectedIndex(0);
                     ScreenManager2.showOver(aboutScreen, this.chatChannelMenu);
                     break;
                  case 28:
                     this.refreshMenu(this.chatChannelMenu);
                     break;
                  default:
                     if(Painter.matches(key, "chat_6")) {
                        if(!chatManager.isFocused()) {
                           chatManager.focusUser(getOwnUserId());
                        }
                        break;
                     }
                     if(Painter.matches(key, "menu_main")) {
                        this.resetToMenu();
                        break;
                     }
                     this.handleMenuItem(this.chatChannelMenu, key);
                     break;
                  }
               } else if(menu == null) {
                  ScreenManager2.close(null);
                  Profiles.select(Profiles.entries[((FormScreen)null).getSelectedIndex()]);
                  Profiles.get(1).setValue(Profiles.current());
               } else if(menu == null) {
                  Settings.selectOption(id);
               } else if(menu == this.settingsMenu) {
                  this.applySettings();
               } else if(menu == this.chatScreen) {
                  ScreenManager2.close(this.chatScreen);
                  connection.clearPending();
                  String command;
                  if((command = this.chatScreen.getSelectedKey()) != null) {
                     String[] parts;
                     // A key without '~' is "command argument", split at the first space. A space
                     // at index 0 is ignored, and with no space the argument is null. A key with
                     // '~' is target~url[~p1[~p2]], and the target may carry a leading "command ".
                     // Example: "JOIN room~u~a" gives command "JOIN", target "room", firstParam
                     // "a", secondParam null. Without the leading word, command stays the whole
                     // selected key.
                     if((parts = Painter.split(command, '~')).length == 1) {
                        String argument = null;
                        int space;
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
                        if((space = target.indexOf(32)) > 0) {
                           command = target.substring(0, space);
                           target = target.substring(space + 1);
                        }

                        // The "browser" flag decides whether the page goes through the connection
                        // or through ScreenManager2.
                        if(this.chatScreen.hasFlag("browser")) {
                           connection.openBrowserPage(url, firstParam, secondParam, target, command);
                        } else {
                           ScreenManager2.openBrowser(url, firstParam, secondParam, target, command);
                        }
                     }
                  }
               } else if(menu == this.playerList) {
                  // Player list ids are negated user ids, so id -5 means user 5. When that user
                  // can be focused, actions are shown only while the chat display is active.
                  // Otherwise the user is taken from the menu builder's list. The list is cleared
                  // on either path, and also on cancel.
                  ScreenManager2.close(this.playerList);
                  ErrorInfo focused;
                  if((focused = chatManager.focusUser(-id)) != null) {
                     if(chatDisplay.isActive()) {
                        this.showUserActions((Message)null);
                     }
                  } else {
                     ErrorInfo listed = this.menuBuilder.getUser(-id);
                     this.selectedUser = listed;
                     this.showUserActions((Message)listed);
                  }

                  this.menuBuilder.clearUsers();
               } else if(menu == this.channelScreen) {
                  this.handleChannelChoice(id);
               } else if(menu == this.formScreen) {
                  ScreenManager2.close(this.formScreen);
                  String selectedKey = this.formScreen.getSelectedKey();
                  String value = this.formScreen.getSelectedValue();
                  // Any key other than chat_1, chat_5 or chat_6 stores the selected value as
                  // pending chat text.
                  if(Painter.matches(selectedKey, "chat_1")) {
                     chatManager.focusUser(Painter.toInt(value));
                  } else if(Painter.matches(selectedKey, "chat_5")) {
                     this.openChat(value);
                  } else if(Painter.matches(selectedKey, "chat_6")) {
                     if(!chatManager.isFocused()) {
                        chatManager.focusUser(getOwnUserId());
                     }
                  } else {
                     pendingChatText = value;
                  }
               } else if(menu == this.listView) {
                  this.handleListChoice(key);
               } else {
                  ScreenManager2.close(menu);
                  switch(id) {
                  case 9:
                     this.openUserProfile(this.selectedUser);
                     break;
                  case 10:
                     aboutScreen.setSelectedIndex(0);
                     ScreenManager2.showOver(aboutScreen, this.defaultList);
                     break;
                  case 11:
                     // The own room is read before chatManager is hidden and enters it, and the
                     // own user is focused last.
                     this.chatMode = 1;
                     chatView.setMode(2);
                     this.ownLocation = chatManager.getOwnUser().getRoom();
                     chatManager.setVisible(false);
                     chatManager.enterRoom(this.ownLocation);
                     chatManager.focusUser(getOwnUserId());
                     break;
                  case 13:
                     this.showInput(11, "");
                     break;
                  case 14:
                     chatDisplay.reset();
                     ScreenManager2.show(this.defaultList);
                     break;
                  case 16:
                     this.showOwnProfile();
                     break;
                  case 24:
                     this.showInput(6, "");
                     break;
                  case 27:
                     chatManager.sendMode("2");
                     break;
                  case 28:
                     this.refreshMenu(this.defaultList);
                     break;
                  case 29:
                     if(this.selectedUser != null) {
                        Callback callback = menu.getSelectedCallback();
                        // The callback id is turned into text through StringBuffer. A null value
                        // becomes "", which keeps the trailing separator, so the command always
                        // has five space-separated parts before the value.
                        String objectId = new StringBuffer().append(callback.getId()).toString();
                        String objectName = callback.getName();
                        String value;
                        if((value = menu.getSelectedValue()) == null) {
                           value = "";
                        }

                        this.sendCommand("OBJ_UACT " + objectId + " " + objectName + " " + this.selectedUser.getId() + " " + value);
                     }
                     break;
                  case 153:
                     this.showIntro();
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
         } else if(screen instanceof DialogScreen) {
            handleDialogResult(screen);
         }

         handled = true;
      } else if(screen.isCancelled() && (Settings.sessionActive || screen != this.mainMenu)) {
         if(screen == this.mainMenu) {
            this.quit();
         } else if(screen == this.playerList) {
            this.menuBuilder.clearUsers();
         }

         ScreenManager2.close(screen);
         handled = true;
      }

      return handled;
   }

   public final void startThread() {
      Thread thread;
      (thread = new Thread(this)).start();
   }

   /**
    * running is cleared first so the loop stops. QUIT is sent only while the session is not
    * disconnected. The record store is flushed, and the three yield-and-sleep rounds add roughly
    * 450 ms before the connection is shut down. Any exception is swallowed, so destroyApp always
    * runs.
    */
   public final void quit() {
      try {
         this.running = false;
         if(!logWriter.isDisconnected()) {
            this.sendCommand("QUIT :ds");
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
         this.keyHandler.stop(true);
         this.endJingle.stop(true);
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
    * The displayable is placed inside errorScreen at the canvas origin, and this canvas is made
    * current again so the framed content is drawn by it.
    */
   public final void showInFrame(Displayable displayable) {
      int x = canvasX;
      int y = canvasY;
      errorScreen.place(x, y);
      errorScreen.clearContent();
      errorScreen.setContent(displayable);
      ScreenManager2.show(errorScreen);
      setCurrentDisplay(this);
   }

   /**
    * Reuses chatScreen and drops its earlier items. labels must have at least as many entries as
    * keys, since entries are paired by index.
    */
   public final FormScreen showOptions(String title, String[] keys, String[] labels, String footer) {
      this.chatScreen.removeAll();
      this.chatScreen.setTitle(title);

      for(int i = 0; i < keys.length; ++i) {
         this.chatScreen.addItem(keys[i], labels[i]);
      }

      this.chatScreen.layout();
      this.chatScreen.setFooter(footer);
      ScreenManager2.show(this.chatScreen);
      return this.chatScreen;
   }

   private FormScreen buildMainMenu() {
      return createItemWithLabel((String)null);
   }

   public final FormScreen createItem(String title) {
      return createItemWithLabel(title);
   }

   /**
    * A null title falls back to the default title string. Every item is placed at the canvas
    * origin with margins 3 and 2.
    */
   public static FormScreen createItemWithLabel(String title) {
      int y = canvasY;
      FormScreen item;
      (item = new FormScreen(keyCodes)).place(canvasX, y);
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
    * that user, and the own user opens the own profile instead. Any other size, and a null vector
    * with nothing selected, goes to showUsers unchanged.
    */
   private void showItems(Vector users) {
      ErrorInfo user = null;
      if(users == null) {
         user = (ErrorInfo)chatManager.getSelected();
      } else if(users.size() == 1) {
         user = (ErrorInfo)users.firstElement();
      }

      if(user != null) {
         if(user == chatManager.getOwnUser()) {
            this.showOwnProfile();
            return;
         }
         ScreenManager2.showUser(user);
         return;
      }
      ScreenManager2.showUsers(users);
   }
}
