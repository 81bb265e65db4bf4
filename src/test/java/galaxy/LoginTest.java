package galaxy;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;
import unnamed.FormScreen;
import unnamed.HtmlPage;
import unnamed.ScreenManager2;

/**
 * Jobs 3-7 against both stand-ins: the web stand-in writes its accounts to a file the chat stand-in reads.
 * The tests build on each other (accounts made earlier are used later).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        accounts.deleteOnExit();
        System.setProperty("accounts", accounts.getPath());
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        portal.PortalServer.main(new String[] {String.valueOf(port), "stubs/portal/pages", accounts.getPath()});
        Client.properties.put("PortalHost", "127.0.0.1:" + port);
        Client.start();
    }

    static String pageTitle() throws Exception {
        HtmlPage p = (HtmlPage) Client.field(Display.connection, "page");
        return p == null || !Display.connection.isActive() ? null : p.getTitle();
    }

    static void waitPage(String title) throws Exception {
        Client.waitFor("the page " + title, () -> title.equals(pageTitle()));
    }

    static void inChatAs(int id) throws Exception {
        Client.waitFor("the chat as " + id, () -> Client.canvas.state == 1 && Settings.userId == id
                && ScreenManager2.getCurrent() == null && Client.joins() > 0);
    }

    static String dialogText() {
        Object c = ScreenManager2.getCurrent();
        return c instanceof DialogScreen ? ((DialogScreen) c).getText() : null;
    }

    /** From the chat: own menu, "Main menu". */
    static void mainMenu() throws Exception {
        Client.key(Client.SOFT_LEFT);
        Client.waitFor("the own menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        Client.choose("menu_main");
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
    }

    /** Job 5 (registration page, menu id 2) and job 3 (log in with the saved account, menu id 1). */
    @Test
    public void a_registrationPageThenSavedLogin() throws Exception {
        Client.chooseMain("2");
        waitPage("Registration");
        Client.key(Client.FIRE);
        Client.answer("webuser", Command.OK);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        Client.answer("pass1", Command.OK);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        waitPage("Registered");
        Client.key(Client.FIRE); // Save and log in: the page hands "id password name" to the client
        Client.waitFor("the saved account", () -> Settings.userId == 1000 && "webuser".equals(Settings.userName)); // the name is saved last
        assertEquals("pass1", Settings.password);
        waitPage("Registered");
        Client.key(Client.FIRE); // Main menu
        Client.chooseMain("1");
        inChatAs(1000);
    }

    /** Job 6: an empty code gives up; a code gets the account the server has for it. */
    @Test
    public void b_recoverByCode() throws Exception {
        mainMenu();
        Client.chooseMain("8");
        Client.answer("", Command.OK);
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        assertFalse(Display.isSocketOpen());
        Client.chooseMain("8");
        Client.knownCode("lostphone");
        Client.answer("lostphone", Command.OK);
        Client.waitFor("the recovered account", () -> Settings.userId != 1000 && Settings.userId != 0);
        inChatAs(Settings.userId);
        assertTrue(Settings.password.length() > 0);
    }

    /** Job 4: with two saved accounts the main menu offers the login form; choosing a row logs in with it. */
    @Test
    public void c_switchAccount() throws Exception {
        mainMenu();
        Client.chooseMain("14");
        Client.waitFor("the login form", () -> ScreenManager2.getCurrent() instanceof FormScreen
                && ScreenManager2.getCurrent() != Client.canvas.mainMenu);
        Client.choose("1000");
        inChatAs(1000);
        assertEquals("webuser", Settings.userName);
    }

    /** Job 7 (lost connection) and job 3 behind the app-lock password: a wrong one is refused. */
    @Test
    public void d_lostConnectionThenLockedLogin() throws Exception {
        // the same account logs in elsewhere: the stand-in drops this client's connection
        Socket other = new Socket("127.0.0.1", Client.port);
        other.getOutputStream().write("USER 1000 pass1 webuser x\n".getBytes("UTF-8"));
        Client.waitFor("the lost-connection notice", () -> Strings.get(Strings.CONNECTION_LOST).equals(dialogText()));
        other.close();
        Client.key(Client.FIRE);
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        Settings.appPassword = "4321";
        Client.chooseMain("1");
        Client.answer("1234", Command.OK);
        Client.waitFor("the refusal", () -> Strings.get(Strings.PASSWORD_ERROR).equals(dialogText()));
        assertFalse(Display.isSocketOpen());
        Client.key(Client.FIRE);
        Client.chooseMain("1");
        Client.answer("4321", Command.OK);
        // two saved accounts: the login form comes first
        Client.waitFor("the login form", () -> ScreenManager2.getCurrent() instanceof FormScreen
                && ScreenManager2.getCurrent() != Client.canvas.mainMenu);
        Client.choose("1000");
        inChatAs(1000);
    }
}
