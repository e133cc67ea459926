/*
 * Bridges playback-engine callbacks to a LinkPlayer and keeps a local AudioPlayer running
 * alongside it. Event, level and engine callbacks pass straight to the delegate. advance,
 * startFromBeginning and stop drive both players, and the playing flag they set decides whether
 * playMode still configures the audio player.
 */
package gogo.gogomusic.player;

import device.link.remote.sync.player.LinkPlayer;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.Listener;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.io.File;
import java.util.Vector;

public class AudioFilePlayer implements Listener {

	String filePath;
	private LinkPlayer delegate;
	private AudioPlayer sequencer;
	/**
	 * Set by advance and startFromBeginning and cleared by stop; while it is set, playMode changes
	 * only the delegate's speed.
	 */
	private boolean playing = false;

	public AudioFilePlayer(LinkPlayer p, String path, PlaybackEngine source) {
		sequencer = new AudioPlayer();

		delegate = p;
		prepare(path, source);
	}

	@Override
	public void onChannelEvent(int level) {
		delegate.setLevel(level);
	}

	@Override
	public void tick(PlaybackEngine engine) {
		delegate.setEngine(engine);
	}

	public void playMode(PlaybackEngine engine, int mode) {
		int speed = mode;
		// Unless keepModeOrder is set, modes 1 and 2 are swapped for the delegate, so mode 1 gives
		// speed 2; 0, 3 and any other value pass through unchanged.
		if (!AppConfig.keepModeOrder) {
			switch (mode) {
			case 1:
				speed = 2;
				break;
			case 2:
				speed = 1;
				break;
			case 3:
				break;
			default:
				break;
			}
		}
		delegate.setSpeed(speed);

		if (playing) {
			return;
		}
		// level for the audio player, derived from the original mode
		switch (mode) {
		case 0:
			mode = 0;
			break;
		case 1:
			mode = 2;
			break;
		case 2:
			mode = 1;
			break;
		case 3:
			// Mode 3 becomes -1, the same level passed below when a companion file is played.
			mode = -1;
			break;
		default:
			mode = 0;
			break;
		}
		
		if(AppConfig.useCompanionAudio)
		{
			if(filePath!=null)
			{
		         // Looks for a companion .wma and then a .mp3 with the same stem beside the score
		         // file; the first one found is played at level -1 instead of the mapped mode.
		         int lastDot = filePath.lastIndexOf('.');
				String wmaPath = filePath.substring(0, lastDot)+".wma";
				File wmaFile = new File(wmaPath);
				if(wmaFile.exists())
				{
					sequencer.setPath(wmaPath);
					sequencer.playMode(engine, -1);
					return;
				}
				wmaPath = filePath.substring(0, lastDot)+".mp3";
				 wmaFile = new File(wmaPath);
				if(wmaFile.exists())
				{
					sequencer.setPath(wmaPath);
					sequencer.playMode(engine, -1);
					return;
				}
				// Reached when neither file exists; the message names the .mp3 path, and the audio
				// player then falls back to the mapped mode.
				System.out.println("can't find "+wmaPath);
			}
		}
		sequencer.playMode(engine, mode);
	}

	@Override
	public void advance(PlaybackEngine engine, long time) {
		playing = true;
		delegate.advance(engine, time);
		sequencer.advance(engine, time);
	}

	public void prepare(String path, PlaybackEngine engine) {

	}

	@Override
	public void onEvents(Vector<NoteEvent> notes) {
		delegate.onEvents(notes);
	}

	@Override
	public void startFromBeginning(PlaybackEngine engine) {
		playing = true;
		delegate.startPlayback(engine);
		sequencer.tick(engine);
	}

	@Override
	public void onBatch(Vector<NoteEvent> notes) {
		delegate.onBatch(notes);
	}

	@Override
	public void stop() {
		delegate.stop();
		sequencer.stop();
		// Clearing the flag lets the next playMode configure the audio player again.
		playing = false;
	}

}
