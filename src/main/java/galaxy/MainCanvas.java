/*
 * Central canvas of a MIDP chat client. It is kept as a static singleton that other code reaches
 * through static fields. It switches the visible Displayable, decides which soft-key bar is drawn
 * and with which key set, and turns a selected or cancelled menu entry into navigation, local
 * state changes or text commands sent over the connection. The constructor must run before the
 * static helpers that use instance and display, because it sets them. handleCommand drains queued
 * items before choosing soft keys. dispatchItemAction identifies the form that produced an action,
 * then decodes that form's selected key into an integer code or a named key.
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

import unnamed.DialogHost2;
import unnamed.BoardView;
import unnamed.BoardCommand;
import unnamed.FormSwitcher;
import unnamed.ChatView;
import unnamed.IrcConnection;
import unnamed.ChatChannels;
import unnamed.ScreenBuffer;
import unnamed.ConfigStore;
import unnamed.MessageSender;
import unnamed.InputRouter;
import unnamed.PointerInput;
import unnamed.ChatChannel2;
import unnamed.IconSprite;
import unnamed.HintDrawer;
import unnamed.NetworkInfo;
import unnamed.ContextMenu;
import unnamed.ChatCallback;
import unnamed.Layout;
import unnamed.ChatForm;
import unnamed.ChatScreen;
import unnamed.HelpPanel;
import unnamed.BrowserForm;
import unnamed.ItemNames;
import unnamed.ActionTarget;
import unnamed.GameObject;

public final class MainCanvas extends Canvas implements CommandListener, Runnable, ChatCallback, PublicKeys {
	public static int versionCode;
	private static int loadStep;
	private int viewX;
	private int viewY;
	public static int screenWidth;
	public static int screenHeight;
	public static String clientKey;
	private String nick;
	private String password;
	private String serverHost;
	private String serverPort;
	private static String sessionId;
	private String statusText;
	private String errorText;
	public static String publisher;
	private String lastKey;
	private boolean loggedIn;
	public static long lastUpdateTime;
	private static long bytesSent;
	public static long bytesReceived;
	private static long totalBytes;
	/**
	 * Set by the constructor; shutdown calls destroyApp on it as its last step.
	 */
	private static DeviceInfo midlet;
	public static MainCanvas instance;
	/**
	 * Obtained from FakeDisplay in the constructor; setCurrentScreen compares against and replaces
	 * its current Displayable.
	 */
	private static FakeDisplay display;
	private static Displayable currentScreen;
	public boolean running;
	private boolean paused;
	private long elapsedTime;
	private long keyDownTime;
	private long lastActivity;
	private long pingInterval = 500L;
	private long lastPollTime;
	private long frameDelay = 50L;
	private long lastGcTime;
	private long gcInterval = 3000L;
	private long idleSince;
	private String buildNumber;
	private static ChatChannel2 connection;
	private boolean fullScreen;
	public static boolean debugMode;
	private boolean overlayOpen;
	private boolean frameReady;
	private int ackCounter;
	private int checksum;
	private boolean inputLocked;
	private Image logoImage;
	private Image backgroundImage;
	private long splashStart;
	private long splashDuration = 1500L;
	private boolean reconnecting;
	private int channelState;
	private int selectedTab;
	private static BoardView gameSession;
	private boolean connected;
	private boolean hintShown;
	private int pageIndex;
	private String notice;
	private boolean blinkOn;
	private int maxPlayers;
	private int maxTabs;
	private int scrollOffset;
	private long lastScrollTime;
	private long scrollInterval = 50L;
	private int pageCount;
	private int itemCount;
	private boolean autoScroll;
	/**
	 * Checked values are 1, 2, 4 and 5. Log off sets 5, starting a connection sets 4, and opening
	 * the chat panel sets 1. In states 5 and 2, handleCommand returns early and activeScreen picks
	 * errorScreen.
	 */
	public int screenState;
	private int cursorPos;
	private String inputText;
	private String[] menuItems;
	private static String lastCommand;
	private static ContextMenu contextMenu;
	public static String chatInput;
	private static ItemNames processedText;
	public static Layout layout;
	private static HelpPanel helpPanel;
	public static ConfigStore config;
	private static IconSprite iconSprite;
	public static int canvasX;
	public static int canvasY;
	public static int fullViewWidth;
	public static int fullViewHeight;
	public ChatForm mainMenu;
	private ChatForm chatForm;
	private ChatForm chatForm2;
	private static ChatForm chatInputForm;
	private ChatForm browserForm;
	public ChatForm channelScreen;
	private ChatForm chatLog;
	private ChatForm editForm;
	private FormSwitcher formSwitcher;
	private ChatForm activeForm;
	private IconSprite statusSprite;
	public static InputRouter formFactory;
	public static PointerInput listFactory;
	public static IrcConnection alertScreen;
	private static IrcConnection errorScreen;
	public static ChatView chatPanel;
	private boolean initialized;
	private GameTimer hintTimer;
	private GameTimer eventTimer;
	private GameTimer animTimer;
	public static DialogHost2 browserLauncher;
	private int selectedIndex = -1;
	private int pingTimeout = 60000;
	public static boolean keyis;
	private boolean waitMode;
	private BrowserForm browserPage;
	private GameObject currentItem;
	private String targetNick;
	/**
	 * Final, so the same Vector instance is kept for the canvas's whole life.
	 */
	private final Vector outgoingLines = new Vector<>();
	private Vector commandItems;
	private int rowCount;
	private int columnCount;
	private int visibleRows;
	private int fontScale = 1;
	private int lineHeight;
	private boolean redrawNeeded;
	private Graphics offscreenGraphics;
	private Image offscreenImage;
	public static ScreenBuffer screenBuffer;
	/**
	 * True only while the Displayable last passed to setCurrentScreen is the context menu; it is
	 * not updated when that screen was already current.
	 */
	private static boolean contextMenuShown;
	private int displayMode = 0;
	private ChatForm editForm2;
	private String promptText;
	private String promptTitle;
	private String promptDefault;
	private ChatScreen chatScreen;
	private int promptMode;
	private String singlePlayResult;
	private String giveUpResult;
	private boolean messageShown;
	private long messageTime;
	private long messageDuration = 3000L;
	private boolean cooldown;
	private static String statusText2;
	private static String[] fallbackHosts;
	private int retryCount;
	private int maxRetries = 10;
	private int retryIndex;
	private boolean hasError;
	private long errorTime;
	private long errorDuration = 2000L;
	private long lastSendTime;
	private long sendInterval = 5000L;
	private Vector sendQueue = new Vector<>();
	private Vector receiveQueue = new Vector<>();
	private int queueIndex;
	private String lastMessage;
	private int messageCount;
	private String inputBuffer = "";
	private long lastToggleMs;
	private long toggleInterval = 3000L;
	private String lastWhois;
	private int pendingId;
	private HintDrawer hintDrawer;
	private int eventCount;
	private boolean finished;
	private static long logoTime;
	private static long pollInterval;
	private static boolean firstRun;
	private boolean showMessage = true;
	public static boolean offlineMode;
	private static int instanceCount;

	static {
		// Runs once when the class loads, before any constructor, so the shared connection,
		// layout, config, factories, chat panel and screen buffer exist when the constructor hooks
		// formFactory to this canvas.
		MultiME.classLoaded("galaxy.bs");
		versionCode = 82;
		loadStep = 0;
		screenWidth = 240;
		screenHeight = 320;
		clientKey = "5itndg36hj";
		lastUpdateTime = 32L;
		bytesSent = 1031L;
		bytesReceived = 33L;
		totalBytes = 0L;
		connection = new ChatChannel2();
		String[] defaults = {"30", "188", "13", "55"};
		chatInput = "";
		processedText = new ItemNames();
		layout = new Layout();
		config = new ConfigStore();
		iconSprite = new IconSprite();
		formFactory = new InputRouter();
		listFactory = new PointerInput();
		chatPanel = new ChatView();
		screenBuffer = new ScreenBuffer();
		fallbackHosts = new String[]{"120", "103"};
		pollInterval = 100L;
		firstRun = true;
		instanceCount = 0;
	}

	/**
	 * Setting instance and display before setCurrentScreen(this) matters, because that helper
	 * reads both. keyis records whether the device reports pointer events.
	 */
	public MainCanvas(DeviceInfo midlet) {
		MainCanvas.midlet = midlet;
		display = FakeDisplay.getDisplay(midlet);
		this.setFullScreenMode(true);
		keyis = hasPointerEvents();
		formFactory.setListener(this);
		instance = this;
		setCurrentScreen(this);
	}

	/**
	 * MultiME sees every command first; the canvas takes no further action, whatever the preview
	 * returns.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (!MultiME.previewCommandAction(this, command, displayable)) {
		}
	}

	/**
	 * Always false here, like the other build checks below.
	 */
	public static boolean isOfflineBuild() {
		return false;
	}

	/**
	 * A null argument stands for the main canvas. The requested screen is recorded even when it is
	 * already current; the early return only skips re-setting the display and the context-menu
	 * flag.
	 */
	public static void setCurrentScreen(final Displayable displayable) {
		final Displayable current = (displayable == null) ? MainCanvas.instance : displayable;
		MainCanvas.currentScreen = current;
		if (MainCanvas.display.getCurrent() == current) {
			return;
		}
		MainCanvas.contextMenuShown = current == MainCanvas.contextMenu;
		MainCanvas.display.setCurrent(current);
	}

	/**
	 * Picks what the errorScreen bar shows, with exactly one action per call. Pending queued
	 * messages take priority and give key set 2. Otherwise Encoder status 9 shows a notice, status
	 * 10 gives set 5, and any other status gives set 4.
	 */
	public static void showMainMenu() {
		if (MessageSender.hasQueued()) {
			MainCanvas.errorScreen.setSoftKeys(2);
			return;
		}
		switch (Encoder.getStatus()) {
			case 9: {
				MainCanvas.errorScreen.showMessage(Messages.get(Messages.NOTICE_TITLE), Messages.get(Messages.NOTICE_TEXT));
				return;
			}
			case 10: {
				MainCanvas.errorScreen.setSoftKeys(5);
				return;
			}
			default: {
				MainCanvas.errorScreen.setSoftKeys(4);
				return;
			}
		}
	}

	/**
	 * Does nothing while MessageSender still holds queued items, so the start text never covers
	 * them.
	 */
	public static void showStartScreen() {
		if (MessageSender.hasQueued()) {
			return;
		}
		MainCanvas.errorScreen.showMessage(Messages.get(Messages.WARNING_TITLE), Messages.get(Messages.START_TEXT));
	}

	/**
	 * States 5 and 2 are checked first on every pass, so they win over any item. The loop repeats
	 * only when no item was given and the queue is non-empty. For example, called with null while
	 * the queue holds form F, the second pass runs with F and then breaks out.
	 */
	public final void handleCommand(Object obj) {
		// queued items are handled one after another while no item was given
		while (true) {
			if (this.screenState == 5) {
				showStartScreen();
				return;
			}
			if (this.screenState == 2) {
				showMainMenu();
				return;
			}
			// A channel screen that is still loading only switches the browser launcher to mode 2
			// and stops here.
			if (obj == this.channelScreen && this.channelScreen.isLoading()) {
				MainCanvas.browserLauncher.setMode(2);
				return;
			}
			if (obj != null || !MessageSender.hasQueued()) {
				break;
			}
			obj = MessageSender.pollQueued();
		}
		// Chat screens need no soft-key change.
		if (obj instanceof ChatScreen) {
			return;
		}
		if (obj == MainCanvas.processedText) {
			MainCanvas.alertScreen.setSoftKeys(2);
			return;
		}
		// While the browser launcher is open, no other soft keys are chosen. It is cancelled
		// unless the channel screen is still loading.
		if (MainCanvas.browserLauncher.isOpen()) {
			if (!this.channelScreen.isLoading()) {
				MainCanvas.browserLauncher.cancel();
			}
			return;
		}
		if (this.screenState == 5 && obj == null) {
			MainCanvas.alertScreen.showMessage(Messages.get(Messages.WARNING_TITLE), Messages.get(Messages.EXIT_TEXT));
			return;
		}
		// The chat-screen keys are used when the item is the chat panel itself, or when chat mode
		// is on and the panel is open. Otherwise: the main menu gets key set 1 when logged out and
		// 7 when logged in, any other item gets 2, and no item gets 6 in state 1.
		if (obj != MainCanvas.chatPanel && (!MessageSender.isChatMode() || !MainCanvas.chatPanel.isOpen())) {
			if (obj == this.mainMenu) {
				if (!ClientState.loggedIn) {
					MainCanvas.alertScreen.setSoftKeys(1);
					return;
				}
				MainCanvas.alertScreen.setSoftKeys(7);
				return;
			}
			if (obj != null) {
				MainCanvas.alertScreen.setSoftKeys(2);
				return;
			}
			if (this.screenState == 1) {
				MainCanvas.alertScreen.setSoftKeys(6);
			}
			return;
		}
		MainCanvas.showChatScreen();
	}

	private static void showAlert(final String title, final String message) {
		MainCanvas.alertScreen.showMessage(title, message);
	}

	/**
	 * An open chat panel uses key set 8 with Back hidden; a closed one uses set 6 with Back shown.
	 */
	public static void showChatScreen() {
		if (MainCanvas.chatPanel.isOpen()) {
			MainCanvas.alertScreen.setSoftKeys(8);
			MainCanvas.alertScreen.setBackVisible(false);
			return;
		}
		MainCanvas.alertScreen.setSoftKeys(6);
		MainCanvas.alertScreen.setBackVisible(true);
	}

	/**
	 * errorScreen is used in states 5 and 2, or whenever the chat panel is open. For example,
	 * state 1 with the panel closed returns alertScreen.
	 */
	public static IrcConnection activeScreen() {
		if (MainCanvas.instance.screenState != 5 && MainCanvas.instance.screenState != 2
				&& !MainCanvas.chatPanel.isOpen()) {
			return MainCanvas.alertScreen;
		}
		return MainCanvas.errorScreen;
	}

	/**
	 * After the active bar is painted, alertScreen's pressed flag and status are cleared, so each
	 * shows for one paint unless set again. When an overlay is up, a shadow covers the bar's band
	 * across the full screen width.
	 */
	private static void paintScreen(final Graphics graphics) {
		final IrcConnection bar = activeScreen();
		bar.paint(graphics);
		MainCanvas.alertScreen.setPressed(false);
		MainCanvas.alertScreen.setStatus((String) null);
		if (MessageSender.hasOverlay()) {
			ChatChannels.fillShadow(graphics, 0, bar.getY(), MainCanvas.screenWidth, bar.getHeight());
		}
	}

	// returns true when the action was consumed
	private boolean dispatchItemAction(ActionTarget action) {
		// Returns true for any selected action, even if no branch matched its key, and for cancels
		// it accepts. The selected key of a form is either a navigation target starting with '#'
		// or an action code parsed as an integer.
		boolean handled = false;
		if (action.isSelected()) {
			if (action instanceof ChatForm) {
				final ChatForm form = (ChatForm) action;
				String result = form.getSelectedKey();
				if (result.startsWith("#")) {
					this.navigate(form, result);
				} else {
					int act = ResourceLoader.parseInt(result);
					// main menu
					if (form == this.mainMenu) {
						// The main menu is closed before its action runs, so any screen an action
						// opens appears without the menu behind it.
						MessageSender.close(this.mainMenu);
						switch (act) {
							case 13: {
								this.shutdown();
								break;
							}
							case 11: {
								// log off
								ClientState.clearSession();
								ClientState.clearUser();
								ClientState.save();
								// State 5 makes handleCommand show the start screen and
								// activeScreen use the errorScreen bar.
								this.screenState = 5;
								break;
							}
							case 14: {
								// With a saved password, the form is skipped and the password step
								// runs directly. displayMode is 1 for this entry and 0 for entry
								// 1.
								if (ClientState.savedPassword.length() > 0) {
									this.displayMode = 1;
									this.handlePasswordStep(null, 20);
									break;
								}
								this.showEditFormWithTag(true);
								break;
							}
							case 8:
								// The default login runs before connection.start(3); state 4 marks
								// the connection attempt.
								this.loginWithDefault();
								MainCanvas.connection.start(3);
								this.screenState = 4;
								break;
							case 1:
								if (ClientState.savedPassword.length() > 0) {
									this.displayMode = 0;
									this.handlePasswordStep(null, 20);
								} else {
									this.showLoginForm();
								}
								break;
							case 6:
								this.tryOpenUrl("site.example/board/", false);
								this.showMainMenuAndExit();
								break;
							case 7:
								this.tryOpenUrl("site.example/faq/", false);
								this.showMainMenuAndExit();
								break;
							case 3:
								// When not finished, this switches to state 1, resets the alert
								// bar and opens the chat panel. It then passes the next queued
								// item through handleCommand so the soft keys match the new state.
								if (!this.finished) {
									this.screenState = 1;
									MainCanvas.alertScreen.reset();
									MainCanvas.chatPanel.setOpen(true);
									this.handleCommand(MessageSender.pollQueued());
									this.captureLastCommand();
								} else {
									this.showInfoForm();
								}
								break;
							case 5:
								this.openServicePage("http://app.example/services/?a=support_version_update", this.mainMenu);
								break;
							case 4:
								this.openServicePage("http://app.example/services/?a=mainmenu_help", this.mainMenu);
								break;
							case 9:
								this.openServicePage("http://app.example/services/?a=main", this.mainMenu);
								break;
							case 10:
								this.openServicePage("http://app.example/services/?a=invite_friend", this.mainMenu);
								break;
							case 2:
								// The registration request carries the application's PartID
								// property as the partner value.
								this.openServicePage(
										new StringBuffer("http://app.example/services/?a=registration_main&partner=")
												.append(MainCanvas.getAppProperty("PartID")).toString(), this.mainMenu);
								break;
							case 12: {
								// Only the language code "ru" selects the first domain; every
								// other language gets the second.
								String domain = Messages.getLanguage().equals("ru") ? "local.example/" : "global.example/";
								this.tryOpenUrl(domain, false);
								this.showMainMenuAndExit();
								break;
							}
							default:
								break;
						}
					} else if (form == MainCanvas.chatInputForm) {
						// The input form is hidden first. No command is sent without a current
						// item, or when the form's parent is chatForm and the item id equals
						// getSelectedTagCount(). For example, act 3 on item 42 sends "ACTION 3
						// 42".
						MessageSender.hide(MainCanvas.chatInputForm, false);
						if (this.currentItem != null) {
							final int targetId = this.currentItem.getId();
							if (MainCanvas.chatInputForm.getParent() != this.chatForm
									|| targetId != MainCanvas.getSelectedTagCount()) {
								MainCanvas.chatPanel.clearSelection();
								this.sendMessage(new StringBuffer("ACTION ").append(String.valueOf(act))
										.append(" ").append(String.valueOf(targetId)).toString());
							}
						}
					} else if (form == this.chatForm) {
						MessageSender.close(this.chatForm);
						// Codes 4, 6, 3, 7 and 5 send BAN, OP, KICK, DEOP and INVITE with the
						// current item's id, and only when there is an item. BAN and KICK also
						// clear the panel selection. Code 10 opens the input form as a child of
						// chatForm.
						switch (act = ResourceLoader.parseInt(result)) {
							case 4: {
								if (this.currentItem != null) {
									final int targetId = this.currentItem.getId();
									MainCanvas.chatPanel.clearSelection();
									this.sendMessage(new StringBuffer("BAN ").append(String.valueOf(targetId)).toString());
								}
								break;
							}
							case 10: {
								MainCanvas.chatInputForm.setSelected(0);
								MessageSender.showChild(MainCanvas.chatInputForm, this.chatForm);
								break;
							}
							case 6: {
								if (this.currentItem != null) {
									this.sendMessage(new StringBuffer("OP ").append(String.valueOf(this.currentItem.getId())).toString());
								}
								break;
							}
							case 3: {
								if (this.currentItem != null) {
									final int targetId = this.currentItem.getId();
									MainCanvas.chatPanel.clearSelection();
									this.sendMessage(new StringBuffer("KICK ").append(String.valueOf(targetId)).toString());
								}
								break;
							}
							case 28: {
								this.showScreenForm(this.chatForm);
								break;
							}
							case 7: {
								if (this.currentItem != null) {
									this.sendMessage(new StringBuffer("DEOP ").append(String.valueOf(this.currentItem.getId())).toString());
								}
								break;
							}
							case 5: {
								if (this.currentItem != null) {
									this.sendMessage(new StringBuffer("INVITE ").append(String.valueOf(this.currentItem.getId())).toString());
								}
								break;
							}
							case 1: {
								MessageSender.closeAll();
								this.showItemInfo(this.currentItem);
								break;
							}
							default: {
								// Keys not caught by a numbered case are compared by name.
								// Anything unmatched falls through to navigate.
								if (ResourceLoader.matches(result, "chat_6")) {
									if (!MainCanvas.gameSession.isActive()) {
										MainCanvas.gameSession.select(MainCanvas.getSelectedTagCount());
									}
									break;
								}
								if (ResourceLoader.matches(result, "menu_main")) {
									this.showMainMenuAndExit();
									break;
								}
								this.navigate(this.chatForm, result);
								break;
							}
						}
					} else if (form == null) {
						MessageSender.close(null);
						Encoder.select(Encoder.items[((ChatForm) null).getSelectedIndex()]);
						Encoder.get(1).apply(Encoder.current());
					} else if (form == null) {
						ClientState.selectMenu(act);
					} else if (form == this.browserForm) {
						this.handleBrowserForm();
					} else if (form == this.channelScreen) {
						MessageSender.close(this.channelScreen);
						MainCanvas.browserLauncher.reset();
						// The selected key is split on '~'. A single part is a command plus an
						// optional argument after the first space; for example "open a b" gives
						// "open" and "a b". With several parts, the fields are dialog, result,
						// optional content and optional extra. If the dialog has a space, the word
						// before it replaces text; otherwise text keeps the whole key.
						String text = this.channelScreen.getSelectedKey();
						if (text != null) {
							final String[] split = ResourceLoader.split(text, '~');
							if (split.length == 1) {
								String argument = null;
								int pos = text.indexOf(' ');
								if (pos > 0) {
									argument = text.substring(pos + 1);
									text = text.substring(0, pos);
								}
								MainCanvas.browserLauncher.open(text, new String[]{argument});
							} else {
								String dialog = split[0];
								String resultStr = split[1];
								String content = null;
								if (split.length > 2) {
									content = split[2];
								}
								String extra = null;
								if (split.length > 3) {
									extra = split[3];
								}
								int pos = dialog.indexOf(' ');
								if (pos > 0) {
									text = dialog.substring(0, pos);
									dialog = dialog.substring(pos + 1);
								}
								// Forms tagged "browser" send the parsed fields to the browser
								// launcher; all others open a MessageSender dialog.
								if (this.channelScreen.hasTag("browser")) {
									MainCanvas.browserLauncher.open(resultStr, content, extra, dialog, text);
								} else {
									MessageSender.openDialog(resultStr, content, extra, dialog, text);
								}
							}
						}
					} else if (form == this.editForm) {
						MessageSender.close(this.editForm);
						final BoardCommand user;
						// The negated code is tried first as a game-session selection. When that
						// yields nothing, the formSwitcher entry at the same index becomes the
						// current item. The switcher is closed in both cases.
						if ((user = MainCanvas.gameSession.select(-act)) != null) {
							if (MainCanvas.chatPanel.isOpen()) {
								this.setCurrentItem(null);
							}
						} else {
							final BoardCommand entry = this.formSwitcher.get(-act);
							this.currentItem = entry;
							this.setCurrentItem((GameObject) entry);
						}
						this.formSwitcher.close();
					} else if (form == this.activeForm) {
						this.handleInputResult(act);
					} else if (form == this.chatLog) {
						MessageSender.close(this.chatLog);
						// The key chooses what the typed text means: with "chat_1" it is parsed as
						// a number to select, with "chat_5" it is a channel to join, and with any
						// other unmatched key it is stored as chatInput.
						result = this.chatLog.getSelectedKey();
						final String cmd = this.chatLog.getInputText();
						if (ResourceLoader.matches(result, "chat_1")) {
							act = ResourceLoader.parseInt(cmd);
							MainCanvas.gameSession.select(act);
						} else if (ResourceLoader.matches(result, "chat_5")) {
							this.joinChannel(cmd);
						} else if (ResourceLoader.matches(result, "chat_6")) {
							if (!MainCanvas.gameSession.isActive()) {
								MainCanvas.gameSession.select(MainCanvas.getSelectedTagCount());
							}
						} else {
							MainCanvas.chatInput = cmd;
						}
					} else if (form == this.editForm2) {
						this.handleEditInput(result);
					} else {
						MessageSender.close(form);
						// Fallback for every other form; it decodes the same integer codes with
						// meanings of its own.
						switch (act = ResourceLoader.parseInt(result)) {
							case 24: {
								this.openPrompt(6, "");
								break;
							}
							case 13: {
								this.openPrompt(11, "");
								break;
							}
							case 153: {
								this.showInfoForm();
								break;
							}
							case 11: {
								// Loads the page for the channel of the session's own user, with
								// the session hidden while loading, and then reselects.
								this.channelState = 1;
								MainCanvas.alertScreen.setSoftKeys(2);
								this.pageCount = MainCanvas.gameSession.getOwnUser().getChannelId();
								MainCanvas.gameSession.setVisible(false);
								MainCanvas.gameSession.load(this.pageCount);
								MainCanvas.gameSession.select(MainCanvas.getSelectedTagCount());
								break;
							}
							case 27: {
								MainCanvas.gameSession.send("2");
								break;
							}
							case 16: {
								this.buildSettingsForm();
								break;
							}
							case 14: {
								MainCanvas.chatPanel.clear();
								MessageSender.show(this.chatForm2);
								break;
							}
							case 10: {
								MainCanvas.chatInputForm.setSelected(0);
								MessageSender.showChild(MainCanvas.chatInputForm, this.chatForm2);
								break;
							}
							case 28: {
								this.showScreenForm(this.chatForm2);
								break;
							}
							case 9:
								this.showItemInfo(this.currentItem);
								break;
							case 29: {
								if (this.currentItem != null) {
									// Builds "OBJ_UACT <commandId> <commandName> <itemId>
									// <value>", with a null input sent as empty. For example,
									// command 7 "use" on item 42 with no input gives "OBJ_UACT 7
									// use 42 " with a trailing space.
									final CommandQueue command = form.getSelectedCommand();
									final String commandId = new StringBuffer().append(command.getId()).toString();
									final String commandName = command.getName();
									String value;
									if ((value = form.getInputText()) == null) {
										value = "";
									}
									this.sendMessage(new StringBuffer("OBJ_UACT ").append(commandId).append(" ")
											.append(commandName).append(" ").append(this.currentItem.getId()).append(" ").append(value).toString());
								}
								break;
							}
							default: {
								if (ResourceLoader.matches(result, "menu_main")) {
									this.showMainMenuAndExit();
									break;
								}
								this.navigate(form, result);
								break;
							}
						}
					}
				}
			} else if (action instanceof HelpPanel) {
				MainCanvas.handleDialogResult(action);
			}
			handled = true;
		} else if (action.isCancelled() && (ClientState.loggedIn || action != this.mainMenu)) {
			if (action == this.mainMenu) {
				this.shutdown();
			} else if (action == this.editForm) {
				this.formSwitcher.close();
			}
			MessageSender.close(action);
			handled = true;
		}
		return handled;
	}

	public final void startThread() {
		// Runs this canvas's run method on a new thread.
		new Thread(this).start();
	}

	/**
	 * running is cleared before anything else. QUIT is sent only while the connection is open,
	 * followed by three 150 ms sleeps with yields, about 450 ms in all, for other threads to run.
	 * Any exception is swallowed, so destroyApp is always reached.
	 */
	public final void shutdown() {
		try {
			this.running = false;
			if (!MainCanvas.connection.isClosed()) {
				this.sendMessage("QUIT :ds");
				Thread.yield();
				NetworkInfo.closeAll();
				for (int i = 0; i < 3; i++) {
					ResourceLoader.sleep(150L);
					Thread.yield();
				}
			}
			if (MainCanvas.browserLauncher != null) {
				MainCanvas.browserLauncher.close();
			}
			this.hintTimer.stop(true);
			this.eventTimer.stop(true);
			this.animTimer.stop(true);
		} catch (Exception exc) {
		}
		MainCanvas.midlet.destroyApp(true);
	}

	public static boolean isDemoBuild() {
		return false;
	}

	public static boolean isDebugBuild() {
		return false;
	}

	public static boolean isTrialBuild() {
		return false;
	}

	/**
	 * Wraps the displayable in processedText, sized to canvasX by canvasY, and keeps this canvas
	 * current so the wrapper is drawn on it. handleCommand gives this wrapper key set 2.
	 */
	public final void showDisplayable(final Displayable displayable) {
		MainCanvas.processedText.setSize(MainCanvas.canvasX, MainCanvas.canvasY);
		MainCanvas.processedText.reset();
		MainCanvas.processedText.setContent(displayable);
		MessageSender.show(MainCanvas.processedText);
		setCurrentScreen(this);
	}

	/**
	 * Reuses and clears the single channelScreen, so every call returns the same instance. Labels
	 * and keys are paired by index, and the second array must be at least as long as the first.
	 */
	public final ChatForm createLoginForm(final String title, final String[] labels, final String[] keys,
			final String url) {
		this.channelScreen.clear();
		this.channelScreen.setTitle(title);
		for (int i = 0; i < labels.length; ++i) {
			this.channelScreen.addItem(labels[i], keys[i]);
		}
		this.channelScreen.finishItems();
		this.channelScreen.setFooter(url);
		MessageSender.show(this.channelScreen);
		return this.channelScreen;
	}

	private ChatForm createDefaultForm() {
		return createTitledForm(null);
	}

	public final ChatForm createForm(final String title) {
		return createTitledForm(title);
	}

	/**
	 * Creates a new form on every call, sized canvasX by canvasY with padding 3 and 2. A null
	 * title falls back to the localized menu title.
	 */
	public static ChatForm createTitledForm(final String title) {
		final ChatForm form = new ChatForm(MainCanvas.formFactory);
		form.setSize(MainCanvas.canvasX, MainCanvas.canvasY);
		form.setPadding(3, 2);
		if (title != null) {
			form.setTitle(title);
		} else {
			form.setTitle(Messages.get(Messages.MENU_TITLE));
		}
		return form;
	}

	/**
	 * A null vector means the session's current selection, and a one-element vector means that
	 * element. Your own user opens the settings form, and another user opens the user view. Every
	 * other case, including an empty or longer vector, or null with nothing selected, is passed to
	 * showList as given.
	 */
	private void showVectorItems(final Vector items) {
		BoardCommand user = null;
		if (items == null) {
			user = (BoardCommand) MainCanvas.gameSession.getSelected();
		} else if (items.size() == 1) {
			user = (BoardCommand) items.firstElement();
		}
		if (user != null) {
			if (user == MainCanvas.gameSession.getOwnUser()) {
				this.buildSettingsForm();
				return;
			}
			MessageSender.showUser(user);
			return;
		}
		MessageSender.showList(items);
	}
}
