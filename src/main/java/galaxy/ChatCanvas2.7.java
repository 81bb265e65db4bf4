/*
 * Runs the app's main canvas: paint() draws either a splash view or, depending on screenState, the
 * chat screen, a menu background or the media view, optionally into a back buffer that is copied
 * to the screen at the end. Other threads drive drawing through repaintSync(), which hands off to
 * paint() through the paintDone, frameRequests and frameCount2 fields and waits for it to finish.
 * setScreenSize() derives the clipped panel size, and updateLayout() passes it and the full screen
 * size to every panel and view. handleCommand() turns a split server command into either an end of
 * session for the local player or an updated rating entry plus a status line. Most collaborators
 * are static fields shared through instance, so they must be set up before the first paint or
 * layout.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.AlertItem;
import unnamed.AlertScreen;
import unnamed.CameraView;
import unnamed.Card;
import unnamed.ChatManager;
import unnamed.Connection;
import unnamed.Dialog;
import unnamed.DialogScreen;
import unnamed.DrawUtils;
import unnamed.EventBus;
import unnamed.KeyHandler;
import unnamed.LinkState;
import unnamed.MathUtil;
import unnamed.MenuItem;
import unnamed.MessageBoxes;
import unnamed.MessageLog;
import unnamed.Navigator;
import unnamed.OptionsStore;
import unnamed.PointerHandler;
import unnamed.RatingData;
import unnamed.Rect;
import unnamed.Screen3;
import unnamed.SplashScreen;
import unnamed.Viewport;

/**
 * The app's main Canvas: lays out and paints the chat screen, its overlays
 * and the splash screen.
 */
public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {
    /** Screen states (screenState). */
    private static final int SCREEN_CHAT = 1;
    /**
     * paint() treats states 3 and 4 alike; handleCommand() switches to this state when a command
     * targets the local player.
     */
    private static final int SCREEN_BATTLE = 3;
    /**
     * While in this state every paint clears the whole screen first.
     */
    private static final int SCREEN_MEDIA = 5;

    public static int connectionState;
    private static int mode;
    /** Number of synchronous repaints that have completed. */
    private int repaintCount;
    /**
     * Last size passed to setScreenSize(); updateLayout() compares new sizes against these to skip
     * unchanged ones.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static String appVersion;
    private String accountName2;
    private String channelName;
    private String serverHost;
    private static String lastCommand;
    private String lastError;
    private String buildNumber;
    public static String appVersion2;
    private String accountTypeServer;
    private boolean initError;
    /**
     * Each splash paint that has a splash image adds connectTime to elapsedTime and mixes the sum
     * into StringUtils.seed.
     */
    public static long connectTime;
    private static long startTime;
    public static long elapsedTime;
    private static long baseTime;
    private static Platform midlet;
    public static ChatCanvas2 instance;
    private static FakeDisplay display;
    /** Displayable shown again when the game resumes. */
    private static Displayable savedDisplayable;
    /**
     * Set by pauseGame() and cleared by resumeGame().
     */
    private boolean isNewMessage;
    private long pollInterval = 500L;
    private long gcInterval = 3000L;
    /** Time the clock text was last refreshed. */
    private long deadline;
    /**
     * Cached result of StringUtils.formatTime, recomputed by drawClock() at most every 3 seconds.
     */
    private String clockText;
    private static OptionsStore connection;
    /** When set, the next paint clears the whole screen first. */
    public static boolean awayFlag;
    /** True while no paint is in progress. */
    private boolean paintDone = true;
    /**
     * Keeps repaintSync() waiting even while the canvas is hidden; a splash paint with an image
     * clears it.
     */
    private boolean initialized;
    /**
     * Incremented by repaintSync(); paint() draws only while this exceeds frameCount2, the count
     * of paints that have drawn.
     */
    private int frameRequests;
    private int frameCount2;
    /**
     * Makes paint() clear the screen and take the splash branch.
     */
    private boolean forceRedraw;
    private Image splashImage;
    private Image logoImage;
    private long frameStart;
    /**
     * Splash mode: paint() also draws the logo, nickCache and the version text.
     */
    private boolean inSplash;
    /**
     * Value 1 draws a marker at the chat cursor and keeps the soft keys and indicator from being
     * updated; value 0 is passed as true to chatManager.paint().
     */
    private int chatState;
    private static ChatManager chatManager;
    /**
     * unreadCount minus menuIndex gives the unread badge, capped at 2 in paint().
     */
    private int unreadCount;
    private int menuIndex;
    private int lastJoinIndex;
    /**
     * Reset to 0 on every pointer release.
     */
    private int cursorIndex;
    /**
     * 0 draws nothing but the optional clear, 1 the chat screen, 3 and 4 a menu background, 5 the
     * media view.
     */
    public int screenState;
    public static String accountName;
    private static DialogScreen dialogScreen;
    public static KeyHandler keyHandler;
    private static AlertScreen alertScreen;
    private static Rect alertManager;
    /** Playable width/height, clamped. */
    public static int clipX;
    public static int clipY;
    /** Playable width/height before the upper width clamp. */
    public static int baseWidth;
    public static int baseHeight;
    public MenuItem exitItem;
    private MenuItem chatList;
    private MenuItem optionsMenu;
    private static MenuItem dialogPanel;
    private MenuItem contextMenu;
    public MenuItem bottomPanel;
    private MenuItem chatForm;
    private MenuItem activeBuffer;
    private MessageLog channelListView;
    private MenuItem notificationList;
    private Rect rectangle;
    public static EventBus keyState;
    public static PointerHandler commandRouter;
    public static CameraView cameraView;
    private static CameraView alertView;
    public static Connection audioManager;
    private LifecycleHandler inputHandler;
    public static Viewport gameClient;
    private MessageBoxes messageBoxes;
    private int abortCounter;
    private int maxPages;
    /** Double-buffer graphics; {@link #paint(Graphics)} draws here when set. */
    private Graphics canvasGraphics;
    private Image backBuffer;
    public static SplashScreen nickCache;
    /** True while a text box is visible; synchronous repaints are skipped then. */
    private static boolean authenticated;
    private int maxLinesPerCall = 10;
    /**
     * Index into notificationList of the card icon shown; advanced modulo the item count each time
     * the blink returns to cards.
     */
    private int cardIndex;
    /**
     * True shows the unread badge icon, false the current notification card's icon.
     */
    private boolean blinkOff;
    private long blinkStartTime;
    private long blinkInterval = 2000L;
    private int lastAction;
    /**
     * The caption is drawn until infoDuration milliseconds after this time, then endCountdown() is
     * called.
     */
    private long countdownStart;
    private long infoDuration = 3000L;
    /**
     * A non-null caption, while audio is not playing, makes the chat screen draw countdownTimer at
     * countdownY.
     */
    private String captionText;
    private int countdownY;
    private LinkState countdownTimer;
    /**
     * Set when a command ends the session for the local player.
     */
    private boolean gameOver;
    /**
     * Shared by both throttled repaint methods, so calls to either delay the other.
     */
    private static long lastRepaintTime;
    private static long inputDelay;
    /** Enables the throttled repaints. */
    private static boolean repaintEnabled;
    /** The version text is drawn on the splash screen only once. */
    private boolean isVisible2 = true;
    /**
     * Width of the cached clock text, used to right-align it.
     */
    private static int clockWidth;

    /**
     * Parts are nick, sender, a flag field and an optional text. For a "PRISON" sender the target
     * is always the local player, flagParts[0] is the message type and stats start at index 1;
     * otherwise flagParts[0] is the target id, flagParts[1] the type and stats start at index 2.
     * Any exception, such as too few parts or flags, is swallowed, so a malformed command is
     * dropped after whatever steps already ran.
     */
    private void handleCommand(String[] parts) {
        try {
            String sender = parts[1];
            boolean isPrison = StringUtils.matches(sender, "PRISON");

            String[] flagParts = StringUtils.split(parts[2]);
            String nick = parts[0];
            String text = parts[3];

            int targetId;
            RatingData rating;
            if (!isPrison) {
                // The lookup may return null for an unknown id, which is handled only after the
                // local-player check.
                targetId = StringUtils.parseIndex(flagParts[0]);
                rating = chatManager.findById(targetId);
            } else {
                // A prison command always concerns the local player's own rating, so targetId
                // equals the self id and the branch below is taken.
                targetId = chatManager.getSelf().getId();
                rating = chatManager.getSelf();
            }

            int firstStat;
            int messageType;
            if (!isPrison) {
                messageType = StringUtils.parseIndex(flagParts[1]);
                // firstStat is the index of the first stat field in flagParts.
                firstStat = 2;
            } else {
                messageType = StringUtils.parseIndex(flagParts[0]);
                firstStat = 1;
            }

            // The command concerns the local player.
            if (targetId == currentPageId()) {
                // The input form is closed only when no game client overlay is open.
                if (!gameClient.isOpen()) {
                    closeInputForm();
                }

                String finalMessage;
                // A non-blank text selects the reason message table and appends the text;
                // otherwise the plain table is used, both offset by the message type.
                if (text != null && !text.trim().equals("")) {
                    finalMessage = nick + " " + TextResources.get(TextResources.reasonMessages + messageType) + ": " + text;
                } else {
                    finalMessage = nick + " " + TextResources.get(TextResources.plainMessages + messageType);
                }

                Navigator.showAlert(finalMessage, Navigator.getCurrent(), false);
                // Session state is cleared and the connection mode reset before the navigator
                // action is set.
                clearState();
                connection.setMode(0);
                this.gameOver = true;

                // The action tells the navigator which ending occurred: -100 for a normal command,
                // -101 for a prison one.
                if (!isPrison) {
                    Navigator.setAction(-100);
                } else {
                    Navigator.setAction(-101);
                }

                // Returning here skips the stat update and status line below, which apply only to
                // other players.
                this.screenState = SCREEN_BATTLE;
                return;
            }

            // A command naming an unknown player is ignored without logging.
            if (rating == null) {
                return;
            }

            // Stats stay -1 unless three fields follow firstStat. Example: a normal command with 5
            // flag fields has firstStat 2 and 5 > 4, so fields 2, 3 and 4 are parsed; with 4 fields
            // all stay -1.
            int stat1 = -1;
            int stat2 = -1;
            int stat3 = -1;
            if (flagParts.length > firstStat + 2) {
                stat1 = StringUtils.parseInt(flagParts[firstStat]);
                stat2 = StringUtils.parseInt(flagParts[firstStat + 1]);
                stat3 = StringUtils.parseInt(flagParts[firstStat + 2]);
            }
            // The fourth stat is always passed as -1.
            rating.setStats(stat1, stat2, stat3, -1);

            // The entry is updated with kind 2 for a normal command and 3 for a prison one.
            if (!isPrison) {
                chatManager.updateEntry(rating, 2);
            } else {
                chatManager.updateEntry(rating, 3);
            }

            // The line reads as "** ", the nick, the status message for the type and the target's
            // name, with the text in parentheses when non-blank.
            String statMsg = "** " + nick + " " + TextResources.get(TextResources.statusMessages + messageType) + " " + rating.getName();

            if (text != null && !text.trim().equals("")) {
                statMsg = statMsg + " (" + text + ")";
            }

            // The same rating goes to the message log, the channel list view and the event
            // dispatcher.
            addMessageByType(statMsg, 2, -1);
            channelListView.add(rating, 2);
            dispatchEvent(rating);

        } catch (Exception ignored) {
        }
    }

    /**
     * Adds every entry chatManager holds for the channel to the channel list view with kind 3,
     * then resets lastJoinIndex; an empty vector only resets the index.
     */
    private void refreshMessages(String channel) {
        Vector vector = chatManager.getEntries(channel);
        for (int i = 0; i < vector.size(); ++i) {
            RatingData rating = (RatingData) vector.elementAt(i);
            this.channelListView.add(rating, 3);
        }
        this.lastJoinIndex = 0;
    }

    /**
     * Only the sign of n counts: any negative value scrolls one step up and any positive value one
     * step down, so scrollBy(-5) calls scrollUp() once.
     */
    private static void scrollBy(int n) {
        if (n == 0) {
            return;
        }
        if (n < 0) {
            chatManager.scrollUp();
        } else if (n > 0) {
            chatManager.scrollDown();
        }
    }

    /**
     * The box is always 120 by 100 and is laid out after its text and size are set, before show().
     * Opening the game client with 2 makes paint() take its overlay branch, where the box is
     * drawn.
     */
    public final void showMessageBox(String text, int x, int y, boolean modal, boolean scrollable, boolean closable) {
        messageBoxes.setText(text);
        messageBoxes.setModal(modal);
        messageBoxes.setScrollable(scrollable);
        messageBoxes.setClosable(closable);
        messageBoxes.setPosition(x, y, true);
        messageBoxes.setSize(120, 100);
        messageBoxes.layout();
        messageBoxes.show();
        gameClient.open(2);
    }

    /**
     * Undoes showMessageBox(): hides the box, then resets and closes the game client overlay.
     */
    private void hideMessageBox() {
        messageBoxes.hide();
        gameClient.reset();
        gameClient.close();
    }

    /**
     * Repaints the canvas and waits until the paint has run, unless a text box
     * is visible or a paint is already in progress.
     */
    public static void repaintSync() {
        if (!instance.paintDone) {
            return;
        }
        if (authenticated) {
            Platform.sout("TEXTBOX VISIBLE");
            return;
        }
        // Clearing the flag marks a paint as pending and makes any concurrent call return at the
        // check above; the extra frame request lets paint() pass its frameRequests > frameCount2
        // test.
        instance.paintDone = false;
        instance.frameRequests++;
        instance.repaint();
        instance.serviceRepaints();
        // Wait for paint() to finish, giving up once the canvas is hidden.
        boolean waiting = true;
        while (!instance.paintDone && waiting) {
            // The loop ends once paint() sets paintDone again, or once the canvas is hidden while
            // initialized is false.
            waiting = instance.isShown() || instance.initialized;
            Thread.yield();
        }
        // The flag is restored even when the wait gave up, so later calls are not blocked.
        instance.paintDone = true;
        instance.repaintCount++;
    }

    /**
     * Sets the flag that gates both throttled repaint methods.
     */
    public static void setRepaintEnabled(boolean enabled) {
        repaintEnabled = enabled;
    }

    public static boolean isRepaintEnabled() {
        return repaintEnabled;
    }

    /** Repaints at most once per {@link #inputDelay} while enabled. */
    public static void repaintThrottled() {
        if (!repaintEnabled) {
            return;
        }
        // Example: with inputDelay 100 and the last repaint ending at 1000, a call at 1080 does
        // nothing and one at 1100 repaints. The time is taken after repaintSync() returns, so the
        // interval runs from the end of the paint.
        if (System.currentTimeMillis() - lastRepaintTime >= inputDelay) {
            repaintSync();
            lastRepaintTime = System.currentTimeMillis();
        }
    }

    /** Like {@link #repaintThrottled()}, at half the interval and without clearing the screen. */
    public static void repaintThrottledFast(boolean flag) {
        if (!repaintEnabled) {
            return;
        }
        // Example: with inputDelay 100 a repaint is allowed after 50 milliseconds; clearing
        // awayFlag first skips the full-screen clear unless paint() sets it again.
        if (System.currentTimeMillis() - lastRepaintTime >= inputDelay / 2L) {
            awayFlag = false;
            repaintSync();
            lastRepaintTime = System.currentTimeMillis();
        }
    }

    /**
     * Input is reset before the layout, which is not forced, so an unchanged size does nothing.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        resetInput2();
        updateLayout(newWidth, newHeight, false);
    }

    /**
     * Overlay, key and pointer state are reset so input held while hidden does not carry over;
     * only inputHandler is not null-checked and must be set.
     */
    public final void hideNotify() {
        if (gameClient != null) {
            gameClient.reset();
        }
        inputHandler.setHidden(true);
        if (keyState != null) {
            keyState.reset();
        }
        if (commandRouter != null) {
            commandRouter.reset();
        }
    }

    public final void showNotify() {
        if (gameClient != null) {
            gameClient.reset();
        }
        if (keyState != null) {
            keyState.reset();
        }
        if (commandRouter != null) {
            commandRouter.reset();
        }
    }

    /**
     * Example: 240 by 320 with no camera view gives a top margin of 10, a bottom margin of 50 and
     * clips of 220 by 270; a width of 176 or less uses a top margin of 6. With a camera view the
     * bottom margin is twice its height plus the top margin. Clips are raised to at least 120 by
     * 110, copied to baseWidth and baseHeight, and only then is clipX capped at 340, so a 480-wide
     * screen gives baseWidth 460 and clipX 340.
     */
    private static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        int bottomMargin = 50;
        int topMargin = width <= 176 ? 6 : 10;
        if (cameraView != null) {
            bottomMargin = (cameraView.getHeight() << 1) + topMargin;
        }
        clipX = screenWidth - 20;
        clipY = screenHeight - bottomMargin;
        if (clipX < 120) {
            clipX = 120;
        }
        if (clipY < 110) {
            clipY = 110;
        }
        baseWidth = clipX;
        baseHeight = clipY;
        if (clipX > 340) {
            clipX = 340;
        }
    }

    private void updateLayout(int newWidth, int newHeight, boolean force) {
        // Nothing is recorded while hidden, so the stored size stays old until a later call.
        if (!isShown()) {
            return;
        }
        if (!force && screenWidth == newWidth && screenHeight == newHeight) {
            return;
        } else {
            // The screen size and clips are set first because every panel below is sized from
            // them.
            setScreenSize(newWidth, newHeight);
            // On the menu screen with exitItem current, the main menu is rebuilt for the new size.
            if (screenState == SCREEN_BATTLE && Navigator.getCurrent() == exitItem) {
                showMainMenu();
            }
            if (Navigator.getCurrent() instanceof AlertItem) {
                Navigator.refresh();
            }
            if (chatList != null) {
                chatList.setSize(clipX, clipY);
                chatList.layout();
            }
            if (optionsMenu != null) {
                optionsMenu.setSize(clipX, clipY);
                optionsMenu.layout();
            }
            if (chatForm != null) {
                chatForm.setSize(clipX, clipY);
                chatForm.layout();
            }
            if (dialogPanel != null) {
                dialogPanel.setSize(clipX, clipY);
                dialogPanel.layout();
            }
            if (bottomPanel != null) {
                bottomPanel.setSize(clipX, clipY);
                bottomPanel.layout();
            }
            if (notificationList != null) {
                notificationList.setSize(clipX, clipY);
                notificationList.layout();
            }
            if (activeBuffer != null) {
                activeBuffer.setSize(clipX, clipY);
                activeBuffer.layout();
            }
            // Camera and alert views span the full screen, the key handler sits at the bottom by
            // the camera bar height, and the alert area fills the space between the top bar and
            // the key handler.
            if (keyHandler != null && cameraView != null) {
                cameraView.resize(screenWidth, screenHeight);
                alertView.resize(screenWidth, screenHeight);
                int w = screenWidth;
                keyHandler.setBounds(0, screenHeight - cameraView.getBarHeight(), w);
                if (alertManager != null) {
                    int bottom = keyHandler.getY() - DrawUtils.getTopBarHeight();
                    alertManager.setBounds(0, DrawUtils.getTopBarHeight(), screenWidth, bottom);
                }
            }
            // The chat area is anchored at the camera view's offset from the bottom, and the audio
            // view is sized from the chat height.
            if (chatManager != null && cameraView != null) {
                chatManager.setBounds(0, screenHeight - cameraView.getOffset(), screenWidth, connectionState);
                chatManager.layout();
                if (audioManager != null) {
                    int chatAreaHeight = chatManager.getHeight();
                    audioManager.setSize(screenWidth, chatAreaHeight);
                    int top = cameraView.getTop();
                    audioManager.setPosition(chatAreaHeight, top);
                    audioManager.layout();
                }
            }
            if (gameClient != null) {
                gameClient.resize(screenWidth, screenHeight);
            }
            updateCamera();
            // The media view is reset and laid out again only while it is showing.
            if (screenState == SCREEN_MEDIA) {
                Audio.reset();
                Audio.layout();
            }
        }
    }

    public final void paint(Graphics g) {
        Graphics gfx = g;
        // With a back buffer, all drawing goes to it and is copied to g at the end.
        if (canvasGraphics != null) {
            gfx = canvasGraphics;
        }
        // Paints not requested through repaintSync(), such as ones the system starts, draw nothing
        // and leave the handshake flags untouched.
        if (frameRequests <= frameCount2) {
            return;
        }

        StringUtils.resetClip(gfx);
        this.paintDone = false;
        // A game client that needs clearing cancels a pending clear, but the screen-state checks
        // below override this: media always clears and chat never does.
        if (gameClient != null && gameClient.needsClear()) {
            awayFlag = false;
        }
        if (screenState == SCREEN_MEDIA) {
            awayFlag = true;
        } else if (screenState == SCREEN_CHAT) {
            awayFlag = false;
        }
        if (awayFlag || forceRedraw) {
            // The clear is white only for a forced redraw on a platform where fnIsVersionKCell()
            // is true; otherwise it is black.
            if (forceRedraw && Platform.fnIsVersionKCell()) {
                gfx.setColor(0xFFFFFF);
            } else {
                gfx.setColor(0);
            }
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            awayFlag = false;
        }

        // The splash branch ends the paint early, still completing the handshake, counting the
        // frame and copying the back buffer.
        if (forceRedraw || inSplash) {
            if (splashImage != null) {
                gfx.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                elapsedTime += connectTime;
                StringUtils.seed = StringUtils.mix(StringUtils.seed, elapsedTime);
                // Clearing this lets repaintSync() stop waiting once the canvas is hidden.
                initialized = false;
            }
            if (inSplash) {
                if (logoImage != null) {
                    // Anchored at its top-right point, the logo sits in the top-right corner.
                    gfx.drawImage(logoImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                }
                nickCache.paint(gfx);
                // The version text is drawn on the first splash frame only.
                if (isVisible2) {
                    MathUtil.drawText(gfx, "7.2", 4, 0, 0, 2);
                    isVisible2 = false;
                }
            }
            this.paintDone = true;
            frameCount2++;
            if (canvasGraphics != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
            return;
        }

        // State 0 draws nothing past the optional clear.
        if (screenState != 0) {
            Navigator.setActive(false);
            // chatBottom is the screen height less the height of createSession(), used as the clip
            // bottom for most overlays.
            int chatBottom = screenHeight - createSession().getHeight();
            int overlayHeight = 0;
            // When the game client is open its content is drawn first, then each visible overlay
            // in order, so later ones cover earlier ones; message boxes and alerts clip above the
            // alert view instead of chatBottom.
            if (gameClient.isOpen()) {
                StringUtils.resetClip(gfx);
                overlayHeight = gameClient.paintContent(gfx);
                StringUtils.resetClip(gfx);
                if (bottomPanel.isVisible()) {
                    DrawUtils.setClip(gfx, 0, 0, screenWidth, chatBottom);
                    bottomPanel.paint(gfx);
                }
                if (dialogScreen.isVisible()) {
                    DrawUtils.setClip(gfx, 0, 0, screenWidth, chatBottom);
                    dialogScreen.paint(gfx);
                }
                if (messageBoxes != null && messageBoxes.isVisible()) {
                    DrawUtils.setClip(gfx, 0, 0, screenWidth, screenHeight - alertView.getHeight());
                    messageBoxes.paint(gfx);
                }
                if (Navigator.isShowing() && Navigator.getCurrent() == contextMenu && contextMenu.isVisible()) {
                    DrawUtils.setClip(gfx, 0, 0, screenWidth, chatBottom);
                    contextMenu.paint(gfx);
                }
                if (alertScreen != null && alertScreen.isVisible()) {
                    DrawUtils.setClip(gfx, 0, 0, screenWidth, screenHeight - alertView.getHeight());
                    alertScreen.paint(gfx);
                }
            }
            // Screen-specific drawing happens only when the open game client reported no content
            // height.
            if (overlayHeight <= 0) {
                boolean paintView = true;
                boolean gameManager;
                switch (screenState) {
                    case 1: {
                        audioManager.paint(gfx);
                        audioManager.paintHeader(gfx, chatManager.getHeader());
                        cameraView.setVisible(true);
                        if (!Audio.playing && captionText != null) {
                            countdownTimer.draw(gfx, Connection.getCaptionX(), countdownY, 6);
                            if (System.currentTimeMillis() - countdownStart >= infoDuration) {
                                endCountdown();
                            }
                        }
                        if (!audioManager.isExpanded()) {
                            chatManager.paint(gfx, (chatState == 0));
                            chatManager.getHeight();
                            // Example: unreadCount 7 and menuIndex 4 give 3, capped to 2; the
                            // badge icon is badgeIconBase plus 0 to 2.
                            int unreadBadge = unreadCount - menuIndex;
                            if (unreadBadge > 2) {
                                unreadBadge = 2;
                            }
                            // Alternate between the notification icons and the unread badge.
                            int cardCount = notificationList.getItemCount();
                            // Each blinkInterval toggles between cards and badge, but with no
                            // unread items the cards stay shown; each return to cards advances the
                            // index, so with 3 cards index 2 wraps to 0. With no cards the badge
                            // always shows.
                            if (cardCount > 0) {
                                if (System.currentTimeMillis() - blinkStartTime >= blinkInterval) {
                                    blinkOff = !blinkOff;
                                    if (unreadBadge == 0) {
                                        blinkOff = false;
                                    }
                                    if (!blinkOff) {
                                        cardIndex = (cardIndex + 1) % cardCount;
                                    }
                                    blinkStartTime = System.currentTimeMillis();
                                }
                            } else {
                                blinkOff = true;
                            }
                            int cardCenterY = 0;
                            int iconCenterY = rectangle.getY() + rectangle.getHeight() / 2;
                            int cardRightX = screenWidth - 10;
                            LinkState image;
                            if (!blinkOff) {
                                Card currentCard = notificationList.getItem(cardIndex % cardCount);
                                boolean isConfirmFlip = currentCard.getState() == 1;
                                // A card in state 1 drops by one pixel during the second half of
                                // every 500 millisecond period, so it bobs.
                                if (isConfirmFlip && System.currentTimeMillis() % 500L > 250L) {
                                    cardCenterY = 1;
                                }
                                image = currentCard.getIcon();
                            } else {
                                image = DrawUtils.getIcon(DrawUtils.badgeIconBase + unreadBadge);
                            }
                            if (image != null) {
                                image.draw(gfx, cardRightX, iconCenterY + cardCenterY, 3);
                            }
                            chatManager.paintOverlay(gfx);
                            DrawUtils.paintFrame(gfx);
                            // The soft keys come from chatManager only when no cursor is active,
                            // the navigator is idle and the audio view is collapsed.
                            if (chatState != 1 && Navigator.isIdle() && !audioManager.isExpanded()) {
                                cameraView.setLeftCommand(chatManager.getLeftCommand());
                                cameraView.setRightCommand(chatManager.getRightCommand());
                            }
                        }
                        if (chatState == 1) {
                            int chatX = screenWidth / 2;
                            int chatListY = chatManager.getCursorY();
                            DrawUtils.paintMarker(gfx, chatX, chatListY);
                        }
                        // The padding doubles as drawClock()'s display mode: 4 right-aligns the
                        // clock 5 pixels from the right edge, while compact audio gives mode 0 at
                        // x 5.
                        int clockPaddingTop = Audio.compact ? 0 : 4;
                        Dialog.update();
                        drawClock(gfx, 5, 1, clockPaddingTop);
                        paintActiveView(gfx);
                        if (screenState == SCREEN_CHAT && chatState != 1) {
                            gameManager = !audioManager.isExpanded();
                            if (gameManager && Navigator.isIdle()) {
                                chatManager.paintIndicator(gfx);
                            }
                        }
                        Navigator.paint(gfx);
                        // Cleared so the generic paintActiveView() after the switch does not run a
                        // second time.
                        paintView = false;
                        break;
                    }
                    case 3:
                    case 4: {
                        // With the game client open this screen draws nothing, leaving the
                        // overlay's content as drawn; otherwise the background is drawn and the
                        // next paint is set to clear the screen.
                        gameManager = (gameClient != null && gameClient.isOpen());
                        if (gameManager) break;
                        DrawUtils.paintBackground(gfx, false);
                        awayFlag = true;
                        Navigator.paint(gfx);
                        baseTime = baseTime - 1;
                        break;
                    }
                    // The media view disables the navigator, shows the alert view, then draws
                    // audio, active view and navigator in that order.
                    case 5: {
                        Navigator.setActive(false);
                        alertView.setVisible(true);
                        Audio.paint(gfx);
                        paintActiveView(gfx);
                        Navigator.paint(gfx);
                        paintView = false;
                        break;
                    }
                    default:
                        break;
                }
                // States without their own view painting, such as 3 and 4, get the active view
                // drawn here.
                if (screenState != 0 && paintView) {
                    paintActiveView(gfx);
                }
            }
            // The game client's overlay is drawn last, over everything else.
            if (gameClient.isOpen()) {
                gameClient.paintOverlay(gfx, true);
            }
        }

        if (canvasGraphics != null) {
            g.drawImage(backBuffer, 0, 0, 0);
        }
        // Marks the paint done, releasing the wait in repaintSync().
        this.paintDone = true;
        frameCount2++;
    }

    public void keyPressed(int keyCode) {
        // Key events go to the shared MultiME handler with this canvas as the source.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    protected final void pointerPressed(int xVal, int yVal) {
        commandRouter.press(xVal, yVal);
    }

    protected final void pointerReleased(int xVal, int yVal) {
        // The router handles the release before cursorIndex is reset and the views release their
        // pointers.
        commandRouter.release();
        cursorIndex = 0;
        releasePointers();
    }

    protected final void pointerDragged(int xVal, int yVal) {
        commandRouter.drag(xVal, yVal);
    }

    private static void releasePointers() {
        // Only cameraView is null-checked, so alertView and gameClient must be set whenever it is.
        if (cameraView != null) {
            cameraView.releasePointer();
            alertView.releasePointer();
            gameClient.releasePointer();
        }
    }

    /**
     * Draws the clock, refreshing its text at most every 3 seconds. A display
     * mode of 4 right-aligns it, {@code x} then being the right margin.
     */
    public final void drawClock(Graphics g, int x, int y, int displayMode) {
        long currentTime = System.currentTimeMillis();
        // Example: with deadline 10000 the text stays cached until 13000, when it and its width
        // are recomputed.
        if (currentTime >= deadline + 3000L) {
            deadline = currentTime;
            clockText = StringUtils.formatTime(currentTime);
            clockWidth = MathUtil.textWidth(clockText, 3);
        }

        // Example: screenWidth 240, x 5 and a text width of 40 give x = 195, drawn with mode 0.
        if (displayMode == 4) {
            x = screenWidth - x - clockWidth;
            displayMode = 0;
        }

        MathUtil.drawText(g, this.clockText, x, y, displayMode, 3);
    }

    /**
     * Only sets the flag; nothing else is paused here.
     */
    public final void pauseGame() {
        isNewMessage = true;
    }

    public final void resumeGame() {
        isNewMessage = false;
        // Shows again the displayable saved for resuming.
        setCurrent(savedDisplayable);
    }
}
