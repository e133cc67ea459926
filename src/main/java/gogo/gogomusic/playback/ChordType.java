/*
 * Recognises a chord in a set of MIDI note events: each table entry holds required intervals and
 * further intervals above a root, and matches() marks every note that fills one of them as on.
 * Most table slots are null, with the seventh chord at index 16, so index lookups must check for
 * null.
 */
package gogo.gogomusic.playback;

import app.midi.model.NoteEvent;
import java.util.Vector;

public class ChordType{
	private int[] intervals;
	private int[] intervals1;
	public static ChordType[] cts = new ChordType[]{
			new ChordType(new int[]{0},new int[]{4,7},"maj"),
			new ChordType(new int[]{0},new int[]{3,7},"min"),
			new ChordType(new int[]{0},new int[]{4,8},"aug"),
			new ChordType(new int[]{0},new int[]{3,6},"dim"),
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			new ChordType(new int[]{0,10},new int[]{4,7},"7"),
			null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,
			new ChordType(new int[]{0,10},new int[]{3,7},"min7")
	};
	
	public ChordType(int[] interval,int[] interval2,String label) {
		intervals = interval;
		intervals1 = interval2; 
	}
	/**
	 * 判断给定的音符是否构成本 ChordType 之組合，匹配到的音符会被标记为按下
	 * @param noteEvents 要检查的音符
	 * @param root 和弦根音
	 */
	public boolean matches(Vector<NoteEvent> noteEvents,int root) {
		// Example, major chord with root 0: current is 39, and notes 51, 55 and 58 give diffs of
		// 12 for intervals 0, 4 and 7, so all three match, in any octave.
		int current = root+39;
		int founds = 0;
		for(int e:intervals) {
			for(NoteEvent ne : noteEvents) {
				System.out.println("keynote " + ne.note);
				int diff = Math.abs(ne.note-current-e);
				if(diff %12==0) {
					founds++;
					ne.noteOn = true;
					break;
				}
			}
		}
		if(founds<intervals.length) {
			return false;
		}
		for(int e:intervals1) {
			for(NoteEvent ne : noteEvents) {
				int diff = Math.abs(ne.note-current-e);
				if(diff %12==0) {
					founds++;
					ne.noteOn = true;
					break;
				}
			}
		}
		
		// Every required interval must match first; a seventh chord then needs only one of its two
		// further intervals to reach 3. Matched notes stay marked even when the result is false.
		return founds>=3;
	}
	
	

}
