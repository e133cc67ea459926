/*
 * Plays a sequence as an AbstractPlayer: file playback goes to a MidiPlayer, and key on and off
 * events are sent as live MIDI messages through a sender that MidiDriver supplies lazily.
 * onPlayState swaps states 1 and 2 for the parent and maps the state to a player mode. The playing
 * flag, set by onEnd or onStartAt and cleared by stop, keeps later state changes from restarting
 * the player. stop silences all notes and closes the sender.
 */
package gogo.gogomusic.player;

import app.midi.driver.MidiDriver;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import engine.audio.player.base.AbstractPlayer;
import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.PlaybackController;

import java.util.Vector;

public class MidiPlaybackController extends AbstractPlayer{

	private MidiPlayer player;
	private MidiSink sender;
	private String path;
	private boolean playing;
	private PlaybackController sequence;
	
	public MidiPlaybackController(PlaybackContext service, String filePath, PlaybackController midiSeq) {
		super(service);
		playing = false;
		player = new MidiPlayer();
		setSource(filePath, midiSeq);
	}
	
	public void setSource(String mpath, PlaybackController seq){
		path = mpath;
		sequence = seq;
	}
	
	@Override
	public void onActive(boolean isActive) {
		super.onActive(isActive);
		if(isActive){
			player.setFilePath(path);
			// Mode -1 plays the file path set just before.
			player.play(sequence, -1);
		}
	}
	
	@Override
	public void onKeysOff(Vector<NoteEvent> notes) {
		if(sender == null)
			sender = MidiDriver.getSender();
		// 0x80 is the note-off status; onKeysOn uses 0x90, note on.
		sendNotes(notes, 0x80);
	}
	
	@Override
	public void onKeysOn(Vector<NoteEvent> notes){
		if(sender == null)
			sender = MidiDriver.getSender();
		sendNotes(notes, 0x90);
	}
	
	@Override
	public void onPlayState(PlaybackController midiSeq, int state) {
		//状态1和2互换后交给父类
		super.onPlayState(midiSeq, 
					(state==1)?2:(
						(state==2)?1:state));
		if(playing)	return;
		
		// State 1 becomes mode 2, 2 becomes 1, 3 becomes -1, and any other state mode 0.
		int mode = 0;
		switch(state){
		case 1:
			mode = 2;
			break;
		case 2:
			mode = 1;
			break;
		case 3:
			mode = -1;
			break;
		}
		
		player.play(midiSeq, mode);
	}
	
	@Override
	public void onEnd(PlaybackController midiSeq) {
		playing = true;
		super.onEnd(midiSeq);
		player.onEnd(midiSeq);
	}
	
	@Override
	public void onStartAt(PlaybackController midiSeq, long currentTick) {
		playing = true;
		super.onStartAt(midiSeq, currentTick);
		player.onStartAt(midiSeq, currentTick);
	}
	
	@Override
	public void stop(){
		super.stop();
		player.stop();
		playing = false;
		if(sender != null){
			//控制器消息：关闭所有声音
			MidiMessage msg = new MidiMessage();
			msg.setStatus(0xB0);
			msg.setData1(0x78);
			msg.setData2(0x00);	
			// The sender is closed and cleared, so the next key event fetches a new one.
			sender.send(msg, -1);
			
			sender.close();
			sender = null;
		}
	}
	
	private void sendNotes(Vector<NoteEvent> notes, int status){
		if(notes.isEmpty()) return;
		
		MidiMessage[] msgs = new MidiMessage[notes.size()];
		for(int i = 0, nt; i < notes.size(); i++){
			NoteEvent noteEvent = notes.elementAt(i);
			msgs[i] = new MidiMessage();
			// A positive state adds 6, so 0x90 becomes 0x96; the same value is passed to
			// setChannel. Data1 is the event channel plus 21, and data2 is always 60.
			if(noteEvent.state > 0)
				nt = status + 0x06;
			else
				nt = status;
			msgs[i].setStatus(nt);
			msgs[i].setChannel(nt);
			
			msgs[i].setData1(noteEvent.channel+21);
			msgs[i].setData2(60);
			
			// Messages are still built when no sender exists, but only sent when one does.
			if(sender != null)
				sender.send(msgs[i], -1);
		}	
	}


}
