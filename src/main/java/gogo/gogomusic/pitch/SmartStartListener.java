/*
 * A MIDI sink that ignores messages until start() and then waits for the first note-on with
 * nonzero velocity, storing its key counted from note 21 and marking done. With e-organ enabled in
 * music mode, a status equal to AppConfig.haltCode also marks done without a key. Callers poll
 * isDone and getKeyEvent.
 */
package gogo.gogomusic.pitch;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.midi.model.NoteEvent;

class SmartStartListener implements MidiSink {
    boolean started;
    private NoteEvent keyEvent;
    private boolean done;
    private boolean musicMode;

    public SmartStartListener(boolean musicMode) {
        this.done = false;
        this.musicMode = false;
        this.started = false;
        this.musicMode = musicMode;
    }

    @Override
    public void send(final MidiMessage event, final long timestamp) {
        System.out.println("isMusicMode " + this.musicMode);
        if (this.started) {
            // Only status 0x90 exactly, a note-on on the first channel, counts, and a note-on with
            // velocity 0 is ignored.
            final int status = event.getStatus();
            if (AppConfig.eOrganEnabled && this.musicMode && status == AppConfig.haltCode) {
                this.done = true;
                System.out.println("smartstart eorgan halt.");
            } else if (status == 0x90 && event.getData2() > 0) {
                // keys are counted from MIDI note 21 (A0)
                this.keyEvent.note = event.getData1() - 21;
                this.done = true;
                System.out.println("smartstart key.");
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    public NoteEvent getKeyEvent() {
        return this.keyEvent;
    }

    /**
     * Each call makes a new NoteEvent; done keeps whatever value it already had.
     */
    public void start() {
        this.started = true;
        this.keyEvent = new NoteEvent();
    }
}
