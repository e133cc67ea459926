/*
 * Plays the game's two sound effects through a SoundPool, keyed by asset path. loadSounds loads
 * click and throw from the assets and maps each under its path both with and without a leading
 * slash. send looks up the given path and plays it when GameProgress.soundEnabled is set, and
 * ignores names it does not know.
 */
package gogo.gogomusic.pets.android;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import app.aquarium.GameProgress;
import app.aquarium.Notifier;

import java.io.IOException;
import java.util.Hashtable;

public class SoundPlayer implements Notifier {
    private SoundPool soundPool;
    private Hashtable<String,Integer> soundIds;

    public SoundPlayer(Activity activity) {
        loadSounds(activity.getAssets());
    }

    public void loadSounds(AssetManager assests) {
        soundIds = new Hashtable<String,Integer>();
        
    	// The pool survives repeated calls, but soundIds is rebuilt each time.
    	if (soundPool == null) {
            // Up to 3 streams at once; 3 is the music stream type (AudioManager.STREAM_MUSIC), and
            // 5 is the sample-rate-conversion quality argument.
            soundPool = new SoundPool(3, 3, 5);
    	}

    	try {
    		AssetFileDescriptor descriptor = assests.openFd("scene/click.wav");
    		// SoundPool loads asynchronously, so a play request made before loading finishes may
    		// make no sound.
    		int soundId = soundPool.load(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength(), 0);
    		descriptor.close();
    		
    		AssetFileDescriptor throwDescriptor = assests.openFd("scene/throw.wav");
    		int throwSoundId = soundPool.load(throwDescriptor.getFileDescriptor(), throwDescriptor.getStartOffset(), throwDescriptor.getLength(), 0);
    		throwDescriptor.close();
    		
    		soundPool.setVolume(soundId, 1.0f, 1.0f);
    		soundIds.put("scene/click.wav", soundId);
    		soundIds.put("/scene/click.wav", soundId);
    		soundIds.put("scene/throw.wav", throwSoundId);
    		soundIds.put("/scene/throw.wav", throwSoundId);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void stop(){
        
    }

    @Override
    public void send(String obj){
        if(!GameProgress.soundEnabled){
            // sound globally disabled
            return;
        }
        
        Integer soundId = soundIds.get(obj);
        if (soundId != null) {
            // Full volume on both channels, priority 0, no loop, normal playback rate.
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }
}
