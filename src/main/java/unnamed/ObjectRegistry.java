package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Display;
import galaxy.ListCommands;
import galaxy.Painter;
import galaxy.Strings;

/**
 * The users and objects of the current room and their panel above the soft-key bar: a title row
 * (room, user count, weather), a strip of cards (users, then the free objects) with a focus that
 * the arrows move, and a line about the focused entry. In item mode the strip gives way to the
 * own items, scrolled by pixels under the item-mode marker. Record formats: the server lines that
 * Display.processServerMessageBatch hands to each method.
 */
public final class ObjectRegistry {

    static ObjectRegistry instance;
    /** OBJ_STATUS_ADD: object status → icon id. */
    static final Hashtable statusIcons = new Hashtable();
    /** Users removed by REMOVE since the last pollUpdated. */
    private static final Vector updated = new Vector();
    private static final int CARD = 56;

    private final Display host;
    private int x;
    private int y;
    private int width;
    private int height;
    final Vector users = new Vector();
    /** All room objects (ItemMessage), owned ones included. */
    final Vector objects = new Vector();
    /** An 869 object list under way. */
    private final Vector pending = new Vector();
    private final ItemMessage room = new ItemMessage(null);
    private int ownerId;
    private Message focus;
    private int first;
    private boolean visible = true;
    /** Item mode: the own items as shown (null outside item mode). */
    private Vector slots;
    private int itemOffset;
    private String weather;

    public ObjectRegistry(Display host) {
        this.host = host;
        instance = this;
    }

    static int row() {
        return FontManager.getFontHeight(3) + 4;
    }

    /** The item-view row under the marker for this scroll offset (n rows). */
    static int rowAt(int offset, int n) {
        return Math.max(0, Math.min(n - 1, (offset + row() / 2) / row()));
    }

    private static int titleHeight() {
        return FontManager.getFontHeight(3) + 4;
    }

    // ---- layout and paint ----

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        layout();
    }

    /** Keeps the focused card in the strip. */
    public void layout() {
        Vector c = cards();
        int i = c.indexOf(focus);
        int per = perPage();
        if (i >= 0 && i < first) {
            first = i;
        } else if (i >= first + per) {
            first = i - per + 1;
        }
        first = Math.max(0, Math.min(first, c.size() - per));
    }

    private int perPage() {
        return Math.max(1, width / CARD);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /** The message view ends on the panel. */
    public int getOffset() {
        return y;
    }

    /** Reference y of the event button (its icon sits in the title row's right end). */
    public int getBarY() {
        return y + titleHeight() / 2 - 4;
    }

    /** Top of the item row the item-mode marker points at. */
    public int getCursorY() {
        return y + titleHeight() + row();
    }

    public boolean hitTest(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    private int bottom() {
        return y + height - FontManager.getFontHeight(3) - 2;
    }

    /** The panel: title row (room name, user count, weather), then the cards or the own items. */
    public void paintList(Graphics g, boolean selection) {
        int th = titleHeight();
        ViewBounds.drawBar(g, x, y, width, height, Resources2.panelColor);
        ViewBounds.drawBar(g, x, y, width, th, Resources2.borderColor);
        FontManager.drawText(g, room.name + " (" + users.size() + ")", x + 4, y + th / 2, 2, 2);
        FontManager.drawText(g, weather, x + width - 24, y + th / 2, 10, 2);
        int top = y + th;
        if (slots != null) {
            int r = row();
            int n = slots.size();
            int off = Math.max(0, Math.min(itemOffset, (n - 1) * r));
            g.setClip(x, top, width, y + height - top);
            for (int i = 0; i < n; i++) {
                int ry = top + r + i * r - off;
                if (i == rowAt(off, n)) {
                    ViewBounds.drawBar(g, x + 2, ry, width - 4, r, Resources2.selectColor);
                }
                FontManager.drawText(g, ((Message) slots.elementAt(i)).name, x + 8, ry + r / 2, 2, 3);
            }
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            return;
        }
        if (!visible) {
            return;
        }
        Vector c = cards();
        int per = perPage();
        int cw = width / per;
        int bottom = bottom();
        for (int i = first; i < c.size() && i < first + per; i++) {
            Message m = (Message) c.elementAt(i);
            int cx = x + (i - first) * cw;
            if (selection && m == focus) {
                ViewBounds.drawBar(g, cx + 1, top + 1, cw - 2, bottom - top - 2, Resources2.selectColor);
            }
            int icon = Resources2.USER_ICON;
            int font = 3;
            if (m instanceof ErrorInfo) {
                ErrorInfo u = (ErrorInfo) m;
                if (u.view != 0) {
                    icon = u.view;
                }
                draw(g, u.code, cx + cw - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
                draw(g, toInt(ErrorInfo.marks.get(new Integer(u.id))), cx + 2, top + 2, Graphics.TOP | Graphics.LEFT);
                if (u.asleep) {
                    font = 1;
                }
            } else {
                Integer s = (Integer) statusIcons.get(new Integer(((ItemMessage) m).object.status));
                icon = s != null ? s.intValue() : Resources2.CHANNEL_ICON;
            }
            draw(g, icon, cx + cw / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
            FontManager.drawText(g, FontManager.wrap(m.name, cw - 4, 1, font)[0], cx + cw / 2, bottom - 1, 33, font);
        }
        if (first > 0) {
            FontManager.drawText(g, "<", x + 1, (top + bottom) / 2, 2, 3);
        }
        if (first + per < c.size()) {
            FontManager.drawText(g, ">", x + width - 1, (top + bottom) / 2, 10, 3);
        }
    }

    private static void draw(Graphics g, int icon, int x, int y, int anchor) {
        ImageData d = icon > 0 ? Resources2.getIcon(icon) : null;
        if (d != null) {
            d.draw(g, x, y, anchor);
        }
    }

    private static int toInt(Object o) {
        return o == null ? 0 : ((Integer) o).intValue();
    }

    /** The outline only: Display draws the event icon into the title row before it. */
    public void paintFrame(Graphics g) {
        Resources2.drawFrame(g, x, y, width, height, 0);
    }

    /** The bottom line: the focused user's status, or the focused object's place. */
    public void paintFocusLine(Graphics g) {
        Message m = focus;
        if (m == null) {
            return;
        }
        String s = m.name;
        if (m instanceof ErrorInfo) {
            ErrorInfo u = (ErrorInfo) m;
            s += ": " + (u.text != null && u.text.length() > 0 ? u.text : ErrorText.describe(u.code));
        } else {
            WorldObject o = ((ItemMessage) m).object;
            s += " (" + o.x + "," + o.y + ")";
        }
        FontManager.drawText(g, FontManager.wrap(s, width - 8, 1, 3)[0], x + 4, (bottom() + y + height) / 2, 2, 3);
    }

    public String getTitle() {
        return room.name;
    }

    public String getLeftCommand() {
        return Strings.get(Strings.MENU_LEFT);
    }

    public String getRightCommand() {
        return Strings.get(Strings.BACK);
    }

    /** Users first, then the objects lying free in the room. */
    private Vector cards() {
        Vector v = new Vector();
        for (int i = 0; i < users.size(); i++) {
            v.addElement(users.elementAt(i));
        }
        for (int i = 0; i < objects.size(); i++) {
            ItemMessage m = (ItemMessage) objects.elementAt(i);
            if (m.object.owner == 0) {
                v.addElement(m);
            }
        }
        return v;
    }

    // ---- focus, scrolling, item mode ----

    /** Item mode: the scroll offset of the item view. */
    public void scrollTo(int offset) {
        itemOffset = offset;
    }

    public void scrollUp() {
        move(-1);
    }

    public void scrollDown() {
        move(1);
    }

    private void move(int d) {
        Vector c = cards();
        if (!c.isEmpty()) {
            focus = (Message) c.elementAt(Math.max(0, Math.min(c.size() - 1, c.indexOf(focus) + d)));
            layout();
        }
    }

    /** Per frame: moving objects go on (when the room is not seen they arrive at once). */
    public void tick(boolean seen) {
        for (int i = 0; i < objects.size(); i++) {
            ((ItemMessage) objects.elementAt(i)).object.step(!seen);
        }
    }

    public void refreshAll(boolean visible) {
        this.visible = visible;
        layout();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Item mode: shows the own items, starting at this offset. */
    public void enterItemMode(int offset) {
        ErrorInfo self = getSelf();
        slots = new Vector();
        for (int i = 0; self != null && i < self.items.size(); i++) {
            slots.addElement(self.items.elementAt(i));
        }
        itemOffset = offset;
    }

    /** Leaves item mode; the own user keeps the offset for the next time. */
    public void leaveItemMode(int offset) {
        ErrorInfo self = getSelf();
        if (self != null) {
            self.itemOffset = offset;
        }
        slots = null;
    }

    /** Server id of the item shown at this item-view offset; -1 when there is none. */
    public static int toServerId(int offset) {
        Vector s = instance.slots;
        return s == null || s.isEmpty() ? -1 : ((Message) s.elementAt(rowAt(offset, s.size()))).id;
    }

    /** A new room view: no focus, strip at its start, item mode off. */
    public void reset() {
        focus = null;
        first = 0;
        slots = null;
        visible = true;
    }

    /** Focuses the own user (after setOwnerId). */
    public void init() {
        focus = getSelf();
        layout();
    }

    /** Forgets the room (its users, objects and name). */
    public void clear() {
        users.removeAllElements();
        objects.removeAllElements();
        pending.removeAllElements();
        room.name = "";
        weather = null;
        reset();
    }

    /** The own id, given before a JOIN so that the own JOIN record is known. */
    public void setOwnerId(int id) {
        ownerId = id;
    }

    // ---- lookup ----

    public ErrorInfo getSelf() {
        return findUser(ownerId);
    }

    public ErrorInfo findUser(int id) {
        for (int i = 0; i < users.size(); i++) {
            ErrorInfo u = (ErrorInfo) users.elementAt(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    public ErrorInfo findByName(String name) {
        for (int i = 0; i < users.size(); i++) {
            ErrorInfo u = (ErrorInfo) users.elementAt(i);
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The users named in a space-separated list. */
    public Vector findAll(String names) {
        Vector v = new Vector();
        String[] n = Painter.split(names);
        for (int i = 0; i < n.length; i++) {
            ErrorInfo u = findByName(n[i]);
            if (u != null && !v.contains(u)) {
                v.addElement(u);
            }
        }
        return v;
    }

    /** The user or object with this id, or null. */
    public Object findMessage(int id) {
        Object m = findUser(id);
        return m != null ? m : findObject(id);
    }

    private ItemMessage findObject(int id) {
        for (int i = 0; i < objects.size(); i++) {
            ItemMessage m = (ItemMessage) objects.elementAt(i);
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The focused user (objects are not users). */
    public Object getSelected() {
        return focus instanceof ErrorInfo ? focus : null;
    }

    /** The item under the marker in item mode, else the focused object. */
    public WorldObject getSelectedObject() {
        if (slots != null) {
            return slots.isEmpty() ? null : ((ItemMessage) slots.elementAt(rowAt(itemOffset, slots.size()))).object;
        }
        return focus instanceof ItemMessage ? ((ItemMessage) focus).object : null;
    }

    /** The focused user when the server gave users a menu. */
    public ErrorInfo getErrorInfo() {
        return focus instanceof ErrorInfo && !ErrorInfo.menu.isEmpty() ? (ErrorInfo) focus : null;
    }

    /** The menu target: the focused user or object, else the room itself. */
    public Message getDefaultMessage() {
        return focus != null ? focus : room;
    }

    /** The room itself (openUrl adds usercur for a user other than it). */
    public Message getRoom() {
        return room;
    }

    /** The own user is focused: its own menu (870) opens instead of a user menu. */
    public boolean isSelfFocused() {
        return focus != null && focus == getSelf();
    }

    /** The room (title row) or the card at this point; null elsewhere. */
    public Message messageAt(int px, int py) {
        if (!hitTest(px, py) || slots != null) {
            return null;
        }
        if (py < y + titleHeight()) {
            return room;
        }
        int i = first + (px - x) / (width / perPage());
        Vector c = cards();
        return py < bottom() && i < c.size() ? (Message) c.elementAt(i) : null;
    }

    /** The users at this point of the panel. */
    public static Vector itemsAt(int px, int py) {
        Vector v = new Vector();
        Message m = instance.messageAt(px, py);
        if (m instanceof ErrorInfo) {
            v.addElement(m);
        }
        return v;
    }

    /** OBJ_DEL_BY_TYPE: takes the objects of this type out of the room and returns them. */
    public Vector removeObjectsOfType(int type) {
        Vector v = new Vector();
        for (int i = objects.size() - 1; i >= 0; i--) {
            ItemMessage m = (ItemMessage) objects.elementAt(i);
            if (m.object.type == type) {
                drop(m);
                v.addElement(m);
            }
        }
        return v;
    }

    /** Nothing but the own user is focused. */
    public boolean isMessageEmpty() {
        return focus == null || focus == getSelf();
    }

    public boolean isFocused() {
        return focus != null;
    }

    public ErrorInfo focusUser(int id) {
        ErrorInfo u = findUser(id);
        if (u != null) {
            focus = u;
            layout();
        }
        return u;
    }

    /** Asks the server for another room view mode (MODE line). */
    public void sendMode(String mode) {
        host.queueLine("MODE " + mode);
    }

    public static Vector pollUpdated() {
        Vector v = new Vector();
        for (int i = 0; i < updated.size(); i++) {
            v.addElement(updated.elementAt(i));
        }
        updated.removeAllElements();
        return v;
    }

    // ---- users from the server ----

    /** 353: space-separated user records. */
    public void addUsers(String records) {
        String[] r = Painter.split(records);
        for (int i = 0; i < r.length; i++) {
            joinUser(r[i]);
        }
    }

    public Vector getUsers() {
        return users;
    }

    /** The user of this record, added or brought up to date. */
    public ErrorInfo joinUser(String record) {
        ErrorInfo u = findUser(idOf(record));
        if (u == null) {
            users.addElement(u = new ErrorInfo(record));
        } else {
            u.update(record);
        }
        return u;
    }

    /** The id a record or "id …" starts with. */
    private static int idOf(String spec) {
        return Painter.toInt(spec);
    }

    /** The user goes; its record's kind picks the part notice's text. */
    public ErrorInfo partUser(String record) {
        ErrorInfo u = findUser(idOf(record));
        if (u != null) {
            u.update(record);
        }
        drop(u);
        return u;
    }

    /** REMOVE: the user goes; pollUpdated reports it. */
    public void removeUser(String id) {
        ErrorInfo u = findUser(idOf(id));
        if (u != null) {
            drop(u);
            updated.addElement(u);
        }
    }

    private void drop(Message m) {
        if (m == null) {
            return;
        }
        users.removeElement(m);
        if (objects.removeElement(m)) {
            setOwner((ItemMessage) m, 0);
        }
        if (focus == m) {
            focus = getSelf();
        }
        layout();
    }

    public ErrorInfo renameUser(String record) {
        ErrorInfo u = findUser(idOf(record));
        if (u != null) {
            u.update(record);
        }
        return u;
    }

    public void markActive(ErrorInfo u) {
        if (u != null) {
            u.wake();
        }
    }

    public void setSleeping(ErrorInfo u) {
        u.asleep = true;
    }

    /** OP/DEOP/FOUNDER: the user's level. */
    public ErrorInfo setLevel(String id, int level) {
        ErrorInfo u = findUser(idOf(id));
        if (u != null) {
            u.level = level;
        }
        return u;
    }

    /** Kind 2: the user was thrown out of the room; else it was active. */
    public void updateUser(ErrorInfo u, int kind) {
        if (kind == 2) {
            drop(u);
        } else {
            markActive(u);
        }
    }

    /** 860 "roomId roomName": the room, whose name is also the chat view's title. */
    public void updateLocation(String data) {
        int sp = data.indexOf(' ');
        room.id = Painter.toInt(data);
        room.name = sp < 0 ? "" : data.substring(sp + 1);
        Display.chatDisplay.setTitle(room.name);
    }

    /** 864 "userId status [userId status …]". */
    public void updateStatus(String data) {
        String[] p = Painter.split(data);
        for (int i = 0; i + 1 < p.length; i += 2) {
            ErrorInfo u = findUser(Painter.toInt(p[i]));
            if (u != null) {
                u.setCode(ErrorText.fromServer(Painter.toInt(p[i + 1])));
            }
        }
    }

    /** 866: user records to bring up to date. */
    public void applyUpdate(String records) {
        String[] r = Painter.split(records);
        for (int i = 0; i < r.length; i++) {
            renameUser(r[i]);
        }
    }

    /** 869: a part of the room's object list ("id/type/owner/x/y/name" each). */
    public void applyList(String records) {
        String[] r = Painter.split(records);
        for (int i = 0; i < r.length; i++) {
            String[] f = Painter.split(r[i], '/');
            pending.addElement(newObject(f, f.length > 5 ? f[5] : ""));
        }
    }

    /** 880: the object list is complete and replaces the room's objects. */
    public void endList(String data) {
        while (!objects.isEmpty()) {
            drop((Message) objects.lastElement());
        }
        for (int i = 0; i < pending.size(); i++) {
            put((ItemMessage) pending.elementAt(i));
        }
        pending.removeAllElements();
    }

    public void setWeather(String data) {
        weather = data;
    }

    /** SET_FOCUS "userId". */
    public void setFocus(String data) {
        focusUser(Painter.toInt(data));
    }

    // ---- objects from the server ----

    private static ItemMessage newObject(String[] f, String name) {
        WorldObject o = new WorldObject();
        o.id = Painter.toInt(f[0]);
        o.type = f.length > 1 ? Painter.toInt(f[1]) : 0;
        o.owner = f.length > 2 ? Painter.toInt(f[2]) : 0;
        o.x = o.targetX = f.length > 3 ? Painter.toInt(f[3]) : 0;
        o.y = o.targetY = f.length > 4 ? Painter.toInt(f[4]) : 0;
        ItemMessage m = new ItemMessage(o);
        m.id = o.id;
        m.name = name == null ? "" : name;
        return m;
    }

    private void put(ItemMessage m) {
        drop(findObject(m.id));
        objects.addElement(m);
        int owner = m.object.owner;
        m.object.owner = 0;
        setOwner(m, owner);
    }

    private void setOwner(ItemMessage m, int owner) {
        ErrorInfo u = findUser(m.object.owner);
        if (u != null) {
            u.items.removeElement(m);
        }
        m.object.owner = owner;
        if (owner != 0 && (u = findUser(owner)) != null) {
            u.items.addElement(m);
        }
    }

    /** OBJ_ADD "id type owner x y" :name. */
    public void addObject(String params, String name) {
        put(newObject(Painter.split(params), name));
    }

    public Message removeObject(int id) {
        ItemMessage m = findObject(id);
        drop(m);
        return m;
    }

    /** The object named by the first field of "id …", and the numbers after it. */
    private WorldObject object(String data, int[] values) {
        String[] p = Painter.split(data);
        for (int i = 0; i < values.length && i + 1 < p.length; i++) {
            values[i] = Painter.toInt(p[i + 1]);
        }
        ItemMessage m = p.length > values.length ? findObject(Painter.toInt(p[0])) : null;
        return m == null ? null : m.object;
    }

    /** OBJ_POS_SET "id x y": placed at once. */
    public void setObjectPosition(String data) {
        int[] v = new int[2];
        WorldObject o = object(data, v);
        if (o != null) {
            o.x = o.targetX = v[0];
            o.y = o.targetY = v[1];
        }
    }

    /** OBJ_MOVE "id x y": moves there at its speed. */
    public void moveObject(String data) {
        int[] v = new int[2];
        WorldObject o = object(data, v);
        if (o != null) {
            o.targetX = v[0];
            o.targetY = v[1];
        }
    }

    /** OBJ_STATUS_SET "id status". */
    public void setObjectStatus(String data) {
        int[] v = new int[1];
        WorldObject o = object(data, v);
        if (o != null) {
            o.status = v[0];
        }
    }

    /** OBJ_OWNER_SET "id ownerId" (0: lies free in the room). */
    public void setObjectOwner(String data) {
        int[] v = new int[1];
        if (object(data, v) != null) {
            setOwner(findObject(idOf(data)), v[0]);
        }
    }

    /** OBJ_SPEED_SET "id speed" (pixels per frame, 0: jumps). */
    public void setObjectSpeed(String data) {
        int[] v = new int[1];
        WorldObject o = object(data, v);
        if (o != null) {
            o.speed = v[0];
        }
    }

    /** OBJ_STATUS_ADD "status iconId". */
    public static void addObjectStatus(String data) {
        String[] p = Painter.split(data);
        if (p.length > 1) {
            statusIcons.put(new Integer(Painter.toInt(p[0])), new Integer(Painter.toInt(p[1])));
        }
    }

    /** OBJ_MENU_ADD "objType entry…" :label (entry as in 858; objType 0 the room). */
    public static void addObjectMenu(String params, String label) {
        int sp = params.indexOf(' ');
        ListCommands.handleList(858, new String[] {null, "858", sp < 0 ? "" : params.substring(sp + 1), label},
                ItemMessage.menu(Painter.toInt(params)));
    }

    /** USER_VIEW_SET "userId iconId". */
    public void setUserView(String data) {
        String[] p = Painter.split(data);
        ErrorInfo u = p.length > 1 ? findUser(Painter.toInt(p[0])) : null;
        if (u != null) {
            u.view = Painter.toInt(p[1]);
        }
    }

    /** USER_MENU_ADD "entry…" :label (entry as in 858). */
    public static void addUserMenu(String params, String label) {
        ListCommands.handleList(858, new String[] {null, "858", params, label}, ErrorInfo.menu);
    }
}
