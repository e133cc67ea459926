/*
 * Receiver of messages that MidiDriver.dispatch feeds and stop() closes.
 */
package app.midi.driver;

public interface MidiSink {
	public void send(MidiMessage message, long timestampRelative);

	public boolean isDone();

	public void close();
}
