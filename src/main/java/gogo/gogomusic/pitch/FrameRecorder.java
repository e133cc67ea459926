package gogo.gogomusic.pitch;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Records the note heard in each analysis frame while frequency generation is on, and saves them
 * as a score's "xv" sibling file: a 4-byte count, then one byte per frame, the layout that
 * playback.MidiDataReader.load reads back.
 */
public class FrameRecorder {
	private Vector<Integer> frames = new Vector<Integer>();

	public void begin() {
		frames.clear();
	}

	public void record(int note) {
		frames.addElement(note);
	}

	public void save(String path) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				out.write(frames.elementAt(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileUtil.writeBytes(new File(path), bytes.toByteArray());
	}
}
