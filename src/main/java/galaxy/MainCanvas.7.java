/*
 * Runs the client's main screen: it sizes the forms and bars from the screen dimensions, paints
 * either the splash and logo or the screen picked by screenState, and passes key and pointer
 * events to shared input routers. repaintAndWait and paint work as a handshake through paintDone
 * and the repaintRequests/repaintsDone counters, so a caller blocks until one frame has been
 * drawn. handleInput acts on the result of a text entry according to a value code: it sends chat
 * lines, recovery requests and other submissions. computeToken derives a reordered copy of the
 * token key from a counter, the input text and the hash fields. staticClinitSuperClone must run
 * before any static member is used, and staticSuperCleaningRoutine resets those statics
 * afterwards.
 */
package galaxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

import unnamed.ActionTarget;
import unnamed.BrowserForm;
import unnamed.ChannelItem;
import unnamed.ChatCallback;
import unnamed.ChatChannel2;
import unnamed.ChatChannels;
import unnamed.ChatForm;
import unnamed.ChatScreen;
import unnamed.ChatView;
import unnamed.ConfigStore;
import unnamed.ContextMenu;
import unnamed.DialogPanel;
import unnamed.FontLoader;
import unnamed.GameSession;
import unnamed.HintDrawer;
import unnamed.IconSprite;
import unnamed.InputRouter;
import unnamed.IrcConnection;
import unnamed.ItemNames;
import unnamed.Layout;
import unnamed.MessageSender;
import unnamed.NetworkInfo;
import unnamed.Overlay;
import unnamed.PointerInput;
import unnamed.ScreenBuffer;
import unnamed.TextStore;

public final class MainCanvas extends Canvas
  implements ChatCallback, Runnable, CommandListener, PublicKeys
{
  /**
   * Height given to the game session board in layoutScreens; staticClinitSuperClone sets it to 82.
   */
  public static int boardHeight;
  private static int loadState;
  private int completedWaits;
  public static int screenWidth;
  public static int screenHeight;
  public static String tokenKey;
  private String pendingText;
  private String statusText;
  private String titleText;
  private String infoText;
  private static String sharedText;
  private String inputText;
  private String replyText;
  public static String clientInfo;
  private String hintText;
  private boolean sessionActive;
  /**
   * Multiplies each input character in computeToken, and is added to hashOffset on every splash
   * frame.
   */
  public static long hashMultiplier;
  /**
   * Bumped whenever computeToken gets new input; its 0x400 bit and its value mod 256 choose the
   * hash seed.
   */
  private static long tokenCounter;
  public static long hashOffset;
  /**
   * Decremented on each state 3/4 frame; once it is negative its high bits change the seed branch
   * in computeToken.
   */
  private static long frameTicks;
  private static DeviceInfo logger;
  public static MainCanvas instance;
  private static FakeDisplay fakeDisplay;
  private static Displayable savedDisplayable;
  public boolean running;
  private boolean paused;
  private long idleTime;
  private long lastTick;
  private long shortDelay = 500L;
  private long longDelay = 3000L;
  private long clockUpdatedAt;
  private String clockText;
  private static ChatChannel2 channelHandler;
  public static boolean needsClear;
  /**
   * Handshake flag. repaintAndWait clears it before requesting a frame, and paint sets it when the
   * frame is finished.
   */
  private boolean paintDone;
  /**
   * While true, repaintAndWait keeps waiting even if the canvas is hidden; the first splash frame
   * clears it.
   */
  private boolean waitingForSplash;
  /**
   * paint draws only while requests exceed repaintsDone, so repaints the system starts on its own
   * draw nothing new.
   */
  private int repaintRequests;
  private int repaintsDone;
  private boolean showSplash;
  private Image splashImage;
  private Image logoImage;
  private long splashStart;
  private long splashDuration = 1500L;
  private boolean showLogo;
  /**
   * Mode 1 draws the loading indicator and stops the softkey labels from following the game
   * session.
   */
  private int inputMode;
  private static GameSession gameSession;
  /**
   * messageCounter minus readCounter gives the unread count for the header icon; messageCounter is
   * also the number sent in each PRIVMSG line.
   */
  private int messageCounter;
  private int readCounter;
  private long lastKeyTime;
  private int pointerState;
  private int dragDistance;
  /**
   * Selects what paint draws: 1 chat view, 3 and 4 background only, 5 client state; 0 draws
   * nothing below the overlay.
   */
  public int screenState;
  private static String tokenInput;
  private static ContextMenu textBox;
  public static String statusLine;
  private static ItemNames itemNames;
  public static Layout layout;
  private static DialogPanel dialog;
  public static ConfigStore config;
  private static IconSprite iconSprite;
  public static int formWidth;
  public static int formHeight;
  public static int fullFormWidth;
  public static int fullFormHeight;
  public ChatForm mainForm;
  private ChatForm menuForm;
  private ChatForm optionsForm;
  private static ChatForm sharedForm;
  private ChatForm overlayForm;
  public ChatForm statusForm;
  private ChatForm helpForm;
  private ChatForm aboutForm;
  private ChatForm channelList;
  private IconSprite headerSprite;
  public static InputRouter keyInput;
  public static PointerInput pointerInput;
  public static IrcConnection softkeys;
  private static IrcConnection menuSoftkeys;
  public static ChatView chatView;
  private MidiPlayer midiPlayer;
  private MidiPlayer midiPlayer2;
  public static Overlay overlay;
  private int timeoutMs = 60000;
  public static boolean developer;
  private BrowserForm browser;
  private String completionWord;
  private int selectedIndex;
  private Graphics offscreenGraphics;
  private Image offscreenImage;
  public static ScreenBuffer screenBuffer;
  private static boolean textBoxVisible;
  private String recoverId;
  private String recoverName;
  private boolean recovering;
  private static String lastUrl;
  private static String[] fallbackHosts;
  private int scrollOffset;
  private int pageSize = 10;
  /**
   * Index of the channel whose icon the header shows when it alternates away from the unread icon.
   */
  private int blinkChannelIndex;
  private boolean showUnread;
  private long lastBlinkToggle;
  private long blinkToggleInterval = 2000L;
  private int pendingCount;
  private int errorCount;
  private long noticeShownAt;
  private long noticeDuration = 3000L;
  private String noticeText;
  private int noticeY;
  private HintDrawer noticeDrawer;
  private static long lastBlink;
  private static long blinkInterval;
  private static boolean blinkEnabled;
  private boolean drawVersion = true;
  public static boolean anyKeyPressed;
  private static int clockWidth;

  private void refreshCommands()
  {
    // Invalidates the overlay before rebuilding it, so the rebuild picks up the browser's updated
    // commands.
    browser.updateCommands();
    overlay.invalidate();
    overlay.rebuild();
  }

  // Requests a repaint and waits until paint() has run or the canvas is hidden.
  public static void repaintAndWait()
  {
    // A false paintDone means a wait is already in progress, so a nested call returns at once
    // instead of stacking a second wait.
    if (!instance.paintDone) {
      return;
    }
    if (textBoxVisible) {
      DeviceInfo.sout("TEXTBOX VISIBLE");
      return;
    }
    // Cleared here and set again by paint; the added request lets paint pass its
    // requests-versus-done check.
    instance.paintDone = false;

    instance.repaintRequests += 1;

    instance.repaint();
    instance.serviceRepaints();

    int waiting = 1;

    // Exits when paint finishes, or when the canvas is hidden and no splash wait is pending;
    // without the second condition a hidden canvas would spin forever.
    while ((!instance.paintDone) && (waiting == 1)) {
      waiting = (!instance.isShown()) && (!instance.waitingForSplash) ? 0 : 1;
      Thread.yield();
    }

    // Forced true even after an early exit, so the next call is not mistaken for a nested one.
    instance.paintDone = true;
    instance.completedWaits += 1;
  }

  public static void setBlinkEnabled(boolean enabled)
  {
    blinkEnabled = enabled;
  }

  public static boolean isBlinkEnabled() {
    return blinkEnabled;
  }

  /**
   * Repaints at most once per blinkInterval, which is 100 ms by default.
   */
  public static void tickBlink() {
    if (!blinkEnabled) {
      return;
    }
    if (System.currentTimeMillis() - lastBlink >= blinkInterval) {
      repaintAndWait();
      lastBlink = System.currentTimeMillis();
    }
  }

  /**
   * Uses half the interval (50 ms by default) and leaves the previous frame uncleared.
   */
  public static void tickBlinkSlow(boolean force)
  {
    if (!blinkEnabled) {
      return;
    }
    if (System.currentTimeMillis() - lastBlink >= blinkInterval / 2L) {
      needsClear = false;
      repaintAndWait();
      lastBlink = System.currentTimeMillis();
    }
  }

  public final void sizeChanged(int w, int h)
  {
    // Clears held keys and pointer state, then relays out without forcing, so a size report that
    // matches the current size is ignored.
    resetInput();
    layoutScreens(w, h, false);
  }

  public final void hideNotify()
  {
    if (overlay != null) {
      overlay.invalidate();
    }

    midiPlayer.setPaused(true);

    if (keyInput != null) {
      keyInput.reset();
    }

    if (pointerInput != null)
      pointerInput.reset();
  }

  public final void showNotify()
  {
    if (overlay != null) {
      overlay.invalidate();
    }

    if (keyInput != null) {
      keyInput.reset();
    }

    if (pointerInput != null)
      pointerInput.reset();
  }

  /**
   * Example with a 240x320 screen and a 20-pixel softkey bar: bottomPadding = 40 + 10 = 50,
   * formWidth = 220, formHeight = 270. Screens 176 wide or less add 6 instead of 10, and with no
   * softkeys the padding stays 50.
   */
  private static void computeLayout(int w, int h)
  {
    screenWidth = w;
    screenHeight = h;

    int bottomPadding = 50;

    int textAreaHeight = w <= 176 ? 6 : 10;

    if (softkeys != null)
    {
      bottomPadding = (softkeys.getHeight() << 1) + textAreaHeight;
    }

    formWidth = screenWidth - 20;
    formHeight = screenHeight - bottomPadding;

    if (formWidth < 120) {
      formWidth = 120;
    }

    // Minimums of 120x110 keep forms usable on tiny screens; the full sizes keep the width before
    // the 340 cap, so a 400-wide screen gives fullFormWidth 380 and formWidth 340.
    if (formHeight < 110) {
      formHeight = 110;
    }

    fullFormWidth = formWidth;
    fullFormHeight = formHeight;

    if (formWidth > 340)
      formWidth = 340;
  }

  /**
   * Skipped while the canvas is hidden, and also when the size is unchanged unless force is true.
   * computeLayout must run first because every later step reads the sizes it sets.
   */
  private void layoutScreens(int w, int h, boolean force)
  {
    if (!isShown()) {
      return;
    }
    if ((!force) && (screenWidth == w) && (screenHeight == h)) {
      return;
    }

    computeLayout(w, h);

    // In state 3 the main form is shown again so it takes the new size; an open ChatScreen is
    // dismissed rather than resized.
    if ((screenState == 3) && (MessageSender.getCurrent() == mainForm))
      showMainForm();
    if ((MessageSender.getCurrent() instanceof ChatScreen)) {
      MessageSender.dismiss();
    }

    if (menuForm != null)
    {
      menuForm.setSize(formWidth, formHeight);
      menuForm.layout();
    }
    if (optionsForm != null)
    {
      optionsForm.setSize(formWidth, formHeight);
      optionsForm.layout();
    }
    if (helpForm != null)
    {
      helpForm.setSize(formWidth, formHeight);
      helpForm.layout();
    }
    if (sharedForm != null)
    {
      sharedForm.setSize(formWidth, formHeight);
      sharedForm.layout();
    }
    if (statusForm != null)
    {
      statusForm.setSize(formWidth, formHeight);
      statusForm.layout();
    }
    if (channelList != null)
    {
      channelList.setSize(formWidth, formHeight);
      channelList.layout();
    }
    if (aboutForm != null)
    {
      aboutForm.setSize(formWidth, formHeight);
      aboutForm.layout();
    }

    if ((layout != null) && (softkeys != null))
    {
      softkeys.setSize(screenWidth, screenHeight);
      menuSoftkeys.setSize(screenWidth, screenHeight);
      int width = screenWidth;
      // The layout bar sits directly above the full softkey height, and the icon sprite fills the
      // space between the channel header and that bar.
      layout.setBounds(0, screenHeight - softkeys.getFullHeight(), width);

      if (iconSprite != null) {
        int spriteHeight = layout.getY() - ChatChannels.getHeaderHeight();
        iconSprite.setBounds(0, ChatChannels.getHeaderHeight(), screenWidth, spriteHeight);
      }
    }

    if ((gameSession != null) && (softkeys != null))
    {
      // The board is placed from the softkey bar height and boardHeight; after its layout, the
      // chat view takes the height above the board's top.
      gameSession.setBounds(0, screenHeight - softkeys.getBarHeight(), screenWidth, boardHeight);
      gameSession.layout();

      if (chatView != null) {
        int boardTop = gameSession.getTop();
        chatView.setSize(screenWidth, boardTop);

        int itemHeight = softkeys.getItemHeight();
        chatView.setRange(boardTop, itemHeight);
        chatView.layout();
      }
    }

    if (overlay != null) {
      overlay.setSize(screenWidth, screenHeight);
    }
    updateLayout();
    // State 5 screens belong to ClientState, which needs its own relayout and refresh.
    if (screenState == 5) {
      ClientState.relayout();
      ClientState.refresh();
    }
  }

  /**
   * Draws into the offscreen image when one exists and copies it to the real Graphics at the end
   * of each path.
   */
  public final void paint(Graphics graphics)
  {
    Graphics g = graphics;

    if (offscreenGraphics != null) {
      g = offscreenGraphics;
    }

    // No outstanding request from repaintAndWait means nothing is drawn, and the counters and
    // paintDone stay as they are.
    if (repaintRequests <= repaintsDone)
      return;
    ResourceLoader.resetGraphics(g);

    paintDone = false;

    // Clearing rules: an overlay that covers the screen suppresses the clear, state 5 always
    // clears, and state 1 never does.
    if ((overlay != null) && (overlay.coversScreen())) {
      needsClear = false;
    }
    if (screenState == 5)
      needsClear = true;
    else if (screenState == 1) {
      needsClear = false;
    }

    if ((needsClear) || (showSplash)) {
      // The splash background is white when DeviceInfo.fnIsVersionKCell() is true, and black in
      // every other case.
      if ((showSplash) && (DeviceInfo.fnIsVersionKCell()))
      {
        g.setColor(16777215);
      }
      else g.setColor(0);

      g.fillRect(0, 0, screenWidth, screenHeight);
      needsClear = false;
    }

    if ((!showSplash) && (!showLogo)) {
      if (screenState != 0) {
        MessageSender.setDimmed(false);
        // Clipping height for forms drawn over the overlay, which leaves out the softkey bar.
        int clipHeight = screenHeight - getSoftkeys().getHeight();
        int overlayHeight = 0;

        // The overlay and the forms it hosts are painted first; a positive painted height makes
        // paint skip the state-specific drawing below.
        if (overlay.isVisible()) {
          ResourceLoader.resetGraphics(g);
          int painted = overlay.paint(g);
          ResourceLoader.resetGraphics(g);
          overlayHeight = painted;

          if (statusForm.isVisible())
          {
            ChatChannels.setClip(g, 0, 0, screenWidth, clipHeight);
            statusForm.paint(g);
          }
          if (itemNames.isVisible())
          {
            ChatChannels.setClip(g, 0, 0, screenWidth, clipHeight);
            itemNames.paint(g);
          }
          if ((browser != null) && (browser.isVisible()))
          {
            ChatChannels.setClip(g, 0, 0, screenWidth, screenHeight - menuSoftkeys.getHeight());
            browser.paint(g);
          }
          if ((MessageSender.isVisible()) && (MessageSender.getCurrent() == overlayForm) &&
            (overlayForm.isVisible()))
          {
            ChatChannels.setClip(g, 0, 0, screenWidth, clipHeight);
            overlayForm.paint(g);
          }
          if ((dialog != null) && (dialog.isVisible()))
          {
            ChatChannels.setClip(g, 0, 0, screenWidth, screenHeight - menuSoftkeys.getHeight());
            dialog.paint(g);
          }
        }

        if (overlayHeight <= 0)
        {
          boolean paintDefault = true;
          switch (screenState)
          {
          case 1:
            chatView.paint(g);
            chatView.paintMessages(g, gameSession.getMessages());

            softkeys.setActive(true);

            if (!ClientState.noticesHidden)
            {
              if (noticeText != null)
              {
                noticeDrawer.draw(g, ChatView.getNoticeX(), noticeY, 6);

                // A notice hides itself on the first frame drawn at least noticeDuration (3000 ms)
                // after it was shown.
                if (System.currentTimeMillis() - noticeShownAt >= noticeDuration)
                {
                  hideNotice();
                }
              }
            }

            if (!chatView.isExpanded())
            {
              gameSession.paint(g, inputMode == 0);

              gameSession.getTop();

              // The unread count is capped at 2, which picks one of three icons starting at
              // unreadIconBase.
              int unread = messageCounter - readCounter;
              if (unread > 2)
                unread = 2;
              int channelCount = channelList.getItemCount();
              if (channelCount > 0)
              {
                // Alternate between the unread icon and the icon of the next channel.
                if (System.currentTimeMillis() - lastBlinkToggle >= blinkToggleInterval)
                {
                  // The header icon switches every 2000 ms. With no unread messages it always
                  // shows a channel icon, and the channel index moves on only when switching to a
                  // channel icon: with 3 channels, index 2 becomes (2+1)%3 = 0.
                  showUnread = !showUnread;
                  if (unread == 0)
                    showUnread = false;
                  if (!showUnread)
                    blinkChannelIndex = ((blinkChannelIndex + 1) % channelCount);
                  lastBlinkToggle = System.currentTimeMillis();
                }
              }
              else showUnread = true;

              int iconOffset = 0;

              int iconY = headerSprite.getY() + headerSprite.getHeight() / 2;
              int iconX = screenWidth - 10;

              HintDrawer icon;
              if (!showUnread) {
                ChannelItem blinkChannel = channelList.getItem(blinkChannelIndex % channelCount);
                // A channel in state 1 drops its icon one pixel during the second half of each 500
                // ms period (millis % 500 > 250), which makes it bob.
                if ((blinkChannel.getState() == 1) &&
                  (System.currentTimeMillis() % 500L > 250L)) {
                  iconOffset = 1;
                }
                else {
                  iconOffset = 0;
                }
                icon = blinkChannel.getIcon();
              }
              else {
                icon = ChatChannels.getIcon(ChatChannels.unreadIconBase + unread);
              }

              if (icon != null) {
                icon.draw(g, iconX, iconY + iconOffset, 3);
              }

              gameSession.paintCursor(g);

              ChatChannels.paintFrame(g);

              // The softkey labels follow the game session only when not loading, the sender is
              // idle and the view is collapsed.
              if ((inputMode != 1) && (MessageSender.isIdle()) && (!chatView.isExpanded()))
              {
                softkeys.setLeftLabel(gameSession.getLeftLabel());
                softkeys.setRightLabel(gameSession.getRightLabel());
              }
            }

            if (inputMode == 1) {
              ChatChannels.drawLoading(g, screenWidth / 2, gameSession.getCenterY());
            }

            // Align 4 makes drawClock measure x from the right edge.
            int align = ClientState.clockOnLeft ? 0 : 4;

            ActionTarget.update();

            drawClock(g, 5, 1, align);

            paintScreen(g);

            if ((screenState == 1) && (inputMode != 1) && (!chatView.isExpanded()) && (MessageSender.isIdle()))
            {
              gameSession.paintSelection(g);
            }

            MessageSender.paint(g);
            paintDefault = false;

            break;
          case 3:
          case 4:
            // When the overlay is visible nothing is drawn here. Otherwise the background is drawn
            // and needsClear is set, so the next frame starts blank.
            if ((overlay != null) && (overlay.isVisible()))
              break;
            ChatChannels.paintBackground(g, false);
            needsClear = true;
            MessageSender.paint(g);
            frameTicks -= 1L;
            break;
          case 5:
            MessageSender.setDimmed(false);

            menuSoftkeys.setActive(true);
            ClientState.paint(g);

            paintScreen(g);

            MessageSender.paint(g);
            paintDefault = false;

            break;
          default:
            break;
          }
          // States without their own screen painting, such as 3 and 4, get the default paintScreen
          // pass.
          if ((screenState != 0) && (paintDefault)) {
            paintScreen(g);
          }
        }
        // The overlay's top layer goes last, so it stays above everything drawn for the state.
        if (overlay.isVisible()) {
          overlay.paintTop(g, true);
        }
      }

      if (offscreenGraphics != null) {
        graphics.drawImage(offscreenImage, 0, 0, 0);
      }

      paintDone = true;

      repaintsDone += 1;
      return;
    }

    // The splash is centred. Each splash frame adds hashMultiplier to hashOffset and reseeds
    // the charset, and both values feed computeToken.
    if (this.splashImage != null) {
      g.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

      hashOffset += hashMultiplier;
      ResourceLoader.charset = ResourceLoader.reseed(ResourceLoader.charset, hashOffset);

      // Releases any repaintAndWait that was held by waitingForSplash.
      this.waitingForSplash = false;
    }
    if (this.showLogo) {
      if (this.logoImage != null) {
        // A top-right anchor with x = screenWidth pins the logo to the top-right corner.
        g.drawImage(this.logoImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
      }
      screenBuffer.paint(g);
      // The version text is drawn only on the first logo frame.
      if (this.drawVersion) {
        FontLoader.drawString(g, "7.2", 4, 0, 0, 2);
        this.drawVersion = false;
      }
    }
    paintDone = true;

    repaintsDone += 1;

    if (offscreenGraphics != null) {
      graphics.drawImage(offscreenImage, 0, 0, 0);
    }
  }

  public void keyPressed(int keyCode)
  {
        // Key events go to MultiME's global handlers rather than being handled here.
        MultiME.globalKeyPressed(this, keyCode);
  }

  public void keyReleased(int keyCode) 
  {
        MultiME.globalKeyReleased(this, keyCode);
  }

  protected final void pointerPressed(int x, int y)
  {
    pointerInput.press(x, y);
  }

  protected final void pointerReleased(int x, int y)
  {
    pointerInput.release();
    // A release ends any drag and removes highlights from the softkeys and the overlay.
    this.dragDistance = 0;
    releasePointer();
  }

  protected final void pointerDragged(int x, int y)
  {
    pointerInput.drag(x, y);
  }

  private static void releasePointer()
  {
    // Only softkeys is null-checked; menuSoftkeys and overlay must exist whenever it does.
    if (softkeys != null) {
      softkeys.clearHighlight();
      menuSoftkeys.clearHighlight();
      overlay.clearHighlight();
    }
  }

  // Draws the current time; the text is refreshed at most every three seconds.
  public final void drawClock(Graphics g, int x, int y, int anchor)
  {
    long now = System.currentTimeMillis();

    if (now >= this.clockUpdatedAt + 3000L) {
      this.clockUpdatedAt = now;

      this.clockText = ResourceLoader.formatTime(now);
      clockWidth = FontLoader.stringWidth(this.clockText, 3);
    }

    // Right alignment example: screenWidth 240, x 5, clockWidth 40 gives x = 195 with anchor 0.
    // clockWidth is static and only changes when the text is refreshed.
    if (anchor == 4) {
      x = screenWidth - x - clockWidth;
      anchor = 0;
    }

    FontLoader.drawString(g, this.clockText, x, y, anchor, 3);
  }

  public final void suspend()
  {
    paused = true;
  }

  public final void resume() {
    paused = false;
    // Shows the displayable saved in savedDisplayable again.
    setCurrentScreen(savedDisplayable);
  }

  /**
   * number 2 keeps the text box up and shows it again. Numbers 1 and 3 read the entered text, but
   * most cases act only on 1 and treat 3 as a cancel. value selects the action.
   */
  public final void handleInput(String type, int number, int value)
  {
    resetInput();

    if (number != 2)
    {
      hideTextBox();
    }

    if ((number != 1) && (number != 3)) {
      if (number == 2) {
        showDisplayable(textBox);
      }
    }
    else {
      String response = TextStore.getText(type);
      if (response != null) {
        response = response.trim();
        switch (value)
        {
        case 2:
          if (number == 1)
            Encoder.submit(3, response);
          break;
        case 3:
          if (number == 1)
            Encoder.submit(0, response);
          break;
        case 4:
          if (number == 1)
            Encoder.submit(2, response);
          break;
        case 5:
          if ((number == 1) && (response.length() > 0))
          {
            // Drop the completion word's trailing character, keeping a space before the word.
            if (this.completionWord != null) {
              if (response.endsWith(this.completionWord)) {
                int index = response.length() - this.completionWord.length() - 1;
                if (index >= 0) {
                  char before = response.charAt(index);
                  if (before == ' ')
                  {
                    response = response.substring(0, response.length() - 1);
                  }
                  else {
                    response = new StringBuffer().append(response.substring(0, index + 1)).append(" ")
                      .append(response.substring(index + 1, response.length() - 1)).toString();
                  }
                } else {
                  response = response.substring(0, response.length() - 1);
                }
              }
              this.completionWord = null;
            }

            // The line is sent with messageCounter as its number. It is then echoed locally in the
            // user's own colour when colour is enabled, or with -1 otherwise, and the channel is
            // marked read before the counter advances.
            sendMessage(new StringBuffer("PRIVMSG ").append(String.valueOf(messageCounter)).append(" :").append(response).toString());

            int colorCode = -1;
            if (ClientState.colorEnabled) {
              colorCode = ChatChannels.ownColor;
            }
            postMessage(gameSession.getActiveChannel().getName(), gameSession.getActiveChannel().getId(), response, colorCode);

            gameSession.getActiveChannel().markRead();

            messageCounter += 1;

            chatView.scrollToEnd();
          }
          break;
        case 6:
          if (number == 1)
          {
            // A single non-empty word with no spaces goes to sendAddonsInfo; anything else clears
            // the sender text. A cancel shows the info form.
            if ((response.length() > 0) && (response.indexOf(" ") < 0))
            {
              MessageSender.show(null, 0);
              sendAddonsInfo(response);
              break;
            }
            MessageSender.showText(null);
            break;
          }
          showInfoForm();
          break;
        case 10:
          if ((number == 1) && (response.length() > 0))
          {
            // The current id and name are saved before RECOVER is sent, and the handler is put in
            // state 4. A cancel disconnects and returns to the main form.
            recoverId = String.valueOf(ClientState.userId);
            this.recoverName = ClientState.userName;

            sendMessage(new StringBuffer("RECOVER ").append(response).toString());
            this.recovering = true;
            channelHandler.setState(4);
            break;
          }
          disconnect();
          showMainForm();
          break;
        case 11:
          if ((number == 1) && 
            (response.length() > 0)) {
            chatView.scrollToEnd();

            // Unlike case 5, this line is sent without being echoed into the local view.
            sendMessage(new StringBuffer(":adv PRIVMSG ").append(String.valueOf(messageCounter)).append(" :").append(response).toString());

            messageCounter += 1;
          }

          break;
        case 12:
          if (number == 1)
          {
            // The password text is handled together with the current error count. A cancel returns
            // to the main form unless state 5 is showing.
            handlePasswordStep(response, this.errorCount);
            break;
          }
          if (screenState != 5) {
            showMainForm();
          }
          break;
        case 13:
          if (number == 1)
            Encoder.submit(4, response);
          break;
        default:
          break;
        }
      }
    }
    // Set for every input, so the next frame starts from a cleared screen.
    needsClear = true;
  }

  public final void resetInput()
  {
    // keyInput and pointerInput are created in staticClinitSuperClone, and this method needs them
    // to exist.
    keyInput.reset();
    this.idleTime = 0L;
    pointerInput.reset();
  }

  public final void clearChannelState()
  {
    // Leaves loading mode (1); every other mode stays as it is.
    if (inputMode == 1)
      inputMode = 0;
  }

  public static ContextMenu getTextBox()
  {
    // The input box is created on first request and reused after that.
    if (textBox == null) {
      createInputBox();
    }

    return textBox;
  }

  /**
   * A null input reuses the previous tokenInput and leaves the counter unchanged. Any exception,
   * such as a null tokenInput or tokenKey, returns null.
   */
  public static String computeToken(String input)
  {
    if (input != null) {
      tokenInput = input;
      tokenCounter += 1L;
    }

    try {
      long val = 508L;
      // When frameTicks has a bit above the low 31 set (for example after it goes negative) and
      // tokenCounter has bit 0x400, the seed is 508 ^ hashMultiplier, or plain 508 when
      // tokenCounter % 256 is 233. Otherwise it is 508 ^ tokenCounter: 508 ^ 1032 = 1524.
      if (((frameTicks & ~0x7fffffffL) != 0L) && ((tokenCounter & 0x400L) > 0L))
      {
        if (tokenCounter % 256L != 233L)
          val = 0x1fcL ^ hashMultiplier;
      }
      else {
        val = 0x1fcL ^ tokenCounter;
      }

      // Each character adds its code times hashMultiplier: "A" adds 65 * 32 = 2080.
      for (int i = 0; i < tokenInput.length(); i++) {
        val += tokenInput.charAt(i) * hashMultiplier;
      }

      int length = tokenKey.length();
      long factor = 1L;
      long hash = val;

      // The key is read right to left as base-63 digits, each worth its charset index plus one,
      // and hashOffset is added once per character.
      for (int pos = length - 1; pos >= 0; pos--) {
        hash += factor * (ResourceLoader.charset.indexOf(tokenKey.charAt(pos)) + 1) + hashOffset;
        factor *= 63L;
      }

      long seed = hash;

      int[] selectArr = new int[tokenKey.length()];

      // toCharArray gives a copy, so the reordering never changes tokenKey itself, and the result
      // is always as long as the key.
      char[] characterSet = tokenKey.toCharArray();

      ActionTarget.fillSequence(selectArr, seed);

      int startIndex = NetworkInfo.permute(characterSet, selectArr, 1);

      new StringBuffer().append(tokenInput).append(tokenKey).toString();

      ChatView.scramble(length, characterSet, seed, selectArr, startIndex);

      return new String(characterSet);
    }
    catch (Exception e) {
      return null;
    }
  }

  public static void staticClinitSuperClone()
  {
    // Registers the class with MultiME, then sets the static defaults and creates the shared
    // input, layout and view objects that the instance code uses without null checks.
    MultiME.classLoaded("galaxy.bs");
    boardHeight = 82;
    loadState = 0;
    screenWidth = 240;
    screenHeight = 320;
    tokenKey = "TOKEN_KEY_PLACEHOLDER";
    hashMultiplier = 32L;
    tokenCounter = 1031L;
    hashOffset = 33L;
    frameTicks = 0L;
    channelHandler = new ChatChannel2();
    String[] initialValues = { "30", "188", "13", "55" };
    statusLine = "";
    itemNames = new ItemNames();
    layout = new Layout();
    config = new ConfigStore();
    iconSprite = new IconSprite();
    keyInput = new InputRouter();
    pointerInput = new PointerInput();
    chatView = new ChatView();
    screenBuffer = new ScreenBuffer();
    fallbackHosts = new String[] { "120", "103" };
    blinkInterval = 100L;
    blinkEnabled = true;
    clockWidth = 0;
  }

  public void __keyPressed(int keycode)
  {
    // Records that some key was seen and resets the idle timers; either of the key bits 131072 or
    // 262144 cancels pointer tracking.
    anyKeyPressed = true;

    keyInput.press(keycode);
    this.idleTime = 0L;
    this.lastKeyTime = 0L;

    if ((keyInput.isPressed(131072)) || (keyInput.isPressed(262144)))
      pointerInput.cancel();
  }

  public void keyRepeated(int keyCode)
  {
    MultiME.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int keycode)
  {
  }

  public void __keyReleased(int keycode)
  {
    // Releases the key in the router and resets the idle timer.
    keyInput.release(keycode);
    this.idleTime = 0L;
  }

  /**
   * Resets only static state; instance fields keep their values until the object itself is
   * discarded.
   */
  public static void staticSuperCleaningRoutine()
  {
    boardHeight = 0;
    loadState = 0;
    screenWidth = 0;
    screenHeight = 0;
    tokenKey = null;
    sharedText = null;
    clientInfo = null;
    hashMultiplier = 0L;
    tokenCounter = 0L;
    hashOffset = 0L;
    frameTicks = 0L;
    logger = null;
    instance = null;
    fakeDisplay = null;
    savedDisplayable = null;
    needsClear = false;
    gameSession = null;
    tokenInput = null;
    textBox = null;
    statusLine = null;
    itemNames = null;
    dialog = null;
    formWidth = 0;
    formHeight = 0;
    fullFormWidth = 0;
    fullFormHeight = 0;
    sharedForm = null;
    softkeys = null;
    menuSoftkeys = null;
    overlay = null;
    developer = false;
    textBoxVisible = false;
    lastUrl = null;
    lastBlink = 0L;
    blinkInterval = 0L;
    blinkEnabled = false;
    anyKeyPressed = false;
    clockWidth = 0;
  }
}
