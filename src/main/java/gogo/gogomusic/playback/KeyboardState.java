/*
 * Tracks per-key state for 88 keys from the note events of a view's NoteLines. keyActive marks
 * keys already handled, keyDown records whether the hit was a press, and keyStartTick holds the
 * note's kind. Subclasses set wasPressed and wasReleased, which gate which notes may mark a key.
 * markKeys, markKeysInRange and updateKeysAt set keys and flag view.dirty, while unmarkKeys and
 * clearAllKeys reset keyActive.
 */
package gogo.gogomusic.playback;

import java.util.Iterator;
import java.util.Vector;

public abstract class KeyboardState{
	
	protected static boolean enabled;
	
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected boolean[] keyDown = new boolean[88];
	protected boolean[] keyActive = new boolean[88];
	protected int[] keyStartTick = new int[88];
	protected boolean wasPressed;
	protected boolean wasReleased;
	
	protected abstract void onKeyChanged(int i);

	/**
	 * Leaves keyActive null, and of the methods here only clearAllKeys checks for that.
	 */
	public void releaseKeys(){
		keyActive = null;
	}

	public abstract void onEvent(Display display, Object[] aobj);

	public abstract void onScoreChanged(PlaybackView gameview);

	/**
	 * First applies updateKeysAt at index, then activates the key of every note at slot whose end
	 * time is negative. It leaves keyDown untouched.
	 */
	protected void markKeysInRange(float time, int index, int slot, PlaybackView view){
		updateKeysAt(time, index, view);
		for (Iterator<NoteLine> it = view.lines.iterator(); it.hasNext();){
			Vector<NoteEvent> notes = it.next().getNote(slot).getNotes();
			for (NoteEvent note : notes){
				int channel = note.channel;
				if (channel >= 0 && note.getEndTime() < 0){
					keyActive[channel] = true;
					view.dirty = true;
					keyStartTick[channel] = note.kind;
				}
			}
		}
	}

	protected void markKeys(Vector<NoteEvent> notes) {
		for (NoteEvent note : notes) {
			int channel = note.channel;
			// A key is handled once until it is reset. A note in state 0 needs wasPressed; any
			// other state needs wasReleased.
			boolean pressed = channel >= 0 && !keyActive[channel];
			if (pressed){
				if (note.state == 0){
					if (wasPressed){
						keyActive[channel] = true;
						keyDown[channel] = true;
						keyStartTick[channel] = note.kind;
					}
				}
				else if (wasReleased){
					keyActive[channel] = true;
					keyDown[channel] = false;
					keyStartTick[channel] = note.kind;
				}
			}
		}
	}

	public void clearAllKeys(){
		if (this.keyActive == null){
		}
		else{
			int i = 0;
	        while (i < this.keyActive.length){

				this.keyActive[i] = false;
				i++;
			}
		}
	}

	

	

	/**
	 * The first loop marks keys whose note window [endTime, endTime + pitch) contains time. For
	 * example, with endTime 100 and pitch 20, time 110 marks the key, while time 125 lets the
	 * second loop clear it and hide the note.
	 */
	protected void updateKeysAt(float time, int index, PlaybackView view)
	{

		for (NoteLine line : view.lines)
		{
			ScoreLine score = line.getNote(index);
			Vector<NoteEvent> notes = score.getNotes();
			for (NoteEvent note : notes)
			{
				int channel = note.channel;
				if (channel < 0 || keyActive[channel] || time < note.getEndTime())
				{
					continue;
				}
				if (time < note.getEndTime() + note.pitch)
				{
						if (note.state==0){
							if (wasPressed){
								keyActive[channel] = true;
								keyDown[channel] = true;
								view.dirty = true;
								keyStartTick[channel] = note.kind;
							}
						}
						else if (wasReleased){
							keyActive[channel] = true;
							keyDown[channel] = false;
							view.dirty = true;
							keyStartTick[channel] = note.kind;
						}
				}
			}
			// The second loop releases keys whose note window has passed. k is decremented so that
			// the element now at k is visited next, which matters if hideNote removes it from this
			// list.
			for (int k = 0; k < notes.size(); k++){
				NoteEvent note = notes.elementAt(k);
				int channel = note.channel;
				if (time >= note.getEndTime() && time < note.getEndTime() + note.pitch)
				{
					continue;
				}
				if (channel < 0){
					continue;
				}
				if (time < note.getEndTime()){
					continue;
				}
				if (keyActive[channel]){
					keyActive[channel] = false;
					view.dirty = true;
					score.hideNote(k);
					k--;
				}
			}
		}
	}


	protected void unmarkKeys(Vector<NoteEvent> notes) {
		for (NoteEvent note : notes){
			int channel = note.channel;
			// Notes with a negative channel have no key and are skipped; a channel must be below 88.
			if (channel >= 0){
				keyActive[channel] = false;
			}
		}
	}


	public void setOffsets(int x,int y){
		offsetX = x;
		offsetY = y;
	}
	
	
}
