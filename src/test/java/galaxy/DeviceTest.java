package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.ErrorInfo;
import unnamed.FormScreen;
import unnamed.ObjectRegistry;
import unnamed.Resources2;
import unnamed.ScreenManager2;

/**
 * Jobs 29, 30 and 33, and the server-given pages of job 19, with the test as the chat server (lines
 * the stand-in never sends) and the web stand-in. The phone counts its vibrations; it has no sound.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
    public static class Phone extends J2SEDevice {
        static final AtomicInteger vibrations = new AtomicInteger();

        public boolean vibrate(int millis) {
            vibrations.incrementAndGet();
            return true;
        }
    }

    static Client.Peer server;

    static ObjectRegistry registry() throws Exception {
        return (ObjectRegistry) Client.field(Display.class, "room");
    }

    /** When the clip last started (-1 never): it is started even where no Player can be had. */
    static long started(String clip) throws Exception {
        return (Long) Client.field(Client.field(Client.canvas, clip), "started");
    }

    static void openOwnMenu(String key) throws Exception {
        Client.key(Client.SOFT_LEFT);
        Client.waitFor("the own menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        Client.choose(key);
    }

    /** Job 30: after a recovery the first room joined by name reports the phone (PHONE). */
    @Test
    public void a_deviceReportAfterRecovery() throws Exception {
        Client.device = Phone.class;
        MenuTest.start(true);
        Client.chooseMain("8");
        server = Client.Peer.accept();
        server.send("HAAAPSI abcdefgh 1000");
        server.expect("IDENT");
        Client.answer("abc", Command.OK);
        server.expect("RECOVER abc");
        server.send("REGISTER 7 pw7 seven");
        server.expect("USER 7 pw7 seven");
        server.send("870 0 24 0 0 - :Room by name");
        server.send("870 0 menu_main 0 0 - :Main menu");
        server.send("353 7/seven/2/0/0 8/other/2/0/0 :seven other");
        server.send("366 lobby :");
        Client.waitFor("the chat", () -> Client.canvas.state == 1);
        openOwnMenu("24");
        Client.answer("games", Command.OK);
        server.expect("JOIN games");
        String phone = server.expect("PHONE :");
        assertTrue(phone, phone.matches("PHONE :.*rms=-?\\d+ heapfree=\\d+ heaptotal=\\d+ screen="
                + Display.screenWidth + "x" + Display.screenHeight + " .*"));
        server.send("870 0 menu_main 0 0 - :Main menu");
        server.send("353 7/seven/2/0/0 8/other/2/0/0 :seven other");
        server.send("366 games :");
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && ScreenManager2.getCurrent() == null);
    }

    /** Job 30: LBS is answered with the cell, WEATHER shown unless switched off, FIREWORKS start, SET_FOCUS focuses. */
    @Test
    public void b_serverFeatureLines() throws Exception {
        server.send("LBS 5 x");
        assertEquals("LBS 5 x - - - -", server.expect("LBS"));
        server.send("WEATHER +20 sunny");
        Client.waitFor("the weather", () -> "+20 sunny".equals(Client.field(registry(), "weather")));
        Settings.weatherEnabled = false;
        server.send("WEATHER rain");
        server.send("FIREWORKS");
        server.send("SET_FOCUS 8");
        Client.waitFor("the focus", () -> registry().getSelected() != null && ((ErrorInfo) registry().getSelected()).getId() == 8);
        Settings.weatherEnabled = true;
        assertEquals("+20 sunny", Client.field(registry(), "weather"));
        assertTrue((Long) Client.field(Resources2.class, "fireworksStart") > 0);
    }

    /**
     * Job 29: music starts with the client; a mention plays its clip and vibrates only when asked to;
     * an event plays its clip and vibrates by the vibration setting, with sound off too — all on a
     * phone where no Player can be had.
     */
    @Test
    public void c_alertsSoundAndVibrate() throws Exception {
        assertTrue(started("musicTrack") > 0);
        SoundTrack.setDefaultDelay(0);
        long mention = started("mentionSound");
        int vibrations = Phone.vibrations.get();
        server.send("PRIVMSG 8 1 :hello seven");
        server.handled();
        assertTrue(started("mentionSound") > mention);
        assertEquals("no vibration for a mention by default", vibrations, Phone.vibrations.get());
        Settings.vibrateOnMention = true;
        server.send("PRIVMSG 8 2 :seven?");
        server.handled();
        assertEquals(vibrations + 1, Phone.vibrations.get());

        long event = started("eventSound");
        server.send("EVENT 1 1 url 0 :Gift");
        server.handled();
        assertTrue(started("eventSound") > event);
        assertEquals(vibrations + 2, Phone.vibrations.get());
        server.send("EVENT 2 1 url 0 :News");
        server.handled();
        assertEquals("only event 1 vibrates in mode 1", vibrations + 2, Phone.vibrations.get());
        Settings.vibrateMode = 2;
        Settings.soundEnabled = false;
        event = started("eventSound");
        server.send("EVENT 3 1 url 0 :Mail");
        server.handled();
        Settings.soundEnabled = true;
        Settings.vibrateMode = 1;
        Settings.vibrateOnMention = false;
        assertEquals(vibrations + 3, Phone.vibrations.get());
        assertEquals("no clip with sound off", event, started("eventSound"));
    }

    /** Job 19: a server menu entry of type 1 opens its page through PortalHost, for the user the menu is for. */
    @Test
    public void d_serverUrlOpensTheUsersProfile() throws Exception {
        server.send("858 0 #201 1 0 - :Profile|portal.example/services/?a=profile");
        server.handled();
        Client.key(Client.FIRE);
        Client.waitFor("the user menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        Client.choose("#201");
        MenuTest.waitForPage("Profile");
        assertEquals("http://127.0.0.1:" + MenuTest.portalPort + "/services/?a=profile&userID=7&password=pw7&usercur=8",
                Display.connection.getLastUrl());
        Client.key(Client.SOFT_RIGHT);
        Client.waitFor("the chat", () -> !Display.connection.isActive());
        server.send("SET_FOCUS 7");
    }

    /** Jobs 2, 19, 30: a newer CURRENT_VERSION adds the update item; its page sends the download link request as SMS. */
    @Test
    public void e_updateItemAndSms() throws Exception {
        server.send("CURRENT_VERSION 123");
        Client.waitFor("the own user", () -> registry().getSelected() != null && ((ErrorInfo) registry().getSelected()).getId() == 7);
        openOwnMenu("menu_main");
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        assertEquals("5", Client.keys(Client.canvas.mainMenu).split(" ")[2]);
        Client.chooseMain("5");
        MenuTest.waitForPage("Update");
        MenuTest.follow("Download link by SMS");
        assertEquals("SMS 5550 UPD 7", server.expect("SMS"));
        MenuTest.backToMainMenu();
    }

    /** Job 33: Exit sends QUIT :ds and ends the MIDlet. */
    @Test
    public void z_exitSendsQuit() throws Exception {
        Client.chooseMain("13");
        assertEquals("QUIT :ds", server.expect("QUIT"));
        assertFalse(Client.canvas.running);
    }
}
