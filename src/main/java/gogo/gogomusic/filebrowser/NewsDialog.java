/*
 * Displays update news as pages in a title-less dialog by changing the background of one large
 * button as the user taps next and prev or swipes across it. nextPage and prevPage move pageIndex
 * and call showPage. showPage either shows the page image or, once pageIndex equals
 * UpdateChecker.checkLevel, saves UpdateChecker.lastNews under the root path's history folder and
 * cancels the dialog. The constructor casts its context to Activity, which is used to start link
 * targets, and wires the touch listeners through setupPages after the views are found.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.UpdateChecker;

/**
 * Paged update-news dialog. Moving to pageIndex UpdateChecker.checkLevel saves the news state and
 * closes it; only pages 0 to 2 have an image.
 */
public class NewsDialog extends Dialog {

	private ImageButton nextButton,prevButton,contextButton;
	private int pageIndex = 0;
	/**
	 * Cast from the constructor's context, so a context that is not an Activity throws
	 * ClassCastException at construction.
	 */
	private Activity activity=null;
	
	public NewsDialog(Context context){
		super(context);

		activity=(Activity)context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.updatenews); 
		
		nextButton=(ImageButton)findViewById(R.id.updatenext);
		prevButton=(ImageButton)findViewById(R.id.updateprev);
		contextButton=(ImageButton)findViewById(R.id.updatecontext);
		
		setupPages();
	}
	
	private void nextPage(){
		// Prev becomes visible on every forward move. There is no upper bound here, because
		// showPage closes the dialog when the index reaches checkLevel.
		prevButton.setVisibility(View.VISIBLE);
		pageIndex ++;
		showPage();
	}
	
	private void prevPage(){
		// Ignored on the first page; landing on page 0 hides prev again.
		if(pageIndex>0){
			pageIndex--;
			if(pageIndex==0)
				prevButton.setVisibility(View.GONE);
			showPage();
		}
	}
	
	private void showPage(){
		// past the last page: store the news state and close
		if(pageIndex==UpdateChecker.checkLevel){
			UpdateChecker.saveNews(AppGlobals.getRootPath()+"/history",UpdateChecker.lastNews);
			
			this.cancel();
		}else{
			// A page index of 3 or more that is still below checkLevel sets no image, so the
			// previous page's image stays.
			switch(pageIndex){
			case 0:
				contextButton.setBackgroundResource(R.drawable.updatenews1);
				break;
			case 1:
				contextButton.setBackgroundResource(R.drawable.updatenews2);
				break;
			case 2:
				contextButton.setBackgroundResource(R.drawable.updatenews3);
				break;
			}
		}
	}
	
	public void setupPages(){
		// Resets to the first page; button visibility and the current image are left as they are.
		pageIndex=0;
		
		nextButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_UP){
					nextPage();
				}
				
				// Returning false leaves the button's normal touch handling in place.
				return false;
			}
			
		});
		
		prevButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_UP){
					prevPage();
				}				
				return false;
			}
			
		});
		
		contextButton.setOnTouchListener(new View.OnTouchListener(){
			// Per-gesture state: baseX is where the finger went down, and slideMode allows only
			// one page turn per press.
			private boolean slideMode=false;
			private float baseX=0;
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction()){
					case MotionEvent.ACTION_DOWN:
						baseX=arg1.getX();
						slideMode=true;
						
						// a touch in the top-left corner opens the page's link
						if(pageIndex<UpdateChecker.checkLevel&&UpdateChecker.adUrls.length>pageIndex&&UpdateChecker.adUrls[pageIndex]!=null){			
							String url=UpdateChecker.adUrls[pageIndex];
							// The link fires only for a press within 200 pixels of the view's left
							// and top edges, in the view's own coordinates. The checks above keep
							// the array index in range.
							if(baseX<200&&arg1.getY()<200){
								try{
									Intent inetnet=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
									activity.startActivity(inetnet);
									activity.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
								}catch(Exception e){
									Intent intent = new Intent(activity,ActivityBrowser.class);
									AppGlobals.clearUrls();
									AppGlobals.putUrl("url", url);
									activity.startActivity(intent);
									activity.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
								}							
							}
						}						
						break;
					case MotionEvent.ACTION_MOVE:
						if(slideMode){
							// A move of more than 60 pixels right goes back a page, and more than
							// 60 left goes forward. For example, down at x 300 and a move to 230
							// is 70 to the left, so nextPage runs once; clearing slideMode then
							// blocks further turns until the next press.
							if(arg1.getX()-baseX>60){
								prevPage();
								slideMode=false;
							}else if(baseX-arg1.getX()>60){
								nextPage();
								slideMode=false;
							}
						}
						break;
				}

				return false;
			}
			
		});
		
	}
	
}
