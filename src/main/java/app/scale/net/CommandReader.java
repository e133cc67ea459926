/*
 * Turns incoming command 0x08 into a keyboard event: one byte is read from the stream, filtered
 * into a MIDI message and sent to the sink.
 */
package app.scale.net;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import gogo.gogomusic.playback.KeyboardFilter;

import java.io.IOException;
import java.io.InputStream;

public class CommandReader
{
	private MidiSink sink;
	private InputStream in;
	
	public CommandReader(InputStream in, MidiSink out) {
		this.in = in;
		this.sink = out;
	}
	
	public void handleCommand(int cmd, Object line) {
		synchronized(this) {
			try {
				if ((cmd == 0x08) && (in != null)) {
					// At end of stream this is -1, which is passed to the filter unchanged.
					int b = in.read();
						
					MidiMessage mm = KeyboardFilter.filterKey(b);

					if ((mm != null) && (sink != null)) {
						sink.send(mm, 0);
					}
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}
}
