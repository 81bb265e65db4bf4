package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;
import unnamed.BrowserForm2;
import unnamed.ConnectionReset;
import unnamed.ErrorInfo;
import unnamed.ErrorText;
import unnamed.Form;
import unnamed.FormItem;
import unnamed.FormScreen;
import unnamed.GameMap;
import unnamed.KeyCodes;
import unnamed.KeypadScreen;
import unnamed.ItemMessage;
import unnamed.Message;
import unnamed.MenuForm;
import unnamed.ObjectRegistry;
import unnamed.Resources2;
import unnamed.Screen2;
import unnamed.ScreenListener;
import unnamed.ScreenManager2;
import unnamed.ServerSession;
import unnamed.SoundPlayer;
import unnamed.Theme;

/**
 * Central canvas that builds and switches the app's menus and forms. Static helpers reach
 * per-instance state through instance, which must be set before they are called.
 */
public final class Display extends Canvas implements ScreenListener,
		Runnable, CommandListener, PublicKeys {

	public static int connectionState;
	private static int mode;
	private int frameCount;
	public static int screenWidth;
	public static int screenHeight;
	private String host;
	private String channelName;
	private String authKey;
	private String appVersion;

	private static String defaultHost;
	public static String clientVersion;
	private boolean connected;

	public static long hashSeedA;
	private static long elapsedTime;
	public static long gameTimeMillis;
	private static long baseTime;

	private static Log midlet;

	public static Display instance;
	private static FakeDisplay display;
	private static Displayable currentScreen;
	public boolean running;

	private static ServerSession logWriter;

	private boolean dirty;
	private Image logoImage;
	private long animDelay = 1500;
	private static ObjectRegistry chatManager;
	private boolean awaitingInput;
	private int errorCode;
	private int itemCount;
	private int ackCount;
	private int cursorIndex2;
	private int itemWidth;
	public int screenState;
	private String[] lastTokens;
	private static Form commandBar;
	public static String appTitle;

	private static ErrorText chatForm;
	public static GameMap gameMap;
	private static KeypadScreen contentView;
	public static int canvasX;
	public static int canvasY;
	public FormScreen mainMenu;
	private FormScreen chatMenu;
	private FormScreen channelMenuItem;
	private static FormScreen aboutScreen;
	private FormScreen contextMenu;
	public FormScreen chatScreen;
	private FormScreen chatItem;
	public static KeyCodes displayListener;
	public static Theme chatView;
	public static SoundPlayer chatDisplay;
	private InputHandler keyHandler;
	private InputHandler endJingle;
	private BrowserForm2 browserForm;
	private Message currentCommand;
	private String lastRoomName;
	private final Vector defaultItems = new Vector();
	private Vector activeItems;
	private int checksum;
	private FormScreen dialogPanel;
	private String roomTitle;
	private String passwordText;
	private String nickPrefix;
	private int loopCount;
	private int promptStep;
	private int cursorColumn;
	private int attempts;
	private boolean channelOpen;
	private static int sharedCounter;

	private void buildSettingsForm() {
		contextMenu = new MenuForm(displayListener);
		contextMenu.setSize(canvasX, canvasY);
		contextMenu.setGrid(3, 2);
		contextMenu.setTitle(Strings.get(Strings.MENU_TITLE));
		contextMenu.addOption(Strings.get(Strings.MENU_SUBTITLE), 1, 0);

		int count = ErrorText.count();
		int offset = 0;

		for (int i = 0; i < count; i++) {
			int code = ErrorText.getCode(i);
			String label = ErrorText.getText(i);
			// On Ovi builds, option 1035 is listed under ITEM_NAME instead of ITEM_ALT_NAME.
			// applySettings turns it back, so the two checks must stay in step.
			if (Log.fnIsVersionOvi() && code == 1035
					&& label.equals(Strings.get(Strings.ITEM_ALT_NAME))) {
				label = Strings.get(Strings.ITEM_NAME);
			}
			contextMenu.addOption(label, code, code);
		}

		contextMenu.build();
		contextMenu.setSelected(0);

		ScreenManager2.switchTo(contextMenu);
	}

	private void applySettings() {
		ScreenManager2.enterScreen(contextMenu);

		int selected = contextMenu.getSelectedIndex();
		String text = contextMenu.getSelectedText();
		// Selection 1 means "none": it becomes kind 0 with no text.
		if (selected == 1) {
			selected = 0;
			text = null;
		}
		int kind = chatManager.getCurrentMessage().getKind();
		if (selected == 0 && kind == 0) {
			return;
		}

		String caption = chatManager.getCurrentMessage().getBody();
		// Nothing is re-sent when both the kind and the text are unchanged.
		if (selected == kind && Painter.sameText(text, caption)) {
			return;
		}

		chatManager.getCurrentMessage().setKind(selected);
		String commandText = text;

		if (text != null) {
			// This reverses the Ovi relabel for the command only. The message body keeps the text
			// the user saw.
			if (Log.fnIsVersionOvi() && selected == 1035
					&& text.equals(Strings.get(Strings.ITEM_NAME))) {
				commandText = Strings.get(Strings.ITEM_ALT_NAME);
			}
			chatManager.getCurrentMessage().setBody(text);
		} else {
			// A null choice is sent as empty strings, so the calls below never receive null text.
			text = "";
			commandText = "";
		}

		setCurrentScreen(chatManager.getCurrentMessage());
		applyCommand(selected, null, commandText);
		captureLastCommand();
		setLastCommand(selected, text);
	}

	public static int getItemOffset(Object item) {
		if (instance.screenState == 1 || instance.screenState == 2
				|| instance.screenState == 5 || item == aboutScreen) {
			// Centres the chatView block plus margin in the screen height. With height 320, size
			// 200 and margin 10: (320 - 210) / 2 + 10 = 65.
			return (screenHeight - (chatView.getSize() + Resources2
					.getMargin())) / 2 + Resources2.getMargin();
		}
		return screenHeight / 2;
	}

	private void setCurrentScreen(Message screen) {
		currentCommand = screen;
		// A null screen with an open session shows the channel menu and returns. Without a
		// session, handleReply receives null and uses the default message.
		if (screen == null) {
			currentCommand = chatManager.getDefaultMessage();

			if (chatManager.hasSession()) {
				currentCommand = chatManager.getCurrentMessage();
				channelMenuItem.clear();

				boolean root = currentCommand.isRoot();
				boolean hasCurrent = hasCurrentItems();
				Callback.populate(channelMenuItem, 870, "0", defaultItems, root);
				if (!hasCurrent) {
					channelMenuItem.setDefaultValue(String.valueOf(28));
				}
				activeItems = defaultItems;

				channelMenuItem.layout();
				channelMenuItem.build();

				ScreenManager2.navigateTo(channelMenuItem);
				return;
			}
		}
		handleReply(screen);
	}

	private void clearCurrentScreen(Message screen) {
		// Acts only while the chat menu or the about screen is showing and the given screen is the
		// command currently shown.
		if ((ScreenManager2.getCurrent() != chatMenu && ScreenManager2
				.getCurrent() != aboutScreen) || screen == null
				|| screen != currentCommand) {
			return;
		}
		ScreenManager2.showScreen(ScreenManager2.getCurrent(), false);
		chatManager.setLastCode(getTimeoutLimit());
		currentCommand = null;
	}

	public final void showMainMenu(boolean clearAndReuse) {
		if (clearAndReuse && mainMenu != null) {
			mainMenu.clear();
		} else {
			mainMenu = createItemWithLabel("Galaxy");
			mainMenu.setDismissable(false);
		}

		boolean ingame = awaitingInput || channelOpen;

		if (ingame) {
			mainMenu.addItem(Strings.get(Strings.ITEM_PLAY), 3);
			if (Settings.isRemembered()) {
				FormItem logoutItem = mainMenu.addItem(
						Strings.get(Strings.ITEM_LOGOUT), 14);
				if (Settings.savedName.length() > 0) {
					logoutItem.setIcon(ConnectionReset.getIcon(
							ConnectionReset.ICON_DEFAULT, false, false));
				}
			}
		} else {
			// A saved login needs a non-zero port and a token longer than 3 characters.
			boolean hasSaved = Settings.savedPort != 0
					&& Settings.savedToken.length() > 3;
			if (hasSaved) {
				FormItem resumeItem = mainMenu.addItem(
						Strings.get(Strings.ITEM_RESUME), 1);
				if (Settings.savedName.length() > 0) {
					resumeItem.setIcon(ConnectionReset.getIcon(
							ConnectionReset.ICON_DEFAULT, false, false));
				}
			}
			mainMenu.addItem(Strings.get(Strings.ITEM_SETTINGS), 2);
		}

		mainMenu.addItem(Strings.get(Strings.ITEM_HELP), 8);

		String currentVersion = "122";
		// The news item appears only when mode is greater than the value parsed from "122".
		if (Display.mode > Painter.parseVersion(currentVersion)) {
			FormItem newsItem = mainMenu.addItem(
					Strings.get(Strings.ITEM_NEWS), 5);
			newsItem.setIcon(ConnectionReset.getIcon(ConnectionReset.ICON_ALERT,
					false, false));
		}

		mainMenu.addItem(Strings.get(Strings.ITEM_EXIT), 11);
		mainMenu.addItem(Strings.get(Strings.ITEM_PROFILE), 4);
		// Ovi builds hide the support and about entries.
		if (!Log.fnIsVersionOvi()) {
			mainMenu.addItem(Strings.get(Strings.ITEM_SUPPORT), 10);
		}
		if (!Log.fnIsVersionOvi()) {
			mainMenu.addItem(Strings.get(Strings.ITEM_ABOUT), 12);
		}
		mainMenu.addItem(Strings.get(Strings.ITEM_CHAT), 13);
		mainMenu.build();
	}

	private void resetToMenu() {
		screenState = 3;
		showMainMenu(false);
		ScreenManager2.navigateTo(mainMenu);
		elapsedTime = 1035;
	}

	/**
	 * Idle only when none of the existing screens reports busy. A screen that is null counts as
	 * idle.
	 */
	public final boolean isIdle() {
		if (chatScreen != null && chatScreen.isBusy()) {
			return false;
		}
		if (contextMenu != null && contextMenu.isBusy()) {
			return false;
		}
		if (chatForm != null && chatForm.isBusy()) {
			return false;
		}
		if (browserForm != null && browserForm.isBusy()) {
			return false;
		}
		if (contentView != null && contentView.isBusy()) {
			return false;
		}
		return true;
	}

	private void buildChatForm() {
		// When chat is disabled, chatItem keeps its previous contents and no navigation happens.
		if (!Settings.enabled) {
			return;
		}

		chatItem.clear();
		String text = chatDisplay.getText();
		chatItem.setTitle(text);

		if (text != null) {
			int index = chatDisplay.getIndex();
			boolean found = chatManager.findMessage(index) != null;

			if (found) {
				String title = chatManager.getCurrentMessage().getTitle();
				String copy = text;
				// The "from" row appears only when the sender text differs from the current
				// message title.
				if (!Painter.sameText(text, title)) {
					FormItem item = chatItem.addTaggedItem(
							Strings.get(Strings.CHAT_FROM), "chat_5");
					item.setTag(text);
				}
			}
			if (found) {
				FormItem item = chatItem.addTaggedItem(
						Strings.get(Strings.CHAT_ID), "chat_1");
				item.setTag(String.valueOf(index));
			}
		}

		FormItem item2 = chatItem.addTaggedItem(Strings.get(Strings.CHAT_TEXT),
				"chat_2");
		item2.setTag(chatDisplay.getLabel());
		if (text != null) {
			FormItem item3 = chatItem.addTaggedItem(
					Strings.get(Strings.CHAT_NAME), "chat_3");
			item3.setTag(text);
		}
		// appTitle must not be null here.
		if (appTitle.length() > 0) {
			FormItem item4 = chatItem.addTaggedItem(
					Strings.get(Strings.CHAT_CLEAR), "chat_4");
			item4.setTag("");
		}
		if (!chatDisplay.isEnabled()) {
			chatItem.addTaggedItem(Strings.get(Strings.CHAT_OFFLINE), "chat_6");
		}

		chatItem.build();
		ScreenManager2.navigateTo(chatItem);
	}

	private void showRegistrationForm() {
		if (!Settings.isRemembered()) {
			loadProfile(null);
		} else {
			setConnected(false);
		}
	}

	private void setConnected(boolean usePassword) {
		dialogPanel.clear();
		// The password is prefilled only on request.
		String password = usePassword ? passwordText : null;
		Settings.fillForm(dialogPanel, password);
		dialogPanel.build();
		ScreenManager2.setScreen(dialogPanel, mainMenu);
	}

	public static int getTimeoutLimit() {
		return Painter.parseVersion(instance.nickPrefix);
	}

	public static String getBuildId() {
		return instance.passwordText;
	}

	private void loadProfile(String name) {
		ScreenManager2.showScreen(dialogPanel, false);

		// Precedence runs from form input to the saved list to the single saved fields.
		if (name != null) {
			roomTitle = dialogPanel.getSelectedText();
			passwordText = dialogPanel.getPassword();
			String existing = Settings.lookupSetting(roomTitle, passwordText);
			if (existing != null) {
				// Without a stored match, nickPrefix keeps its earlier value.
				nickPrefix = existing;
			}
		} else if (Settings.savedCount() > 0) {
			roomTitle = Settings.getSavedHost();
			passwordText = Settings.getSavedToken();
			nickPrefix = Settings.getSavedName();
		} else {
			roomTitle = Settings.savedHost;
			passwordText = Settings.savedToken;
			nickPrefix = String.valueOf(Settings.savedPort);
		}

		// Settings are saved before connecting, so the chosen values persist even if the
		// connection fails.
		Settings.savedPort = Painter.parseVersion(nickPrefix);
		Settings.savedToken = passwordText;
		Settings.saveSettings(false, false);
		quitApp2();
	}

	public final void quitApp2() {
		boolean connected;
		// The writer level is raised only after a successful connection.
		if (connected = tryConnect(null)) {
			logWriter.setLevel(2);
		}
	}

	public final boolean login(String url) {
		return tryOpenUrl(url, false);
	}

	/**
	 * Returns true whenever platformRequest does not throw, even if it returned false. The app
	 * quits only when platformRequest reports that the MIDlet must exit before the request can be
	 * handled.
	 */
	private boolean tryOpenUrl(String url, boolean force) {
		try {
			if (url == null) {
				return false;
			}
			if (!url.startsWith("http")) {
				url = new StringBuffer("http://").append(url).toString();
			}
			boolean result = midlet.platformRequest(url);
			boolean opened = result;
			if (opened) {
				quitApp();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void handleReply(Message screen) {
		if (screen == null) {
			screen = chatManager.getDefaultMessage();
			currentCommand = screen;
		}

		chatMenu.clear();

		if (screen.getType() == 1) {
			boolean hasParent = hasCurrentItems();
			boolean root = currentCommand.isRoot();
			Callback.populate(chatMenu, 858, "0", defaultItems, root);
			if (!hasParent) {
				chatMenu.setDefaultValue(String.valueOf(28));
			}
			if (currentCommand != null) {
				chatMenu.addLabel("%s", currentCommand.getTitle());
			}
			int count = chatMenu.getCount();
			// When the type is 1, currentCommand must be an ErrorInfo, or this cast throws
			// ClassCastException.
			boolean isError = ((ErrorInfo) currentCommand).getLevel() == 2;
			int priority = chatManager.getCurrentMessage().getLevel();
			// Each added item takes the next lower index, counting down from the count taken
			// before. With count 5, the items get indices 4, 3, 2 and so on.
			if (priority >= 4) {
				if (isError) {
					FormItem item = chatMenu.addItem(
							Strings.get(Strings.ACCEPT_ITEM), 6);
					item.setIndex(--count);
				} else {
					FormItem item = chatMenu.addItem(
							Strings.get(Strings.DECLINE_ITEM), 7);
					item.setIndex(--count);
				}
			}
			if (isError && priority >= 3) {
				FormItem item = chatMenu.addItem(
						Strings.get(Strings.OPTION_A), 3);
				item.setIndex(--count);
				item = chatMenu.addItem(Strings.get(Strings.OPTION_B), 4);
				item.setIndex(--count);
				item = chatMenu.addItem(Strings.get(Strings.OPTION_C), 5);
				item.setIndex(--count);
			}
			activeItems = defaultItems;
		} else {
			activeItems = ((ItemMessage) screen).fillItems(chatMenu);
			chatMenu.getCount();
			int cursor = 0;
		}

		if (chatMenu.getSize() > 0) {
			chatMenu.layout();
			chatMenu.build();
			ScreenManager2.navigateTo(chatMenu);
		}
	}

	private void clearCurrentScreenMenu(Message screen) {
		// Starts an empty input for the current message of an open session or for a non-ErrorInfo
		// screen. Otherwise it starts a reply prefixed with the screen title.
		if ((screen == chatManager.getCurrentMessage() && chatManager
				.hasSession()) || !(screen instanceof ErrorInfo)) {
			int code = 5;
			startInput(code, "");
		} else {
			String text = "";
			if (screen != null) {
				text = screen.getTitle();
			}
			sendLine(text);
		}
	}

	private void sendLine(String text) {
		// The line always ends in a comma, so the branch below always runs. For "Bob",
		// lastRoomName becomes "Bob," and the message becomes "Bob, ". A null text appends "null".
		String line = new StringBuffer().append(text).append(",").toString();
		String message = line;
		if (line.length() > 0) {
			message = new StringBuffer().append(line).append(" ").toString();
			lastRoomName = line;
		}
		int code = 5;
		openInputBox(code, null, message);
	}

	private void addItemToList(FormScreen screen) {
		ErrorInfo info = chatManager.getErrorInfo();
		if (info == null) {
			return;
		}

		String tag = screen.getSelectedText();
		FormScreen form = createItemWithLabel(tag);
		form.setParent((Screen2) screen);
		form.setModal(false);

		Vector filtered = info.fillItems(form);
		activeItems = filtered;

		// A form with no items is never shown, but activeItems has already been replaced.
		if (form.isComplete()) {
			return;
		}

		form.layout();
		form.build();
		ScreenManager2.navigateTo(form);
	}

	private static boolean hasCurrentItems() {
		ErrorInfo info = chatManager.getErrorInfo();
		if (info == null) {
			return false;
		}

		// This throwaway form only tests whether the error info yields any items. It is never
		// shown.
		FormScreen form = new FormScreen(displayListener);
		info.fillItems(form);

		return !form.isComplete();
	}

	private void showIntro() {
		String text = String.valueOf(153);
		String label = text;
		int code = 870;

		String copy = text;
		String tag;
		// The tag gets a leading "#" unless it already has one: "153" becomes "#153".
		if (text.startsWith("#")) {
			tag = copy;
		} else {
			tag = new StringBuffer().append("#").append(copy).toString();
		}

		tag = Callback.buildKey(tag, defaultItems);
		FormScreen form = createItemWithLabel(tag);

		Callback.populate(form, code, label, defaultItems, false);
		form.layout();
		form.build();

		FormScreen parent = null;
		// In state 1 the form has no parent. Otherwise back-navigation returns to the main menu.
		if (screenState != 1) {
			screenState = 3;
			parent = mainMenu;
		}
		form.setStyle(153);
		form.setParent((Screen2) parent);
		activeItems = defaultItems;
		ScreenManager2.navigateTo(form);
	}

	public static String getConfig(String key) {
		String value = midlet.getAppProperty(key);
		// PartID returns early. Log.PARTNER_ID overrides the descriptor, and the result may be
		// null when neither is set.
		if (key.equals("PartID")) {
			if (Log.PARTNER_ID != null) {
				value = Log.PARTNER_ID;
			}
			return value;
		}
		// A compiled-in port overrides the descriptor value.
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
				// Defaults to port 6667.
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
		// defaultHost must not be null. A host h yields ";h".
		if (defaultHost.length() == 0) {
			return "";
		}
		return new StringBuffer().append(";").append(defaultHost).toString();
	}
}
