/*
 * Event list for one track that also tracks the largest tick seen, used by MidiSequence to place
 * the end-of-track event.
 */
package app.midi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MidiTrack {
	private List<TrackEvent> events;
	/**
	 * Only ever grows in addEvent; removeEvent leaves it unchanged.
	 */
	private long length; 

	public MidiTrack() { 
		events = new ArrayList<TrackEvent>();
	}

	public int getEventCount() {
		
		return events.size();
	
	}
	
	public TrackEvent getEvent( int pos ) {
		
		return events.get( pos );
	 
	}

	public void addEvent(TrackEvent event) {
		
		events.add( event );
		
		this.length = Math.max( this.length, event.getTick() );	
	
	}

	public void sortEvents() {
		
		// Orders events by tick alone; equal ticks, and any non-TrackEvent pair, compare as equal.
		Comparator comparator = new Comparator() {
			
			public int compare( Object o1, Object o2 ) {
				
				if( o1 instanceof TrackEvent && o2 instanceof TrackEvent ) {
				
					TrackEvent event1 = (TrackEvent) o1;
					TrackEvent event2 = (TrackEvent) o2;
						
					if( event1.getTick() == event2.getTick() )
						return 0;
					else if( event1.getTick() > event2.getTick() )
						return 1;
			
					return -1;
				}
			
				return 0;
			}		
		};
			
		// Collections.sort is stable, so events with the same tick keep their insertion order,
		// leaving an end-of-track event appended last after others at its tick.
		Collections.sort( events, comparator );		
	
	}
	
	public void removeEvent( int pos ) {
		events.remove( pos );
	}
	
	public long getLength() { 
		return length;	
	}
}
