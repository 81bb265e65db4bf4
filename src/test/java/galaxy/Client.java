package galaxy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.FormScreen;
import unnamed.ScreenManager2;

/**
 * Test helper: the stand-in chat server on a free port, and the MIDlet galaxy.Log started by MicroEmulator
 * (headless) with an app descriptor that points it at that server. One per test JVM.
 */
final class Client {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static int port;
    static Display canvas;
    static DisplayAccess access;
    /** App descriptor properties to add or replace, set before start(). */
    static final java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
    /** The URLs the MIDlet handed to platformRequest (the phone's browser). */
    static final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The emulated phone; a test may put a subclass here before start() (e.g. to see vibrate calls). */
    static Class<? extends J2SEDevice> device = J2SEDevice.class;

    static ServerSocket scripted;

    /** Starts the stand-in server and the client (once); returns when the main menu is on screen. */
    static void start() throws Exception {
        start(false);
    }

    /**
     * With script, no stand-in runs: the test plays the server through accept() instead, to send lines
     * the stand-in never sends.
     */
    static synchronized void start(boolean script) throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        if (script) {
            scripted = probe;
        } else {
            probe.close();
            final String[] args = {String.valueOf(port)};
            Thread server = new Thread(() -> {
                try {
                    chatserver.ChatServer.serve(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.setDaemon(true);
            server.start();
        }
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        try (Writer w = new FileWriter(jad)) {
            for (String line : java.nio.file.Files.readAllLines(new File("app.jad").toPath())) {
                if (!properties.containsKey(line.substring(0, Math.max(0, line.indexOf(':'))))) {
                    w.write(line.startsWith("Port:") ? "Port: " + port : line);
                    w.write("\n");
                }
            }
            for (java.util.Map.Entry<String, String> p : properties.entrySet()) {
                w.write(p.getKey() + ": " + p.getValue() + "\n");
            }
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Client.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        Common emulator = new Common(context);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "galaxy.Log", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), device);
        emulator.initMIDlet(true);
        waitFor("the canvas", () -> Display.instance != null && Display.instance.running);
        canvas = Display.instance;
        access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        waitFor("the main menu", () -> ScreenManager2.getCurrent() == canvas.mainMenu);
    }

    /** The stand-in refuses a recovery code that matches no account: this code gets one (id 50). */
    @SuppressWarnings("unchecked")
    static void knownCode(String code) throws Exception {
        ((java.util.Map<Integer, String[]>) field(chatserver.ChatServer.class, "accounts")).put(50, new String[] {"pass", code});
    }

    /** Recovers the account with this code from the main menu and waits for the chat; gives the room. */
    static unnamed.ObjectRegistry inChat(String code) throws Exception {
        unnamed.ObjectRegistry room = (unnamed.ObjectRegistry) field(Display.class, "room");
        choose("8");
        knownCode(code);
        answer(code, javax.microedition.lcdui.Command.OK);
        waitFor("the chat", () -> canvas.state == 1 && room.getSelf() != null && joins() > 0);
        return room;
    }

    /** The own JOINs the client has handled since it connected: the stand-in sends the own JOIN after the room's menus. */
    static int joins() throws Exception {
        return (Integer) field(canvas, "ownJoins");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then waits for the game loop to handle it. */
    static void key(int code) throws Exception {
        access.keyPressed(code);
        Thread.sleep(120);
        access.keyReleased(code);
        Thread.sleep(120);
        frame();
    }

    static void tap(int x, int y) throws Exception {
        access.pointerPressed(x, y);
        Thread.sleep(120);
        frame();
        access.pointerReleased(x, y);
        Thread.sleep(120);
        frame();
    }

    /**
     * Waits until the game loop has run a whole frame begun after this call (or has ended): the keys, taps and
     * server lines it had before then are handled (a frame counts itself when it begins).
     */
    static void frame() throws Exception {
        int begun = (Integer) field(canvas, "frameCount");
        waitFor("a frame", () -> !canvas.running || (Integer) field(canvas, "frameCount") >= begun + 2);
    }

    /** Answers the text box on screen: sets its text and chooses its command of the given type (Command.OK …). */
    static void answer(String text, int commandType) throws Exception {
        waitFor("a text box", () -> current() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) current();
        box.setString(text);
        command(box, c -> c.getCommandType() == commandType);
    }

    /** Gives the screen the first command it offers that passes the test. */
    static void command(Displayable screen, java.util.function.Predicate<javax.microedition.lcdui.Command> test) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (java.util.Vector) commands.invoke(screen)) {
            if (test.test((javax.microedition.lcdui.Command) command)) {
                access.commandAction((javax.microedition.lcdui.Command) command, screen);
                frame(); // the text box hands its command to the game loop
                return;
            }
        }
        throw new AssertionError("no such command");
    }

    /** A private field of an object (a class: a static field), found in its class or a superclass. */
    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static java.lang.reflect.Field declared(Object owner, String name) throws Exception {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Moves down the menu on screen to the row with this key and chooses it. */
    static void choose(String key) throws Exception {
        waitFor("a menu", () -> ScreenManager2.getCurrent() instanceof FormScreen);
        chooseRow((FormScreen) ScreenManager2.getCurrent(), key);
    }

    /** Waits for the main menu on screen, read anew (a key may build it again), then chooses the row with this key. */
    static void chooseMain(String key) throws Exception {
        waitFor("the main menu", () -> ScreenManager2.getCurrent() == canvas.mainMenu);
        chooseRow(canvas.mainMenu, key);
    }

    /** Waits for this menu on screen, then chooses the row with this key. */
    static void choose(FormScreen menu, String key) throws Exception {
        waitFor("the menu", () -> ScreenManager2.getCurrent() == menu);
        chooseRow(menu, key);
    }

    /** Chooses the row with this key without waiting: also in a menu shown within a page (not ScreenManager2's). */
    static void chooseRow(FormScreen menu, String key) throws Exception {
        for (int i = 0; i < 30 + menu.getCount() && !key.equals(menu.getSelectedKey()); i++) {
            key(DOWN);
        }
        org.junit.Assert.assertEquals(key, menu.getSelectedKey());
        key(FIRE);
    }

    /** The keys of the menu's rows, each followed by a space. */
    static String keys(FormScreen menu) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object row : (java.util.Vector) field(menu, "rows")) {
            sb.append(((unnamed.MenuItem) row).getKey()).append(' ');
        }
        return sb.toString();
    }

    static Displayable current() {
        return access.getCurrent();
    }

    /**
     * Runs job on the emulator's event thread, which paints the client's own frames, so that a frame the job paints
     * never runs at the same time as one of them; returns what the job returns.
     */
    static <T> T serially(Callable<T> job) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(job);
        access.getDisplay().callSerially(task);
        return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Paints one frame of the canvas into image; only from a job given to serially. */
    static javax.microedition.lcdui.Image paint(javax.microedition.lcdui.Image image) throws Exception {
        setField(canvas, "requestedPaints", (Integer) field(canvas, "completedPaints") + 1); // a frame is painted only when one was asked for
        canvas.paint(image.getGraphics());
        return image;
    }

    static BufferedImage screen() throws Exception {
        javax.microedition.lcdui.Image image = serially(() -> paint(javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight())));
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        BufferedImage out = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, canvas.getWidth(), canvas.getHeight(), rgb, 0, canvas.getWidth());
        return out;
    }

    /** A second user on the stand-in server, speaking the protocol over a plain socket. */
    static final class Peer {
        final java.net.Socket socket;
        final java.io.BufferedReader in;
        final java.io.Writer out;
        final java.util.concurrent.LinkedBlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        int id;
        String name;

        /** Registers a new account and logs in with it (it enters a room). */
        Peer() throws Exception {
            this(new java.net.Socket("127.0.0.1", port));
            expect("HAAAPSI");
            send(":en IDENT 122 1 0 0 1 :peer");
            send("REGISTER 0");
            String[] reply = expect("REGISTER").split(" ");
            id = Integer.parseInt(reply[1]);
            name = reply[3];
            send("USER " + id + " " + reply[2] + " " + name + " x");
            expect("366");
        }

        /** The client's connection, in a scripted test (start(true)): the test speaks as the server. */
        static Peer accept() throws Exception {
            scripted.setSoTimeout(15000);
            return new Peer(scripted.accept());
        }

        private Peer(java.net.Socket socket) throws Exception {
            this.socket = socket;
            in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new java.io.OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (java.io.IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) throws java.io.IOException {
            out.write(line + "\n");
            out.flush();
        }

        /** As the client's server: sends PING and waits for the PONG. The client handles lines in order, so it has handled each line sent before. */
        void handled() throws Exception {
            send("PING");
            expect("PONG");
        }

        /** The next line that contains the text (earlier lines are dropped). */
        String expect(String text) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (line != null && line.contains(text)) {
                    return line;
                }
            }
            throw new AssertionError("peer got no line with " + text);
        }

        void close() throws java.io.IOException {
            socket.close();
        }
    }
}
