/*
 * Wraps an lcdui image that may be null: its sizes then read as 0 and draw does nothing, so
 * callers need no null checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A loaded image; draw() takes lcdui anchors (0 = top-left). */
public final class ImageData {

    private final Image image;

    public ImageData(Image image) {
        this.image = image;
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public final int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            // An anchor of 0 is passed on as TOP|LEFT.
            g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
