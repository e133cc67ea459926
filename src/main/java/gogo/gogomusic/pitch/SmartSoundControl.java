package gogo.gogomusic.pitch;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs update() every 100 ms on its own Timer while holding lock. Before update() runs, elapsed
 * is set to the milliseconds since start() or the last reset().
 */
public abstract class SmartSoundControl extends TimerTask {
    private Timer timer;
    private Object lock;
    protected long elapsed;
    private long startTime;
    protected PlaybackEngine playback;
    protected Object data;

    public abstract void update();

    public SmartSoundControl(PlaybackEngine engine) {
        playback=engine;
        lock=new Object();
    }

    public void setData(Object data) {
    	this.data=data;
    }

    public void reset() {
    	elapsed=0;
    	startTime=System.currentTimeMillis();
    }

    public void start() {
    	timer=new Timer();
    	// A TimerTask can be scheduled only once, so calling start() a second time on the same
    	// instance throws IllegalStateException.
    	timer.schedule(this,100,100);
    	reset();
    }

    public void release() {
        // Holding lock makes release wait for any running update() to finish before playback and
        // data are cleared.
        synchronized (lock) {
            cancel();
        	timer.cancel();
        	timer=null;
            playback=null;
            data=null;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            elapsed = System.currentTimeMillis() - startTime;
            update();
        }
    }
}
