/*
 * Central screen controller for the Galaxy client, built as a single canvas whose static instance
 * static helpers reach back into. It assembles the popup forms (main menu, status picker,
 * per-object command menus, chat-line actions, account editor, info page) from ChatForm objects
 * and shows or hides them through MessageSender. Several forms share one command Vector, and
 * currentList is pointed at whichever list backs the form just shown, so a form must be filled
 * before it is committed and shown. Status and account choices are written back to the game
 * session and ClientState. Application properties from DeviceInfo fall back to built-in defaults
 * when the descriptor lacks them.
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
import unnamed.ActionTarget;
import unnamed.ActiveObject;
import unnamed.BrowserForm;
import unnamed.ChannelItem;
import unnamed.ChatCallback;
import unnamed.ChatChannel2;
import unnamed.ChatChannels;
import unnamed.ChatForm;
import unnamed.ChatFormImpl;
import unnamed.ChatView;
import unnamed.ContextMenu;
import unnamed.GameObject;
import unnamed.HelpPanel;
import unnamed.Icons;
import unnamed.InputRouter;
import unnamed.IrcConnection;
import unnamed.ItemNames;
import unnamed.Layout;
import unnamed.MessageSender;

/**
 * Implements the chat callback, thread, and command-listener roles together, so one object
 * receives network, timer and softkey events.
 */
public final class MainCanvas extends Canvas implements ChatCallback, Runnable, CommandListener, PublicKeys
{

    public static int boardHeight;
    private static int frameIndex;
    private int cursorPos;
    public static int screenWidth;
    public static int screenHeight;
    private String chatInput2;
    private String channel;
    private String serverHost;
    private String defaultServer;
    private static String appVersion2;
    public static String appVersion;
    private boolean connected;
    public static long lastUpdateTime;
    private static long bytesSent2;
    public static long bytesReceived;
    private static long elapsedTime;
    /**
     * Also supplies platformRequest and getAppProperty, so those calls fail with a
     * NullPointerException until it is assigned.
     */
    private static DeviceInfo logger;

    /**
     * Singleton used by the static helpers (getCenterX, getSelectedTagCount, getDraftTag); they
     * need it assigned before they are called.
     */
    public static MainCanvas instance;
    private static FakeDisplay display;
    private static Displayable currentScreen;
    public boolean running;
    private static ChatChannel2 connection;
    private boolean loggedIn;
    private Image backgroundImage;
    private long animDuration = 1500L;

    private static BoardView gameSession;
    private boolean active;
    private int scrollOffset;
    private int itemCount;
    private int ackCounter;
    private int errorCount2;
    private int pageCount;

    /**
     * Current UI mode; the code here tests for values 1, 2, 3 and 5, and showMainMenuAndExit and
     * showInfoForm set it to 3.
     */
    public int screenState;


    private String[] menuLabels;
    private static ContextMenu chatScreen;

    public static String chatInput;
    private static ItemNames itemList;

    public static Layout listPanel;


    private static HelpPanel aboutScreen;


    public static int canvasX;
    public static int canvasY;

    public ChatForm mainMenu;

    private ChatForm chatForm;


    private ChatForm chatForm2;


    private static ChatForm chatInputForm;
    private ChatForm browserForm;


    public ChatForm channelScreen;
    private ChatForm chatLog;

    public static InputRouter formFactory;
    public static IrcConnection alertDisplay;
    public static ChatView chatPanel;


    private MidiPlayer currentPage;


    private MidiPlayer fileLoader;

    private BrowserForm browserPanel;

    private GameObject currentItem;

    private String lastCommand;

    /**
     * Command entries filled by MenuBuilder.addCommands and shared by the player, item and info
     * menus; later command handling goes through currentList.
     */
    private final Vector commandItems = new Vector();


    /**
     * The command list behind the form shown most recently, either commandItems or a list returned
     * by an object's fillMenu.
     */
    private Vector currentList;

    private int checksum;
    private ChatForm editForm2;
    /**
     * Account draft (name, URL, tag) loaded by applyDraft and persisted into ClientState.savedUrl
     * and savedTag.
     */
    private String draftName;
    private String draftUrl;
    private String draftTag;
    private int createInputBox;
    private int inputStage;
    private int errorCount;
    private int joinCount;
    private boolean finished;

    private static int clockWidth;

    /**
     * Fills the status popup with a "none" entry first, then one option per ItemNames entry, using
     * the entry id as both option id and value.
     */
    private void buildSettingsForm()
    {
        browserForm = new ChatFormImpl(formFactory);
        browserForm.setLocation(canvasX, canvasY);
        browserForm.setStyle(3, 2);
        browserForm.setTitle(Messages.get(Messages.STATUS_TITLE));
        browserForm.addOption(Messages.get(Messages.STATUS_NONE), 1, 0);

        int s = ItemNames.count();
        int i = 0;
        for (int c = 0; c < s; c++)
        {
            i = ItemNames.idAt(c);
            String item = ItemNames.labelAt(c);
            // On builds where this DeviceInfo check is true, the id-1035 label is swapped for an
            // alternate text; applySettingsForm reverses the swap before sending.
            if (DeviceInfo.fnIsVersionOvi() && i == 1035 && item.equals(Messages.get(Messages.STATUS_SPECIAL)))
            {
                item = Messages.get(Messages.STATUS_SPECIAL_OVI);
            }

            browserForm.addOption(item, i, i);
        }

        browserForm.commit();
        // Preselects the first entry, which is the "none" option added above.
        browserForm.select(0);
        MessageSender.showPopup(browserForm);
    }

    private void applySettingsForm()
    {
        MessageSender.dismiss(browserForm);
        // Value 1 is treated as clearing the status, with code 0 and no text.
        int c = browserForm.getSelectedValue();
        String sel = browserForm.getText();
        if (c == 1)
        {
            c = 0;
            sel = null;
        }
        int status = gameSession.getPlayer().getStatus();
        // Clearing a status that is already 0 is a no-op, so nothing is sent.
        if (c == 0 && status == 0)
        {
            return;
        }

        String s = gameSession.getPlayer().getStatusText();
        // An unchanged code with the same text also returns early. For example, choosing 1035
        // again with identical text sends nothing.
        if (c == status && ResourceLoader.sameText(sel, s))
        {
            return;
        }

        gameSession.getPlayer().setStatus(c);
        String name = sel;
        if (sel != null)
        {
            // Maps the substituted label back to the standard label for the outgoing message,
            // while the player keeps the text that was shown.
            if (DeviceInfo.fnIsVersionOvi() && c == 1035 && sel.equals(Messages.get(Messages.STATUS_SPECIAL_OVI)))
            {
                name = Messages.get(Messages.STATUS_SPECIAL);
            }
            gameSession.getPlayer().setStatusText(sel);

        }
        else
        {
            // Cleared status is sent and stored as empty strings instead of null.
            sel = "";
            name = "";
        }

        setCurrentItem(gameSession.getPlayer());
        sendEmoticon(c, null, name);
        refreshScreen();
        setCurrentCode(c, sel);

    }

    /**
     * Returns a vertical centre, not a horizontal one. In states 1, 2 and 5, or for the chat input
     * form, it centres in the band between the ChatChannels header and the alert area. For
     * example, height 320, alert 40 and header 30 give (320-70)/2+30 = 155; any other case returns
     * 160.
     */
    public static int getCenterX(Object o)
    {
        if (instance.screenState != 1 && instance.screenState != 2 && instance.screenState != 5 && o != chatInputForm)
        {
            return screenHeight / 2;
        }
        return (screenHeight - (alertDisplay.getHeight() + ChatChannels.getHeight())) / 2 + ChatChannels.getHeight();
    }

    /**
     * A null argument chooses the target from the board selection. When the player is selected,
     * the player's own command menu opens in chatForm2; otherwise the item menu opens.
     */
    private void setCurrentItem(GameObject item)
    {
        currentItem = item;
        if (item == null)
        {
            currentItem = gameSession.getSelected();
            if (gameSession.isPlayerSelected())
            {
                currentItem = gameSession.getPlayer();
                chatForm2.clear();
                boolean locked = currentItem.isLocked();
                boolean hasScreen = hasActiveScreen();
                MenuBuilder.addCommands(chatForm2, 870, "0", commandItems, locked);
                if (!hasScreen)
                {
                    // Entry "28" is dropped when the active board offers no commands, which
                    // hasActiveScreen checks.
                    chatForm2.removeItem(String.valueOf(28));
                }
                currentList = commandItems;
                chatForm2.prepare();
                chatForm2.commit();
                MessageSender.show(chatForm2);
                return;
            }
            showItemForm(item);
            return;
        }
        showItemForm(item);
    }

    /**
     * Closes the item or chat-input popup only when it is on screen and belongs to the object
     * given, then resets the board selection and forgets the item.
     */
    private void clearCurrentItem(GameObject item)
    {
        if ((MessageSender.current() == chatForm || MessageSender.current() == chatInputForm) && item != null && item == currentItem)
        {
            MessageSender.hide(MessageSender.current(), false);
            gameSession.setSelection(getSelectedTagCount());
            currentItem = null;
        }
    }

    /**
     * With first set and an existing menu, the entries are cleared and reused. Otherwise a new
     * non-closable form is created. The integers passed to addItem are the action codes the
     * selection handler receives.
     */
    public final void showMainMenu(boolean first)
    {
        if (first && mainMenu != null)
        {
            mainMenu.clear();
        }
        else
        {
            mainMenu = createTitledForm("Galaxy");
            mainMenu.setClosable(false);
        }
        int i;
        // A running or finished session shows Resume (plus Accounts when any exist) instead of the
        // login entries.
        if ((i = !active && !finished ? 0 : 1) == 1)
        {
            mainMenu.addItem(Messages.get(Messages.MENU_RESUME), 3);

            if (ClientState.hasAccounts())
            {
                ChannelItem item = mainMenu.addItem(Messages.get(Messages.MENU_ACCOUNTS), 14);
                if (ClientState.accountNotice.length() > 0)
                {
                    item.setIcon(Icons.get(Icons.NOTICE, false, false));
                }
            }
        }
        else
        {
            // Quick login needs a nonzero saved tag and a saved URL longer than three characters.
            if ((ClientState.savedTag != 0 && ClientState.savedUrl.length() > 3 ? 1 : 0) == 1)
            {
                ChannelItem item = mainMenu.addItem(Messages.get(Messages.MENU_QUICK_LOGIN), 1);
                if (ClientState.accountNotice.length() > 0)
                {
                    item.setIcon(Icons.get(Icons.NOTICE, false, false));
                }
            }
            mainMenu.addItem(Messages.get(Messages.MENU_LOGIN), 2);
        }
        mainMenu.addItem(Messages.get(Messages.MENU_OPTIONS), 8);
        int j;
        // The update entry appears only when frameIndex exceeds the number parsed from "122".
        if ((frameIndex > (j = ResourceLoader.toInt("122"))))
        {
            mainMenu.addItem(Messages.get(Messages.MENU_UPDATE), 5).setIcon(Icons.get(Icons.UPDATE, false, false));
        }
        mainMenu.addItem(Messages.get(Messages.MENU_EXTRAS), 11);
        mainMenu.addItem(Messages.get(Messages.MENU_HELP), 4);
        // Links and Invite are both hidden when the DeviceInfo version check is true.
        if (!DeviceInfo.fnIsVersionOvi())
        {
            mainMenu.addItem(Messages.get(Messages.MENU_LINKS), 10);
        }

        if (!DeviceInfo.fnIsVersionOvi())
        {
            mainMenu.addItem(Messages.get(Messages.MENU_INVITE), 12);
        }
        mainMenu.addItem(Messages.get(Messages.MENU_EXIT), 13);
        mainMenu.commit();
    }

    private void showMainMenuAndExit()
    {
        screenState = 3;
        showMainMenu(false);
        MessageSender.show(mainMenu);
        bytesSent2 = 1035L;
    }

    /**
     * Navigation is blocked while any of the five modal panels is active; null panels count as
     * inactive.
     */
    public final boolean canNavigate()
    {
        if (channelScreen != null && channelScreen.isActive())
        {
            return false;
        }


        if (browserForm != null && browserForm.isActive())
        {
            return false;
        }

        if (itemList != null && itemList.isActive())
        {
            return false;
        }

        if (browserPanel != null && browserPanel.isActive())
        {
            return false;
        }

        if (aboutScreen != null && aboutScreen.isActive())
        {
            return false;
        }
        return true;
    }

    /**
     * Builds the action list for a tapped chat line. It does nothing when chat is disabled in
     * ClientState.
     */
    private void buildChatForm()
    {
        if (!ClientState.chatEnabled)
        {
            return;
        }
        chatLog.clear();
        String player = chatPanel.getSender();
        chatLog.setTitle(player);
        if (player != null)
        {
            int id = chatPanel.getSenderId();
            boolean senderOnBoard;
            // Private chat and Profile are offered only when the sender id resolves to a board
            // object. Private chat is also dropped when the sender's name matches the player's
            // name.
            if ((senderOnBoard = gameSession.findObject(id) != null))
            {
                String name = gameSession.getPlayer().getName();
                if (!ResourceLoader.sameText(player, name))
                {
                    ChannelItem item = chatLog.addAction(Messages.get(Messages.CHAT_PRIVATE), "chat_5");
                    item.setData(player);
                }
            }
            if (senderOnBoard)
            {
                chatLog.addAction(Messages.get(Messages.CHAT_PROFILE), "chat_1").setData(String.valueOf(id));
            }
        }
        chatLog.addAction(Messages.get(Messages.CHAT_COPY), "chat_2").setData(chatPanel.getText());
        if (player != null)
        {
            chatLog.addAction(Messages.get(Messages.CHAT_REPLY), "chat_3").setData(player);
        }
        // Paste appears only when chatInput holds text, so chatInput must be non-null here.
        if (chatInput.length() > 0)
        {
            chatLog.addAction(Messages.get(Messages.CHAT_PASTE), "chat_4").setData("");
        }
        // System messages cannot be ignored, so they get no Ignore entry.
        if (!chatPanel.isSystemMessage())
        {
            chatLog.addAction(Messages.get(Messages.CHAT_IGNORE), "chat_6");
        }
        chatLog.commit();
        MessageSender.show(chatLog);
    }

    /**
     * With no stored accounts the editor is skipped, and applyDraft(null) loads saved defaults
     * straight away.
     */
    private void showEditForm()
    {
        if (!ClientState.hasAccounts())
        {
            applyDraft(null);
            return;
        }
        showEditFormWithTag(false);
    }

    private void showEditFormWithTag(boolean first)
    {
        // The draft URL is prefilled only when first is true; otherwise ClientState fills the form
        // with a null value.
        editForm2.clear();
        String s = null;
        if (first)
        {
            s = draftUrl;
        }
        ClientState.fillAccountForm(editForm2, s);
        editForm2.commit();
        MessageSender.show(editForm2, mainMenu);
    }

    /**
     * Parses the draft tag of the singleton; ResourceLoader.toInt handles the string, including
     * the case where it is unset.
     */
    public static int getSelectedTagCount()
    {
        return ResourceLoader.toInt(instance.draftTag);
    }
    /**
     * Returns the draft URL of the singleton, not the tag.
     */
    public static String getDraftTag(){
        return instance.draftUrl;
    }

    /**
     * A non-null argument reads name and URL from the editor and keeps the previous draftTag when
     * findTag finds no match. A null argument takes the current account, or the saved values when
     * there are no accounts. In every case the result is persisted and connecting is attempted.
     */
    private void applyDraft(String s)
    {
        MessageSender.hide(editForm2, false);
        if (s != null)
        {
            draftName = editForm2.getText();
            draftUrl = editForm2.getSecondText();
            if ((s = ClientState.findTag(draftName, draftUrl)) != null)
            {
                draftTag = s;
            }
        }
        else if (ClientState.accountCount() > 0)
        {
            draftName = ClientState.accountName();
            draftUrl = ClientState.accountUrl();
            draftTag = ClientState.accountTag();
        }
        else
        {
            draftName = ClientState.savedName;
            draftUrl = ClientState.savedUrl;
            draftTag = String.valueOf(ClientState.savedTag);
        }
        ClientState.savedTag = ResourceLoader.toInt(draftTag);
        ClientState.savedUrl = draftUrl;
        ClientState.save(false, false);
        refreshMenus();
    }

    /**
     * When connectToServer(null) reports true, the shared connection is moved to state 2.
     */
    public final void refreshMenus()
    {
        if (connectToServer(null))
        {
            connection.setState(2);
        }
    }
    public final boolean openUrl(String url)
    {
        return tryOpenUrl(url, false);
    }
    private boolean tryOpenUrl(String url, boolean modest)
    {
        try
        {
            if (url == null)
            {
                return false;
            }
            if (!url.startsWith("http"))
            {
                url = new StringBuffer("http://").append(url).toString();
            }
            // platformRequest returns true when the MIDlet has to exit before the request is served
            // When platformRequest returns true the application exits so the request can be
            // served. The method returns true whether or not it exits.
            if (logger.platformRequest(url)) {
                exitApplication();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds the item menu in chatForm. Type 1 objects are cast to BoardCommand and get the shared
     * commands plus moderation entries. Other objects are cast to ActiveObject and fill the form
     * themselves.
     */
    private void showItemForm(GameObject item)
    {
        if (item == null)
        {
            item = gameSession.getSelected();
            currentItem = item;
        }
        chatForm.clear();
        if (item.getType() == 1)
        {
            boolean hasScreen = hasActiveScreen();
            boolean locked = currentItem.isLocked();
            MenuBuilder.addCommands(chatForm, 858, "0", commandItems, locked);
            if (!hasScreen)
            {
                chatForm.removeItem(String.valueOf(28));
            }
            if (currentItem != null)
            {
                chatForm.formatTitle("%s", currentItem.getName());
            }
            // Moderation entries are placed above the insert index, counting down. With index 5,
            // player level 4 and target level 2, Demote goes to 4, Kick to 3, Ban to 2 and Mute to
            // 1.
            int count = chatForm.getInsertIndex();
            int flag = ((BoardCommand)currentItem).getLevel() == 2 ? 1 : 0;
            int level;
            // Player level 4 or more allows promote or demote, chosen by whether the target's
            // level is 2.
            if ((level = gameSession.getPlayer().getLevel()) >= 4)
            {
                if (flag == 1)
                {
                    chatForm.addItem(Messages.get(Messages.ITEM_DEMOTE), 6).setPosition(--count);
                }
                else
                {
                    chatForm.addItem(Messages.get(Messages.ITEM_PROMOTE), 7).setPosition(--count);
                }
            }
            // Kick, ban and mute apply only to level-2 targets and need player level 3 or more.
            if (flag == 1 && level >= 3)
            {
                chatForm.addItem(Messages.get(Messages.ITEM_KICK), 3).setPosition(--count);
                chatForm.addItem(Messages.get(Messages.ITEM_BAN), 4).setPosition(--count);
                chatForm.addItem(Messages.get(Messages.ITEM_MUTE), 5).setPosition(--count);
            }
            currentList = commandItems;
        }
        else
        {
            currentList = ((ActiveObject)item).fillMenu(chatForm);
            chatForm.getInsertIndex();
        }
        // The form is shown only when it holds at least one entry; an empty menu silently shows
        // nothing.
        if (chatForm.getItemCount() > 0)
        {
            chatForm.prepare();
            chatForm.commit();
            MessageSender.show(chatForm);
        }
    }

    private void showItemCommands(GameObject item)
    {
        // The player itself (while selected), a null object, or a non-BoardCommand opens a blank
        // prompt in mode 5. Other objects open a chat prompt addressed to them.
        if (item == gameSession.getPlayer() && gameSession.isPlayerSelected() || !(item instanceof BoardCommand))
        {
            openPrompt(5, "");
        }
        else
        {
            String name = "";
            if (item != null)
            {
                name = item.getName();
            }
            showChatPrompt(name);
        }
    }

    /**
     * Prefixes the input with the name and a comma. For example, "Bob" gives the text "Bob, " and
     * stores "Bob," in lastCommand. The comma always makes the length positive, so the space is
     * always added.
     */
    private void showChatPrompt(String name)
    {
        String prefix = (new StringBuffer()).append(name).append(",").toString();
        String text = prefix;
        if (prefix.length() > 0)
        {
            text = (new StringBuffer()).append(prefix).append(" ").toString();
            lastCommand = prefix;
        }
        openTextInput(5, null, text);
    }

    /**
     * Opens a child of the given form, titled with that form's text, listing the active board's
     * commands. It does nothing when there is no board or the board adds no commands.
     */
    private void showScreenForm(ChatForm form)
    {
        BoardCommand command;
        if ((command = gameSession.getActiveBoard()) == null)
        {
            return;
        }
        ChatForm f = createTitledForm(form.getText());
        f.setParent((ActionTarget)form);
        f.setAutoClose(false);
        currentList = command.fillMenu(f);
        if (f.isEmpty())
        {
            return;
        }
        f.prepare();
        f.commit();
        MessageSender.show(f);
    }

    /**
     * Fills a throwaway form only to learn whether the active board contributes any commands.
     */
    private static boolean hasActiveScreen()
    {
        BoardCommand command;
        if ((command = gameSession.getActiveBoard()) == null)
        {
            return false;
        }
        ChatForm f;
        command.fillMenu(f = new ChatForm(formFactory));
        if (f.isEmpty())
        {
            return false;
        }
        return true;
    }

    private void showInfoForm()
    {
        ChatForm parent = null;
        String id = String.valueOf(153);
        // The value never starts with "#", so the title is looked up under "#153" while commands
        // are added under "153".
        String title = MenuBuilder.resolveTitle(id.startsWith("#") ? id : new StringBuffer("#").append(id).toString(), commandItems);
        ChatForm f;
        MenuBuilder.addCommands(f = createTitledForm(title), 870, id, commandItems, false);
        f.prepare();
        f.commit();
        // Outside state 1, the form gets the main menu as parent and the state switches to 3; in
        // state 1 it has no parent.
        if (screenState != 1)
        {
            parent = mainMenu;
            screenState = 3;
        }
        f.setId(153);
        f.setParent((ActionTarget)parent);
        currentList = commandItems;
        MessageSender.show(f);
    }

    /**
     * Reads the descriptor property through DeviceInfo, then applies the overrides from
     * DeviceInfo. PartID and Port overrides win even when the descriptor has a value.
     */
    public static String getAppProperty(String key)
    {
        String appProperty = logger.getAppProperty(key);
        if (key.equals("PartID"))
        {
            if (DeviceInfo.PARTNER_ID != null)
            {
                appProperty = DeviceInfo.PARTNER_ID;
            }
            return appProperty;
        }
        else
        {
            if (key.equals("Port") && DeviceInfo.SERVER_PORT != null)
            {
                return DeviceInfo.SERVER_PORT;
            }
            // built-in defaults for properties missing from the descriptor
            if (appProperty == null || appProperty.length() == 0)
            {
                if (key.equals("Phone_Number"))
                {
                    if (DeviceInfo.SMS_PHONE_NUMBER == null)
                    {
                        return "5555";
                    }
                    return DeviceInfo.SMS_PHONE_NUMBER;
                }
                if (key.equals("Text_SMS"))
                {
                    if (DeviceInfo.SMS_TEXT == null)
                    {
                        return "GALA";
                    }
                    return DeviceInfo.SMS_TEXT;
                }
                if (key.equals("PartID"))
                {
                    return "4";
                }
                if (key.equals("Server"))
                {
                    return "server.example";
                }
                if (key.equals("Port"))
                {
                    return String.valueOf(6648 + 19);
                }
                if (key.equals("PortParams"))
                {
                    return "";
                }
                if (key.equals("BuildN"))
                {
                    return "-1";
                }
                if (key.equals("InviteCode"))
                {
                    return "0x0y0z0a0b";
                }
                if (key.equals("userID"))
                {
                    return "0";
                }
            }
        }
        return appProperty;
    }

    /**
     * Returns ";" plus appVersion2, or an empty string when appVersion2 is empty. For example,
     * "2.1" gives ";2.1". appVersion2 must be non-null.
     */
    public static String getProfileSuffix()
    {
        if (appVersion2.length() == 0)
        {
            return "";
        }
        return (new StringBuffer(";")).append(appVersion2).toString();
    }


}
