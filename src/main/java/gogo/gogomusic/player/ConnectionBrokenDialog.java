/*
 * Shows a title-less dialog with an OK button that cancels it and a help button that calls the
 * playback context's showHelp while leaving the dialog open. The Back key also cancels it.
 */
package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jalrevex.ring.R;

public class ConnectionBrokenDialog extends Dialog {   
    private Button helpButton;
    private Button okButton;
    
    public ConnectionBrokenDialog(Context context, final PlaybackContext playbackContext) {
        super(context);
        
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialogconnbroken);
        
        helpButton = (Button)findViewById(R.id.dbButtonHelp);
        okButton = (Button)findViewById(R.id.dbButtonOk);
        
        okButton.setOnClickListener(new android.view.View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                ConnectionBrokenDialog.this.cancel();
            }
        });
        
        helpButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                playbackContext.showHelp();
            }
        });
    }
    
    /**
     * Only the first Back key event is consumed. Repeats from a held Back key and every other key
     * return false, so default handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK &&
        	event.getRepeatCount() == 0){
        	ConnectionBrokenDialog.this.cancel();
        	return true;
        }
        
        return false;
    }
}
