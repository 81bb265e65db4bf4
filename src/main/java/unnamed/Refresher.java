/*
 * Counts down after start(); once the seconds pass, the next updateAnimation clears the deadline
 * and hands the node to viewport.follow, so it fires once per start.
 */
package unnamed;

/** Loads url again after time seconds while the page is shown (refresh). */
public final class Refresher extends LayoutNode {

    final String url;
    private final int seconds;
    private long due;

    public Refresher(String url, int time, Viewport viewport) {
        super(viewport);
        this.url = url;
        // A time of zero or less still waits one second.
        seconds = Math.max(1, time);
    }

    public final void start() {
        due = System.currentTimeMillis() + seconds * 1000L;
    }

    public final void stop() {
        due = 0;
    }

    protected int measure(int w) {
        rect.setBounds(rect.getX(), rect.getY(), 0, 0);
        return 0;
    }

    public boolean updateAnimation() {
        if (due != 0 && System.currentTimeMillis() >= due) {
            due = 0;
            viewport.follow(this);
        }
        return false;
    }
}
