package galaxy;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;
import unnamed.FormScreen;
import unnamed.ObjectRegistry;
import unnamed.ScreenManager2;

/**
 * Jobs 14 (user menu), 16 (own status) and 27 (kick / ban of self and others) against the chat
 * stand-in: the client logs in through Recover account and founds the room, a peer joins it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserTest {
    static Client.Peer peer;
    static ObjectRegistry room;

    /** Moves the panel's focus with the arrows to the user with this id, then opens its menu. */
    static void openMenuOf(int id) throws Exception {
        Client.waitFor("the user " + id, () -> room.findUser(id) != null);
        for (int i = 0; i < 10 && room.getSelected() != room.findUser(id); i++) {
            // the cards: the users, then the objects (getSelected() is null on an object)
            int at = room.getUsers().indexOf(room.getSelected());
            Client.key(at >= 0 && at < room.getUsers().indexOf(room.findUser(id)) ? Client.DOWN : Client.UP);
        }
        Client.key(Client.FIRE);
        Client.waitFor("a menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
    }

    /** The chat view's lines, one text. */
    static String chat() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object line : (Vector) Client.field(Display.chatDisplay, "lines")) {
            sb.append(Client.field(line, "name")).append(": ").append(Client.field(line, "text")).append('\n');
        }
        return sb.toString();
    }

    static void waitForChat(String text) throws Exception {
        Client.waitFor("\"" + text + "\" in the chat", () -> chat().contains(text));
    }

    /** Waits for a message dialog whose text starts with this. */
    static void waitForDialog(String text) throws Exception {
        Client.waitFor("the dialog \"" + text + "\"", () -> ScreenManager2.getCurrent() instanceof DialogScreen
                && String.valueOf(((DialogScreen) ScreenManager2.getCurrent()).getText()).startsWith(text));
    }

    @BeforeClass
    public static void logIn() throws Exception {
        Client.start();
        room = Client.inChat("nosuchcode");
        peer = new Client.Peer();
    }

    @Test
    public void a_userMenuActsOnTheFocusedUser() throws Exception {
        openMenuOf(peer.id);
        Client.choose("10");
        Client.choose("2");
        peer.expect("ACTION " + room.getSelf().getId() + " :" + room.getSelf().getName() + " hugs " + peer.name);
        waitForChat("* " + room.getSelf().getName() + " hugs " + peer.name);

        openMenuOf(peer.id);
        Client.choose("6");
        peer.expect("OP " + peer.id);
        Client.waitFor("op", () -> room.findUser(peer.id).getLevel() == 3);
        openMenuOf(peer.id);
        Client.choose("7");
        peer.expect("DEOP " + peer.id);
        Client.waitFor("deop", () -> room.findUser(peer.id).getLevel() == 2);

        openMenuOf(peer.id);
        Client.choose("#200");
        waitForDialog(peer.name + " #" + peer.id);
        Client.key(Client.FIRE);

        openMenuOf(peer.id);
        Client.choose("5");
        peer.expect("invites you to");

        openMenuOf(peer.id);
        Client.choose("1");
        Client.waitFor("a text box", () -> Client.current() instanceof javax.microedition.lcdui.TextBox);
        assertEquals(peer.name + ", ", ((javax.microedition.lcdui.TextBox) Client.current()).getString());
        Client.answer(peer.name + ", hi", Command.OK);
        peer.expect(":" + peer.name + ", hi");

        openMenuOf(peer.id);
        Client.choose("3");
        peer.expect("KICK " + peer.id + " 0");
        waitForChat("** " + room.getSelf().getName() + " kicked out " + peer.name);
        Client.waitFor("the user gone", () -> room.findUser(peer.id) == null);
    }

    @Test
    public void b_statusMenuSendsEmoAndTheStatusIsKeptOnARoomChange() throws Exception {
        peer.send("JOIN lobby");
        openMenuOf(room.getSelf().getId());
        Client.choose("16");
        Client.choose("1033");
        peer.expect("863 " + room.getSelf().getId() + " 1033 :Busy");
        Client.waitFor("the own status", () -> room.getSelf().getCode() == 1033); // the peer may get the 863 before the client reads it

        // another room, by name: the remembered status goes out again once the topic arrives
        peer.send("JOIN den");
        openMenuOf(room.getSelf().getId());
        Client.choose("#153");
        Client.choose("24");
        Client.answer("den", Command.OK);
        peer.expect("JOIN " + room.getSelf().getId() + "/");
        peer.expect("863 " + room.getSelf().getId() + " 1033 :Busy");
    }

    @Test
    public void c_kickAndBanOfSelf() throws Exception {
        int self = room.getSelf().getId();
        peer.send("KICK " + self);
        waitForDialog(peer.name + " kicked you out of the room");
        Client.frame(); // the frame that shows the dialog sets the state after it
        assertEquals(3, Client.canvas.state);
        Client.key(Client.FIRE);
        Client.waitFor("the room list", () -> ScreenManager2.getCurrent() instanceof FormScreen
                && ((FormScreen) ScreenManager2.getCurrent()).getId() == 153);
        int joins = Client.joins();
        Client.choose("24");
        Client.answer("den", Command.OK);
        peer.expect("JOIN " + self + "/");
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && room.getSelf() != null && Client.joins() > joins);

        peer.send("BAN " + self);
        waitForDialog(peer.name + " banned you from the room");
        Client.key(Client.FIRE);
        Client.choose("24");
        Client.answer("den", Command.OK);
        // 474: the room turns the client away
        waitForDialog(Strings.get(Strings.BANNED));
    }
}
