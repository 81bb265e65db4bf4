/*
 * Main canvas and controller of a chat client MIDlet. It builds menus and forms (main menu, status
 * list, room and user lists, chat info form, login panel) on shared MenuItem objects and shows
 * them through Navigator. Most helpers read shared statics such as instance, chatManager,
 * keyState, canvasX/canvasY and midlet without null checks, so these must be set before the
 * helpers run. User choices come back through methods such as applyListSelection and sendCommand,
 * which write account data into Audio, save it and call syncConnection to log in. getAppProperty
 * reads JAD properties and falls back to built-in defaults, and closeScreen shuts everything down
 * and ends with midlet.destroyApp.
 */
package galaxy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

import unnamed.CameraView;
import unnamed.ChatManager;
import unnamed.ChoiceMenu;
import unnamed.Card;
import unnamed.Connection;
import unnamed.Contact;
import unnamed.DrawUtils;
import unnamed.Dialog;
import unnamed.EventBus;
import unnamed.HomeScreen;
import unnamed.KeyHandler;
import unnamed.MenuItem;
import unnamed.MessageBoxes;
import unnamed.Navigator;
import unnamed.NetworkSession;
import unnamed.OptionsStore;
import unnamed.RatingData;
import unnamed.Screen3;
import unnamed.SelectedUser;
import unnamed.UrlUtil;
import unnamed.Viewport;
import unnamed.AlertScreen;
import unnamed.DialogScreen;

public final class ChatCanvas2 extends Canvas implements Screen3, Runnable, CommandListener, PublicKeys {
    
    public static int connectionState; 
    private static int mode; 
    private int frameCount; 
    public static int screenWidth;
    public static int screenHeight; 
    private String accountName;
    private String channelName; 
    private String serverHost;
    private String defaultServer; 
    
    private static String lastCommand; 

    private String captionText; 
    public static String appVersion2; 
    private boolean paused; 
    public static long connectTime; 
    
    private static long startTime; 
    public static long elapsedTime; 
    private static long baseTime; 
    
    private static Platform midlet;
    /**
     * Static helpers such as getListCount, currentPageId and getLastPassword read their state
     * through this reference, so it must be assigned before any of them is called.
     */
    public static ChatCanvas2 instance; 
    private static FakeDisplay display; 
    private static Displayable currentScreen;
    
    public boolean running; 
    private static OptionsStore connection; 
    private boolean isBusy;
    private Image splashImage;
    private long flashDelay = 1500L;
    
    private static ChatManager chatManager;
    
    private boolean hasSelection; 
    private int currentItemId; 
    private int unreadCount; 
    private int menuIndex; 
    private int lastJoinIndex; 
    private int scrollPosition; 
    /**
     * getListCount switches to the camera layout when this is 1, 2 or 5; showMainMenu and
     * exitToMenu set it to 3.
     */
    public int screenState; 
    private String[] accessList; 
    private static HomeScreen homeScreen;
    public static String appTag;

    private static DialogScreen dialogScreen;
    public static KeyHandler keyHandler;
    private static AlertScreen alertScreen; 
    public static int canvasX; 
    public static int canvasY; 
    
    /**
     * Main menu built by buildMainMenu; showAccountPanel also passes it to Navigator.navigate, and
     * exitToMenu uses it as the parent dialog of the list it opens.
     */
    public MenuItem exitItem; 
    private MenuItem chatList; 
    private MenuItem bottomPanel; 
    private static MenuItem activeScreen; 
    private MenuItem contextMenu;
    /**
     * Shared by every buildScreen call, so each call clears the list the previous call built.
     */
    public MenuItem activeBuffer;
    private MenuItem chatForm;
    
    public static EventBus keyState;
    public static CameraView cameraView; 
    public static Connection audioManager; 
    
    private LifecycleHandler inputHandler; 
    private LifecycleHandler chatBuffer; 
    private LifecycleHandler endSound; 
    public static Viewport gameClient; 
    
    private MessageBoxes messageBoxes;
    private SelectedUser currentRequest;
    private String lastPrefix;
    
    /**
     * One shared vector: Command2.fill receives it for the channel lists, and it is stored in
     * activeMenuItems whenever a channel list is shown.
     */
    private final Vector channelUsers = new Vector();
    /**
     * Item list behind the menu that was pushed last; it is replaced each time a list or submenu
     * is built.
     */
    private Vector activeMenuItems;
    
    private int checksumSeed;
    
    private MenuItem helpPanel;
    private String commandText;
    private String lastPassword;
    /**
     * Kept as text; currentPageId parses it, and sendCommand parses it into Audio.accountId.
     */
    private String lastCommandTarget;
    private int retryCount;
    private int lastAction;
    private int charCount;
    private int countdownY; 
    private int eventCount;
    
    private static int clockWidth;
    private boolean gameOver;

    /**
     * Each call starts a new Thread on this object, so run executes off the caller's thread; two
     * calls give two concurrent threads.
     */
    public final void pause() {
        (new Thread(this)).start();
    }
    
    /**
     * Shutdown order: clear running, send the quit line and close the network session when the
     * connection check allows it, shut down the game client and the three handlers, then destroy
     * the MIDlet.
     */
    public final void closeScreen() {
        try {
            // Cleared first so that any loop that polls running stops before its resources are
            // released.
            running = false; 
            if (!connection.isActive()) {
                sendCommandText("QUIT :ds");
                Thread.yield();
                NetworkSession.close();
                // give the connection some time to send the quit command
                for (int i = 0; i < 3; i++) {
                    StringUtils.sleep(150L);
                    Thread.yield();
                }
            }
            // gameClient is static and only shut down when it is set.
            if (gameClient != null)
                gameClient.shutdown();
            // If one of these shutdowns throws, the ones after it are skipped, because a single
            // catch surrounds the whole sequence.
            inputHandler.shutdown(true);
            chatBuffer.shutdown(true);
            endSound.shutdown(true);
        } catch (Exception exception) {
            // errors during shutdown are ignored
        } 
        // Sits outside the try, so the app is destroyed even when an earlier shutdown step threw.
        midlet.destroyApp(true); 
    }
    
    /**
     * All three flags return false unconditionally.
     */
    public static boolean isDemoMode() { return false; }
    public static boolean isLoaded() { return false; } 
    public static boolean isPromoMode() { return false; }
    
    /**
     * Sizes the shared dialogScreen to the canvas, resets it and gives it the displayable. It then
     * pushes the dialog on Navigator and makes this canvas current, so the dialog is drawn inside
     * the canvas.
     */
    public final void setDisplayable(Displayable displayable) {
        dialogScreen.setSize(canvasX, canvasY);
        dialogScreen.reset();
        dialogScreen.show(displayable);
        Navigator.push(dialogScreen);
        ChatCanvas2.setCurrent(ChatCanvas2.this);
    } 
 
    /**
     * titles and values are parallel arrays, and values must be at least as long as titles. For
     * example, titles {"A","B"} with values {"1","2"} give two items, while a shorter values array
     * throws ArrayIndexOutOfBoundsException. The returned menu is the shared activeBuffer.
     */
    public final MenuItem buildScreen(String title, String[] titles, String[] values, String hint) {
        activeBuffer.clear();
        activeBuffer.setTitle(title);
        for (int k = 0; k < titles.length; k++) {
            activeBuffer.addItem(titles[k], values[k]);
        }
        activeBuffer.build();
        activeBuffer.setHint(hint);
        Navigator.push(activeBuffer);
        return activeBuffer;
    }

    private MenuItem createDefaultMenu() {
        return createItem(null);
    }
    
    public final MenuItem createMenu(String s) {
        return createItem(s);
    }
    
    /**
     * Every menu gets the canvas size and padding 3,2. A null title falls back to the default
     * title text; createDefaultMenu and createMenu both delegate here.
     */
    public static MenuItem createItem(String title) {
        MenuItem menuitem = new MenuItem(ChatCanvas2.keyState);
        menuitem.setSize(canvasX, canvasY);
        menuitem.setPadding(3, 2);
        if (title != null) {
            menuitem.setTitle(title);
        } else {
            menuitem.setTitle(TextResources.get(TextResources.DEFAULT_TITLE));
        }
        return menuitem;
    }

    /**
     * With a null vector the target is chatManager's first item, and with a one-element vector it
     * is that element. Any other size goes to Navigator as the whole vector, as does a null vector
     * when first() returns null. A target that is already the current item opens the status list
     * instead of navigating.
     */
    private void showItems(Vector vector) {
        RatingData item = null;

        if (vector == null) {
            item = (RatingData) chatManager.first();
        } else if (vector.size() == 1) {
            item = (RatingData) vector.firstElement();
        }
        if (item != null) {        
            if (item == chatManager.current()) {
                refreshRoom();
            } else {
                Navigator.navigate(item); 
            }
        } else {
            Navigator.navigate(vector);
        }
    } 

    /**
     * A new ChoiceMenu is built on every call. Entry "none" with id 1 comes first, followed by one
     * entry per DialogScreen option, where the option id serves as both id and value. The
     * selection starts on index 0.
     */
    private void refreshRoom() {
        contextMenu = new ChoiceMenu(keyState);
        contextMenu.setSize(canvasX, canvasY);
        contextMenu.setPadding(3, 2);
        contextMenu.setTitle(TextResources.get(TextResources.STATUS_TITLE));

        contextMenu.append(TextResources.get(TextResources.STATUS_NONE), 1, 0);
        
        int k;
        int i1 = DialogScreen.count();
        for (k = 0; k < i1; k++) { 
            int id_opt = DialogScreen.idAt(k); 
            String s = DialogScreen.labelAt(k); 
            // the Ovi build shows its own label for status 1035
            if (Platform.fnIsVersionOvi() && id_opt == 1035
                    && s.equals(TextResources.get(TextResources.STATUS_LABEL)))
                s = TextResources.get(TextResources.OVI_STATUS_LABEL);
            contextMenu.append(s, id_opt, id_opt);
        }
        contextMenu.build();
        contextMenu.setSelectedIndex(0);
        Navigator.navigate(contextMenu);
    }

    /**
     * Reads the choice after dismissing the menu. It stops when nothing would change; otherwise it
     * stores the new level and text, notifies, sends the emote, reloads and records the pending
     * status.
     */
    private void applyListSelection() {
        Navigator.dismiss(contextMenu);
        int id = contextMenu.getSelectedId();
        String s = contextMenu.getSelectedText();
        // status 1 clears the current status
        if (id == 1) {
            // Example: picking "none" (id 1) becomes level 0 with no text. If the current level is
            // already 0, the next check returns without doing anything.
            id = 0;
            s = null;
        }
        int l_type = chatManager.current().getLevel();
        if ((id == 0) && (l_type == 0)) {
            return;
        }
        
        String mid = chatManager.current().getText();
        // Same level and same text as already stored means nothing is sent.
        if ((id == l_type) && StringUtils.equal(s, mid)) {
            return; 
        }
        
        chatManager.current().setLevel(id);

        // s keeps the label shown to the user, which is stored locally, while ss holds the label
        // sent in the emote after the variant swap is reversed.
        String ss = s;
        if (s != null) {
            if (Platform.fnIsVersionOvi() && (id == 1035)
                    && s.equals(TextResources.get(TextResources.OVI_STATUS_LABEL)))
                ss = TextResources.get(TextResources.STATUS_LABEL);
            chatManager.current().setText(s); 
        } else {
            s = "";
            ss = "";
        }
        notifyItemChanged(chatManager.current());
        sendEmote(id, null, ss);
        loadCurrentItem();
        setPendingStatus(id, s);
    }
    
    /**
     * Returns half the screen height unless screenState is 1, 2 or 5 or obj is activeScreen. In
     * those cases it centres in the area below the camera plus margin. Example: height 320, camera
     * width 100 and margin 4 give (320-104)/2+4 = 112.
     */
    public static int getListCount(Object obj) {
        return instance.screenState != 1 && instance.screenState != 2 && instance.screenState != 5 &&
        obj != activeScreen ? screenHeight / 2 : (screenHeight
        - (cameraView.getWidth() + DrawUtils.getMargin())) / 2 + DrawUtils.getMargin(); 
    }

    /**
     * A null argument with an open channel shows the channel user list in bottomPanel and returns.
     * Any other case goes to openRoomInfo with the original argument, which picks the first item
     * again when that argument is null.
     */
    private void showRequest(SelectedUser user) {
        currentRequest = user;
        if (currentRequest == null) {
            currentRequest = chatManager.first();
            if (chatManager.hasChannel()) {
                currentRequest = chatManager.current();
                bottomPanel.clear(); 
                boolean selectable = currentRequest.isSelectable();
                boolean hasItems = hasSelectedPlayer();
                Command2.fill(bottomPanel, 870, "0", channelUsers, selectable); 
                // The ticker is set only when the pending item would yield no submenu items.
                if (!hasItems) 
                    bottomPanel.setTicker(String.valueOf(28));
                activeMenuItems = channelUsers; 
                bottomPanel.reset(); 
                bottomPanel.build();
                Navigator.push(bottomPanel);               
                return;
            }
        } 
        openRoomInfo(user); 
    }

    /**
     * Only acts while chatList or activeScreen is on top and the argument is the request currently
     * shown. It then navigates, selects the index from currentPageId and forgets the request.
     */
    private void selectUser(SelectedUser user) {
        if ((Navigator.current() == chatList 
                || (Navigator.current() == activeScreen)) && (user != null)) {
            if (user == currentRequest) {
                Navigator.navigate(Navigator.current(), false);
                chatManager.selectIndex(currentPageId());
                currentRequest = null;
            }  
        } 
    }
    
    /**
     * With reset true and an existing menu, the menu is cleared and reused; otherwise a new,
     * hidden menu is created. Each card carries a numeric id that identifies the choice. Cards 3
     * and 14 appear when hasSelection or gameOver is set; otherwise cards 1 and 2 appear instead.
     * Cards 8, 11, 4 and 13 are always added.
     */
    public final void buildMainMenu(boolean reset) {
        int state;
        
        if (!reset || (exitItem == null)) {
            exitItem = createItem("Galaxy");
            exitItem.setVisible(false);
        } else {
            exitItem.clear();
        }

        state = (hasSelection || gameOver) ? 1 : 0;
        if (state == 1) {
            exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_3), 3);

            if (Audio.isEnabled()) {
                Card card = exitItem.addCard(
                    TextResources.get(TextResources.MAIN_ITEM_14), 14);
                if (Audio.notice.length() > 0) {
                    card.setDetail(UrlUtil.build(UrlUtil.ALERT_MARK, false, false));
                }
            }
        } else {
            // offered only when a saved account exists
            if (Audio.accountId != 0 && Audio.password.length() > 3) {
                Card card = exitItem.addCard(
                    TextResources.get(TextResources.MAIN_ITEM_1), 1);
                if (Audio.notice.length() > 0) {
                    card.setDetail(UrlUtil.build(UrlUtil.ALERT_MARK, false, false));
                }
            }
            exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_2), 2);
        }
        exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_8), 8);
        int mode_2 = StringUtils.parseInt("122");
        // Example: a mode of 130 exceeds 122, which adds card 5 with the new mark; with mode at
        // 122 or below the card is left out.
        if (mode > mode_2) {          
            Card card = exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_5), 5);
            card.setDetail(UrlUtil.build(UrlUtil.NEW_MARK, false, false));
        } 
        exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_11), 11);                
        exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_4), 4);

        if (!(Platform.fnIsVersionOvi()))
            exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_10), 10);
            
        if (!(Platform.fnIsVersionOvi()))
            exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_12), 12);
        
        exitItem.addCard(TextResources.get(TextResources.MAIN_ITEM_13), 13);
        exitItem.build();
    }

    private void showMainMenu() {
        // Passing false always builds a new menu object instead of clearing the old one.
        screenState = 3;
        buildMainMenu(false);
        Navigator.push(exitItem);

        startTime = 1035L;
    } 

    /**
     * Returns false while any of the five overlays is visible. Overlays that were never created
     * count as closed.
     */
    public final boolean allFormsClosed() {
        if ((activeBuffer != null) && activeBuffer.isVisible()) {
            return false;
        }  
        if ((contextMenu != null) && contextMenu.isVisible()) {
            return false;
        }
        if ((dialogScreen != null) && dialogScreen.isVisible()) {
            return false;
        } 
        if ((messageBoxes != null) && messageBoxes.isVisible()) {
            return false;
        }
        if ((alertScreen != null) && (alertScreen.isVisible())) 
            return false; 
            
        return true;
    } 
    
    /**
     * Does nothing unless chat is enabled in Audio. chat_5 and chat_1 appear only when a topic
     * exists and findItem locates the player; chat_5 also needs the topic to differ from the
     * current item's name. chat_2 is always present, chat_4 needs a non-empty appTag, which must
     * not be null, and chat_6 is added only when offline.
     */
    private void showChatForm() {
        if (!Audio.chatEnabled)
            return; 
        chatForm.clear();
        String topic = audioManager.getTopic();
        chatForm.setTitle(topic);
        if (topic != null) {
            int playerId = audioManager.getPlayerId();
            boolean playerFound = (chatManager.findItem(playerId) != null);
            if (playerFound) {
                // The name compared here comes from chatManager.current(), not from the item that
                // findItem located.
                String nick = chatManager.current().getName();
                if (!StringUtils.equal(topic, nick)) {
                    Card card = chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_5), "chat_5");
                    card.setValue(topic);
                }
            }
            if (playerFound) {
                Card card = chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_1), "chat_1");
                card.setValue(String.valueOf(playerId));
            }
        }

        Card card = chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_2), "chat_2");
        card.setValue(audioManager.getNickname());

        if (topic != null) {
            Card card2 = chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_3), "chat_3");
            card2.setValue(topic);
        }
        if (appTag.length() > 0) {
            Card card2 = chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_4), "chat_4");
            card2.setValue("");
        }
        if (!audioManager.isOnline())
            chatForm.addItem(TextResources.get(TextResources.CHAT_ITEM_6), "chat_6");
        chatForm.build();
        Navigator.push(chatForm);
    }

    /**
     * Without Audio enabled, the login panel is skipped and sendCommand(null) logs in with stored
     * credentials.
     */
    private void showLoginForm() { 
        if (!Audio.isEnabled()) {
            sendCommand(null);
            return; 
        } 
        showAccountPanel(false);
    }
    
    private void showAccountPanel(boolean withPassword) {
        helpPanel.clear();

        // The last password is prefilled only when the flag is true.
        String password = (withPassword ? lastPassword : null);
        Audio.applyTo(helpPanel, password); 
        helpPanel.build();
        Navigator.navigate(helpPanel, exitItem);
    }
    
    public static int currentPageId() {
        return StringUtils.parseInt(instance.lastCommandTarget);
    }

    public static String getLastPassword() {
        return instance.lastPassword;
    }

    /**
     * Credentials come from one of three sources, in order: the panel's selected entry when an
     * action id is given, Audio's stored track data when it holds entries, and the saved login
     * otherwise. They are then written back to Audio, saved, and used to log in.
     */
    private void sendCommand(String actionId) {
        Navigator.navigate(helpPanel, false);
        
        if (actionId != null) {
            commandText = helpPanel.getSelectedText(); 
            lastPassword = helpPanel.getSelectedValue(); 
            String mid = Audio.lookup(commandText, lastPassword); 
            // lookup returning null keeps the previous lastCommandTarget, so the saved account id
            // may stay unchanged.
            if (mid != null) 
                lastCommandTarget = mid;
        } else if (Audio.getCount() > 0) {
            commandText = Audio.getTrack();
            lastPassword = Audio.getPath();
            lastCommandTarget = Audio.getTitle();
        } else {
            commandText = Audio.login;
            lastPassword = Audio.password;
            lastCommandTarget = String.valueOf(Audio.accountId); 
        }
        // A target that does not parse is handled by StringUtils.parseInt; the result becomes the
        // stored account id.
        Audio.accountId = StringUtils.parseInt(lastCommandTarget);
        Audio.password = lastPassword;
        Audio.save(false, false);
        syncConnection();
    }
    
    public final void syncConnection() {
        // The connection moves to state 2 only when loginWithHost reports success.
        if (loginWithHost(null)) {
            connection.setState(2);
        }
    }

    public final boolean isAllowed(String urlPath) {
        return tryOpen(urlPath, false);
    }

    private boolean tryOpen(String urlPath, boolean f_useBrowser) {
        try {
            if (urlPath == null) 
                return false;
            if (!urlPath.startsWith("http")) 
                urlPath = new StringBuffer("http://").append(urlPath).toString();
            // the platform asks the MIDlet to exit before handling the request
            if (midlet.platformRequest(urlPath)) {
                closeScreen();  
            } 
            return true;
        } catch (Exception exception) {
            return false; 
        }   
    }

    /**
     * A null argument picks the first item. Kind 1 fills the list with channel users and extra
     * room cards; any other kind must be a Contact, which fills the list itself. The list is only
     * pushed when it has entries.
     */
    private void openRoomInfo(SelectedUser user) {
        if (user == null) {
            user = chatManager.first();
            currentRequest = user;
        } 
        chatList.clear();
        if (user.getKind() == 1) {
            boolean hasItems = hasSelectedPlayer(); 
            boolean selectable = currentRequest.isSelectable();
            // Later lines read currentRequest, not user, for the name and type, and cast it to
            // RatingData.
            Command2.fill(chatList, 858, "0", channelUsers, selectable);
            if (!hasItems)
                chatList.setTicker(String.valueOf(28));
            if (currentRequest != null) {
                chatList.addFormatted("%s", currentRequest.getName());
            }
            int count = chatList.size();
            int visible = ((RatingData) currentRequest).getType() == 2 ? 1 : 0;
            int type;
            if ((type = chatManager.current().getType()) >= 4) {
                if (visible == 1) {
                    // Each extra card's index counts down from the list size. Example: 10 entries
                    // with visible 1 and type 4 give card 6 index 9, then cards 3, 4 and 5 indexes
                    // 8, 7 and 6.
                    chatList.addCard(TextResources.get(TextResources.ROOM_ITEM_6), 6).setIndex(--count);
                } else {
                    chatList.addCard(TextResources.get(TextResources.ROOM_ITEM_7), 7).setIndex(--count);
                }
            }
            if ((visible == 1) && (type >= 3)) {
                chatList.addCard(TextResources.get(TextResources.ROOM_ITEM_3), 3).setIndex(--count);
                chatList.addCard(TextResources.get(TextResources.ROOM_ITEM_4), 4).setIndex(--count);
                chatList.addCard(TextResources.get(TextResources.ROOM_ITEM_5), 5).setIndex(--count);
            } 
            activeMenuItems = channelUsers; 
        } else {
            activeMenuItems = ((Contact) user).fillMenu(chatList);
            chatList.size();
        } 
        if (chatList.getCount() > 0) {
            chatList.reset(); 
            chatList.build();
            Navigator.push(chatList);
        } 
    } 
    
    /**
     * A RatingData that is not the current item, or any RatingData while no channel is open,
     * starts a message addressed to its name. Everything else, including null, opens text input 5
     * with empty text.
     */
    private void showUserInfo(SelectedUser user) {
        if (((user != (chatManager.current())) || !chatManager.hasChannel()) 
                && (user instanceof RatingData)) {
            String name = "";
            if (user != null) {
                name = user.getName();
            }
            sendChat(name);
            return;
        }
        openTextInput(5, "");
    }

    /**
     * Builds an address prefix. Example: "Bob" stores "Bob," in lastPrefix and opens input form 5
     * prefilled with "Bob, ".
     */
    private void sendChat(String nick) {
        String prefix = new StringBuffer().append(nick).append(",").toString();
        String text = prefix;
        if (prefix.length() > 0) {
            text = new StringBuffer().append(prefix).append(" ").toString();
            lastPrefix = prefix;
        }
        openInputForm(5, null, text);
    }

    /**
     * Requires a pending item. It opens a disabled submenu titled with the chosen text, with menu
     * as its parent dialog, so menu must be a Dialog at runtime or the cast throws. activeMenuItems
     * is replaced even when the submenu is empty and nothing is pushed.
     */
    private void applyMenuSelection(MenuItem menu) {
        RatingData item;

        if ((item = chatManager.pending()) == null) {
            return;
        } 
        String title = menu.getSelectedText();
        MenuItem submenu;
        (submenu = createItem(title)).setDialog((Dialog) menu);
        submenu.setEnabled(false);
        activeMenuItems = item.buildItems(submenu);
        if (submenu.isEmpty()) {
            return; 
        } 
        submenu.reset();
        submenu.build();
        Navigator.push(submenu);        
    }

    /**
     * Builds a throwaway menu only to test whether the pending item would produce any submenu
     * entries.
     */
    private static boolean hasSelectedPlayer() {
        RatingData item;

        if ((item = chatManager.pending()) == null) {
            return false; 
        } 
        MenuItem menu = new MenuItem(keyState);  
        item.buildItems(menu);
        if (menu.isEmpty()) {
            return false;
        }
        return true;
    } 
    
    private void exitToMenu() {
        MenuItem parent = null; 
        String id = String.valueOf(153);
        // "153" does not start with "#", so the title starts as "#153" before Command2.formatTitle
        // adjusts it.
        String title = id.startsWith("#") ? id : new StringBuffer("#").append(id).toString();
        title = Command2.formatTitle(title, channelUsers); 
        MenuItem list;
        Command2.fill(list = createItem(title), 870, id, channelUsers, false);
        list.reset();
        list.build();
        
        // In screen state 1 the list has no parent dialog; otherwise the main menu becomes its
        // parent and the state changes to 3.
        if (screenState != 1) {
            parent = exitItem;
            screenState = 3;
        } 
        list.setMode(153);
        list.setDialog((Dialog) parent);
        activeMenuItems = channelUsers;
        Navigator.push(list);        
    }
    
    /**
     * PartID returns right away with the Platform override or the JAD value, which may be null.
     * Port takes the Platform override when one exists. Every other key gets a built-in fallback
     * only when the JAD value is missing or empty.
     */
    public static String getAppProperty(String key) {
        String value;
        value = midlet.getAppProperty(key);
        if (key.equals("PartID")) { 
            if (Platform.PARTNER_ID != null) {
                value = Platform.PARTNER_ID;
            }
            return value;
        }
        if (key.equals("Port") && Platform.SERVER_PORT != null) {
            return Platform.SERVER_PORT;
        }
        // defaults used only when the JAD does not provide the property
        if (value == null || value.length() == 0) {
            if (key.equals("Phone_Number")) {
                if (Platform.SMS_PHONE_NUMBER != null)
                    value = Platform.SMS_PHONE_NUMBER; 
                else
                    value = "5555";
            } else if (key.equals("Text_SMS")) {
                if (Platform.SMS_TEXT != null)
                    value = Platform.SMS_TEXT;
                else
                    value = "GALA"; 
            } else if (key.equals("PartID")) { 
                value = "4";
            } else if (key.equals("Server")) {
                value = "server.example";
            } else if (key.equals("Port")) {
                value = String.valueOf(6648 + 19); 
            } else if (key.equals("PortParams")) {
                value = ""; 
            } else if (key.equals("BuildN")) {
                value = "-1";
            } else if (key.equals("InviteCode")) {
                value = "0x0y0z0a0b";
            } else if (key.equals("userID")) {
                value = "0";
            }
        }
        return value;
    } 

    /**
     * Returns the stored value with ";" in front, for example "abc" gives ";abc", or an empty
     * string when nothing is stored. lastCommand must not be null.
     */
    public static String getDeviceId() {
        if (lastCommand.length() == 0) {
            return "";
        } else {
            return new StringBuffer().append(";").append(lastCommand).toString(); 
        }
    }
}
