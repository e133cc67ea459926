/*
 * Mutable holder for one message as ints; the values are narrowed to bytes only when
 * DeviceMidiSink or MidiEncoder writes them.
 */
package app.midi.driver;

public class MidiMessage {
	private int status;
	private int data1;
	private int data2;
	private int channel;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getData1() {
		return data1;
	}

	public void setData1(int data1) {
		this.data1 = data1;
	}

	public int getData2() {
		return data2;
	}

	public void setData2(int data2) {
		this.data2 = data2;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
