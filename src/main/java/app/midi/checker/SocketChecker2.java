/*
 * Checks playing whose input arrives over a TCP connection to the configured host, reusing the
 * scoring of SmartChecker. The constructor starts a reader thread that connects, sends command 9
 * and then runs command 8 in a loop until stop() clears running. Incoming MIDI messages are scored
 * by the base class and then passed on to an optional listener. doCheck scores every measure and
 * posts the result through NetUtils.
 */
package app.midi.checker;

import android.util.Log;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.playback.PlaybackController;
import app.scale.net.NetUtils;
import app.scale.net.NetworkConfig;
import app.scale.net.ProtocolChannel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketChecker2 extends SmartChecker {


    /**
     * Set by the reader thread when its loop ends, including after a failed connection; stop()
     * waits on it.
     */
    private boolean readerDone;
    private  Socket socket;
    private  ProtocolChannel writer;
    private MidiSink midiListener = null;
    private Thread reader;

    public SocketChecker2(final PlaybackContext ctx) {

        super(ctx);
        final String server = NetworkConfig.getHost();
        if (server == null)
            running = false;
        else {
            running = true;

            reader = new Thread() {
                @Override
                public void run() {
                    try {
                        // Port 8383 on the host from NetworkConfig; failures are printed and leave
                        // writer null.
                        socket = new Socket(server, 8383);
                        writer = new ProtocolChannel(
                                socket.getInputStream(), socket.getOutputStream(),
                                SocketChecker2.this);
                        // Sent once, before the reading loop starts.
                        writer.handleCommand(9,"IN");
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // no channel when the connection failed
                    while (running && writer != null)
                        writer.handleCommand(8, null);
                    readerDone= true;

                }
            };
            reader.start();

        }
    }

    private void reportProgress(PlaybackController pc) {
        int progress = 0;
        // Perfect 3, good 1, miss 2 posts 71; nothing is posted when all three counts are zero,
        // though 0 still goes to setProgress.
        if (perfectCount == 0 && goodCount == 0 && missCount == 0)
            progress = 0;
        else{
            progress = (perfectCount + 2 * goodCount) * 100
                    / (perfectCount + 2 * goodCount + missCount);
            NetUtils.postScore(pc, progress, goodCount, perfectCount, missCount, extraCount);
        }

        setProgress(progress);
    }


    @Override
    public void send(MidiMessage msg, long timeStamp) {


        // The base class scores the message before the extra listener sees it.
        super.send(msg, timeStamp);
        if (midiListener != null)
            midiListener.send(msg, timeStamp);
    }

    public void setMidiListener(MidiSink midiListener) {
        this.midiListener = midiListener;
    }

    @Override
    public void doCheck(PlaybackController pc, int mode) {
        System.out.println("usb doCheck");

        resetCounters();
        this.handMode = mode;

        checkMeasures(pc);

        reportProgress(pc);
    }

    @Override
    public void start2() {
        Log.i("SmartCheckerAndroidUSBSCC", "start");
        readerDone = false;
    }

    @Override
    public void stop() {
        // With no host, running was never set, so this returns before touching the reader thread,
        // which does not exist.
        if (!this.running)
            return;

        running = false;
        try {
            // The wait also ends if the reader thread has died, so a failed connection does not
            // block the caller.
            while (!readerDone && reader.isAlive())
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            if (writer != null) {
                writer.handleCommand(10, null);
            }
            // The socket is closed only after the loop has ended and command 10 has gone out.
            synchronized (this) {
				if (socket != null) {
					socket.close();
					socket = null;
				}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
