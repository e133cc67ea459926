package gogo.gogomusic.firework;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundIds;

	/**
	 * params:sound - number assigned to sound at load loop - 0 once 1 repeat
	 * volume - 0 to 1
	 */
	public void play(int sound, int loop, float volume)
	{

		// sound must be a number given to load. An unknown key returns null, and unboxing it
		// throws NullPointerException.
		soundPool.play(soundIds.get(sound), volume, volume, // left and right vol
		1, // priority
		loop, // loop, 0 is once, 1 repeat
		1); // rate
	}

	public void init(Context context)
	{
		// Up to 25 sounds can play at once on the music stream.
		soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap<Integer, Integer>();

		// read the music stream volume
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void load(Context context, int sound, int soundNumber)
	{
		// Loading the same soundNumber again replaces the earlier mapping.
		soundIds.put(soundNumber, soundPool.load(context, sound, 1));
	}

}
