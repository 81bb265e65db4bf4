/*
 * Draws one frame of an image strip whose width splits evenly into frame cells, taking the cell at
 * the current frame as the source. nextFrame wraps round and reset returns to the first cell; the
 * second constructor makes a one-frame sprite over existing image data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An icon whose image holds frames side by side; nextFrame() steps through them. */
public final class ImageSprite {

    private final ImageData data;
    private final int frames;
    private final int type;
    private int frame;

    public ImageSprite(Image image, int frames, int type) {
        this.data = new ImageData(image);
        // Clamped to at least 1, so the modulo in nextFrame and the division in draw never divide
        // by zero.
        this.frames = frames < 1 ? 1 : frames;
        this.type = type;
    }

    public ImageSprite(ImageData data, int type) {
        this.data = data;
        this.frames = 1;
        this.type = type;
    }

    public final ImageData getImageData() {
        return data;
    }

    public final int getType() {
        return type;
    }

    public final int getHeight() {
        return data == null ? 0 : data.getHeight();
    }

    public final void nextFrame() {
        frame = (frame + 1) % frames;
    }

    public final void reset() {
        frame = 0;
    }

    public final void draw(Graphics g, int x, int y, int anchor, int transform) {
        Image image = data == null ? null : data.getImage();
        if (image == null) {
            return;
        }
        // For example, a 48-pixel strip of 3 frames gives 16-pixel cells, and frame 2 copies x 32
        // to 47.
        int w = image.getWidth() / frames;
        g.drawRegion(image, frame * w, 0, w, image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
