package galaxy;

import java.util.Vector;

import unnamed.FormScreen;
import unnamed.MenuItem;

/**
 * An entry of the server-defined menus, lists 858 (user menu) and 870 (own/room menu and the room
 * list), as ListCommands reads it: under a parent key ("0" the top), its own key ("#n" for the
 * types below, or a number the canvas handles itself), a type (0 submenu, 1 page address,
 * 2 MENU_CMD, 5 OBJ_ACT), an id and a name (OBJ_UACT), a visibility (0 always, 1 only for a
 * root message, 2 only for others) and the texts title|param1|param2...
 */
public final class Callback implements ItemListener {

    final int list;
    final String parent;
    final String key;
    private final int type;
    private final int id;
    private final String name;
    private final int show;
    private final String[] params;

    Callback(int list, String parent, String key, int type, int id, String name, int show, String text) {
        this.list = list;
        this.parent = normalize(parent);
        this.key = key;
        this.type = type;
        this.id = id;
        this.name = name;
        this.show = show;
        this.params = Painter.split(text == null ? "" : text, '|');
    }

    /** Adds the entries of the list that lie under the parent key, as rows carrying the entry. */
    public static void populate(FormScreen form, int list, String parent, Vector items, boolean root) {
        parent = normalize(parent);
        for (int i = 0; i < items.size(); i++) {
            Callback c = (Callback) items.elementAt(i);
            if (c.list == list && c.parent.equals(parent) && (c.show == 0 || c.show == (root ? 1 : 2))) {
                MenuItem row = form.addItem(c.getTitle(), c.key);
                row.setListener(c);
                row.setTag(c.getParam(1));
            }
        }
    }

    /** The title of the entry with this key, or the key itself. */
    public static String titleFor(String key, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Callback c = (Callback) items.elementAt(i);
            if (c.key.equals(key)) {
                return c.getTitle();
            }
        }
        return key;
    }

    /** The page address of a type 1 entry (its param 1); null when it has none. */
    public static String pageUrl(int list, String url, Vector items) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    /** A key without its leading "#": "#153" and "153" name the same entry. */
    public static String normalize(String key) {
        return key != null && key.startsWith("#") ? key.substring(1) : key;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return params[0];
    }

    /** The list (858 or 870) the entry belongs to; its submenu entries are in the same list. */
    public int getList() {
        return list;
    }

    public String getParam(int i) {
        return i < params.length ? params[i] : null;
    }
}
