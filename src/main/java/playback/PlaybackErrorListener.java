/*
 * Handles a MediaPlayer error on an alert by running the same cleanup as a finished alert.
 */
package playback;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.example.ri_so.RisoFirebaseMessagingService;

/** A failed alert is cleaned up the same way as one that ended; the error counts as handled. */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final RisoFirebaseMessagingService service;
    public final AudioManager audioManager;

    public PlaybackErrorListener(RisoFirebaseMessagingService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        // A fresh completion listener is enough, because the state it clears lives in static
        // fields of the service.
        new PlaybackCompletionListener(service, audioManager).onCompletion(player);
        // Returning true tells MediaPlayer the error was handled, so it does not also call its
        // OnCompletionListener on the already released player.
        return true;
    }
}
