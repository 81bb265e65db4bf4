package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import galaxy.Display;
import galaxy.Strings;

/**
 * The text box for every prompt. Its commands are answered on the game thread: update() (each
 * frame) calls listener.handleCommand(text, kind, mode), kind 1 OK, 3 back, 2 edit on the canvas.
 * While a text copied from the message-info form is kept, the box offers to insert it at the caret.
 */
public final class Form extends TextBox implements CommandListener {

    private final Displayable returnScreen;
    private final Command ok;
    private final Command edit;
    private final Command insert;
    private ScreenListener listener;
    private int mode;
    private volatile int kind = -1;

    public Form(Displayable returnScreen) {
        super("", "", 200, TextField.ANY);
        this.returnScreen = returnScreen;
        addCommand(ok = new Command(Strings.get(Strings.OK), Command.OK, 1));
        addCommand(new Command(Strings.get(Strings.BACK), Command.BACK, 2));
        addCommand(edit = new Command(Strings.get(Strings.EDIT), Command.SCREEN, 3));
        insert = new Command(Strings.get(Strings.CHAT_INSERT), Command.SCREEN, 4);
        if (Display.pendingChatText.length() > 0) {
            addCommand(insert);
        }
        setCommandListener(this);
    }

    public final void setup(String title, String text, int maxSize, int constraints) {
        setTitle(title);
        setString("");
        setConstraints(constraints);
        setMaxSize(maxSize);
        setInput(text);
    }

    /** A TextBox wraps its lines anyway. */
    public final void setMultiline(boolean multiline) {
    }

    /** Sets the text, cut to the box's size; text the constraints refuse leaves the box empty. */
    public final void setInput(String text) {
        if (text == null) {
            text = "";
        }
        if (text.length() > getMaxSize()) {
            text = text.substring(0, getMaxSize());
        }
        try {
            setString(text);
        } catch (IllegalArgumentException e) {
            setString("");
        }
    }

    public final void show(ScreenListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
        show();
    }

    public final void show() {
        Display.setCurrentDisplay(this);
    }

    /** The screen the box returns to when it closes. */
    public final Displayable getReturnScreen() {
        return returnScreen;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == insert) {
            insert(Display.pendingChatText, getCaretPosition());
            return;
        }
        kind = command == ok ? 1 : command == edit ? 2 : 3;
    }

    /** Hands a pending command to the listener. */
    public final void update() {
        int k = kind;
        kind = -1;
        if (k >= 0 && listener != null) {
            listener.handleCommand(getString(), k, mode);
        }
    }
}
