package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The picture of an image link: one frame, or a strip of frames side by side. */
public final class LinkImage {

    private final Image image;
    final int w;
    final int h;

    LinkImage(Image image, int w, int h) {
        this.image = image;
        this.w = w > 0 ? w : image.getWidth();
        this.h = h > 0 ? h : image.getHeight();
    }

    int frames() {
        return Math.max(1, image.getWidth() / w);
    }

    void draw(Graphics g, int x, int y, int frame) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - frame % frames() * w, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
