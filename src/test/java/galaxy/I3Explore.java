package galaxy;

import javax.microedition.lcdui.Command;
import org.junit.Test;
import unnamed.FormScreen;
import unnamed.ScreenManager2;

public class I3Explore {
    static Object get(Object o, String f) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        java.lang.reflect.Field x = c.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o instanceof Class ? null : o);
    }

    static void choose(String key) throws Exception {
        for (int i = 0; i < 30; i++) {
            Object cur = ScreenManager2.getCurrent();
            if (cur instanceof FormScreen && key.equals(((FormScreen) cur).getSelectedKey())) {
                Client.key(Client.FIRE);
                return;
            }
            Client.key(Client.DOWN);
        }
        throw new AssertionError("no row " + key);
    }

    static void dump(String what) {
        Object cur = ScreenManager2.getCurrent();
        System.out.println("## " + what + ": state=" + Client.canvas.state + " cur=" + cur + " disp=" + Client.current());
        if (cur instanceof FormScreen) {
            FormScreen f = (FormScreen) cur;
            System.out.println("   form count=" + f.getCount() + " sel=" + f.getSelectedKey() + " " + f.getSelectedText());
            try {
                for (Object r : (java.util.Vector) get(FormScreen.class.cast(f), "rows")) {
                    unnamed.MenuItem m = (unnamed.MenuItem) r;
                    System.out.println("     [" + m.getHint() + "] " + m.getContent() + " tag=" + m.getTag());
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Test
    public void explore() throws Exception {
        Client.start();
        choose("8");
        Client.answer("nosuchcode", Command.OK);
        Client.waitFor("chat", () -> Client.canvas.state == 1);
        Client.Peer peer = new Client.Peer();
        Thread.sleep(1500);
        dump("in chat");
        unnamed.ObjectRegistry reg = (unnamed.ObjectRegistry) get(Display.class, "chatManager");
        System.out.println("self=" + reg.getSelf() + " users=" + reg.getUsers().size() + " sel=" + reg.getSelected());
        javax.imageio.ImageIO.write(Client.screen(), "png", new java.io.File("/tmp/i3/chat.png"));
        Client.key(Client.RIGHT);
        dump("after right");
        System.out.println("sel=" + reg.getSelected());
        Client.key(Client.DOWN);
        dump("after down");
        for (Object u : reg.getUsers()) System.out.println(" user " + ((unnamed.Message) u).getTitle());
        System.out.println("sel=" + ((unnamed.Message) reg.getSelected()).getTitle() + " self=" + reg.getSelf().getTitle());
        Client.key(Client.FIRE);
        Thread.sleep(300);
        dump("after fire");
        choose("10");
        Thread.sleep(300);
        dump("actions");
        Client.key(Client.FIRE);
        System.out.println("peer got: " + peer.expect("ACTION"));
        Thread.sleep(500);
        dump("after action");
        Client.key(Client.FIRE);
        dump("menu again");
        choose("6");
        System.out.println("peer got: " + peer.expect("OP"));
        Thread.sleep(300);
        dump("after op");
        System.out.println("level=" + reg.findUser(peer.id).getLevel());
        Client.key(Client.FIRE);
        dump("menu again");
        choose("7");
        System.out.println("peer got: " + peer.expect("DEOP"));
        Thread.sleep(300);
        System.out.println("level=" + reg.findUser(peer.id).getLevel());
        Client.key(Client.FIRE);
        choose("#200");
        Thread.sleep(500);
        dump("after info");
        Client.key(Client.FIRE);
        Thread.sleep(300);
        dump("after closing info");
        Client.key(Client.FIRE);
        choose("5");
        Thread.sleep(300);
        dump("after invite");
        Client.key(Client.FIRE);
        choose("3");
        System.out.println("peer got: " + peer.expect("KICK"));
        Thread.sleep(500);
        dump("after kick");
        System.out.println("users=" + reg.getUsers().size());
        javax.imageio.ImageIO.write(Client.screen(), "png", new java.io.File("/tmp/i3/menu.png"));
    }
}
