/*
 * On each audio focus change, reads the alert player held statically by the messaging service into
 * a local.
 */
package platform.bridge;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.example.ri_so.RisoFirebaseMessagingService;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
        MediaPlayer player = RisoFirebaseMessagingService.alertPlayer;
    }
}
