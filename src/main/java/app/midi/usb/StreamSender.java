/*
 * Converts batches of note events into MIDI note messages and queues them in a static list. A
 * single background thread, created by the first instance, flushes that list every 5 ms to
 * MidiEngine.output. Each constructor call queues the init event again, which clears anything
 * still pending.
 */
package app.midi.usb;

import app.checker.MidiEngine;

import app.usb.MidiEvent;

import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.Callback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * Callback that turns note events into two-byte pairs and streams them to MidiEngine.output from
 * one shared background thread.
 */
public class StreamSender implements Callback {

	/**
	 * Static queue shared by every instance and the sender thread; every access locks on it.
	 */
	private static Vector<MidiEvent> events;
	private static Thread thread = null;
	
	private static boolean running = false;
	
	public StreamSender()
	{
		running = true;
		
		// Only the first instance creates the queue and starts the thread; later instances only
		// call sendInit.
		if (thread == null) {
			events = new Vector<MidiEvent>();
			sendInit();
			
			thread = new Thread()
			{
				@Override
				public void run()
				{
					// every 5 ms, write the queued events as status/data1 byte pairs
					while (running) {
						byte[] dataArray = null;
						int ix, cx, len;
						
						// Copies the queue into a byte array and clears it under the lock, so the
						// stream write happens without holding the lock.
						synchronized (events) {
							if (!events.isEmpty()) {
								cx = 0;
								len = events.size();
								dataArray = new byte[len * 2];

								for (ix = 0; ix < len; ix++, cx += 2) {
									MidiEvent ev = events.elementAt(ix);
									
									dataArray[cx] = (byte)ev.getStatus();
									dataArray[cx + 1] = (byte)ev.getData1();
								}
								events.clear();
							}
						}
						
						if (dataArray != null) {
                            // When no output stream is set, the batch already taken from the queue
                            // is discarded.
                            OutputStream outputStream = MidiEngine.output;
                            if(outputStream != null){
                                try {
                                    outputStream.write(dataArray);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
						}

						try {
							Thread.sleep(5);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			};
			thread.start();
		} else sendInit();
	}

	@Override
	public void sendInit()
	{
		// Clears the queue first, so the init pair is sent before any later note and any earlier
		// unsent notes are dropped.
		MidiEvent ev = null;

		ev = new MidiEvent();
		ev.setStatus(247);
		ev.setData1(247);
		synchronized (events) {
			events.clear();
			events.addElement(ev);
		}
	}

	@Override
	public void sendNoteOffs(Vector<NoteEvent> v)
	{
		Iterator<NoteEvent> iterator = v.iterator();
		MidiEvent ev = null;

		while (iterator.hasNext()) {
			NoteEvent ne = iterator.next();
			ev = new MidiEvent();

			// A part above 0 goes to channel 8 and part 0 to channel 0; the note number is
			// keyIndex + 21, e.g. keyIndex 39 gives note 60.
			if (ne.part > 0) ev.setStatus(0x88);
			else ev.setStatus(0x80);

			ev.setData1((int)(ne.keyIndex+21));
			ev.setData2(60);
			synchronized (events) {
				events.addElement(ev);
			}
		}
	}

	@Override
	public void sendNoteOns(Vector<NoteEvent> v)
	{
		Iterator<NoteEvent> iterator = v.iterator();
		MidiEvent ev = null;

		while (iterator.hasNext()) {
			NoteEvent ne = iterator.next();
			ev = new MidiEvent();

			// Note-ons use the same channel choice and key offset as sendNoteOffs.
			if (ne.part > 0) ev.setStatus(0x98);
			else ev.setStatus(0x90);

			ev.setData1((int)(ne.keyIndex+21));
			ev.setData2(60);
			synchronized (events) {
				events.addElement(ev);
			}
		}
	}
}
