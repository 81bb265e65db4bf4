package galaxy;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;
import unnamed.ScreenManager2;

/**
 * The protocol states of registration and login, and job 7's error paths, against a scripted server (the test
 * speaks as the server). The tests build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {
    static Client.Peer server;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        portal.PortalServer.main(new String[] {String.valueOf(port)});
        Client.properties.put("PortalHost", "127.0.0.1:" + port);
        Client.start(true);
    }

    static void accept() throws Exception {
        server = Client.Peer.accept();
        server.send("HAAAPSI s1 1000");
        server.expect(" IDENT 122 ");
    }

    static void mainMenu() throws Exception {
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
    }

    static DialogScreen dialog(int code) throws Exception {
        Client.waitFor("dialog " + code, () -> ScreenManager2.getCurrent() instanceof DialogScreen
                && ((DialogScreen) ScreenManager2.getCurrent()).getResultCode() == code);
        return (DialogScreen) ScreenManager2.getCurrent();
    }

    /** Job 5, protocol registration: state 1 sends REGISTER; its reply is saved, then USER and the first-login lines. */
    @Test
    public void a_registerInTheChat() throws Exception {
        Client.chooseMain("2");
        LoginTest.waitPage("Registration");
        for (int i = 0; i < 3; i++) {
            Client.key(Client.DOWN);
        }
        Client.key(Client.FIRE); // Register in the chat
        accept();
        assertTrue(server.expect("REGISTER").startsWith("REGISTER "));
        server.send("REGISTER 9 pwd9 Nine");
        assertTrue(server.expect("USER").startsWith("USER 9 pwd9 Nine "));
        assertEquals("PARTNER 1", server.expect("PARTNER"));
        assertEquals("REFERER 0", server.expect("REFERER"));
        server.expect("PHONE :");
        assertEquals(9, Settings.userId);
        assertEquals("pwd9", Settings.password);
        assertEquals("Nine", Settings.userName);
        server.send("353 9/Nine/2/0/0 :Nine");
        server.send("366 lobby :");
        Client.waitFor("the chat", () -> Client.canvas.state == 1);
        assertTrue(((java.util.Vector) Client.field(Display.connection, "history")).isEmpty()); // no stale page behind
    }

    /**
     * Job 7: the lost connection; a failed connect tries the Port, then the fallback ports 120 and 103 on the same
     * host; its dialog's OK returns to the main menu, its retry logs in (USER); a slow server gets the wait notice; 452 ends the session.
     */
    @Test
    public void b_lostFallbackRetryTimeout() throws Exception {
        Client.scripted.close();
        server.close();
        Client.waitFor("the lost-connection notice", () -> ScreenManager2.getCurrent() instanceof DialogScreen
                && Strings.get(Strings.CONNECTION_LOST).equals(((DialogScreen) ScreenManager2.getCurrent()).getText()));
        Client.key(Client.FIRE);
        Client.chooseMain("8");
        dialog(-10);
        Client.key(Client.SOFT_RIGHT); // OK leaves the failed recovery for the main menu
        Client.chooseMain("1");
        dialog(-10);
        assertEquals("103", Client.field(Display.class, "connectTarget"));
        Client.scripted = new ServerSocket(Client.port);
        Client.key(Client.FIRE);
        accept();
        assertTrue(server.expect("USER").startsWith("USER 9 pwd9 Nine "));
        assertTrue(ScreenManager2.isProgressShown());
        Client.setField(ScreenManager2.class, "startTime", (Long) Client.field(ScreenManager2.class, "startTime") - Settings.getDefaultTimeout() - 1);
        Client.waitFor("the slow-server notice", () -> ScreenManager2.isProgressShown()
                && Settings.getTimeoutMsg().equals(((DialogScreen) ScreenManager2.getCurrent()).getText()));
        server.send(":Login 452 9 :wrong password");
        assertEquals("wrong password", dialog(452).getText());
        Client.key(Client.FIRE);
        mainMenu();
        assertFalse(Display.isSocketOpen());
    }

    /** 432 is shown and the session stays; 451 also forgets the account: "log in" goes on with the next saved one, if any. */
    @Test
    public void c_refusedLogins() throws Exception {
        Client.chooseMain("1");
        accept();
        server.expect("USER 9 ");
        server.send(":Login 432 9 :try later");
        assertEquals("try later", dialog(432).getText());
        Client.key(Client.FIRE);
        mainMenu();
        assertTrue(Display.isSocketOpen());
        Settings.userId = 10; // a second saved account; 9 stays current
        Settings.password = "pwd10";
        Settings.userName = "Ten";
        Settings.save();
        Settings.userId = 9;
        Settings.password = "pwd9";
        Settings.userName = "Nine";
        Settings.save();
        Client.chooseMain("1");
        Client.waitFor("the login form", () -> ScreenManager2.getCurrent() instanceof unnamed.FormScreen
                && ScreenManager2.getCurrent() != Client.canvas.mainMenu);
        Client.choose("9");
        accept();
        server.expect("USER 9 ");
        server.send(":Login 451 9 :unknown user");
        assertEquals("unknown user", dialog(451).getText());
        Client.key(Client.FIRE);
        Client.chooseMain("1"); // the account left is current and logs in
        accept();
        assertTrue(server.expect("USER 10 ").startsWith("USER 10 pwd10 Ten "));
        server.send(":Login 451 10 :unknown user");
        dialog(451);
        Client.key(Client.FIRE);
        mainMenu();
        assertFalse(Display.isSocketOpen());
        for (Object row : (java.util.Vector) Client.field(Client.canvas.mainMenu, "rows")) {
            assertNotEquals("1", ((unnamed.MenuItem) row).getKey());
        }
    }
}
