/*
 * MIDI sink that waits for one triggering event after activate(): in e-organ music mode the halt
 * command ends the wait, and otherwise a note-on with non-zero velocity stores its key minus 21
 * (60 gives 39) and ends it.
 */
package gogo.gogomusic.playback;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import engine.core.music.notes.NoteEvent;

class ModeListener implements MidiSink {
	private boolean done = false;
	private NoteEvent note;
	private boolean isMusicMode = false;
	
	boolean runable = false;

	public ModeListener(boolean isMusicMode ) {
		this.isMusicMode = isMusicMode;
	}

	@Override
	public void send(MidiMessage message, long timestamp) {
		System.out.println("isMusicMode "+isMusicMode);
		if(!runable)return;
		int command = message.getStatus();
		if(AppConfig.isEOrgan&&isMusicMode&&command==AppConfig.haltCommand){
			done = true;
			System.out.println("smartstart eorgan halt.");
			return;
		}
		
		// The status must equal 0x90 exactly, so note-ons on channels other than the first are
		// ignored.
		if (command == 0x90 && message.getData2() > 0) {
			note.note = message.getData1() - 21;
			done = true;
			System.out.println("smartstart key.");
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isDone() {
		return done;
	}

	public NoteEvent getCurrentNote() {
		return note;
	}

	public void activate() {
		runable = true;
		note = new NoteEvent();
	}
}
