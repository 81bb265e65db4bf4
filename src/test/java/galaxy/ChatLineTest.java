package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ObjectRegistry;
import unnamed.Resources2;

/**
 * The chat lines of jobs 8, 9 and 12 as the client reads them, from a scripted server: lines the
 * stand-in never sends (colours, unknown senders, topics, notice kinds, several 353s).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatLineTest {
    static Client.Peer server;
    static ObjectRegistry room;

    @BeforeClass
    public static void logIn() throws Exception {
        Client.start(true);
        room = (ObjectRegistry) Client.field(Display.class, "room");
        Client.choose("8");
        server = Client.Peer.accept();
        server.send("HAAAPSI abcdefgh 1000");
        Client.answer("code", Command.OK);
        server.expect("RECOVER code");
        server.send("REGISTER 5 pw ann");
        server.expect("USER 5 pw ann ");
        server.send("PRIVMSG 7 0 :too early");
        server.send("353 5/ann/2/0/0 7/bob/2/0/0 :ann bob");
        server.send("366 hall :");
        server.send("860 1 hall");
        server.send("JOIN 5/ann/2/0/0");
        server.expect("TIPS ");
        server.handled();
        Client.waitFor("the chat", () -> Client.canvas.state == 1 && room.getSelf() != null);
    }

    /** 366 starts the session; chat lines before it are not read; the own JOIN keeps the nick. */
    @Test
    public void a9sessionStart() throws Exception {
        assertEquals("hall", room.getTitle());
        assertEquals(2, room.getUsers().size());
        assertEquals("ann", Settings.nick);
        server.send("PRIVMSG 7 1 :in time");
        ChatTest.waitForChat("bob: in time #-1");
        assertFalse(ChatTest.chat().contains("too early"));
    }

    /** Colours, unknown senders (dropped unless adv/srv), mentions, own actions, topics. */
    @Test
    public void b12lines() throws Exception {
        server.send(":16711680 PRIVMSG 7 2 :red");
        server.send("PRIVMSG 99 3 :ghost");
        server.send(":srv PRIVMSG 99 4 :notice");
        server.send("PRIVMSG 7 5 :hi ann");
        server.send(":255 PRIVMSG 7 6 :blue ann");
        server.send("ACTION 7 :ann waves");
        server.send(":hall 332 5 :one");
        server.send("332 7 :two");
        server.send("332 99 :three");
        ChatTest.waitForChat("Topic: three");
        String chat = ChatTest.chat();
        assertTrue(chat, chat.contains("bob: red #16711680\n"));
        assertFalse(chat, chat.contains("ghost"));
        assertTrue(chat, chat.contains("null: notice #" + Resources2.serverMessageColor + "\n"));
        assertTrue(chat, chat.contains("bob: hi ann #" + Resources2.mentionColor + "\n"));
        assertTrue(chat, chat.contains("bob: blue ann #255\n"));
        assertTrue(chat, chat.contains("null: * ann waves #" + Resources2.selfActionColor + "\n"));
        assertTrue(chat, chat.contains("Topic \"one\" of hall"));
        assertTrue(chat, chat.contains("Topic \"two\" of bob"));
    }

    /** Join and part notices name the kind of coming and going. */
    @Test
    public void c12notices() throws Exception {
        Settings.textNotices = true;
        server.send("JOIN 8/carl/2/0/1");
        server.send("PART 8/carl/2/0/2");
        server.send("PART 7/bob/2/0/0");
        ChatTest.waitForChat("** bob left the room");
        Settings.textNotices = false;
        String chat = ChatTest.chat();
        assertTrue(chat, chat.contains("** carl came back"));
        assertTrue(chat, chat.contains("** carl lost the connection"));
        assertEquals(1, room.getUsers().size());
    }

    /** Room by name: the first 353 after the client's JOIN replaces the users, a second one adds to them. */
    @Test
    public void d8roomByName() throws Exception {
        server.send("875");
        server.send("870 0 #153 0 0 - :Rooms");
        server.send("870 153 24 0 0 - :Room by name");
        server.handled();
        ChatTest.ownMenu();
        Client.choose("#153");
        Client.choose("24");
        Client.answer("two words", Command.OK); // a name with a space: a notice, nothing sent
        ChatTest.closeDialog(); // back to the menu under it
        Client.choose("#153");
        Client.choose("24");
        Client.answer("two", Command.OK);
        assertEquals("FWLISTVER 0", server.expect("FWLISTVER "));
        server.expect("JOIN two");
        server.send("353 5/ann/2/0/0 9/dan/2/0/0 :ann dan");
        server.send("353 10/eve/2/0/0 :eve");
        server.send("366 two :");
        server.send("860 2 two");
        Client.waitFor("the room two", () -> "two".equals(room.getTitle()) && room.getUsers().size() == 3);
        assertTrue(room.findUser(7) == null && room.findUser(9) != null && room.findUser(10) != null);
    }

    /** An unacknowledged message (no P yet) counts for the pending icon; P <n> acknowledges up to n. */
    @Test
    public void e10pendingMessages() throws Exception {
        server.send("870 0 9 0 0 - :Write");
        server.handled();
        ChatTest.ownMenu();
        Client.choose("9");
        Client.answer("first", Command.OK);
        String n = server.expect(" :first").split(" ")[1];
        Client.waitFor("a pending line", () -> (Integer) Client.field(Client.canvas, "messageSeq") - (Integer) Client.field(Client.canvas, "ackedSeq") == 1);
        server.send("P " + n);
        Client.waitFor("the line acknowledged", () -> Client.field(Client.canvas, "messageSeq").equals(Client.field(Client.canvas, "ackedSeq")));
    }
}
