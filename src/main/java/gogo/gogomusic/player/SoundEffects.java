/*
 * Plays short effect sounds from one SoundPool kept in static fields and shared by all instances.
 * The first construction loads all six raw resources, and later instances reuse them.
 */
package gogo.gogomusic.player;

import android.content.Context;
import android.media.SoundPool;

import com.jalrevex.ring.R;

public class SoundEffects
{
	private static SoundPool soundPool;
	private static int highscoreSound;
	private static int tempoSound;
	private static int star1Sound;
	private static int star2Sound;
	private static int star3Sound;
	private static int score100Sound;
	
	public SoundEffects(Context context) {
		loadSounds(context);
	}

	private void loadSounds(Context context) {
		if (soundPool == null) {
			// At most 5 streams play at once. Loading is asynchronous, so a sound played before
			// its sample finishes loading is not heard.
			soundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
			tempoSound = soundPool.load(context, R.raw.tempo, 0);
			highscoreSound = soundPool.load(context, R.raw.highscore, 0);
			star1Sound = soundPool.load(context, R.raw.star_1, 0);
			star2Sound = soundPool.load(context, R.raw.star_2, 0);
			star3Sound = soundPool.load(context, R.raw.star_3, 0);
			score100Sound = soundPool.load(context, R.raw.score100, 0);
		}
	}
	
	public void playTempo() {
		try {
			soundPool.play(tempoSound, 1, 1, 0, 0, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void playEffect(int level) {
		// Levels 1 to 3 pick the star sounds, 0 the high-score sound and 100 the score-100 sound;
		// any other level passes sound ID 0. Effects play at volume 0.3, while the tempo tick
		// plays at full volume.
		int sound = 0;
		if (level == 1) sound = star1Sound;
		else if (level == 2) sound = star2Sound;
		else if (level == 3) sound = star3Sound;
		else if (level == 0) sound = highscoreSound;
		else if (level == 100) sound = score100Sound;

		try {
			soundPool.play(sound, 0.3f, 0.3f, 0, 0, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void release() {
    }
}
