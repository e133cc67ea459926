/*
 * Reads a binary score into a PlaybackEngine. readHeader checks a ten-byte magic and reads the
 * format value into trackIndex plus six strings. readSong then reads sections gated on that value
 * in a fixed order, so every read must stay in file order or later fields misalign. Results land
 * both on the engine and in static state on BaseScoreView, PlaybackEngine and AppConfig. When the
 * muted flag is set, the body holds two complete embedded scores that are parsed recursively and
 * merged.
 */
package gogo.gogomusic.pitch;

import app.midi.model.MidiUtils;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.playback.MidiDataReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class SongReader {
    private static void flushSong(final PlaybackEngine playbackEngine) {
        playbackEngine.getDataBytes();
    }

    /**
     * The tracks of first and then second are concatenated. The clef lists are rebuilt from each
     * track's first item, and length comes from the first track's first item, which must exist.
     */
    private static void mergeSongs(final PlaybackEngine song, final PlaybackEngine first, final PlaybackEngine second) {
        final Vector<LineLayout> vector = new Vector<>();
        PlaybackEngine.activeTracks = first.getTracks().size() + second.getTracks().size();
        BaseScoreView.clefs = new Vector<>();
        BaseScoreView.clefOffsets = new Vector<>();
        vector.addAll(first.getTracks());
        vector.addAll(second.getTracks());
        for (int i = 0; i < PlaybackEngine.activeTracks; ++i) {
            final LineLayout lineLayout = vector.elementAt(i);
            BaseScoreView.clefs.addElement(lineLayout.getItem(0).getImageB());
            BaseScoreView.clefOffsets.addElement(lineLayout.getItem(0).getSize());
        }
        song.length = vector.elementAt(0).getItem(0).getBpm();
        song.setTracks(vector);
    }

    public static void readHeader(final DataInputStream dataInputStream, final PlaybackEngine song) throws IOException {
        try {
            final byte[] array = new byte[10];
            dataInputStream.read(array);
            // the file must start with the ASCII magic "SMARTSCORE"
            if (array[0] != 83 || array[1] != 77 || array[2] != 65 || array[3] != 82 || array[4] != 84 || array[5] != 83 || array[6] != 67 || array[7] != 79 || array[8] != 82 || array[9] != 69) {
                throw new IOException();
            }
            song.trackIndex = dataInputStream.readInt();
            song.title = dataInputStream.readUTF();
            song.artist = dataInputStream.readUTF();
            song.album = dataInputStream.readUTF();
            song.url = dataInputStream.readUTF();
            song.lyrics = dataInputStream.readUTF();
            song.genre = dataInputStream.readUTF();
            // Below this threshold, bufferSize keeps whatever value the engine already had.
            if (song.trackIndex >= 16843264) {
                song.bufferSize = dataInputStream.readInt();
            }
            System.out.println("ss version " + song.trackIndex + "," + song.title);
        }
        catch (IOException ex) {
            throw new IOException();
        }
    }

    /**
     * Each of the two length-prefixed blocks is a complete score with magic and header, parsed
     * through readSongBytes.
     */
    private static void readSubBlocks(final DataInputStream dataInputStream, final PlaybackEngine playbackEngine, final PlaybackEngine playbackEngine2) {
        try {
            final byte[] array = readBytes(dataInputStream, dataInputStream.readInt());
            readSongBytes(array, playbackEngine);
            final byte[] array2 = readBytes(dataInputStream, dataInputStream.readInt());
            readSongBytes(array2, playbackEngine2);
            BaseScoreView.loadHistory();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void readSong(final DataInputStream input, DataInputStream extraInput, final PlaybackEngine song) {
        try {
            if (song.trackIndex >= 16843520) {
                input.read(song.buffer);
                if (song.trackIndex >= 16909824) {
                    song.autoPlay = (song.buffer[0] == 1);
                    song.recording = (song.buffer[1] == 1);
                }
                if (song.trackIndex >= 16912640) {
                    song.muted = (song.buffer[2] == 1);
                }
                // Reset on every load so an older file does not keep the previous song's flag.
                PlaybackEngine.flagByte = 0;
                if (song.trackIndex >= 16912896) {
                    PlaybackEngine.flagByte = song.buffer[3];
                    ScoreFlags.extraOption = (song.buffer[4] == 1);
                }
            }
            if (song.trackIndex >= 16843776) {
                BaseScoreView.baseHeight = input.readInt();
            }
            // Later settings win: fitToDevice overrides fitToScreen, which overrides the stored
            // height. A shorter side of 1080 gives 270, and 0 gives 480.
            if (AppConfig.fitToScreen) {
                BaseScoreView.baseHeight = (AppConfig.screenHeight >>> 2);
            }
            if (AppConfig.fitToDevice) {
                final int shorterSide = SettingDevice.getShorterSide();
                if (shorterSide == 0) {
                    BaseScoreView.baseHeight = 480;
                }
                else {
                    BaseScoreView.baseHeight = shorterSide / 4;
                }
            }
            final Vector<LineLayout> vector = new Vector<>();
            for (int count = input.readInt(), i = 0; i < count; ++i) {
                final LineLayout lineLayout = new LineLayout();
                lineLayout.loadFile(input, song.trackIndex);
                vector.addElement(lineLayout);
            }
            final int dataLength = input.readInt();
            if (dataLength > 0) {
                song.dataBytes = readBytes(input, dataLength);
                // Bytes 12 and 13 form a big-endian value: 0x01 and 0xE0 give 480.
                song.size = (song.dataBytes[12] << 8 | (song.dataBytes[13] & 0xFF));
            }
            if (song.trackIndex >= 16777472) {
                song.frameIndex = input.readInt();
            }
            if (song.trackIndex >= 16843008) {
                // The value is read and discarded to keep the stream aligned.
                input.readInt();
            }
            if (song.trackIndex >= 16909824) {
                // A stored secondary stream is read and kept to channel 0. Without one, it is
                // derived from dataBytes only when filtering returns a different array, compared
                // by reference, which also turns autoPlay on. Streams shorter than 14 bytes get
                // size 96.
                if (song.autoPlay) {
                    final int length = input.readInt();
                    song.bytesSecondary = readBytes(input, length);
                    song.bytesSecondary = MidiUtils.removeNotesOutsideChannel(song.bytesSecondary, 0);
                    if (song.bytesSecondary.length < 14) {
                        song.secondarySize = 96;
                    }
                    else {
                        song.secondarySize = (song.bytesSecondary[12] << 8 | (song.bytesSecondary[13] & 0xFF));
                    }
                }
                else if (song.dataBytes != null) {
                    final byte[] filtered = MidiUtils.removeNotesOutsideChannel(song.dataBytes, 0);
                    if (filtered != song.dataBytes) {
                        song.bytesSecondary = filtered;
                        if (song.bytesSecondary.length < 14) {
                            song.secondarySize = 96;
                        }
                        else {
                            song.secondarySize = (song.bytesSecondary[12] << 8 | (song.bytesSecondary[13] & 0xFF));
                        }
                        song.autoPlay = true;
                    }
                }
                // Same scheme for the tertiary stream on channel 1, which turns recording on.
                if (song.recording) {
                    song.bytesTertiary = readBytes(input, input.readInt());
                    song.bytesTertiary = MidiUtils.removeNotesOutsideChannel(song.bytesTertiary, 1);
                    if (song.bytesTertiary.length < 14) {
                        song.tertiarySize = 96;
                    }
                    else {
                        song.tertiarySize = (song.bytesTertiary[12] << 8 | (song.bytesTertiary[13] & 0xFF));
                    }
                }
                else if (song.dataBytes != null) {
                    final byte[] filtered2 = MidiUtils.removeNotesOutsideChannel(song.dataBytes, 1);
                    if (filtered2 != song.dataBytes) {
                        song.bytesTertiary = filtered2;
                        if (song.bytesTertiary.length < 14) {
                            song.tertiarySize = 96;
                        }
                        else {
                            song.tertiarySize = (song.bytesTertiary[12] << 8 | (song.bytesTertiary[13] & 0xFF));
                        }
                        song.recording = true;
                    }
                }
            }
            PlaybackEngine.activeTracks = vector.size();
            // The layouts read above are released and discarded. The return skips loading
            // extraInput, the flush and the density update for the outer song.
            if (song.trackIndex >= 16912640 && song.muted) {
                for (int j = 0; j < PlaybackEngine.activeTracks; ++j) {
                    vector.elementAt(j).loadItems(input, song.trackIndex);
                }
                final Iterator<LineLayout> iterator = vector.iterator();
                while (iterator.hasNext()) {
                    iterator.next().release();
                }
                vector.clear();
                final PlaybackEngine first = new PlaybackEngine();
                final PlaybackEngine second = new PlaybackEngine();
                readSubBlocks(input, first, second);
                mergeSongs(song, first, second);
                return;
            }
            else {
                BaseScoreView.clefs = new Vector<>();
                BaseScoreView.clefOffsets = new Vector<>();
                for (int k = 0; k < PlaybackEngine.activeTracks; ++k) {
                    final LineLayout lineLayout2 = vector.elementAt(k);
                    BaseScoreView.clefs.addElement(lineLayout2.getItem(0).getImageB());
                    BaseScoreView.clefOffsets.addElement(lineLayout2.getItem(0).getSize());
                }
                if (song.trackIndex >= 16912384) {
                    for (int l = 0; l < PlaybackEngine.activeTracks; ++l) {
                        vector.elementAt(l).loadItems(input, song.trackIndex);
                    }
                }
                song.length = vector.elementAt(0).getItem(0).getBpm();
                song.setTracks(vector);
                BaseScoreView.loadHistory();
                if (song.trackIndex >= 16978432) {
                    final int extraLength = input.readInt();
                    // An embedded block replaces extraInput only when the caller passed none.
                    if (extraInput == null && extraLength > 0) {
                        final byte[] extra = readBytes(input, extraLength);
                        extraInput = new DataInputStream(new ByteArrayInputStream(extra));
                    }
                }
                if (song.trackIndex >= 16978688) {
                    BaseScoreView.lastMeasure = input.readInt();
                    BaseScoreView.lastNote = input.readInt();
                    BaseScoreView.lastLine = input.readInt();
                    BaseScoreView.lastBar = input.readInt();
                }
                if (song.trackIndex >= 17044224) {
                    for (int l = 0; l < PlaybackEngine.activeTracks; ++l) {
                        vector.elementAt(l).readItems(input);
                    }
                }
                if (song.trackIndex >= 17044480) {
                    for (int l = 0; l < PlaybackEngine.activeTracks; ++l) {
                        final Vector<PageCache> items = vector.elementAt(l).getItems();
                        // The mark carries forward within one track and restarts at 0 for each
                        // track: values 3, 0, 0 and 5 set 3, 3, 3 and 5.
                        int marker = 0;
                        for (int j2 = 0; j2 < items.size(); ++j2) {
                            final PageCache pageCache = items.elementAt(j2);
                            final int value = input.readInt();
                            // a zero entry keeps the previous value
                            if (value > 0) {
                                marker = value;
                            }
                            pageCache.setMark(marker);
                        }
                    }
                }
                if (song.trackIndex >= 17044496) {
                    for (int l = 0; l < vector.size(); ++l) {
                        final Vector<PageCache> items2 = vector.elementAt(l).getItems();
                        for (int j3 = 0; j3 < items2.size(); ++j3) {
                            final Vector<NoteEvent> notes = items2.elementAt(j3).getNotes();
                            for (int l2 = 0; l2 < notes.size(); ++l2) {
                                // One attribute byte is read per note, track by track and item by
                                // item.
                                notes.elementAt(l2).attribute = input.readByte();
                            }
                        }
                    }
                }
            }
            MidiDataReader.load(extraInput);
            flushSong(song);
            updateDensityFlag(song);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void readSongBytes(final byte[] array, final PlaybackEngine playbackEngine) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(in);
        readHeader(dataInputStream, playbackEngine);
        readSong(dataInputStream, null, playbackEngine);
        dataInputStream.close();
    }

    private static void updateDensityFlag(final PlaybackEngine song) {
        // Sums notes per counter over all items but divides by the number of items that have
        // notes. Ratios 1.0, 0 and 0.5 give 1.5 / 2 = 0.75, so sparseNotes is set.
        int n = 0;
        AppConfig.sparseNotes = false;
        float density = 0.0f;
        for (final PageCache pageCache : song.getTrack(0).getItems()) {
            density += pageCache.getNotes().size() / (float) pageCache.getCounter();
            if (pageCache.getNotes().size() > 0) {
                ++n;
            }
        }
        if (n > 0 && density / n <= 1.0f) {
            AppConfig.sparseNotes = true;
        }
    }

    // reads a length-prefixed block, growing the buffer only as data actually arrives
    private static byte[] readBytes(final DataInputStream in, final int length) throws IOException {
        // A negative length is rejected and zero yields an empty array. Reads are capped at 8192,
        // so 20000 bytes take at least three reads, and a stream that ends early throws
        // EOFException.
        if (length < 0) {
            throw new IOException();
        }
        final byte[] chunk = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets the throwable propagate unchanged. Callers write throw
        // sneakyThrow(t) so the compiler sees the method end.
        throw (T) thrown;
    }
}
