/*
 * Shows a loading dialog with a text image and a burger drawn in five frames, where each frame
 * index picks one drawable. animateBurger steps the frames on a background thread, posting each
 * step through a Handler. finishBurger then shows the remaining frames at one-second intervals and
 * dismisses the dialog. The two are meant to be called in that order, and both share the cursor
 * field. Errors during construction are swallowed, and an OutOfMemoryError dismisses the dialog at
 * once.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.R;

public class LoadingBurger extends Dialog {
    private ImageView loadingImage;
    private ImageView burgerImage;
    private Context ctx;
	private int[] burgerImages = {R.drawable.loadingburger1,
	R.drawable.loadingburger2,
	R.drawable.loadingburger3,
	R.drawable.loadingburger4,
	R.drawable.loadingburger5
	};
    private int cursor = 0;
    private AnimationDrawable textAnimation = null;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the dialog, so
     * every posted frame change runs on that thread.
     */
    private Handler mHandler = new Handler();

    public LoadingBurger(Context context){
        super(context, R.style.Loader);
        ctx = context;
        Datum loadingBurger = new Datum("Loading_Burger", "called");
        // If setup fails, the dialog may have no content; OutOfMemoryError dismisses it straight
        // away.
        try {
        	
        	setup();
            
        }catch(OutOfMemoryError e){
        	 loadingBurger.addDatum(new Datum("OutOfMemoryError", "Dismissed"));
             dismiss();
        } catch (InflateException e) {
		}
        catch (Exception e) {
        }
       
    }
    
    private void setup() {
    	
    	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(R.layout.loading_burger,null);
    loadingImage = (ImageView)v.findViewById(R.id.loader_text);
    loadingImage.setBackgroundResource(R.drawable.loadingburger_text);
    
    burgerImage = (ImageView)v.findViewById(R.id.loader_burger);    
	setBurgerImage(burgerImages[cursor]);
    
    setContentView(v);
    	
	}
	
	private void setBurgerImage(int resource) {
		try {
			burgerImage.setImageResource(resource);
		}
		catch (OutOfMemoryError er) {
			
		}
		catch (Exception er) {
			
		}
	}

	class Starter implements Runnable{
        public void run(){
            if(textAnimation!=null)textAnimation.start();
        }
    }

    class Dismisser implements Runnable{
        public void run(){
            dismissMe();
        }
    }

    class FrameAdvancer implements Runnable{
        public void run(){
            advanceFrame();
        }
    }

    public void startAnimation(){
        if(loadingImage!=null){
            loadingImage.post(new Starter());
        }
    }

    private void dismissMe(){        
        dismiss();
    }

    public void advanceFrame() {
    	cursor++;
    	// Clamps at the last index, so extra advances keep redrawing the final frame instead of
    	// wrapping.
    	if (cursor >= burgerImages.length) {
    		cursor = burgerImages.length - 1;
    	}
    	
    	setBurgerImage(burgerImages[cursor]);
    }
    
    public int getFrame() {
    	return cursor;
    }
    
    public void setFrame(int frame) {
    	// Only the upper end is clamped; frame must not be negative. For example, setFrame(9)
    	// shows index 4.
    	cursor = frame >= burgerImages.length ? burgerImages.length-1: frame;
    	setBurgerImage(burgerImages[cursor]);    	
    }
    
    // advances through all but the final frame; finishBurger() shows the rest
    public void animateBurger(final int frameRateInMillisec) {  	
    	
    	setFrame(0);
    	Thread t = new Thread() {
    		int frame = 0;
    		// With five images lastFrame is 3. The do-while posts an advance after frame 0, 1 and
    		// 2 and then stops, so cursor moves from 0 to 3 over about three frame periods. At
    		// least one advance is always posted.
    		int lastFrame = burgerImages.length-2;
    		
    		public void run() {
    			do {
    				
    				
					try {
						Thread.sleep(frameRateInMillisec);
					} catch (InterruptedException e) {
					}
    				mHandler.post(new FrameAdvancer());
    				frame++;
    				
    			} while (frame<lastFrame);
    		   	
    		}
    		
    	};
    	t.start();
    }
    
    public void finishBurger() {
    	Thread t = new Thread() {
			// Read when finishBurger is called, not when the thread runs. Starting from frame 3,
			// two advances are posted: cursor 4, then 5, which is clamped back to 4.
			int frame = getFrame();
			int lastFrame = burgerImages.length;
			
			public void run() {
				while (frame < lastFrame) {
					mHandler.post(new FrameAdvancer());
					frame++;
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}    			
				// Dismisses after the final one-second sleep, so the last frame stays visible for
				// about a second.
				dismissMe();
			}    		
    	};    	
    	t.start();
    }
    
}
