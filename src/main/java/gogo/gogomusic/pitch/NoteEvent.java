package gogo.gogomusic.pitch;

import gogo.gogomusic.playback.ChordType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A single note event.
 */
public class NoteEvent {
	private static final int[] WHITE_OFFSETS_HIGH = { 39, 41, 43, 44, 46, 48, 50 };
	private static final int[] WHITE_OFFSETS_LOW = { 19, 20, 22, 24, 26, 27, 29 };
	
	/**
	 * Example, clef 1: pitch 44 gives 3, pitch 53 gives 8. Any other clef uses the low table.
	 * Remainders past the last offset, and pitches below the base where / and % go negative, fall
	 * back to 6 + 7 * (pitch / 12).
	 */
	public static int pitchLevel(int pitch, int clef) {
		pitch -= (clef == 1 ? 39 : 19);
		int offset = 0, v1 = pitch / 12, v2 = pitch % 12;
		if (clef == 1) {
			for (; offset < 6; ++offset) {
				if (v2 >= WHITE_OFFSETS_HIGH[offset] - 39 && v2 < WHITE_OFFSETS_HIGH[offset + 1] - 39)
					return offset + v1 * 7;
			}
		} else
			for (; offset < 6; ++offset) {
				if (v2 >= WHITE_OFFSETS_LOW[offset] - 19 && v2 < WHITE_OFFSETS_LOW[offset + 1] - 19)
					return offset + v1 * 7;
			}
		return 6 + v1 * 7;
	}
	
	public int getStart() {
		return baseOffset + start;
	}
	
	/**
	 * pitch moves to v only when its count beats every earlier maximum, so ties keep the older
	 * value; 3, 5, 5 leaves 5. Needs reset() first to create occurrences.
	 */
	public void recordKey(int v) {
		Integer total = occurrences.get(v);
		if (total == null) {
			occurrences.put(v, 1);
			if (maxOccurrence == 0) {
				maxOccurrence = 1;
			} else {
				return;
			}
		} else {
			total++;
			occurrences.put(v, total);
			if (total > maxOccurrence) {
				maxOccurrence = total;
			} else {
				return;
			}
		}
		pitch = v;
	}

	public boolean raised;
	public int timeBase;
	public int type;
	public int bankIndex;
	public int hitCount;
	public Hashtable<Integer, Integer> occurrences;
	public int start;
	public int baseOffset;
	public int length;
	public int offset;
	public int pitch;
	public int variant;
	public int targetPitch;
	public int count;
	public int state;
	public ChordType instrument;
	public boolean active;
	public int sampleCount;
	public double averageLevel;
	public double averageValue;
	private int maxOccurrence;
	public int attribute;
	
	/**
	 * Field order must match write; the trailing int is read and dropped. On IOException fields
	 * stay partly read.
	 */
	public void read(DataInputStream di) {
		try {
			start = di.readInt();
			length = di.readInt();
			timeBase = di.readInt();
			offset = di.readInt();
			targetPitch = di.readInt();
			state = di.readInt();
			raised = di.readBoolean();
			bankIndex = di.readInt();
			variant = di.readInt();
			type = di.readInt();
			di.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void write(DataOutputStream dos) {
		try {
			dos.writeInt(start);
			dos.writeInt(length);
			dos.writeInt(timeBase);
			dos.writeInt(offset);
			dos.writeInt(targetPitch);
			dos.writeInt(state);
			dos.writeBoolean(raised);
			dos.writeInt(bankIndex);
			dos.writeInt(variant);
			dos.writeInt(type);
			dos.writeInt(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void incrementHitCount() {
		hitCount++;
	}
	
	/**
	 * count must already include the new sample: average 4, count 2, input 6 gives 5.
	 */
	public void updateAverageLevel(int in) {
		averageLevel = (averageLevel * (count - 1) + in) / count;
	}
	
	public void reset() {
		averageLevel = 0.0;
		hitCount = 0;
		count = 0;
		baseOffset = 0;
		sampleCount = 0;
		averageValue = 0.0;
		type = 0;
		if (occurrences == null)
			occurrences = new Hashtable<Integer, Integer>(10);
		else occurrences.clear();
		maxOccurrence = 0;
		pitch = 0;
	}
	
	/**
	 * Running mean: average 4 after one sample and v 6 give 5, with sampleCount 2.
	 */
	public void updateAverageValue(int v) {
		averageValue = (averageValue * sampleCount + v) / (sampleCount + 1);
		sampleCount++;
	}
	
	public void addCount(int count) {
		this.count += count;
	}
	
	public void addHitCount(int count) {
		hitCount += count;
	}
	
	/**
	 * Reads three ints. Second: offset in the high 16 bits (times 1.5 when enlarged, 10 becomes
	 * 15), length in the low 16. Third: -1 means targetPitch -1; bit 30 set means tied, with targetPitch in
	 * bits 0-4, bankIndex in 5-15, variant in 16-20; otherwise targetPitch is the low 16 bits and
	 * state the high 16.
	 */
	public void readVersioned(DataInputStream di, int v) {
		try {
			count = 0;
			averageLevel = 0;
			start = di.readInt();
			int offset = di.readInt();
			this.offset = offset >>> 0x10;
			if (AppConfig.enlarged)
				this.offset += this.offset >> 1;
			length = offset & 0xffff;
			offset = di.readInt();
			if (offset == -1) {
				targetPitch = -1;
			} else {
				raised = (offset & (1 << 0x1e)) > 0;
				if (raised) {
					targetPitch = offset & 0x1f;
					bankIndex = (offset & 0xffff) >>> 5;
					variant = (offset & 0x1fffff) >>> 0x10;
					// Indexes past the ChordType table leave instrument null.
					if (bankIndex < ChordType.cts.length)
						this.instrument = (ChordType.cts[bankIndex]);
					else
						instrument = null;
				} else {
					targetPitch = (offset & 0xffff);
					this.state = offset >>> 0x10;
					// Untied events return here keeping the decoded state; every other path ends
					// with state 0.
					return;
				}
			}
			this.state = 0;
				
		} catch (IOException e) {
			throw NoteEvent.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Copies identity fields only; counters, averages, occurrences, baseOffset and type stay as
	 * they were.
	 */
	public void copyFrom(NoteEvent other) {
		start = other.start;
		length = other.length;
		timeBase = other.timeBase;
		offset = other.offset;
		targetPitch = other.targetPitch;
		attribute = other.attribute;
		state = other.state;
		raised = other.raised;
		bankIndex = other.bankIndex;
		variant = other.variant;
		instrument = other.instrument;
	}

    public void draw(Canvas2 display, int active, int index, int deleteMode) {
    }

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
