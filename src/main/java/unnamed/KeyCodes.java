package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state. Canvas key codes become bits: digits 0-9 are 1<<0..1<<9, then LEFT 1024, RIGHT 2048,
 * UP 4096, DOWN 8192, FIRE 16384, '*' 32768, '#'/clear 65536, left soft 131072, right soft 262144.
 * press/release come from the event thread; pollKey takes the new presses into the frame and
 * clear ends it.
 */
public final class KeyCodes {

    public static final int FIRE = 16384;
    public static final int STAR = 32768;
    public static final int CLEAR = 65536;
    public static final int LEFT_SOFT = 131072;
    public static final int RIGHT_SOFT = 262144;

    private static final int UP_KEYS = 4096 | 4;
    private static final int DOWN_KEYS = 8192 | 256;
    private static final int LEFT_KEYS = 1024 | 16;
    private static final int RIGHT_KEYS = 2048 | 64;
    private static final int SELECT_KEYS = FIRE | 32 | LEFT_SOFT;
    private static final int BACK_KEYS = RIGHT_SOFT | CLEAR;

    // soft key codes; the settings screen can capture the phone's own pair
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    private Canvas canvas;
    private int pending;
    private int pressed;
    private int held;
    private int ignored;
    private int lastCode;

    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    private int toBits(int code) {
        if (code >= '0' && code <= '9') {
            return 1 << (code - '0');
        }
        if (code == leftSoftKey) {
            return LEFT_SOFT;
        }
        if (code == rightSoftKey) {
            return RIGHT_SOFT;
        }
        if (code == '*') {
            return STAR;
        }
        if (code == '#' || code == -8) {
            return CLEAR;
        }
        try {
            switch (canvas.getGameAction(code)) {
                case Canvas.UP:
                    return 4096;
                case Canvas.DOWN:
                    return 8192;
                case Canvas.LEFT:
                    return 1024;
                case Canvas.RIGHT:
                    return 2048;
                case Canvas.FIRE:
                    return FIRE;
            }
        } catch (Exception e) {
        }
        // any other key still counts as a press (the soft-key capture in the settings reads its code)
        return 1 << 19;
    }

    public final synchronized void press(int code) {
        int bits = toBits(code);
        lastCode = code;
        pending |= bits;
        held |= bits;
    }

    public final synchronized void release(int code) {
        int bits = toBits(code);
        held &= ~bits;
        ignored &= ~bits;
    }

    /** Injects a key by its canvas code, as a press that is not held. */
    public final synchronized void injectKey(int code) {
        pending |= toBits(code);
    }

    /** Injects (or withdraws) key bits as a press that is not held. */
    public final synchronized void injectBits(int bits, boolean press) {
        if (press) {
            pending |= bits;
        } else {
            pending &= ~bits;
        }
    }

    /** The presses of this frame; with held, the keys still down as well. */
    public final synchronized int pollKey(boolean withHeld) {
        pressed |= pending;
        pending = 0;
        return withHeld ? pressed | getKeyState() : pressed;
    }

    public final int getKeyState() {
        return held & ~ignored;
    }

    public final int getKey() {
        return pressed | getKeyState();
    }

    public final int getPressedKey() {
        return pressed;
    }

    public final int readKey() {
        return lastCode;
    }

    public final boolean isDown(int bits) {
        return (held & bits) != 0;
    }

    /** Ends the frame: its presses are spent. */
    public final void clear() {
        pressed = 0;
    }

    /** Keys still down stop counting until they are released (no repeat after an action). */
    public final synchronized void flush() {
        ignored |= held;
    }

    public final synchronized void reset() {
        pending = pressed = held = ignored = 0;
    }

    public final boolean isUp() {
        return (getKey() & UP_KEYS) != 0;
    }

    public final boolean isDown() {
        return (getKey() & DOWN_KEYS) != 0;
    }

    public final boolean isLeft() {
        return (getKey() & LEFT_KEYS) != 0;
    }

    public final boolean isRight() {
        return (getKey() & RIGHT_KEYS) != 0;
    }

    /** Fire, 5 or the left soft key. */
    public final boolean isFire() {
        return (getKey() & SELECT_KEYS) != 0;
    }

    /** Right soft key or clear. */
    public final boolean isBack() {
        return (getKey() & BACK_KEYS) != 0;
    }

    // Static tests on a bit set. In the chat: select or the left soft key open, clear closes.
    public static boolean isSelect(int key) {
        return (key & (FIRE | 32)) != 0;
    }

    public static boolean isLeftSoft(int key) {
        return (key & LEFT_SOFT) != 0;
    }

    /** Right soft key or clear (they also close a message dialog at once). */
    public static boolean isClear(int key) {
        return (key & BACK_KEYS) != 0;
    }

    public static boolean isLeft(int key) {
        return (key & LEFT_KEYS) != 0;
    }

    public static boolean isRight(int key) {
        return (key & RIGHT_KEYS) != 0;
    }
}
