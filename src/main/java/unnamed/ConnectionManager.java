/*
 * Runs a page layer over the chat: the UI thread posts a URL with request, and one background
 * loader thread fetches it and builds an HtmlPage. The loader hands the result back through fields
 * guarded by this object's lock. checkState, polled each frame, takes that result and shows a
 * page, a browser form or an error dialog. Each request bumps seq, so results from a cancelled or
 * replaced request are dropped. Keys and touches go first to the topmost dialog, then to the page,
 * and clicked nodes are turned into actions by follow and run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import galaxy.Display;
import galaxy.Strings;

/**
 * The in-app page layer (Display.connection): loads http pages on its own thread, shows them
 * over the chat through HtmlPage with its own soft-key bar and message dialogs, and acts on what
 * the user picks. Page requests go to the host in the descriptor's PortalHost when it is set.
 * Link actions: go (href), submit (href + form fields), back, close, reload, reg (saves the
 * registration "id password name" in param), register (the chat server makes the account:
 * Display.register), join (room in param), cmd (a line for the chat
 * server), sms, keypad (asks for digits, sends href&param=digits), form (href holds a browser form),
 * anchor (param).
 */
public final class ConnectionManager extends Viewport implements Runnable, DialogCallback, CommandListener {

    /**
     * Shared by all instances; handleTouch ignores the pointer while this is false.
     */
    private static boolean touch;

    private final Display host;
    private final KeyCodes keys;
    private final PointerTracker pointer;
    private final Theme softKeys;
    private HtmlPage page;
    /**
     * Holds the URLs of pages installed so far; back pops it when backEnabled is set.
     */
    private final Vector history = new Vector();
    private final Vector dialogs = new Vector();
    /**
     * Image cache keyed by the resolved URL; only images loaded with store set are kept.
     */
    private final Hashtable images = new Hashtable();
    private Screen2 returnScreen;
    private boolean active;
    private boolean open;
    private boolean menuReturn;
    private boolean backEnabled;
    /**
     * Makes the next load fetch even if the URL matches the page on screen; load clears it.
     */
    private boolean reload;
    /**
     * Hides the loading note in paintOverlay for background loads such as refreshes.
     */
    private boolean quiet;
    private boolean running = true;
    private int timeout = 30000;
    private long started;
    private long lastInput;
    private Thread thread;
    private String lastUrl;
    private String anchor;
    /** Link waiting for its confirm dialog, and the one confirmed. */
    private Link pending;
    private Link confirmed;
    private String keypadHref;
    private String keypadName;
    private InputField editing;
    private int lastX;
    private int lastY;
    private boolean dragged;
    private boolean hit;
    // the loader's request (kind 0 page, 1 browser form), numbered so a cancelled one is dropped
    private boolean busy;
    private String request;
    private int kind;
    private int seq;
    /**
     * Set by the loader only when its result still matches seq; checkState clears it when it takes
     * the result.
     */
    private boolean done;
    private HtmlPage loaded;
    private String text;
    private String failure;
    /**
     * Holds the open connection so cancel, on the UI thread, can close it and unblock a read in
     * progress.
     */
    private HttpConnection conn;

    public ConnectionManager(Display host, KeyCodes keys, PointerTracker pointer) {
        this.host = host;
        this.keys = keys;
        this.pointer = pointer;
        softKeys = new Theme(Display.screenWidth, Display.screenHeight, true);
        // The soft-key bar becomes this viewport's bottom bar. barHeight is the page title strip:
        // font 1 plus 4 px.
        bottomBar = softKeys;
        barHeight = getFont(1).getHeight() + 4;
    }

    public static void setTouchEnabled(boolean on) {
        touch = on;
    }

    public final void setSize(int w, int h) {
        width = w;
        // The page area leaves out the soft-key bar at the bottom.
        height = h - softKeys.getHeight();
        softKeys.resize(w, h);
    }

    public final void resize(int w, int h) {
        setSize(w, h);
        if (page != null) {
            // The page starts below the title strip and gets the remaining height.
            page.resize(top + barHeight, height - barHeight);
            relayout();
        }
    }

    /** Seconds (or milliseconds from 1000 up) a request may take. */
    public final void setTimeout(int t) {
        if (t > 0) {
            // For example, 30 becomes 30000 ms, while 1500 stays 1500 ms. Zero and negative values
            // leave the current timeout unchanged.
            timeout = t < 1000 ? t * 1000 : t;
        }
    }

    /** On a first run nothing kept is trusted: the first page is fetched anew. */
    public final void setFirstRun(boolean firstRun) {
        reload = firstRun;
    }

    public final boolean isActive() {
        return active;
    }

    /** A page fills the screen (its bar, not the dialogs' labels, is shown). */
    public final boolean isCovered() {
        return active && page != null;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final boolean isOpen() {
        return open;
    }

    public final void open() {
        open = true;
    }

    public final void setEnabled(boolean on) {
        open = on;
    }

    public final void setActive(boolean on) {
        active = on;
        lastInput = System.currentTimeMillis();
        labels();
    }

    /** Shows the kept page again (when the layer is open). */
    public final void reset() {
        // Reactivates only if the layer is open and a page is kept; otherwise the layer is
        // deactivated.
        setActive(open && page != null);
    }

    public final void refresh() {
        dirty = true;
        labels();
    }

    /** Drops the dialogs and the link waiting on one. */
    public final void clear() {
        dialogs.removeAllElements();
        pending = null;
        labels();
    }

    public final void clearPending() {
        pending = null;
        labels();
    }

    public final DialogScreen peek() {
        return dialogs.isEmpty() ? null : (DialogScreen) dialogs.lastElement();
    }

    public final Theme getSoftKeys() {
        return softKeys;
    }

    /** The soft key of the bar under the pointer, or -1. */
    public final int pickSoftKey() {
        return softKeys.pick(pointer.getX(), pointer.getY());
    }

    private Theme bar() {
        // While inactive, labels and modes go to the active chat view's bar instead of the layer's
        // own.
        return active ? softKeys : Display.getActiveView();
    }

    public final void setMode(int mode) {
        bar().setMode(mode);
    }

    public final void setLabels(String left, String right) {
        bar().setLabels(left, right);
    }

    public final void clearPressed() {
        softKeys.clearPressed();
        HtmlPage.releasePressedLink();
    }

    public final long getIdleMillis() {
        return System.currentTimeMillis() - lastInput;
    }

    public final String getLastUrl() {
        return lastUrl;
    }

    public final void forceReload() {
        reload = true;
    }

    public final void setReturnScreen(Screen2 screen) {
        returnScreen = screen;
    }

    /** Leaving the layer goes back to the main menu (not to the event list). */
    public final void setMenuReturn(boolean on) {
        menuReturn = on;
    }

    /** Back walks the pages seen before leaving the layer. */
    public final void setBackEnabled(boolean on) {
        backEnabled = on;
    }

    /**
     * The URL a request for url goes to: resolved against base (or the last page), #name# values
     * of base filled in, and host:port replaced by the descriptor's PortalHost when set.
     */
    public final String buildRequestUrl(String url, HtmlPage base) {
        // Resolution uses the page's own URL when one is given, else the last page requested.
        String from = base != null ? base.getUrl() : lastUrl;
        if (base != null) {
            url = base.substituteVars(url);
        }
        if (url.indexOf("://") < 0 && from != null) {
            int q = from.indexOf('?');
            String path = q < 0 ? from : from.substring(0, q);
            // This is the first slash after the host, or -1 when the base has no path.
            int root = path.indexOf('/', path.indexOf("://") + 3);
            if (url.startsWith("/")) {
                url = (root < 0 ? path : path.substring(0, root)) + url;
            } else if (url.startsWith("?")) {
                url = path + url;
            } else {
                url = path.substring(0, path.lastIndexOf('/') + 1) + url;
            }
        }
        String portal = Display.getConfig("PortalHost");
        // Only plain http URLs are redirected. The host and port are swapped for the configured
        // one, and the path and query are kept, or "/" is used when there is none.
        if (portal != null && portal.length() > 0 && url.startsWith("http://")) {
            int e = url.indexOf('/', 7);
            url = "http://" + portal + (e < 0 ? "/" : url.substring(e));
        }
        return url;
    }

    /** Shows url; the page on screen stays when it is that page already (unless forceReload). */
    public final void load(String url) {
        String u = buildRequestUrl(url, page);
        // The URL is compared after resolution, so a relative link to the current page just
        // reactivates the layer.
        if (!reload && page != null && u.equals(page.getUrl())) {
            setActive(true);
            return;
        }
        reload = false;
        request(u, 0);
    }

    /** A page of a browser form or options list, with its two parameters. */
    public final void openBrowser(String url, String a, String b) {
        open();
        setActive(true);
        // a and b are appended as query pairs; a null one adds nothing.
        load(query(query(url, a), b));
    }

    /** As openBrowser, then scrolls to the anchor target; command is sent along as cmd. */
    public final void openBrowserPage(String url, String a, String b, String target, String command) {
        anchor = target;
        openBrowser(command == null ? url : query(url, "cmd=" + UrlUtil.encode(command)), a, b);
    }

    /** Fetches the page on screen again. */
    public final void reloadPage() {
        if (lastUrl != null) {
            reload = true;
            load(lastUrl);
        }
    }

    /** A command from an options list or a dialog: an action with its argument. */
    public final void sendRequest(String command, String[] args) {
        String arg = args != null && args.length > 0 ? args[0] : null;
        run(command, arg, arg, null);
    }

    public final void cancel() {
        synchronized (this) {
            // Bumping seq makes the loader discard whatever it is fetching. The connection is
            // closed outside the lock so a blocked read ends.
            seq++;
            busy = quiet = false;
            request = null;
        }
        HttpConnection c = conn;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        if (page == null) {
            // With no page to fall back on, the layer stops being shown.
            active = false;
        }
    }

    /** Leaves the layer: back to the screen it was opened from. */
    public final void close() {
        cancel();
        if (page != null) {
            page.stopRefresh();
            page.clearClickables();
        }
        page = null;
        active = open = menuReturn = backEnabled = false;
        history.removeAllElements();
        dialogs.removeAllElements();
        // The layer is fully reset, so a later open starts with empty history and no page.
        Display.dispatchEvent(returnScreen);
    }

    public final void shutdown() {
        running = false;
        cancel();
        synchronized (this) {
            // Wakes the loader if it is waiting, so it sees running is false and leaves its loop.
            notify();
        }
    }

    /**
     * A newer request overwrites one the loader has not yet taken. Only page requests (kind 0)
     * become lastUrl, so browser forms do not affect history or relative resolution.
     */
    private synchronized void request(String url, int k) {
        seq++;
        request = url;
        kind = k;
        if (k == 0) {
            lastUrl = url;
        }
        busy = true;
        done = false;
        started = System.currentTimeMillis();
        // The loader thread is started once, on the first request, and then reused.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        notify();
    }

    public final void run() {
        while (running) {
            String u;
            int s;
            int k;
            synchronized (this) {
                while (request == null && running) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                u = request;
                s = seq;
                k = kind;
                // The request is cleared under the lock so the same URL is not fetched twice. The
                // slow fetch then runs without holding the lock.
                request = null;
            }
            if (u == null) {
                continue;
            }
            HtmlPage p = null;
            String t = null;
            String err = null;
            try {
                t = new String(fetch(u), "UTF-8");
                if (k == 0) {
                    p = new HtmlPage(this);
                    p.load(t, u);
                    HtmlTag[] tags = galaxy.HtmlParser.parse(t);
                    // The page title is the title attribute of the first parsed tag.
                    p.setTitle(tags.length > 0 ? tags[0].getAttr("title") : null);
                }
            } catch (Throwable e) {
                // Any failure, including a parse error, becomes a message for the error dialog.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            synchronized (this) {
                // A result is kept only if no cancel or newer request came in while fetching.
                if (s == seq) {
                    loaded = p;
                    text = t;
                    failure = err;
                    done = true;
                }
            }
        }
    }

    private byte[] fetch(String url) throws IOException {
        // The third argument asks the connection for timeout exceptions. Any status other than 200
        // is raised as an IOException carrying the code and message.
        HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ, true);
        conn = c;
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn = null;
            c.close();
        }
    }

    /** Images come from the page's host; store keeps them for later pages. */
    final Image loadImage(String src, boolean store) {
        String u = buildRequestUrl(src, null);
        Image img = (Image) images.get(u);
        if (img == null) {
            try {
                byte[] b = fetch(u);
                img = Image.createImage(b, 0, b.length);
            } catch (Exception e) {
                return null;
            }
            if (store) {
                images.put(u, img);
            }
        }
        return img;
    }

    /** Per frame while active: takes what the loader brought, or gives up after the timeout. */
    public final void checkState(boolean take) {
        // The timeout is checked even when take is false. An expired request is cancelled, and the
        // error is shown only while the layer is active.
        if (busy && System.currentTimeMillis() - started > timeout) {
            cancel();
            if (active) {
                message(null, Strings.get(Strings.CONNECT_FAILED));
            }
            return;
        }
        HtmlPage p;
        String t;
        String err;
        synchronized (this) {
            // With take false, a finished result is left in place for a later frame.
            if (!take || !done) {
                return;
            }
            done = busy = quiet = false;
            p = loaded;
            t = text;
            err = failure;
            loaded = null;
            text = failure = null;
        }
        if (err != null) {
            message(Strings.get(Strings.CONNECT_FAILED), err);
        } else if (p == null) {
            // No page means a browser form request (kind 1), so the raw text is the form markup.
            host.showForm(t, 0, 5, true, true, false);
        } else {
            install(p);
        }
    }

    private void install(HtmlPage p) {
        // The old page's refresh timer and clickables are released before it is replaced.
        if (page != null) {
            page.stopRefresh();
            page.clearClickables();
        }
        page = p;
        dialogs.removeAllElements();
        // The URL is not pushed when it equals the top entry. This way a reload, or back
        // requesting the previous page, does not grow the history.
        if (history.isEmpty() || !lastUrl.equals(history.lastElement())) {
            history.addElement(lastUrl);
        }
        p.startRefresh();
        // The anchor set by openBrowserPage is used once, on the first page installed after it.
        if (anchor != null) {
            p.scrollToAnchor(anchor);
            anchor = null;
        }
        setActive(true);
        String[][] boxes = p.getMessageBoxes();
        // Message boxes in the page are pushed as dialogs after activation, so they appear on top
        // of the page.
        for (int i = 0; boxes != null && i < boxes.length; i++) {
            message(boxes[i][0], boxes[i][1]);
        }
    }

    /** Per frame while active: animations, refresh timers, scroll boxes, the dialog. */
    public final void tickIfDue() {
        if (page != null && page.tick()) {
            dirty = true;
        }
        if (peek() != null) {
            peek().update();
        }
    }

    private void message(String title, String body) {
        push(ScreenManager2.buildDialog(title, body, 2, softKeys));
    }

    private void push(DialogScreen d) {
        d.refresh();
        dialogs.addElement(d);
        labels();
    }

    private void labels() {
        DialogScreen d = peek();
        if (d == null) {
            softKeys.setMode(page == null ? 5 : 2);
        } else if (d.getState() == 4 && pending != null) {
            softKeys.setLabels(pending.yes != null ? pending.yes : Strings.get(Strings.YES),
                    pending.no != null ? pending.no : Strings.get(Strings.NO));
        } else {
            softKeys.setLabels(Strings.get(Strings.OK), null);
        }
    }

    /** Keys while the layer is shown: 0 none, 1 taken, 2 taken and the view changed. */
    public final int handleKeys() {
        int k = keys.getKey();
        if (k == 0) {
            return 0;
        }
        lastInput = System.currentTimeMillis();
        DialogScreen d = peek();
        if (d != null) {
            // A result of zero or less means the dialog stays open and the key is used up.
            if (d.handleInput() <= 0) {
                return 1;
            }
            dialogs.removeElement(d);
            Link l = pending;
            pending = null;
            labels();
            keys.flush();
            // A confirmed link is recorded in confirmed, so that follow skips the confirm dialog
            // on this second pass.
            if (d.getState() == 4 && l != null && d.getMode() >= 2) {
                confirmed = l;
                follow(l);
            } else if (page == null && !busy && dialogs.isEmpty()) {
                hide();
            }
            return 2;
        }
        if ((k & (KeyCodes.RIGHT_SOFT | KeyCodes.CLEAR)) != 0) {
            keys.flush();
            back();
            return 2;
        }
        if (page == null) {
            return 1;
        }
        int step = getFont(0).getHeight();
        // dirty is cleared so the return value can report whether the page action marked the view
        // as changed.
        dirty = false;
        if (keys.isFire()) {
            keys.flush();
            page.activateFocused(false);
        } else if (keys.isUp()) {
            page.findPrevious(step);
        } else if (keys.isDown()) {
            page.findNext(step);
        } else if (keys.isLeft() || keys.isRight()) {
            page.scrollBy(keys.isLeft() ? -step : step, 0);
        } else if ((k & 2) != 0) {
            page.scrollHome();
        } else if ((k & 128) != 0) {
            page.scrollEnd();
        } else if ((k & 8) != 0) {
            page.pageUp();
        } else if ((k & 512) != 0) {
            page.pageDown();
        } else {
            return 0;
        }
        return dirty ? 2 : 1;
    }

    /** Touch on the page: a drag scrolls, a tap focuses and follows what it hits. */
    public final void handleTouch() {
        if (touch && page != null && pointer.isPressed()) {
            int x = pointer.getX();
            int y = pointer.getY();
            lastInput = System.currentTimeMillis();
            if (pointer.wasPressed()) {
                lastX = x;
                lastY = y;
                dragged = false;
                // A press counts as a hit if it lands on something clickable or the focus state is
                // 1. The tap later follows it only if no drag happened in between.
                hit = page.clickAt(x, y) || focusState == 1;
            } else if (pointer.isDragging(false) && (x != lastX || y != lastY)) {
                // The page scrolls by the pointer's movement since the last event; a drag also
                // releases any pressed link.
                page.dragBy(lastX - x, lastY - y, false);
                HtmlPage.releasePressedLink();
                lastX = x;
                lastY = y;
                dragged = true;
            }
            if (pointer.isTapped()) {
                HtmlPage.releasePressedLink();
                if (!dragged && hit) {
                    page.activateFocused(true);
                }
            }
        }
        // Pointer events are consumed every frame, even when touch is off or no page is shown.
        pointer.consume();
    }

    private void back() {
        if (busy) {
            // While a page is shown, back during a load only cancels that load and stays on the
            // page.
            cancel();
            if (page != null) {
                return;
            }
        }
        if (backEnabled && history.size() > 1) {
            // The current page's entry is popped and the previous one is requested again. install
            // then skips re-adding it because it matches the new top.
            history.removeElementAt(history.size() - 1);
            request((String) history.lastElement(), 0);
        } else {
            hide();
        }
    }

    /** Out of sight: from the main menu the layer closes, in the chat it waits in the event list. */
    private void hide() {
        active = false;
        if (menuReturn || page == null) {
            close();
        } else {
            Display.hidePage();
        }
    }

    private void relayout() {
        if (page != null && page.getElementCount() > 0) {
            // The first element's parent is laid out again at the current content width, keeping
            // its position.
            LayoutNode root = page.getElement(0).parent;
            root.setWidth(getContentWidth());
            root.layout(root.rect.getX(), root.rect.getY(), 0);
            page.relayout();
        }
    }

    final void follow(LayoutNode n) {
        lastInput = System.currentTimeMillis();
        if (n instanceof InputField) {
            edit((InputField) n);
        } else if (n instanceof Section) {
            relayout();
        } else if (n instanceof Refresher) {
            // A refresh always fetches again and runs without the loading note.
            reload = true;
            quiet = true;
            load(((Refresher) n).url);
        } else if (n instanceof ScrollBox && ((ScrollBox) n).action != null) {
            run(((ScrollBox) n).action, null, null, null);
        } else if (!(n instanceof Link)) {
            // a clickable table or scroll box: its first link
            Vector v = new Vector();
            n.collect(v);
            // Searching starts at index 1 and picks the first Link that is not disabled.
            for (int i = 1; i < v.size(); i++) {
                if (v.elementAt(i) instanceof Link && !Link.isDisabled((LayoutNode) v.elementAt(i))) {
                    ((Link) v.elementAt(i)).activate();
                    return;
                }
            }
        } else {
            Link l = (Link) n;
            // The first activation of a confirm link only opens the dialog. The link is parked in
            // pending until handleKeys confirms it.
            if (l.confirm != null && l != confirmed) {
                pending = l;
                push(ScreenManager2.buildDialog(null, l.confirm, 4, softKeys));
                return;
            }
            confirmed = null;
            if (l.hint != null) {
                message(null, l.hint);
            } else if (l.list != null) {
                options(l);
            } else {
                quiet = "0".equals(l.waitType);
                // The argument is cmd if set, otherwise param when there is no code. With a code,
                // it is phone, code and extra joined by spaces: phone "555" and code "AB" give
                // "555 AB".
                String arg = l.cmd != null ? l.cmd : l.code == null ? l.param
                        : (l.phone != null ? l.phone + " " : "") + l.code + (l.smsExtra != null ? " " + l.smsExtra : "");
                run(l.action == null ? "go" : l.action, l.href, arg, l);
            }
        }
    }

    private void run(String action, String href, String arg, Link l) {
        if (action.equals("go") || action.equals("submit")) {
            if (href != null) {
                // submit appends the page's named field values to href; go loads href as it is.
                load(action.equals("go") ? href : query(href, formQuery()));
            }
        } else if (action.equals("back")) {
            back();
        } else if (action.equals("close")) {
            hide();
        } else if (action.equals("reload")) {
            reloadPage();
        } else if (action.equals("reg") && arg != null) {
            host.saveRegistration(arg);
            if (href != null) {
                load(href);
            }
        } else if (action.equals("register")) {
            host.register();
            hide();
        } else if (action.equals("join")) {
            host.joinChannel(arg);
            hide();
        } else if (action.equals("cmd") && arg != null) {
            host.queueLine(arg);
        } else if (action.equals("sms") && arg != null) {
            host.sendSms(arg);
        } else if (action.equals("keypad") && href != null) {
            keypadHref = href;
            keypadName = arg != null ? arg : "code";
            // The dialog reports back through onResult, which reuses keypadHref and keypadName.
            Display.showDialog(l != null ? l.text : null, null, null, this);
        } else if (action.equals("form") && href != null) {
            // A form request is kind 1, so checkState passes its text to showForm instead of
            // installing a page.
            request(buildRequestUrl(href, page), 1);
        } else if (action.equals("anchor") && arg != null && page != null) {
            page.scrollToAnchor(arg);
        }
    }

    /** The keypad's digits go to the page that asked for them. */
    public final void onResult(String input) {
        if (input != null && input.length() > 0 && keypadHref != null) {
            // For example, with keypadName "code" and input "42", the pair code=42 is added to the
            // stored href.
            load(query(keypadHref, keypadName + "=" + UrlUtil.encode(input)));
        }
    }

    /** A list "label[=value]|..." offered as options; each key is "listAction value". */
    private void options(Link l) {
        Vector keyList = new Vector();
        Vector labelList = new Vector();
        String s = l.list;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '|') {
                String item = s.substring(start, i);
                int eq = item.indexOf('=');
                labelList.addElement(eq < 0 ? item : item.substring(0, eq));
                // "Red=r|Blue" gives labels Red and Blue with keys "go r" and "go Blue". An item
                // without '=' uses its whole text as the value, and a trailing '|' adds an empty
                // item.
                keyList.addElement((l.listAction == null ? "go" : l.listAction) + " " + item.substring(eq + 1));
                start = i + 1;
            }
        }
        String[] k = new String[keyList.size()];
        String[] labels = new String[k.length];
        keyList.copyInto(k);
        labelList.copyInto(labels);
        // Display.showOptions hands each pair to FormScreen.addItem(label, key): labels go first
        host.showOptions(l.listTitle, labels, k, null);
    }

    /** "&name=value" for every named field of the page. */
    private String formQuery() {
        StringBuffer q = new StringBuffer();
        Vector v = new Vector();
        for (int i = 0; page != null && i < page.getElementCount(); i++) {
            page.getElement(i).collect(v);
        }
        for (int i = 0; i < v.size(); i++) {
            LayoutNode n = (LayoutNode) v.elementAt(i);
            String value = n.getValue();
            // Nodes without a name, and nodes whose value is null such as an unchecked CheckBox,
            // are left out.
            if (n.name != null && value != null) {
                q.append('&').append(UrlUtil.encode(n.name)).append('=').append(UrlUtil.encode(value));
            }
        }
        // The leading '&' is dropped. null is returned when there are no fields, so query adds
        // nothing.
        return q.length() == 0 ? null : q.toString().substring(1);
    }

    /** url with "name=value" pairs added to its query. */
    private static String query(String url, String pairs) {
        // For example, query on "p" with "a=1" gives "p?a=1", and query on "p?x" with "a=1" gives
        // "p?x&a=1".
        return pairs == null ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + pairs;
    }

    private void edit(InputField f) {
        editing = f;
        // The maximum length is at least 1, because TextBox rejects a size of 0.
        TextBox box = new TextBox(f.title, null, Math.max(1, f.maxLength), f.constraints);
        try {
            // A value that does not fit the length or constraints is refused, and the box then
            // starts empty.
            box.setString(f.value);
        } catch (IllegalArgumentException e) {
        }
        box.addCommand(new Command(Strings.get(Strings.OK), Command.OK, 1));
        box.addCommand(new Command(Strings.get(Strings.BACK), Command.BACK, 2));
        box.setCommandListener(this);
        Display.setCurrentDisplay(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK && editing != null) {
            editing.setText(((TextBox) d).getString());
        }
        // Any command ends the edit, and control returns to the regular display; only OK writes
        // the text back.
        editing = null;
        Display.setCurrentDisplay(null);
    }

    /** The page and its scroll bars under a title bar; returns the height covered (0: none). */
    public final int paintScreen(Graphics g) {
        if (page == null) {
            return 0;
        }
        Rect.fillRect(g, left, top, width, height, 0xFFFFFF);
        page.paintContent(g);
        // The clip is set after the content is drawn, so the scroll bars and title stay inside the
        // layer.
        g.setClip(left, top, width, height);
        page.paintScrollBars(g);
        Rect.fillRect(g, left, top, width, barHeight, Resources2.accentColor);
        String title = page.getTitle();
        g.setFont(getFont(1));
        g.setColor(0xFFFFFF);
        // With no title in the page, the URL of the last page requested is shown instead.
        g.drawString(title != null ? title : lastUrl, left + 3, top + 2, Graphics.TOP | Graphics.LEFT);
        return top + height;
    }

    /** Over everything: the wait note, the dialog, and with bar the soft keys. */
    public final void paintOverlay(Graphics g, boolean bar) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        if (busy && !quiet) {
            String s = Strings.get(Strings.LOADING) + "...";
            int w = getFont(0).stringWidth(s) + 12;
            int h = getFont(0).getHeight() + 8;
            int x = (Display.screenWidth - w) / 2;
            // The loading note is centred horizontally on the screen and vertically within the
            // page area.
            int y = (height - h) / 2;
            Rect.fillRect(g, x, y, w, h, Resources2.accentColor);
            g.setColor(0xFFFFFF);
            g.setFont(getFont(0));
            g.drawString(s, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        if (peek() != null) {
            peek().paint(g);
        }
        if (bar) {
            softKeys.paint(g);
        }
    }
}
