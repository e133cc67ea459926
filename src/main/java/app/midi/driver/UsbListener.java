package app.midi.driver;

/**
 * Input handler of the packet mode: opened and closed with the reader, polled for each packet.
 */
public interface UsbListener {
	public void open();

	public void close();

	public int poll();
}
