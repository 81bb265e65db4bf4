package galaxy;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A MIDI clip from a resource. The player is made on the first play; where none can be had
 * (no sound on the device) the clip stays silent and every call still returns normally.
 */
public final class SoundTrack {

    // a clip is not started again within this time (ms) of its last start
    private static int defaultDelay;

    private final String resource;
    private final int volume;
    private Player player;
    private boolean unavailable;
    private boolean paused;
    private boolean enabled = true;
    private long started = -1;

    public SoundTrack(String resource, int volume) {
        this.resource = resource;
        this.volume = volume;
    }

    public static void setDefaultDelay(int millis) {
        defaultDelay = millis;
    }

    /** Plays the clip from its start. */
    public void play() {
        long now = System.currentTimeMillis();
        if (!enabled || paused || (started >= 0 && now - started < defaultDelay)) {
            return;
        }
        started = now;
        try {
            if (player == null && !unavailable) {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
                player.realize();
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
            if (player != null) {
                player.stop();
                player.setMediaTime(0);
                player.start();
            }
        } catch (Throwable e) {
            unavailable = true;
            player = null;
        }
    }

    /** Stops the clip; with release the player is given back as well. */
    public void stop(boolean release) {
        try {
            if (player != null) {
                player.stop();
                if (release) {
                    player.close();
                    player = null;
                }
            }
        } catch (Throwable e) {
        }
    }

    /** A paused clip is stopped and not played until it is resumed. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            stop(false);
        }
    }

    /** A disabled clip is stopped and not played until it is enabled again. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop(false);
        }
    }
}
