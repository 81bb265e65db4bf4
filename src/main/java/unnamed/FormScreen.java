package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Callback;
import galaxy.Display;

/**
 * A menu or list: rows (MenuItem) with a key (null for a caption), a value (its
 * tag), an icon and a callback (its listener); event-list entries (ListEntry) are rows as well.
 * handleKey(): 0 nothing, 5 moved, 1 a result (isConfirmed: a row was chosen, isCancelled).
 */
public class FormScreen extends Screen2 {

    private final Vector rows = new Vector();
    private final Vector entries = new Vector();
    private String footer;
    private int selected = -1;
    private int scroll;
    private int maxWidth;
    private int maxHeight;
    private int id;
    private String defaultKey;
    private Object pending;
    private boolean dismissable = true;
    private boolean modal = true;
    private int dragY;

    public FormScreen(KeyCodes keys) {
        super(keys);
    }

    private MenuItem addRow(String label, String key, int icon) {
        MenuItem row = new MenuItem(label, null, icon, FontManager.getFontHeight(font), textWidth(), font);
        row.setKey(key);
        rows.addElement(row);
        return row;
    }

    private int textWidth() {
        return maxWidth - 2 * (inset + marginX) - 4;
    }

    public final MenuItem addItem(String label, int id) {
        return addRow(label, String.valueOf(id), 0);
    }

    /** A row with the key of an existing row replaces it (a server list sent again, e.g. 852 after each login). */
    public final MenuItem addItem(String label, String key) {
        for (int i = rows.size() - 1; key != null && i >= 0; i--) {
            if (key.equals(((MenuItem) rows.elementAt(i)).getKey())) {
                rows.removeElementAt(i);
            }
        }
        return addRow(label, key, 0);
    }

    public final MenuItem addTaggedItem(String label, String key) {
        return addRow(label, key, 0);
    }

    /** An option row with key id; icon is a MenuItem image type (a status code shows its icon). */
    public final void addOption(String label, int id, int icon) {
        addRow(label, String.valueOf(id), icon);
    }

    /** A caption row: fmt with %s replaced by arg; it cannot be chosen. */
    public final void addLabel(String fmt, String arg) {
        int at = fmt.indexOf("%s");
        addRow(at < 0 ? fmt : fmt.substring(0, at) + arg + fmt.substring(at + 2), null, 0);
    }

    public final ListEntry addEntry(String name, int code, int level) {
        ListEntry entry = new ListEntry(name, code, level, addRow(name, String.valueOf(code), Resources2.EVENT_ICON));
        entries.addElement(entry);
        return entry;
    }

    public final ListEntry findEntry(int code) {
        for (int i = 0; i < entries.size(); i++) {
            if (getItem(i).getCode() == code) {
                return getItem(i);
            }
        }
        return null;
    }

    /** Removes the rows (and entries) with this key. */
    public final void removeEntry(String key) {
        for (int i = rows.size() - 1; i >= 0; i--) {
            MenuItem row = (MenuItem) rows.elementAt(i);
            if (key.equals(row.getKey())) {
                rows.removeElementAt(i);
                for (int k = entries.size() - 1; k >= 0; k--) {
                    if (getItem(k).getRow() == row) {
                        entries.removeElementAt(k);
                    }
                }
            }
        }
        if (selected >= rows.size()) {
            selected = rows.size() - 1;
        }
        layout();
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final ListEntry getItem(int i) {
        return (ListEntry) entries.elementAt(i);
    }

    public final int getFirstId() {
        return entries.isEmpty() ? 0 : getItem(0).getCode();
    }

    /** The entry of the selected row (the first one while no row is selected: a single event is opened unlisted), or null. */
    public final ListEntry getSelected() {
        MenuItem row = selected < 0 && !entries.isEmpty() ? getItem(0).getRow() : selectedRow();
        for (int i = 0; i < entries.size(); i++) {
            if (getItem(i).getRow() == row) {
                return getItem(i);
            }
        }
        return null;
    }

    public final void clear() {
        rows.removeAllElements();
        entries.removeAllElements();
        selected = -1;
        scroll = 0;
    }

    /** Selects the default row (setDefaultValue) or the first one that can be chosen. */
    public final void build() {
        int first = -1;
        for (int i = 0; i < rows.size(); i++) {
            String key = ((MenuItem) rows.elementAt(i)).getKey();
            if (key != null && (first < 0 || key.equals(defaultKey))) {
                first = i;
                if (key.equals(defaultKey)) {
                    break;
                }
            }
        }
        layout();
        select(first);
    }

    public final void scrollToTop() {
        scroll = 0;
        build();
    }

    /** Sizes the panel to its rows (at most the size given by setSize) and centres it. */
    public final void layout() {
        int h = 0;
        for (int i = 0; i < rows.size(); i++) {
            h += ((MenuItem) rows.elementAt(i)).getRowHeight();
        }
        contentHeight = h + 2 * marginY;
        panelWidth = maxWidth;
        panelHeight = Math.min(maxHeight, viewTop() + contentHeight + footerHeight() + inset);
        left = (Display.screenWidth - panelWidth) / 2;
        top = Display.getCenterY(this) - panelHeight / 2;
        relayout();
        scrollBy(0);
    }

    private int viewTop() {
        return inset + getTitleHeight();
    }

    private int viewHeight() {
        return Math.max(0, panelHeight - viewTop() - footerHeight() - inset);
    }

    private int footerHeight() {
        return footer == null ? 0 : FontManager.getFontHeight(3) + 4;
    }

    private int rowY(int index) {
        int y = marginY;
        for (int i = 0; i < index; i++) {
            y += ((MenuItem) rows.elementAt(i)).getRowHeight();
        }
        return y;
    }

    private void scrollBy(int dy) {
        scroll = Math.max(0, Math.min(scroll + dy, contentHeight - viewHeight()));
    }

    private void select(int index) {
        if (selected >= 0 && selected < rows.size()) {
            ((MenuItem) rows.elementAt(selected)).setSelected(false);
        }
        selected = index;
        if (index < 0) {
            return;
        }
        MenuItem row = (MenuItem) rows.elementAt(index);
        row.setSelected(true);
        int y = rowY(index);
        if (y < scroll) {
            scroll = y - marginY;
        } else if (y + row.getRowHeight() > scroll + viewHeight()) {
            scroll = y + row.getRowHeight() + marginY - viewHeight();
        }
        scrollBy(0);
    }

    /** Moves the selection by step rows that can be chosen, wrapping round. */
    private void move(int step) {
        int n = rows.size();
        for (int k = 1, i = selected; k <= n; k++) {
            i = (i + step + n) % n;
            if (((MenuItem) rows.elementAt(i)).getKey() != null) {
                select(i);
                return;
            }
        }
    }

    private MenuItem selectedRow() {
        return selected < 0 || selected >= rows.size() ? null : (MenuItem) rows.elementAt(selected);
    }

    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < rows.size()) {
            select(index);
        }
    }

    public final String getSelectedKey() {
        MenuItem row = selectedRow();
        return row == null ? null : row.getKey();
    }

    public final String getSelectedValue() {
        MenuItem row = selectedRow();
        return row == null ? null : row.getTag();
    }

    public final String getSelectedText() {
        MenuItem row = selectedRow();
        return row == null ? null : row.getContent();
    }

    /** The selected row's key as a number (its id), -1 when it is none. */
    public final int getSelectedId() {
        try {
            return Integer.parseInt(getSelectedKey());
        } catch (Exception e) {
            return -1;
        }
    }

    public final Callback getSelectedCallback() {
        MenuItem row = selectedRow();
        return row == null ? null : (Callback) row.getListener();
    }

    public final int getCount() {
        return rows.size();
    }

    /** True while there are no rows. */
    public final boolean isEmpty() {
        return rows.isEmpty();
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setFooter(String footer) {
        this.footer = footer;
        layout();
    }

    /** The largest panel size. */
    public final void setSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    /** Key of the row build() selects. */
    public final void setDefaultValue(String key) {
        defaultKey = key;
    }

    /** A screen that is not dismissable does not return to its parent when it is left. */
    public final void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    /** A screen that is not modal is drawn over its parent. */
    public final void setModal(boolean modal) {
        this.modal = modal;
    }

    public final boolean canEnter() {
        return dismissable;
    }

    /** A marker for the screen's present use, e.g. "browser". */
    public final void setPending(Object pending) {
        this.pending = pending;
    }

    public final boolean hasFlag(String flag) {
        return flag.equals(pending);
    }

    public final boolean isAccepted() {
        return confirmed;
    }

    public final boolean isClosed() {
        return cancelled;
    }

    public void show() {
        layout();
        super.show();
    }

    public int handleKey() {
        if (super.handleKey() == -1) {
            return 0;
        }
        confirmed = cancelled = false;
        if (keyResult == 2) {
            keyResult = 0;
            cancelled = true;
            return 1;
        }
        if (handler.isUp() || handler.isDown()) {
            move(handler.isUp() ? -1 : 1);
            return 5;
        }
        if (handler.isLeft() || handler.isRight()) {
            scrollBy(handler.isLeft() ? -viewHeight() : viewHeight());
            return 5;
        }
        if (handler.isFire()) {
            confirmed = selectedRow() != null;
            return confirmed ? 1 : 0;
        }
        if (handler.isBack()) {
            cancelled = true;
            return 1;
        }
        return 0;
    }

    /** A tap selects a row, a tap on the selected row (or the close box) gives 1. */
    public int keyAt(int x, int y) {
        int hit = super.keyAt(x, y);
        dragY = y;
        if (hit == 2) {
            keyResult = 2;
            return 1;
        }
        int ry = y - top - viewTop() + scroll;
        if (hit == -1 || y < top + viewTop() || ry >= contentHeight) {
            return 0;
        }
        for (int i = 0; i < rows.size(); i++) {
            MenuItem row = (MenuItem) rows.elementAt(i);
            int r = rowY(i);
            if (ry >= r && ry < r + row.getRowHeight() && row.getKey() != null) {
                if (i == selected) {
                    return 1;
                }
                select(i);
                return 0;
            }
        }
        return 0;
    }

    public final void handleDrag(int x, int y) {
        scrollBy(dragY - y);
        dragY = y;
    }

    public int paint(Graphics g) {
        if (!modal && getParent() != null) {
            getParent().paint(g);
        }
        int result = super.paint(g);
        if (result == -1) {
            return -1;
        }
        int x = left + inset;
        int y0 = top + viewTop();
        int w = panelWidth - 2 * inset;
        int h = viewHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y0, w, h);
        for (int i = 0; i < rows.size(); i++) {
            MenuItem row = (MenuItem) rows.elementAt(i);
            int y = y0 + rowY(i) - scroll;
            if (y + row.getRowHeight() < y0 || y > y0 + h) {
                continue;
            }
            if (i == selected) {
                ViewBounds.drawBar(g, x + 1, y, w - 6, row.getRowHeight(), Resources2.selectColor);
            }
            row.paint(g, x + marginX, y);
        }
        g.setClip(cx, cy, cw, ch);
        if (contentHeight > h && h > 0) {
            ViewBounds.drawTrack(g, x + w - 4, y0, 4, h, Resources2.TRACK_COLOR);
            ViewBounds.drawBar(g, x + w - 4, y0 + scroll * h / contentHeight, 4, h * h / contentHeight, Resources2.accentColor);
        }
        if (footer != null) {
            FontManager.drawText(g, footer, left + panelWidth / 2, y0 + h + footerHeight() / 2, 1 | 2, 3);
        }
        return result;
    }
}
