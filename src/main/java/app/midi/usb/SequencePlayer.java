/*
 * Plays a parsed MIDI sequence to a MIDI sink, driven by repeated tick calls from the playback
 * engine. playMode and loadSequence parse the chosen byte source and set the initial tempo.
 * resetTiming picks the sink and restarts the clock, and advance seeks to a time in milliseconds.
 * Each tick sends every event whose tick has been reached and then moves the play position on by
 * wall-clock time. The sequence, per-track positions, tempo and note-on table are static, so all
 * instances share one playback. stop silences the output, closes the sink and clears the sequence
 * and sink.
 */
package app.midi.usb;

import app.midi.driver.MidiSink;
import app.usb.UsbMidi;

import app.midi.io.MidiFileReader;
import app.midi.model.MidiMessage;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.TrackEvent;

import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.Listener;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.PlayManager;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class SequencePlayer implements Listener {
	protected MidiSink sink;
	protected PlayManager playManager;
	
	/**
	 * Static, so every SequencePlayer instance reads and writes the same sequence, positions and
	 * tempo.
	 */
	private static MidiSequence sequence;
	/**
	 * Per-track index of the next event not yet sent; tick resumes each track from here and
	 * advance rebuilds it from zero.
	 */
	private static Vector<Integer> trackPositions;
	private static double playPosition;
	private static MidiSink activeSink;
	private static double resolution;
	private static double ticksPerMs;
	/**
	 * Indexed [channel][note]; set on a sent note-on and cleared on a note-off, so stop knows
	 * which notes are still sounding.
	 */
	private static boolean[][] noteOn = new boolean[20][200];
	
	private boolean paused = false;
	private double speed = 1.0;
	private double lastTime = 0.0;

	private int mode;

	public SequencePlayer(PlayManager playManager) {
		this.playManager = playManager;
		// null means the default writer from UsbMidi is used
		sink = null;
	}

	public void setSink(MidiSink sink) {
		this.sink = sink;
	}

	@Override
	public void onEvents(Vector<NoteEvent> v) {
	}

	@Override
	public void onBatch(Vector<NoteEvent> v) {

	}

	// tempo meta message: microseconds per quarter note in three bytes
	public void handleMessage(MidiMessage message) {
		byte[] data = message.getData();
		
		if (data.length < 3) return;
		
		// Example: bytes 0x07 0xA1 0x20 give t = 500000 µs per quarter note, and with resolution
		// 480 ticksPerMs becomes 480 / 500 = 0.96; data shorter than three bytes leaves the tempo
		// unchanged.
		double t = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
		
		ticksPerMs = resolution / (t / 1000);
	}

	@Override
	public void tick(PlaybackEngine engine) {
		// Does nothing until a sequence has been loaded and resetTiming has chosen a sink, and
		// again after stop clears both.
		if (sequence == null || activeSink == null) return;

		for (int i = 0; sequence != null && i < sequence.getTrackCount(); i++) {
			MidiTrack track = sequence.getTrack(i);
			int j = trackPositions.elementAt(i);
			int jj;

			jj = track.getEventCount();
			// Sends the events whose tick is at or before playPosition and breaks at the first
			// later one, so this relies on each track's events being in tick order.
			for (; j < jj; j++) {
				TrackEvent e = track.getEvent(j);
				if (e.getTick() <= playPosition) {
					MidiMessage m = e.getMessage();
					int status = m.getStatus();
					if (status >= 0x80) {

						byte[] data = m.getData();
						byte data1 = 0;
						byte data2 = 0;
						int status2 = 0;

						if (data.length > 0)
							data1 = data[0];
						if (data.length > 1)
							data2 = data[1];
						if (data.length > 2)
							status2 = data[2];

						// The outgoing message takes its status from data[0], data1 from data[1]
						// and data2 from data[2]; only the track-2 remap below overwrites the
						// status with the message's own status.
						app.midi.driver.MidiMessage ev = new app.midi.driver.MidiMessage();
						ev.setStatus(data1);
						ev.setData1(data2);
                        if ( (status & 0xF0) == 0x90 ) {
							// Scales the velocity by volume: at 70 percent a velocity of 100 stays
							// 100; at 100 percent it becomes 142 and is clamped to 127.
							status2 = playManager.getVolumePercent() * status2;
							status2 /= 70;
							if (status2 > 127) status2 = 127;

							// notes of track 2 are moved to channel 6
							if (i == 2) {
								if ((AppConfig.oemEdition && !AppConfig.spEdition) || playManager.settings.quietMode ||
										AppConfig.flagJ || AppConfig.featureP) {
									status = 0x96;
									ev.setStatus(status);
								}
							}
							// Channel index for the note table, e.g. 0x96 - 0x90 = 6 after the
							// track-2 remap.
							int statusIdx = status - 0x90;
							if (statusIdx < 20)
								noteOn[statusIdx][data2] = true;
						}
                        if ( (status & 0xF0) == 0x80 ) {
							if (i == 2) {
								if ((AppConfig.oemEdition && !AppConfig.spEdition) || playManager.settings.quietMode
										|| AppConfig.flagJ || AppConfig.featureP) {
									status = 0x86;
									ev.setStatus(status);
								}
							}
							int statusIdx = status - 0x80;
							if (statusIdx < 20)
								noteOn[statusIdx][data2] = false;
						}
						// Quiet mode overrides the scaled value, so every message goes out with
						// data2 = 10.
						if (playManager.settings.quietMode) status2 = 10;
						ev.setData2(status2);
						
						if (activeSink != null) activeSink.send(ev, -1);
						
					} else if (status == 0x51) {
						handleMessage(e.getMessage());
					}					
				} else {
					break;
				}
			}

			// Saves where this track stopped so the next tick starts from there.
			trackPositions.setElementAt(j, i);
		}
		
		// Running: adds ticksPerMs times the milliseconds since the last tick, e.g. 0.96 × 20 ms =
		// 19.2 ticks. Paused: the position becomes the milliseconds since lastTime multiplied by
		// speed.
		if (!paused) {
			long t = System.currentTimeMillis();

			playPosition += ticksPerMs * (t - lastTime);
			lastTime = (double)t;
		} else {
			playPosition = (System.currentTimeMillis() - lastTime) * speed;
        }
	}
	
	/**
	 * Stores the mode so advance can reload the same source: 1 uses the tertiary bytes, 2 the
	 * secondary bytes, and any other value the track bytes. A null source keeps the sequence
	 * already loaded, and exceptions are only printed.
	 */
	public void playMode(PlaybackEngine playbackEngine, int mode) {
		this.mode = mode;
		try
		{
            byte[] trackBytes;
			switch (mode) {
                case 1:
                    byte[] tertiaryBytes = playbackEngine.getTertiaryBytes(false);
                    if (tertiaryBytes != null) {
                        loadSequence(tertiaryBytes);
                    }
				    break;
                case 2:
					byte[] secondaryBytes = playbackEngine.getSecondaryBytes(false);
                    if (secondaryBytes != null) {
                        loadSequence(secondaryBytes);
                    }
					break;
                default:
					trackBytes = playbackEngine.getTrackBytes(false);
                    if (trackBytes != null) {
                        loadSequence(trackBytes);
                    }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void advance(PlaybackEngine engine, long ms) {
		// Zeroes the position and picks the sink before seeking.
		resetTiming();

		if (!paused) {
			// The reload resets trackPositions and ticksPerMs to the initial tempo, so the seek
			// uses that tempo. For example, 2000 ms × 0.96 gives 1920 ticks.
			playMode(engine, mode);
			lastTime = (double)System.currentTimeMillis();
			playPosition = ((double)ms) * ticksPerMs;
		} else {
			long t = System.currentTimeMillis();

			lastTime = (double)(t - ms);
			playPosition = ((double)ms) * speed;
		}

		if (sequence == null) return;

		for (int i = 0; i < sequence.getTrackCount(); i++) {
			MidiTrack track = sequence.getTrack(i);
			
			int j, jj;
			
			jj = track.getEventCount();
			// Finds the first event at or after the target tick. Events exactly at the target stay
			// unsent for the next tick, and a track with nothing left gets its event count as its
			// index.
			for (j = 0; j < jj; j++) {
				TrackEvent e = track.getEvent(j);
				if (e.getTick() >= playPosition) {
					break;
				}
			}
			
			trackPositions.setElementAt(j, i);
		}
	}

	public void setPaused(boolean b) {
		paused = b;
	}

	public void loadSequence(byte[] b) {
		sequence = MidiFileReader.read(new ByteArrayInputStream(b));

		if (sequence == null) return;

		System.out.println("sequence Division Type "+sequence.getDivisionType());
		System.out.println("sequence Resolution "+sequence.getResolution());
		
		resolution = sequence.getResolution();
		// Starts every track at event 0.
		trackPositions = new Vector<Integer>(sequence.getTrackCount());

		for (int i = 0; i < sequence.getTrackCount(); i++)
			trackPositions.addElement(0);

		// speed is used only by the paused timing formulas in tick and advance.
		speed = 1.92;

		// find the initial tempo
		
		MidiTrack track = sequence.getTrack(0);
		int jj = track.getEventCount();
		
		// Only track 0's first tempo message counts; without one the MIDI default of 500000 µs
		// per quarter note applies.
		ticksPerMs = resolution / 500.0;
		for (int j = 0; j < jj; j++) {
			TrackEvent e = track.getEvent(j);
			MidiMessage m = e.getMessage();
			int status = m.getStatus();
			if (status == 0x51) {
				handleMessage(m);
				break;
			}
		}
	}

	protected void resetTiming() {
		playPosition = 0;
		lastTime = (double)System.currentTimeMillis();
		// An explicitly set sink takes precedence over UsbMidi's default writer.
		activeSink = sink == null ? UsbMidi.getWriter() : sink;
	}

	@Override
	public void startFromBeginning(PlaybackEngine engine) {
		resetTiming();
	}

	@Override
	public void stop() {
		// Nothing to silence if playback never chose a sink or stop already ran.
		if (activeSink == null) return;

		// all sound off
		app.midi.driver.MidiMessage ev = new app.midi.driver.MidiMessage();
		ev.setStatus(0xB0);
		ev.setData1(0x78);
		ev.setData2(0);
		activeSink.send(ev, -1);

		// Under these conditions it also sends a note-off with velocity 64 for each note still
		// flagged in the table, clearing each flag, because the all-sound-off message alone is not
		// relied on.
		if ( (AppConfig.oemEdition && AppConfig.screenWidth == 1280) || playManager.settings.quietMode) {
			for (int i = 0; i < noteOn.length; i++) {
				boolean[] noteOnValues = noteOn[i];
				for (int note = 0; note < noteOnValues.length; note++) {
					boolean on = noteOnValues[note];
					if (on) {
						noteOn[i][note] = false;
						ev.setStatus(0x80 | i);
						ev.setData1(note);
						ev.setData2(64);
						activeSink.send(ev, -1);
					}
				}
			}
		}

		// Closing the sink and clearing the sequence and sink makes tick return at once until
		// resetTiming and a new load run.
		if (activeSink != null) activeSink.close();

		sequence = null;
		activeSink = null;
		System.gc();
	}

	@Override
	public void onChannelEvent(int ch) {
	}

}
