package gogo.gogomusic.pitch;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs update() every 100 ms on its own Timer while holding lock. Before update() runs, ticks
 * is set to the milliseconds since start() or the last refresh().
 */
public abstract class SmartSoundControl extends TimerTask {
    private Timer timer;
    private Object lock;
    protected long ticks;
    private long startTime;
    protected PlaybackEngine engine;
    protected Object keys;

    public abstract void update();

    public SmartSoundControl(PlaybackEngine engine) {
        this.engine=engine;
        lock=new Object();
    }

    public void setData(Object keys) {
    	this.keys=keys;
    }

    public void refresh() {
    	ticks=0;
    	startTime=System.currentTimeMillis();
    }

    public void start() {
    	timer=new Timer();
    	// A TimerTask can be scheduled only once, so calling start() a second time on the same
    	// instance throws IllegalStateException.
    	timer.schedule(this,100,100);
    	refresh();
    }

    public void release() {
        // Holding lock makes release wait for any running update() to finish before engine and
        // keys are cleared.
        synchronized (lock) {
            cancel();
        	timer.cancel();
        	timer=null;
            engine=null;
            keys=null;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            ticks = System.currentTimeMillis() - startTime;
            update();
        }
    }
}
