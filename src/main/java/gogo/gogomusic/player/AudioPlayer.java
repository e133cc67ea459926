/*
 * Plays a note sequence through MediaPlayer by writing its MIDI bytes to history/play.mid, or, in
 * mode -1, by playing a path set earlier. prepare loads the file silently at volume 0. tick or
 * advance then unmutes, seeks and starts, and stop pauses. The idle flag makes each start run once
 * per pause, and stop act only while playing. Most Listener event callbacks are empty, since
 * MediaPlayer renders the whole file.
 */
package gogo.gogomusic.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.FileUtils;
import gogo.gogomusic.common.Logger;
import gogo.gogomusic.pitch.Listener;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

//播放midi文件的播放器
public class AudioPlayer implements Listener{

	private File midFile;
	private String filePath;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Milliseconds added to every seek. It is zero for ordinary files; for .wma it comes from a
	 * sidecar text file.
	 */
	private int seekOffset;
	private final String historyDir;
	private int playMode;
	/**
	 * True while paused or never started. tick and advance act only when it is true, and stop only
	 * when it is false.
	 */
	private boolean idle;
	
	public AudioPlayer() {
		historyDir = AppConfig.getBaseDir() + "/history";
		filePath = "";
		seekOffset = 0;
		idle = true;
	}

	/**
	 * Creates the directory and an empty play.mid if missing. Callers detect failure by filePath
	 * staying empty, since it is set only on success.
	 */
	private boolean prepareFile(String dir, int mode){
		midFile = new File(dir);
		try{
			if(!midFile.exists())
				midFile.mkdir();
			midFile = new File(midFile, "play.mid");
			if(!midFile.exists())
				midFile.createNewFile();
		}catch(Exception e){
			return false;
		}
		
		filePath = midFile.getAbsolutePath();
		
		return true;
	}
	
	private boolean startPlayback(PlaybackEngine midiSeq){
		int pm = playMode;
		// Mode -1 writes nothing and plays whatever setPath stored. Modes 0, 1 and 2 overwrite
		// history/play.mid with the matching byte form of the sequence.
		if(pm != -1){
			filePath = "";
			prepareFile(historyDir, pm);
			if(filePath == null || filePath.length() == 0)
				return false;
			if(!midFile.exists())
				return false;
			try {
				FileOutputStream ost = new FileOutputStream(midFile);
				// Any mode other than 0, 1 or 2 writes nothing, so play.mid is left truncated to
				// zero bytes.
				switch(playMode){
				case 0:
					byte[] realbytes = midiSeq.getTrackBytes(true);
					ost.write(realbytes);
					break;
				case 1:
					byte[] rbytes = midiSeq.getSecondaryBytes(true);
					ost.write(rbytes);
					break;
				case 2:
					byte[] qbytes = midiSeq.getTertiaryBytes(true);
					ost.write(qbytes);
					break;
				}
				ost.flush();
				ost.close();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("ss midiplayer", "play error");
			}
		}
		
		// reset returns a player used before to the idle state, so setDataSource is allowed.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
			// Prepared at volume 0. Sound starts only in tick or advance, which restore the
			// volume and seek first.
			mediaPlayer.setVolume(0f, 0f);
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp2) {
					// Non-wma files are started and paused at once. For a .wma file the offset is
					// read instead; song.wma gives song.txt, since the last three characters are
					// replaced.
					if(!filePath.endsWith(".wma")){
						mediaPlayer.start();
						mediaPlayer.pause();
						seekOffset = 0;
					}else{
						//wma文件的起始偏移保存在同名txt文件中
						File pf = new File(filePath.substring(0, filePath.length()-3) + "txt");
						if(pf.exists()){
							String offset = FileUtils.readTextDefault(pf);
							seekOffset = Integer.parseInt(offset);
						}
					}
				}
				
			});;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void setPath(String fp){
		filePath = fp;
	}
	
	/**
	 * Clears the reference so the next prepare or play builds a new MediaPlayer.
	 */
	public void release(){
		if(mediaPlayer != null){
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			System.out.println("clear Midi Player");
		}
	}

	@Override	
	public void startFromBeginning(PlaybackEngine midiSeq) {}

	/**
	 * Unlike prepare, this always writes the track bytes, prepares synchronously, starts at full
	 * volume at once and marks the player busy.
	 */
	public boolean play(PlaybackEngine midiSeq, int mode){
		if(mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		
		filePath = "";
		// Uses the playMode field from the last prepare; the mode argument is not read here.
		prepareFile(historyDir, playMode);
		
		if(filePath == null || filePath.length() == 0)
			return false;
		if(!midFile.exists())
			return false;
		try {
			FileOutputStream ost = new FileOutputStream(midFile);
			byte[] qbytes = midiSeq.getTrackBytes(true);
			ost.write(qbytes);
			ost.flush();
			ost.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// A synchronous prepare lets start follow at once.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		idle = false;
		
		return true;
	}
	
	public boolean prepare(PlaybackEngine midiSeq, int mode){
		playMode = mode;
		if(mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		return startPlayback(midiSeq);
	}
	
	@Override
	public void stop() {
		// Pausing rather than stopping keeps the player prepared, so tick or advance can seek and
		// resume.
		if(idle)
			return;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();
		idle = true;
	}
	
	@Override
	public void tick(PlaybackEngine midiSeq) {
		if(!idle)	return;
		idle = false;
		if(mediaPlayer != null){
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.seekTo(seekOffset);
			mediaPlayer.start();
		}
	}
	
	@Override
	public void advance(PlaybackEngine midiSeq, long l) {
		if(!idle)	return;
		idle = false;
		if(mediaPlayer != null){
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.seekTo(((int)l) + seekOffset);
		}
		if(mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void onBatch(Vector<NoteEvent> offs) {}

	@Override
	public void onEvents(Vector<NoteEvent> ons) {}

	@Override
	public void onChannelEvent(int l) {}

	@Override
	public void playMode(PlaybackEngine midiSeq, int mode) {
		prepare(midiSeq, mode);
	}
}
