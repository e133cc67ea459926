/*
 * Grades live violin playing against the expected notes. onBegin starts a record worker, which
 * stores each new microphone chunk with storeBuffer, and a process worker, which calls pumpBuffer
 * to run the newest stored chunk through analyzeSamples. Only the latest chunk is kept, so chunks
 * stored faster than they are analyzed are skipped. onFrame, under the same lock, matches cached
 * hits to candidate notes, decays the hits and writes a grade code into each active note's type,
 * which scoreBlocks turns into counts and a score. onEnd stops both workers and waits for them.
 */
package app.violin;

import android.util.Log;

import app.checker.AnalyzerBase;
import engine.audio.analysis.model.NoteHit;

import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.player.PlayManager;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PageCache;
import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.pitch.PitchMath;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.util.Iterator;
import java.util.Vector;

public class ViolinChecker extends AnalyzerBase {

    /**
     * Static, so one session is shared by every instance. The last constructor call that passes a
     * session wins.
     */
    private static PlaybackEngine sharedSession;
    private boolean running = false;
    private AudioWorker mainWorker;
    private AudioWorker secondWorker;
    private byte[] pendingBuffer = null;
    //临时变量，用于指示pendingbuffer有新数据
    private boolean hasPending = false;

    public ViolinChecker(PlayManager controller) {
        super(controller);

        loadSettings();
    }

    /**
     * Keeps the session in a static field so analyzeSamples can pass hits to its monitor;
     * initialize is not called here.
     */
    public ViolinChecker(PlaybackEngine session) {
        super(null);

        sharedSession = session;
    }

    @Override
    public void onFrame(float elapsedSeconds, int ticks, PlaybackEngine currentSession) {
        if (!enabled) {
            return;
        }

        synchronized (lock) {
            boolean skipEvaluation;
            activeBlocks.clear();
            candidateBlocks.clear();
            displayBlocks.clear();

            gatherBlocks(elapsedSeconds, ticks, currentSession);
            // A matched note keeps its offset. Once any note matches a hit, the flag stays set and
            // passed notes do not decay.
            skipEvaluation = false;
            for (Iterator itr = candidateBlocks.iterator(); itr.hasNext();) {
                int note;
                boolean matched = false;
                NoteEvent ne = (NoteEvent) itr.next();
                // Only the first cached hit with the note's target pitch counts. It bumps count
                // and feeds the deviation of its frequency from the target pitch's frequency into
                // averageLevel.
                for (Iterator vitr = cache.iterator(); vitr.hasNext();) {
                    NoteHit v = (NoteHit) vitr.next();
                    if (v.note == ne.targetPitch) {
                        ne.addCount(1);
                        ne.updateAverageLevel((int) PitchMath.deviation(PitchAnalyzer.noteFrequencies[ne.targetPitch] , v.frequency));
                        matched = true;
                        skipEvaluation = true;
                        break;
                    }
                }
                if (matched) {
                    continue;
                }
                // An unmatched note records how far the current note is from its target. For
                // example, current 40 and target 42 give -2.
                note = currentNote  - ne.targetPitch;
                ne.updateAverageValue(note );
            }
            if (!skipEvaluation) {
                // With no match this frame, every displayed note gains one hit count, or two in
                // mode 3, which lowers its stable share below.
                for (Iterator litr = displayBlocks.iterator(); litr.hasNext(); ) {
                    NoteEvent ne = (NoteEvent) litr.next();
                    ne.incrementHitCount();
                    if (mode == 3) {
                        ne.incrementHitCount();
                    }
                }
            }

            // Runs backwards so that removeElementAt does not shift entries not yet visited. A
            // positive ttl drops by 1, or by 2 in mode 3 without going under 0, and the hit is
            // removed at 0. For example, ttl 3 in mode 3 goes to 1, then to 0. A ttl already at 0
            // or below is left alone.
            for (int i = cache.size() - 1; i >= 0; i--) {
                NoteHit v = cache.elementAt(i);
                if (v.ttl > 0) {
                    v.ttl--;
                    if (mode == 3 && v.ttl > 0) {
                        v.ttl--;
                    }
                    if (v.ttl == 0) {
                        cache.removeElementAt(i);
                    }
                }
            }

            for (Iterator litr = activeBlocks.iterator(); litr.hasNext();) {
                NoteEvent ne = (NoteEvent) litr.next();

                // Every branch below replaces these starting values. fast and normal bound the
                // stable percentage; perfect, good, ok and bad bound the absolute deviation.
                int judge_change_fast = 50;
                int judge_change_normal = 60;

                int judge_change_perfect = 30;
                int judge_change_good = 48;
                int judge_change_ok = 55;
                int judge_change_bad = 70;

                if (mode == 1) {
                    judge_change_fast = 30;
                    judge_change_normal = 60;

                    judge_change_perfect = 50;
                    judge_change_good = 60;
                    judge_change_ok = 72;
                    judge_change_bad = 85;
                } else if (mode == 3) {
                    judge_change_fast = 50;
                    judge_change_normal = 80;

                    judge_change_perfect = 30;
                    judge_change_good = 40;
                    judge_change_ok = 48;
                    judge_change_bad = 55;
                } else {
                    judge_change_fast = 40;
                    judge_change_normal = 70;

                    judge_change_perfect = 40;
                    judge_change_good = 48;
                    judge_change_ok = 55;
                    judge_change_bad = 70;
                }

                int va = (int) Math.abs(ne.averageLevel);
                // Stable frames are weighted 15, 7 or 10 (mode 1, 3, other) and turned into
                // a percentage, e.g. 6 stable and 40 unstable at weight 10 give 60 * 100 / 100 =
                // 60. No frames at all give 50.
                int duration =  (ne.count * (mode != 1 ? (mode != 3 ? 10 : 7) : 15));
                if (ne.hitCount + duration != 0) {
                    duration = duration * 100 / (ne.hitCount + duration);
                } else {
                    duration = 50;
                }

                int key;
                // Grade from 0 to 4. It stays 4 when va is above the bad threshold.
                int cx = 4;
                // 根据偏差方向确定升降标记
                if (ne.averageLevel > 0) {
                    key = 0x1000;
                } else {
                    key = 0x2000;
                }

                if (duration <= judge_change_fast) { // 稳定比例不足时按偏差过大处理
                    va = 1000;
                }

                //va是与目标音高的偏差
                if (va <= judge_change_perfect) {
                    key = 0;
                    cx = 0;
                }
                else if (va <= judge_change_good) {
                    cx = 1;
                } else if (va <= judge_change_ok) {
                    cx = 2;
                } else if (va <= judge_change_bad) {
                    cx = 3;
                } else {
                    ne.type = 1;
                    // Past the bad threshold, the direction comes from the sign of averageValue
                    // when its magnitude is under 15. Otherwise no direction bit is set.
                    if (Math.abs(ne.averageValue) < 15) { // 方向由正负值确定
                        if (ne.averageValue > 0) {
                            key = 0x1000;
                        } else {
                            key = 0x2000;
                        }
                    } else {
                        key = 0;
                    }

                }

                // type packs a low nibble of 1, 2 or 3, the grade in bits 4 to 6 and a direction
                // bit of 0x1000 or 0x2000. For example, in the default mode a note with 80 percent
                // stability and va 50 gets cx 2. With averageLevel above 0 it gets type 0x1000 | 2
                // | 0x20 = 0x1022, which scoreBlocks counts by its low nibble 2. A note graded 0
                // keeps plain 3.
                if (duration > judge_change_normal) {
                    ne.type = 3;
                    if (cx != 0) {
                        ne.type = key | 2 | (cx << 4);
                    }
                } else if (duration <= judge_change_fast) {
                    ne.type = key | 1 | (cx << 4);
                } else {
                    ne.type = 2;
                    if (cx != 0) {
                        ne.type = key | 1 | (cx << 4);
                    }
                }
            }

        }
    }

    /**
     * Only reaches a worker that already exists. Before onBegin it does nothing, and onBegin
     * replaces the worker, dropping any earlier listener.
     */
    public void setRecorder(AssetSource l) {
        if (mainWorker != null) {
            mainWorker.listener = l;
        }
    }

    @Override
    protected void scoreBlocks(Vector<PageCache> v, int lastCount) {
        // Low nibble 2 adds 50 and 3 adds 130. Anything else takes 20 off with a floor of 0, so
        // score 10 becomes 0. Counts and score are not reset here, so they accumulate across
        // calls.
        for (int idx = 0; idx < v.size(); idx++) {
            PageCache barCache = v.elementAt(idx);
            Vector notes = barCache.getGroup(lastCount);
            if (notes == null) {
                Log.e("SmartChecker", "notes null " + lastCount);
                continue;
            }
            for (Iterator itr = notes.iterator(); itr.hasNext();) {
                NoteEvent n = (NoteEvent) itr.next();
                switch (n.type & 0xf) {
                    case 2:
                        midCount++;
                        score += 50;
                        break;
                    case 3:
                        highCount++;
                        score += 130;
                        break;
                    default:
                        if ((score -= 20) < 0) {
                            score = 0;
                        }
                        lowCount++;
                        break;
                }
            }
        }
        onCounts(midCount, lowCount, highCount, score);
    }

    @Override
    public void analyzeSamples(byte[] buffer, int len) {
        // An empty buffer skips analysis but still updates the monitor and clears the pending
        // flag unless a newer buffer has been stored.
        if (len > 0) {
            super.analyzeSamples(buffer, len);
        }

        if (sharedSession != null
                && sharedSession.getController() != null
                && sharedSession.getController().getLoopHelper() != null) {
            sharedSession.getController().getLoopHelper().setData( cache);
        }
        synchronized (lock) {
            // Reference check: if storeBuffer replaced the chunk during analysis, hasPending stays
            // true so that pumpBuffer picks up the newer one.
            if (pendingBuffer == buffer) {
                hasPending = false;
            }
        }
    }

    /**
     * len is not kept. pumpBuffer later uses the array length, which equals len because
     * AudioWorker copies exactly that many bytes.
     */
    public void storeBuffer(byte buffer[], int len)
    {
        // Same lock as onFrame, so a new buffer is not stored while a frame is judged.
        synchronized (lock) {
            //暂时记录buffer，后再进行处理
            pendingBuffer = buffer;
            hasPending = true;
        }
    }

    public void onReady() {
        System.out.println("SmartCheckerAndroidMICViolin ready");
    }


    @Override
    public void onBegin() {
        Log.i("SmartChecker", "start");
        running = true;
        loadSettings();
        PitchAnalyzer.setRange(0, 87);

        // The record worker runs at top priority and the process worker one step below it. Only
        // the process worker uses the source strings, for SmartFFT.
        mainWorker = new AudioWorker(this, sourceName, sourceKey, sourceData);
        Thread t = new Thread(mainWorker);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        secondWorker = new AudioWorker(this, false, sourceName, sourceKey, sourceData);
        Thread r = new Thread(secondWorker);
        r.setPriority(Thread.MAX_PRIORITY - 1);
        r.start();
    }


    @Override
    public void onEnd() {
        Log.i("SmartChecker", "stop2");
        // Stops the record worker and waits for it before stopping the process worker. Each wait
        // blocks the caller in 50 ms steps.
        running = false;
        if (mainWorker != null) {

            mainWorker.stopWorker();
            while (mainWorker != null && mainWorker.finished == false) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mainWorker = null;
        }
        if (secondWorker != null) {
            secondWorker.stopWorker();

            while (secondWorker != null && secondWorker.finished == false) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            secondWorker = null;
        }
    }

    /**
     * The reference is taken under the lock but analyzed outside it, so storeBuffer is not held up
     * during analysis. hasPending stays set until analyzeSamples sees the same array, so the
     * process worker does not analyze a chunk twice.
     */
    public void pumpBuffer() {
        byte[] buffer;
        synchronized (lock) {
            if (!hasPending) {
                return;
            }
            buffer = pendingBuffer;
        }
        analyzeSamples(buffer, buffer.length);
    }

    /**
     * Set by onBegin and cleared by onEnd. It does not track the worker threads.
     */
    public boolean isRunning() {
        return running;
    }
}
