package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;
import unnamed.KeyCodes;
import unnamed.ScreenManager2;

/** Jobs 21-23: the settings screen (state 5), the app-lock password, the two-key capture; settings persistence. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static Object lastBox;

    /** Opens the settings screen from the main menu and selects an option. */
    static void option(int o) throws Exception {
        if (Client.canvas.state != 5) {
            Client.chooseMain("11");
            Client.waitFor("the settings screen", () -> Client.canvas.state == 5);
        }
        for (int i = 0; i < 4 && page(Settings.selectedOption) != page(o); i++) {
            for (int k = 0; k < 6 && Settings.selectedOption != page(Settings.selectedOption); k++) {
                Client.key(Client.UP); // to the page's first row: left/right step a three-value option
            }
            Client.key(Client.RIGHT);
        }
        for (int i = 0; i < 6 && Settings.selectedOption != o; i++) {
            Client.key(Settings.selectedOption < o ? Client.DOWN : Client.UP);
        }
        assertEquals(o, Settings.selectedOption);
    }

    /** The first option of the option's page. */
    static int page(int o) {
        return o >= 20 ? 20 : o >= 16 ? 16 : o >= 11 ? 11 : 0;
    }

    /** Answers the next text box (not the one answered before: it may still be on screen). */
    static void type(String text) throws Exception {
        Client.waitFor("a new text box", () -> Client.current() instanceof javax.microedition.lcdui.TextBox
                && Client.current() != lastBox);
        lastBox = Client.current();
        Client.answer(text, Command.OK);
    }

    /** Waits for a message dialog with this text and closes it. */
    static void dialog(String text) throws Exception {
        Client.waitFor("dialog " + text, () -> ScreenManager2.getCurrent() instanceof DialogScreen
                && ((DialogScreen) ScreenManager2.getCurrent()).getText().indexOf(text) >= 0);
        Client.key(Client.FIRE);
        Client.waitFor("the dialog to close", () -> !(ScreenManager2.getCurrent() instanceof DialogScreen));
        Client.frame(); // what the dialog's answer does ends with the frame
    }

    @Test
    public void a_optionsAreChangedAndKept() throws Exception {
        Client.start();
        boolean quiet = Settings.quietMode;
        option(1);
        Client.key(Client.FIRE);
        assertEquals(!quiet, Settings.quietMode);
        option(14); // vibration: three values, left/right step through them instead of turning the page
        int vibrate = Settings.vibrateMode;
        Client.key(Client.RIGHT);
        assertEquals((vibrate + 1) % 3, Settings.vibrateMode);
        assertEquals(14, Settings.selectedOption);
        option(16); // the font: texts reloaded at once, the fonts only at the next start
        Client.key(Client.FIRE);
        Client.key(Client.SOFT_RIGHT);
        dialog(Strings.get(Strings.RESTART_MSG));
        assertEquals(3, Client.canvas.state);
        assertTrue(ScreenManager2.getCurrent() == Client.canvas.mainMenu);
        // what was left is what the record store gives back
        int font = Settings.fontSize;
        Settings.quietMode = quiet;
        Settings.vibrateMode = vibrate;
        Settings.fontSize = 1 - font;
        Settings.load();
        assertEquals(!quiet, Settings.quietMode);
        assertEquals((vibrate + 1) % 3, Settings.vibrateMode);
        assertEquals(font, Settings.fontSize);
    }

    @Test
    public void b_memoryIsOptimizedAtTheNextStart() throws Exception {
        option(22);
        Client.key(Client.FIRE);
        Client.waitFor("the question", () -> ScreenManager2.getCurrent() instanceof DialogScreen);
        Object d = ScreenManager2.getCurrent(); // tall enough for its text and buttons
        assertTrue((Integer) Client.field(d, "height") > (Integer) Client.field(Client.field(d, "scroller"), "contentHeight"));
        dialog(Strings.get(Strings.OPTIMIZE_MSG)); // "Yes" has the focus
        assertEquals(-1, Settings.memoryMode);
        Settings.memoryMode = 0;
        Settings.load();
        assertEquals(-1, Settings.memoryMode);
        Settings.loadDefaults(); // the next start rewrites the store
        Settings.load();
        assertEquals(0, Settings.memoryMode);
        assertEquals(5, Client.canvas.state);
    }

    @Test
    public void c_softKeysAreCaptured() throws Exception {
        option(19);
        Client.key(Client.FIRE);
        Client.waitFor("the first prompt", () -> ScreenManager2.getCurrent() instanceof DialogScreen);
        Client.key(-21); // a phone whose soft keys send their own codes
        Client.waitFor("the second prompt", () -> KeyCodes.leftSoftKey == -21);
        Client.key(-22);
        dialog(Strings.get(Strings.PIN_CONFIRM));
        assertEquals(-22, KeyCodes.rightSoftKey);
        Client.key(-22); // now the right soft key: it leaves the settings screen
        Client.waitFor("the main menu", () -> Client.canvas.state == 3);
        option(19);
        Client.key(Client.FIRE);
        Client.waitFor("the first prompt", () -> ScreenManager2.getCurrent() instanceof DialogScreen);
        Client.key(Client.SOFT_LEFT);
        Client.waitFor("the second prompt", () -> KeyCodes.leftSoftKey == Client.SOFT_LEFT);
        Client.key(Client.SOFT_RIGHT);
        dialog(Strings.get(Strings.PIN_CONFIRM));
        assertEquals(Client.SOFT_RIGHT, KeyCodes.rightSoftKey);
    }

    @Test
    public void d_appPasswordIsSetAndChanged() throws Exception {
        option(20);
        Client.key(Client.FIRE);
        type("abc");
        dialog(Strings.get(Strings.PASSWORD_TOO_SHORT));
        Client.key(Client.FIRE);
        type("abcd");
        type("abcd");
        dialog(Strings.get(Strings.PASSWORD_SET));
        Settings.appPassword = "";
        Settings.load();
        assertEquals("abcd", Settings.appPassword);
        Client.key(Client.FIRE); // now it is changed: the current one first
        type("abcx");
        dialog(Strings.get(Strings.PASSWORD_ERROR));
        Client.key(Client.FIRE);
        type("abcd");
        type("efgh");
        type("efgx");
        dialog(Strings.get(Strings.PASSWORD_ERROR));
        assertEquals("abcd", Settings.appPassword);
        Client.key(Client.FIRE);
        type("abcd");
        type("efgh");
        type("efgh");
        dialog(Strings.get(Strings.PASSWORD_CHANGED));
        assertEquals("efgh", Settings.appPassword);
    }

    @Test
    public void e_appPasswordGuardsTheSavedLogin() throws Exception {
        Display c = Client.canvas;
        Client.key(Client.SOFT_RIGHT);
        Client.chooseMain("8"); // recover an account: it is saved
        Client.knownCode("x");
        type("x");
        Client.waitFor("the chat", () -> c.state == 1);
        Client.key(Client.SOFT_RIGHT);
        option(23); // clearing the cache closes the connection, after a question while in a session
        Client.key(Client.FIRE);
        dialog(Strings.get(Strings.CLEAR_CACHE_MSG));
        Client.waitFor("the connection closed", () -> !Display.hasPage());
        Client.key(Client.SOFT_RIGHT);
        Client.chooseMain("1");
        type("abcd");
        dialog(Strings.get(Strings.PASSWORD_ERROR));
        assertTrue(ScreenManager2.getCurrent() == c.mainMenu);
        assertFalse(Display.hasPage());
        Client.chooseMain("1");
        type("efgh");
        Client.waitFor("the chat", () -> c.state == 1);
    }

    @Test
    public void f_appPasswordIsRemoved() throws Exception {
        Client.key(Client.SOFT_RIGHT);
        option(21);
        Client.key(Client.FIRE);
        type("abcd");
        dialog(Strings.get(Strings.PASSWORD_ERROR));
        assertEquals("efgh", Settings.appPassword);
        Client.key(Client.FIRE);
        type("efgh");
        dialog(Strings.get(Strings.PASSWORD_REMOVED));
        assertEquals("", Settings.appPassword);
    }
}
