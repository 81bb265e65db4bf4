/*
 * A full-screen MIDP canvas that serves as the chat client's central controller. The constructor
 * stores one instance and the display wrapper in statics, and static helpers then switch the shown
 * Displayable. handleEvent picks the soft-key set or labels for the bottom bar from screenState
 * and the object that raised the event. createSession chooses between two CameraView bars, and
 * paintActiveView draws the chosen one. handleItem dispatches a selected or cancelled menu: a "#"
 * command goes to handleMenuAction, and any other command is parsed as a number and switched on
 * the menu that owns it, often sending text commands that carry the selected user's id. Because
 * most state is static and shared, the constructor must run before any helper that reads instance.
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

import unnamed.Viewport;
import unnamed.ChatManager;
import unnamed.RatingData;
import unnamed.MessageLog;
import unnamed.Connection;
import unnamed.CameraView;
import unnamed.DrawUtils;
import unnamed.SplashScreen;
import unnamed.ScrollBar2;
import unnamed.Navigator;
import unnamed.EventBus;
import unnamed.PointerHandler;
import unnamed.OptionsStore;
import unnamed.Rect;
import unnamed.LinkState;
import unnamed.HomeScreen;
import unnamed.Screen3;
import unnamed.KeyHandler;
import unnamed.MenuItem;
import unnamed.AlertItem;
import unnamed.AlertScreen;
import unnamed.MessageBoxes;
import unnamed.DialogScreen;
import unnamed.Dialog;
import unnamed.SelectedUser;

/**
 * Canvas that is at once the screen, the Runnable, the command listener and the event target for
 * the chat UI; its static fields are shared by every caller in the program.
 */
public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {
	public static int defaultKey;
	private static int mode;
	private int frameCount;
	private int animTick;
	public static int screenWidth;
	public static int screenHeight;
	public static String appVersion;
	private String accountName;
	private String channelName;
	private String serverHost;
	private String defaultServer;
	private static String lastCommand;
	private String captionText;
	private String buildNumber;
	public static String appVersion2;
	private String lastError;
	private boolean paused;
	public static long connectTime;
	private static long startTime;
	public static long elapsedTime;
	private static long baseTime;
	/**
	 * Set by the constructor and kept for the lifetime of the class, so static methods can reach
	 * the platform without an instance.
	 */
	private static Platform midlet;
	/**
	 * Set last in the constructor; setDisplayable shows this canvas when it is given null.
	 */
	public static ChatCanvas2 instance;
	private static FakeDisplay display;
	/**
	 * Recorded on every setDisplayable call, even when the display already shows that screen.
	 */
	private static Displayable currentScreen;
	public boolean isVisible;
	private boolean isNewMessage;
	private long idleTicks;
	private long lastRepaint;
	private long lastActivity;
	private long pollInterval;
	private long frameStartTime;
	private long keyRepeatInterval;
	private long lastGcTime;
	private long gcInterval;
	private long deadline;
	private String clockText;
	private static OptionsStore connection;
	private boolean isBusy;
	public static boolean awayFlag;
	private boolean paintDone;
	private boolean initialized;
	private int frameRequests;
	private int frameCount2;
	private boolean forceRedraw;
	private Image splashImage;
	private Image logoImage;
	private long frameStart;
	private long flashDelay;
	private boolean inSplash;
	private int chatState;
	private int previousState;
	private static ChatManager chatManager;
	private boolean awaitingNames;
	private boolean hasSelection;
	private int currentItemId;
	private String currentItemText;
	private boolean channelJoinPending;
	private int unreadCount;
	private int menuIndex;
	private int lastJoinIndex;
	private long lastHoldTime;
	private long holdRepeatMillis;
	private int scrollPosition;
	private int cursorIndex;
	private boolean isReady;
	/**
	 * Values handled in this class are 1, 2, 4 and 5; in states 2 and 5 the soft keys go through
	 * alertView and not cameraView.
	 */
	public int screenState;
	private int defaultState;
	private String currentLine;
	private String[] menuLabels;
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
	public MenuItem exitItem;
	private MenuItem chatList;
	private MenuItem bottomPanel;
	private static MenuItem activeScreen;
	private MenuItem contextMenu;
	public MenuItem activeBuffer;
	private MenuItem chatForm;
	private MenuItem dialogPanel;
	private MessageLog channelListView;
	private MenuItem cardDeck;
	private Rect cursor;
	public static EventBus keyState;
	public static PointerHandler commandRouter;
	public static CameraView cameraView;
	private static CameraView alertView;
	public static Connection audioManager;
	private boolean isItemListEnabled;
	private LifecycleHandler inputHandler;
	private LifecycleHandler chatBuffer;
	private LifecycleHandler endSound;
	public static Viewport gameClient;
	private int selectedIndex;
	private int timeoutMs;
	public static boolean connected;
	private boolean sessionOpen;
	private MessageBoxes messageBoxes;
	/**
	 * User that chat-list and object actions apply to; when it is null, BAN, KICK, INVITE, OP,
	 * DEOP and OBJ_UACT send nothing.
	 */
	private SelectedUser currentRequest;
	private String lastPrefix;
	static {
		MultiME.classLoaded("galaxy.cg");
		defaultKey = 82;
		mode = 0;
		screenWidth = 240;
		screenHeight = 320;
		appVersion = "5itndg36hj";
		connectTime = 0x20L;
		startTime = 0x407L;
		elapsedTime = 0x21L;
		baseTime = 0L;
		connection = new OptionsStore();
		String[] array = new String[] { "30", "188", "13", "55" };
		appTag = "";
		dialogScreen = new DialogScreen();
		keyHandler = new KeyHandler();
		soundPlayer = new ScrollBar2();
		alertManager = new Rect();
		keyState = new EventBus();
		commandRouter = new PointerHandler();
		audioManager = new Connection();
		nickCache = new SplashScreen();
		fallbackHosts = new String[] { "120", "103" };
		inputDelay = 100L;
		repaintEnabled = true;
		clockWidth = 0;
	}
	private final Vector channelUsers = new Vector();
	private Vector activeMenuItems;
	private int checksum;
	private int checksumSeed;
	private int abortCounter;
	private int checksumInterval;
	private int maxPages;
	private boolean autoSave;
	private Graphics canvasGraphics;
	private Image backBuffer;
	public static SplashScreen nickCache;
	private static boolean isFormScreen;
	private int chatMode;
	private MenuItem helpPanel;
	private String commandText;
	private String lastPassword;
	private String lastCommandTarget;
	private AlertItem alertItem;
	private int errorCount;
	private String historyChannel;
	private String historyNick;
	private boolean isDirty;
	private long lastSendTime;
	private long retryDelay;
	private boolean isSending;
	private static String currentHost;
	private static String[] fallbackHosts;
	private int linesHandled;
	private int maxLinesPerCall;
	private int cardIndex;
	private boolean blinkOff;
	private long blinkStartTime;
	private long blinkInterval;
	private long lastPongTime;
	private long queueDelay;
	private Vector outgoingQueue;
	private Vector incomingQueue;
	private int lastAction;
	private String currentMessage;
	private int charCount;
	private String pendingPassword;
	private long countdownStart;
	private long infoDuration;
	private String countdownText;
	private int countdownY;
	private LinkState countdownTimer;
	private int eventCount;
	private boolean gameOver;
	private static long lastRepaintTime;
	private static long inputDelay;
	private static boolean repaintEnabled;
	private boolean isVisible2;
	public static boolean isMuted;
	private static int clockWidth;
	/**
	 * Sets the per-instance timing defaults, then publishes this canvas through the statics.
	 * display must be assigned before setDisplayable, because setDisplayable reads it.
	 */
	public ChatCanvas2(final Platform midlet) {
		this.pollInterval = 500L;
		this.keyRepeatInterval = 50L;
		this.gcInterval = 3000L;
		this.flashDelay = 1500L;
		this.holdRepeatMillis = 50L;
		this.chatMode = 0;
		this.selectedIndex = -1;
		this.timeoutMs = 60000;
		this.checksumInterval = 1;
		this.retryDelay = 3000L;
		this.maxLinesPerCall = 10;
		this.blinkInterval = 2000L;
		this.queueDelay = 5000L;
		this.outgoingQueue = new Vector();
		this.incomingQueue = new Vector();
		this.pendingPassword = "";
		this.infoDuration = 3000L;
		this.isVisible2 = true;
		ChatCanvas2.midlet = midlet;
		ChatCanvas2.display = FakeDisplay.getDisplay(midlet);
		this.setFullScreenMode(true);
		// Stores the result of hasPointerEvents(), so this flag tells whether the device reports
		// pointer input.
		ChatCanvas2.connected = hasPointerEvents();
		ChatCanvas2.keyState.register(this);
		ChatCanvas2.instance = this;
		setDisplayable(this);
	}

	/**
	 * MultiME previews every command; nothing else happens here, whatever the preview returns.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (!MultiME.previewCommandAction(this, command, displayable)) {

		}
	}

	/**
	 * Always false in this build.
	 */
	public static boolean isDemo() {
		return false;
	}

	/**
	 * A null argument means this canvas itself. If the screen is already current, the method
	 * returns early: setCurrent is not repeated and isFormScreen keeps its old value.
	 */
	public static void setDisplayable(Displayable currentScreen) {
		if (currentScreen == null) {
			currentScreen = ChatCanvas2.instance;
		}

		ChatCanvas2.currentScreen = currentScreen;
		if (ChatCanvas2.display.getCurrent() == currentScreen) {
			return;
		}

		// isFormScreen is true only while homeScreen is the current displayable.
		ChatCanvas2.isFormScreen = (currentScreen == ChatCanvas2.homeScreen);
		ChatCanvas2.display.setCurrent(currentScreen);
	}

	/**
	 * Sets the alternate bar. While a menu is open it uses key set 2; otherwise the StatusCodes
	 * state decides: 9 gives the two status text labels, 10 gives set 5, and any other state gives
	 * set 4.
	 */
	public static void reloadScreen() {
		if (Navigator.hasMenu()) {
			ChatCanvas2.alertView.setKeys(2);
		} else {
			switch (StatusCodes.getState()) {
			case 9: {
				ChatCanvas2.alertView.setLabels(TextResources.get(TextResources.statusLeft),
						TextResources.get(TextResources.statusRight));
				break;
			}
			case 10: {
				ChatCanvas2.alertView.setKeys(5);
				break;
			}
			default: {
				ChatCanvas2.alertView.setKeys(4);
				break;
			}
			}
		}
	}

	/**
	 * Changes the alternate bar labels only when no menu is open; with a menu open the labels stay
	 * as they are.
	 */
	public static void showAboutMenu() {
		if (Navigator.hasMenu()) {
			return;
		}

		ChatCanvas2.alertView.setLabels(TextResources.get(TextResources.menuLeft),
				TextResources.get(TextResources.menuRightAlt));
	}

	/**
	 * Loops only to replace a null event object with the open menu. Example: o is null and a menu
	 * is shown, so the first pass sets o to the current menu and the second pass breaks. States 5
	 * and 2 and an active buffer return before any other check.
	 */
	public final void handleEvent(Object o) {
		while (true) {
			if (this.screenState == 5) {
				showAboutMenu();
				return;
			}
			if (this.screenState == 2) {
				reloadScreen();
				return;
			}

			if (o == this.activeBuffer && this.activeBuffer.isActive()) {
				ChatCanvas2.gameClient.setMode(2);
				return;
			}

			if (o != null || !Navigator.hasMenu()) {
				break;
			}

			// nothing given: fall back to the menu currently shown
			o = Navigator.currentMenu();
		}

		// Alert items leave the soft keys unchanged.
		if (o instanceof AlertItem) {
			return;
		}

		// The order of this chain matters: the first matching case wins, so an open game client
		// takes priority over the audio manager, the exit menu and any other object.
		if (o == ChatCanvas2.dialogScreen) {
			ChatCanvas2.cameraView.setKeys(2);
		} else if (ChatCanvas2.gameClient.isOpen()) {
			if (!this.activeBuffer.isActive()) {
				ChatCanvas2.gameClient.close();
			}
		} else if (this.screenState == 5 && o == null) {
			ChatCanvas2.cameraView.setLabels(TextResources.get(TextResources.menuLeft),
					TextResources.get(TextResources.menuRight));
		} else if (o == ChatCanvas2.audioManager
				|| (Navigator.isModal() && ChatCanvas2.audioManager.isOpen())) {
			showPrimaryMenu();
		} else if (o == this.exitItem) {
			if (!Audio.active) {
				ChatCanvas2.cameraView.setKeys(1);
			} else {
				ChatCanvas2.cameraView.setKeys(7);
			}
		} else if (o != null) {
			ChatCanvas2.cameraView.setKeys(2);
		} else if (this.screenState == 1) {
			ChatCanvas2.cameraView.setKeys(6);
		}
	}

	private static void showAlert(final String leftLabel, final String rightLabel) {
		ChatCanvas2.cameraView.setLabels(leftLabel, rightLabel);
	}

	/**
	 * While the audio manager is open the bar shows set 8 and is disabled; otherwise it shows set
	 * 6 and is enabled again.
	 */
	public static void showPrimaryMenu() {
		if (ChatCanvas2.audioManager.isOpen()) {
			ChatCanvas2.cameraView.setKeys(8);
			ChatCanvas2.cameraView.setEnabled(false);
		} else {
			ChatCanvas2.cameraView.setKeys(6);
			ChatCanvas2.cameraView.setEnabled(true);
		}
	}

	/**
	 * Returns alertView in states 5 and 2 or while the audio manager is open, and cameraView
	 * otherwise. It reads instance, so the constructor must have run.
	 */
	public static CameraView createSession() {
		if (instance.screenState == 5 || instance.screenState == 2
				|| ChatCanvas2.audioManager.isOpen()) {
			return ChatCanvas2.alertView;
		}

		return ChatCanvas2.cameraView;
	}

	/**
	 * Paints whichever bar createSession picks, then clears the pressed state and hint of
	 * cameraView even when alertView was the one painted, so a press highlight or hint lasts one
	 * frame.
	 */
	private static void paintActiveView(final Graphics graphics) {
		final CameraView session;
		(session = createSession()).paint(graphics);
		ChatCanvas2.cameraView.setPressed(false);
		ChatCanvas2.cameraView.setHint((String) null);
		// The frame spans the whole screenWidth at the painted bar's own y and height.
		if (Navigator.hasFrame()) {
			DrawUtils.drawFrame(graphics, 0, session.getY(), ChatCanvas2.screenWidth,
					session.getHeight());
		}
	}

	/**
	 * Returns true for any selected dialog, whatever its type. For a cancelled dialog it returns
	 * true only when the cancel was acted on; the exit menu can be cancelled only while Audio is
	 * active.
	 */
	private boolean handleItem(final Dialog dialog) {
		boolean handled = false;
		if (dialog.isSelected()) {
			if (dialog instanceof MenuItem) {
				final MenuItem menuItem = (MenuItem) dialog;
				final String command = menuItem.getSelectedCommand();
				// Commands starting with "#" go to handleMenuAction whole and are never parsed as
				// numbers.
				if (command.startsWith("#")) {
					this.handleMenuAction(menuItem, command);
				} else {
					int choice = StringUtils.parseInt(command);
					// Exit menu: it is hidden first, so any screen or menu opened by the chosen
					// case shows on top.
					if (menuItem == this.exitItem) {
						Navigator.hide(this.exitItem);
						switch (choice) {
						// With no PIN set, the login form opens; otherwise chatMode 0 is set and
						// the PIN flow starts. Case 14 below follows the same path with chatMode
						// 1, and with no PIN it opens the account panel with the last password.
						case 1: {
							if (Audio.pin.length() <= 0) {
								this.showLoginForm();
								break;
							}
							this.chatMode = 0;
							this.handlePinFlow(null, 0x14);
							break;
						}
						// Opens the options connection in mode 3 and moves to state 4.
						case 8: {
							this.isReadyToSend();
							ChatCanvas2.connection.open(3);
							this.screenState = 4;
							break;
						}
						case 14: {
							if (Audio.pin.length() <= 0) {
								this.showAccountPanel(true);
								break;
							}
							this.chatMode = 1;
							this.handlePinFlow(null, 0x14);
							break;
						}
						// Audio is prepared, loaded and started in that order, then state 5 moves
						// the soft keys to alertView.
						case 11: {
							Audio.prepare();
							Audio.load();
							Audio.start();
							this.screenState = 5;
							break;
						}
						case 13: {
							this.closeScreen();
							break;
						}
						// Resumes the chat: state 1, reset key bar, audio manager active, current
						// menu shown and current item reloaded. If the game is over, it returns to
						// the menu instead.
						case 3: {
							if (!this.gameOver) {
								this.screenState = 1;
								ChatCanvas2.cameraView.reset();
								ChatCanvas2.audioManager.setActive(true);
								this.setDisplayable(Navigator.currentMenu());
								this.loadCurrentItem();
								break;
							}
							this.exitToMenu();
							break;
						}
						case 10: {
							// Cases 10, 2, 5, 4 and 9 each open a portal page with the exit menu
							// as the return target; only case 2 adds the PartID application
							// property to the address.
							this.openLink(
									"http://portal.vendor.example/services/?a=invite_friend",
									this.exitItem);
							break;
						}
						case 2: {
							this.openLink(
									"http://portal.vendor.example/services/?a=registration_main&partner="
											+ getAppProperty("PartID"),
									this.exitItem);
							break;
						}
						case 5: {
							this.openLink(
									"http://portal.vendor.example/services/?a=support_version_update",
									this.exitItem);
							break;
						}
						case 4: {
							this.openLink(
									"http://portal.vendor.example/services/?a=mainmenu_help",
									this.exitItem);
							break;
						}
						case 9: {
							this.openLink(
									"http://portal.vendor.example/services/?a=main",
									this.exitItem);
							break;
						}
						case 12: {
							// Picks the host by interface language: "ru" keeps the first address
							// and any other language switches to the second. The address then
							// opens and the main menu returns.
							String openLink = "wap.vendor-ru.example/";
							if (!TextResources.getLanguage().equals("ru")) {
								openLink = "wap.vendor.example/";
							}
							this.openUrl(openLink, false);
							this.showMainMenu();
							break;
						}
						case 7: {
							this.openUrl("vendor.example/help/",
									false);
							this.showMainMenu();
							break;
						}
						case 6: {
							this.openUrl("vendor.example/forum/",
									false);
							this.showMainMenu();
							break;
						}
						default:
							break;
						}
					} else if (menuItem == ChatCanvas2.activeScreen) {
						Navigator.close(ChatCanvas2.activeScreen, false);
						if (this.currentRequest != null) {
							final int userId = this.currentRequest.getId();
							// skip acting on oneself from the chat list
							if (ChatCanvas2.activeScreen.getParent() != this.chatList
									|| userId != createSession2()) {
								ChatCanvas2.audioManager.markPending();
								this.sendCommandText("ACTION " + String.valueOf(choice)
										+ " " + String.valueOf(userId));
							}
						}
					} else if (menuItem == this.chatList) {
						Navigator.hide(this.chatList);
						switch (choice = StringUtils.parseInt(command)) {
						// Choice 28 runs handleItem again on the same chat list.
						case 28: {
							this.handleItem(this.chatList);
							break;
						}
						case 4: {
							if (this.currentRequest == null) {
								break;
							}

							final int userId = this.currentRequest.getId();
							ChatCanvas2.audioManager.markPending();
							this.sendCommandText("BAN " + String.valueOf(userId));
							break;
						}
						case 3: {
							if (this.currentRequest == null) {
								break;
							}

							final int userId = this.currentRequest.getId();
							ChatCanvas2.audioManager.markPending();
							this.sendCommandText("KICK " + String.valueOf(userId));
							break;
						}
						case 5: {
							if (this.currentRequest == null) {
								break;
							}

							final int userId = this.currentRequest.getId();
							this.sendCommandText("INVITE " + String.valueOf(userId));
							break;
						}
						case 6: {
							if (this.currentRequest == null) {
								break;
							}

							final int userId = this.currentRequest.getId();
							this.sendCommandText("OP " + String.valueOf(userId));
							break;
						}
						case 7: {
							if (this.currentRequest == null) {
								break;
							}

							final int userId = this.currentRequest.getId();
							this.sendCommandText("DEOP " + String.valueOf(userId));
							break;
						}
						// Opens the action menu at its first item with chatList as parent; that
						// parent is what the self check in the action branch tests.
						case 10: {
							ChatCanvas2.activeScreen.setSelectedIndex(0);
							Navigator.show(ChatCanvas2.activeScreen, this.chatList);
							break;
						}
						// All menus are hidden before the user info screen opens.
						case 1: {
							Navigator.hideAll();
							this.showUserInfo(this.currentRequest);
							break;
						}
						// Non-numeric keys: "chat_6" opens the own channel unless one is already
						// open, "menu_main" returns to the main menu, and anything else goes to
						// handleMenuAction.
						default: {
							if (StringUtils.matches(command, "chat_6")) {
								if (!ChatCanvas2.chatManager.isInChannel()) {
									ChatCanvas2.chatManager.openChannel(createSession2());
								}
								break;
							}
							if (StringUtils.matches(command, "menu_main")) {
								this.showMainMenu();
								break;
							}

							this.handleMenuAction(this.chatList, command);
							break;
						}
						}
					} else if (menuItem == null) {
						Navigator.hide(null);
						StatusCodes.get(StatusCodes.entries[((MenuItem) null)
								.getSelectedIndex()]);
						StatusCodes.get(1).setValue(StatusCodes.current());
					} else if (menuItem == null) {
						Audio.play(choice);
					} else if (menuItem == this.contextMenu) {
						this.refreshRoom();
					} else if (menuItem == this.activeBuffer) {
						Navigator.hide(this.activeBuffer);
						ChatCanvas2.gameClient.reset();
						String link;
						if ((link = this.activeBuffer.getSelectedCommand()) != null) {
							// either "target argument" or "title~url[~extra[~extra]]"
							final String[] parts = StringUtils.split(link, '~');
							if (parts.length == 1) {
								String argument = null;
								final int space;
								if ((space = link.indexOf(' ')) > 0) {
									argument = link.substring(space + 1);
									link = link.substring(0, space);
								}
								ChatCanvas2.gameClient.open(link,
										new String[] { argument });
							} else {
								// Example: "news Latest~u~a" splits into title "news Latest", url
								// "u" and token3 "a", then link "news" and title "Latest". If the
								// title has no space, link stays the whole command string.
								String title = parts[0];
								final String url = parts[1];
								String token3 = null;
								if (parts.length > 2) {
									token3 = parts[2];
								}

								String token4 = null;
								if (parts.length > 3) {
									token4 = parts[3];
								}
								final int space;
								if ((space = title.indexOf(' ')) > 0) {
									link = title.substring(0, space);
									title = title.substring(space + 1);
								}
								// The "browser" option sends the page to the game client; without
								// it, Navigator shows the page.
								if (this.activeBuffer.hasOption("browser")) {
									ChatCanvas2.gameClient.openPage(url, token3,
											token4, title, link);
								} else {
									Navigator.showPage(url, token3, token4,
											title, link);
								}
							}
						}
					} else if (menuItem == this.dialogPanel) {
						Navigator.hide(this.dialogPanel);
						if (ChatCanvas2.chatManager.openChannel(-choice) != null) {
							if (ChatCanvas2.audioManager.isOpen()) {
								this.selectUser(null);
							}
						} else {
							final RatingData entry = this.channelListView.getEntry(-choice);
							this.currentRequest = entry;
							this.selectUser(entry);
						}
						this.channelListView.close();
					} else if (menuItem == this.cardDeck) {
						this.setMenuIndex(choice);
					} else if (menuItem == this.chatForm) {
						Navigator.hide(this.chatForm);
						final String key = this.chatForm.getSelectedCommand();
						final String data = this.chatForm.getSelectedData();
						if (StringUtils.matches(key, "chat_1")) {
							ChatCanvas2.chatManager.openChannel(StringUtils.parseInt(data));
						} else if (StringUtils.matches(key, "chat_5")) {
							this.sendChat(data);
						} else if (StringUtils.matches(key, "chat_6")) {
							if (!ChatCanvas2.chatManager.isInChannel()) {
								ChatCanvas2.chatManager
										.openChannel(createSession2());
							}
						} else {
							ChatCanvas2.appTag = data;
						}
					} else if (menuItem == this.helpPanel) {
						this.sendCommand(command);
					} else {
						Navigator.hide(menuItem);
						switch (choice = StringUtils.parseInt(command)) {
						// Example: action id 3, name "hug", user 42 and no data build "OBJ_UACT 3
						// hug 42 ". Null data becomes an empty string, which leaves the trailing
						// space.
						case 29: {
							if (this.currentRequest != null) {
								final Command2 action = menuItem.getSelectedAction();
								final String actionId = new StringBuffer().append(
										action.getId()).toString();
								final String name = action.getName();
								String dataText = "";
								String data;
								if ((data = menuItem.getSelectedData()) != null) {
									dataText = data;
								}
								this.sendCommandText(new StringBuffer(
										"OBJ_UACT ").append(actionId).append(" ")
										.append(name).append(" ")
										.append(this.currentRequest.getId())
										.append(" ").append(dataText).toString());
								break;
							}
							break;
						}
						case 16: {
							this.reloadList();
							break;
						}
						// Choices 13 and 24 open text input in modes 0xB and 6, each with empty
						// initial text.
						case 13: {
							this.openTextInput(0xB, "");
							break;
						}
						case 14: {
							// Clears the audio manager, then reopens the bottom panel.
							ChatCanvas2.audioManager.clear();
							Navigator.reopen(this.bottomPanel);
							break;
						}
						case 27: {
							ChatCanvas2.chatManager.request("2");
							break;
						}
						case 24: {
							this.openTextInput(6,
									"");
							break;
						}
						case 10: {
							ChatCanvas2.activeScreen.setSelectedIndex(0);
							Navigator.show(ChatCanvas2.activeScreen, this.bottomPanel);
							break;
						}
						case 9: {
							this.showUserInfo(this.currentRequest);
							break;
						}
						// The scroll position is saved and auto-scroll is turned off before the
						// own channel opens, so the view stays at the same place while the channel
						// changes.
						case 11: {
							this.chatState = 1;
							ChatCanvas2.cameraView.setKeys(2);
							this.scrollPosition = ChatCanvas2.chatManager.current()
									.getPosition();
							ChatCanvas2.chatManager.setAutoScroll(false);
							ChatCanvas2.chatManager
									.scrollTo(this.scrollPosition);
							ChatCanvas2.chatManager.openChannel(createSession2());
							break;
						}
						// Choice 28 runs handleItem again on the bottom panel.
						case 28: {
							this.handleItem(this.bottomPanel);
							break;
						}
						case 153: {
							this.exitToMenu();
							break;
						}
						default: {
							if (StringUtils.matches(command, "menu_main")) {
								this.showMainMenu();
								break;
							}
							this.handleMenuAction(menuItem, command);
							break;
						}
						}
					}
				}
			} else if (dialog instanceof AlertScreen) {
				handleSelection(dialog);
			}
			handled = true;
		} else if (dialog.isCancelled()) {
			if (Audio.active || dialog != this.exitItem) {
				if (dialog == this.exitItem) {
					closeScreen();
				} else if (dialog == this.dialogPanel) {
					this.channelListView.close();
				}
				Navigator.hide(dialog);
				handled = true;
			}
		}
		return handled;
	}

}
