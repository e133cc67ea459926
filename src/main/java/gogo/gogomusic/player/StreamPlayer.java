/*
 * Plays a song through a media player while forwarding the base player's MIDI output over a
 * Bluetooth stream. onStartAt and onEnd set running and start a writer thread that drains the
 * pendingEvents queue, filled by send, every 10 ms. stop clears running, waits for that thread to
 * exit, then flushes a final F7 pair. Play-state changes go to the base player with states 1 and 2
 * swapped and, while not running, also drive the media player, which may switch to a .wma or .mp3
 * file beside filePath.
 */
package gogo.gogomusic.player;

import app.midi.checker.BluetoothChecker;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.midi.player.base.AbstractPlayer;
import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.PlaybackController;
import app.scale.net.FeatureFlags;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class StreamPlayer extends AbstractPlayer implements MidiSink {
	private PlaybackController source;
    String filePath = null;
	private String songPath;
	private MidiPlayer mediaPlayer;
	private boolean running = false;

	public StreamPlayer(PlaybackContext context, String path, PlaybackController trackManager) {		
		super(context);		
		super.setSink(this);
		mediaPlayer = new MidiPlayer();
		
		setSource(path, trackManager);
	}
	
	private boolean writing;
	private Vector<MidiMessage> pendingEvents;
	
	/**
	 * The queue is copied and cleared under its lock, so send is blocked only briefly, and the
	 * write happens outside the lock. Each message becomes two bytes, status then data1, so three
	 * queued messages produce a six-byte write. Nothing is written if the stream is null, and
	 * write errors are only printed.
	 */
	private void flushEvents(){
		if (pendingEvents == null || pendingEvents.isEmpty()){
			return;
		}
		
		Vector<MidiMessage> events = new Vector<MidiMessage>();
		
		
		synchronized(pendingEvents) {
			events.addAll(pendingEvents);
			
			pendingEvents.clear();
		}	
		
		int length = events.size();
		byte[] data = new byte[length << 1];
		
		for (int i = 0; i < length; i++) {
			int index = i << 1;
			MidiMessage msg = events.elementAt(i);
			data[index] = (byte) msg.getStatus();
			data[index + 1] = (byte) msg.getData1();
		}			
		
		OutputStream ose = BluetoothChecker.outputStream;
		if (ose != null) {
			try {
				ose.write(data);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}				
	}
	
	private void startWriter(){
		if (pendingEvents == null){
			pendingEvents = new Vector<MidiMessage>();
		}
		// Clearing here drops messages left over from an earlier run before the new writer starts.
		pendingEvents.clear();		
		
		new Thread(){
			@Override
			public void run() {				
				writing = true;
				
				while (running) {					
					flushEvents();
					
					try {
						Thread.sleep(10);
					} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				writing = false;
			}
		}.start();				
	}
	
	@Override
	public	void	send(		MidiMessage	message,
		    long		timeStamp	) {
		// Messages are dropped when there is no context, when settings.mode is 2, or before
		// startWriter has created the queue.
		if (context != null && context.settings.mode != 2 && pendingEvents != null){
			synchronized(pendingEvents) {
				pendingEvents.addElement(message);
			}	
		}
	}
	
	
	@Override
	public void onPlayState(PlaybackController trackManager, int stat) {
		int cmd = stat;
		
		// states 1 and 2 are passed swapped to the base player
		switch (stat) {
			case 1:
				cmd	= 2;
				break;
				
			case 2:
				cmd	= 1;
				break;
		}	
		
		super.onPlayState(trackManager, cmd);
		
		// Once onStartAt or onEnd has set running, the media player stops following state changes.
		if (running){
			return;
		}
		
		if (stat == 0){
			cmd = 0;
		}		
		else if (stat == 1){
			cmd = 2;
		}
		else if (stat == 2){
			cmd = 1;
		}
		else if (stat == 3){
			cmd = -1;
		}
		else{
			cmd = 0;
		}
		
		// The extension is replaced, for example song.mid becomes song.wma and then song.mp3. The
		// first file that exists is played with command -1 instead of cmd.
		if (filePath != null && !FeatureFlags.enabled) {
			int idx = filePath.lastIndexOf('.');
            String wmaPath = filePath.substring(0, idx) + ".wma";

            File file = new File(wmaPath);
            if (file.exists()) {
            	mediaPlayer.setFilePath(wmaPath);
            	mediaPlayer.play(trackManager, -1);
            	return;
            }
            else {
                String mp3Path = filePath.substring(0, idx) + ".mp3";

                file = new File(mp3Path);
                if (file.exists()) {
                	mediaPlayer.setFilePath(mp3Path);
                	mediaPlayer.play(trackManager, -1);
                	return;
                }
                else {
                	System.out.println(
            			"can't find " + mp3Path
           			);
                }
            }
		}
		
		mediaPlayer.play(trackManager, cmd);
	}
	
	@Override
	public void onKeysOn(Vector<NoteEvent> keys) {	
		
	}
	
	@Override
	public void onKeysOff(Vector<NoteEvent> keys) {
		
	}
	
	@Override
	public void onStartAt(PlaybackController trackManager, long time) {		
		running = true;
		
		super.onStartAt(trackManager, time);
		startWriter();
		mediaPlayer.onStartAt(trackManager, time);
	}
	
	@Override
	public void onEnd(PlaybackController trackManager) {
		running = true;
		super.onEnd(trackManager);
		startWriter();
		mediaPlayer.onEnd(trackManager);
	}	 
	
	public void setSource(String path, PlaybackController trackManager) {
		this.source = trackManager;
		this.songPath = path;
	}
	
	@Override
	public void onActive(boolean active) {
		super.onActive(active);
		
		if (active) {	
			mediaPlayer.setFilePath(songPath);
			mediaPlayer.play(source, -1);	
		}
	}
	
	@Override
	public boolean isDone() {		
		return false;
	}
	
	@Override
	public void close() {
		
	}
	
	@Override
	public void stop(){
		running = false;
		
		// Polls every 200 ms until the writer thread sees running cleared and exits, so its
		// flushEvents cannot overlap the final flush below.
		while (writing){
			try {
				Thread.sleep(200);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		super.stop();	
		
		if (pendingEvents != null){
			MidiMessage stopMsg = new MidiMessage();
			stopMsg.setStatus(0xF7);		
			stopMsg.setData1(0xF7);
			
			synchronized (pendingEvents) {
				pendingEvents.clear();			
			}			
			
			// send applies its own checks, so in mode 2 the F7 pair is not queued and the flush
			// writes nothing.
			send(stopMsg, 0);			
			flushEvents();
		}
		
		mediaPlayer.stop();
	}	
}
