/*
 * Plays one looping MIDI resource through the MIDP media API, keeping at most one Player. play
 * reuses a started player by changing its volume only; otherwise it closes any old player and
 * builds a new one through realize, prefetch, loop count, volume and start. pauseSound stops a
 * started player and marks it paused, and resumeSound restarts only that held player, so a resume
 * without a pause does nothing. Any media failure closes the player instead of propagating.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 背景音乐播放（/sound/bg.mid）
public final class SoundPlayer {
    private static final String MUSIC = "/sound/bg.mid";

    private MainCanvas canvas;
    private Player player = null;
    /**
     * Starts at -1, endless, until setLoopCount is called.
     */
    private int loopCount = -1;
    private int volume = 0;
    private boolean paused = false;

    public SoundPlayer(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // -1 loops forever; 0 (main menu) also means forever
    final void setLoopCount(int count) {
        if (count == 0) {
            count = -1;
        }
        this.loopCount = count;
    }

    // plays the music at the given volume (0..100); if it already plays, only the volume changes
    final void play(int volume) {
        this.volume = volume;
        if (this.player != null && this.player.getState() == Player.STARTED) {
            setVolume();
            return;
        }
        // Drops any stopped or paused player and clears the paused flag before a fresh one is
        // made.
        stop();
        try {
            InputStream in = this.canvas.getClass().getResourceAsStream(MUSIC);
            if (in == null) {
                // A missing resource leaves no player, so nothing plays and later pause or resume
                // calls do nothing.
                return;
            }
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // The loop count has to be set before start, while the player is not yet started.
            this.player.setLoopCount(this.loopCount);
            setVolume();
            this.player.start();
        } catch (Exception e) {
            close();
        }
    }

    final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            close();
        }
        // Also cancels a pending pause, so a later resumeSound returns at once.
        this.paused = false;
    }

    // the game is hidden: hold the music where it is
    final void pauseSound() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
                // The flag is set only after stop succeeds, so a failed stop leaves nothing for
                // resumeSound to restart.
                this.paused = true;
            } catch (Exception e) {
            }
        }
    }

    // ends a pause (MainCanvas passes -1): the held music goes on with that loop count
    final void resumeSound(int count) {
        if (!this.paused) {
            return;
        }
        this.paused = false;
        if (this.player == null) {
            return;
        }
        try {
            this.player.setLoopCount(count == 0 ? -1 : count);
            setVolume();
            this.player.start();
        } catch (Exception e) {
            close();
        }
    }

    private void setVolume() {
        // The control may be absent, in which case the volume is left as the player has it.
        VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(this.volume);
        }
    }

    private void close() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Exception e) {
            }
        }
        // Null in every case, so play builds a new player next time.
        this.player = null;
    }
}
