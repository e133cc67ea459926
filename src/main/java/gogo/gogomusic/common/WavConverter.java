/*
 * Builds an in-memory WAV file from a file of length-prefixed raw PCM chunks: a first pass sums
 * the chunk sizes, a 44-byte header for 16-bit mono 8000 Hz PCM is built from that sum, and a
 * second pass copies the chunk bytes after it. WavHeader serializes its fields little-endian in
 * RIFF order.
 */
package gogo.gogomusic.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class WavConverter {

    public static class WavHeader {

        public int fmtSize;
        public short bitsPerSample;
        public short audioFormat;
        public short numChannels;
        public int sampleRate;
        public int byteRate;
        public short blockAlign;

        public int dataSize;
        public final char riffTag[] = new char[]{'R', 'I', 'F', 'F'};
        public char waveTag[] = new char[]{'W', 'A', 'V', 'E'};
        public char fmtTag[] = new char[]{'f', 'm', 't', ' '};
        public char dataTag[] = new char[]{'d', 'a', 't', 'a'};

        public int chunkSize;

        /**
         * Little-endian: each shift pair isolates one byte, e.g. 0x12345678 is written 78 56 34
         * 12.
         */
        private void writeInt(ByteArrayOutputStream bos, int val) throws IOException {
            byte[] bt = new byte[4];
            bt[3] = (byte) (val >> 24);
            bt[2] = (byte) (val << 8 >> 24);
            bt[1] = (byte) (val << 16 >> 24);
            bt[0] = (byte) (val << 24 >> 24);
            bos.write(bt);
        }

        /**
         * Writes the low byte of each char, enough for the ASCII tags.
         */
        private void writeChars(ByteArrayOutputStream bos, char[] val) {
            for (int i = 0; i < val.length; i++) {
                bos.write(val[i]);
            }
        }

        /**
         * Low two bytes little-endian; e.g. 16 is written 10 00.
         */
        private void writeShort(ByteArrayOutputStream bos, int val) throws IOException {
            byte[] bt = new byte[2];
            bt[1] = (byte) (val << 16 >> 24);
            bt[0] = (byte) (val << 24 >> 24);
            bos.write(bt);
        }

        /**
         * Produces the 44-byte header in RIFF field order; the data bytes are not included.
         */
        public byte[] toBytes() throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            writeChars(bos, riffTag);     //4
            writeInt(bos, chunkSize);     //4
            writeChars(bos, waveTag);     //4
            writeChars(bos, fmtTag);      //4
            writeInt(bos, fmtSize);       //4
            writeShort(bos, audioFormat);  //2
            writeShort(bos, numChannels);  //2
            writeInt(bos, sampleRate);    //4
            writeInt(bos, byteRate);      //4
            writeShort(bos, blockAlign);   //2
            writeShort(bos, bitsPerSample); //2
            writeChars(bos, dataTag);  //4
            writeInt(bos, dataSize);   //4
            bos.flush();
            byte[] output = bos.toByteArray();
            bos.close();
            return output;
        }

    }

    /**
     * Input is a sequence of big-endian int lengths, each followed by that many bytes and ended by
     * a negative length; reaching end of file first throws EOFException. A chunk longer than the
     * 8192-byte buffer makes read throw.
     */
    public static byte[] convertPcmToWav(String filename) throws IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(filename));
        int num = 0;
        byte[] buffer = new byte[8192];
        int size = 0;
        int total = 0;
        try {
            size = dis.readInt();
            while (size > -1) {
                num += size;
                dis.read(buffer, 0, size);
                size = dis.readInt();
            }
            total = num;
        } finally {
            dis.close();
        }

        WavHeader wav = new WavHeader();
        // RIFF chunk size covers everything after its first 8 bytes: 36 header bytes plus data,
        // e.g. 16000 data bytes give 16036.
        wav.chunkSize = total + 18 + 18;
        wav.fmtSize = 16;
        wav.bitsPerSample = 16;
        wav.numChannels = 1;
        wav.audioFormat = 1;
        wav.sampleRate = 8000;
        // For 8000 Hz mono 16-bit this is 16000 bytes per second and a 2-byte block.
        wav.byteRate = wav.sampleRate * wav.numChannels * wav.bitsPerSample / 8;
        wav.blockAlign = (short) (wav.numChannels * wav.bitsPerSample / 8);
        wav.dataSize = total;

        byte[] wavbyte = wav.toBytes();
        byte[] outByte = new byte[total + wavbyte.length];

        int n = wavbyte.length;
        for (int i = 0; i < wavbyte.length; i++) {
            outByte[i] = wavbyte[i];
        }
        // Reopened because the first pass consumed the stream.
        dis = new DataInputStream(new FileInputStream(filename));
        try {
            size = dis.readInt();
            while (size > -1) {
                dis.read(buffer, 0, size);
                for (int i = 0; i < size; i++) {
                    outByte[n + i] = buffer[i];
                }
                n += size;
                size = dis.readInt();
            }
        } finally {
            dis.close();
        }

        return outByte;
    }

}
