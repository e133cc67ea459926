/*
 * Scans a byte array for the three-byte set-tempo marker and overwrites the three bytes that
 * follow it with the new tempo in microseconds per beat, high byte first; the first four bytes and
 * the last two are never matched.
 */
package gogo.gogomusic.pitch;

public class MidiTransform {
    private static int payloadLength(byte[] stream) {
        return stream.length - 2;
    }

    // rewrites every set-tempo meta event (FF 51 03) to the given bpm
    public static void apply(byte[] stream, int bpm) {
        int end = payloadLength(stream);
        if (end <= 0) return;

        // Integer microseconds per quarter beat, for example 120 bpm gives 60 / 120 * 1,000,000 =
        // 500000.
        int microsPerBeat = (int) ((60.0 / bpm) * 1_000_000);

        for (int i = 4; i < end - 5; i++) {
            boolean isTrailingMetaEvent =
                    stream[i] == (byte) 0xFF &&
                            stream[i + 1] == 0x51 &&
                            stream[i + 2] == 0x03;
            if (!isTrailingMetaEvent) continue;

            stream[i + 3] = (byte) ((microsPerBeat >>> 16) & 0xFF);
            stream[i + 4] = (byte) ((microsPerBeat >>> 8) & 0xFF);
            stream[i + 5] = (byte) (microsPerBeat & 0xFF);
        }
    }
}
