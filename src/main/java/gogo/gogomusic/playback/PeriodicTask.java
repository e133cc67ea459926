package gogo.gogomusic.playback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs execute() every 100 ms on its own Timer while holding lock. Before execute() runs, elapsed
 * is set to the milliseconds since start() or the last resetElapsed().
 */
public abstract class PeriodicTask extends TimerTask {
    private Timer timer;
    private Object lock;
    protected long elapsed;
    private long startTime;
    protected PlaybackController playback;
    protected Object data;

    public abstract void execute();

    public PeriodicTask(PlaybackController engine) {
        playback=engine;
        lock=new Object();
    }

    public void setData(Object data) {
    	this.data=data;
    }

    protected void resetElapsed() {
    	elapsed=0;
    	startTime=System.currentTimeMillis();
    }

    public void start() {
    	timer=new Timer();
    	// A TimerTask can be scheduled only once, so calling start() a second time on the same
    	// instance throws IllegalStateException.
    	timer.schedule(this,100,100);
    	resetElapsed();
    }

    public void stop() {
        // Holding lock makes stop wait for any running execute() to finish before playback and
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
            execute();
        }
    }
}
