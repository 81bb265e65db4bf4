package unnamed;

import java.util.Vector;

import galaxy.Display;

/**
 * The player list (key 128): the room's users, the most recently active first. update() is told
 * about joins (1), departures (2) and activity (3); an open list follows them at flush(). Row ids
 * are the negated user ids; getUser finds a listed user even after it left the room.
 */
public final class MenuBuilder {

    /** Users by recent activity, newest first. */
    private final Vector recent = new Vector();
    private Vector shown;
    private FormScreen form;
    private boolean changed;

    /** The canvas is not needed: the users come from the registry. */
    public MenuBuilder(Display host) {
    }

    public void update(ErrorInfo user, int kind) {
        if (user == null) {
            return;
        }
        recent.removeElement(user);
        if (kind != 2) {
            recent.insertElementAt(user, 0);
        }
        changed = true;
    }

    /** Lists the room's users in form. */
    public void fill(FormScreen form) {
        this.form = form;
        changed = false;
        int key = form.getSelectedId();
        Vector users = ObjectRegistry.instance.users;
        shown = new Vector();
        for (int i = 0; i < recent.size(); i++) {
            if (users.contains(recent.elementAt(i))) {
                shown.addElement(recent.elementAt(i));
            }
        }
        for (int i = 0; i < users.size(); i++) {
            if (!shown.contains(users.elementAt(i))) {
                shown.addElement(users.elementAt(i));
            }
        }
        form.clear();
        int selected = -1;
        for (int i = 0; i < shown.size(); i++) {
            ErrorInfo u = (ErrorInfo) shown.elementAt(i);
            form.addItem(u.name, -u.id);
            if (-u.id == key) {
                selected = i;
            }
        }
        form.build();
        form.setSelectedIndex(selected);
    }

    /** Once per frame: an open list takes the changes. */
    public void flush() {
        if (changed && form != null && form.isVisible()) {
            fill(form);
        }
    }

    public ErrorInfo getUser(int id) {
        for (int i = 0; shown != null && i < shown.size(); i++) {
            ErrorInfo u = (ErrorInfo) shown.elementAt(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** A new list: changes so far are not followed. */
    public void clear() {
        changed = false;
        form = null;
    }

    /** The list was closed. */
    public void clearUsers() {
        shown = null;
        form = null;
    }
}
