package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FormScreen;
import unnamed.HtmlPage;
import unnamed.KeypadScreen;
import unnamed.Link;
import unnamed.MenuItem;
import unnamed.ScreenManager2;

/**
 * Jobs 1, 2, 19, 20 against the chat and web stand-ins: start-up, the main menu and where its items
 * lead, the in-app pages, the phone's browser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static int portalPort;

    /** The web stand-in on a free port (PortalHost in the descriptor), then the client. */
    static void start(boolean script) throws Exception {
        if (Client.canvas == null) {
            ServerSocket probe = new ServerSocket(0);
            portalPort = probe.getLocalPort();
            probe.close();
            portal.PortalServer.main(new String[] {String.valueOf(portalPort)});
            Client.properties.put("PortalHost", "127.0.0.1:" + portalPort);
        }
        Client.start(script);
    }

    static List<String> labels(FormScreen form) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object row : (java.util.Vector) Client.field(form, "rows")) {
            labels.add(((MenuItem) row).getContent());
        }
        return labels;
    }

    static HtmlPage page() throws Exception {
        return (HtmlPage) Client.field(Display.connection, "page");
    }

    static void waitForPage(String title) throws Exception {
        Client.waitFor("the page " + title, () -> Display.connection.isCovered() && title.equals(page().getTitle()));
    }

    /** Moves the focus down the page to the link with this text and follows it. */
    static void follow(String text) throws Exception {
        for (int i = 0; i < 20 && !text.equals(focusedLink()); i++) {
            Client.key(Client.DOWN);
        }
        assertEquals(text, focusedLink());
        Client.key(Client.FIRE);
    }

    private static String focusedLink() throws Exception {
        Object node = Client.field(page(), "focused");
        return node instanceof Link ? (String) Client.field(node, "text") : null;
    }

    static void backToMainMenu() throws Exception {
        for (int i = 0; i < 4 && ScreenManager2.getCurrent() != Client.canvas.mainMenu; i++) {
            Client.key(Client.SOFT_RIGHT);
            Thread.sleep(300);
        }
        assertSame(Client.canvas.mainMenu, ScreenManager2.getCurrent());
    }

    /** Job 1: the loading chain ran to its end (bar full, texts loaded, views built) and the menu is up. */
    @Test
    public void a_startUpLoadsAndShowsTheMainMenu() throws Exception {
        start(false);
        assertEquals(3, Client.canvas.state);
        assertSame(Client.canvas.mainMenu, ScreenManager2.getCurrent());
        assertEquals(Display.progressBar.getMax(), Display.progressBar.getProgress());
        assertNotNull(Display.connection);
        String recover = labels(Client.canvas.mainMenu).get(1);
        assertFalse(recover.isEmpty());
        assertEquals(Strings.get(Strings.ITEM_HELP), recover);
    }

    /**
     * Jobs 2 and 20: a first start offers Register but neither Log in nor Back to chat, Back does not
     * leave the menu, Register opens the registration page with the partner id, the mobile site goes
     * to the phone's browser.
     */
    @Test
    public void b_mainMenuBeforeLogin() throws Exception {
        FormScreen menu = Client.canvas.mainMenu;
        assertEquals("2 8 11 4 10 12 13 ", Client.keys(menu));
        Client.key(Client.SOFT_RIGHT);
        assertSame(menu, ScreenManager2.getCurrent());
        assertTrue(Client.canvas.running);
        Client.choose(menu, "2");
        waitForPage("Registration");
        assertTrue(Display.connection.getLastUrl(), Display.connection.getLastUrl().startsWith(
                "http://127.0.0.1:" + portalPort + "/services/?a=registration_main&partner=1&userID="));
        backToMainMenu();
        Client.chooseMain("12");
        Client.waitFor("the main menu again", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        assertEquals(Arrays.asList("http://wap.example/"), Client.requests);
    }

    /** Job 19: the invite page asks for a code with the keypad and sends it with the page; its answer shows a message box. */
    @Test
    public void c_invitePageTakesACodeFromTheKeypad() throws Exception {
        Client.chooseMain("10");
        waitForPage("Invite a friend");
        follow("Enter code");
        Client.waitFor("the keypad", () -> ScreenManager2.getCurrent() instanceof KeypadScreen);
        Client.key('1');
        Client.key('2');
        Client.key('3');
        Client.key(Client.SOFT_LEFT);
        waitForPage("Invitation");
        String sent = Display.connection.getLastUrl();
        assertTrue(sent, sent.contains("?a=invite_send&userID=") && sent.endsWith("&code=123"));
        Client.waitFor("the answer's message box", () -> Display.connection.peek() != null); // pushed after the page
        Client.key(Client.FIRE);
        backToMainMenu();
    }

    /**
     * Jobs 2 and 19: logged in, the menu offers Back to chat instead of Register; help leads to the
     * portal pages with the account filled in (links built from the page's variables), the profile,
     * and an options list that shows its labels and joins the room chosen.
     */
    @Test
    public void d_pagesOnceLoggedIn() throws Exception {
        Client.chooseMain("8");
        Client.knownCode("menutest");
        Client.answer("menutest", Command.OK);
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && ScreenManager2.getCurrent() == null && Client.joins() > 0);
        Client.key(Client.SOFT_LEFT);
        Client.choose("menu_main");
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        assertEquals("3 8 11 4 10 12 13 ", Client.keys(Client.canvas.mainMenu));
        String account = "&userID=" + Settings.userId + "&password=" + Settings.password;

        Client.chooseMain("4");
        waitForPage("Help");
        follow("Portal home");
        waitForPage("Portal");
        assertTrue(Display.connection.getLastUrl().endsWith("?a=main" + account));
        follow("My profile");
        waitForPage("Profile");
        assertTrue(Display.connection.getLastUrl().endsWith("?a=profile" + account));
        Client.key(Client.SOFT_RIGHT);
        waitForPage("Portal");

        Client.Peer peer = new Client.Peer();
        int joins = Client.joins();
        follow("Rooms");
        FormScreen list = Client.canvas.pageOptions;
        Client.waitFor("the options list", list::isVisible);
        assertEquals(Arrays.asList("Lobby", "Games", "Music"), labels(list));
        Client.chooseRow(list, "join games");
        peer.expect(":games (1)|");
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && !Display.connection.isActive() && Client.joins() > joins);
        peer.close();
    }

    /** Job 2: Back to chat leaves the menu for the chat. */
    @Test
    public void e_backToChat() throws Exception {
        Client.key(Client.SOFT_LEFT);
        Client.choose("menu_main");
        Client.chooseMain("3");
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && ScreenManager2.getCurrent() == null);
    }
}
