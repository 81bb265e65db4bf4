package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.FormScreen;
import unnamed.ObjectRegistry;
import unnamed.Resources2;
import unnamed.ScreenManager2;

/**
 * Jobs 8-13 and 15 against the chat stand-in: the client logs in through Recover account, a peer
 * shares the room with it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static Client.Peer peer;
    static ObjectRegistry room;
    static int self;

    static FormScreen menu() throws Exception {
        Client.waitFor("a menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        return (FormScreen) ScreenManager2.getCurrent();
    }

    /** Waits for the chat screen with nothing over it (a closed text box clears the keys once more). */
    static void chatScreen() throws Exception {
        Client.waitFor("the chat screen", () -> ScreenManager2.isEmpty() && Client.canvas.state == 1 && Client.current() == Client.canvas);
        Thread.sleep(200);
    }

    /** The own menu (870): Menu on the chat screen, with the own user focused. */
    static void ownMenu() throws Exception {
        chatScreen();
        Client.key('1');
        Client.key(Client.SOFT_LEFT);
        menu();
    }

    /** The chat view's lines: "name: text #colour". */
    static String chat() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object line : ((Vector) Client.field(Display.chatDisplay, "lines")).toArray()) {
            sb.append(Client.field(line, "name")).append(": ").append(Client.field(line, "text")).append(" #").append(Client.field(line, "color")).append('\n');
        }
        return sb.toString();
    }

    static void waitForChat(String text) throws Exception {
        Client.waitFor("\"" + text + "\" in the chat", () -> chat().contains(text));
    }

    /** One frame painted over a red image: the pixels left red (nothing drew them). */
    static int unpainted() throws Exception {
        int n = 0;
        for (int i = 0; i < 5 && (n = paintOver()) == Client.canvas.getWidth() * Client.canvas.getHeight(); i++) {
            Thread.sleep(100); // the game loop's own frame came first: again
        }
        return n;
    }

    static int paintOver() throws Exception {
        int w = Client.canvas.getWidth(), h = Client.canvas.getHeight();
        Image image = Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, w, h);
        Client.serially(() -> Client.paint(image));
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : rgb) {
            n += (p & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        return n;
    }

    @BeforeClass
    public static void logIn() throws Exception {
        Client.start();
        room = Client.inChat("nosuchcode");
        self = room.getSelf().getId();
        peer = new Client.Peer();
        Client.waitFor("the peer", () -> room.findUser(peer.id) != null);
        chatScreen();
    }

    /** Job 9: 366 opens the chat screen: room title, users, topic, a frame that covers the screen. */
    @Test
    public void a9chatScreen() throws Exception {
        assertEquals("lobby", room.getTitle());
        assertEquals(2, room.getUsers().size());
        waitForChat("Topic \"\" of lobby");
        assertEquals(0, unpainted());
    }

    /** Job 10: Write in the own menu sends PRIVMSG; Write to on a user starts with "Nick, ". */
    @Test
    public void b10sendMessage() throws Exception {
        ownMenu();
        Client.choose("9");
        Client.answer("hello peer", Command.OK);
        String line = peer.expect(":hello peer");
        assertTrue(line, line.startsWith("PRIVMSG " + self + " "));
        waitForChat(room.getSelf().getName() + ": hello peer #" + Resources2.highlightColor);
        chatScreen();
        Client.key('7');
        Client.choose("-" + peer.id);
        Client.key(Client.FIRE);
        Client.choose("1");
        Client.waitFor("a text box", () -> Client.current() instanceof TextBox);
        assertEquals(peer.name + ", ", ((TextBox) Client.current()).getString());
        Client.answer(peer.name + ", how are you", Command.OK);
        assertTrue(peer.expect("PRIVMSG " + self).endsWith(" :" + peer.name + ", how are you"));
        // the address alone goes without its comma
        chatScreen();
        Client.key(Client.FIRE);
        Client.choose("1");
        Client.answer(peer.name + ",", Command.OK);
        assertTrue(peer.expect("PRIVMSG " + self).endsWith(" :" + peer.name));
        assertEquals(0, unpainted());
    }

    /** Job 11: Advert in the own menu sends :adv PRIVMSG; the server's echo shows in the advert colour. */
    @Test
    public void c11sendAdvert() throws Exception {
        ownMenu();
        Client.choose("13");
        Client.answer("big sale", Command.OK);
        assertTrue(peer.expect(":adv PRIVMSG " + self).endsWith(" :big sale"));
        waitForChat(": big sale #" + Resources2.advMessageColor);
    }

    /** Job 12: messages (plain, mention), join and part notices. */
    @Test
    public void d12receive() throws Exception {
        String me = room.getSelf().getName();
        peer.send("PRIVMSG 7 :plain words");
        peer.send("PRIVMSG 8 :hi " + me + "!");
        waitForChat(peer.name + ": plain words #-1");
        waitForChat(peer.name + ": hi " + me + "! #" + Resources2.mentionColor);
        Client.Peer other = new Client.Peer();
        // the join notice is an overlay in the view's title row for three seconds
        Client.waitFor("the join notice", () -> other.name.equals(Client.field(Client.canvas, "noticeNick")));
        Settings.textNotices = true;
        other.close();
        waitForChat("** " + other.name + " left the room");
        Settings.textNotices = false;
        assertTrue(room.findUser(other.id) == null);
    }

    /** Job 13: key 7 lists the users, choosing one focuses it and Menu opens its menu; touch too. */
    @Test
    public void e13chooseUser() throws Exception {
        chatScreen();
        Client.key('7');
        assertTrue(menu().getSelectedKey().startsWith("-"));
        Client.choose("-" + peer.id);
        assertTrue(room.getSelected() == room.findUser(peer.id));
        Client.key(Client.FIRE);
        assertEquals("1", menu().getSelectedKey());
        Client.key(Client.SOFT_RIGHT);
        chatScreen();
        Client.key('1');
        assertTrue(room.getSelected() == room.getSelf());
        // a tap on the view's title row opens the list too
        Client.tap(Client.canvas.getWidth() / 2, (Resources2.getBarHeight() + unnamed.SoundPlayer.getHeaderHeight()) / 2);
        assertTrue(Client.keys(menu()).contains("-" + peer.id + " "));
        Client.key(Client.SOFT_RIGHT);
    }

    /** Job 15: a double press of 1 (or a tap at the bottom centre) opens the message-info form. */
    @Test
    public void f15messageInfo() throws Exception {
        peer.send("PRIVMSG 9 :look here");
        waitForChat(peer.name + ": look here");
        infoForm(false);
        assertEquals("chat_5 chat_1 chat_2 chat_3 ", Client.keys(menu()));
        Client.choose("chat_2");
        assertEquals("look here", Display.pendingChatText);
        ownMenu(); // Write: the box inserts the copied text
        Client.choose("9");
        Client.waitFor("a text box", () -> Client.current() instanceof unnamed.Form);
        unnamed.Form box = (unnamed.Form) Client.current();
        Client.command(box, command -> command.getLabel().equals(Strings.get(Strings.CHAT_INSERT)));
        Client.answer(box.getString(), Command.OK);
        assertTrue(peer.expect("PRIVMSG " + self).endsWith(" :look here"));
        peer.send("PRIVMSG 9 :and here"); // the form is about the last message
        waitForChat(peer.name + ": and here");
        infoForm(true);
        assertEquals("chat_5 chat_1 chat_2 chat_3 chat_4 ", Client.keys(menu()));
        Client.choose("chat_4");
        assertEquals("", Display.pendingChatText);
        infoForm(false);
        Client.choose("chat_1");
        Client.waitFor("the sender focused", () -> room.getSelected() == room.findUser(peer.id));
        infoForm(false);
        Client.choose("chat_5");
        // the stand-in takes a user's name for that user's room: the client leaves and enters it again
        peer.expect("PART " + self);
        peer.expect("JOIN " + self);
    }

    static void infoForm(boolean touch) throws Exception {
        chatScreen();
        Client.key('1');
        Thread.sleep(600);
        if (touch) {
            Client.tap(Client.canvas.getWidth() / 2, Client.canvas.getHeight() - 2);
        } else {
            Client.key('1');
            Client.key('1');
        }
        assertEquals(peer.name, Client.field(menu(), "title"));
    }

    /** Job 8: the room list (#153 in the own menu), a room row, a room by name. */
    @Test
    public void g8rooms() throws Exception {
        ownMenu();
        Client.choose("#153");
        assertTrue(Client.keys(menu()).startsWith("24 #1000 "));
        int joins = Client.joins();
        Client.choose("24");
        Client.answer("hall", Command.OK);
        Client.waitFor("the hall", () -> "hall".equals(room.getTitle()) && Client.canvas.state == 1 && Client.joins() > joins);
        peer.expect("PART " + self);
        ownMenu();
        Client.choose("#153");
        assertTrue(Client.keys(menu()).contains("#1001 "));
        int back = Client.joins();
        Client.choose("#1000");
        Client.waitFor("the lobby", () -> "lobby".equals(room.getTitle()) && room.findUser(peer.id) != null && Client.joins() > back);
        peer.expect("JOIN " + self);
    }

    /** A room that refuses the client (banned): the dialog leads to the room list, which still offers rooms. */
    @Test
    public void h8refusedRoom() throws Exception {
        peer.send("JOIN den");
        peer.expect("366 den");
        ownMenu();
        int joins = Client.joins();
        Client.choose("#153");
        Client.choose("24");
        Client.answer("den", Command.OK);
        Client.waitFor("the den", () -> "den".equals(room.getTitle()) && room.findUser(peer.id) != null && Client.joins() > joins);
        peer.send("BAN " + self);
        closeDialog();
        assertEquals("24 ", Client.keys(menu()));
        Client.choose("24");
        Client.answer("den", Command.OK);
        closeDialog();
        assertEquals("24 ", Client.keys(menu()));
        int back = Client.joins();
        Client.choose("24");
        Client.answer("lobby", Command.OK);
        Client.waitFor("the lobby", () -> "lobby".equals(room.getTitle()) && Client.canvas.state == 1 && Client.joins() > back);
    }

    static void closeDialog() throws Exception {
        Client.waitFor("a dialog", () -> ScreenManager2.getCurrent() instanceof unnamed.DialogScreen
                && ((unnamed.DialogScreen) ScreenManager2.getCurrent()).getState() != 3);
        Object dialog = ScreenManager2.getCurrent();
        Thread.sleep(300);
        Client.key(Client.FIRE);
        Client.waitFor("the dialog closed", () -> ScreenManager2.getCurrent() != dialog);
    }

    /** A second login in the same run: the actions list (852) is not doubled. */
    @Test
    public void i8secondLogin() throws Exception {
        FormScreen actions = (FormScreen) Client.field(Display.class, "actionList");
        Client.waitFor("the actions", () -> actions.getCount() == 3);
        ownMenu();
        Client.choose("menu_main");
        Client.choose("8");
        Client.answer(String.valueOf(self), Command.OK);
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && room.getSelf() != null && ScreenManager2.isEmpty());
        assertEquals(self, room.getSelf().getId());
        waitForChat("Topic"); // the stand-in's last line after the actions
        assertEquals(3, actions.getCount());
    }
}
