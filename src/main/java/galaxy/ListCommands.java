package galaxy;

import java.util.Vector;

/**
 * The server lines that keep the menu lists 858 and 870 (see Callback):
 * 858/870 add or replace an entry, 859/871 withdraw one (with its submenu), 874/875 empty a list.
 */
public final class ListCommands {

    /** tokens: {prefix, code, "parent key type id name [visibility]", "title|param1|..."}. */
    public static void handleList(int code, String[] tokens, Vector items) {
        String[] f = Painter.split(tokens[2]);
        if (f.length < 5) {
            return;
        }
        remove(code, f[1], items);
        items.addElement(new Callback(code, f[0], f[1], Painter.toInt(f[2]), Painter.toInt(f[3]), f[4],
                f.length > 5 ? Painter.toInt(f[5]) : 0, tokens[3]));
    }

    public static void handleListEnd(int list, String key, Vector items) {
        if (key != null && remove(list, key, items)) {
            // the entries under it go too
            key = Callback.normalize(key);
            for (int i = 0; i < items.size(); i++) {
                Callback c = (Callback) items.elementAt(i);
                if (c.list == list && c.parent.equals(key)) {
                    handleListEnd(list, c.key, items);
                    i = -1;
                }
            }
        }
    }

    public static void resetList(int list, Vector items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Callback) items.elementAt(i)).list == list) {
                items.removeElementAt(i);
            }
        }
    }

    private static boolean remove(int list, String key, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Callback c = (Callback) items.elementAt(i);
            if (c.list == list && c.key.equals(key)) {
                items.removeElementAt(i);
                return true;
            }
        }
        return false;
    }
}
