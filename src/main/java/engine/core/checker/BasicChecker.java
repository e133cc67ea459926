/*
 * Pitch analyzer that records microphone audio into numbered history files through an SscWriter
 * thread and reads time ranges of it back. onBegin starts the writer and drops the cached index;
 * onEnd stops it and waits on the writer's static finished flag; reset deletes the history files.
 * readChunks uses the index of (start time, file number) pairs to open only the files that overlap
 * the requested range, and returns the chunks whose time falls inside it. Count and score
 * callbacks are kept, so a result dialog is filled whether it is set before or after they arrive.
 */
package engine.core.checker;

import android.util.Log;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AudioChunk;
import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.player.ScoreDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class BasicChecker extends PitchAnalyzer {

	/**
	 * The same directory SscWriter writes to.
	 */
	private final String historyDir = AppGlobals.getRootPath() + "/history/check";
	// pairs of (start time, file number)
	private int[] index;
	private ScoreDialog resultDialog;
	private int[] counts;
	private int percent;
	private SscWriter writer;

	private void clearHistory() {
		File dir = new File(historyDir);
		// Created when missing, because SscWriter ends without recording if the directory is
		// absent.
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}

	private static void closeQuietly(DataInputStream dis) {
		if (dis == null)
			return;
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Vector<AudioChunk> readChunks(int start, int end) {
		Vector<AudioChunk> shiftedNotes = new Vector<AudioChunk>();
		File dir = new File(historyDir);
		if (!dir.exists()) {
			Log.e("SmartChecker", "no check file!");
			return shiftedNotes;
		}

		// The index is read once and cached until onBegin resets it.
		if (index == null) {
			File f0 = new File(dir, "index.ssc");
			if (f0.exists()) {
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(
							new FileInputStream(f0));
					// index.ssc holds a count followed by that many ints, which pair up as start
					// time and file number.
					index = new int[dis.readInt()];
					for (int i = 0; i < index.length; i++) {
						index[i] = dis.readInt();
					}
					dis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					index = null;
					e.printStackTrace();
				} finally {
					closeQuietly(dis);
				}
			} else {
				Log.e("SmartChecker", "no index file!");
			}
		}

		if (index == null)
			return shiftedNotes;
		// A file spans from its start time to the next pair's start time, or to end for the last
		// file. E.g. index 0,0, 2000,1, 4000,2 with start 2500 and end 3500 skips file 0, reads
		// file 1, then stops because 4000 reaches end.
		for (int i = 0; i < index.length / 2; i++) {
			int t = i * 2;
			int start2 = index[t];
			int findex = index[t + 1];
			int end2;
			if (t + 2 < index.length)
				end2 = index[t + 2];
			else
				end2 = end;
			if (start2 >= end || end2 < start)
				continue;
			File f = new File(dir, findex + ".ssc");
			Log.i("SmartChecker", "file index " + findex);
			if (f.exists()) {
				DataInputStream dis = null;
				try {
					Vector<AudioChunk> vector = new Vector<AudioChunk>();
					dis = new DataInputStream(
							new FileInputStream(f));
					// Each file is a record count followed by records of length, elapsed time,
					// timeline position, PCM size and PCM bytes, as SscWriter lays them out.
					int len = dis.readInt();
					int bn = len;
					while (bn-- > 0) {
						int ff = dis.readInt();
						int tm = dis.readInt();
						int pt = dis.readInt();
						int size = dis.readInt();
						// The length covers the three ints after it plus the PCM, so 640 PCM bytes
						// must show 652; a mismatch is only logged and reading continues.
						if (ff != 12 + size) {
							Log.e("SmartChecker", "format error " + ff + "," + size);
						}
						AudioChunk nbf = new AudioChunk();
						nbf.data = new byte[size];
						nbf.length = tm;
						nbf.offset = pt;
						dis.readFully(nbf.data, 0, size);
						vector.addElement(nbf);
					}
					dis.close();

					for (int j = 0; j < len; j++) {
						AudioChunk nbb = vector.get(j);
						// Only chunks positioned in [start, end) are kept, and the scan of this
						// file stops at the first one at or past end.
						if (nbb.offset >= end)
							break;
						if (nbb.offset >= start && nbb.offset < end) {
							shiftedNotes.addElement(vector.get(j));
						}
					}
					vector.clear();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(dis);
				}
			} else {
				Log.e("SmartChecker", "no ssc file!");
			}
			if (end2 >= end)
				break;
		}

		return shiftedNotes;
	}

	@Override
	public void onScore(int progress) {
		percent = progress;
		// Refreshes the dialog, so a score that arrives after setResultDialog still reaches it.
		if (resultDialog != null)
			setResultDialog(resultDialog);
	}

	@Override
	public void onCounts(int mid, int low, int high, int score) {
		counts = new int[] { mid, low, high, score };
	}

	/** Right notes are the good and perfect ones, wrong the missed; stars count the perfect. */
	public void setResultDialog(ScoreDialog dialog) {
		resultDialog = dialog;
		// Without counts only the dialog is stored, and onScore fills it in later.
		if (counts != null) {
			dialog.setCount(counts[3], counts[0] + counts[2], counts[1], counts[2]);
			dialog.setScore(percent);
		}
	}

	/**
	 * Only a writer that is already started receives it; before onBegin or after onEnd, the
	 * listener is dropped.
	 */
	public void setRecorder(AssetSource listener) {
		if (writer != null)
			writer.listener = listener;
	}

	@Override
	public void reset() {
		clearHistory();
	}

	@Override
	public void onBegin() {
		Log.i("SmartChecker", "start");
		writer = new SscWriter();
		Thread thread = new Thread(writer);
		// NORM_PRIORITY + 1 gives the writer priority 6.
		thread.setPriority(Thread.NORM_PRIORITY + 1);
		thread.start();
		// Forces the next readChunks to reload the index.ssc this recording writes.
		index = null;
	}

	@Override
	public void onEnd() {
		Log.i("SmartChecker", "stop");
		if (writer != null) {
			writer.stop();
			writer = null;
			// finished is static in SscWriter, and the new writer's constructor set it false, so
			// this waits until that writer has closed its files and index.
			while (!SscWriter.finished) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
