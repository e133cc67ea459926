/*
 * Plays a song through the sequencer superclass and a companion AudioPlayer, writing each MIDI
 * message the superclass emits to MidiEngine.output as two bytes. The constructor registers this
 * object as the superclass sink, so messages arrive in send and are queued. A worker thread
 * started by the first advance or startFromBeginning drains the queue every 10 ms until stop
 * clears running. Transport calls are mirrored to the AudioPlayer, which may instead play a .wma
 * or .mp3 file found beside currentPath.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import app.checker.MidiEngine;
import app.device.link.SharedState;
import app.midi.usb.SequencePlayer;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DevicePlayer extends SequencePlayer implements MidiSink {
    String currentPath = null;

    /**
     * Created by startThread and shared between callers of send and the worker thread; every add
     * or read-and-clear happens while synchronized on the queue itself.
     */
    private Vector<MidiMessage> eventQueue;

    private String filePath;
    private PlaybackEngine songInfo;
    private volatile boolean threadRunning;

    private AudioPlayer audio;

    public DevicePlayer(PlayManager playActivity, String path, PlaybackEngine song) {
        super(playActivity);
        super.setSink(this);
        audio = new AudioPlayer();

        setSource(path, song);
    }

    /**
     * Moves the queue into a copy under its lock, then packs each message as status then data1,
     * dropping data2: three messages give a 6-byte buffer, with message i at bytes 2i and 2i+1.
     * Nothing is written when the queue is empty or MidiEngine.output is null, and a write failure
     * is only printed.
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

        OutputStream stream = MidiEngine.output;

        if (stream != null) {
            try {
                stream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startThread() {
        if (eventQueue == null) {
            eventQueue = new Vector<MidiMessage>();
        }

        // Messages left from an earlier run are discarded before the new worker starts polling.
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
        // Messages are dropped when there is no play manager, when its output mode is 2, or before
        // the first worker start while the queue is still null.
        if (playManager == null) {
            return;
        }

        if (playManager.settings.outputMode == 2) {
            return;
        }

        if (eventQueue != null) {
            synchronized (eventQueue) {
                eventQueue.addElement(midiEvent);
            }
        }
    }

    @Override
    public void playMode(PlaybackEngine song, int i) {
        // Modes 1 and 2 are swapped before reaching the superclass; beginPoint then maps 0, 1 and
        // 2 to themselves, 3 to -1 and anything else to 0, so an incoming 1 ends as beginPoint 2.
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

        // Unless SharedState.enabled, a companion file is preferred: for /music/a.mid it tries
        // /music/a.wma, then /music/a.mp3, and plays the first found with point -1. A path with no
        // dot makes substring throw.
        if (currentPath != null) {
            if (!SharedState.enabled) {
                int extPos = currentPath.lastIndexOf('.');
                String fileName = currentPath.substring(0, extPos) + ".wma";

                if ((new File(fileName)).exists()) {
                    audio.setPath(fileName);
                    audio.playMode(song, -1);
                    return;
                } else {
                    fileName = currentPath.substring(0, extPos) + ".mp3";

                    if ((new File(fileName)).exists()) {
                        audio.setPath(fileName);
                        audio.playMode(song, -1);
                        return;
                    } else {
                        System.out.println("can't find " + fileName);
                    }
                }
            }
        }

        audio.playMode(song, beginPoint);
    }

    @Override
    public void advance(PlaybackEngine song, long millis) {
        // running is raised before the superclass call, and the worker starts only on the change
        // from stopped to running, so repeated advances launch no extra threads.
        boolean wasRunning = running;
        running = true;

        super.advance(song, millis);

        if (!wasRunning) {
            startThread();
        }

        audio.advance(song, millis);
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

    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        if (paused) {
            // Pausing points the audio player at the source path and calls its playMode with -1.
            audio.setPath(filePath);
            audio.playMode(songInfo, -1);
        }
    }

    private volatile boolean running = false;

    @Override
    public boolean isDone(){
        return false;
    }

    @Override
    public void startFromBeginning(PlaybackEngine song) {
        // Same start rule as advance; the audio player is then ticked rather than advanced.
        boolean wasRunning = running;
        running = true;

        super.startFromBeginning(song);

        if (!wasRunning) {
            startThread();
        }

        audio.tick(song);
    }

    @Override
    public void onBatch(Vector<NoteEvent> notes) {

    }

    @Override
    public void stop() {
        // Stop order: clear running, poll every 200 ms until the worker has left its loop, stop
        // the sequencer, then discard queued messages and flush one end message on the calling
        // thread, unless send drops it.
        running = false;

        while (threadRunning) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.stop();

        if (eventQueue != null) {
            MidiMessage endMessage = new MidiMessage();

            endMessage.setStatus(0xf7);
            endMessage.setData1(0xf7);

            synchronized (eventQueue) {
                eventQueue.clear();
            }

            send(endMessage, 0);

            flushQueue();
        }

        audio.stop();
    }
}
