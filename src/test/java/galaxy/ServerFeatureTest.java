package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FormScreen;
import unnamed.ObjectRegistry;
import unnamed.ScreenManager2;

/**
 * Lines the chat stand-in never sends, played by the test as the server (Client.start(true)):
 * jobs 17 (room objects, item mode), 18 (events), 28 (server texts and options), the prison of
 * job 27 and the delayed status queue and auto-away of job 16.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerFeatureTest {
    static Client.Peer server;
    static ObjectRegistry room;
    static final int SELF = 7;

    @BeforeClass
    public static void logIn() throws Exception {
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int pages = probe.getLocalPort();
        probe.close();
        portal.PortalServer.main(new String[] {String.valueOf(pages)});
        Client.properties.put("PortalHost", "127.0.0.1:" + pages);
        Client.start(true);
        room = UserTest.room = (ObjectRegistry) Client.field(Display.class, "room");
        Client.choose("8");
        server = Client.Peer.accept();
        server.send("HAAAPSI s1 1000");
        Client.answer("code", Command.OK);
        server.expect("RECOVER code");
        server.send("REGISTER " + SELF + " pw me");
        server.expect("USER " + SELF + " pw me");
        enter();
    }

    /** The server puts the client into its room (the client is its founder). */
    static void enter() throws Exception {
        server.send("353 " + SELF + "/me/4/0/0 8/other/2/0/0 :me other");
        server.send("366 hall :");
        server.send("860 1 hall");
        server.expect("TIPS");
        server.handled();
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && room.getSelf() != null);
    }

    @Test
    public void a_roomObjectsAndItemMode() throws Exception {
        server.send("OBJ_MENU_ADD 5 0 #302 5 0 - :Open|lid");
        server.send("OBJ_MENU_ADD 5 0 #303 2 0 - :Kick it|kickit");
        server.send("OBJ_ADD 50 5 0 10 10 :Box");
        // the box lies free in the room: a card after the users
        Client.waitFor("the box", () -> room.findMessage(50) != null);
        for (int i = 0; i < 3; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE);
        Client.choose("#302");
        server.expect("OBJ_ACT 5 50 302 lid");
        Client.key(Client.FIRE);
        Client.choose("#303");
        server.expect("MENU_CMD kickit 50");

        // the server's menu for every user (USER_MENU_ADD) is the user menu's sub-menu 28
        server.send("USER_MENU_ADD 0 #301 2 0 - :Hug|hug");
        server.send("858 0 28 0 0 - :More");
        server.handled();
        UserTest.openMenuOf(8);
        Client.choose("28");
        Client.choose("#301");
        server.expect("MENU_CMD hug 8");

        // a menu open for an object closes when the object goes
        for (int i = 0; i < 3; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE);
        Client.waitFor("the box menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        server.send("OBJ_DEL_BY_TYPE 5");
        Client.waitFor("the menu closed", () -> ScreenManager2.getCurrent() == null);
        assertEquals(null, room.findMessage(50));

        // own items (owner = self): item mode shows them, held down scrolls, Menu gives one up
        server.send("OBJ_ADD 51 6 " + SELF + " 0 0 :Hat");
        server.send("OBJ_ADD 52 6 " + SELF + " 0 0 :Cup");
        server.send("870 0 11 0 0 - :My things");
        server.send("870 0 29 0 77 gift :Give|v1");
        server.handled();
        UserTest.openMenuOf(SELF);
        Client.choose("29");
        server.expect("OBJ_UACT 77 gift " + SELF + " v1");
        UserTest.openMenuOf(SELF);
        Client.choose("11");
        Client.waitFor("item mode", () -> ((Integer) Client.field(Client.canvas, "chatMode")) == 1);
        assertEquals(51, room.getSelectedObject().getId());
        Client.access.keyPressed(Client.DOWN);
        Client.waitFor("the second item", () -> room.getSelectedObject().getId() == 52);
        Client.access.keyReleased(Client.DOWN);
        Client.key(Client.SOFT_LEFT);
        server.expect("REMOVE 52");
        Client.waitFor("item mode left", () -> ((Integer) Client.field(Client.canvas, "chatMode")) == 0);
        assertEquals(null, room.findMessage(52));
    }

    @Test
    public void b_eventsOpenTheirPagesAndAwayFollowsAnIdlePage() throws Exception {
        FormScreen events = (FormScreen) Client.field(Client.canvas, "eventList");
        server.send("EVENT 5 1 News 2 :http://portal.example/services/?a=main&n=5");
        // the row is added under the page's address and then named: the name is awaited
        Client.waitFor("the event News (2)", () -> events.getEntryCount() == 1
                && "News (2)".equals(((unnamed.MenuItem) Client.field(events.getItem(0), "row")).getContent()));
        // a single event opens its page at once ('3')
        Client.key('3');
        Client.waitFor("the page", () -> Display.connection.isCovered() && !Display.connection.isBusy());
        assertTrue(Display.connection.getLastUrl().contains("a=main&n=5&userID=" + SELF + "&password=pw"));

        // job 16: an idle page makes the user away (shortened from a minute), leaving it back
        Client.setField(Client.canvas, "awayDelay", 1000);
        server.expect("EMO 1046 1");
        Client.key(Client.SOFT_RIGHT);
        server.expect("EMO 1032");
        // the page waits in the event list; two events are listed, the chosen one opens
        Client.waitFor("the page in the list", () -> events.findEntry(-100) != null);
        server.send("EVENT 5 0");
        Client.waitFor("the event gone", () -> events.findEntry(5) == null);
        server.send("EVENT 6 1 Mail 1 :http://portal.example/services/?a=mainmenu_help");
        Client.waitFor("the second event", () -> events.getEntryCount() == 2);
        // a tap on the event icon lists them
        unnamed.ViewBounds icon = (unnamed.ViewBounds) Client.field(Client.canvas, "eventButton");
        Client.tap(icon.getX() + icon.getWidth() / 2, icon.getY() + icon.getHeight() / 2);
        Client.choose("6");
        Client.waitFor("the help page", () -> Display.connection.isCovered() && !Display.connection.isBusy()
                && Display.connection.getLastUrl().contains("a=mainmenu_help"));
        Client.key(Client.SOFT_RIGHT);
        Client.waitFor("the chat", () -> !Display.connection.isActive());
    }

    @Test
    public void c_serverTextsAndOptions() throws Exception {
        // info, privileges and commands come in chunks; 883 stores them, split at its marker
        server.send("882 Rules:");
        server.send("882 be nice");
        server.send("885 ops may kick");
        server.send("886 (y) yes|(n)");
        server.send("886 no");
        server.send("883 4 :|");
        server.handled();
        Client.waitFor("the texts", () -> "4".equals(Settings.textsVersion));
        assertEquals("Rules: be nice", Settings.infoText);
        assertEquals("ops may kick", Settings.privilegesText);
        assertEquals("(y) yes|(n) no", Settings.commandsText);
        // the commands text's entries are add-ons: the first texts after a 353 show them replaced
        server.send("353 8/other/2/0/0 :other");
        server.send("PRIVMSG 8 0 :(y) and (n)");
        UserTest.waitForChat("yes and no");

        // options (887), place and style (888), style and colours (889): the next session takes them
        server.send("887 :1");
        server.send("888 north gate 2 1");
        server.send("889 3");
        Client.waitFor("the options", () -> Settings.style == 3 && Settings.getOptions() == 1);
        assertEquals("north gate", Settings.location);
        assertEquals(1, Settings.theme);
        enter();
        assertEquals(1, Client.field(Display.chatDisplay, "options"));
        assertEquals(3, Client.field(Display.chatDisplay, "font"));
        assertEquals(true, Client.field(unnamed.SoundPlayer.class, "dark"));
    }

    @Test
    public void d_delayedStatusQueueRestoresTheOwnStatus() throws Exception {
        Settings.delayStatus = true;
        server.send("870 0 16 0 0 - :My status");
        server.handled();
        UserTest.openMenuOf(SELF);
        Client.choose("16");
        Client.choose("1034");
        server.expect("EMO 1034 :");
        // the server sets another status: the own one is queued and sent again after the delays
        long sent = System.currentTimeMillis();
        server.send("863 " + SELF + " 1036 :zz");
        server.expect("EMO 1034 :");
        assertTrue(System.currentTimeMillis() - sent >= 4500);
        Settings.delayStatus = false;
    }

    @Test
    public void e_prisonOfSelfRejoins() throws Exception {
        server.send(":warden PRISON 2 :too loud");
        UserTest.waitForDialog("warden sent you to prison, reason: too loud");
        Client.frame(); // the frame that shows the dialog sets the state after it
        assertEquals(3, Client.canvas.state);
        Client.key(Client.FIRE);
        assertEquals("JOIN ", server.expect("JOIN"));
        enter();
    }
}
