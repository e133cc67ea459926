/*
 * Runnable that records 16-bit mono microphone PCM at 8000 Hz into the history directory until
 * stopped. Each read becomes a chunk with a header of elapsed time, timeline position and byte
 * count. Once the pitch analyzer has a timestamp, chunks are grouped 50 to a numbered .ssc file,
 * and each file's start position and number are kept for index.ssc, which is written when
 * recording ends. An optional AssetSource listener receives each batch, and the static finished
 * flag tells BasicChecker.onEnd when every file is closed.
 */
package engine.core.checker;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.pitch.PitchAnalyzer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

class SscWriter implements Runnable {

	private final String historyDir = AppGlobals.getRootPath() + "/history/check";
	/**
	 * Static, so all writers share it; the constructor resets it for the writer about to start.
	 */
	public static volatile boolean finished;
	private int frameCount = 0;
	private volatile boolean running = true;
	public AssetSource listener;

	public SscWriter() {
		frameCount = 0;
		finished = false;
	}

	/**
	 * Writes the chunk count, then each chunk's length and bytes; chunks are cleared only after
	 * the stream closes without error.
	 */
	private void writeChunk(Vector<byte[]> chunks, File file, int time) {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new FileOutputStream(
					file));
			dos.writeInt(chunks.size());
			for (int i = 0; i < chunks.size(); i++) {
				byte[] bb = chunks.elementAt(i);
				dos.writeInt(bb.length);
				dos.write(bb);
			}
			dos.close();
			chunks.clear();
			Log.i("SmartChecker", "file out " + time);
		} catch (Exception e) {
			e.printStackTrace();
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioRecord.getMinBufferSize(8000,
				channelConfiguration, audioEncoding);
		// The buffer holds twice the minimum size, but each read requests half of it, which is the
		// minimum.
		bufferSize = bufferSize << 1;
		AudioRecord audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC, 8000,
				channelConfiguration, audioEncoding, bufferSize);
		byte[] buffer = new byte[bufferSize];
		try {
			Thread.sleep(50);
			audioRecord.startRecording();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed start skips the read loop, but the cleanup, file and index steps below
			// still run.
			running = false;
		}
		File dir2 = new File(historyDir);
		if (!dir2.exists()) {
			Log.e("SmartChecker", "checkDisk fail");
			audioRecord.release();
			finished = true;
			return;
		}
		long lastTimer = System.currentTimeMillis();
		int fileIndex = 0;
		int dataSize = 0;
		Vector<byte[]> chunks = new Vector<byte[]>(50);
		Vector<Integer> index = new Vector<Integer>(1000);
		finished = false;

		while (running) {
			int num = audioRecord.read(buffer, 0, bufferSize >> 1);
			int elapsedTime = (int) (System.currentTimeMillis() - lastTimer);
			// Once the analyzer has a timestamp, frameCount counts every pass. If that timestamp
			// is newer than the previous read, the timeline position restarts at 0.
			if (PitchAnalyzer.lastTimeMillis > 0) {
				frameCount++;
				if (lastTimer < PitchAnalyzer.lastTimeMillis) {
					Log.i("SmartChecker", "timer syn " + 0 + "ms");
					dataSize = 0;
				}
			}
			lastTimer = System.currentTimeMillis();
			// On the first synced pass, chunks gathered before sync go to the listener and are
			// then discarded with their index entries, so files start on the synced timeline. Each
			// chunk the listener receives begins with the 12-byte header built below.
			if (frameCount == 1) {
				if (listener != null)
					listener.writeBuffers(chunks, 12, false);
				index.clear();
				chunks.clear();
			}

			if (num > 0) {
				try {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeInt(elapsedTime);
					dos.writeInt(dataSize);
					// each file starts a new (time, file number) pair in the index
					if (chunks.isEmpty()) {
						index.addElement(Integer.valueOf(dataSize));
						index.addElement(Integer.valueOf(fileIndex));
						// The chunk is stamped with the position before its own elapsed time is
						// added. E.g. at 40 ms per read, 50 chunks take positions 0 to 1960, and
						// the next file's pair is 2000 and 1.
						dataSize += elapsedTime;
					} else
						dataSize += elapsedTime;

					dos.writeInt(num);
					dos.write(buffer, 0, num);
					dos.close();
					chunks.addElement(baos.toByteArray());
					// Before sync frameCount is 0, so no file is written and chunks keep growing
					// until the first synced pass clears them.
					if (chunks.size() >= 50 && frameCount > 0) {
						if (listener != null)
							listener.writeBuffers(chunks, 12, false);
						String filename2 = fileIndex + ".ssc";
						writeChunk(chunks, new File(dir2, filename2), dataSize);
						// Chunks that remain mean the write failed, so this file's index pair is
						// removed; the file number still advances.
						if (!chunks.isEmpty()) {
							index.setSize(index.size() - 2);
							chunks.clear();
						}
						fileIndex++;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (listener != null)
			listener.writeBuffers(chunks, 12, true);
		listener = null;
		try {
			audioRecord.stop();
			audioRecord.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A final partial file is written the same way under the current fileIndex.
		if (chunks.size() > 0) {
			String tempFile = fileIndex + ".ssc";
			writeChunk(chunks, new File(dir2, tempFile), dataSize);
			if (!chunks.isEmpty()) {
				index.setSize(index.size() - 2);
				chunks.clear();
			}
		}
		// Written as the number of values followed by each value, the layout
		// BasicChecker.readChunks expects.
		if (index.size() > 0) {
			String filename3 = "index.ssc";
			File dir3 = new File(dir2, filename3);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(dir3);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeInt(index.size());
				for (Iterator<Integer> it = index.iterator(); it.hasNext();) {
					dos.writeInt(it.next());
				}
				dos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// Set only after every file is closed, which releases BasicChecker.onEnd.
		finished = true;
	}
}
