/*
 * Drives the client side of a line-based chat protocol: handleServerMessages drains text lines
 * waiting on the static connection store, splits each into fields and dispatches on the command in
 * field 1. Replies go back through sendLine, while dialogs, the channel's user and object model,
 * saved settings and text buffers are updated through static helpers. Each line passes up to three
 * stages in order: fixed command names, two switches over numeric codes, then a switch on the
 * connection's state, which moves from registration or login into channel traffic. Much of the
 * session state sits in static fields shared across the class.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;
import unnamed.ChatManager;
import unnamed.Connection;
import unnamed.DrawUtils;
import unnamed.HomeScreen;
import unnamed.MenuItem;
import unnamed.MessageLog;
import unnamed.Navigator;
import unnamed.OptionsStore;
import unnamed.RatingData;
import unnamed.Rect;
import unnamed.Screen3;
import unnamed.ScrollBar2;
import unnamed.SelectedUser;
import unnamed.TextUtil;
import unnamed.UrlUtil;

/**
 * A Canvas that is also a screen, a Runnable and a command listener; its fields hold the session,
 * channel and display state that the server reader below reads and changes.
 */
public final class ChatCanvas2
        extends Canvas
        implements Screen3, Runnable, CommandListener, PublicKeys {

	public static int flags;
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
	private static Platform midlet;
	public static ChatCanvas2 instance;
	private static FakeDisplay display;
	private static Displayable currentScreen;
	public boolean isVisible;
	private long gcInterval = 3000L;
	private long deadline;
	private String clockText;
	/**
	 * Shared incoming line queue and session state; handleServerMessages takes lines from it and
	 * reads and sets its auth-pending flag and its numeric state.
	 */
	private static OptionsStore connection;
	public static boolean awayFlag;
	private int frameRequests;
	private int frameCount2;
	private Image splashImage;
	private long frameStart;
	private long flashDelay = 1500L;
	private static ChatManager chatManager;
	/**
	 * When set, the next 353 reply clears earlier state once and resets this flag.
	 */
	private boolean awaitingNames;
	private boolean hasSelection;
	/**
	 * Item id applied to the current user on the next 332 reply when echo is enabled; 0 means
	 * nothing is pending, and it is zeroed once applied.
	 */
	private int currentItemId;
	private String currentItemText;
	/**
	 * True until the next 332 reply; while set, that reply also shows the pending item and
	 * announces the current user.
	 */
	private boolean channelJoinPending;
	private int unreadCount;
	private int menuIndex;
	private int lastJoinIndex;
	private int cursorIndex;
	/**
	 * A value of 3 makes the 850 alert return to exitItem instead of the back item.
	 */
	public int screenState;
	/**
	 * Raw text of the line being handled; menuLabels holds its split fields, with index 0 the
	 * source or prefix, 1 the command, and 2 and 3 the arguments.
	 */
	private String currentLine;
	private String[] menuLabels;
	private static String currentTitle;
	private static HomeScreen homeScreen;
	public static String appTag;
	public static ScrollBar2 soundPlayer;
	private static Rect alertManager;
	public MenuItem exitItem;
	private MenuItem chatList;
	private MenuItem bottomPanel;
	private static MenuItem activeScreen;
	public MenuItem activeBuffer;
	private MessageLog channelListView;
	public static Connection audioManager;
	private boolean isItemListEnabled;
	private LifecycleHandler chatBuffer;
	private int selectedIndex = -1;
	private int timeoutMs = 60000;
	/**
	 * List state handed to Command2 for the 858 and 870 reply families; the same Vector is reused
	 * on every call.
	 */
	private final Vector channelUsers = new Vector();
	private int checksum;
	private int checksumSeed;
	private int abortCounter;
	/**
	 * Starts at 1 and is replaced by the second token of the HAAAPSI line when one is present.
	 */
	private int checksumInterval = 1;
	private int maxPages;
	private boolean autoSave;
	private int chatMode = 0;
	private String lastPassword;
	/**
	 * Passed to Audio.setTarget when a 451 reply arrives.
	 */
	private String lastCommandTarget;
	private int errorCount;
	/**
	 * History request target, sent on the user's own JOIN unless it is "0" or the saved user id,
	 * then set to null so later joins do not repeat the request.
	 */
	private String historyChannel;
	private String historyNick;
	private boolean isSending;
	/**
	 * Counts lines handled in the current call; reset to 0 at the start of each call and compared
	 * with maxLinesPerCall.
	 */
	private int linesHandled;
	/**
	 * Per-call line cap: with the default 10, the loop stops after the tenth line and leaves the
	 * rest queued for the next call. Zero or less removes the cap.
	 */
	private int maxLinesPerCall = 10;
	private int lastAction;
	private String currentMessage;
	/**
	 * Counts the user's own JOIN lines; only the first one stores the nick in Audio and saves it.
	 */
	private int eventCount;

	/**
	 * Handles queued server lines for one call and returns false on every path. An empty queue
	 * returns at once. A connection that is not ready is closed, defaults are restored, a failure
	 * message and status -102 are shown, and this canvas is shown again. Otherwise lines are taken
	 * while the queue is not empty and hasNext holds, and each one runs through the labelled
	 * block, where break handled ends that line's processing.
	 */
	private boolean handleServerMessages() {
		if (connection.isEmpty()) {
			return false;
		}

		if (!connection.isReady()) {
			closeConnection();
			restoreDefaults();
			Navigator.showMessage(TextResources.get(TextResources.CONNECTION_FAILED), exitItem, false);
			Navigator.showStatusCode(-102);
			showScreen(instance);
			return false;
		}

		int processedCount = 0;
		linesHandled = 0;

		while (!connection.isEmpty() && connection.hasNext()) {
			currentLine = connection.nextLine();
			// Field 1 is read at once, so splitFields must give at least two entries; fields 2 and
			// 3 may be null, as several handlers check.
			menuLabels = OptionsStore.splitFields(currentLine);

			String[] parts = menuLabels;
			String command = parts[1];

			// password lines are not written to the log
			Platform.sout(new StringBuffer("srv: ")
					.append(StringUtils.matches(command, "PASS") ? "PASS ***" : currentLine).toString());

			handled: {
				// while authentication is pending, only the HAAAPSI line is accepted
				if (connection.isAuthPending()) {
					if (!StringUtils.matches(command, "HAAAPSI")) {
						break handled;
					}

					// Token 0 becomes currentTitle, and the pending flag is cleared before
					// computeHash and IDENT, so later lines take the normal paths. This line is
					// not ended with break handled: no command check below matches it, so it
					// reaches the connection state switch, where state 1 or 2 also sends
					// registration or login.
					String[] tokens = StringUtils.splitTokens(parts[2]);
					currentTitle = tokens[0];
					connection.setAuthPending(false);
					computeHash();

					// A second token such as "5" sets checksumInterval to 5; a single token keeps
					// the old value.
					if (tokens.length > 1) {
						checksumInterval = StringUtils.parseInt(tokens[1]);
					}

					// IDENT command
					sendLine(new StringBuffer(":").append(TextResources.getLocale()).append(" IDENT").append(" 122").append(" ").append(buildNumber).append(" ").append(accountName).append(" ").append("0").append(" ").append("1").append(" :").append(channelName).toString());
				}

				// The stored index is one above the sent value, so "4" gives menuIndex 5.
				if (StringUtils.matches(command, "P")) {
					menuIndex = StringUtils.parseInt(parts[2]) + 1;
				} else if (StringUtils.matches(command, "DOMAINS")) {
					OptionsStore.setDomains(parts[2]);
				} else if (StringUtils.matches(command, "PING")) {
					sendLine("PONG");
				} else if (StringUtils.matches(command, "EVENT")) {
					applyItemUpdate(parts);
				} else if (StringUtils.matches(command, "LBS")) {
					// The resolved location text is sent back as a whole line.
					sendLine(LocationUtil.resolve(parts[2]));
				} else if (StringUtils.matches(command, "WEATHER")) {
					// Weather lines are dropped unless the weather option is on.
					if (Audio.weatherOn) {
						chatManager.setWeather(parts[2]);
					}
				} else if (StringUtils.matches(command, "FIREWORKS")) {
					DrawUtils.playFireworks();
				} else if (StringUtils.matches(command, "SET_FOCUS")) {
					chatManager.setFocus(parts[2]);
				} else if (StringUtils.matches(command, "CURRENT_VERSION")) {
					ChatCanvas2.mode = StringUtils.parseInt(parts[2]);
				} else if (StringUtils.matches(command, "GET_OBJ_VIEW_URL")) {
					UrlUtil.openViewUrl(parts[2]);
				} else if (StringUtils.matches(command, "MTS_PROXY_INFO_SCRIPT")) {
					// Only the first token is used as the proxy; isSending is set afterwards.
					String[] tokens = StringUtils.splitTokens(parts[2]);
					UrlUtil.setProxy(tokens[0], 1);
					isSending = true;
				} else {
					// Any other command that starts with a digit is tried as a numeric reply; all
					// other commands go straight to the state switch.
					if (Character.isDigit(command.charAt(0))) {
						// numeric replies; a line that fails to parse falls through to the state handling
						try {
							int code = StringUtils.parseInt(command);
							boolean isError = true;

							// First switch, failure codes. Most close open dialogs, show a dialog
							// or message and then the status code. 421 only counts as an error.
							// 950 instead tears the connection down as the not-ready path does,
							// but shows the server's text. Codes not listed clear isError and go
							// on to the next switch.
							switch (code) {
								case 403:
									Navigator.closeDialogs();
									Navigator.setNotice(parts[0]);
									Navigator.showStatusCode(code);
									break;
								case 421:
									break;
								case 432:
								case 451:
								case 452:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], parts[3], exitItem);
									if (code == 451) {
										Audio.setTarget(lastCommandTarget);
									}
									Navigator.showStatusCode(code);
									break;
								case 433:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], TextResources.get(TextResources.NICK_IN_USE), exitItem);
									Navigator.showStatusCode(code);
									break;
								case 471:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], TextResources.get(TextResources.CHANNEL_FULL), Navigator.getBackItem());
									Navigator.showStatusCode(code);
									break;
								case 473:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], TextResources.get(TextResources.INVITE_ONLY), Navigator.getBackItem());
									Navigator.showStatusCode(code);
									break;
								case 474:
									Navigator.closeDialogs();
									// Unlike its neighbours, 474 keeps the menus open and appends
									// parts[3] after the banned text.
									Navigator.showDialog(parts[0],
											new StringBuffer().append(TextResources.get(TextResources.BANNED))
													.append(" ").append(parts[3]).toString(),
											Navigator.getBackItem());
									Navigator.showStatusCode(code);
									break;
								case 475:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], TextResources.get(TextResources.BAD_CHANNEL_KEY), Navigator.getBackItem());
									Navigator.showStatusCode(code);
									break;
								case 601:
									Navigator.closeDialogs();
									Navigator.clearMenus();
									Navigator.showDialog(parts[0], TextResources.get(TextResources.ACCESS_DENIED), Navigator.getBackItem());
									Navigator.showStatusCode(code);
									break;
								case 950:
									closeConnection();
									restoreDefaults();
									Navigator.showMessage(parts[3], exitItem, true);
									Navigator.showStatusCode(code);
									break;
								default:
									isError = false;
									break;
							}

							// A failure code ends the line and turns autoSave off.
							if (isError) {
								autoSave = false;
								break handled;
							}

							boolean isHandled = true;

							// Second switch, informational codes. A code not listed here leaves
							// isHandled false, so the line goes on to the state switch.
							switch (code) {
								case 332: {
									// The setter comes from the source field or, failing that,
									// from the user whose id is in parts[2]. A null topic becomes
									// empty before trimming, and the message names the setter only
									// when one was found.
									String setter = parts[0];
									if (setter == null) {
										RatingData entry = chatManager.findById(StringUtils.parseInt(parts[2]));
										if (entry != null) {
											setter = entry.getNick();
										}
									}

									String topic = parts[3];
									if (topic == null) {
										topic = "";
									}
									topic = topic.trim();

									String message;
									if (setter != null) {
										message = new StringBuffer().append(TextResources.get(TextResources.TOPIC))
												.append(" \"").append(topic).append("\" ")
												.append(TextResources.get(TextResources.TOPIC_SET_BY)).append(" ")
												.append(setter).toString();
									} else {
										message = new StringBuffer().append(TextResources.get(TextResources.TOPIC))
												.append(": ").append(topic).toString();
									}
									addSystemMessage(message, DrawUtils.TYPE_SERVER);

									// The pending flag is read and cleared first, so the
									// announcement happens only on the first 332 after the flag
									// was set. The item is copied to the current user and recorded
									// in lastAction and currentMessage. currentItemId is zeroed
									// only when a current user exists; without one the item stays
									// pending.
									boolean wasPending = channelJoinPending;
									channelJoinPending = false;

									if (Audio.echoEnabled && currentItemId != 0) {
										if (wasPending) {
											showOwnItem(currentItemId, null, currentItemText);
										}
										RatingData current = chatManager.getCurrent();
										if (current != null) {
											current.setId(currentItemId);
											current.setText(currentItemText);
											if (wasPending) {
												announceUser(current);
											}
											lastAction = currentItemId;
											currentMessage = currentItemText;
											currentItemId = 0;
										}
									}
									break;
								}
								case 353:
									// Only the first 353 after awaitingNames is set clears earlier
									// state; later ones skip the clear.
									if (awaitingNames) {
										clearState();
										awaitingNames = false;
									}
									chatManager.setChannel(parts[2]);
									audioManager.setChannelName(chatManager.getName());
									applyChannelConfig(parts[3]);
									break;
								case 366:
									// Moving to state 6 before onNamesComplete makes the state
									// switch treat lines from the next one on as channel traffic.
									connection.setState(6);
									onNamesComplete();
									break;
								case 850:
									// The alert appears only while hasSelection is set. It returns
									// to exitItem when screenState is 3 and to the back item
									// otherwise, and the wait state is reset to 0.
									if (hasSelection) {
										Object target = Navigator.getBackItem();
										if (screenState == 3) {
											target = exitItem;
										}
										Navigator.showAlert(parts[0], parts[3], target, false);
										setWaitState(0);
									}
									break;
								case 852:
									activeScreen.updateItem(parts[3], parts[2]);
									break;
								case 853:
									activeScreen.clearItems();
									break;
								case 858:
								case 870:
									// The 858 and 870 families share channelUsers: 859 and 871 add
									// list lines under their family code, and 874 and 875 end
									// those lists.
									Command2.processNumeric(code, parts, channelUsers);
									break;
								case 859:
									Command2.processList(858, parts[2], channelUsers);
									break;
								case 860:
									chatManager.setNotice(parts[2]);
									break;
								case 863:
									updateItem(parts[2], parts[3]);
									break;
								case 864:
									chatManager.applyMode(parts[2]);
									break;
								case 866:
									chatManager.setLimit(parts[2]);
									break;
								case 869:
									if (Audio.extrasEnabled) {
										chatManager.applyExtras(parts[2]);
									}
									break;
								case 871:
									Command2.processList(870, parts[2], channelUsers);
									break;
								case 874:
									Command2.processEnd(858, channelUsers);
									break;
								case 875:
									Command2.processEnd(870, channelUsers);
									break;
								case 880:
									chatManager.setKey(parts[2]);
									break;
								case 881:
									isItemListEnabled = true;
									break;
								case 882:
									// 882, 885 and 886 each append parts[2] to one of three text
									// buffers, with a single space between pieces, so "a" then "b"
									// gives "a b". 883 copies the buffers to Audio, takes the
									// first character of parts[3] as the flag or '\0' when it is
									// missing or empty, applies and saves the texts, then calls
									// TextUtil.clear. 884 re-applies the saved copies.
									if (TextUtil.firstPart.length() > 0) {
										TextUtil.firstPart.append(' ');
									}
									TextUtil.firstPart.append(parts[2]);
									break;
								case 883:
									Audio.firstText = TextUtil.firstPart.toString();
									Audio.secondText = TextUtil.secondPart.toString();
									Audio.thirdText = TextUtil.thirdPart.toString();
									Audio.textId = parts[2];
									if (parts[3] != null && parts[3].length() > 0) {
										Audio.textFlag = parts[3].charAt(0);
									} else {
										Audio.textFlag = '\0';
									}
									TextUtil.apply(Audio.firstText, Audio.secondText, Audio.thirdText, Audio.textFlag);
									Audio.saveTexts();
									TextUtil.clear();
									break;
								case 884:
									TextUtil.apply(Audio.firstText, Audio.secondText, Audio.thirdText, Audio.textFlag);
									break;
								case 885:
									if (TextUtil.secondPart.length() > 0) {
										TextUtil.secondPart.append(' ');
									}
									TextUtil.secondPart.append(parts[2]);
									break;
								case 886:
									if (TextUtil.thirdPart.length() > 0) {
										TextUtil.thirdPart.append(' ');
									}
									TextUtil.thirdPart.append(parts[2]);
									break;
								case 887:
									Audio.applyNotice(parts[3]);
									break;
								case 888: {
									// Fields 0 and 1 are joined with a space to form the name, and
									// missing fields 2 and 3 become -1, so fields a, b, 5 give ("a
									// b", 5, -1).
									String[] fields = StringUtils.splitList(parts[2]);
									int first = fields.length < 3 ? -1 : StringUtils.parseInt(fields[2]);
									int second = fields.length < 4 ? -1 : StringUtils.parseInt(fields[3]);
									Audio.setBounds(new StringBuffer().append(fields[0])
											.append(" ").append(fields[1]).toString(),
											first, second);
									break;
								}
								case 889:
									// A null argument gives (-1, -1); otherwise missing fields
									// become -1, so a single field 7 gives (7, -1).
									if (parts[2] != null) {
										String[] fields = StringUtils.splitList(parts[2]);
										Audio.setSize(fields.length <= 0 ? -1 : StringUtils.parseInt(fields[0]),
												fields.length < 2 ? -1 : StringUtils.parseInt(fields[1]));
										break;
									}
									Audio.setSize(-1, -1);
									break;
								case 999:
									handleShutdown(null);
									break;
								default:
									isHandled = false;
									break;
							}

							if (isHandled) {
								break handled;
							}
						} catch (Exception e) {
						}
					}

					// Lines not ended above reach this switch on the connection state. State 1
					// sends a REGISTER line built by RegistrationCodec, pauses and moves to 4.
					// State 2 sends the login and moves to 4. State 3 reports error 10 for each
					// line. State 4 waits for a REGISTER reply, stores it, logs in and moves to 5.
					// State 6, set by the 366 reply, handles channel commands. Any other state, 5
					// included, ignores the line.
					switch (connection.getState()) {
						case 1: {
							String registration = RegistrationCodec.encode(getRegistrationInfo(null), ChatCanvas2.appVersion2);
							sendLine(new StringBuffer("REGISTER ").append(registration).toString());
							paused = true;
							connection.setState(4);
							break;
						}
						case 2:
							sendLogin();
							connection.setState(4);
							break;
						case 3:
							reportError(10, "");
							break;
						case 4:
							if (StringUtils.matches(command, "REGISTER")) {
								storeRegistration(parts[2]);
								sendLogin();
								connection.setState(5);
							}
							break;
						case 6:
							if (StringUtils.matches(command, "PRIVMSG")) {
								// With more than one token, token 0 is the sender's id: a known
								// sender is marked active and supplies the nick and user id, while
								// an unknown one hides the message. A source of adv or srv forces
								// the message to show with that type, any other source is parsed
								// as the type, and no source keeps -1.
								String[] tokens = StringUtils.splitTokens(parts[2]);
								String nick = null;
								boolean show = true;
								int userId = -1;
								if (tokens.length > 1) {
									RatingData sender = chatManager.findById(StringUtils.parseInt(tokens[0]));
									if (sender != null) {
										chatManager.markActive(sender);
										nick = sender.getNick();
										userId = sender.getUserId();
									} else {
										show = false;
									}
								}

								int type = -1;
								if (parts[0] != null) {
									if (StringUtils.matches(parts[0], "adv")) {
										type = DrawUtils.TYPE_ADVERT;
										show = true;
									} else if (StringUtils.matches(parts[0], "srv")) {
										type = DrawUtils.TYPE_SERVER;
										show = true;
									} else {
										type = StringUtils.parseInt(parts[0]);
									}
								}

								if (show) {
									addChatMessage(nick, userId, formatMessage(parts[3], false), type);
								}
							} else if (StringUtils.matches(command, "PART")) {
								// The notice text is picked by adding the user's message variant
								// to the PART_MESSAGES key. When presence is not shown in chat,
								// showPresence is used instead. The user is then logged with code
								// 2 and taken off the roster.
								RatingData user = chatManager.removeUser(parts[2]);
								if (user != null) {
									String notice = new StringBuffer("** ")
											.append(user.getNick()).append(" ")
											.append(TextResources.get(TextResources.PART_MESSAGES + user.getMessageVariant())).toString();
									if (!Audio.showPresenceInChat) {
										showPresence(user.getNick(), false);
									} else {
										addMessageByType(notice, 3, -1);
									}
									channelListView.logPresence(user, 2);
									removeFromRoster(user);
								}
							} else if (StringUtils.matches(command, "JOIN")) {
								RatingData user = chatManager.addUser(parts[2]);
								// Joins by other users get a notice picked from JOIN_MESSAGES the
								// same way as parts; the user's own join, recognised as the
								// current user, takes the branch below.
								if (user != chatManager.getCurrent()) {
									String notice = new StringBuffer("** ")
											.append(user.getNick()).append(" ")
											.append(TextResources.get(TextResources.JOIN_MESSAGES + user.getMessageVariant())).toString();
									if (!Audio.showPresenceInChat) {
										showPresence(user.getNick(), true);
									} else {
										addMessageByType(notice, 3, -1);
									}
								} else {
									// own join: ask for the history once, unless it belongs to this user
									if (historyChannel != null && Audio.savedUserId != 0) {
										if (!StringUtils.matches(historyChannel, "0")
												&& !StringUtils.matches(historyChannel, String.valueOf(Audio.savedUserId))) {
											sendLine(new StringBuffer("HISTORY ")
													.append(historyChannel).append(" ")
													.append(historyNick).toString());
											historyChannel = null;
										}
									}
									if (eventCount == 0) {
										Audio.nickName = user.getNick();
										Audio.save();
									}
									eventCount++;
								}
								// Every join, own or not, is logged with code 1 and resets
								// lastJoinIndex.
								channelListView.logPresence(user, 1);
								lastJoinIndex = 0;
							} else if (StringUtils.matches(command, "REMOVE")) {
								chatManager.removeEntry(parts[2]);
							} else if (StringUtils.matches(command, "OP")) {
								setUserRole(parts[2], 3);
							} else if (StringUtils.matches(command, "DEOP")) {
								setUserRole(parts[2], 2);
							} else if (StringUtils.matches(command, "FOUNDER")) {
								setUserRole(parts[2], 4);
							} else if (StringUtils.matches(command, "NICK")) {
								RatingData user = chatManager.renameUser(parts[2]);
								// The saved nick changes only when the renamed user is this
								// client's own user.
								if (user != null && user.getUserId() == getMyUserId()) {
									Audio.nickName = user.getNick();
									Audio.save();
								}
							} else if (StringUtils.matches(command, "PASS")) {
								// The new password is kept in Audio and lastPassword and saved;
								// the log line above masked it.
								String password = parts[2];
								Audio.password = password;
								lastPassword = password;
								Audio.save();
							} else if (StringUtils.matches(command, "SLEEP")) {
								int id = Integer.parseInt(parts[2]);
								RatingData user = chatManager.findById(id);
								if (user != null) {
									// A sleeping user is logged and taken off the roster as on a
									// part, and awayFlag is set.
									chatManager.putToSleep(user);
									awayFlag = true;
									channelListView.logPresence(user, 2);
									removeFromRoster(user);
								}
							} else if (StringUtils.matches(command, "ACTION")) {
								String[] tokens = StringUtils.splitTokens(parts[2]);
								int type = -1;
								String source = parts[0];
								if (source != null) {
									if (source.startsWith("adv")) {
										type = DrawUtils.TYPE_ADVERT;
									} else if (source.startsWith("srv")) {
										type = DrawUtils.TYPE_SERVER;
									} else {
										type = StringUtils.parseInt(source);
									}
								}

								RatingData sender;
								// A token 0 of "-1" makes the current user the sender and forces
								// the server type. Here the source is matched with startsWith, not
								// the exact match used for PRIVMSG. The text is shown with a "* "
								// prefix, and its first word is looked up as a nick to log
								// presence code 3.
								if (StringUtils.matches(tokens[0], "-1")) {
									type = DrawUtils.TYPE_SERVER;
									sender = chatManager.getCurrent();
								} else {
									sender = chatManager.findById(StringUtils.parseInt(tokens[0]));
								}
								chatManager.markActive(sender);
								addMessageByType(new StringBuffer("* ").append(parts[3]).toString(), 2, type);

								String[] words = StringUtils.splitTokens(parts[3]);
								RatingData actor = chatManager.findByNick(words[0]);
								if (actor != null) {
									channelListView.logPresence(actor, 3);
								}
							} else if (StringUtils.matches(command, "KICK")
									|| StringUtils.matches(command, "BAN")
									|| StringUtils.matches(command, "PRISON")) {
								handlePunishment(parts);
							} else if (StringUtils.matches(command, "OBJ_ADD")) {
								chatManager.addObject(parts[2], parts[3]);
							} else if (StringUtils.matches(command, "OBJ_DEL")) {
								int objectId = StringUtils.parseInt(parts[2]);
								SelectedUser removed = chatManager.removeObject(objectId);
								// A removed object, when one was found, is passed to selectUser.
								if (removed != null) {
									selectUser(removed);
								}
							} else if (StringUtils.matches(command, "OBJ_POS_SET")) {
								chatManager.setObjectPosition(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_MOVE")) {
								chatManager.moveObject(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_STATUS_SET")) {
								chatManager.setObjectStatus(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_STATUS_ADD")) {
								ChatManager.addObjectStatus(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_OWNER_SET")) {
								chatManager.setObjectOwner(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_SPEED_SET")) {
								chatManager.setObjectSpeed(parts[2]);
							} else if (StringUtils.matches(command, "OBJ_DEL_BY_TYPE")) {
								removeObjectsByType(StringUtils.parseInt(parts[2]));
							} else if (StringUtils.matches(command, "OBJ_MENU_ADD")) {
								ChatManager.addObjectMenu(parts[2], parts[3]);
							} else if (StringUtils.matches(command, "USER_VIEW_SET")) {
								chatManager.setUserView(parts[2]);
							} else if (StringUtils.matches(command, "USER_MENU_ADD")) {
								ChatManager.addUserMenu(parts[2], parts[3]);
							} else if (StringUtils.matches(command, "USER_STATUS_ADD")) {
								RatingData.addStatus(parts[2]);
							}
							break;
						default:
							break;
					}
				}
			}

			// Both counters move only after a line has been taken, including lines skipped while
			// authentication is pending.
			processedCount = 1;
			linesHandled++;
			// at most maxLinesPerCall lines are handled per call when it is positive
			if (maxLinesPerCall > 0 && linesHandled == maxLinesPerCall) {
				break;
			}
		}

		if (processedCount == 1) {
			System.currentTimeMillis();
		}
		return false;
	}
}
