// Stand-in for the chat server (the real one can't be had): the client's line protocol as the client
// reads and writes it, over TCP on 127.0.0.1. Accounts, rooms and users are held in memory only.
// Usage: java -cp target/classes chatserver.ChatServer [port] [room[:topic] ...]   (port 6667, room "lobby")
// With -Daccounts=FILE it also knows the accounts the web stand-in wrote to FILE (its accountsFile).
// Each line typed on its standard input goes as it is to every logged-in client (lines only a live server starts).
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ChatServer {
    static final int CT_INTERVAL = 10, ROOM_SIZE = 50, PING_MS = 60000;
    // actions offered in list 852: id -> label (the verb put between the two names)
    static final String[] ACTIONS = {null, "waves to", "hugs", "smiles at"};
    // own menu (list 870; the room list is its submenu #153) and user menu (858), in the formats that
    // Display.processServerMessageBatch reads;
    // plain keys are client commands, #keys of type 2 come back as MENU_CMD <param1> <userId>.
    // The room rows (type 2) need a selected user, which a kicked client may lack (the row then leaves it on
    // an empty screen): a client in no room gets them withdrawn and keeps key 24 (room by name, its own JOIN).
    static final String[] MENUS = {"875", "870 0 #153 0 0 - :Rooms", "870 153 24 0 0 - :Room by name", "870 0 9 0 0 - :Write",
        "870 0 16 0 0 - :My status", "870 0 10 0 0 - :Actions", "870 0 menu_main 0 0 - :Main menu", "870 0 13 0 0 - :Advert",
        "874", "858 0 1 0 0 - :Write to", "858 0 10 0 0 - :Actions", "858 0 #200 2 0 - :Info|info"};
    static final Map<Integer, String[]> accounts = new HashMap<>(); // id -> {password, name}
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<Client> clients = new ArrayList<>();
    static final Random random = new Random();
    static int nextId = 100;

    public static void main(String[] args) throws IOException {
        // the typed lines: each goes as it is to every logged-in client
        Thread typed = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (ChatServer.class) {
                        for (Client c : new ArrayList<>(clients)) {
                            if (c.id != 0) {
                                c.send(line);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // no more input
            }
        });
        typed.setDaemon(true);
        typed.start();
        serve(args);
    }

    /** The server without the typed lines (the tests run it in their own JVM, whose standard input is not its own). */
    public static void serve(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6667;
        for (int i = 1; i < args.length; i++) {
            int c = args[i].indexOf(':');
            room(c < 0 ? args[i] : args[i].substring(0, c)).topic = c < 0 ? "" : args[i].substring(c + 1);
        }
        if (rooms.isEmpty()) {
            room("lobby");
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("chat stand-in on 127.0.0.1:" + port);
        Thread pinger = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(PING_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (ChatServer.class) {
                    for (Client c : new ArrayList<>(clients)) {
                        c.send("PING");
                    }
                }
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        while (true) {
            new Thread(new Client(server.accept())).start();
        }
    }

    static Room room(String name) {
        Room r = rooms.get(name);
        if (r == null) {
            rooms.put(name, r = new Room(name, rooms.size()));
            changed(null);
        }
        return r;
    }

    /** Sends all room rows (in order, so the list keeps it) to everyone in a room but one. */
    static void changed(Client except) {
        for (Client c : new ArrayList<>(clients)) {
            if (c.room != null && c != except) {
                for (Room x : rooms.values()) {
                    c.send(x.entry());
                }
            }
        }
    }

    /** Adds the accounts the web stand-in registered: its accounts file (-Daccounts=FILE), "id password name" lines. */
    static void readAccounts() {
        try {
            for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getProperty("accounts")))) {
                String[] w = l.trim().split(" ");
                if (w.length == 3) {
                    accounts.putIfAbsent(toInt(w[0]), new String[] {w[1], w[2]});
                }
            }
        } catch (Exception e) {
            // no such file (yet), or no -Daccounts
        }
    }

    static String token(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        return sb.toString();
    }

    /** {prefix, command, params, trailing} as the client splits its lines; null where absent. */
    static String[] parse(String line) {
        String[] t = new String[4];
        if (line.startsWith(":")) {
            int sp = line.indexOf(' ');
            t[0] = line.substring(1, sp < 0 ? line.length() : sp);
            line = sp < 0 ? "" : line.substring(sp + 1);
        }
        int tr = line.indexOf(" :");
        if (tr >= 0) {
            t[3] = line.substring(tr + 2);
            line = line.substring(0, tr);
        }
        int sp = line.indexOf(' ');
        t[1] = sp < 0 ? line : line.substring(0, sp);
        t[2] = sp < 0 ? null : line.substring(sp + 1);
        return t;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static class Room {
        final String name;
        final int no;
        String topic = "";
        int founder;
        final Set<Integer> ops = new HashSet<>(), banned = new HashSet<>();
        final List<Client> users = new ArrayList<>();

        Room(String name, int no) {
            this.name = name;
            this.no = no;
        }

        /** The room's row in the room list (870 submenu #153): name (users), choosing it joins. */
        String entry() {
            return "870 153 #" + (1000 + no) + " 2 0 - :" + name + " (" + users.size() + ")|join:" + name;
        }

        int level(Client c) {
            return c.id == founder ? 4 : ops.contains(c.id) ? 3 : 2;
        }

        void send(String line, Client except) {
            for (Client c : new ArrayList<>(users)) {
                if (c != except) {
                    c.send(line);
                }
            }
        }

        Client find(int id) {
            for (Client c : users) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }

    static class Client implements Runnable {
        final Socket socket;
        Writer out;
        int id, status;
        String name, statusText = "";
        Room room;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setSoTimeout(PING_MS * 5 / 2); // a client that stops answering PING is dropped
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                synchronized (ChatServer.class) {
                    clients.add(this);
                    send("HAAAPSI " + token(8) + " " + CT_INTERVAL);
                }
                String line;
                while ((line = in.readLine()) != null && !socket.isClosed()) {
                    if (line.length() > 0) {
                        synchronized (ChatServer.class) {
                            handle(parse(line));
                        }
                    }
                }
            } catch (IOException e) {
                // connection lost or timed out
            }
            synchronized (ChatServer.class) {
                close();
            }
        }

        void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            Room r = room;
            leave();
            clients.remove(this);
            if (r != null) {
                changed(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** User record: id/name/level/status/kind. */
        String record() {
            return id + "/" + name + "/" + room.level(this) + "/" + status + "/0";
        }

        void handle(String[] t) {
            String cmd = t[1], p = t[2] == null ? "" : t[2].trim(), text = t[3] == null ? "" : t[3];
            String[] a = p.split(" +");
            if (cmd.equals("REGISTER") || cmd.equals("RECOVER")) {
                // RECOVER <code>: the code is an account's id or name; an unknown code is refused (432: a dialog, the menu)
                readAccounts();
                int found = -1;
                for (Map.Entry<Integer, String[]> e : accounts.entrySet()) {
                    if (cmd.equals("RECOVER") && (p.equals(e.getKey().toString()) || p.equals(e.getValue()[1]))) {
                        found = e.getKey();
                    }
                }
                if (found < 0 && cmd.equals("RECOVER")) {
                    send(":Recovery 432 " + p + " :no account has the code " + p);
                    return;
                }
                if (found < 0) {
                    found = nextId++;
                    accounts.put(found, new String[] {token(6), "guest" + found});
                }
                send("REGISTER " + found + " " + accounts.get(found)[0] + " " + accounts.get(found)[1]);
            } else if (cmd.equals("USER")) {
                readAccounts();
                String[] acct = accounts.get(toInt(a[0]));
                if (acct == null) {
                    send(":Login 451 " + a[0] + " :unknown user id " + a[0]);
                } else if (a.length < 2 || !acct[0].equals(a[1])) {
                    send(":Login 452 " + a[0] + " :wrong password");
                } else {
                    for (Client c : new ArrayList<>(clients)) {
                        if (c.id == toInt(a[0]) && c != this) {
                            c.close(); // a second login drops the older session
                        }
                    }
                    id = toInt(a[0]);
                    name = acct[1];
                    join("", true);
                }
            } else if (cmd.equals("QUIT")) {
                close();
            } else if (id == 0) {
                // IDENT, ct and the rest before login: nothing to do
            } else if (cmd.equals("JOIN")) {
                join(p, true);
            } else if (cmd.equals("MENU_CMD")) {
                if (a[0].startsWith("join:")) {
                    join(a[0].substring(5), false);
                } else if (a[0].equals("info") && a.length > 1) {
                    for (Client c : new ArrayList<>(clients)) {
                        if (c.id == toInt(a[1])) {
                            send(":" + c.name + " 850 " + c.id + " :" + c.name + " #" + c.id + ", "
                                    + (c.room == null ? "-" : c.room.name + ", " + c.room.level(c)) + " " + c.statusText);
                        }
                    }
                }
            } else if (room == null) {
                // not in a room: the remaining commands need one
            } else if (cmd.equals("PRIVMSG")) {
                send("P " + a[0]);
                if ("adv".equals(t[0])) {
                    room.send(":adv PRIVMSG " + id + " " + a[0] + " :" + text, null);
                } else {
                    room.send("PRIVMSG " + id + " " + a[0] + " :" + text, this);
                }
            } else if (cmd.equals("EMO")) {
                status = toInt(a[0]);
                statusText = text;
                room.send("863 " + id + " " + status + " :" + statusText, this);
            } else {
                Client target = room.find(toInt(a.length > 1 ? a[1] : a[0]));
                if (cmd.equals("ACTION")) {
                    int n = toInt(a[0]);
                    if (target != null && n > 0 && n < ACTIONS.length) {
                        room.send("ACTION " + id + " :" + name + " " + ACTIONS[n] + " " + target.name, null);
                    }
                } else if (cmd.equals("INVITE")) {
                    // lifts the user's ban from this room and tells the user (in whatever room) to come
                    for (Client c : new ArrayList<>(clients)) {
                        if (c.id == toInt(a[0]) && c != this) {
                            room.banned.remove(c.id);
                            if (c.room != null) {
                                c.send(":srv PRIVMSG 0 :" + name + " invites you to " + room.name);
                            }
                        }
                    }
                } else if (target != null && room.level(this) >= 3 && room.level(target) < room.level(this)) {
                    moderate(cmd, target);
                }
            }
        }

        /** KICK, BAN (op or founder), OP, DEOP (founder) on a user of lower level in the same room. */
        void moderate(String cmd, Client target) {
            Room r = room;
            if ((cmd.equals("OP") || cmd.equals("DEOP")) && r.level(this) == 4) {
                if (cmd.equals("OP")) {
                    r.ops.add(target.id);
                } else {
                    r.ops.remove(target.id);
                }
                r.send(cmd + " " + target.id, null);
            } else if (cmd.equals("KICK") || cmd.equals("BAN")) {
                // level: text index 0 kicked, 1 banned; the target stays connected, in no room, its room rows
                // withdrawn (871) first: the client drops the lines it holds unread when it reads its own KICK.
                if (cmd.equals("BAN")) {
                    r.banned.add(target.id);
                }
                r.users.remove(target);
                target.room = null;
                changed(null);
                for (Room x : rooms.values()) {
                    target.send("871 #" + (1000 + x.no));
                }
                String line = ":" + name + " " + cmd + " " + target.id + (cmd.equals("BAN") ? " 1" : " 0");
                target.send(line);
                r.send(line, null);
                r.send("REMOVE " + target.id, null);
            }
        }

        /**
         * Enters the named room (new name: created; a user's name: that user's room; empty: the fullest room open to
         * the user), leaving the current one. own: the client asked (USER, its JOIN): it gets the actions again (its
         * JOIN emptied them; after USER the rows it still holds are replaced by key).
         * Otherwise (MENU_CMD join:) the old room's users are REMOVEd and the actions, still held, are not resent.
         * Order: 353 (first empties the room, menus and marks), 366 (session start), then 860, menus, rows, actions.
         */
        void join(String roomName, boolean own) {
            Room r = null;
            if (roomName.length() > 0) {
                // no room of that name but a user's: that user's room (message-info form, "Go to the sender's room")
                for (Client c : rooms.containsKey(roomName) ? new ArrayList<Client>() : clients) {
                    if (c.room != null && roomName.equals(c.name)) {
                        r = c.room;
                    }
                }
                r = r != null ? r : room(roomName.replace(' ', '_'));
            } else {
                for (Room x : rooms.values()) {
                    if (!x.banned.contains(id) && x.users.size() < ROOM_SIZE && (r == null || x.users.size() > r.users.size())) {
                        r = x;
                    }
                }
                if (r == null) {
                    r = room("room" + rooms.size());
                }
            }
            if (r.banned.contains(id) || r.users.size() >= ROOM_SIZE && r != room) {
                // refused: the client emptied its lists and actions for its JOIN, so they come again (rows only in a room)
                if (own) {
                    lists();
                    actions();
                }
                send(":" + r.name + (r.banned.contains(id) ? " 474 " : " 471 ") + r.name + " :" + r.name);
                return;
            }
            for (Client c : own || room == null ? new ArrayList<Client>() : new ArrayList<>(room.users)) {
                if (c != this) {
                    send("REMOVE " + c.id);
                }
            }
            leave();
            if (r.users.isEmpty() && r.founder == 0) {
                r.founder = id; // the first to enter a room founds it
            }
            room = r;
            r.users.add(this);
            // 353 in chunks of 20 users: records, then the names
            for (int i = 0; i < r.users.size(); i += 20) {
                StringBuilder recs = new StringBuilder("353"), names = new StringBuilder();
                for (Client c : r.users.subList(i, Math.min(i + 20, r.users.size()))) {
                    recs.append(' ').append(c.record());
                    names.append(names.length() > 0 ? " " : "").append(c.name);
                }
                send(recs + " :" + names);
            }
            send("366 " + r.name + " :" + r.topic);
            send("860 " + r.no + " " + r.name);
            lists();
            if (own) {
                actions();
            }
            r.send("JOIN " + record(), null);
            changed(this);
            send(":" + r.name + " 332 " + id + " :" + r.topic);
        }

        /** The own menu, the user menu and (in a room) the room rows. */
        void lists() {
            for (String m : MENUS) {
                send(m);
            }
            for (Room x : room == null ? new ArrayList<Room>() : rooms.values()) {
                send(x.entry());
            }
        }

        /** The actions list (852, 853 ends it). */
        void actions() {
            for (int i = 1; i < ACTIONS.length; i++) {
                send("852 " + i + " :" + ACTIONS[i]);
            }
            send("853");
        }

        void leave() {
            if (room != null) {
                room.users.remove(this);
                room.send("PART " + record(), null);
                room = null;
            }
        }
    }
}
