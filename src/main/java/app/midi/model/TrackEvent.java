/*
 * Pairs a message with its absolute tick, without setters; MidiWriter derives delta times from
 * consecutive events' ticks.
 */
package app.midi.model;

public class TrackEvent { 
	
	private MidiMessage message;	
	private long tick;	
	
	public TrackEvent( MidiMessage message, long tick ) {
	
		this.message = message;
		this.tick = tick;
	}		
	
	public MidiMessage getMessage() {
	
		return message;
	}
	
	public long getTick() {
	
		return tick;
	}
}
