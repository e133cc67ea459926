/*
 * Converts note events into two-byte MIDI-style commands and streams them out, while a separate
 * MidiPlayer is driven alongside. Notes pass from addNotesLeft/addNotesRight through queueNotes
 * and send into noteQueue. A writer thread drains that queue every 10 ms in flushNotes. The
 * running flag is shared with that thread: playback entry points set it and start the writer, and
 * stop clears it and waits for the thread to exit.
 */
package gogo.gogomusic.player;

import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.PlaybackController;

import app.audio.hook.HookRegistry;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import com.jalrevex.ring.scc.android.BluetoothServiceHolder;
import sound.core.player.base.AbstractPlayer;

import java.io.File;
import java.util.Vector;

public class NotePlayer extends AbstractPlayer implements MidiSink {
    private PlaybackController song;
    private Vector<MidiMessage> noteQueue;
    private String songPath;
    String filePath = null;
    private boolean writerRunning;
    private MidiPlayer audioPlayer;
    private boolean running = false;


    /*** 播放midi乐曲,channel是128，144专用 */
    private void queueNotes(Vector<NoteEvent> notes, int channel) {
        if (notes.isEmpty()) {
            return;
        }

        MidiMessage[] msgs = new MidiMessage[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            NoteEvent note = notes.elementAt(i);

            MidiMessage msg = new MidiMessage();

            int newChannel;
            if (note.state > 0) {
                newChannel = channel + 6;
            } else {
                newChannel = channel;
            }

            int noteValue = note.channel + 21;
            msg.setStatus(newChannel);
            msg.setChannel(newChannel);
            msg.setData1(noteValue);
            msg.setData2(60);

            msgs[i] = msg;
            send(msgs[i], -1L);

        }
    }

    /*** 开始播放 */
    private void startPlaying() {
        // The guard makes repeated note batches start the base player and the writer only once per
        // run.
        if (!running) {
            running = true;
            super.setSink(this);
            super.begin();
            startWriter();
        }
    }

    private void flushNotes() {
        if (noteQueue == null || noteQueue.isEmpty())
            return;

        // Copying and clearing under the lock lets send keep appending while the bytes are built
        // and sent outside it.
        Vector<MidiMessage> cloneNotes = new Vector<MidiMessage>();
        synchronized (noteQueue) {
            cloneNotes.addAll(noteQueue);
            noteQueue.clear();
        }
        int msgSize = cloneNotes.size();

        // Two bytes per message, status then data1, with data2 left out; three queued messages
        // give a six-byte buffer.
        byte[] buf = new byte[msgSize << 1];
        for (int i = 0; i < msgSize; i++) {
            int offset = (i << 1);
            buf[offset] = (byte) cloneNotes.elementAt(i).getStatus();
            buf[offset + 1] = (byte) cloneNotes.elementAt(i).getData1();
        }
        // HookRegistry.mode 1 routes the bytes to the registered listener; any other mode sends
        // them through the Bluetooth holder.
        if (HookRegistry.mode == 1)
            HookRegistry.listener.send(buf);
        else
            BluetoothServiceHolder.sendCommand(buf);
    }

    private void startWriter() {
        if (noteQueue == null) {
            noteQueue = new Vector<MidiMessage>();
        }
        // Clearing drops messages left from a previous run before the new writer starts draining.
        noteQueue.clear();
        new Thread() {
            @Override
            public void run() {
                writerRunning = true;
                while (running) {

                    flushNotes();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                writerRunning = false;
            }
        }.start();
    }

    @Override
    public void stop() {
        running = false;
        // Waiting here ensures the writer has made its last flush before the closing messages are
        // queued and flushed from this thread.
        while (writerRunning) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.stop();
        // Two closing messages follow, data1 121 then status 126 with data1 6; only their status
        // and data1 bytes go out.
        MidiMessage msg = new MidiMessage();
        msg.setData1(121);
        msg.setData2(0);
        send(msg, 0);

        msg = new MidiMessage();
        msg.setStatus(126);
        msg.setData1(6);
        msg.setData2(1);

        send(msg, 0);
        flushNotes();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        audioPlayer.stop();

    }

    public NotePlayer(PlaybackContext activityPlayForm, String path, PlaybackController song) {
        super(activityPlayForm);
        super.setSink(this);
        audioPlayer = new MidiPlayer();
        setSource(path, song);
    }

    public void setSource(String path, PlaybackController song) {
        this.songPath = path;
        this.song = song;
    }


    @Override
    public void resumeFrom(PlaybackController song) {
        // running is set before the base call so the writer started next does not exit at once.
        running = true;
        super.resumeFrom(song);
        startWriter();
        audioPlayer.onEnd(song);
    }

    @Override
    public void playFrom(PlaybackController song, long tick) {
        running = true;
        super.playFrom(song, tick);
        startWriter();
        audioPlayer.onStartAt(song, tick);
    }

    @Override
    public void addNotesLeft(Vector<NoteEvent> notes) {
        startPlaying();
        queueNotes(notes, 8 * 16 + 0);
    }

    @Override
    public void playAt(PlaybackController song, int loopMode) {
        // The base player gets loop modes 1 and 2 swapped; other values pass unchanged.
        super.playAt(song, loopMode == 1 ? 2 : (loopMode == 2 ? 1 : loopMode));
        if (running) {
            return;
        }
        int loop = 0;

        // For the audio player 1 becomes 2, 2 becomes 1, 3 becomes -1, and 0 or any other value
        // gives 0.
        switch (loopMode) {
            case 0:
                break;
            case 1:
                loop = 2;
                break;
            case 2:
                loop = 1;
                break;
            case 3:
                loop = -1;
                break;
        }

        // A sibling file with the same base name is tried as .wma, then .mp3, e.g. a/b.mid gives
        // a/b.wma; a found file plays with -1 instead of the mapped loop.
        if (filePath != null) {
            int index = filePath.lastIndexOf('.');
            String audioPath = filePath.substring(0, index) + ".wma";
            if ((new File(audioPath)).exists()) {
                audioPlayer.setFilePath(audioPath);
                audioPlayer.play(song, -1);
                return;
            }
            audioPath = filePath.substring(0, index) + ".mp3";
            if ((new File(audioPath)).exists()) {
                audioPlayer.setFilePath(audioPath);
                audioPlayer.play(song, -1);
                return;
            }
            System.out.println("can't find " + audioPath);
        }
        audioPlayer.play(song, loop);

    }

    @Override
    public void setPaused(boolean paused) {
        super.setPaused(paused);
        // Only pausing switches the audio player to songPath and plays it.
        if (paused) {
            audioPlayer.setFilePath(songPath);
            audioPlayer.play(song, -1);
        }

    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public void addNotesRight(Vector<NoteEvent> notes) {
        startPlaying();
        // Right-hand notes use status 144 (9*16), or 150 for a positive state; left uses 128 or
        // 134.
        queueNotes(notes, 9 * 16 + 0);
    }

    @Override
    public void send(MidiMessage msg, long timeStamp) {
        // Messages arriving before the first startWriter are dropped, since only startWriter
        // creates noteQueue.
        if (noteQueue != null) {
            synchronized (noteQueue) {
                noteQueue.addElement(msg);
            }
        }
    }

    @Override
    public void close() {

    }

}
