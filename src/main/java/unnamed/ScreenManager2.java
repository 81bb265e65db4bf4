/*
 * Drives navigation between Screen2 screens and DialogScreen dialogs. setScreen makes one object
 * current, attaches its parent and reports it to the host through handleEvent. showScreen and
 * closeAll take screens down and follow the parent chain back through resolveTarget. Dialogs are
 * sized by type in buildDialog and shown by openDialog, which remembers the newest one in
 * lastDialog for later result codes and resizing. showWait opens a type-3 dialog and records its
 * start time and timeout, and dismissProgress closes a current dialog in state 3. The host's
 * options page is shown, hidden and painted outside the parent chain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Static holder of the one current screen or dialog (a Screen2 or DialogScreen typed as Object) and of
 * the display host. Every method that uses host needs setHost first.
 */
public final class ScreenManager2 {

    /**
     * Holds a Screen2, a DialogScreen or null. Every dispatch below tests the type and ignores any
     * other object.
     */
    private static Object current;
    private static galaxy.Display host;
    /**
     * paintCurrent sets this whenever host.state is neither 3 nor 4, and only clearBackdrop clears
     * it, so once set it persists through states 3 and 4.
     */
    private static boolean backdrop;
    /**
     * Newest dialog made by openDialog or showFormDialog. showAlert, setDialogType and
     * refreshDialog act on it even after it has been closed.
     */
    private static DialogScreen lastDialog;
    /**
     * startTime and timeout describe the wait dialog opened by showWait. timeout is in
     * milliseconds and starts at 2000.
     */
    private static long startTime;
    private static long timeout;

    static {
        MultiME.classLoaded("ey");
        timeout = 2000L;
    }

    public static void clearBackdrop(boolean keepActive) {
        backdrop = false;
    }

    public static boolean hasBackdrop() {
        return backdrop;
    }

    public static void setHost(galaxy.Display display) {
        host = display;
    }

    /**
     * The screen that was current becomes the new screen's parent, so closing the new screen with
     * resetState returns there.
     */
    public static void switchTo(Object screen)
    {
        ScreenManager2.setScreen(screen, current);
    }

    /**
     * A Screen2 only accepts a Screen2 parent, so any other parent becomes null, while a
     * DialogScreen takes the parent object as it is. handleEvent is told of the new current object
     * in every case, null included.
     */
    public static void setScreen(Object screen, Object parent)
    {
        host.clearInputState();
        current = screen;
        if (screen != null) {
            if (screen instanceof Screen2) {
                Screen2 parentScreen = null;
                if (parent instanceof Screen2) {
                    parentScreen = (Screen2) parent;
                }
                ((Screen2) screen).setParent(parentScreen);
            } else if (screen instanceof DialogScreen) {
                ((DialogScreen) screen).setParent(parent);
            }
            if (screen instanceof Screen2) {
                // The main menu has the host's menu mode switched on before it is shown.
                if (screen == host.mainMenu) {
                    host.showMainMenu(true);
                }
                ((Screen2) screen).show();
            } else if (screen instanceof DialogScreen) {
                ((DialogScreen) screen).refresh();
            }
        }
        host.handleEvent(current);
    }

    /**
     * Splices newDialog into the chain just after the root of oldDialog without making it current.
     * Root A with parent S becomes A, then newDialog, then S, so closing A with resetState reaches
     * newDialog next.
     */
    public static void linkDialogs(DialogScreen oldDialog, DialogScreen newDialog)
    {
        if (oldDialog == null || newDialog == null) {
            return;
        }
        DialogScreen root = oldDialog.findRoot();
        if (root == null) {
            root = oldDialog;
        }
        newDialog.setParent(root.getParent());
        root.setParent(newDialog);
    }

    /**
     * Makes screen current with the parent it already has, so revisiting a screen leaves its chain
     * unchanged. The options page is shown and reported to the host without becoming current.
     */
    public static void navigateTo(Object screen)
    {
        host.leaveItemMode();
        if (screen == host.pageOptions) {
            host.pageOptions.show();
            host.handleEvent(screen);
            return;
        }
        Object parent = null;
        if (screen != null) {
            parent = ScreenManager2.resolveTarget(screen);
        }
        ScreenManager2.setScreen(screen, parent);
    }

    /**
     * A dialog with no parent falls back to its getNext. Types other than Screen2 and DialogScreen
     * give null.
     */
    private static Object resolveTarget(Object screen)
    {
        Object parent = null;
        if (screen instanceof Screen2) {
            parent = ((Screen2) screen).getParent();
        } else if (screen instanceof DialogScreen) {
            parent = ((DialogScreen) screen).getParent();
            if (parent == null) {
                parent = ((DialogScreen) screen).getNext();
            }
        }
        return parent;
    }

    /**
     * Per-frame hook that forwards to the current screen's handleInput or the current dialog's
     * update.
     */
    public static void refreshCurrent()
    {
        if (current != null) {
            Object screen;
            if ((screen = current) instanceof Screen2) {
                ((Screen2) screen).handleInput();
                return;
            }
            if (screen instanceof DialogScreen) {
                ((DialogScreen) screen).update();
            }
        }
    }

    /**
     * Closes screen through showScreen. A Screen2 whose canEnter returns false leaves nothing
     * current; any other screen, dialogs included, hands control to its parent. The connection is
     * cleared afterwards only for the options page.
     */
    public static void enterScreen(Object screen)
    {
        boolean freshEntry = true;
        if (screen instanceof Screen2) {
            freshEntry = ((Screen2) screen).canEnter();
        }
        ScreenManager2.showScreen(screen, freshEntry);
        if (screen == host.pageOptions) {
            galaxy.Display.connection.clear();
        }
    }

    /**
     * With resetState, the screen is hidden or reset and control passes to its parent through
     * navigateTo. Without it, nothing is current.
     */
    public static void showScreen(Object screen, boolean resetState)
    {
        host.clearInputState();
        if (screen == null) {
            return;
        }
        if (screen == host.pageOptions) {
            host.pageOptions.hide();
            host.handleEvent(screen);
            return;
        }
        if (screen instanceof Screen2) {
            ((Screen2) screen).hide();
        } else if (screen instanceof DialogScreen) {
            ((DialogScreen) screen).reset();
        }
        if (resetState) {
            Object parent = ScreenManager2.resolveTarget(screen);
            ScreenManager2.navigateTo(parent);
        } else {
            current = null;
            host.handleEvent(current);
        }
    }

    /**
     * Runs enterScreen on the current screen, which closes it as enterScreen describes.
     */
    public static void reshowCurrent()
    {
        if (current != null) {
            ScreenManager2.enterScreen(current);
        }
    }

    public static int handlePointer(Screen2 screen, int x, int y, int action)
    {
        if (screen == null) {
            return 0;
        }
        // The invert-Y setting flips the direction before the sign picks key 256 or key 4.
        if (galaxy.Settings.invertY) {
            action = -action;
        }
        // An action of 0 counts as not positive and injects key 4. The result is 1 for every
        // non-null screen, whether hit or not.
        if (screen.isEnabled() && screen.hitTest(x, y)) {
            if (action > 0) {
                host.injectKeyBits(256);
            } else {
                host.injectKeyBits(4);
            }
            return 1;
        }
        return 1;
    }

    /**
     * A visible options page is painted instead of the current screen. With the backdrop flag set,
     * the strip from the top of the screen down to the active view's y is filled first.
     */
    public static void paintCurrent(Graphics g)
    {
        Object display = current;
        if (host.pageOptions.isVisible()) {
            display = host.pageOptions;
        }
        if (display == null) {
            return;
        }
        if (host.state != 3 && host.state != 4) {
            backdrop = true;
        }
        if (backdrop) {
            Resources2.fillBackground(g, 0, 0, galaxy.Display.screenWidth, galaxy.Display.getActiveView().getY());
        }
        if (display instanceof Screen2) {
            ((Screen2) display).paint(g);
        } else if (display instanceof DialogScreen) {
            ((DialogScreen) display).paint(g);
        }
    }

    public static boolean hasCurrent()
    {
        return current != null;
    }

    public static boolean isEmpty()
    {
        return current == null;
    }

    public static Object getCurrent()
    {
        return current;
    }

    public static boolean isProgressShown()
    {
        if ((current instanceof DialogScreen) && ((DialogScreen) current).getState() == 3) {
            return true;
        }
        return false;
    }

    /**
     * A queued dialog in state 4 takes the status. Otherwise the current dialog does, and a queued
     * dialog in another state is used only when the current object is not a dialog.
     */
    public static void updateDialog(int mode, String message, String extra)
    {
        DialogScreen dialog = galaxy.Display.connection.peek();
        if ((dialog == null || dialog.getState() != 4) && (current instanceof DialogScreen)) {
            dialog = (DialogScreen) current;
        }
        if (dialog != null) {
            dialog.setStatus(mode, message, extra);
        }
    }

    public static DialogScreen createDialog(String text)
    {
        return ScreenManager2.openDialog(null, text, 2, current, true);
    }

    public static DialogScreen createDialogFor(String text, Object parent, boolean allowCancel)
    {
        return ScreenManager2.openDialog(null, text, 2, parent, allowCancel);
    }

    public static DialogScreen createDialogWith(String title, String body, Object parent)
    {
        return ScreenManager2.openDialog(title, body, 2, parent, true);
    }

    public static DialogScreen createDialogFlagged(String title, String body, Object parent, boolean allowCancel)
    {
        return ScreenManager2.openDialog(title, body, 2, parent, allowCancel);
    }

    private static DialogScreen openDialog(String title, String body, int type, Object parent, boolean allowCancel)
    {
        // While the current dialog has result code -102, no dialog opens and null is returned, so
        // callers must allow for null.
        if ((!ScreenManager2.isEmpty()) && (current instanceof DialogScreen) && (((DialogScreen) current).getResultCode() == -102)) {
            return null;
        }
        // When the parent given is the previous dialog, and a state-3 dialog was current and has
        // just been closed, the new dialog opens with no parent instead.
        if (parent == lastDialog && ScreenManager2.dismissProgress()) {
            parent = null;
        }
        lastDialog = ScreenManager2.buildDialog(title, body, type, null);
        // This replaces the keep-open value that buildDialog set for types 3 and 4.
        lastDialog.setKeepOpen(allowCancel);
        ScreenManager2.showOn(lastDialog, parent);
        return lastDialog;
    }

    private static void showOn(DialogScreen dialog, Object parent)
    {
        // A dialog parent means the new dialog is queued behind that chain through linkDialogs.
        // Any other parent makes it current at once.
        host.removeSelected(false);
        if (parent instanceof DialogScreen) {
            ScreenManager2.linkDialogs((DialogScreen) parent, dialog);
        } else {
            ScreenManager2.setScreen(dialog, parent);
        }
    }

    public static DialogScreen buildDialog(String title, String body, int type, Theme theme)
    {
        int width;
        int height;
        // Type 3 gets the wide pane size and every other type the normal one. refreshDialog
        // repeats this rule, keyed on the state instead.
        if (type != 3) {
            width = galaxy.Display.paneWidth;
            height = galaxy.Display.paneHeight;
        } else {
            width = galaxy.Display.widePaneWidth;
            height = galaxy.Display.widePaneHeight;
        }
        if (theme == null) {
            theme = galaxy.Display.softKeys;
        }
        DialogScreen dialog = new DialogScreen(width, height, host, galaxy.Display.keyCodes, galaxy.Display.pointerTracker, theme);
        dialog.centerVertically();
        dialog.setDisplay(title);
        dialog.setText(body);
        // The type becomes the state only while the state is still 0, so a state of 3 afterwards
        // marks a dialog built as type 3.
        if (dialog.getState() == 0) {
            dialog.setState(type);
        }
        if (type == 3) {
            dialog.setKeepOpen(false);
        }
        if (type == 4) {
            dialog.setKeepOpen(false);
        }
        dialog.updateLabels();
        dialog.layoutAll();
        return dialog;
    }

    /**
     * Opens an uncancellable type-3 dialog with the given text, or the loading text plus three
     * dots. Only a timeout of 0 selects the configured default; other values, negative ones
     * included, are stored as given. The start time is recorded even if openDialog returned null.
     */
    public static void showWait(String message, int timeoutMs)
    {
        if (message == null) {
            message = (new StringBuffer().append(galaxy.Strings.get(galaxy.Strings.LOADING))).append("...").toString();
        }
        ScreenManager2.openDialog(null, message, 3, null, false);
        startTime = System.currentTimeMillis();
        if (timeoutMs == 0) {
            timeoutMs = galaxy.Settings.getDefaultTimeout();
        }
        timeout = timeoutMs;
    }

    public static long getStartTime()
    {
        return startTime;
    }

    public static long getTimeout()
    {
        return timeout;
    }

    public static boolean isProgressDialog(Object screen)
    {
        if (screen == null || !(screen instanceof DialogScreen)) {
            return false;
        }
        return ((DialogScreen) screen).getState() == 3;
    }

    public static void showAlert(String text)
    {
        // The text goes in as the title and the OK label as the body. If openDialog declined,
        // lastDialog is still the earlier dialog and receives the result code.
        ScreenManager2.createDialogWith(text, galaxy.Strings.get(galaxy.Strings.OK), current);
        lastDialog.setResultCode(403);
    }

    /**
     * Builds a type-0 dialog and shows it over the current screen. Unlike openDialog, it skips the
     * -102 check and the progress dismissal.
     */
    public static void showFormDialog(String title, String question, String type, String headline, String message)
    {
        lastDialog = ScreenManager2.buildDialog(null, null, 0, null);
        lastDialog.showConfirm(title, question, type, headline, message, false);
        ScreenManager2.showOn(lastDialog, current);
    }

    /**
     * Code 0 shows nothing. Code 1046 always shows the generic unknown-error text; other codes use
     * the error's own text, or ErrorText.describe when that is null or blank. The body is an image
     * tag whose source is the code as a decimal string, with width and height both set to
     * ErrorText.getIconSize, followed by the message.
     */
    public static void showErrorCode(ErrorInfo errorInfo)
    {
        int errorCode = errorInfo.getCode();
        if (errorCode == 0) {
            return;
        }
        String message;
        String iconName;
        if (errorCode == 1046) {
            message = galaxy.Strings.get(galaxy.Strings.UNKNOWN_ERROR);
            iconName = "" + 1046;
        } else {
            message = errorInfo.getText();
            if (message == null || message.trim().length() == 0) {
                message = ErrorText.describe(errorCode);
            }
            iconName = "" + errorCode;
        }
        // When the version check holds, code 1035 carrying the unsupported text is replaced by the
        // alternative message.
        if (galaxy.Log.fnIsVersionOvi() && errorCode == 1035 && message.equals(galaxy.Strings.get(galaxy.Strings.OVI_UNSUPPORTED))) {
            message = galaxy.Strings.get(galaxy.Strings.OVI_MESSAGE);
        }
        String html = new StringBuffer("<img src=\"").append(iconName).append("\" w=\"").append(ErrorText.getIconSize()).append("\" h=\"").append(ErrorText.getIconSize()).append("\" /> ").append(message).toString();
        ScreenManager2.openDialog(galaxy.Strings.get(galaxy.Strings.ERROR_TITLE), html, 2, null, true);
    }

    /**
     * Builds one dialog for all errors. Each entry is a name line, the code icon and the message,
     * ended by a line break, with codes resolved as in showErrorCode and code-0 entries skipped.
     * An empty vector, or one holding only code 0, still opens a dialog with an empty body.
     */
    public static void showErrorList(Vector errors)
    {
        ErrorInfo errorInfo = null;
        String message = null;
        String iconName = null;
        String text = "";
        for (int i = 0; i < errors.size(); i++) {
            errorInfo = (ErrorInfo) errors.elementAt(i);
            int errorCode = errorInfo.getCode();
            if (errorCode == 0) {
                continue;
            }
            if (errorCode == 1046) {
                message = galaxy.Strings.get(galaxy.Strings.UNKNOWN_ERROR);
                iconName = "" + 1046;
            } else {
                message = errorInfo.getText();
                if (message == null || message.trim().length() == 0) {
                    message = ErrorText.describe(errorCode);
                }
                iconName = "" + errorCode;
            }
            if (galaxy.Log.fnIsVersionOvi() && errorCode == 1035 && message.equals(galaxy.Strings.get(galaxy.Strings.OVI_UNSUPPORTED))) {
                message = galaxy.Strings.get(galaxy.Strings.OVI_MESSAGE);
            }
            text = (new StringBuffer()).append(text).append("<p font=\"1\">").append(errorInfo.getName()).append(": </p>").append("<img src=\"").append(iconName).append("\" w=\"").append(ErrorText.getIconSize()).append("\" h=\"").append(ErrorText.getIconSize()).append("\" /> ").append(message).append("<br>").toString();
        }
        ScreenManager2.openDialog(galaxy.Strings.get(galaxy.Strings.ERROR_TITLE), text, 2, null, true);
    }

    /**
     * Closes the current dialog only when it is in state 3, leaving nothing current. A true result
     * tells openDialog that a wait dialog was removed.
     */
    public static boolean dismissProgress()
    {
        if (!isEmpty() && (current instanceof DialogScreen) && ((DialogScreen) current).getState() == 3) {
            ScreenManager2.showScreen(current, false);
            host.handleEvent(current);
            return true;
        }
        return false;
    }

    public static DialogScreen getLastDialog()
    {
        return lastDialog;
    }

    /**
     * Returns lastDialog, which is null before any dialog has been made.
     */
    public static DialogScreen setDialogType(int resultCode)
    {
        if (lastDialog != null) {
            lastDialog.setResultCode(resultCode);
        }
        return lastDialog;
    }

    public static void showDefaultWait()
    {
        ScreenManager2.showWait(null, -1);
    }

    /**
     * Resizes lastDialog to the pane sizes now in galaxy.Display, then sets its own text again so
     * it reflows at the new width before layout.
     */
    public static void refreshDialog()
    {
        DialogScreen dialog = lastDialog;
        if (dialog == null) {
            return;
        }
        int width;
        int height;
        if (dialog.getState() != 3) {
            width = galaxy.Display.paneWidth;
            height = galaxy.Display.paneHeight;
        } else {
            width = galaxy.Display.widePaneWidth;
            height = galaxy.Display.widePaneHeight;
        }
        dialog.setSize(width, height);
        dialog.centerVertically();
        dialog.setText(dialog.getText());
        dialog.layoutAll();
    }

    /** Closes the current screen or dialog with its parents, and the wait screen. */
    public static void closeAll()
    {
        Object screen = current;
        // a parent chain is short; the bound guards a screen that became its own parent
        for (int i = 0; screen != null && i < 16; i++) {
            if (screen instanceof Screen2) {
                ((Screen2) screen).hide();
            } else if (screen instanceof DialogScreen) {
                ((DialogScreen) screen).reset();
            }
            screen = ScreenManager2.resolveTarget(screen);
        }
        if (host.pageOptions != null) {
            host.pageOptions.hide();
        }
        current = null;
        host.handleEvent(null);
    }

    /** True on a touch screen. */
    public static boolean hasPointer()
    {
        return galaxy.Display.hasPointer;
    }

    /** Opens a page of an options list in the in-app browser. */
    public static void openBrowser(String url, String param1, String param2, String target, String command)
    {
        galaxy.Display.connection.openBrowserPage(url, param1, param2, target, command);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ey");
        timeout = 2000L;
    }

    /**
     * Unlike the static initializer, this leaves timeout at 0. staticClinitSuperClone puts 2000
     * back.
     */
    public static void staticSuperCleaningRoutine() {
        current = null;
        host = null;
        backdrop = false;
        lastDialog = null;
        startTime = 0;
        timeout = 0;
    }
}
