/*
 * Plays a song by forwarding sequencer messages and note batches as two-byte packets over
 * Bridge.sink or AndroidBridge, alongside a companion AudioPlayer. Messages reach send from the
 * superclass sink or from addNotes and are queued; a worker thread flushes the queue every 10 ms
 * while running is true. The worker is launched by the first of onEvents, onBatch, advance or
 * startFromBeginning. stop clears running, waits for the worker to exit, then appends and flushes
 * two final messages itself.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import app.midi.usb.SequencePlayer;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import platform.shared.transport.output.bridge.Bridge;
import com.jalrevex.ring.scc.android.AndroidBridge;

import java.io.File;
import java.util.Vector;

public class FilePlayer extends SequencePlayer implements MidiSink {
    String currentPath = null;

    private Vector<MidiMessage> eventQueue;

    private String filePath;
    private PlaybackEngine songInfo;
    private volatile boolean threadRunning;

    private AudioPlayer audioPlayer;

    public FilePlayer(PlayManager playActivity, String filePath1, PlaybackEngine song) {
        super(playActivity);
        super.setSink(this);
        audioPlayer = new AudioPlayer();

        setSource(filePath1, song);
    }

    /**
     * Queues one message per note through send, which stores it only after launchThread has
     * created the queue. Example from onBatch: pitch 39 with state 1 gives status 150 and data1
     * 60, each sent with timestamp -1; flushQueue later keeps only status and data1.
     */
    private void addNotes(Vector<NoteEvent> notes, int flag) {
        if (notes.isEmpty()) {
            return;
        }
        // Status is the flag plus channel 6 for state > 0, or channel 0 otherwise.
        // Data1 is pitch + 21, so key 0 gives 21. Velocity is fixed at 60.
        MidiMessage[] events = new MidiMessage[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            NoteEvent event = notes.elementAt(i);
            MidiMessage e = new MidiMessage();
            int channel = 0;
            if (event.state > 0){
                channel = 6;
            }
            e.setStatus(flag + channel);
            e.setData1(event.pitch + 21);
            e.setData2(60);
            events[i] = e;

            send(events[i], -1);
        }
    }

    /**
     * Launches a worker only when one is not already running. advance and startFromBeginning set running
     * themselves and launch only when it was not already set.
     */
    private void startThread() {
        if (!running) {
            running = true;
            // Re-registering the sink and resetting timing happen only on this path, not when
            // advance or startFromBeginning launch the worker.
            super.setSink(this);
            super.resetTiming();
            launchThread();
        }
    }

    /**
     * Packs two bytes per message as the device player does, data2 not included. Bridge.mode 1
     * sends through Bridge.sink, any other mode through AndroidBridge; an empty or missing queue
     * sends nothing.
     */
    private void flushQueue() {
        if (eventQueue == null || eventQueue.isEmpty()) {
            return;
        }

        Vector tempQueue = new Vector();

        synchronized (eventQueue) {
            tempQueue.addAll(eventQueue);
            eventQueue.clear();
        }

        int count = tempQueue.size();
        byte[] buffer = new byte[2 * count];

        for (int i = 0; i < count; i++) {
            int pos = i << 1;
            MidiMessage event = (MidiMessage) tempQueue.elementAt(i);
            buffer[pos] = (byte) event.getStatus();
            buffer[pos + 1] = (byte) event.getData1();
        }

        if (Bridge.mode == 1) {
            Bridge.sink.send(buffer);
        } else {
            AndroidBridge.send(buffer);
        }
    }

    private void launchThread() {
        if (eventQueue == null) {
            eventQueue = new Vector<MidiMessage>();
        }

        // Messages left from an earlier run are discarded before the worker begins polling.
        eventQueue.clear();

        new Thread() {
            @Override
            public void run() {
                threadRunning = true;

                while (running) {
                    flushQueue();

                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                threadRunning = false;
            }
        }.start();

    }

    @Override
    public void send(MidiMessage midiEvent, long timeStamp) {
        // Every message is queued without filtering; before the first launch the queue is null and
        // messages are dropped.
        if (eventQueue != null) {
            synchronized (eventQueue) {
                eventQueue.addElement(midiEvent);
            }
        }
    }

    @Override
    public void playMode(PlaybackEngine song, int i) {
        // Modes 1 and 2 swap; then 3 maps to begin point -1 and 0, 1, 2 map to themselves. With no
        // SharedState check, the .wma then .mp3 lookup beside currentPath runs whenever
        // currentPath is set and playback is not running.
        if (i == 1) {
            i = 2;
        } else if (i == 2) {
            i = 1;
        }

        super.playMode(song, i);

        if (running) {
            return;
        }

        int beginPoint = 0;

        switch (i) {
            case 0:
                beginPoint = 0;
                break;

            case 1:
                beginPoint = 1;
                break;

            case 2:
                beginPoint = 2;
                break;

            case 3:
                beginPoint = -1;
                break;
        }

        if (currentPath != null) {
            int extPos = currentPath.lastIndexOf('.');
            String fileName = currentPath.substring(0, extPos) + ".wma";

            if ((new File(fileName)).exists()) {
                audioPlayer.setPath(fileName);
                audioPlayer.play(song, -1);
                return;
            } else {
                fileName = currentPath.substring(0, extPos) + ".mp3";

                if ((new File(fileName)).exists()) {
                    audioPlayer.setPath(fileName);
                    audioPlayer.play(song, -1);
                    return;
                } else {
                    System.out.println("can't find " + fileName);
                }
            }
        }

        audioPlayer.play(song, beginPoint);
    }

    @Override
    public void advance(PlaybackEngine song, long millis) {
        // The worker is launched only when running was false before this call.
        boolean wasRunning = running;
        running = true;

        super.advance(song, millis);

        if (!wasRunning) {
            launchThread();
        }

        audioPlayer.advance(song, millis);
    }

    @Override
    public void close() {

    }

    public void setSource(String path, PlaybackEngine song) {
        filePath = path;
        songInfo = song;
    }

    @Override
    public void onEvents(Vector<NoteEvent> notes) {
        // startThread must come first, since it creates the queue that send needs; otherwise the
        // notes would be dropped.
        startThread();
        addNotes(notes, 128);
    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        if (paused) {
            // Pausing points the audio player at the source path and plays it from point -1.
            audioPlayer.setPath(filePath);
            audioPlayer.play(songInfo, -1);
        }
    }

    private volatile boolean running = false;

    @Override
    public boolean isDone(){
        return false;
    }

    @Override
    public void startFromBeginning(PlaybackEngine song) {
        boolean wasRunning = running;
        running = true;

        super.startFromBeginning(song);

        if (!wasRunning) {
            launchThread();
        }

        audioPlayer.tick(song);
    }

    @Override
    public void onBatch(Vector<NoteEvent> notes) {
        startThread();
        addNotes(notes, 144);
    }

    @Override
    public void stop() {
        // After the worker exits and the sequencer stops, the queue is not cleared: two final
        // messages are appended and flushed on this thread with anything still queued, then it
        // waits 200 ms before stopping the audio player.
        running = false;

        while (threadRunning) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.stop();

        MidiMessage resetMessage = new MidiMessage();
        resetMessage.setData1(0x79);
        resetMessage.setData2(0);
        send(resetMessage, 0);

        MidiMessage evt = new MidiMessage();
        evt.setStatus(0x7e);
        evt.setData1(6);
        evt.setData2(1);
        send(evt, 0);

        flushQueue();

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        audioPlayer.stop();
    }
}
