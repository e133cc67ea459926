/*
 * Stores the port name and description from configure and creates both event vectors on the first
 * receive.
 */
package app.midi.driver;

import app.midi.model.NoteEvent;

import java.util.Vector;

public class MidiPortRegistry {
	protected static String portName;
	protected static String portDescription;
	protected static Vector<NoteEvent> incomingEvents;
	protected static Vector<NoteEvent> outgoingEvents;

	public static int receive(byte[] buffer) {
		if (incomingEvents == null) {
			incomingEvents = new Vector<NoteEvent>();
			outgoingEvents = new Vector<NoteEvent>();
		}
		// Ignores the buffer; requires MidiDriver.usbListener to be set.
		return MidiDriver.usbListener.poll();
	}

	public static void configure(String name, String description, Object info) {
		portName = name;
		portDescription = description;
	}
}
