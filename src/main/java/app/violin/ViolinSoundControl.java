/*
 * Drives the smart-play flow from repeated update calls. While the engine is active, successive
 * calls create the checker, start it, then watch until ticks reach the 1.8 s mark. At that point
 * the checker is stopped, the renderer is told to act and show a notice, and the call blocks until
 * the engine goes idle, then pauses. While the engine is idle, update stops a running checker,
 * pauses and keeps refreshing, offering a replay prompt after a long wait. setKeys must run before
 * the checker is created, because its values go to setSource at that moment.
 */
package app.violin;

import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.pitch.SmartSoundControl;

import java.util.Vector;

public class ViolinSoundControl extends SmartSoundControl {

    /**
     * Static, so one checker is shared by every instance. stopChecker blocks in onEnd until both
     * workers finish, then clears it.
     */
    private static ViolinChecker checker;
    private static boolean debug = false;
    private int pauseCounter = 0;
    private boolean mapLoading = false;
    private static String keyPart1;
    private static String keyPart2;
    private static Object config;

    public ViolinSoundControl(PlaybackEngine s) {
        super(s);
        System.out.println("Violin SmartSoundControl created");
    }

    public static void setKeys(String key1, String key2, Object config) {
        keyPart1 = key1;
        keyPart2 = key2;
        ViolinSoundControl.config = config;
    }

    public boolean paused = false;

    private void stopChecker() {
        if (checker != null) {
            checker.onEnd();
            checker = null;
        }
    }

    private void waitWhileBusy() {
        while (engine.isActive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void enterPause() {
        paused = true;
        refresh();
        pauseCounter = 0;
    }

    @Override
    public void update() {
        // Set for the whole stop-and-pause sequence, so update does nothing else until that
        // sequence completes.
        if (mapLoading) {
            return;
        }

        if (engine.isActive()) {
            if (paused) {
                paused = false;
                refresh();
                System.out.println("SmartSoundControl To Pause");
            } else {
                if (checker == null) {
                    // Created with the session constructor so that analyzeSamples can reach this
                    // engine's monitor. It is started on the next call.
                    checker = new ViolinChecker(engine);
                    checker.setSource(keyPart1, keyPart2, config);
                } else if (!checker.isRunning()) {//检测尚未启动
                    checker.onBegin();
                } else {
                    Vector v = (Vector) keys;

                    if (v == null || v.size() < 2) {
                        refresh();
                    } else {
                        v.clear();
                    }
                    if (debug && v != null) {
                        System.out.println("keys " + v.size());
                    }
                    // wait 1.8s
                    if (ticks >= (1800 / BaseScoreView.tickDelay)) {
                        System.out.println("smart start");
                        mapLoading = true;
                        stopChecker();
                        while (checker != null) {//等待检测器停止
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The renderer calls run on their own thread while this one blocks in
                        // waitWhileBusy.
                        new Thread() {
                            @Override
                            public void run() {
                                if (engine != null && engine.getRenderer() != null)
                                {
                                    engine.getRenderer().handleAction(3);
                                    engine.getRenderer().showMessage("感知到了声音！智能帮您播放");
                                }
                            }
                        }.start();
                        waitWhileBusy();
                        enterPause();//进入等待状态
                        mapLoading = false;
                    }
                }
            }
        } else {
            if (!paused) {
                if (checker != null && checker.isRunning()) {
                    stopChecker();
                    keys = null;
                }
                enterPause();
            } else {
                Vector blank = (Vector) keys;
                if (blank == null || blank.size() > 1) {
                    refresh();
                }
                // The first 40 paused updates refresh every time. After that, the prompt appears
                // once ticks reach 70000 / tickDelay, and resetting pauseCounter means another 40
                // updates pass before the next prompt.
                if (pauseCounter < 40) {
                    pauseCounter++;
                    refresh();
                } else {
                    if (ticks >= (70000 / BaseScoreView.tickDelay)) {
                        refresh();
                        pauseCounter = 0;
                        engine.getRenderer().handleAction(3);
                        engine.getRenderer().showMessage("您是否遇到困难了？智能帮您重新播放");
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        // Stops the checker after the base release, blocking until its workers finish.
        super.release();
        stopChecker();
        System.out.println("Violin SmartSoundControl quit");
    }

}
