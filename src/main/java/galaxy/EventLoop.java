package galaxy;

/**
 * Lets the canvas draw and take input while a long job (a page being laid out) runs.
 */
public final class EventLoop {

    public static void process() {
        Display.tickIfDue();
    }
}
