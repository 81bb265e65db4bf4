package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import galaxy.Painter;

/**
 * A user of the room, parsed from a record "id/name/level/status/kind". Holds the user's status
 * (code and text), the join/part text index (kind), its objects (items) and its marks.
 */
public final class ErrorInfo extends Message {

    /** USER_MENU_ADD entries (858 list entries) shown for every user. */
    static final Vector menu = new Vector();
    /** USER_STATUS_ADD marks: user id → icon id; kept while the user is away from the room. */
    static final Hashtable marks = new Hashtable();

    int code;
    private int previous;
    String text;
    int kind;
    /** The last place in the own item view (item mode starts there again). */
    int itemOffset;
    /** USER_VIEW_SET: icon id of the user's figure, 0 the user icon. */
    int view;
    final int[] location = {-1, -1, -1, -1};
    boolean asleep;
    final Vector items = new Vector();

    ErrorInfo(String record) {
        type = 1;
        level = 2;
        update(record);
    }

    /** Takes the fields a record carries. */
    void update(String record) {
        String[] f = Painter.split(record, '/');
        id = Painter.toInt(record);
        if (f.length > 1) {
            name = f[1];
        }
        if (f.length > 2) {
            level = Painter.toInt(f[2]);
        }
        if (f.length > 3) {
            setCode(ErrorText.fromServer(Painter.toInt(f[3])));
        }
        if (f.length > 4) {
            kind = Painter.toInt(f[4]);
        }
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getKind() {
        return kind;
    }

    public int getItemOffset() {
        return itemOffset;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        previous = this.code;
        this.code = code;
    }

    public int getPreviousStatus() {
        return previous;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLocation(int x, int y, int z, int w) {
        location[0] = x;
        location[1] = y;
        location[2] = z;
        location[3] = w;
    }

    /** The user wrote something: awake again. */
    public void wake() {
        asleep = false;
    }

    /**
     * Takes the item at this place of the item view out of the user's items; with drop it leaves
     * the room too, else it stays there as a free object.
     */
    public void removeItem(int offset, boolean drop) {
        if (items.isEmpty()) {
            return;
        }
        ItemMessage item = (ItemMessage) items.elementAt(ObjectRegistry.rowAt(offset, items.size()));
        items.removeElement(item);
        item.object.owner = 0;
        if (drop && ObjectRegistry.instance != null) {
            ObjectRegistry.instance.objects.removeElement(item);
        }
    }

    /** Adds the user menu to form; returns its entries. */
    public Vector fillItems(FormScreen form) {
        galaxy.Callback.populate(form, 858, "0", menu, isOperator());
        return menu;
    }

    /** USER_STATUS_ADD "userId iconId". */
    public static void addStatus(String params) {
        String[] p = Painter.split(params);
        if (p.length > 1) {
            marks.put(new Integer(Painter.toInt(p[0])), new Integer(Painter.toInt(p[1])));
        }
    }

    /** Forgets the server-defined menus, marks and object states of the session. */
    public static void resetAll() {
        menu.removeAllElements();
        marks.clear();
        ItemMessage.menus.clear();
        ObjectRegistry.statusIcons.clear();
    }
}
