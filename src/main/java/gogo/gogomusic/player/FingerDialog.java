/*
 * Shows two image buttons that picture right-hand and left-hand finger positions, updated from
 * note batches it receives as a pitch Callback. removeNotes may run on any thread: it replaces the
 * shared fingers vector under that vector's lock and posts message 1. The handler then reads the
 * vector under the same lock on the thread that built the dialog and sets the images. addNotes and
 * run do nothing, and dispose cancels the dialog.
 */
package gogo.gogomusic.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.jalrevex.ring.R;

import gogo.gogomusic.pitch.Callback;
import gogo.gogomusic.pitch.NoteEvent;

import java.util.Vector;

@SuppressLint("HandlerLeak")
public class FingerDialog extends Dialog implements Callback {
	private ImageButton returnButton;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private Vector<NoteEvent> fingers;
	/**
	 * Row 0 holds right-hand images and row 1 left-hand ones. Each row is indexed by note.attribute,
	 * which must be 0 to 5.
	 */
	public static final int[][]  handImages = {						
		{
			R.drawable.ssc_r0,
			R.drawable.ssc_r1,
			R.drawable.ssc_r2,
			R.drawable.ssc_r3,
			R.drawable.ssc_r4,
			R.drawable.ssc_r5
		},
		{
			R.drawable.ssc_l0,
			R.drawable.ssc_l1,
			R.drawable.ssc_l2,
			R.drawable.ssc_l3,
			R.drawable.ssc_l4,
			R.drawable.ssc_l5						
		}						
	};
	
	/**
	 * The Handler binds to the looper of the constructing thread, so the dialog must be created on
	 * a looper thread such as the UI thread, where the image updates then run.
	 */
	protected Handler fingerHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {            
	            case 1:
    	    		synchronized (fingers) {
    	    			// Notes are applied in order, so when several share a state, the last one
    	    			// decides that button's image. State 0 drives the right button and any
    	    			// other state drives the left.
    	    			for (NoteEvent note : fingers){
    	    				System.out.println("finger " + note.attribute);
    	    				
    	    				if (note.state == 0){
    	    					rightButton.setImageResource(handImages[0][note.attribute]);
    	    				}
    	    				else{
    	    					leftButton.setImageResource(handImages[1][note.attribute]);
    	    				}
    	    			}
    	    		}	 
	            	break;     			           
	        }
	    }
	};

	public FingerDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialogfinger);
		
		returnButton = (ImageButton) findViewById(R.id.dialogsetreturn);
		returnButton.setOnClickListener(closeListener);
	
		leftButton = (ImageButton) findViewById(R.id.selectImageButtonLeft);
		rightButton = (ImageButton) findViewById(R.id.selectImageButtonRight);
		
		fingers = new Vector<NoteEvent>();
	}
	
	View.OnClickListener closeListener = new View.OnClickListener() {    	
        @Override
        public void onClick(View v) {
        	FingerDialog.this.cancel();
        }
    };

	@Override
	public void addNotes(Vector<NoteEvent> fingers) {	
	}

	@Override
	public void removeNotes(Vector<NoteEvent> fingers) {	
		synchronized (this.fingers) {
			// An empty batch is ignored, so the images already showing stay.
			if (fingers.size() > 0){
				this.fingers.clear();
				this.fingers.addAll(fingers);
				fingerHandler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void run() {
	}

	@Override
	public void dispose() {
		cancel();
	}
}
