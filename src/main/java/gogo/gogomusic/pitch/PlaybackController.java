/*
 * Drives a Listener player for a PlaybackEngine: it turns per-item tempo and beat data into tick
 * positions, and it seeks or stops the player as the score cursor reaches rows and ends. It also
 * transposes and patches outgoing MIDI bytes, and it owns an optional loop helper and sync helper.
 * isPlaying only tests whether a player is set, while started, needsSeek, pendingOffset and
 * startTick track the position. seekTo and start use the player, so setPlayer must come first.
 */
package gogo.gogomusic.pitch;

import app.midi.model.MidiUtils;
import app.usb.UsbMidi;
import app.violin.ViolinSoundControl;
import java.io.File;
import java.util.Vector;

public class PlaybackController {
    public static boolean enabled = false;
    private SmartSoundControl loopHelper;
    private ReceiverStateMachine syncHelper;
    private PlaybackEngine song;
    private Listener player;
    private int startTick;
    private boolean started;
    /**
     * True after construction and after every stop, so the next note event on a dirty layout seeks
     * once and then clears it.
     */
    private boolean needsSeek;
    /**
     * Zero means unset, -1 means explicitly none, and a positive value is a tick offset to seek
     * to.
     */
    long pendingOffset;
    /**
     * When positive, applied as each item's bpm through setBpm and to outgoing bytes through
     * MidiTransform.apply; otherwise items are reset.
     */
    int transpose;

    public PlaybackController(final PlaybackEngine song) {
        this.transpose = 0;
        this.song = song;
        this.needsSeek = true;
    }


    /**
     * Plain substring tests on AppConfig.extraInfo, with the two short markers checked in both
     * cases.
     */
    public static boolean isLegacyModel() {
        return AppConfig.extraInfo.indexOf("M2") >= 0 || AppConfig.extraInfo.indexOf("M3") >= 0 ||
                AppConfig.extraInfo.indexOf("m2") >= 0 || AppConfig.extraInfo.indexOf("m3") >= 0 ||
                AppConfig.extraInfo.indexOf("SS2") >= 0;
    }

    /**
     * A sound directory entry named midiC… or ssmidi is enough; otherwise the fixed USB node or an
     * open UsbMidi connection decides. A null listing counts as empty.
     */
    public static boolean hasMidiDevice() {
        final File usbDevice = new File("/dev/bus/usb/001/084");
        final File sndDir = new File("/dev/snd");
        if (sndDir.exists() && sndDir.isDirectory()) {
            final File[] listFiles = sndDir.listFiles();
            for (int length = (listFiles == null) ? 0 : listFiles.length, i = 0; i < length; ++i) {
                final File entry = listFiles[i];
                if (entry.getName().startsWith("midiC") || entry.getName().equals("ssmidi")) {
                    return true;
                }
            }
        }
        return usbDevice.exists() || UsbMidi.usbConnection != null;
    }

    public static boolean isHardwareMidiAllowed() {
        return !AppConfig.disableHardwareMidi && hasMidiDevice();
    }

    /**
     * The player reference is kept, so isPlaying stays true after this.
     */
    private void stopPlayer() {
        if (this.player != null) {
            this.player.stop();
        }
        this.started = false;
        this.needsSeek = true;
    }

    /**
     * Sums tempo * 4 / beats * counter over the first count items in the given order, resetting
     * each item's bpm from transpose before reading it. For example, tempo 500, beats 4 and
     * counter 3 add 1500. count must not exceed the vector size.
     */
    public long computeSpanTicks(final Vector<Integer> vector, final int count, final LineLayout lineLayout) {
        double total = 0.0;
        for (int i = 0; i < count; ++i) {
            final PageCache item = lineLayout.getItem((int) vector.elementAt(i));
            if (this.transpose > 0) {
                item.setBpm(this.transpose);
            } else {
                item.resetBpm();
            }
            final double beatLength = item.getTempo() * 4L / item.getBeats();
            final double beatCount = item.getCounter();
            total += beatLength * beatCount;
        }
        return (long) total;
    }

    /**
     * With an override, the count wraps by rangeSpan: currentIndex 7 and rangeSpan 3 give 1.
     */
    public long computeSpan(final Vector<Integer> vector, final LineLayout lineLayout) {
        int count;
        if (lineLayout.hasOverride()) {
            count = BaseScoreView.currentIndex % lineLayout.rangeSpan();
        } else {
            count = this.song.getRenderer().getCurrentIndex();
        }
        return this.computeSpanTicks(vector, count, lineLayout);
    }

    public void setPendingOffset(final long pendingOffset) {
        // Keeps the smallest nonzero request, and a zero request becomes -1. From 0, setting 500
        // then 300 then 800 leaves 300, and once -1 is stored it stays.
        if (this.pendingOffset == 0L || this.pendingOffset > pendingOffset) {
            this.pendingOffset = ((pendingOffset != 0L) ? pendingOffset : -1L);
        }
    }

    public void applyTranspose(final PageCache pageCache) {
        if (this.transpose > 0) {
            pageCache.setBpm(this.transpose);
        } else {
            pageCache.resetBpm();
        }
    }

    public void updateOffset(final LineLayout lineLayout) {
        // Only a positive offset is recomputed, as the span of the base order up to
        // lineLayout.getStart().
        if (this.pendingOffset > 0L) {
            final int start = lineLayout.getStart();
            final int start2 = lineLayout.getStart();
            final int count = (start > start2) ? start2 : start;
            this.pendingOffset = this.computeSpanTicks(lineLayout.getBaseOrder(), count, lineLayout);
        }
    }

    public void onNoteEvent(final LineLayout lineLayout, final int index) {
        // Nothing happens without a player or while BaseScoreView.pendingPlay is set. After the
        // song has ended, only index 0 restarts from zero.
        if (this.isPlaying() && !BaseScoreView.pendingPlay) {
            if (this.song.ended) {
                if (index != 0) {
                    return;
                }
            } else if (lineLayout.isDirty() && !this.song.isActive()) {
                if (lineLayout.isLast(index)) {
                    this.stopPlayer();
                    return;
                }
                // Seeks once, 50 ticks ahead of the note's offset, until the next stop sets
                // needsSeek again.
                if (this.needsSeek) {
                    this.seekTo(lineLayout.getOffset(index) - 50L);
                    this.needsSeek = false;
                }
                return;
            } else {
                if (!lineLayout.hasOverride() || this.song.isActive()) {
                    return;
                }
                // Stopping keeps the player, so a last index that is also a row start still seeks
                // below.
                if (lineLayout.isLast(index)) {
                    this.stopPlayer();
                }
                if (!lineLayout.isRowStart(index)) {
                    return;
                }
                // A pending offset of 0 also seeks to 0, and -1 falls through to the seekTo(0)
                // after the branches.
                if (this.pendingOffset != -1L) {
                    this.seekTo(this.pendingOffset);
                    return;
                }
            }
            this.seekTo(0L);
        }
    }

    public void setPlayer(final Listener player) {
        this.player = player;
    }

    public void forwardEvents(final Vector<NoteEvent> events) {
        if (this.player != null) {
            this.player.onEvents(events);
        }
    }

    public void setStartTick(final boolean fromStart) {
        final int frameRateValue = this.song.getFrameRateValue();
        final int length = this.song.getLength();
        float ratio = 1.0f;
        // ratio stays 1 when the frame rate is 0. Frame rate 480 over length 960 gives 0.5, so
        // frameIndex 100 maps to 200, plus the MIDI delay ticks times tickDelay.
        if (frameRateValue != 0) {
            ratio = frameRateValue / (float) length;
        }
        if (fromStart) {
            this.startTick = 0;
        } else {
            this.startTick = (int) (this.song.getFrameIndex() / ratio) + ((this.song.getRenderer() == null) ? 0 : this.song.getRenderer().canvas.getMIDIDelayTick()) * (int) BaseScoreView.tickDelay;
        }
        // In counter mode 3, the start is the frame index over the first item's base tempo; the
        // item's bpm is reset only for the read and then restored.
        if (AppConfig.counter == 3 && !fromStart) {
            final PageCache item = this.song.getTrack(0).getItem(0);
            final int saved = item.getBpm();
            item.resetBpm();
            this.startTick = (int) (this.song.getFrameIndex() / item.getTempo());
            item.setBpm(saved);
        }
    }

    public boolean isPlaying() {
        return this.player != null;
    }

    public byte[] processOutgoing(final int index, byte[] array, final boolean force) {
        // The copy keeps the caller's array untransposed. Without a transpose, or without an
        // array, the caller's own array is passed on.
        if (this.transpose > 0 && array != null) {
            final byte[] array2 = new byte[array.length];
            System.arraycopy(array, 0, array2, 0, array.length);
            MidiTransform.apply(array2, this.transpose);
            array = array2;
        }
        // Header patching is in place: on the transposed copy when one was made, otherwise on the
        // caller's array.
        if (!isHardwareMidiAllowed() && array != null && !AppConfig.violinEnabled) {
            MidiUtils.patchTrackHeaders(array);
        }
        return array;
    }

    public SmartSoundControl getLoopHelper() {
        return this.loopHelper;
    }

    public void seekTo(final long position) {
        // Counter mode 3 sums counter * 4 / beats over the base-order items before the current one
        // and adds startTick. Two items with counter 3 and beats 4 give 6, so the player advances
        // 6000, and position goes to onChannelEvent instead.
        if (AppConfig.counter == 3) {
            final LineLayout track = this.song.getTrack(0);
            final int startIndex = (int) track.getOrderIndices().elementAt(BaseScoreView.currentIndex);
            System.out.println("skip from pos " + startIndex);
            double total = 0.0;
            final Vector<Integer> baseOrder = track.getBaseOrder();
            for (int i = 0; i < startIndex; ++i) {
                final PageCache item = track.getItem((int) baseOrder.elementAt(i));
                double beatCount = item.getCounter();
                double beatUnit = item.getBeats();
                total += beatCount * 4.0 / beatUnit;
            }
            if (this.startTick > 0) {
                final double offset = this.startTick;
                total += offset;
            }
            this.player.onChannelEvent((int) position);
            this.player.advance(this.song, (long) (1000.0 * total));
        } else {
            // Otherwise a positive startTick is added to the requested position.
            long target = position;
            if (this.startTick > 0) {
                target += this.startTick;
            }
            this.player.advance(this.song, target);
        }
        this.started = true;
    }

    public void sendEventsNow(final Vector<NoteEvent> vector) {
        if (this.player != null) {
            this.player.onBatch(vector);
        }
    }

    public void playNotes(final Vector<Integer> vector, final LineLayout lineLayout) {
        long span = this.computeSpan(vector, lineLayout);
        if (this.isPlaying()) {
            // With an override, nothing is sought once the current index is the last; a pending
            // offset other than -1 is added to the span.
            if (lineLayout.hasOverride()) {
                if (lineLayout.isLast(BaseScoreView.currentIndex)) {
                    return;
                }
                if (this.pendingOffset != -1L) {
                    span += this.pendingOffset;
                }
            }
            this.seekTo(span);
        }
    }

    public void setLoopEnabled(final boolean enabled) {
        if (enabled) {
            // A helper is created only when flagByte is 3 and none exists yet, while disabling
            // releases any existing helper regardless of the flag.
            if (PlaybackEngine.flagByte == 3 && this.loopHelper == null) {
                this.loopHelper = new ViolinSoundControl(this.song);
                this.loopHelper.start();
            }
        } else if (this.loopHelper != null) {
            this.loopHelper.release();
            this.loopHelper = null;
        }
    }

    public ReceiverStateMachine getSyncHelper() {
        return this.syncHelper;
    }

    public void setSyncEnabled(final boolean enabled) {
        // Flag 3 routes to the loop helper. Otherwise, enabling with hardware MIDI allowed creates
        // or restarts the sync helper and installs it on the renderer, and any other case tears it
        // down and clears the handler.
        if (PlaybackEngine.getFlag() == 3) {
            this.setLoopEnabled(enabled);
        } else if (enabled && isHardwareMidiAllowed()) {
            if (this.syncHelper == null) {
                this.syncHelper = new ReceiverStateMachine(this.song.getRenderer());
            } else {
                this.syncHelper.restart();
            }
            this.song.getRenderer().setInputHandler(this.syncHelper);
        } else {
            if (this.syncHelper != null) {
                this.syncHelper.stop();
                this.syncHelper.release();
                this.syncHelper = null;
            }
            this.song.getRenderer().setInputHandler((ReceiverStateMachine) null);
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Unlike pause and resume, which only refresh the loop helper, this also stops the player.
     */
    public void stop() {
        this.stopPlayer();
        if (this.loopHelper != null) {
            this.loopHelper.refresh();
        }
    }

    public void pause() {
        if (this.loopHelper != null) {
            this.loopHelper.refresh();
        }
    }

    public void resume() {
        if (this.loopHelper != null) {
            this.loopHelper.refresh();
        }
    }

    public void start() {
        if (this.player != null) {
            this.started = true;
            if (this.startTick > 0) {
                // Counter mode 3 scales startTick by 1000 to match the units seekTo uses in that
                // mode.
                if (AppConfig.counter == 3) {
                    this.player.advance(this.song, this.startTick * 1000);
                } else {
                    this.player.advance(this.song, this.startTick);
                }
            } else {
                this.player.startFromBeginning(this.song);
            }
        }
    }

    /**
     * Drops the player without stopping it; reset stops it first.
     */
    public void release() {
        this.player = null;
        if (this.loopHelper != null) {
            this.loopHelper.release();
            this.loopHelper = null;
        }
    }

    public void reset() {
        this.stopPlayer();
        this.player = null;
    }

    public void sendSong() {
        if (this.player != null) {
            this.player.tick(this.song);
        }
    }
}
