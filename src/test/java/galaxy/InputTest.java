package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ErrorText;
import unnamed.FormScreen;
import unnamed.KeypadScreen;
import unnamed.ScreenManager2;

/**
 * Jobs 24-26, 31, 32: the text box and its on-canvas editor frame, the keypad dialog, the browser form, touch (soft keys,
 * taps, swipes), key repeat and double press, resize, pause/resume and the clock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest {
    /** The page stand-in, and the client's page host pointed at it. */
    @org.junit.BeforeClass
    public static void portal() throws Exception {
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        portal.PortalServer.main(new String[] {String.valueOf(port), "stubs/portal/pages"});
        Client.properties.put("PortalHost", "127.0.0.1:" + port);
    }

    static int num(Object target, String name) throws Exception {
        return (Integer) Client.field(target, name);
    }

    static TextBox box() throws Exception {
        Client.waitFor("the text box", () -> Client.current() instanceof TextBox);
        return (TextBox) Client.current();
    }

    @Test
    public void a_textBoxAndEditorFrame() throws Exception {
        Client.start();
        Display c = Client.canvas;
        Client.chooseMain("8"); // recovery: the code prompt (Latin letters)
        Client.knownCode("xh");
        Client.answer("x", Command.SCREEN); // Edit: the text goes on in the frame on the canvas
        Client.waitFor("the editor frame", () -> ScreenManager2.getCurrent() instanceof ErrorText);
        ErrorText frame = (ErrorText) ScreenManager2.getCurrent();
        assertTrue(Client.current() == c);
        Client.key('4');
        Client.key('4'); // the same key again: the next letter
        Client.key('5');
        assertEquals("xhj", frame.getText());
        Client.key('#'); // clear deletes
        Client.tap(Display.screenWidth / 2, Display.getCenterY(frame)); // a tap in the frame accepts
        Client.waitFor("the text box", () -> Client.current() instanceof TextBox);
        assertEquals("xh", box().getString());
        Client.answer("xh", Command.SCREEN);
        Client.waitFor("the editor frame", () -> ScreenManager2.getCurrent() instanceof ErrorText);
        Client.key('2');
        Client.key(Client.SOFT_RIGHT); // closed: the box keeps its text
        Client.waitFor("the text box", () -> Client.current() instanceof TextBox);
        assertEquals("xh", box().getString());
        Client.answer("xh", Command.OK);
        Client.waitFor("the chat", () -> c.state == 1 && Client.joins() > 0);
    }

    /** A press, a drag in four steps and a release. */
    static void swipe(int x1, int y1, int x2, int y2) throws Exception {
        Client.access.pointerPressed(x1, y1);
        Thread.sleep(60);
        Client.frame();
        for (int i = 1; i <= 4; i++) {
            Client.access.pointerDragged(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            Thread.sleep(60);
            Client.frame();
        }
        Client.access.pointerReleased(x2, y2);
        Thread.sleep(150);
        Client.frame();
    }

    @Test
    public void b_touchInTheChat() throws Exception {
        int bar = Client.canvas.getHeight() - 3;
        Client.tap(5, bar); // left soft key: the own menu
        Client.waitFor("the own menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        FormScreen menu = (FormScreen) ScreenManager2.getCurrent();
        String first = menu.getSelectedKey();
        int left = num(menu, "left");
        int top = num(menu, "top");
        swipe(left + 10, top + 4, left + 10, top + 40); // from the title down: the selection goes up (wraps to the end)
        assertFalse(first.equals(menu.getSelectedKey()));
        unnamed.ViewBounds close = (unnamed.ViewBounds) Client.field(menu, "closeBox");
        Client.tap(close.getX() + close.getWidth() / 2, close.getY() + close.getHeight() / 2);
        Client.waitFor("the menu closed", () -> ScreenManager2.getCurrent() == null);
        assertEquals(1, Client.canvas.state);
    }

    @Test
    public void c_doublePressAndClock() throws Exception {
        Display c = Client.canvas;
        Client.key('1');
        Client.key('1'); // twice within half a second: the message-info form
        Client.waitFor("the message-info form", () -> ScreenManager2.getCurrent() == Client.field(c, "messageInfo"));
        Client.key(Client.SOFT_RIGHT);
        Client.waitFor("the form closed", () -> ScreenManager2.getCurrent() == null);
        Client.key('1');
        Thread.sleep(600);
        Client.key('1'); // too late: no form
        Thread.sleep(200);
        assertTrue(ScreenManager2.getCurrent() == null);
        // the clock: hh:mm of its last refresh, which a frame makes once the time shown is 3 s old; in the top right
        // corner (left with the option)
        Object[] clock = Client.serially(() -> {
            long now = System.currentTimeMillis();
            Client.paint(javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight()));
            return new Object[] {now, Client.field(c, "clockTime"), Client.field(c, "clockText")};
        });
        assertEquals(Painter.formatTime((Long) clock[1]), clock[2]);
        assertTrue((Long) clock[0] - (Long) clock[1] < 3000);
        assertTrue(ink(c, false) > 0 && ink(c, true) == 0);
        Settings.clockOnLeft = true;
        assertTrue(ink(c, true) > 0 && ink(c, false) == 0);
        Settings.clockOnLeft = false;
    }

    /** Dark pixels in the clock's corner of a frame painted now. */
    static int ink(Display c, boolean left) throws Exception {
        java.awt.image.BufferedImage img = Client.screen();
        int n = 0;
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < unnamed.Resources2.getBarHeight(); y++) {
                n += (img.getRGB(left ? x : img.getWidth() - 1 - x, y) & 0xff) < 0x40 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void d_pauseAndResume() throws Exception {
        Display c = Client.canvas;
        org.microemu.MIDletAccess midlet = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet());
        Client.Peer peer = new Client.Peer();
        midlet.pauseApp(); // e.g. a call: paused and hidden
        c.hideNotify();
        Client.frame(); // a frame begun before the pause may still take keys
        Client.key(Client.SOFT_LEFT); // no key acts, now or later
        peer.send("PRIVMSG 1 :while you were away");
        Client.waitFor("the message", () -> "while you were away".equals(Display.chatDisplay.getLineText())); // the connection went on
        c.showNotify();
        midlet.startApp();
        Thread.sleep(300);
        Client.frame();
        assertTrue(ScreenManager2.getCurrent() == null);
        Client.key(Client.SOFT_LEFT);
        Client.waitFor("the own menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        Client.key(Client.SOFT_RIGHT);
        Client.waitFor("the menu closed", () -> ScreenManager2.getCurrent() == null);
    }

    /** Moves the page's focus down to the link with this text. */
    static void focus(String text) throws Exception {
        for (int i = 0; i < 20; i++) {
            Object page = Client.field(Display.connection, "page");
            Object link = page == null ? null : Client.field(page, "focused");
            if (link instanceof unnamed.Link && text.equals(Client.field(link, "text"))) {
                return;
            }
            Client.key(Client.DOWN);
        }
        throw new AssertionError("no link " + text);
    }

    static void loaded(String text) throws Exception {
        Client.waitFor("page " + text, () -> String.valueOf(Display.connection.getLastUrl()).contains(text)
                && !Display.connection.isBusy());
    }

    /** Back out of the pages to the main menu. */
    static void leavePages() throws Exception {
        for (int i = 0; i < 8 && Display.connection.isActive(); i++) {
            Client.key(Client.SOFT_RIGHT);
            Thread.sleep(200);
        }
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == Client.canvas.mainMenu);
    }

    @Test
    public void e_keypadDialog() throws Exception {
        Display c = Client.canvas;
        Client.key(Client.SOFT_RIGHT); // from the chat to the main menu
        Client.chooseMain("10");
        loaded("a=invite_friend");
        focus("Enter code");
        Client.key(Client.FIRE);
        Client.waitFor("the keypad", () -> ScreenManager2.getCurrent() instanceof KeypadScreen);
        KeypadScreen keypad = (KeypadScreen) ScreenManager2.getCurrent();
        Client.key(Client.SOFT_RIGHT); // C with nothing typed: closed, nothing sent
        Client.waitFor("the keypad closed", () -> !keypad.isVisible());
        Thread.sleep(300);
        assertTrue(Display.connection.getLastUrl().contains("a=invite_friend"));
        Client.key(Client.FIRE);
        Client.waitFor("the keypad", () -> keypad.isVisible());
        Client.key('1');
        Client.key('2');
        tapKey(keypad, 2, 2); // 9
        assertEquals("129", keypad.getInput());
        Client.key(Client.SOFT_RIGHT); // C: deletes
        assertEquals("12", keypad.getInput());
        tapKey(keypad, 3, 0); // Ok
        loaded("code=12");
        assertFalse(keypad.isVisible());
        leavePages();
    }

    /** A tap on the keypad's key in this row and column. */
    static void tapKey(KeypadScreen keypad, int row, int col) throws Exception {
        int w = num(keypad, "keyWidth");
        int h = num(keypad, "keyHeight");
        Client.tap(num(keypad, "left") + 6 + w * col + w / 2, num(keypad, "top") + num(keypad, "keypadOffset") + h * row + h / 2);
    }

    @Test
    public void f_browserForm() throws Exception {
        Display c = Client.canvas;
        Client.chooseMain("4");
        loaded("a=mainmenu_help");
        focus("Portal home");
        Client.key(Client.FIRE);
        loaded("a=main&");
        focus("Quick menu");
        Client.key(Client.FIRE);
        unnamed.BrowserForm2 form = (unnamed.BrowserForm2) Client.field(c, "browserForm");
        Client.waitFor("the browser form", () -> form.isVisible());
        Client.key(Client.DOWN);
        Client.key(Client.FIRE); // "Help": its address, with the form's parameter
        loaded("a=mainmenu_help&userID=" + Settings.userId);
        assertFalse(form.isVisible());
        leavePages();
    }

    @Test
    public void g_resize() throws Exception {
        Display c = Client.canvas;
        int w = c.getWidth();
        int h = c.getHeight();
        c.sizeChanged(240, 320); // e.g. the phone turned
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == c.mainMenu);
        assertEquals(220, num(c.mainMenu, "maxWidth"));
        assertEquals(320 - Display.softKeys.getHeight(), Display.softKeys.getY());
        c.sizeChanged(w, h);
        Client.waitFor("the main menu", () -> ScreenManager2.getCurrent() == c.mainMenu);
        assertEquals(w - 20, num(c.mainMenu, "maxWidth"));
        assertEquals(h - Display.softKeys.getHeight(), Display.softKeys.getY());
    }

    @Test
    public void h_settingsByTouchAndHeldKey() throws Exception {
        SettingsTest.option(0);
        unnamed.ViewBounds area = (unnamed.ViewBounds) Client.field(Display.class, "viewBounds");
        int row = num(Settings.class, "rowHeight");
        int y1 = area.getY() + row * 2 + row / 2; // the second option (the title is the first row)
        boolean quiet = Settings.quietMode;
        Client.tap(20, y1); // selects it
        assertEquals(1, Settings.selectedOption);
        assertEquals(quiet, Settings.quietMode);
        Client.tap(20, y1); // changes it
        assertEquals(!quiet, Settings.quietMode);
        Client.tap(area.getWidth() - 20, area.getY() + row / 2); // right half of the title: next page
        assertEquals(11, Settings.selectedOption);
        swipe(area.getWidth() - 20, y1, 20, y1); // sideways: the next page again
        assertEquals(16, Settings.selectedOption);
        Client.access.keyPressed(Client.DOWN); // held: it repeats
        Thread.sleep(700);
        Client.access.keyReleased(Client.DOWN);
        Thread.sleep(100);
        Client.frame();
        assertTrue(Settings.selectedOption > 17);
        Client.tap(Client.canvas.getWidth() - 5, Client.canvas.getHeight() - 3); // right soft key: leave
        Client.waitFor("the main menu", () -> Client.canvas.state == 3);
    }
}
