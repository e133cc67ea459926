package gogo.gogomusic.playback;

public class DefaultAudioStream extends AudioStream {

	@Override
	public int getChannels() {
		return 0x58;
	}

	@Override
	public int getCapacity() {
		return 0x104;
	}

	@Override
	public int compute(int step, int duration) {
		return 0;
	}

	@Override
	public void setMode(int mode) {
	}

	@Override
	public void write(byte[] data) {
		// Data is ignored; setting owner is what lets releaseAll(Vector) close this stream.
		owner = PlaybackView.currentOwner;
	}

	@Override
	public void close() {
	}
}
