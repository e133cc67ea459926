/*
 * Keeps `player` and a MidiPlayer in step across start, seek, end and stop events, and decides how
 * the MidiPlayer starts. The transitioning flag is set by onStartAt and onEnd and cleared only by
 * stop. While it is set, playWithMode still passes the mode to `player` but does not start the
 * MidiPlayer.
 */
package gogo.gogomusic.player;

import java.io.File;
import java.util.Vector;

import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.PlaybackContainer;
import gogo.gogomusic.playback.PlaybackListener;
import gogo.gogomusic.playback.PlayerFlags;

// 播放控制器，把播放事件同时转发给乐谱播放器和 MIDI 播放器
public class PlaybackController implements PlaybackListener {

	private d.a.a.c.c.e_2 player;
	private boolean transitioning = false;
	private MidiPlayer fallbackPlayer;
	String path;

	public PlaybackController(d.a.a.c.c.e_2 aPlayer, String filePath, PlaybackContainer container) {
		fallbackPlayer = new MidiPlayer();
		player = aPlayer;
		prepare(filePath, container);
	}

	@Override
	public void onStart(PlaybackContainer container) {
		player.a(container);
	}

	public void prepare(String filePath, PlaybackContainer container) {
	}

	/**
	 * Two mode values are derived. `player` gets 1 and 2 swapped unless
	 * PlayerFlags.directTrackMode is set. The MidiPlayer always gets 1 and 2 swapped, 3 mapped to
	 * -1 and anything else mapped to 0. Example: mode 3 sends 3 to `player` and -1 to the
	 * MidiPlayer.
	 */
	public void playWithMode(PlaybackContainer container, int mode) {
		int realMode = mode;
		if (PlayerFlags.directTrackMode) {
			realMode = mode;
		} else {
			if (mode == 1) {
				realMode = 2;
			} else if (mode == 2) {
				realMode = 1;
			}
		}
		player.b(realMode);
		if (transitioning) {
			return;
		}
		if (mode == 1) {
			mode = 2;
		} else if (mode == 2) {
			mode = 1;
		} else if (mode == 3) {
			mode = -1;
		} else {
			mode = 0;
		}
		// 开启时优先播放同名的 wma 或 mp3 文件
		if (PlayerFlags.playAudioFiles && this.path != null) {
			// The stem keeps everything before the last dot, e.g. "/music/song.mid" is tried as
			// "/music/song.wma" and then "/music/song.mp3". A file that exists is played with mode
			// -1 instead of the derived mode.
			int i = this.path.lastIndexOf('.');
			String p = this.path.substring(0, i) + ".wma";
			File file = new File(p);
			
			if (file.exists()) {
				fallbackPlayer.setFilePath(p);
				fallbackPlayer.play(container, -1);
				return ;
			}else{
				p = this.path.substring(0, i) + ".mp3";
				file = new File(p);
				if (file.exists()) {
					fallbackPlayer.setFilePath(p);
					fallbackPlayer.play(container, -1);
					return ;
				}else{
					System.out.println("can't find " + p);
				}
			}
		}
		fallbackPlayer.play(container, mode);
	}

	@Override
	public void onStartAt(PlaybackContainer container, long msSinceStart) {
		transitioning = true;
		player.a(container, msSinceStart);
		fallbackPlayer.onStartAt(container, msSinceStart);
	}

	@Override
	public void onPosition(int metronome) {
		player.a(metronome);
	}

	@Override
	public void onKeysOn(Vector<NoteEvent> notes) {
		player.a(notes);
	}

	@Override
	public void onKeysOff(Vector<NoteEvent> notes) {
		player.b(notes);
	}

	@Override
	public void stop() {
		player.stop();
		fallbackPlayer.stop();
		transitioning = false;
	}

	@Override
	public void onEnd(PlaybackContainer container) {
		transitioning = true;
		player.b(container);
		fallbackPlayer.onEnd(container);
	}

}
