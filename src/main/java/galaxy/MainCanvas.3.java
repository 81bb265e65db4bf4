/*
 * Runs the application's startup and then its frame loop on the thread that calls run(). Startup
 * shows up to two splash images and keeps each up for a minimum time. It then loads settings,
 * sounds, fonts and application properties, and builds the forms, bars, panels and the board. Each
 * frame of the loop polls the device and server, sends pointer input and then key input to
 * whichever visual is on top, runs timers, the idle screen, the overlay event command and settings
 * flags, and repaints. Static fields such as instance, screenBuffer, keyInput, pointerInput,
 * layout, contentPanel, infoPanel and textEditor must be set before run() starts, because run()
 * uses them without creating them.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.BoardCommand;
import unnamed.BoardView;
import unnamed.BrowserForm;
import unnamed.ChatCallback;
import unnamed.DeviceInfo;
import unnamed.FontLoader;
import unnamed.FormSwitcher;
import unnamed.GameObject;
import unnamed.InfoPanel;
import unnamed.InputBox;
import unnamed.KeyInput;
import unnamed.Layout;
import unnamed.MenuForm;
import unnamed.MessageBox;
import unnamed.NetworkInfo;
import unnamed.Notifier;
import unnamed.NumKeyboard;
import unnamed.OverlayManager;
import unnamed.Panel;
import unnamed.PointerInput;
import unnamed.ScreenBuffer;
import unnamed.ServerLink;
import unnamed.ServerMessage;
import unnamed.SoftkeyBar;
import unnamed.StatusBar;
import unnamed.TextEditor;
import unnamed.VisualStack;
import unnamed.Widget;

/**
 * Game canvas whose run() drives the whole application; the statics it publishes (overlay, board,
 * softkeyBar, screen size) are read by the other UI classes.
 */
public final class MainCanvas extends Canvas implements ChatCallback, Runnable, CommandListener, PublicKeys {

	/**
	 * Height given to the board when it is placed; run() only reads it.
	 */
	public static int boardHeight;
	private static int frameIndex;
	/**
	 * Counts frames in which the loop did work, including frames where the canvas is hidden.
	 */
	private int frameCount;
	private int lastKey;
	public static int screenWidth;
	public static int screenHeight;
	public static String currentChannel;
	private String phoneNumber;
	private String smsText;
	private String serverHost;
	private String serverPort;
	private static String portParams;
	private String partId;
	private String buildNumber;
	public static String inviteCode;
	private String userId;
	private boolean connected;
	public static long lastUpdateTime;
	private static long keyPressCount;
	public static long bytesReceived;
	private static long elapsedTime;
	private static AppMidlet midlet;
	public static MainCanvas instance;
	private static FakeDisplay display;
	private static Displayable currentScreen;
	public boolean running;
	private boolean paused;
	private long lastKeyTime;
	private long keyInterval;
	private long firstClickTime;
	/**
	 * Window in milliseconds for a second key-2 press to count as a double click; the loop clears
	 * firstClickTime once the window passes.
	 */
	private long doubleClickDelay = 500L;
	private long frameStartTime;
	/**
	 * Target frame period in milliseconds; the loop sleeps for whatever part of it the frame did
	 * not use.
	 */
	private long frameDelay = 50L;
	private long lastGcTime;
	/**
	 * Minimum milliseconds between the explicit System.gc() calls at the end of a frame.
	 */
	private long gcInterval = 3000L;
	private long lastPollTime;
	private static ServerLink connection;
	private boolean forceRepaint;
	public static boolean needsRepaint;
	private boolean frameReady;
	private boolean inputLocked;
	private boolean showSplash;
	private Image backgroundImage;
	private Image backgroundImage2;
	private long animStart;
	/**
	 * Minimum time each splash image stays up, measured from animStart by the two busy-wait loops
	 * in run().
	 */
	private long animDuration = 1500L;
	private boolean animating;
	/**
	 * Board interaction mode: 0 browses with taps and horizontal drags, 1 scrolls with held keys
	 * and confirms or cancels removal with softkeys, 2 waits each frame for DeviceInfo.isReady()
	 * and then returns to 0.
	 */
	private int boardMode;
	private static BoardView board;
	private boolean askBeforeClear;
	private int pageCount;
	private int itemCount;
	private int ackCounter;
	private int errorCount;
	private long keyDownTime;
	/**
	 * Minimum gap in milliseconds between accelerated scroll steps while a key is held in board
	 * mode 1.
	 */
	private long keyRepeatInterval = 50L;
	/**
	 * Scroll position handed to board.scrollTo; it accumulates across repeats and is never reset
	 * in run().
	 */
	private int scrollOffset;
	/**
	 * Grows by 3 on each repeat step of a held key and sets the acceleration; it is zeroed when a
	 * new hold starts.
	 */
	private int scrollSteps;
	private boolean boardDragged;
	/**
	 * State of the current screen. 0 makes the loop skip all frame work. 1 and 5 have their own
	 * pointer and key handlers. 2 and 5 use the dialog softkey bar. run() sets 3 just before
	 * showMainScreen().
	 */
	public int screenState;
	private int previousState;
	private String[] menuLabels;
	private static InputBox inputBox;
	public static String chatInput;
	private static TextEditor textEditor;
	public static Layout layout;
	private static NumKeyboard numKeyboard;
	private static Panel contentPanel;
	public static int canvasX;
	public static int canvasY;
	private MenuForm mainForm;
	private MenuForm auxForm;
	private static MenuForm helpForm;
	private MenuForm browserForm;
	public MenuForm popupForm;
	private MenuForm logForm;
	private MenuForm editForm;
	private FormSwitcher formSwitcher;
	private MenuForm activeForm;
	private Panel menuButton;
	public static KeyInput keyInput;
	public static PointerInput pointerInput;
	public static SoftkeyBar softkeyBar;
	private static SoftkeyBar dialogSoftkeyBar;
	public static InfoPanel infoPanel;
	private MidiPlayer musicPlayer;
	private MidiPlayer sPlayer;
	private MidiPlayer ePlayer;
	public static OverlayManager overlay;
	/**
	 * -1 while no overlay event command is outstanding; set to 1 after command 1046 is sent, and
	 * back to -1 when the overlay closes.
	 */
	private int eventStatus = -1;
	/**
	 * Milliseconds of overlay time (overlay.getElapsed()) before the event command 1046 is sent.
	 */
	private int eventDelay = 60000;
	public static boolean touchEnabled;
	private boolean overlayOpen;
	private BrowserForm browserPanel;
	private int checksum;
	private int fontScale = 1;
	private boolean autoConfirm;
	public static ScreenBuffer screenBuffer;
	private int displayMode = 0;
	private MenuForm extraForm;
	private MessageBox pinDialog;
	/**
	 * Step of the two-key code entry on the settings screen: 0 waits for the first code, 1 waits
	 * for the second.
	 */
	private int pinStep;
	private boolean checkMessages;
	private int maxMessagesPerCall = 10;
	private int blinkIndex;
	private long eventTimeout;
	/**
	 * Holds command codes as strings, parallel to pendingValues by index, so every removal must
	 * remove the same index from both.
	 */
	private Vector pendingCommands = new Vector();
	private Vector pendingValues = new Vector();
	private int currentCode;

	/**
	 * Startup runs once, then the loop repeats until running becomes false. A failed startup shuts
	 * the app down, since the loop needs what it builds; the loop swallows exceptions, so a failure
	 * in a frame never ends the thread.
	 */
	public final void run() {
		frameReady = true;
		inputLocked = true;

		// Computes the layout from the real canvas size before the first splash is painted.
		computeLayout(getWidth(), getHeight());

		MainCanvas self = this;

		try {
			self.showSplash = true;

			// Default first-splash path; the two AppMidlet version checks replace it, and the
			// fnIsVersionKCell case also loads a second background image.
			String path = "/res/m";

			if (AppMidlet.fnIsVersionIFree())
				path = "/res/m_i";
			else if (AppMidlet.fnIsVersionKCell()) {
				path = "/res/kcell/m";
				self.backgroundImage2 = ResourceLoader.loadImage("/res/kcell/3");
			}

			// The loaded image is painted at once by repaintAndWait(), and animStart marks when it
			// became visible.
			self.backgroundImage = ResourceLoader.loadImage(path);
			self.animStart = System.currentTimeMillis();
			repaintAndWait();

			// Busy-waits with yields so the first image stays up for at least animDuration (1500
			// ms) after animStart.
			while (System.currentTimeMillis() - self.animStart < self.animDuration) {
				Thread.yield();
			}

			// Settings are initialised before they are loaded; the music flag, font size, language
			// and profile read below all depend on load() having run.
			new NetworkInfo();
			Settings.init();
			Settings.load();

			// Builds three MIDI players from resources with 50 or 75 as the second argument. Only
			// the music player starts here, and only when Settings.musicEnabled is set.
			self.musicPlayer = new MidiPlayer("/res/midi/music.mid", 50);
			self.sPlayer = new MidiPlayer("/res/midi/s.mid", 75);
			self.ePlayer = new MidiPlayer("/res/midi/e.mid", 75);
			MidiPlayer.setTimeout(4000);

			if (Settings.musicEnabled) {
				self.musicPlayer.play();
			}

			{
				// Font size 0 picks the Small directory and 1 picks Medium, and setLarge is true
				// only for 1. Fonts 1, 2 and 3 are loaded under the three names given, and font 3
				// becomes the default.
				final int fontId = Settings.fontSize;

				String fontDir = null;
				if (fontId == 0) fontDir = "Small";
				else if (fontId == 1) fontDir = "Medium";

				FontLoader.setSmooth(false);
				FontLoader.setLarge(fontId == 1);
				new FontLoader();
				FontLoader.load(new int[] {1, 2, 3}, new String[] {"Green", "White", "BlackWhite"},
						"/res/fonts/" + fontDir);

				FontLoader.setDefault(FontLoader.getFont(3));
			}

			// Fills connection and identity values through readProperty; portParams and inviteCode
			// are static, so other classes can read them.
			self.phoneNumber = readProperty("Phone_Number");
			self.smsText = readProperty("Text_SMS");
			self.partId = readProperty("PartID");
			self.serverHost = readProperty("Server");
			self.serverPort = readProperty("Port");
			portParams = readProperty("PortParams");
			self.buildNumber = readProperty("BuildN");
			inviteCode = readProperty("InviteCode");
			self.userId = readProperty("userID");

			// The screen buffer is set to a fixed 240x320 whatever size the canvas really has.
			screenBuffer.setScreenSize(240, 320);
			self.animating = true;

			{
				// Picks the second splash image: the variant path when fnIsVersionKCell is true,
				// otherwise "/res/splash/s240x320".
				String sizeTag = "240x320";
				String variant = null;
				if (AppMidlet.fnIsVersionKCell())
					variant = "kcell/" + sizeTag;

				Image splash;
				if (variant != null)
					splash = ResourceLoader.loadImage("/res/" + variant);
				else
					splash = ResourceLoader.loadImage("/res/splash/s" + sizeTag);

				// Resets the timer so the final wait before the loop measures from this second
				// image.
				self.animStart = System.currentTimeMillis();

				// A failed load leaves the first image in place rather than showing nothing.
				if (splash != null)
					self.backgroundImage = splash;
			}

			repaintAndWait();
			// Drops the splash references before gc so that their memory can be reclaimed before
			// the forms are built.
			self.showSplash = false;
			self.backgroundImage = null;
			System.gc();

			DeviceInfo.init();

			// The buffer capacity is raised to at least 165 before the messages load and to at
			// least 214 before the status bar is built. It then grows to its current size and is
			// trimmed after all setup.
			if (screenBuffer.getCapacity() < 165)
				screenBuffer.ensureCapacity(165);

			// Defaults are reset for a full version before Messages reads Settings.language, so
			// the reset language is the one loaded.
			if (DeviceInfo.isFullVersion())
				Settings.resetDefaults();
			new Messages(Settings.language);

			if (screenBuffer.getCapacity() < 214) screenBuffer.ensureCapacity(214);

			new StatusBar(Settings.profile);
			screenBuffer.ensureCapacity(screenBuffer.getSize());

			FontLoader.setEnabled(false);

			(numKeyboard = new NumKeyboard(keyInput)).setMargins(3, 2);
			// Both softkey fields point to the same bar, so the choice between them when
			// hit-testing only matters if one of them is replaced.
			dialogSoftkeyBar = softkeyBar = new SoftkeyBar(screenWidth, screenHeight, true);
			// Forms are built after Messages exists, because helpForm and editForm take their
			// titles from it.
			self.mainForm = self.createDefaultForm();
			self.auxForm = self.createDefaultForm();
			helpForm = createForm(Messages.get(Messages.KEY_HELP));
			self.logForm = self.createDefaultForm();
			self.editForm = createForm(Messages.get(Messages.KEY_EDIT_FORM));
			self.formSwitcher = new FormSwitcher(self);
			self.popupForm = self.createDefaultForm();
			self.activeForm = self.createDefaultForm();
			self.menuButton = new Panel();
			self.browserPanel = new BrowserForm(keyInput);
			self.extraForm = self.createDefaultForm();

			overlay = new OverlayManager(self, keyInput, pointerInput);
			OverlayManager.setTouchEnabled(touchEnabled);
			overlay.setSize(screenWidth, screenHeight);
			overlay.setRefreshRate(Settings.refreshRate);
			overlay.setFullVersion(DeviceInfo.isFullVersion());

			int width = screenWidth;
			layout.setGap(2, 2);
			// The layout ends where the softkey bar begins. The content panel runs from the bottom
			// of the status bar down to the layout height; for example, a 20-pixel status bar and
			// a 280-pixel layout give a panel at y=20 that is 260 pixels tall.
			layout.place(0, screenHeight - softkeyBar.getHeight(), width);

			int top = StatusBar.getHeight();
			int height = layout.getHeight() - top;
			contentPanel.setBounds(0, top, screenWidth, height);

			Settings.attach(contentPanel, keyInput);
			Encoder.bind(contentPanel, keyInput);

			VisualStack.register(self);

			(board = new BoardView(self)).setBounds(0, screenHeight - softkeyBar.getFullHeight(), screenWidth, boardHeight);
			infoPanel.setInput(keyInput);
			{
				int rowHeight = board.getHeight();
				infoPanel.setSize(screenWidth, rowHeight);
				infoPanel.setMargins(3, 2);
				// Gives the panel a long fixed title before layout() and reset() run.
				infoPanel.setTitle("Здесь очень длинное название планеты");
				int labelHeight = softkeyBar.getLabelHeight();
				infoPanel.setOffset(rowHeight, labelHeight);

				infoPanel.layout();
				infoPanel.reset();
			}
			textEditor.init(keyInput, canvasX, canvasY);

			textEditor.reset();

			// Releases extra buffer capacity once all setup allocations are done.
			screenBuffer.trim();

			// Waits out whatever is left of animDuration since the second splash appeared.
			while (System.currentTimeMillis() - self.animStart < self.animDuration) {
				Thread.yield();
			}

			self.animating = false;
		} catch (Exception e) {
			shutdown();
			return;
		}

		// Runs once setup has finished, so the screens are laid out with what it built.
		layoutScreens(getWidth(), getHeight(), true);

		// State 3 is set before showMainScreen(), which may replace it.
		this.screenState = 3;

		StatusBar.start();
		showMainScreen();
		this.running = true;

		needsRepaint = true;

		// Основной цикл игры
		while (this.running) {
			try {
				// Recorded so the frame can be padded to frameDelay at the end.
				frameStartTime = System.currentTimeMillis();

				// With no instance or in state 0, the frame does nothing but still yields, sleeps
				// and may collect garbage.
				if (instance != null && instance.screenState != 0) {
					// A paused or hidden canvas skips all input handling and repainting. Device
					// polling, server messages, timers and the overlay still advance.
					boolean hidden = instance.paused || !instance.isShown();
					instance.frameCount++;
					DeviceInfo.poll();
					instance.handleServerMessages();

					if (!hidden) {
						MainCanvas game = instance;
						int pointerState = 0;

						// The overlay takes input only when it is shown and neither the popup form
						// nor the text editor is above it.
						game.overlayOpen = overlay.isShown() && !game.popupForm.isVisible()
								&& VisualStack.getTop() != textEditor;

						if (touchEnabled) {
							pointerInput.update();

							// 0 = nothing handled, 1 = handled
							int pointerResult;
							// Labeled block: every branch sets pointerResult to 0 (not handled) or
							// 1 (handled) and leaves the block.
							pointer: {
								if (pointerInput.hasEvent()) {
									boolean pressed = pointerInput.isPressed();
									boolean released = pointerInput.isReleased(false);
									boolean dragging = pointerInput.isDragging();
									int x = pointerInput.getX();
									int y = pointerInput.getY();
									// The deltas are negated here; every scroll, slider and
									// drag-threshold check below uses the negated values.
									int dx = -pointerInput.getDeltaX();
									int dy = -pointerInput.getDeltaY();

									SoftkeyBar bar = softkeyBar;
									int softkey;

									// When the overlay is shown, its own bar and softkey index are
									// used. Otherwise states 5 and 2, and state 1 with the info
									// panel expanded, use the dialog bar.
									if (!overlay.isShown()) {
										if (game.screenState != 5 && game.screenState != 2
												&& (game.screenState != 1 || !infoPanel.isExpanded())) {
											softkey = softkeyBar.hitTest(x, y);
										} else {
											softkey = dialogSoftkeyBar.hitTest(x, y);
											bar = dialogSoftkeyBar;
										}
									} else {
										softkey = overlay.getSoftkeyIndex();
										bar = overlay.getSoftkeyBar();
									}

									// Softkey 0 raises action 131072 and softkey 1 raises action
									// 262144, only on press. Any hit on a softkey counts as
									// handled, even without a press.
									if (softkey >= 0) {
										if (pressed) {
											bar.press(softkey);
											if (softkey == 0) {
												game.handleAction(131072, true);
											} else if (softkey == 1) {
												game.handleAction(262144, true);
											}
										}
										pointerResult = 1;
									} else if (game.boardMode == 1 && !board.contains(x, y)) {
										pointerResult = 1;
									} else {
										// When the text editor is on top, a release is forwarded
										// and consumed. A press is forwarded, and a positive
										// result raises action 16384.
										if (VisualStack.getTop() == textEditor) {
											if (released) {
												textEditor.onRelease(x, y);
												pointerInput.consumeRelease();
												pointerResult = 0;
												break pointer;
											}
											if (pressed) {
												if (textEditor.onPress(x, y) > 0) {
													game.handleAction(16384, true);
												}
												pointerResult = 1;
												break pointer;
											}
										}

										// A visible numeric keyboard takes all pointer input; a
										// positive key code from a press is passed straight to
										// handleAction.
										if (numKeyboard != null && numKeyboard.isVisible()) {
											AppMidlet.sout("visualForProcess instanceof CNumKeyb");
											if (pressed) {
												int code = numKeyboard.onPress(x, y);
												AppMidlet.sout("code = " + code);
												if (code > 0) {
													game.handleAction(code, false);
												}
											}
											pointerResult = 1;
										} else {
											// Chooses the target in order of priority: the popup
											// form, then the browser form, then the overlay's
											// active widget, else the top of the visual stack.
											Object target = VisualStack.getTop();
											if (game.popupForm.isVisible()) {
												target = game.popupForm;
											} else if (game.browserForm != null && game.browserForm.isVisible()) {
												target = game.browserForm;
											} else if (game.overlayOpen) {
												target = overlay.getActiveWidget();
											}

											// The browser panel takes all pointer input while
											// visible, but only presses are forwarded to it.
											if (game.browserPanel.isVisible()) {
												if (pressed) {
													game.browserPanel.onPress(x, y);
													pointerResult = 1;
												} else {
													pointerResult = 0;
												}
											} else if (target instanceof MessageBox) {
												((MessageBox) target).onPointer();
												pointerResult = 0;
											} else {
												// In state 1 with nothing on the stack and no
												// overlay, the info panel sees releases and presses
												// first. Hit 6 raises action 128, and any
												// non-negative hit ends pointer handling.
												if (game.screenState == 1 && target == null && !game.overlayOpen) {
													if (released) {
														infoPanel.onRelease(x, y);
														pointerInput.consumeRelease();
														pointerResult = 0;
														break pointer;
													}
													if (pressed) {
														infoPanel.stopScroll();
														int hit;
														if ((hit = infoPanel.onPress(x, y)) == 6) {
															game.handleAction(128, true);
														}
														if (hit >= 0) {
															pointerResult = 1;
															break pointer;
														}
													}
												}

												boolean onBrowserForm = target != null && target == game.browserForm;
												if (!onBrowserForm && game.overlayOpen) {
													overlay.onPointer();
													pointerResult = 0;
												} else {
													boolean scrolledX = false;
													boolean scrolledY = false;

													// A drag counts as horizontal beyond 10 pixels and
													// as vertical beyond 12. For example, dx=11 and dy=5
													// set only scrolledX. The axis is locked unless the
													// overlay is open over something other than the
													// browser form.
													if (dragging) {
														if (Math.abs(dx) > 10) {
															scrolledX = true;
															if (!game.overlayOpen || target == game.browserForm) {
																pointerInput.lockX(true);
															}
														}
														if (Math.abs(dy) > 12) {
															scrolledY = true;
															if (!game.overlayOpen || target == game.browserForm) {
																pointerInput.lockY(true);
															}
														}
													}

													if (scrolledX || scrolledY) {
														infoPanel.stopScroll();
													}

													// The browser form gets a release, a vertical drag
													// scroll, or a press; a positive press result raises
													// action 16384.
													if (onBrowserForm) {
														if (released) {
															game.browserForm.onRelease(x, y);
															pointerInput.endDrag();
															pointerResult = 0;
														} else if (dragging && scrolledY) {
															VisualStack.scroll(game.browserForm, x, y, dy);
															pointerResult = 0;
														} else if (pressed) {
															if (game.browserForm.onPress(x, y) > 0) {
																game.handleAction(16384, true);
															}
															pointerResult = 1;
														} else {
															pointerResult = 0;
														}
													} else if (game.overlayOpen) {
														overlay.onPointer();
														pointerResult = 0;
													} else {
														// A release on a menu form is forwarded. Otherwise a
														// vertical drag scrolls a widget target, and a press
														// is handled only when no scroll happened or
														// scroll() returned 0.
														pointerInput.endDrag();

														if (released && target instanceof MenuForm) {
															((MenuForm) target).onRelease(x, y);
															pointerResult = 0;
														} else if (!dragging || !scrolledY || !(target instanceof Widget)
																|| VisualStack.scroll((Widget) target, x, y, dy) == 0) {
															// A press on a menu form that returns a positive
															// value raises action 32; a press on a plain widget
															// is only forwarded.
															if (pressed && target != null) {
																if (target instanceof MenuForm) {
																	if (((MenuForm) target).onPress(x, y) > 0) {
																		game.handleAction(32, true);
																	}
																} else if (target instanceof Widget) {
																	((Widget) target).onPress(x, y);
																}
																pointerResult = 1;
															} else if (!overlay.isShown()) {
																switch (game.screenState) {
																	case 1:
																		if (target == null) {
																			// a tap at the bottom center opens the menu
																			if (pressed && Math.abs(x - screenWidth / 2) < 30
																					&& y > screenHeight - StatusBar.getHeight()) {
																				game.openMenu();
																				pointerResult = 1;
																				break;
																			}
																			if (scrolledY && VisualStack.scroll(infoPanel, x, y, dy) != 0) {
																				pointerResult = 0;
																				break;
																			}
																			// In board mode 0 a horizontal drag scrolls the
																			// board, inverted when Settings.invertScroll is set.
																			// In other modes a drag on the left half raises
																			// 1024, a drag on the right half raises 2048, and
																			// boardDragged is set.
																			if (board.contains(x, y)) {
																				if (game.boardMode == 0) {
																					if (scrolledX && dx != 0) {
																						scrollBy(dx * (Settings.invertScroll ? -1 : 1));
																					}
																				} else if (dragging) {
																					if (x < board.getWidth() / 2) {
																						game.handleAction(1024, true);
																					} else {
																						game.handleAction(2048, true);
																					}
																					game.boardDragged = true;
																					pointerResult = 0;
																					break;
																				}
																			}
																			// A press on the menu button toggles the overlay. A
																			// press on objects shows them. A press on the object
																			// that is already selected clears the selection.
																			if (game.boardMode == 0 && pressed && !infoPanel.isExpanded()) {
																				if (game.menuButton.contains(x, y)) {
																					game.toggleOverlay();
																					pointerResult = 1;
																					break;
																				}
																				Vector objects;
																				if (!(objects = BoardView.objectsAt(x, y)).isEmpty()) {
																					game.showObjects(objects);
																				} else {
																					GameObject selected = board.getSelected();
																					GameObject hit;
																					if ((hit = board.objectAt(x, y)) != null && hit == selected) {
																						infoPanel.clearSelection();
																						game.setCurrentItem(null);
																					}
																				}
																				pointerResult = 1;
																				break;
																			}
																		}
																		pointerResult = 0;
																		break;
																	case 2:
																		if (target == numKeyboard) {
																			pointerResult = 1;
																			break;
																		}
																		pointerResult = 0;
																		break;
																	// Settings screen: a vertical drag scrolls the list;
																	// a horizontal drag on a slider raises 2048 when dx
																	// is positive and 1024 otherwise. Releases and
																	// presses are taps, and a successful tap on press
																	// also raises action 32.
																	case 5:
																		if (scrolledY) {
																			Settings.resetDrag();
																			if (Settings.dragBy(dy) != 0) {
																				pointerResult = 0;
																				break;
																			}
																		}
																		if (scrolledX) {
																			if (Settings.hitSlider(x, y)) {
																				if (dx > 0) {
																					game.handleAction(2048, true);
																				} else {
																					game.handleAction(1024, true);
																				}
																			}
																			pointerResult = 0;
																			break;
																		}
																		if (released) {
																			if (Settings.tap(x, y)) {
																				needsRepaint = true;
																			}
																			pointerResult = 0;
																			break;
																		}
																		if (pressed) {
																			if (Settings.tap(x, y)) {
																				needsRepaint = true;
																				game.handleAction(32, true);
																			}
																			pointerResult = 1;
																			break;
																		}
																		pointerResult = 0;
																		break;
																	default:
																		pointerResult = 0;
																		break;
																}
															} else {
																pointerResult = 0;
															}
														} else {
															pointerResult = 0;
														}
													}
												}
											}
										}
									}
								} else {
									pointerResult = 0;
								}
							}

							// Handled pointer input resets the pointer state and keyDownTime, so
							// held-key scrolling restarts from its first step.
							pointerState = pointerResult;
							if (pointerResult != 0) {
								pointerInput.reset();
								game.keyDownTime = 0L;
							}
						}

						// 0 = nothing handled, 1 = handled, 2 = handled and repaint needed
						int keyResult;
						keys: {
							int key;
							// Runs when a key was read this frame or a key is still pending.
							if ((key = keyInput.readKey(false)) != 0 || keyInput.getPending() != 0) {
								// While the code dialog is open on the settings screen, any key is
								// taken as the next code. The first key stores firstCode and shows
								// the prompt; the second stores secondCode, shows the done message
								// and closes the dialog.
								if (game.screenState == 5 && game.pinDialog != null) {
									// two-step code entry on the settings screen
									VisualStack.clear();
									if (game.pinStep == 0) {
										KeyInput.firstCode = keyInput.getCode();
										game.pinDialog = VisualStack.showMessage(Messages.get(Messages.KEY_PIN_PROMPT));
										game.pinStep = 1;
										showAlert(null, "*****");
									} else if (game.pinStep == 1) {
										KeyInput.secondCode = keyInput.getCode();
										VisualStack.showMessage(Messages.get(Messages.KEY_PIN_DONE));
										game.pinDialog = null;
										game.pinStep = 0;
									}
									keyResult = 1;
								} else {
									keyPressCount += 1L;
									game.keyInterval = 50L;
									if (game.overlayOpen) {
										game.keyInterval = 50L;
									} else if (VisualStack.isIdle()) {
										game.keyInterval = 50L;
									}

									// keyDownTime is primed one interval in the past so the first
									// repeat scrolls at once. The step is 3*(max(1,
									// scrollSteps/25)+1) pixels: scrollSteps from 3 to 48 move 6
									// pixels each, and 51 moves 9.
									if (game.boardMode == 1 && VisualStack.isIdle()) {
										if (game.keyDownTime == 0L) {
											game.scrollSteps = 0;
											game.keyDownTime = System.currentTimeMillis() - game.keyRepeatInterval;
										}
										if (System.currentTimeMillis() - game.keyDownTime >= game.keyRepeatInterval) {
											int direction = 0;
											if (keyInput.isUpHeld()) {
												direction = -1;
											}
											if (keyInput.isDownHeld()) {
												direction = 1;
											}
											if (direction != 0) {
												// scrolling speeds up while the key is held
												game.scrollSteps += 3;
												int accel;
												if ((accel = Math.abs(game.scrollSteps / 25)) == 0) {
													accel = 1;
												}
												accel++;
												game.scrollOffset += 3 * direction * accel;
												board.scrollTo(game.scrollOffset);
												// Returns early only after a board drag; otherwise
												// the key still goes on to the handlers below.
												if (game.boardDragged) {
													keyResult = 2;
													break keys;
												}
											}
										}
									} else if (game.lastKeyTime == 0L) {
										game.lastKeyTime = System.currentTimeMillis() + 300L;
									} else {
										if (System.currentTimeMillis() - game.lastKeyTime < game.keyInterval) {
											keyResult = 0;
											break keys;
										}
										game.lastKeyTime = System.currentTimeMillis();
									}

									// Once the editor is accepted or cancelled, it is removed. An
									// inputBox owner always gets submit(), but receives the text
									// only on accept, with null text turned into "".
									if (textEditor.isVisible()) {
										textEditor.handleKeys();
										if (!textEditor.isCancelled() && !textEditor.isAccepted()) {
											keyResult = 0;
										} else {
											VisualStack.remove(textEditor);
											boolean accepted = textEditor.isAccepted();
											VisualStack.remove(textEditor);
											Displayable owner;
											if ((owner = textEditor.getOwner()) != null) {
												String text;
												if ((text = textEditor.getText()) == null) {
													text = "";
												}
												if (owner == inputBox) {
													if (accepted) {
														inputBox.setText(text);
													}
													inputBox.submit();
												}
											}
											keyResult = 2;
										}
									} else if (numKeyboard.isVisible()) {
										int result;
										if ((result = numKeyboard.handleKeys()) == 0) {
											keyResult = 0;
										} else {
											overlay.showResult("OK", numKeyboard.getText());
											if (result != 5) {
												handleDialogResult(numKeyboard);
												keyResult = 2;
											} else {
												keyResult = 0;
											}
										}
									} else if (game.browserPanel.isVisible()) {
										game.browserPanel.handleKeys();
										boolean handled = false;
										if (game.browserPanel.isCancelled()) {
											game.refreshCommands();
											handled = true;
										}
										if (game.browserPanel.isAccepted()) {
											if (game.browserPanel.isCancelled()) {
												game.refreshCommands();
											}
											String cmd;
											if ((cmd = game.browserPanel.getCommand()) == null) {
												cmd = "";
											}
											if (cmd.startsWith("browser")) {
												overlay.openBrowser(cmd.substring(8), game.browserPanel.getTitle(),
														game.browserPanel.getText());
											}
											handled = true;
										}
										keyResult = handled ? 2 : 0;
									} else {
										int result;
										// The browser form is used only while it is on top of an
										// active stack and returns a nonzero key result.
										if (VisualStack.isActive() && VisualStack.getTop() == game.browserForm
												&& (result = game.browserForm.handleKeys()) != 0) {
											if (result != 5) {
												if (game.browserForm.isAccepted()) {
													game.acceptBrowserForm();
													if (game.browserForm.hasTag("browser")) {
														overlay.closeBrowser();
														game.browserForm.setResult(null);
													}
												} else if (game.browserForm.isCancelled()) {
													VisualStack.remove(game.browserForm);
													game.browserForm.setResult(null);
												}
												keyResult = 2;
											} else {
												keyResult = 0;
											}
										} else if (game.overlayOpen) {
											keyResult = overlay.handleKeys();
										} else if (VisualStack.getTop() instanceof MessageBox && !game.popupForm.isVisible()) {
											int boxResult;
											box: {
												if ((boxResult = ((MessageBox) VisualStack.getTop()).handleKeys()) > 0) {
													MessageBox message = (MessageBox) VisualStack.getTop();
													VisualStack.remove(message);
													if (VisualStack.isIdle() && game.autoConfirm) {
														VisualStack.confirm();
													}
													if (message.getKind() == 2) {
														if (message.hasTag("clear_cach")) {
															game.clearCache();
															break box;
														}
														if (message.hasTag("optimize_memory")) {
															Settings.memoryMode = -1;
															Settings.apply();
															break box;
														}
													} else if (message.getKind() == 3) {
														String title = message.getTitle();
														String text = message.getText();
														overlay.clear();
														overlay.request(title, new String[] {text});
													}
													// -101 clears the idle screen and sends a join.
													// -100, 403, 471, 473 and 474 disconnect. -10
													// restores the previous state and, for kind 2, logs
													// in with defaults. 451, 452 and 601 reset the
													// session and show the main screen.
													switch (message.getCode()) {
														case -101:
															VisualStack.setIdleScreen(null, 0);
															game.sendJoin(null);
															break;
														case -100:
														case 403:
														case 471:
														case 473:
														case 474:
															game.disconnect();
															break;
														case -10:
															game.screenState = game.previousState;
															if (message.getKind() == 2) {
																game.loginWithDefault();
															}
															break;
														case 451:
														case 452:
														case 601:
															game.resetSession();
															game.showMainScreen();
															break;
														default:
															break;
													}
												}
											}
											keyResult = boxResult;
										} else {
											Object active = VisualStack.getTop();
											if (game.popupForm.isVisible()) {
												active = game.popupForm;
											}
											// A widget result of 0 or 5 is not handled; any other
											// result runs the item action and requests a repaint.
											if (active != null && active instanceof Widget) {
												int widgetResult;
												if ((widgetResult = ((Widget) active).handleKeys()) == 0) {
													keyResult = 0;
												} else if (widgetResult != 5) {
													game.dispatchItemAction((Widget) active);
													keyResult = 2;
												} else {
													keyResult = 0;
												}
											} else {
												switch (game.screenState) {
													case 1: {
														// When the stack is idle, the info panel gets keys
														// first, and a key it consumes ends handling with
														// result 0.
														if (VisualStack.isIdle() && infoPanel.handleKeys() != 0) {
															keyResult = 0;
															break;
														}
														if (game.boardMode == 0) {
															if (key == 1) {
																infoPanel.collapse();
																openSelectedItem();
																keyResult = 2;
																break;
															}
															if (key == 128) {
																game.formSwitcher.reset();
																game.formSwitcher.setForm(game.editForm);
																game.editForm.setTitle(Messages.get(Messages.KEY_EDIT_FORM));
																game.editForm.reset();
																VisualStack.show(game.editForm);
																keyResult = 2;
																break;
															}
															// The press time is kept only if the focus step
															// below does not run; with the panel collapsed and
															// the board not busy, that step clears
															// firstClickTime again.
															if (key == 2) {
																// a second press within the delay counts as a double click
																if (game.firstClickTime == 0L) {
																	game.firstClickTime = System.currentTimeMillis();
																} else {
																	if (System.currentTimeMillis() - game.firstClickTime
																			< game.doubleClickDelay) {
																		game.openMenu();
																	}
																	game.firstClickTime = 0L;
																}
															}
															if (!infoPanel.isExpanded()) {
																if (key == 2) {
																	if (!board.isBusy()) {
																		board.focus(getSelection());
																		game.firstClickTime = 0L;
																	}
																	keyResult = 2;
																	break;
																}
																if (key == 8) {
																	game.toggleOverlay();
																	keyResult = 2;
																	break;
																}
																if (key == 512) {
																	game.showObjects((Vector) null);
																	keyResult = 2;
																	break;
																}
																// A held up or down key scrolls by one step and does
																// not force a repaint.
																int direction = 0;
																if (keyInput.isUpHeld()) {
																	direction = -1;
																}
																if (keyInput.isDownHeld()) {
																	direction = 1;
																}
																if (direction != 0) {
																	scrollBy(direction);
																	keyResult = 0;
																	break;
																}
															} else if (VisualStack.isIdle()) {
																if (KeyInput.isSelect(key) || KeyInput.isFire(key)) {
																	game.openPrompt(5, "");
																	keyResult = 2;
																	break;
																}
																if (KeyInput.isBack(key)) {
																	infoPanel.collapse();
																	game.showVisual((Object) infoPanel);
																	keyResult = 2;
																	break;
																}
															}
															if (VisualStack.isIdle() && (KeyInput.isSelect(key) || KeyInput.isFire(key))) {
																infoPanel.clearSelection();
																game.setCurrentItem(null);
																keyResult = 2;
																break;
															}
														} else if (game.boardMode == 1 && (KeyInput.isSoftkey(key) || KeyInput.isFire(key))) {
															boolean confirmed = true;
															if (KeyInput.isBack(key)) {
																confirmed = false;
															}
															game.removeSelected(confirmed);
															keyResult = 2;
															break;
														}
														if (VisualStack.isIdle() && KeyInput.isBack(key)) {
															game.showMainScreen();
															keyResult = 2;
															break;
														}
														keyResult = 0;
														break;
													}
													case 5: {
														// Leaving settings saves them first. Flag 4 reloads
														// the text editor, and a message is shown when a
														// restart is needed.
														if (KeyInput.isBack(key)) {
															Settings.save();
															game.showMainScreen();
															boolean restart = Settings.needsRestart();
															if ((Settings.getFlags() & 4) != 0) {
																textEditor.reload();
															}
															if (restart) {
																VisualStack.showMessage(Messages.get(Messages.KEY_SETTINGS_CHANGED));
															}
															keyResult = 2;
															break;
														}
														// The cursor is moved and then put back so that
														// selectRow() makes the change; when selectRow()
														// reports true, the key counts as handled.
														int previousItem = Settings.currentItem;
														int cursor = Settings.getCursor();
														Settings.moveCursor();
														int newCursor;
														if ((newCursor = Settings.getCursor()) != cursor) {
															Settings.setCursor(cursor);
															if (Settings.selectRow(newCursor)) {
																keyResult = 1;
																break;
															}
														}
														// Fire runs the action of the current settings item;
														// any other item is toggled and re-selected in the
														// same way as a cursor move.
														if (Settings.isFirePressed()) {
															if (Settings.currentItem == Settings.optimizeItem) {
																String prefix = "";
																if (NetworkInfo.isOnline()) {
																	VisualStack.showDialog(prefix + Messages.get(Messages.KEY_OPTIMIZE),
																			null, null, null, null);
																} else {
																	VisualStack.showMessage(prefix + Messages.get(Messages.KEY_OPTIMIZE_DONE));
																}
																VisualStack.getLastMessage().setTag("optimize_memory");
															} else if (Settings.currentItem == Settings.clearCacheItem) {
																if (game.askBeforeClear) {
																	VisualStack.showDialog(Messages.get(Messages.KEY_CLEAR_CACHE), null, null,
																			null, null);
																	VisualStack.getLastMessage().setTag("clear_cach");
																} else {
																	game.clearCache();
																}
															} else if (Settings.currentItem == Settings.inputModeItem) {
																// The input item opens with mode 1 when the input
																// mode is 1, otherwise with 10; the other input item
																// always uses 32.
																if (Settings.getInputMode() == 1) {
																	game.openInput(null, 1);
																} else {
																	game.openInput(null, 10);
																}
															} else if (Settings.currentItem == Settings.inputItem) {
																game.openInput(null, 32);
															} else if (Settings.currentItem == Settings.pinItem) {
																// Opens the code dialog; the first step of the key
																// handler above then records the codes.
																game.pinDialog = VisualStack.showMessage(Messages.get(Messages.KEY_PASSWORD));
																showAlert("*****", null);
															} else {
																Settings.toggleCurrent();
																int toggledCursor = Settings.getCursor();
																Settings.setCursor(cursor);
																if (Settings.selectRow(toggledCursor)) {
																	keyResult = 1;
																	break;
																}
															}
														}
														// Left and right step the current value; a change to
														// the item noted before the key was handled triggers
														// a repaint.
														if (keyInput.isRightPressed()) {
															Settings.nextValue();
														} else if (keyInput.isLeftPressed()) {
															Settings.previousValue();
														}
														if (Settings.hasChanged(previousItem)) {
															needsRepaint = true;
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

						int keyState = keyResult;
						keyInput.endFrame();
						// Any handled key clears lastKeyTime, so the next key starts a new 300 ms
						// delay.
						if (keyState > 0) {
							game.lastKeyTime = 0L;
						}
						// A forced repaint flushes the keys and redraws at once, unless a pointer
						// event is waiting.
						if (keyState > 1 || game.forceRepaint) {
							keyState = 2;
							keyInput.flush();
							if (!pointerInput.hasEvent()) {
								redraw();
							}
						}
						if (pointerState > 0 || keyState > 1) {
							game.forceRepaint = false;
							game.boardDragged = false;
						}
					}

					// Everything from here runs even while the canvas is hidden.
					MainCanvas game = instance;
					VisualStack.update();
					long idleTimeout;
					// The idle screen is shown only when the settings timeout, the stack's idle
					// flag and its timeout are all positive, and the last activity is older than
					// that timeout.
					if (Settings.getIdleTimeout() > 0 && VisualStack.isIdleEnabled()
							&& (idleTimeout = VisualStack.getIdleTimeout()) > 0L
							&& System.currentTimeMillis() > VisualStack.getLastActivity() + idleTimeout) {
						VisualStack.resetIdle();
						VisualStack.setIdleScreen(Settings.getIdleScreen(), Settings.getIdleMode());
					}
					if (game.popupForm != null && game.popupForm.isVisible()) {
						game.popupForm.update();
					}
					// Expires a lone key-2 press once the double-click window has passed.
					if (game.firstClickTime > 0L && System.currentTimeMillis() - game.firstClickTime > game.doubleClickDelay) {
						game.firstClickTime = 0L;
					}
					if (game.boardMode == 2) {
						if (DeviceInfo.isReady()) {
							game.boardMode = 0;
							VisualStack.resetIdle();
						}
					} else {
						// After eventDelay of overlay time in state 1 with events enabled, command
						// 1046 is set on the board command and sent once, and eventStatus stops it
						// from being sent again.
						if (overlay.isShown()) {
							overlay.tick();
							if (game.screenState == 1 && Settings.eventsEnabled && game.eventStatus == -1
									&& overlay.getElapsed() >= game.eventDelay) {
								BoardCommand command = board.getCommand();
								command.setCode(1046);
								game.eventStatus = 1;
								game.sendCommand(1046, "1", null);
							}
							overlay.flush(true);
						} else if (game.eventStatus != -1) {
							// Удаляем ранее поставленную команду из очереди
							int index;
							// The queued command is found by its string code; the value at the
							// same index is removed with it, and eventTimeout is cleared when
							// nothing else is queued.
							if (!game.pendingCommands.isEmpty()
									&& (index = game.pendingCommands.indexOf(String.valueOf(1046))) >= 0) {
								game.pendingCommands.removeElementAt(index);
								game.pendingValues.removeElementAt(index);
								if (game.pendingCommands.isEmpty()) {
									game.eventTimeout = 0L;
								}
							}
							game.eventStatus = -1;
							// Sends 1032 once when the overlay closes after an event.
							game.sendCommand(1032, null, null);
						}

						if (inputBox != null) {
							inputBox.tick();
						}

						switch (game.screenState) {
							case 1:
								game.refreshMainMenu();
								break;
							// Only the first flag that is set is handled in a frame, in the order
							// 8, 0x10, 0x20, 1.
							case 5: {
								layout.update();
								int flags;
								if (((flags = Settings.getFlags()) & 8) != 0) {
									game.musicPlayer.setPlaying(true);
									break;
								}
								// The language is saved before Messages switches; the editor
								// strings and the two form titles are then rebuilt from the new
								// language.
								if ((flags & 0x10) != 0) {
									Settings.languageChanged = true;
									Settings.save();
									Messages.setLanguage(Settings.language);
									TextEditor.resetStrings();
									helpForm.setTitle(Messages.get(Messages.KEY_HELP));
									game.editForm.setTitle(Messages.get(Messages.KEY_EDIT_FORM));
									Settings.apply();
									break;
								}
								if ((flags & 0x20) != 0) {
									board.refresh();
									break;
								}
								if ((flags & 1) != 0) {
									game.showNoticeBar();
								}
								break;
							}
							default:
								break;
						}

						LocationFormatter.refresh();

						ServerMessage message;
						// Shows at most one non-empty notice, then clears checkMessages so this
						// check runs only once.
						if (game.checkMessages && (message = DeviceInfo.getMessage(1)) != null) {
							String text;
							if ((text = message.getText()) != null && text.length() > 0) {
								Notifier.show(text);
							}
							game.checkMessages = false;
						}
					}

					// Repaints only a visible, unpaused canvas.
					if (!instance.paused && instance.isShown()) {
						repaintAndWait();
					}
				}

				Thread.yield();

				// Pads the frame to frameDelay; a frame that took 20 ms sleeps 30 ms.
				long elapsed = System.currentTimeMillis() - frameStartTime;

				if (elapsed < frameDelay) {
					ResourceLoader.sleep(frameDelay - elapsed);
				}

				// Collects garbage at most once per gcInterval (3 seconds).
				if (System.currentTimeMillis() - this.lastGcTime >= this.gcInterval) {
					System.gc();
					this.lastGcTime = System.currentTimeMillis();
				}
			} catch (Exception e) {
			}
		}
	}
}
