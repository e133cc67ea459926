/*
 * Checker that grades a performance from results a remote peer sends over a TCP socket to
 * SmartConfig.instrumentPath, port 8301. start2 opens the connection, and checkSync, called
 * repeatedly, polls the peer on every third call. While the peer reports a value above 1, the
 * checker follows the peer's section and copies per-note result codes into the score. When the
 * value drops back, it pulls the last results, computes a weighted percentage and shows it. Any IO
 * error closes the socket and nulls the streams, after which checkSync does nothing until start2
 * reconnects.
 */
package app.midi.checker;

import android.util.Log;

import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.NoteLine;
import gogo.gogomusic.playback.PlaybackController;
import gogo.gogomusic.playback.ScoreLine;
import gogo.gogomusic.playback.SmartConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class SocketChecker extends SmartChecker {

    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    /**
     * -1 means no section yet; exchangeSync ignores negative sections.
     */
    private int currentSection;
    private int frameCounter;
    /**
     * True while the final score is showing. The first active poll after that resets the score
     * results, and returning to idle shows the score once.
     */
    private boolean scoreShown;

    public SocketChecker(PlaybackContext context) {
        super(context);
    }

    @Override
    public void close() {
        Log.i("gogo.gogomusic", "SmartCheckerAndroidSyn close");
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    /**
     * Counts the result codes stored in NoteEvent.extra across every segment and active staff: 1
     * is a miss, 2 good, 3 perfect, and other values are ignored.
     */
    private int reportProgress(PlaybackController mediaPlayer) {
        int perfect = 0;
        int good = 0;
        int miss = 0;

        for (int i = 0; i < PlaybackController.SEGMENT_COUNT; i++) {
            NoteLine n = mediaPlayer.getSegment(i);
            Vector<Integer> staves = n.getActiveIndices();
            for (int m = 0; m < staves.size(); m++) {
                ScoreLine s = n.getNote(staves.elementAt(m));
                Vector<NoteEvent> temp = s.findNotes(m);
                if (temp != null) {
                    int size2 = temp.size();
                    for (int j = 0; j < size2; j++) {
                        switch (temp.elementAt(j).extra) {
                            case 1:
                                miss++;
                                break;
                            case 2:
                                good++;
                                break;
                            case 3:
                                perfect++;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (perfect == 0 && good == 0 && miss == 0)
            return 0;
        else {
            Log.i("gogo.gogomusic", "SmartCheckerAndroidSyn " + perfect + "," + good + "," + miss);
            // Perfect weighs twice good; e.g. perfect 3, good 1 and miss 1 give 100*7/8 = 87 after
            // integer division.
            return (100 * (good + 2 * perfect))
                    / (good + 2 * perfect + miss);
        }
    }

    @Override
    public void start2() {
        Log.i("gogo.gogomusic", "SmartCheckerAndroidSyn start");
        try {
            scoreShown = true;
            currentSection = -1;
            frameCounter = 0;
            socket = new Socket(SmartConfig.instrumentPath, 8301);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());

        } catch (Exception ex) {
            // A failed connect leaves output and input null, so checkSync returns false without
            // contacting the peer.
            ex.printStackTrace();
        }
    }

    private void resetScores(PlaybackController mediaPlayer) {
        for (int i = 0; i < PlaybackController.SEGMENT_COUNT; i++) {
            NoteLine n = mediaPlayer.getSegment(i);
            // Reruns updateNotes with false and clears both bpm values for each segment.
            n.updateNotes(mediaPlayer, false, i);
            n.getCurrentInfo().bpm = 0;
            n.getCurrentInfo().savedBpm = 0;
        }
    }

    @Override
    public boolean checkSync(PlaybackController mediaPlayer) {
        frameCounter++;
        // Example: calls 1 and 2 return false, and call 3 resets the counter to 0 and polls, so
        // the peer is queried on every third call.
        if (frameCounter <= 2)
            return false;
        frameCounter = 0;
        if (output == null || input == null)
            return false;
        try {
            // Each request is an int command followed by a blocking int reply, so writes and reads
            // must stay in this order.
            output.writeInt(4);
            int wParam = input.readInt();
            if (wParam > 1) {
                if (scoreShown) {
                    scoreShown = false;
                    resetScores(mediaPlayer);
                }
                output.writeInt(3);
                int index = input.readInt();
                if (currentSection != index) {//section change
                    // Results are pulled for the section being left and then for the one before
                    // it. At section 0 the second call sees -1 and does nothing.
                    exchangeSync(mediaPlayer);
                    currentSection--;
                    exchangeSync(mediaPlayer);
                    currentSection = index;
                    mediaPlayer.getView().showSection(index);
                    return true;
                }
            } else {
                if (!scoreShown) {
                    exchangeSync(mediaPlayer);
                    int progress = reportProgress(mediaPlayer);
                    // Shown only on the first idle poll after an active stretch, since scoreShown
                    // is set right after.
                    mediaPlayer.getView().showMessage("本次演奏得分" + progress);
                }
                scoreShown = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
            // Nulling the streams makes later checkSync calls return early.
            output = null;
            input = null;
        }
        return false;
    }

    private void exchangeSync(PlaybackController mediaPlayer) throws IOException {
        if (currentSection < 0 || mediaPlayer == null)
            return;
        output.writeInt(2);
        output.writeInt(currentSection);
        // Only the first two segments are exchanged, each preceded by its note count from the
        // peer.
        for (int j = 0; j < 2; j++) {
            int notes = input.readInt();
            if (notes <= 0)
                continue;
            NoteLine n = mediaPlayer.getSegment(j);
            Vector<Integer> staves = n.getActiveIndices();
            Vector<NoteEvent> temp = null;
            if (staves != null && currentSection < staves.size()) {
                ScoreLine l = n.getNote(staves.elementAt(currentSection));
                l.getNearestNoteX();
                temp = l.findNotes(currentSection);
            }
            for (int i = 0; i < notes; i++) {
                // Every announced value is read even when no note matches, which keeps the stream
                // aligned for the next reply.
                if (temp == null || temp.size() <= i) {
                    input.readInt();
                } else {
                    temp.elementAt(i).extra = input.readInt();
                }
            }
        }
    }
}
