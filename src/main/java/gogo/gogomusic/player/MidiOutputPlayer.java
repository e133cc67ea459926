/*
 * Sends notes from the playback engine to a USB MIDI writer while an AudioPlayer runs alongside
 * the inherited sequence player. Note callbacks open the writer on demand and turn each NoteEvent
 * into a message that is sent at once. playMode, advance and startFromBeginning go to both the
 * base player and the audio player, and the playing flag decides whether playMode still sets the
 * audio level. Pausing points the audio player at the path given to setSource, and stop silences
 * and closes the writer.
 */
package gogo.gogomusic.player;

import app.midi.usb.SequencePlayer;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.usb.UsbMidi;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.util.Vector;

public class MidiOutputPlayer extends SequencePlayer {
	private boolean playing = false;
	private String sourcePath;

	private PlaybackEngine mediaSource;
	private MidiSink midiOut;
	private AudioPlayer sequencer;

	public MidiOutputPlayer(PlayManager delegate, String path, PlaybackEngine source) {
		super(delegate);
		sequencer = new AudioPlayer();
		setSource(path, source);
	}



	/**
	 * onOff is the base status byte: 0x80 from onEvents and 0x90 from onBatch. Each note is sent
	 * at once with timestamp -1 while a writer is open, and is dropped otherwise.
	 */
	private void sendNotes(Vector<NoteEvent> notes, int onOff) {
		if (!notes.isEmpty()) {
			MidiMessage[] events = new MidiMessage[notes.size()];
			for (int i = 0; i < notes.size(); i++) {
				NoteEvent event = notes.elementAt(i);
				MidiMessage midiEvent = new MidiMessage();
				int status;
				// A positive state adds 6 to the status, so onBatch with state 1 gives 0x96; the
				// same value is also passed as the channel.
				if (event.state > 0) {
					status = onOff + 6;
				} else {
					status = onOff;
				}

				midiEvent.setStatus(status);
				midiEvent.setChannel(status);
				// Pitch is offset by 21, so targetPitch 39 becomes note 60; velocity is always 60.
				midiEvent.setData1(event.targetPitch + 21);
				midiEvent.setData2(60);
				events[i] = midiEvent;
				if (midiOut != null) {
					midiOut.send(events[i], -1);
				}
			}
		}
	}

	@Override
	public void playMode(PlaybackEngine engine, int mode) {
		// the base player gets modes 1 and 2 swapped
		int engineMode = mode;
		switch (mode) {
		case 1:
			engineMode = 2;
			break;
		case 2:
			engineMode = 1;
			break;
		case 3:
			break;
		default:
			break;
		}
		super.playMode(engine, engineMode);
		// Once playback has started, only the base player's mode changes; the audio level below is
		// set only before that.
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
			mode = -1;
			break;
		default:
			mode = 0;
			break;
		}
		sequencer.playMode(engine, mode);
	}

	@Override
	public void advance(PlaybackEngine engine, long time) {
		playing = true;
		super.advance(engine, time);
		sequencer.advance(engine, time);
	}

	public void setSource(String path, PlaybackEngine mediaSource) {
		this.sourcePath = path;
		this.mediaSource = mediaSource;
	}

	@Override
	public void onEvents(Vector<NoteEvent> notes) {
		if (midiOut == null) {
			// The writer is fetched on first use and again after each stop, because stop nulls it.
			midiOut = UsbMidi.getWriter();
		}
		sendNotes(notes, 0x80);
	}

	@Override
	public void setPaused(boolean paused) {
		super.setPaused(paused);
		// Only pausing restarts the audio player, from sourcePath at level -1; resuming just
		// unpauses the base player.
		if (paused) {
			sequencer.setPath(sourcePath);
			sequencer.playMode(mediaSource,-1);
		}
	}

	@Override
	public void startFromBeginning(PlaybackEngine engine) {
		playing = true;
		super.startFromBeginning(engine);
		sequencer.tick(engine);
	}

	@Override
	public void onBatch(Vector<NoteEvent> notes) {
		if (midiOut == null) {
			midiOut = UsbMidi.getWriter();
		}
		sendNotes(notes, 0x90);
	}

	@Override
	public void stop() {
		super.stop();
		sequencer.stop();
		playing = false;
		if (midiOut != null) {
			// Controller 120 with value 0 is the MIDI All Sound Off message, sent before closing
			// so that sounding notes stop.
			MidiMessage clearEvent = new MidiMessage();
			clearEvent.setStatus(0xB0);
			clearEvent.setData1(120);
			clearEvent.setData2(0);
			midiOut.send(clearEvent, -1);
			midiOut.close();
			midiOut = null;
		}
	}
}
