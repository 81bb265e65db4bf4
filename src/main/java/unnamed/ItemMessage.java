package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The room (type 0, no object) or a room object (type 2) as a menu target. */
public final class ItemMessage extends Message {

    /** OBJ_MENU_ADD entries per object type (0 = the room), as 858 list entries. */
    static final Hashtable menus = new Hashtable();

    final WorldObject object;

    ItemMessage(WorldObject object) {
        this.object = object;
        type = object == null ? 0 : 2;
    }

    static Vector menu(int objectType) {
        Integer key = new Integer(objectType);
        Vector v = (Vector) menus.get(key);
        if (v == null) {
            menus.put(key, v = new Vector());
        }
        return v;
    }

    /** Adds the menu of this room or object type to form; returns its entries. */
    public Vector fillItems(FormScreen form) {
        Vector v = menu(object == null ? 0 : object.type);
        galaxy.Callback.populate(form, 858, "0", v, false);
        return v;
    }
}
