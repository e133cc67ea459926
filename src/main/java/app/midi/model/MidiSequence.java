/*
 * Ordered list of tracks plus the division settings that MidiWriter puts in the file header.
 * Tracks are appended in order and written in that order.
 */
package app.midi.model;

import java.util.ArrayList;
import java.util.List;

public class MidiSequence 
{

	private List<MidiTrack> tracks;	
	/**
	 * MidiWriter treats 0 as ticks-per-quarter-note with resolution as the value; any other value
	 * is written as division 0.
	 */
	protected float divisionType;	
	protected int resolution;	
	
	public MidiSequence( float divisionType, int resolution ) {
	
		this.divisionType = divisionType;
		this.resolution = resolution;
		this.tracks = new ArrayList<MidiTrack>();
	
	}
	
	public int getTrackCount() { 
		return tracks.size();	
	}
	
	public MidiTrack getTrack( int pos ) {
		return tracks.get( pos );
	}

	public void addTrack(MidiTrack track) {
		this.tracks.add(track);
	}

	/**
	 * Meant to run once after all events are added: each call appends another end-of-track event
	 * at the track's largest tick, then sorts by tick so deltas are non-negative.
	 */
	public void terminateTracks() {

		for (int i = 0; i < tracks.size(); i++) {
			MidiTrack track;

			track = this.tracks.get(i);

			// append an end-of-track meta event (0x2f) at the track's last tick
			track.addEvent(new TrackEvent(MidiMessage.createSysexMessage(0x2f, new byte[0]), track.getLength()));

			track.sortEvents();
		}
	}

	public float getDivisionType() { 
		return this.divisionType;	
	}

	public int getResolution() {
		return this.resolution;
	}
}
