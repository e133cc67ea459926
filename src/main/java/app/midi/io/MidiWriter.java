/*
 * Serializes a MidiSequence as a standard MIDI file: write emits the header chunk, then each track
 * through writeTrack, which turns every event's absolute tick into a delta time and hands the
 * message to the short or meta writer. Every private writer accepts a null stream; it then writes
 * nothing and only returns the byte count it would have written. writeTrack uses that dry run to
 * write the chunk length before writing the same events for real, so both passes must produce
 * identical sizes. The stream is flushed and closed at the end.
 */
package app.midi.io;

import app.midi.model.MidiMessage;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.TrackEvent;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MidiWriter { 
	
	// Writes a MIDI variable-length quantity (up to 28 bits); with a null stream only the length is computed.
	private static int writeVarLength( long value, OutputStream os ) throws IOException {
	
	    // Once a higher 7-bit group is nonzero, every lower group must also be emitted even when
	    // zero; e.g. 200 splits into groups 1 and 72 and is written as 0x81 0x48, length 2.
	    int len = 0;
	    boolean eventsFound = false;
	
	    int val = (int) ((value >> 21) & 0x7F);
	
	    if( val != 0 ) {
	    
	        if( os != null )
	            os.write( val | 0x80 );
	            
	        eventsFound = true;
	        ++len;
	    }
	
	    val = (int) ((value >> 14) & 0x7F);
	    
	    if( val != 0 || eventsFound ) {
	    
	        if( os != null )
	            os.write( val | 0x80 );
	        
	        eventsFound = true;
	        ++len;
	    }
	
	    val = (int) ((value >> 7) & 0x7F);
	    
	    if( val != 0 || eventsFound ) {
	    
	        if( os != null )
	            os.write( val | 0x80 );
	        
	        ++len;
	    }
	
	    // The last group always goes out without the continuation bit, so a value of 0 still takes
	    // one byte.
	    val = (int) (value & 0x7F);
	    
	    if( os != null ) {
	        os.write( val );
	    }
	            
	    ++len;
		
		return len;
	}

	private static int writeEvent( TrackEvent event, TrackEvent prev, OutputStream os ) throws IOException {
	
		// The first event gets delta 0 whatever its tick; message types other than 1 and 2
		// contribute only their delta bytes.
		long duration = ( prev != null ) ? ( event.getTick() - prev.getTick() ) : 0;
		int len = writeVarLength( duration, os );
		MidiMessage message = event.getMessage();
		
		if( message.getType() == 0x01 )
			len += writeShortEvent( message, os );
		else if( message.getType() == 0x02 )
			len += writeMetaEvent( message, os );
		
		return len;
	}
	
	/**
	 * Writes 0xFF, the message status as the meta type byte, the data length as a variable-length
	 * quantity, then the data; e.g. an empty-data message costs 2 + 1 = 3 bytes.
	 */
	private static int writeMetaEvent( MidiMessage message, OutputStream os ) throws IOException {
	
		int len;
		
	    byte[] data = message.getData();
	
	    if( os != null ) {
	    
	        os.write( 0xFF ); 
	        os.write( message.getStatus() );		
	        len = 2;
	    } else { 
	        len = 2;
	    }
	        
	    len += writeVarLength( data.length, os );
	    
	    if( os != null )
	        os.write( data );
	
	    len += data.length;
		
		return len;
	}
	
	private static int writeTrack( MidiTrack track, DataOutputStream os ) throws IOException {
	
		int trackLen = 0;
		// Holds the previous event so each delta is measured from it; it starts empty, giving the
		// first event delta 0.
		TrackEvent [] lastEvent = new TrackEvent [1];
	
	    if( os != null )
	        os.writeInt( 0x4D54726B ); 
	
	    // a dry run with a null stream yields the chunk length
	    if( os != null )
	        os.writeInt( writeTrack(track, null) );
	    
	    // With a null stream this loop only sums event sizes, which is the value the dry run
	    // returns as the chunk length.
	    for(int i=0; i < track.getEventCount(); ++i) {
	    	TrackEvent event = track.getEvent( i );
	    	trackLen += writeEvent( event, lastEvent[0], os );					
	    	lastEvent[0] = event;
    	}
	    
	    return trackLen;
	}
	
	private static int writeShortEvent( MidiMessage message, OutputStream os ) throws IOException {
	
		int len = message.getData().length;
	
	    if( os != null )
	        os.write( message.getData(), 0, len );
	    
	    return len;
	}	
	
	/**
	 * The format value is written as given and is not checked against the track count; the
	 * caller's stream is closed on return.
	 */
	public void write( MidiSequence sequence, int format, OutputStream os ) throws IOException {		

		DataOutputStream dos = new DataOutputStream( os );		

	    dos.writeInt( 0x4D546864 ); 		
	    dos.writeInt( 6 ); 			   
	    
        dos.writeShort( format ); 
	
        dos.writeShort( sequence.getTrackCount() );		
        
        // Division type 0 writes the resolution masked to 15 bits; any other division type writes
        // 0.
        if( sequence.getDivisionType() == 0 ) {         
            dos.writeShort( sequence.getResolution() & 0x7FFF );  
        } else {
        	dos.writeShort( 0x0000 );
        }

        for( int t=0; t < sequence.getTrackCount(); ++t ) {
        	writeTrack( sequence.getTrack( t ), dos );
        }
        
        dos.flush();
        dos.close();
	}
}
