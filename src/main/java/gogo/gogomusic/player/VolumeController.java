/*
 * Reports the music, system and voice-call stream volumes as percentages of each stream's maximum
 * through the CounterSource getters.
 */
package gogo.gogomusic.player;

import android.content.Context;
import android.media.AudioManager;

import app.scale.net.CounterSource;

public class VolumeController implements CounterSource {
    private AudioManager audioManager;

    @Override
    public int getCount() {
        int currentVolume = -1;
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer division truncates: volume 7 of maximum 15 gives 700 / 15 = 46.
        currentVolume = currentVolume * 100 / maxVolume;
        return currentVolume;
    }

    @Override
    public int getLimit() {
        int currentVolume;
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        currentVolume = currentVolume * 100 / maxVolume;
        return currentVolume;
    }

    @Override
    public int getOffset() {
        int currentVolume;
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        currentVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        currentVolume = currentVolume * 100 / maxVolume;
        return currentVolume;
    }

    public VolumeController(Context activityPlayForm) {
        // The AudioManager is fetched once here and shared by all three getters.
        audioManager = (AudioManager) activityPlayForm
                .getSystemService(Context.AUDIO_SERVICE);
    }
}
