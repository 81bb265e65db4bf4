package galaxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ConnectionManager;
import unnamed.ObjectRegistry;
import unnamed.SoundPlayer;
import unnamed.AddonManager;
import unnamed.FontManager;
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
import unnamed.StatusItem;
import unnamed.DialogScreen;
import unnamed.ContentPanel;
import unnamed.BrowserForm2;
import unnamed.ErrorText;
import unnamed.Screen2;

public final class Display extends Canvas implements ScreenListener, Runnable, CommandListener, PublicKeys {

    public static int connectionState;
    private static int mode;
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
    private boolean canvasActive;
    private long idleSince;
    private long keyRepeatDelay;
    private long longPressMillis;
    private long gcIntervalMillis;
    private long idleStart;
    private String clockText;
    private static ServerSession logWriter;
    public static boolean active;
    private boolean frameReady;
    private boolean canvasReady;
    
    private int cursorX;
    private int completedPaints;
    private boolean showingSplash;
    private Image logoImage;
    private Image backImage;
    private long pauseStart;
    private long animDelay;
    private boolean loading;
    
    private int chatMode;
    private static ObjectRegistry chatManager;
    private int itemCount;
    private int ackCount;

    private long animStart;
    private int itemWidth;
    private int itemHeight;
    public int screenState;
    private static String lastMessage;
    private static Form commandBar;
    public static String appTitle;
    private static ErrorText chatForm;
    public static GameMap gameMap;
    private static ContentPanel contentView;
    public static ScrollBar resourceLoader;
    private static ViewBounds colorScheme;
    public static int canvasX;
    public static int canvasY;
    public static int frameWidth;
    public static int frameHeight;
    
    public FormScreen mainMenu;
    private FormScreen chatMenu;
    private FormScreen channelMenuItem;
    private static FormScreen aboutScreen;
    private FormScreen contextMenu;
    public FormScreen chatScreen;
    private FormScreen chatItem;
    private FormScreen playerMenuItem;
    private FormScreen channelScreen;
    private ViewBounds cancelButton;
    public static KeyCodes displayListener;
    public static PointerTracker imageStore;
    public static Theme chatView;
    private static Theme alternateView;
    public static SoundPlayer chatDisplay;
    
    private InputHandler inputHandler;
    private InputHandler keyHandler;
    public static ConnectionManager connection;
    private int idleTimeoutMs;
    public static boolean exiting;
    private BrowserForm2 browserForm;
    private String lastRoomName;
    private int cursorIndex;

    private Graphics graphics;
    private Image cursorImage;
    public static ProgressBarView audioPlayer;
    private static boolean isFormScreen;
    private String lastError;
    private String historyMarker;
    private boolean hintVisible;
    private static String connectTarget;
    private static String[] fallbackServers;
    
    private int loopCount;
    private int maxChars;
    private int charCount;
    private boolean blinkOff;
    private long lastBlinkTime;
    private long blinkInterval;
    private int dragOffset;
    private int promptStep;
    private long lastCommandTime;
    private long reconnectDelay;
    
  
    private String joinedChannel;
    private int cursorColumn;
    private ImageData iconDrawer;
    private static long lastPollTime;
    private static long frameDelay;
    private static boolean firstLaunch;
    private boolean autoScroll;

    public static boolean keyPressedFlag;
    private static int clockWidth;
    
    {
    	// These are milliseconds except maxChars. blinkInterval is the status icon's alternation
    	// period and reconnectDelay how long the join notice shows.
    	idleTimeoutMs = 60000;
    	longPressMillis = 500;
    	gcIntervalMillis = 3000;
    	animDelay = 1500;
    	maxChars = 10;
    	blinkInterval = 2000;
    	reconnectDelay = 3000;
    	autoScroll = true;
    }

    private void resetSession() {
        browserForm.reset();
        connection.refresh();
        connection.clear();
    }

    // Requests a repaint and waits until paint() has finished or the canvas is gone.
    public static void pollNetwork() {
        // frameReady is false while a paint is in progress or still awaited, so nested or
        // concurrent polls return at once instead of queuing a second frame.
        if (!instance.frameReady) {
            return;
        }
        if (isFormScreen) {
            Log.sout("TEXTBOX VISIBLE");
            return;
        }
        // Clearing frameReady and bumping cursorX past completedPaints lets exactly one paint()
        // through. paint() sets frameReady back to true when it finishes, which ends the wait
        // below.
        instance.frameReady = false; 
        instance.cursorX++;
        instance.repaint();
        instance.serviceRepaints();
        int i = 1;
        // The wait also ends once the canvas is neither shown nor canvasReady. Without that, a
        // poll made while hidden would spin forever, since paint() is never called.
        while (!instance.frameReady && i == 1) {
            i = (!instance.isShown() && !instance.canvasReady) ? 0 : 1;
            Thread.yield();
        }
        // This is forced true even when the loop ended because the canvas was hidden. Otherwise
        // the guard at the top would block every later poll.
        instance.frameReady = true;
        instance.columnIndex++;
    }

    public static void setLogEnabled(boolean enabled) {
        Display.firstLaunch = enabled;
    }

    public static boolean isTickEnabled() {
        return firstLaunch;
    }

    public static void tickIfDue() {
        if (!firstLaunch) {
            return;
        }
        // This polls at most once per frameDelay (100 ms after init). Nothing runs while
        // firstLaunch is false.
        if (System.currentTimeMillis() - lastPollTime >= frameDelay) {
            pollNetwork();
            lastPollTime = System.currentTimeMillis();
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        if (!firstLaunch) {
            return;
        }
        // The half interval here is 50 ms by default. Clearing active first means the forced frame
        // is not blanked.
        if (System.currentTimeMillis() - lastPollTime >= frameDelay / 2L) {
            active = false;
            pollNetwork();
            lastPollTime = System.currentTimeMillis();
        }
    }

    public final void sizeChanged(int width, int height) {
        clearInputState();
        relayout(width, height, false);
    }

    public final void hideNotify() {
        if (connection != null) {
            connection.refresh();
        }
        // The input handler is paused and both trackers are reset, so keys or touches held when
        // the canvas is hidden do not stay down.
        inputHandler.setPaused(true);
        if (displayListener != null) {
            displayListener.reset();
        }
        if (imageStore != null) {
            imageStore.reset();
        }
    }

    public final void showNotify() {
        if (connection != null) {
            connection.refresh();
        }
        if (displayListener != null) {
            displayListener.reset();
        }
        if (imageStore != null) {
            imageStore.reset();
        }
    }

   
    private static void computeLayout(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        int reserved = 50;
        // pad is 6 on screens up to 176 wide, 10 otherwise. Without chatView, 50 rows are
        // reserved.
        int pad = width <= 176 ? 6 : 10;
        if (chatView != null) {
            reserved = (chatView.getHeight() << 1) + pad;
        }
        canvasX = screenWidth - 20;
        canvasY = screenHeight - reserved;
        if (canvasX < 120) {
            canvasX = 120;
        }
        if (canvasY < 110) {
            canvasY = 110;
        }
        // Frame size is taken before canvasX is capped at 340, so frameWidth can exceed canvasX.
        // Example: width 480 gives frameWidth 460 and canvasX 340. Minimums are 120 by 110, so
        // height 100 still gives canvasY 110.
        frameWidth = canvasX;
        frameHeight = canvasY;
        if (canvasX > 340) {
            canvasX = 340;
        }
    }

    private void relayout(int width, int height, boolean force) {
        if (!isShown()) {
            return;
        }
        // Size is recorded only in computeLayout, so an unchanged size is ignored unless forced. A
        // resize while hidden is not recorded either.
        if (!force && screenWidth == width && screenHeight == height) {
            return;
        }
        computeLayout(width, height);
        if (screenState == 3 && ScreenManager2.getCurrent() == mainMenu) {
            resetToMenu();
        }
        if (ScreenManager2.getCurrent() instanceof DialogScreen) {
            ScreenManager2.refreshDialog();
        }
        if (chatMenu != null) {
            chatMenu.setSize(canvasX, canvasY);
            chatMenu.layout();
        }
        if (channelMenuItem != null) {
            channelMenuItem.setSize(canvasX, canvasY);
            channelMenuItem.layout();
        }
        if (chatItem != null) {
            chatItem.setSize(canvasX, canvasY);
            chatItem.layout();
        }
        if (aboutScreen != null) {
            aboutScreen.setSize(canvasX, canvasY);
            aboutScreen.layout();
        }
        if (chatScreen != null) {
            chatScreen.setSize(canvasX, canvasY);
            chatScreen.layout();
        }
        if (channelScreen != null) {
            channelScreen.setSize(canvasX, canvasY);
            channelScreen.layout();
        }
        if (playerMenuItem != null) {
            playerMenuItem.setSize(canvasX, canvasY);
            playerMenuItem.layout();
        }
        if (gameMap != null && chatView != null) {
            chatView.resize(screenWidth, height);
            // alternateView is used under the chatView check alone, here and in releaseInput, so
            // the two must be set together.
            alternateView.resize(screenWidth, height);
            int w = screenWidth;
            gameMap.setBounds(0, height - chatView.getMapOffset(), w);
            if (colorScheme != null) {
                // colorScheme fills the band from the top margin down to the top of the map.
                int bottom = gameMap.getBottom() - Resources2.getTopMargin();
                colorScheme.setBounds(0, Resources2.getTopMargin(), screenWidth, bottom);
            }
        }
        if (chatManager != null && chatView != null) {
            chatManager.setBounds(0, height - chatView.getChatOffset(), screenWidth, connectionState);
            chatManager.layout();
            if (chatDisplay != null) {
                int b = chatManager.getHeight();
                chatDisplay.setSize(screenWidth, b);
                int sideHeight = chatView.getSideHeight();
                chatDisplay.setOffsets(b, sideHeight);
                chatDisplay.layout();
            }
        }
        if (connection != null) {
            connection.resize(screenWidth, height);
        }
        updateMenuButton();
        if (screenState == 5) {
            Settings.layout();
            Settings.refresh();
        }
    }

    public final void paint(Graphics screen) {
        Graphics target = screen;
        if (graphics != null) {
            target = this.graphics;
        }
        // This skips repaints the system asks for on its own. Only a paint requested through
        // pollNetwork raises cursorX above completedPaints. Example: with both at 5 the call
        // returns; after a poll cursorX is 6, so one frame draws and completedPaints becomes 6.
        if (cursorX <= completedPaints) {
            return;
        }
        Painter.resetGraphics(target);
        // This is held false for the whole frame and set true only at the end, which is what
        // pollNetwork waits on.
        frameReady = false;
        if (connection != null && connection.coversScreen()) {
            active = false;
        }
        // State 5 always forces the full clear and state 1 suppresses it. In other states the flag
        // set elsewhere decides.
        if (screenState == 5) {
            active = true;
        } else if (screenState == 1) {
            active = false;
        }
        if (active || showingSplash) {
            if (showingSplash && Log.fnIsVersionKCell()) {
                target.setColor(16777215);
            } else {
                target.setColor(0);
            }
            target.fillRect(0, 0, screenWidth, screenHeight);
            // The clear happens once per request. Whoever wants another must set active again.
            active = false;
        }
        Graphics g;
        Display self;

        if (showingSplash || loading) {
        	g = target; self = this;

            if (self.logoImage != null) {
            	 g.drawImage(self.logoImage, screenWidth / 2, screenHeight / 2, 3);
            	 // Every splash frame that draws the logo advances gameTimeMillis by hashSeedA and
            	 // reshuffles Painter.alphabet. Both feed getUserSuffix, so its result depends on
            	 // how many such frames were painted. With the initial values, 33 becomes 65 after
            	 // the first frame.
            	 gameTimeMillis += hashSeedA;
                 Painter.alphabet = Painter.shuffle(Painter.alphabet, gameTimeMillis);
                 // Clearing canvasReady lets pollNetwork stop waiting once the canvas is no longer
                 // shown.
                 self.canvasReady = false;
            }
            if (self.loading) {
                if (self.backImage != null) {
                    g.drawImage(self.backImage, screenWidth, 0, 24);
                }
                audioPlayer.paint(g);
                // The version text is drawn only on the first loading frame, because the flag is
                // cleared right after.
                if (self.autoScroll) {
                    FontManager.drawString(g, "7.2", 4, 0, 0, 2);
                    self.autoScroll = false;
                }
            }
        } else if (screenState != 0) {
            ScreenManager2.clearBackdrop(false);
            int y = screenHeight - getActiveView().getHeight();
            int topPad = 0;
            if (connection.isShowing()) {
            	g = target; self = this;
            	Painter.resetGraphics(g);
                int h = connection.paintScreen(g);
                Painter.resetGraphics(g);
                topPad = h;
                if (chatScreen.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    chatScreen.paint(target);
                }
                if (chatForm.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    chatForm.paint(target);
                }
                if (browserForm != null && browserForm.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, screenHeight - alternateView.getHeight());
                    browserForm.paint(target);
                }
                if (ScreenManager2.hasCurrent() && ScreenManager2.getCurrent() == contextMenu && contextMenu.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, y);
                    contextMenu.paint(target);
                }
                if (contentView != null && contentView.isVisible()) {
                    Resources2.setClip(target, 0, 0, screenWidth, screenHeight - alternateView.getHeight());
                    contentView.paint(target);
                }
            }
            // A positive height from the connection screen means it already covers the view, so
            // state-specific drawing is skipped.
            if (topPad <= 0) {
                int handled = 1;
                switch (screenState) {
                    case 1:
                	 	g = target;
                	 	self = this;
                        chatDisplay.paintBackground(g);
                        chatDisplay.paintMessages(g, chatManager.getOffset());
                        chatView.setVisible(true);
                        if (!Settings.quietMode) {
                        	Graphics g2 =g;
                            if (self.joinedChannel != null) {
                                self.iconDrawer.draw(g2, SoundPlayer.getTextX(), self.cursorColumn, 6);
                                // The join notice stays for reconnectDelay ms (3000 by default)
                                // after lastCommandTime.
                                if (System.currentTimeMillis() - self.lastCommandTime >= self.reconnectDelay) {
                                    self.hideJoinNotice();
                                }
                            }
                        }
                        if (!chatDisplay.isExpanded()) {
                            chatManager.paintList(g, self.chatMode == 0);
                            
                            Graphics g2 = g;
                            int width = screenWidth;
                            chatManager.getHeight();
                            int slotIndex;
                            // This is the count of lines not yet acknowledged, capped at 2, and it
                            // picks one of three status icons from statusIconBase. Example:
                            // itemCount 7 and ackCount 3 give 4, which becomes 2.
                            if ((slotIndex = self.itemCount - self.ackCount) > 2) {
                                slotIndex = 2;
                            }
                            int count;
                            if ((count = self.channelScreen.getItemCount()) > 0) {
                                // Every blinkInterval ms the icon alternates between the current
                                // channel item and the status icon. With nothing pending,
                                // slotIndex 0 pins it to the item. The count > 0 check guards the
                                // modulo against zero items.
                                if (System.currentTimeMillis() - self.lastBlinkTime >= self.blinkInterval) {
                                    self.blinkOff = !self.blinkOff;
                                    if (slotIndex == 0) {
                                        self.blinkOff = false;
                                    }
                                    if (!self.blinkOff) {
                                        self.charCount = (self.charCount + 1) % count;
                                    }
                                    self.lastBlinkTime = System.currentTimeMillis();
                                }
                            } else {
                                self.blinkOff = true;
                            }
                            int iconOffset = 0;
                            int width2 = screenWidth;
                            int iconY = self.cancelButton.getY() + self.cancelButton.getHeight() / 2;
                            int iconX = screenWidth - 10;
                            ImageData icon;
                            if (!self.blinkOff) {
                                StatusItem item;
                                // An item in state 1 bobs down one pixel during the second half of
                                // every 500 ms.
                                if ((item = self.channelScreen.getItem(self.charCount)).getState() == 1 && System.currentTimeMillis() % 500L > 250L) {
                                    iconOffset = 1;
                                } else {
                                    iconOffset = 0;
                                }
                                icon = item.getIcon();
                            } else {
                                icon = Resources2.getIcon(Resources2.statusIconBase + slotIndex);
                            }
                            if (icon != null) {
                                icon.draw(g2, iconX, iconY + iconOffset, 3);
                            }
                            chatManager.paintFrame(g);
                            Resources2.drawOverlay(g);
                            if (self.chatMode != 1 && ScreenManager2.isEmpty() && !chatDisplay.isExpanded()) {
                                chatView.setLeftCommand(chatManager.getLeftCommand());
                                chatView.setRightCommand(chatManager.getRightCommand());
                            }
                        }
                        if (self.chatMode == 1) {
                            Resources2.drawMarker(g, screenWidth / 2, chatManager.getCursorY());
                        }
                        int yPos = Settings.clockOnLeft ? 0 : 4;
                        Screen2.updateTime();
                        self.drawClock(g, 5, 1, yPos);
                        paintActiveView(g);
                        if (self.screenState == 1 && self.chatMode != 1 && !chatDisplay.isExpanded() && ScreenManager2.isEmpty()) {
                            chatManager.paintInput(g);
                        }
                        ScreenManager2.paintCurrent(g);
                        handled = 0;
                        break;
                    case 3:
                    case 4:
                    	g = target;
                    	self = this;
                        if (connection != null && connection.isShowing()) {
                            break;
                        }
                        Resources2.paintBackground(g, false);
                        active = true;
                        ScreenManager2.paintCurrent(g);
                        // This counts down on every state 3 or 4 frame. Starting from 0 it goes
                        // negative, which sets the high bits that getUserSuffix tests before
                        // choosing its starting hash.
                        baseTime--;
                        break;
                    case 5:
                    	g = target;
                    	self = this;
                        ScreenManager2.clearBackdrop(false);
                        alternateView.setVisible(true);
                        Settings.paintSettings(g);
                        paintActiveView(g);
                        ScreenManager2.paintCurrent(g);
                        handled = 0;
                        break;
                }
                // States that leave handled at 1 (3, 4, and unlisted ones, including the early
                // break) still get the active view painted here.
                if (screenState != 0 && handled == 1) {
                    paintActiveView(target);
                }
            }
            if (connection.isShowing()) {
                connection.paintOverlay(target, true);
            }
        }
        if (graphics != null) {
            screen.drawImage(cursorImage, 0, 0, 0);
        }
        frameReady = true;
        completedPaints++;
    }

    public void keyPressed(int keyCode) {
    	MultiME.globalKeyPressed(this, keyCode);
    }
    
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }
    
    public void __keyPressed(int keyCode) {
        keyPressedFlag = true;
        displayListener.press(keyCode);
        // Any key resets both idle timers.
        idleSince = 0L;
        animStart = 0L;
        // Either of these two key bits cancels the pointer gesture in progress.
        if (displayListener.isDown(131072) || displayListener.isDown(262144)) {
            imageStore.cancel();
        }
    }

    public void __keyRepeated(int keyCode) {
    	// does nothing
    }
    
    public void __keyReleased(int keyCode) {
        displayListener.release(keyCode);
        idleSince = 0L;
    }

    protected final void pointerPressed(int x, int y) {
        imageStore.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        imageStore.release();
        // A release clears the pressed state on every bar, including the connection overlay.
        itemHeight = 0;
        releaseInput();
    }

    protected final void pointerDragged(int x, int y) {
        imageStore.drag(x, y);
    }

    private static void releaseInput() {
        if (chatView != null) {
            chatView.clearPressed();
            alternateView.clearPressed();
            connection.clearPressed();
        }
    }

    public final void drawClock(Graphics graphics, int x, int y, int align) {
    	Display self = this;
    	long currentTimeMillis;
    	
        // The clock text and its width are recomputed at most every 3000 ms, which keeps
        // formatting out of most frames.
        if ((currentTimeMillis = System.currentTimeMillis()) < self.idleStart + 3000L) {
        	@SuppressWarnings("unused")
			String text = self.clockText;
        } else {
            self.idleStart = currentTimeMillis;
            self.clockText = Painter.formatTime(currentTimeMillis);
            clockWidth = FontManager.stringWidth(self.clockText, 3);
            @SuppressWarnings("unused")
            String text = self.clockText;
        }
        // Align 4 means right-aligned: x is taken as a margin from the right edge. Example: width
        // 240, x 5 and clockWidth 40 draw at 195 with anchor 0.
        if (align == 4) { 
        	x = screenWidth - x - clockWidth;
        	align = 0;
        } 
        FontManager.drawString(graphics, this.clockText, x, y, align, 3);
    }

    public final void activate() {
        this.canvasActive = true;
    }
    
    public final void deactivate() {
        this.canvasActive = false;
        // currentScreen is shown again when this canvas gives up the display.
        Display.setCurrentDisplay(currentScreen);
    }
    
    public final void handleCommand(String s, int kind, int slot) {
        clearInputState();
        // Kind 2 reopens the command bar. Every other kind closes the text box first. Only kinds 1
        // and 3 read input, and most slots act only on kind 1.
        if (kind != 2) {
            closeTextBox();
        }
        if (kind == 1 || kind == 3) {
            String s1;
            if ((s1 = AddonManager.getInput(s)) != null) {
                String s2 = s1.trim();
                switch (slot) {
                    case 2:
                        if (kind == 1) {
                            Hasher.submit(3, s2);
                        }
                        break;
                    case 3:
                        if (kind == 1) {
                            Hasher.submit(0, s2);
                        }
                        break;
                    case 4:
                        if (kind == 1) {
                            Hasher.submit(2, s2);
                        }
                        break;
                    case 5:
                        if (kind == 1 && s2.length() > 0) {
                        	Display self = this;
                        	String s3 = s2;
                        	
                            int cut;
                            char ch;

                            // When the text ends with lastRoomName, it is rewritten to a space,
                            // the room name minus its last character. With lastRoomName "ab", both
                            // "hi ab" and "hiab" become "hi a". lastRoomName is cleared after one
                            // use, whether or not it matched.
                            if (lastRoomName != null) {
                                if (s3.endsWith(self.lastRoomName)) {
                                    if ((cut = s3.length() - self.lastRoomName.length() - 1) >= 0) {
                                        if ((ch = s3.charAt(cut)) == ' ') {
                                            s3 = s3.substring(0, s3.length() - 1);
                                        } else {
                                        	s3 = new StringBuffer().append(s3.substring(0, cut + 1)).append(" ").
                                                    append(s3.substring(cut + 1, s3.length() - 1)).toString();
                                        }
                                    } else {
                                        s3 = s3.substring(0, s3.length() - 1);
                                    }
                                }
                                self.lastRoomName = null;
                            }
                            // itemCount numbers each outgoing line and rises after every send.
                            // paint() compares it with ackCount to pick the pending status icon.
                            self.queueLine("PRIVMSG " + String.valueOf(self.itemCount) + " :" + s3);
                            int msgType = -1;
                            if (Settings.colorOwnMessages) {
                                msgType = Resources2.highlightColor;
                            }
                            self.postMessage(chatManager.getCurrentChannel().getId(), chatManager.getCurrentChannel().getName(), s3, msgType);
                            chatManager.getCurrentChannel().markRead();
                            self.itemCount++;
                            chatDisplay.scrollToEnd();
                        }
                        break;
                    case 10:
                        if (kind == 1 && s2.length() > 0) {
                        	Display self = this;
                        	String s3 = s2;
                        	
                            // The account id and name are saved before RECOVER is queued. Empty
                            // input or cancelling abandons recovery and returns to the menu.
                            self.lastError = String.valueOf(Settings.accountId);
                            self.historyMarker = Settings.accountName;
                            self.queueLine("RECOVER " + s3);
                            self.hintVisible = true;
                            logWriter.setState(4);
                        } else {
                            cancelRecovery();
                            resetToMenu();
                        }
                        break;
                    case 11:
                        if (kind == 1 && s2.length() > 0) {
                        	Display self = this;
                        	String s3 = s2;
                            chatDisplay.scrollToEnd();
                            self.queueLine(":adv PRIVMSG " + String.valueOf(self.itemCount) + " :" + s3);
                            self.itemCount++;
                        }
                        break;
                    case 12:
                        if (kind == 1) {
                            handlePromptStep(s2, promptStep);
                        } else if (screenState != 5) {
                            resetToMenu();
                        }
                       
                        break;
                    case 13:
                        if (kind == 1) {
                            Hasher.submit(4, s2);
                        }
                        break;
                    case 6:
                        if (kind == 1) {
                            // The name must be non-empty and contain no space. Otherwise a message
                            // is shown and nothing is opened.
                            if (s2.length() > 0 && s2.indexOf(" ") < 0) {
                                ScreenManager2.showScreen(null, 0);
                                openByName(s2);
                            } else {
                                ScreenManager2.showMessage(null);
                            }
                        } else {
                            showIntro();
                        }
                        break;
                }
            }
        } else if (kind == 2) {
            showDisplayable(commandBar);
        }
        // This requests a full-screen clear on the next paint, so the closed text box leaves no
        // trace.
        active = true;
    }

    public final void clearInputState() {
        displayListener.reset();
        idleSince = 0L;
        imageStore.reset();
    }

    public final void clearPending() {
        if (chatMode == 1) {
            chatMode = 0;
        }
    }

    public static Form getCommandBar() {
        Display self = Display.instance;
        
        // The command bar is created on first use.
        if (commandBar == null) {
            createTextBox();
        }
        Display self2 = Display.instance; self = self2;
        
        return commandBar;
    }

    // Derives a scrambled copy of authToken keyed on the given text and the counters.
    public static String getUserSuffix(String suffix) {
        // A non-null suffix replaces the stored text and bumps elapsedTime, so each call with new
        // text changes the seed. A null suffix reuses the previous text. If none was ever stored,
        // length() throws and the method returns null.
        if (suffix != null) {
            Display.lastMessage = suffix;
            elapsedTime++;
        }
        try {
            long hash = 508L;
            // The seed starts at 508 (0x1FC). If baseTime is negative and bit 0x400 of elapsedTime
            // is set, the seed is 508 xor hashSeedA, except when elapsedTime mod 256 is 233, where
            // it stays 508. Otherwise it is 508 xor elapsedTime. Example: baseTime 0 and
            // elapsedTime 1032 give 0x1FC ^ 0x408 = 1524.
            if ((baseTime & 0xFFFFFFFF80000000L) != 0L && (elapsedTime & 0x400L) > 0L) {
                if (elapsedTime % 256L != 233L) {
                    hash = 0x1FCL ^ hashSeedA;
                }
            } else {
                hash = 0x1FCL ^ elapsedTime;
            }
            // Each character of the stored text adds its code times hashSeedA, so the result
            // changes with the text.
            for (int i = 0; i < Display.lastMessage.length(); i++) {
                hash += Display.lastMessage.charAt(i) * hashSeedA;
            }
            int length = authToken.length();
            long l1 = 1L;
            int i = length;
            long l2 = hash;
            // This reads authToken from its last character as base-63 digits (alphabet position
            // plus one), adding gameTimeMillis per character. A character missing from the
            // alphabet gets indexOf -1 and contributes only gameTimeMillis.
            for (int i1 = i - 1; i1 >= 0; i1--) {
                l2 += l1 * (Painter.alphabet.indexOf(authToken.charAt(i1)) + 1) + Display.gameTimeMillis;
                l1 *= 63L;
            }
            long l3 = l2;
            int[] is = new int[authToken.length()];
            // The scrambling works on a fresh char array, so authToken itself is left as it is.
            // The result always has authToken's length.
            char[] cs = authToken.toCharArray();
            Screen2.fillKey(is, l3);
            int a1 = RecordStore.mix(cs, is, 1);
            new StringBuffer().append(Display.lastMessage).append(authToken).toString();
            SoundPlayer.unscramble(length, cs, l3, is, a1);
            String s1 = null;
            return s1 = new String(cs);
        } catch (Exception e) {
            return null;
        }
    }

    public static void staticClinitSuperClone() {
    	MultiME.classLoaded("galaxy.be");
    	
        // These are the starting values. gameTimeMillis, hashSeedA, elapsedTime and baseTime seed
        // getUserSuffix, so changing any of them changes every token it returns.
        Display.connectionState = 82;
        Display.mode = 0;
        Display.screenWidth = 240;
        Display.screenHeight = 320;
        Display.authToken = "5itndg36hj";
        Display.hashSeedA = 32L;
        Display.elapsedTime = 1031L;
        Display.gameTimeMillis = 33L;
        Display.baseTime = 0L;
        Display.logWriter = new ServerSession();
        String[] ss = {"30", "188", "13", "55"};
        Display.appTitle = "";
        Display.chatForm = new ErrorText();
        Display.gameMap = new GameMap();
        Display.resourceLoader = new ScrollBar();
        Display.colorScheme = new ViewBounds();
        Display.displayListener = new KeyCodes();
        Display.imageStore = new PointerTracker();
        Display.chatDisplay = new SoundPlayer();
        Display.audioPlayer = new ProgressBarView();
        Display.fallbackServers = new String[] {"120", "103"};
        Display.frameDelay = 100L;
        Display.firstLaunch = true;
        Display.clockWidth = 0;
    }
    
    /**
     * This returns the listed statics to zero, null or false, so a later call to
     * staticClinitSuperClone starts from known values.
     */
    public static void staticSuperCleaningRoutine() {
    	Display.connectionState = 0;
    	Display.mode = 0;
        Display.screenWidth = 0;
        Display.screenHeight = 0;
        Display.authToken = null;
        Display.defaultHost = null;
        Display.clientVersion = null;
        Display.hashSeedA = 0L;
        Display.elapsedTime = 0L;
        Display.gameTimeMillis = 0L;
        Display.baseTime = 0L;
        Display.midlet = null;
        Display.instance = null;
        Display.display = null;
        Display.currentScreen = null;
        Display.active = false;
        Display.chatManager = null;
        Display.lastMessage = null;
        Display.commandBar = null;
        Display.appTitle = null;
        Display.chatForm = null;
        Display.contentView = null;
        Display.canvasX = 0;
        Display.canvasY = 0;
        Display.frameWidth = 0;        
        Display.frameHeight = 0;        
        Display.aboutScreen = null;
        Display.chatView = null;
        Display.alternateView = null;
        Display.connection = null;
        Display.exiting = false;
        Display.isFormScreen = false;
        Display.connectTarget = null;
        Display.lastPollTime = 0L;
        Display.frameDelay = 0L;
        Display.firstLaunch = false;
        Display.keyPressedFlag = false;
        Display.clockWidth = 0;
    }
 

}
