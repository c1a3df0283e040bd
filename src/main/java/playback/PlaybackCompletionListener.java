/*
 * Cleans up after an alert sound ends. It releases the MediaPlayer, clears the service's static
 * alertPlayer if it still refers to this player, and gives up audio focus. The focus request is
 * read from, and cleared in, the service's static audioFocusRequest field. Each step is wrapped so
 * that a failure does not stop the next one.
 */
package playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.example.ri_so.RisoFirebaseMessagingService;

import org.apache.tika.utils.PlatformCalls;

/**
 * When the alert ends, its player is released, the shared field is cleared if it still points at
 * it, and the audio focus is given up.
 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final RisoFirebaseMessagingService service;
    public final AudioManager audioManager;

    public PlaybackCompletionListener(RisoFirebaseMessagingService service, AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // Release comes first and its exceptions are ignored, so the field and the focus are still
        // cleaned up when the player is in a bad state.
        try {
            player.release();
        } catch (Exception ignored) {
        }
        // The identity check leaves a newer alert's player in place if one replaced this player
        // before it finished.
        if (RisoFirebaseMessagingService.alertPlayer == player) RisoFirebaseMessagingService.alertPlayer = null;
        try {
            // From API 26, focus is released with the stored request. The field is then cleared
            // either way, so a later alert starts with none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (RisoFirebaseMessagingService.audioFocusRequest != null) {
                    PlatformCalls.abandonAudioFocus(audioManager, RisoFirebaseMessagingService.audioFocusRequest);
                }
                RisoFirebaseMessagingService.audioFocusRequest = null;
            } else {
                // Before API 26 the listener-based call is used, with no listener.
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {
        }
    }
}
