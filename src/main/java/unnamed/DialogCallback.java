package unnamed;

/** Told the keypad dialog's input when the dialog closes. */
public interface DialogCallback {

    void onResult(String input);
}
