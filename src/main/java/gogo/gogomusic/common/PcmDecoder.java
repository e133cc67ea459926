package gogo.gogomusic.common;

import java.io.IOException;

/** The name the history screen uses for WavConverter: a PCM recording as WAV bytes. */
public class PcmDecoder extends WavConverter {
	public static byte[] decodeToBytes(String filename) throws IOException {
		return convertPcmToWav(filename);
	}
}
