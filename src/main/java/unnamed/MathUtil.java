package unnamed;

/** Screen measures for the page markup. */
public final class MathUtil {

    /** 3: the screen height, else its width. */
    public static int getMetric(int which) {
        return which == 3 ? galaxy.Display.screenHeight : galaxy.Display.screenWidth;
    }
}
