/*
 * Link is a layout node of one of three kinds: wrapped, underlined text; a framed button; or an
 * image, which may be an animated strip of frames. Every constructor chains down to the text
 * constructor. The image constructors also add the link to page.clickables, and the animated one
 * adds it to page.animated. measure fills the wrapped lines that paint draws, so paint shows no
 * text until measure has run. Animation runs through startAnimation and then repeated
 * updateAnimation calls, and activate hands the link to viewport.follow only while it is active.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A link of the page: text, a button, or an image (optionally animated). What activating it does
 * is up to the host (Viewport.follow): go to href, run action with param, show the hint, offer the
 * list, after the confirm question when there is one.
 */
public class Link extends LayoutNode implements Selectable {

    /**
     * Used for both the text of plain links and their underline, because paint sets the colour
     * once before the line loop.
     */
    private static final int LINK_COLOR = 0x0000C0;

    /** Waits in the page's animation queue until it is seen. */
    public boolean animating;
    String text;
    String href;
    String action;
    String param;
    String cmd;
    String phone;
    String code;
    String smsExtra;
    String hint;
    String listTitle;
    String list;
    String listAction;
    String confirm;
    String yes;
    String no;
    String waitType;
    private String key;
    private boolean button;
    private boolean pressed;
    private boolean active = true;
    /** A target even without href (load="1"). */
    boolean linkable;
    private boolean picture;
    private LinkImage image;
    private int ih;
    private int ox;
    private int oy;
    /**
     * The default {0} is a single frame 0, so paint's seq[frame] also works for still images.
     */
    private int[] seq = {0};
    /**
     * Milliseconds between frames; a framesDelay value is raised to at least 50.
     */
    private int delay = 200;
    private boolean once;
    private boolean playing;
    private int frame;
    /**
     * Time in milliseconds at which the next frame is due.
     */
    private long next;
    /**
     * Filled by measure; it stays empty until then, so paint draws no text before the first
     * measure.
     */
    private String[] lines = {};
    private final Font font = Viewport.getFont(2);

    public Link(String text, String href, String action, Viewport viewport) {
        super(viewport);
        // A null text becomes "", so wrap and stringWidth always get a string.
        this.text = text == null ? "" : text;
        setHref(href, action);
    }

    public Link(String text, String hint, Viewport viewport) {
        this(text, null, null, viewport);
        this.hint = hint;
    }

    public Link(String text, String title, String list, String listAction, Viewport viewport) {
        this(text, null, null, viewport);
        setList(title, list, listAction);
    }

    /** A button; cmd, phone, code and smsExtra go with its action. */
    public Link(String name, String text, String href, String action, String param, String cmd, String phone,
                String code, String smsExtra, Viewport viewport) {
        this(text, href, action, viewport);
        this.name = name;
        this.param = param;
        this.cmd = cmd;
        this.phone = phone;
        this.code = code;
        this.smsExtra = smsExtra;
        button = true;
    }

    /** An image; deltaXY "dx,dy" shifts it in its box, external keeps it for later pages. */
    public Link(int w, int h, String url, String deltaXY, int trans, boolean external, boolean linkable,
                Viewport viewport, HtmlPage page) {
        this(null, null, null, viewport);
        picture = true;
        this.linkable = linkable;
        if (url != null) {
            javax.microedition.lcdui.Image img = viewport.loadImage(url, external);
            if (img != null) {
                image = new LinkImage(img, w, h);
            }
        }
        // Size fallback: the given size, else the image's size, else 16. For example, w=0 with no
        // image loaded gives a 16-pixel box that paint draws as a grey outline.
        width = w > 0 ? w : image != null ? image.w : 16;
        ih = h > 0 ? h : image != null ? image.h : 16;
        if (deltaXY != null) {
            // With a single value, for example "3", d is {3} and oy stays 0.
            int[] d = ints(deltaXY);
            ox = d[0];
            oy = d.length > 1 ? d[1] : 0;
        }
        page.clickables.addElement(this);
    }

    /** An animated image: frames of width w side by side, shown in framesSeq order ("0,1,2"). */
    public Link(int w, int h, String url, String framesDelay, String framesSeq, String animType, int trans,
                boolean external, boolean linkable, Viewport viewport, HtmlPage page) {
        this(w, h, url, null, trans, external, linkable, viewport, page);
        if (framesDelay != null) {
            // For example, "20" becomes 50.
            delay = Math.max(50, galaxy.Painter.toInt(framesDelay));
        }
        if (framesSeq != null) {
            // A given sequence is used as is; LinkImage.draw takes each frame number modulo the
            // frame count.
            seq = ints(framesSeq);
        } else if (image != null) {
            // One entry per frame of the strip. For example, a 96-pixel-wide image with frame
            // width 32 gives {0,1,2}.
            seq = new int[image.frames()];
            for (int i = 0; i < seq.length; i++) {
                seq[i] = i;
            }
        }
        // animType "1" plays the sequence once and then stops on its last frame.
        once = "1".equals(animType);
        animating = true;
        page.animated.addElement(this);
    }

    /** "1,2,3" as numbers. */
    private static int[] ints(String s) {
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        // The loop runs to i == length so that the last field, which has no comma after it, is
        // also added; for example, "0,1,2" gives {0,1,2}.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ',') {
                v.addElement(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = galaxy.Painter.toInt((String) v.elementAt(i));
        }
        return a;
    }

    protected int measure(int w) {
        if (picture) {
            // Pictures keep their fixed height ih and skip text wrapping.
            return ih;
        }
        // Buttons wrap 12 pixels narrower to leave 6 pixels of padding on each side.
        lines = TextBlock.wrap(text, font, button ? w - 12 : w);
        int tw = 0;
        for (int i = 0; i < lines.length; i++) {
            tw = Math.max(tw, font.stringWidth(lines[i]));
        }
        int h = lines.length * font.getHeight();
        if (button) {
            tw += 12;
            h += 6;
        }
        // With no fixed or percent width, a text narrower than w shrinks the rect to it. For
        // example, w=100 and tw=40 give a width of 40, so the focus background hugs the text.
        if (width == 0 && percent == 0 && tw < w) {
            rect.setBounds(rect.getX(), rect.getY(), tw, 0);
        }
        return h;
    }

    public void paint(Graphics g) {
        int x = rect.getX();
        int y = rect.getY();
        int w = rect.getWidth();
        int h = rect.getHeight();
        if (picture) {
            if (image != null) {
                // ox and oy shift the image in its box, and seq[frame] picks the strip frame to
                // show.
                image.draw(g, x + ox, y + oy, seq[frame]);
            } else {
                g.setColor(0xC0C0C0);
                g.drawRect(x, y, w - 1, h - 1);
            }
            paintFocus(g);
            return;
        }
        // Background colour priority: pressed first, then focus, then the plain button grey.
        if (button || hasFocus || pressed) {
            Rect.fillRect(g, x, y, w, h, pressed ? 0x7090D0 : hasFocus ? 0xB0C8F0 : 0xE0E0E0);
        }
        if (button) {
            g.setColor(0x808080);
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setFont(font);
        g.setColor(button ? 0 : LINK_COLOR);
        int fh = font.getHeight();
        for (int i = 0; i < lines.length; i++) {
            // The 3-pixel top offset for buttons is half of the 6 added to the height in measure.
            int ly = y + (button ? 3 : 0) + i * fh;
            if (button) {
                g.drawString(lines[i], x + w / 2, ly, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
                // The underline sits on the last pixel row of each line and is only as wide as
                // that line's text.
                g.drawLine(x, ly + fh - 1, x + font.stringWidth(lines[i]), ly + fh - 1);
            }
        }
    }

    public boolean updateAnimation() {
        // Returns false when the animation is stopped or the next frame is not yet due.
        if (!playing || System.currentTimeMillis() < next) {
            return false;
        }
        // next is taken from the current time, so a late call advances one frame only, not
        // several.
        next = System.currentTimeMillis() + delay;
        if (frame + 1 < seq.length) {
            frame++;
        } else if (once) {
            playing = false;
        } else {
            frame = 0;
        }
        return true;
    }

    public final void startAnimation() {
        playing = true;
        frame = 0;
        // The first frame change comes one delay after the start.
        next = System.currentTimeMillis() + delay;
    }

    public final void resetAnimation() {
        playing = false;
        frame = 0;
    }

    public void activate() {
        if (active) {
            // An inactive link does nothing when activated.
            viewport.follow(this);
        }
    }

    public final void press() {
        pressed = true;
    }

    public final void release() {
        pressed = false;
    }

    /** An inactive link neither takes focus nor follows. */
    public final void setActive(boolean active) {
        this.active = active;
    }

    public static boolean isLink(LayoutNode node) {
        return node instanceof Link;
    }

    /** Not to be activated: an inactive or target-less link, a table or scroll box that is not clickable. */
    public static boolean isDisabled(LayoutNode node) {
        if (node instanceof Link) {
            Link l = (Link) node;
            // && binds before ||, so a link is disabled when it is inactive, or when href, action,
            // hint and list are all null and it is not linkable. A button with only cmd or phone
            // set therefore counts as disabled.
            return !l.active || l.href == null && l.action == null && l.hint == null && l.list == null && !l.linkable;
        }
        // For other nodes, only tables and scroll boxes that are not clickable are disabled; any
        // other node type gives false.
        return node instanceof Table && !((Table) node).isClickable()
                || node instanceof ScrollBox && !((ScrollBox) node).isClickable();
    }

    /** An image acting as a button. */
    public static boolean isButtonLike(LayoutNode node) {
        // Only picture links count here; text buttons do not.
        return node instanceof Link && ((Link) node).picture && !isDisabled(node);
    }

    public final boolean isButton() {
        return button;
    }

    public final boolean hasMenu() {
        return list != null;
    }

    public final LinkImage getImage() {
        return image;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNoSelect(boolean noSelect) {
        // Inverts the base class's selectable flag.
        selectable = !noSelect;
    }

    public final void setParam(String param) {
        this.param = param;
    }

    /** "0": no wait indicator while the target loads. */
    public final void setWaitType(String waitType) {
        this.waitType = waitType;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final void setHref(String href, String action) {
        this.href = href;
        this.action = action;
    }

    /** A list of choices "label[=value]|..." titled title; a choice runs listAction with its value. */
    public final void setList(String title, String list, String listAction) {
        listTitle = title;
        this.list = list;
        this.listAction = listAction;
    }

    public final void setConfirm(String question, String yes, String no) {
        confirm = question;
        this.yes = yes;
        this.no = no;
    }
}
