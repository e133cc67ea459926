/*
 * Records live MIDI input from a USB device into a single track and saves it as a type-1 MIDI file
 * with an index entry and an info file. setEndTime must run first: it registers this sink with
 * UsbMidi, resets the track and per-note state, and fixes the start time. send then timestamps
 * each accepted message relative to that start. save unregisters the sink, builds the dated path,
 * writes the index entry and the info file, and then the MIDI data. load reads back the info of an
 * earlier recording, found directly or through the index, and keeps its title and duration for
 * getTitle and getSpeed.
 */
package gogo.gogomusic.player;

import android.content.Context;

import com.jalrevex.ring.R;

import app.midi.io.MidiWriter;
import app.midi.model.MidiMessage;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.TrackEvent;
import app.midi.driver.MidiSink;
import app.usb.UsbMidi;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.filebrowser.RecordInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MidiRecorder implements MidiSink {
	private PlayManager controller;
	/**
	 * Holds a released key while sustain is on; the velocity argument is accepted but not stored.
	 */
	class PendingNote {
		int key;
		public PendingNote(int key, int velocity) {
			this.key = key;
		}
	}
	private static int resolution = 960;
	private long startTime = 0L;
	private double tickScale;
	private MidiTrack sequence;
	private String midiPath;
	private ArrayList<PendingNote> pendingNotes;
	private boolean sustain = false;
	private String title;
	private int duration;
	/**
	 * Indexed by note number 0 to 126, which is why send rejects data1 above 126.
	 */
	private boolean[] noteDown;
	private boolean recording = false;
	private Context context;
	private String recordDir;
	public MidiRecorder(PlayManager controller, Context context) {
		// tickScale is resolution / 500, which is 1.92 ticks per millisecond, so a message 1000 ms
		// after startTime lands at tick 1920.
		this.tickScale = 1.0 * (double) resolution / 500.0;
		this.controller = controller;
		this.context = context;
	}

	private boolean writeMidi(File outputFile, int uploadTag) {
		// Track 0 is left empty and the recorded track follows it; terminateTracks closes both
		// before they are written as type 1.
		MidiSequence xevent = new MidiSequence(0.0f, resolution);
		xevent.addTrack(new MidiTrack());
		xevent.addTrack(sequence);
		xevent.terminateTracks();
		try {
			DataOutputStream output = new DataOutputStream(new FileOutputStream(outputFile));
			MidiWriter midiWriter = new MidiWriter();
			midiWriter.write(xevent, 1, output);
			output.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On failure the recorded track is dropped; save ignores the returned flag.
		this.sequence = null;
		return false;
	}

	private File createRecordFile(String fileName, int uploadTag) {
		initRecordDir();
		File parentDir = new File(recordDir);
		if (!parentDir.exists()) {
			parentDir.mkdir();
		}
		// mkdir creates only the last directory level, so the directory above recordDir must
		// already exist.
		File currentDir = new File(recordDir +"/" + SettingDevice.getCurrentDate());
		if (!currentDir.exists()) {
			currentDir.mkdir();
		}
		// The file path is recordDir/<date>/<name>_<time>.midi. The info file is the same path
		// plus "i", which load reads back.
		String midiPath = recordDir +"/"  + SettingDevice.getCurrentDate()+"/"+ ScoreIndexFile.fileStem(fileName) + "_" + SettingDevice.getCurrentTime() + ".midi";
		ScoreIndexFile converter = new ScoreIndexFile(fileName, this.context);
		converter.setTitle(midiPath);
		converter.save();
		// The last event's tick divided by 1000 is shown as minutes (value / 60) and a remainder
		// (value % 60); a tick of 125000 gives 125, shown as 2 and 5.
		long duration = sequence.getEvent(sequence.getEventCount() - 1).getTick() / 1000L;
		RecordInfo midiInfo = new RecordInfo();
		midiInfo.setBasics(fileName, "(总时长" + (duration / 60L) + "分" + (duration % 60L) + "秒)",
				SettingDevice.getCurrentDate() + " " + SettingDevice.getCurrentTime(), uploadTag);
		controller.currentFile = midiPath;
		RecordInfo.save(midiInfo, midiPath + "i", controller.player, -2);

		return new File(midiPath);
	}

	private void initRecordDir() {
		recordDir = AppGlobals.getRootPath() + "/history/" + AppGlobals.getSession(context).getUserId() + "record";
	}

	public RecordInfo load(String mp3FilePath, String midiFilePath) {
		ScoreIndexFile midiConverter;
		// An explicit MIDI path takes precedence; otherwise the path is looked up in the index
		// entry keyed by mp3FilePath. Null is returned when neither yields a path containing
		// .midi.
		if (midiFilePath != null) {
			this.midiPath = midiFilePath;
			if (this.midiPath.lastIndexOf(".midi") == -1) {
				return null;
			}
		} else {
			if (mp3FilePath == null) {
				return null;
			}
			midiConverter = new ScoreIndexFile(mp3FilePath, this.context);
			this.midiPath = midiConverter.getTitle();
			if (this.midiPath == null) {
				return null;
			}
		}
		if (this.midiPath.lastIndexOf(".midi") == -1) {
			return null;
		} else {
			RecordInfo midiInfo = RecordInfo.load(this.midiPath + "i", null);
			// The info's version field is stored as the duration that getSpeed returns.
			duration = midiInfo.getVersion();
			title = midiInfo.getTitle();
			return midiInfo;
		}
	}

	public void setLength(int duration) {
		this.duration = duration;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void send(app.midi.driver.MidiMessage event, long timeStamp) {
		int midiNoteNumber = event.getData1();
		// Messages count only while recording and with data1 from 0 to 126. The tick is the
		// milliseconds since startTime times tickScale, and it is negative until the delay given
		// to setEndTime has passed.
		if (recording && midiNoteNumber >= 0 && midiNoteNumber <= 126) {
			double delta = this.tickScale * (double) (System.currentTimeMillis() - this.startTime);
			int status = event.getStatus();
			// Status is matched exactly against 0x80, 0x90 and 0xB0, and any other status is
			// ignored; every recorded message is rebuilt on channel 1 with the incoming data
			// bytes.
			if (status != 0x80) {
				if (status != 0x90) {
					if (status != 0xB0) {
						return;
					}
					// only pedal controllers 64-67 are recorded
					if (event.getData1() == 64 || event.getData1() == 65 || event.getData1() == 66
							|| event.getData1() == 67) {
						MidiMessage message = MidiMessage.create3ByteMessage(event.getStatus(), 1, event.getData1(),
								event.getData2());
						TrackEvent trackEvent = new TrackEvent(message, (long) delta);
						sequence.addEvent(trackEvent);
					} else {
						return;
					}
				} else {
					// While sustain is on, a new press of a key cancels the first pending release
					// for that key; the loop breaks right after the removal so it does not keep
					// iterating the changed list.
					if (sustain) {
						for (PendingNote pendingNote : pendingNotes) {
							if (pendingNote.key == midiNoteNumber) {
								pendingNotes.remove(pendingNote);
								break;
							}
						}
					}
					noteDown[midiNoteNumber] = true;
					MidiMessage message = MidiMessage.create3ByteMessage(event.getStatus(), 1, midiNoteNumber,
							event.getData2());
					TrackEvent trackEvent = new TrackEvent(message, (long) delta);
					sequence.addEvent(trackEvent);
				}
			} else {
				// With sustain on, a release is only queued in pendingNotes and not written.
				// Otherwise it is written 40 ticks late, for example at 1960 instead of 1920.
				if (sustain) {
					PendingNote pendingNote = new PendingNote(midiNoteNumber, event.getData2());
					pendingNotes.add(pendingNote);
				} else {
					noteDown[event.getData1()] = false;
					MidiMessage message = MidiMessage.create3ByteMessage(event.getStatus(), 1, midiNoteNumber,
							event.getData2());
					TrackEvent trackEvent = new TrackEvent(message, (long) delta + 40L);
					sequence.addEvent(trackEvent);
				}
			}
		}
	}

	public void save(String fileName, int resId) {
		// Does nothing unless recording is on and a name is given. Recording stops and the sink is
		// unregistered before the empty check, so an empty take is discarded.
		if (recording && fileName != null) {
			UsbMidi.clearReceivers();
			recording = false;
			if (sequence == null || sequence.getEventCount() <= 0) {
				return;
			}
			File recordFile = createRecordFile(fileName, resId);
			if (recordFile != null) {
				writeMidi(recordFile, resId);
				controller.showTipLater(R.string.string_play_auto_save_recordfile);
				// If the USB device is not ready, a timer checks every 100 ms, starting after 100
				// ms; once the device is ready it hides the wait dialog and cancels the task.
				if (!UsbMidi.isReady()) {
					controller.canStart();
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							if (UsbMidi.isReady()) {
								controller.hideWaitDialog();
								this.cancel();
							}
						}
					};
					Timer timer = new Timer();
					timer.schedule(timerTask, 100L, 100L);
				}
			}
		}
	}

	@Override
	public void close() {
	}

	public boolean setEndTime(long delay) {
		// Recording starts even when no device opens; in that case no messages arrive and the
		// track keeps only its first event.
		if (!UsbMidi.openDevice()) {
			System.err.println("无法检测到 MIDI 设备！");
		} else {
			UsbMidi.addReceiver(this);
		}

		recording = true;
		sequence = new MidiTrack();
		startTime = System.currentTimeMillis() + delay;
		// The track begins with one note-off event at tick 0, so after setEndTime it is never
		// empty.
		MidiMessage message = MidiMessage.create3ByteMessage(128, 1, 10, 10);
		TrackEvent trackEvent = new TrackEvent(message, 0L);
		sequence.addEvent(trackEvent);
		pendingNotes = new ArrayList<PendingNote>();
		sustain = false;
		noteDown = new boolean[127];
		return true;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the value set by setLength or read by load.
	 */
	public int getSpeed() {
		return duration;
	}
}
