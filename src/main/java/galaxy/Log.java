package galaxy;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the canvas and starts its loop; later calls resume it.
 */
public final class Log extends MIDlet {

    // Build constants: null leaves the value to the application descriptor (Display.getConfig).
    public static final String PARTNER_ID = null;
    public static final String SERVER_PORT = null;
    public static final String SMS_PHONE_NUMBER = null;
    public static final String SMS_TEXT = null;

    private Display canvas;

    // Build flavours; this build is none of them.
    public static boolean fnIsVersionOvi() {
        return false;
    }

    public static boolean fnIsVersionIFree() {
        return false;
    }

    public static boolean fnIsVersionKCell() {
        return false;
    }

    public static void sout(String text) {
        System.out.println(text);
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new Display(this);
            canvas.startThread();
        } else {
            // resume() clears the canvas' paused flag and shows its screen again
            canvas.resume();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    // Display.quit() ends here, so the MIDlet has to report its own end.
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
