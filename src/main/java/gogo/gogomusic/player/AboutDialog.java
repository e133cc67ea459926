/*
 * Shows a dialog built from the dialogewm layout that displays the given serial text and closes
 * itself when its OK button is pressed.
 */
package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.ring.R;

public class AboutDialog extends Dialog {   
    private Button okButton;    
    private TextView serialText;
    
    public AboutDialog(Context context, String sn) {
        super(context);        
        
        // The layout has to be set before the findViewById calls below, or they cannot find the
        // button and text view.
        setContentView(R.layout.dialogewm);
        
        okButton = (Button)findViewById(R.id.aboutButtonOK);
        okButton.setOnClickListener(okListener);
        
        serialText = (TextView)findViewById(R.id.aboutTextViewSerial);
        serialText.setText(sn);
    }    
    
    /**
     * Cancelling rather than dismissing also notifies any cancel listener the caller has
     * registered.
     */
    View.OnClickListener okListener = new View.OnClickListener() {   	
        @Override
        public void onClick(View v) {
        	AboutDialog.this.cancel();
        }
    };
}
