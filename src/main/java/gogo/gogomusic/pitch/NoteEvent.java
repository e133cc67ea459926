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
	public static int pitchToStep(int pitch, int clef) {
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
	
	public int getEndTime() {
		return baseOffset + startTime;
	}
	
	/**
	 * lastValue moves to v only when its count beats every earlier maximum, so ties keep the older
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
		lastValue = v;
	}

	public boolean isTied;
	public int timeBase;
	public int extra;
	public int bankIndex;
	public int hitCount;
	public Hashtable<Integer, Integer> occurrences;
	public int startTime;
	public int baseOffset;
	public int pitch;
	public int span;
	public int lastValue;
	public int variant;
	public int channel;
	public int count;
	public int state;
	public ChordType instrument;
	public boolean enabled;
	public int sampleCount;
	public double averageLevel;
	public double averageValue;
	private int maxOccurrence;
	public int kind;
	
	/**
	 * Field order must match writeTo; the trailing int is read and dropped. On IOException fields
	 * stay partly read.
	 */
	public void readFrom(DataInputStream di) {
		try {
			startTime = di.readInt();
			pitch = di.readInt();
			timeBase = di.readInt();
			span = di.readInt();
			channel = di.readInt();
			state = di.readInt();
			isTied = di.readBoolean();
			bankIndex = di.readInt();
			variant = di.readInt();
			extra = di.readInt();
			di.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeTo(DataOutputStream dos) {
		try {
			dos.writeInt(startTime);
			dos.writeInt(pitch);
			dos.writeInt(timeBase);
			dos.writeInt(span);
			dos.writeInt(channel);
			dos.writeInt(state);
			dos.writeBoolean(isTied);
			dos.writeInt(bankIndex);
			dos.writeInt(variant);
			dos.writeInt(extra);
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
		extra = 0;
		if (occurrences == null)
			occurrences = new Hashtable<Integer, Integer>(10);
		else occurrences.clear();
		maxOccurrence = 0;
		lastValue = 0;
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
	 * Reads three ints. Second: span in the high 16 bits (times 1.5 with highDensity, 10 becomes
	 * 15), pitch in the low 16. Third: -1 means channel -1; bit 30 set means tied, with channel in
	 * bits 0-4, bankIndex in 5-15, variant in 16-20; otherwise channel is the low 16 bits and
	 * state the high 16.
	 */
	public void readFrom(DataInputStream di, int v) {
		try {
			count = 0;
			averageLevel = 0;
			startTime = di.readInt();
			int span = di.readInt();
			this.span = span >>> 0x10;
			if (AppConfig.enlarged)
				this.span += this.span >> 1;
			pitch = span & 0xffff;
			span = di.readInt();
			if (span == -1) {
				channel = -1;
			} else {
				isTied = (span & (1 << 0x1e)) > 0;
				if (isTied) {
					channel = span & 0x1f;
					bankIndex = (span & 0xffff) >>> 5;
					variant = (span & 0x1fffff) >>> 0x10;
					// Indexes past the ChordType table leave instrument null.
					if (bankIndex < ChordType.cts.length)
						this.instrument = (ChordType.cts[bankIndex]);
					else
						instrument = null;
				} else {
					channel = (span & 0xffff);
					this.state = span >>> 0x10;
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
	 * Copies identity fields only; counters, averages, occurrences, baseOffset and extra stay as
	 * they were.
	 */
	public void copyFrom(NoteEvent other) {
		startTime = other.startTime;
		pitch = other.pitch;
		timeBase = other.timeBase;
		span = other.span;
		channel = other.channel;
		kind = other.kind;
		state = other.state;
		isTied = other.isTied;
		bankIndex = other.bankIndex;
		variant = other.variant;
		instrument = other.instrument;
	}

    public void apply(Canvas2 display, int active, int index, int deleteMode) {
    }

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
