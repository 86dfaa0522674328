/*
 * Adapts a MediaPlayer to the MediaController control interface so the on-screen controls can
 * drive playback. Every query catches any exception from the player and answers 0 or false. Every
 * command swallows its exception. As a result, calls on a player in a bad state never reach the
 * controller as errors.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.widget.MediaController;

public final class MediaControl implements MediaController.MediaPlayerControl {
    final MediaPlayer player;

    MediaControl(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public boolean canPause() {
        // Pausing and seeking in both directions are always offered, and the controller uses these
        // answers to enable its buttons.
        return true;
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public boolean canSeekBackward() {
        return true;
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public boolean canSeekForward() {
        return true;
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public int getAudioSessionId() {
        try {
            // An audio session id of 0 is returned whenever the player throws.
            return this.player.getAudioSessionId();
        } catch (Exception unused) {
            return 0;
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public int getBufferPercentage() {
        // The answer is 0 regardless of the player's state, so the controller shows no buffered
        // portion.
        return 0;
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public int getCurrentPosition() {
        try {
            return this.player.getCurrentPosition();
        } catch (Exception unused) {
            // A position that cannot be read is reported as 0, so the controller's progress falls
            // back to the start.
            return 0;
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public int getDuration() {
        try {
            return this.player.getDuration();
        } catch (Exception unused) {
            // A duration that cannot be read is reported as 0.
            return 0;
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public boolean isPlaying() {
        try {
            return this.player.isPlaying();
        } catch (Exception unused) {
            // A player that cannot answer counts as not playing, so the controller offers play
            // rather than pause.
            return false;
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public void pause() {
        try {
            // Any exception from the player is dropped here and in seekTo and start, so the
            // control buttons never fail.
            this.player.pause();
        } catch (Exception unused) {
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public void seekTo(int pos) {
        try {
            this.player.seekTo(pos);
        } catch (Exception unused) {
        }
    }

    @Override // android.widget.MediaController.MediaPlayerControl
    public void start() {
        try {
            this.player.start();
        } catch (Exception unused) {
        }
    }
}
