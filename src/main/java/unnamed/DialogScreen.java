/*
 * Runs a centred modal dialog: a framed card with a one-line heading, a scrollable markup body, an
 * optional close icon and, in state 3, a three-cell waiting animation. Text enters through setText
 * or showConfirm, which feed applyText and the scroller, and layoutAll then sizes and centres the
 * box. The state field picks the soft-key labels (2 gives OK labels, 4 gives yes/no). The
 * autoSubmit flag and the timeout checked in update decide when those labels are pushed to
 * softKeys. Input and touch handlers record the outcome in status, which callers read through
 * isWaiting and isDone and the mode, message and extra getters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Log;
import galaxy.Display;
import galaxy.Painter;
import galaxy.Strings;
import multime.MultiME;

public final class DialogScreen extends BaseScreen {

    /**
     * Dialog kind read by labelling, painting and input: 2 and 4 get labels from updateLabels, 3
     * shows the waiting cells, and 4 is the confirm layout, in which both soft keys are blanked.
     */
    private int state;
    private int mode;
    private String primaryLabel;
    private String secondaryLabel;
    private String answer;
    private String displayText;
    private String text;
    private String extra;
    private String title;
    private String message;
    /**
     * Outcome code: 4 is set by the clear key, by the left/right close or by setStatus; isWaiting
     * accepts 2 or 4, and isDone accepts 3 or 4.
     */
    private int status;
    private int resultCode;
    private BaseScreen nextScreen;
    private boolean keepOpen;
    /**
     * Milliseconds that update waits after setAutoSubmit(false) before pushing both labels again;
     * 2000 by default.
     */
    private long timeout;
    private long lastUpdate;
    /**
     * While false, the soft keys show at most the secondary label, until update turns this back on
     * after the timeout.
     */
    private boolean autoSubmit;
    private Object parent;
    private boolean ready;
    private boolean showIcon;
    /**
     * Animation step from 0 to 3; cell i (1..3) is filled when frame equals i, so step 0 draws all
     * three cells hollow.
     */
    private int frame;
    private long lastFrameTime;
    private long frameInterval;

    private int startX;
    private int startY;

    /**
     * Waiting-cell geometry shared by all instances; the static block sets 8, 4 and 4, but
     * totalWidth is only computed in the constructor, so after the cleaning routine it stays 0
     * until a new dialog is built.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    private static int totalWidth;

    public DialogScreen(int maxWidth, int maxHeight, Display canvas, KeyCodes keys, PointerTracker pointer,
                        Theme softKeys) {
        super(canvas, keys, pointer);

        this.timeout = 2000;
        this.frame = 0;
        this.lastFrameTime = 0;
        this.frameInterval = 250;
        this.autoSubmit = true;
        this.keepOpen = true;
        this.showIcon = true;
        this.softKeys = softKeys;

        this.height = maxHeight;

        Display.tickIfDue();

        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
        // 8 * 3 + (4 << 1) = 32 pixels: three cells plus the two gaps between them.
        totalWidth = cellWidth * 3 + (cellGap << 1);

        this.visible = true;

        // Overrides the true set above, so the close icon is only shown on pointer devices.
        this.showIcon = Display.hasPointer;

        setSize(maxWidth, maxHeight);

        // The close box is the icon plus 10 pixels each way, which leaves a 5-pixel touch margin
        // per side once layoutAll centres it on the icon.
        if (Screen2.closeIcon != null) {
            Display.tickIfDue();
            this.closeBox.setSize(Screen2.closeIcon.getWidth() + 10, Screen2.closeIcon.getHeight() + 10);
        }

        // Until this is set, submit and submitCurrent return without touching softKeys.
        this.ready = true;
    }

    public final void setNext(BaseScreen next) {
        this.nextScreen = next;
    }

    public final BaseScreen getNext() {
        return this.nextScreen;
    }

    public final void updateLabels() {
        // State 2 gets a literal "OK" plus the localised OK text, state 4 gets yes/no, and any
        // other state clears both labels.
        if (this.state == 2) {
            this.primaryLabel = "OK";
            this.secondaryLabel = Strings.get(Strings.OK);
        } else if (this.state == 4) {
            this.primaryLabel = Strings.get(Strings.YES);
            this.secondaryLabel = Strings.get(Strings.NO);
        } else {
            this.secondaryLabel = null;
            this.primaryLabel = null;
        }
    }

    /**
     * Pushes both labels to softKeys only once constructed, while active, and, unless
     * ignoreLoading is true, while Display.hasPage() is false; in state 4 it blanks both soft keys
     * instead.
     */
    public final void submit(boolean ignoreLoading) {
        if (!this.ready) {
            return;
        }
        if (!ignoreLoading && Display.hasPage()) {
            return;
        }
        if (!this.active) {
            return;
        }

        if (this.state == 4) {
            softKeys.setLabels(null, null);
            return;
        }

        softKeys.setLabels(this.primaryLabel, this.secondaryLabel);
    }

    /**
     * Same guards as submit, except there is no active check and no way to bypass hasPage; it
     * shows only the secondary label and leaves the primary slot empty.
     */
    private void submitCurrent() {
        if (!this.ready) {
            return;
        }
        if (Display.hasPage()) {
            return;
        }

        if (this.state == 4) {
            softKeys.setLabels(null, null);
            return;
        }

        softKeys.setLabels(null, this.secondaryLabel);
    }

    public final void setText(String str) {
        if (str == null) {
            return;
        }
        this.text = str;
        try {
            // Ticking is paused around applyText and then restored to its previous value, rather
            // than forced on.
            boolean previous = Display.isTicking();
            Display.setTicking(false);

            applyText(str);

            Display.setTicking(previous);

            // A body that contains buttons turns the dialog into a confirm (state 4) with blank
            // soft keys, and setAutoSubmit(false) starts the timeout clock.
            if (this.scroller != null && this.scroller.hasButtons()) {
                this.state = 4;
                submitCurrent();
                setAutoSubmit(false);
            }

            Log.sout("text = " + str);
        } catch (Exception e) {
        }
    }

    public final String getText() {
        return this.text;
    }

    public final int paint(Graphics g) {
        ViewBounds.drawCard(g, this.x, this.top, this.width, Resources2.lineHeight() * 2 / 3, 12, 12, Resources2.borderColor);
        ViewBounds.drawBar(g, this.x, this.top + 10, this.width, Resources2.lineHeight(), Resources2.borderColor);

        int result = super.paint(g);
        if (result == -1) return -1;

        Resources2.drawFrame(g, this.x, this.top, this.width, this.height, 0);

        FontManager.drawText(g, this.displayText, this.x + 7, this.top, 0, 3);

        // waiting state: three cells, the current frame drawn filled
        if (this.state == 3) {
            // Advances at most one step per frameInterval (250 ms), so a full 0..3 cycle takes
            // about a second whatever the paint rate.
            if (System.currentTimeMillis() - this.lastFrameTime >= this.frameInterval) {
                this.frame = (this.frame + 1) % 4;
                this.lastFrameTime = System.currentTimeMillis();
            }

            int currentY = this.startY;
            // Cells run leftwards from startX: with totalWidth 32 they begin at startX-32 and sit
            // at offsets 0, 12 and 24, so the last one ends exactly at startX.
            int iconStartX = this.startX - totalWidth;

            for (int i = 1; i <= 3; i++) {
                g.setColor(Resources2.highlightColor);
                if (i == this.frame) {
                    g.fillRect(iconStartX, currentY, cellWidth + 1, cellHeight + 1);
                } else {
                    g.drawRect(iconStartX, currentY, cellWidth, cellHeight);
                }
                iconStartX += cellWidth + cellGap;
            }
        }

        if (this.showIcon) {
            Screen2.loadCloseIcon();
            // The icon centre sits half a line height in from the top-right corner, nudged 2
            // pixels right and 2 pixels up.
            int iconX = (this.x + this.width) - (Resources2.lineHeight() / 2) + 2;
            int iconY = this.top + (Resources2.lineHeight() / 2) - 2;
            Screen2.closeIcon.draw(g, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        }

        return 0;
    }

    public final void layoutAll() {
        int layoutHeight = this.height;

        if (this.scroller != null) {
            // With a scroller the box fits its content: two paddings, 5 pixels, the content height
            // and one heading line. Example: padding 4, content 100 and lineHeight 20 give 133,
            // which replaces a height of 200; a smaller height is never grown.
            layoutHeight = 2 * getPadding() + 5;
            layoutHeight += this.scroller.getContentHeight() + Resources2.lineHeight();
        }

        if (layoutHeight < this.height) {
            this.height = layoutHeight;
        }

        // Centring must follow the height change, since it halves this.height.
        centerVertically();

        this.top = this.yPos;
        // The heading line is skipped: content starts one lineHeight below top, and bottom is
        // height minus that same line.
        this.yPos += Resources2.lineHeight();
        this.bottom = this.height - Resources2.lineHeight();

        if (this.scroller != null) {
            this.scroller.setBounds(this.yPos + getPadding(), this.bottom);
        }

        if (this.showIcon) {
            // The box is 10 pixels wider than the icon, so centeredX is 5; the box then lands at x
            // + width - boxWidth + 3 horizontally and top - 3 vertically.
            int centeredX = (this.closeBox.getWidth() - Screen2.closeIcon.getWidth()) / 2;
            this.closeBox.moveTo(this.x + this.width - this.closeBox.getWidth() - 2 + centeredX, this.top + 2 - centeredX);
        }

        // Anchor for the waiting cells: their right edge is 10 pixels inside the box and their top
        // is 8 pixels below the heading.
        this.startX = this.x + this.width - 10;
        this.startY = this.yPos + 8;
    }

    public final int centerVertically() {
        int originalYPos = this.yPos;
        // Horizontal centring uses the full screen width and vertical centring uses
        // Display.getCenterY; the return value is how far yPos moved, negative when it moved up.
        this.x = (Display.screenWidth - this.width) / 2;
        this.yPos = Display.getCenterY(this) - this.height / 2;
        return this.yPos - originalYPos;
    }

    public final void reset() {
        setOpen(false);
    }

    public final int handleInput() {
        int keyAction;

        // In the waiting state a clear key first resets the key state, before the general clear
        // check below runs.
        if (this.state == 3 && KeyCodes.isClear(this.keys.getKey())) {
            this.keys.reset();
        }

        // Clear closes the dialog outright with status 4 and result 2, without consulting
        // super.handleInput.
        if (KeyCodes.isClear(this.keys.getKey())) {
            this.status = 4;
            return 2;
        }

        // Defaults for this pass; a nonzero status after super.handleInput, for example one set
        // through setStatus, ends the pass with 2.
        this.mode = 1;
        this.status = 0;

        if ((keyAction = super.handleInput()) == -1) {
            return 0;
        }

        if (this.status != 0) {
            return 2;
        }

        int keyCode = this.keys.getKey();

        // A body without buttons discards whatever super reported, so only the left/right close
        // below can act.
        if (this.scroller != null && !this.scroller.hasButtons()) {
            keyAction = 0;
        }

        // Left or right closes the dialog like clear does, but only when auto-submit is on and the
        // body is not at its top.
        if (keyAction == 0 && this.autoSubmit && this.scroller != null && !this.scroller.isAtTop()
                && (KeyCodes.isLeft(keyCode) || KeyCodes.isRight(keyCode))) {
            this.status = 4;
            return 2;
        }

        return keyAction;
    }

    public final void refresh() {
        refreshAll(true);
    }

    /**
     * Passing false skips updateLabels and keeps labels set by showConfirm; the final
     * setAutoSubmit re-pushes the labels and, when it is false, restarts the timeout clock.
     */
    private void refreshAll(boolean updateLabels) {
        super.refresh();

        if (updateLabels) {
            updateLabels();

            if (this.state == 4) {
                this.autoSubmit = false;
            }
        }

        if (this.state == 3) {
            this.showIcon = false;
        }

        // Auto-submit stays on only when keepOpen is set and the dialog is not a confirm.
        setAutoSubmit(this.keepOpen && this.state != 4);
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return this.state;
    }

    public final void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    public final int update() {
        if (super.update() == -1) {
            return -1;
        }

        // An off auto-submit turns back on once state is 2 or 4 and the timeout has passed since
        // setAutoSubmit(false). For example, lastUpdate 10000 and now 12000 meet the 2000 default
        // and push both labels.
        if (!this.autoSubmit) {
            this.autoSubmit = (this.state == 2 || this.state == 4)
                    && System.currentTimeMillis() - this.lastUpdate >= this.timeout;

            if (this.autoSubmit) {
                submit(false);
            }
        }

        return 0;
    }

    public final int getMode() {
        return this.mode;
    }

    public final DialogScreen findRoot() {
        Object current = this.parent;
        DialogScreen root = null;

        // Walks up through DialogScreen parents and returns the topmost one; it returns null when
        // the direct parent is null or not a DialogScreen, and it never returns this.
        while (current != null && (current instanceof DialogScreen)) {
            root = (DialogScreen) current;
            current = root.parent;
        }

        return root;
    }

    public final Object getParent() {
        return this.parent;
    }

    public final void setParent(Object parent) {
        this.parent = parent;
    }

    public final void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * Turning auto-submit off records the time that update's timeout counts from; turning it on
     * pushes the labels at once.
     */
    public final void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
        if (this.autoSubmit) {
            submit(false);
        } else {
            submitCurrent();
            this.lastUpdate = System.currentTimeMillis();
        }
    }

    public final int handleTouch() {
        int touchX = this.pointer.getX();
        int touchY = this.pointer.getY();

        // A press on the close icon is turned into a right soft key through injectBits and
        // consumed, and the method reports 1.
        if (this.showIcon && this.pointer.isPressed() && this.closeBox.contains(touchX, touchY)) {
            this.pointer.consume();
            this.keys.injectBits(KeyCodes.RIGHT_SOFT, true);
            return 1;
        }

        // Touches outside the box never reach super, but any press is still consumed below.
        if (ViewBounds.contains(this.x, this.top, this.x + this.width, this.top + this.height, touchX, touchY)) {
            super.handleTouch();
        }

        if (this.pointer.isPressed()) {
            this.pointer.consume();
        }

        return 0;
    }

    public final boolean isWaiting() {
        return this.status == 2 || this.status == 4;
    }

    public final boolean isDone() {
        return this.status == 3 || this.status == 4;
    }

    public final void setDisplay(String display) {
        if (display == null) {
            return;
        }
        // The markup is parsed, then wrapped to the width minus 10 and minus the close box width;
        // only the first wrapped line is kept, so longer headings are cut.
        display = HtmlParser.parse(display);
        this.displayText = FontManager.wrap(display, this.width - 10 - this.closeBox.getWidth(), 1, 3)[0];
    }

    public final void setAnswer(String answer) {
        this.answer = answer;
    }

    public final boolean checkAnswer(String input) {
        return Painter.matches(this.answer, input);
    }

    public final void showConfirm(String title, String primaryLabel, String secondaryLabel,
                                   String message, String extra, boolean preserveRest) {
        this.state = 4;

        this.title = title;
        this.message = message;
        this.extra = extra;

        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;

        // If either label is missing, updateLabels replaces both, which in state 4 means yes/no.
        if (this.primaryLabel == null || this.secondaryLabel == null) {
            updateLabels();
        }

        // The body is the title, a spacer, then a centred one-cell table holding the two buttons;
        // setText below detects these buttons and keeps state 4.
        String body = this.title
                + "<br><space h=\"30%\" />"
                + "<table align=\"center\"><tr><td w=\"100%\">";

        String yesLabel = Labels.button(this.primaryLabel, null, "confirm_yes");
        String noLabel = Labels.button(this.secondaryLabel, null, "confirm_no");

        body = body + yesLabel + "  " + noLabel;
        body = body + "</td></tr></table><space h=\"5\" />";

        setText(body);
        // Returns to the top after the new content: the offset is reset, then the view is scrolled
        // up by the full content height.
        this.scroller.setOffset(0);
        this.scroller.scrollBy(0, -this.scroller.getContentHeight());

        layoutAll();

        // preserveRest refreshes without updateLabels, so the labels chosen above are kept.
        if (preserveRest) {
            refreshAll(false);
        }

        // Ends with the soft keys blanked and the timeout clock started.
        setAutoSubmit(false);
    }

    /**
     * Records an outcome from outside input handling; a null message or extra keeps the earlier
     * value, and status 4 makes both isWaiting and isDone true.
     */
    public final void setStatus(int mode, String message, String extra) {
        this.mode = mode;
        if (message != null) {
            this.message = message;
        }
        if (extra != null) {
            this.extra = extra;
        }
        this.status = 4;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Repeats the static block's setup; totalWidth is not recomputed here.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fs");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
    }

    /**
     * Zeroes the waiting-cell sizes, totalWidth included.
     */
    public static void staticSuperCleaningRoutine() {
        cellWidth = 0;
        cellHeight = 0;
        cellGap = 0;
        totalWidth = 0;
    }

    static {
        MultiME.classLoaded("fs");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
    }
}
