/*
 * Once set as MidiDriver.nativePort, it replaces device files for input and output.
 */
package app.midi.driver;

public interface NativeMidiPort {
	public void open();

	public void write(byte[] data);

	public int read(byte[] buffer);

	public void claimUsbInterface();
}
