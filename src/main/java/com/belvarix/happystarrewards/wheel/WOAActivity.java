/*
 * Hosts the prize wheel screen: it shows a loading animation, fetches the wheel data
 * asynchronously from SMIL, then builds the layout around a WheelView GL surface. The canSpin
 * intent extra decides the tutorial button, the back-key behaviour, the can't-win label and the
 * wording of the low-memory message. The loader is dismissed only when the renderer reports READY
 * through wheelRendererStateChanged. A static instance lets TextureManager end the screen with an
 * error, and onDestroy clears both that instance and TextureManager's. The activity finishes
 * whenever it is paused, so each launch begins with a fresh fetch.
 */
package com.belvarix.happystarrewards.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.activity.LoadingBurger;
import com.belvarix.happystarrewards.activity.ResolveGenerator;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.model.WheelData;

import java.util.Hashtable;

public class WOAActivity extends Activity implements WheelView.WheelRendererListener
{
	private LoadingBurger loader;
	private View rootView;
	private FrameLayout frame;
	private WheelView mGLSurfaceView = null;

	Handler mHandler = new Handler();
	
	private WheelData wheelData = null;	
	private boolean tutorialShowing = false;
	private boolean canSpin = false;
	
	// Used to get state
	private static WOAActivity instance = null;	
	/**
	 * Returns the running screen, or null before onCreate and after onDestroy.
	 */
	public static WOAActivity getInstance()
	{
		return instance;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// One Datum collects the load outcome; the callback appends the success or error detail to
		// it before logging.
		final Datum woaloadedDatum = new Datum("spin_woa", "is_wheel_loaded_true");
        HappyStarApplication.getInstance().appShouldFinish = false;
        woaloadedDatum.addDatum(new Datum("activity_loaded", "true"));
        
		SMIL.getInstance().flushImageCache();
		System.gc();
		
		instance = this;
		
		// getExtras must be non-null, since it is dereferenced before the key check; a missing key
		// means the wheel cannot be spun.
		if (getIntent().getExtras().containsKey("canSpin")) canSpin = getIntent().getExtras().getBoolean("canSpin");
		else canSpin = false;
		
		// The loader dialog stays up until the renderer reports READY or an error path dismisses
		// it.
		loader = new LoadingBurger(this);
		loader.setOwnerActivity(this);
		loader.setFrame(0);
		loader.startAnimation();
		loader.show();
		loader.animateBurger(2500);
		
		
		if (wheelData == null)
		{						
			SMIL.getInstance().getWheel(new SMILRequestor()
			{				
				@Override
				public void processResult(Hashtable<String, Object> result)
				{					
					// The error key is checked before success; a result with neither key builds no
					// wheel and leaves the loader showing.
					if (result.containsKey("error"))
					{
						// Connectivity Error
						ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.CheckInError.CHECKIN_ERROR_NONE, "THERE WAS A PROBLEM GETTING YOUR WHEEL. HOW IS YOUR NETWORK CONNECTION?");			
						HappyStarApplication.getInstance().showResolve(gen);
						
						// finish only schedules teardown, so the logging below still runs.
						finish();
						
						woaloadedDatum.addDatum(new Datum("error_loading_wheel", result.toString()));
				        Logging.logDatum(Logging.InsightType.INSIGHT_515, Logging.ErrorLevel.WARN, woaloadedDatum);

					}
					else if (result.containsKey("success"))
					{						
						wheelData = (WheelData) result.get("success");
						woaloadedDatum.addDatum(new Datum("success_loading_wheel", wheelData.toString()));
						Logging.logDatum(Logging.InsightType.INSIGHT_515, Logging.ErrorLevel.DEBUG, woaloadedDatum);
						initWheel(wheelData);
					}
				}
			});
		}
		else
		{
			initWheel(wheelData);
			woaloadedDatum.addDatum(new Datum("Wheel_Initialized", "True"));
	        Logging.logDatum(Logging.InsightType.INSIGHT_519, Logging.ErrorLevel.INFO, woaloadedDatum);
		}
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Leaving the foreground ends this screen, so it is not kept in the background.
		if (!isFinishing())
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Teardown runs in order: GL view, then texture statics, then this instance, so neither
		// getInstance hands out a destroyed object.
		if (mGLSurfaceView != null) mGLSurfaceView.onDestroy();
		mGLSurfaceView = null;
		
		
		wheelData = null;
		
		TextureManager.onDestroy();
		instance = null;
		loader = null;
		
		super.onDestroy();
		
		
	}

	@SuppressWarnings("deprecation")
	private void initWheel(final WheelData data)
    {
		try
		{
				
				rootView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_of_awesome, null);
		
				TextView txtCantwin = (TextView) rootView.findViewById(R.id.cantwinprizes);
				
				mGLSurfaceView = new WheelView(this, data, canSpin);
				mGLSurfaceView.canSpin = canSpin;
				// Routes the renderer's state changes to wheelRendererStateChanged, which
				// dismisses the loader.
				mGLSurfaceView.rendererListener = this;
				
				frame = (FrameLayout) rootView.findViewById(R.id.WheelFrameLayout);
				// Index 0 places the GL surface beneath the frame's other children; frame must be
				// set here before showTutorial adds its overlay.
				frame.addView(mGLSurfaceView, 0);
				
				
				if (canSpin)
				{
					txtCantwin.setVisibility(View.GONE);
				}
				
				
				mGLSurfaceView.requestFocus();
				mGLSurfaceView.setFocusableInTouchMode(true);
			    			    
			    
			    TextView marquee = (TextView) rootView.findViewById(R.id.text_marquee);
			    marquee.setText("SCROLL THE WHEEL TO SEE THE PRIZES");
			    mGLSurfaceView.marqueeView = marquee;
			    
			    
			    ImageView imgScore = (ImageView) rootView.findViewById(R.id.img_score);
			    imgScore.setVisibility(View.INVISIBLE);			    
			    mGLSurfaceView.imgScore = imgScore;
			    

			    ImageView logo = (ImageView) rootView.findViewById(R.id.woa_img_logo);
			    if (SMIL.getInstance().preferredBrand == HappyStarApplication.Brand.HARDEES) logo.setImageResource(R.drawable.hardees_logo_sm);
			    else logo.setImageResource(R.drawable.carls_logo_sm);
			    
			    
			    Button btnTutorial = (Button) rootView.findViewById(R.id.woa_btn_info);	    
			    btnTutorial.setOnClickListener(new View.OnClickListener()
			    {					
					@Override
					public void onClick(View v)
					{
						if (!tutorialShowing && canSpin) showTutorial();
					}
				});
			    
			    
			    // The tutorial appears on the first visit even when canSpin is false, although the
			    // info button only reopens it when canSpin is true.
			    SharedPreferences settings = getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);     
		        boolean tutorialShown = settings.getBoolean("tutorial_shown", false);        
		        if (!tutorialShown)
		        {
		        	showTutorial();
		        	
		        	SharedPreferences.Editor editor = settings.edit(); 
            	    editor.putBoolean("tutorial_shown", true); 
            	    // commit writes synchronously, so the flag is stored before the wheel is
            	    // revealed.
            	    editor.commit(); 
		        }
			    
			    mGLSurfaceView.revealWheel();
			    loader.advanceFrame();
			
				// The layout becomes visible only after every view is wired; an error before this
				// point leaves the loader dialog as the only thing on screen until finishWithError
				// closes it.
				setContentView(rootView);
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError must be caught before the Error clause below, which would otherwise
			// cover it; the image cache is flushed first to free memory for the error message.
			SMIL.getInstance().flushImageCache();
			System.gc();
			
			finishWithError("YOUR PHONE IS LOW ON MEMORY. PLEASE TRY AGAIN LATER.");
		}
		catch (Error | Exception e)
		{							
			finishWithError("OOPS! THERE WAS A PROBLEM LOADING YOUR WHEEL. PLEASE RESTART AND RETRY.");			
		}	
    }
	
	private void showTutorial()
	{
		// Keeps the info button from stacking a second overlay until the close button clears this
		// flag.
		tutorialShowing = true;
		
		final View tutorialView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_tutorial, null);
		frame.addView(tutorialView);
		
		Button b = (Button) tutorialView.findViewById(R.id.btn_woa_tutorial);
		b.setOnClickListener(new View.OnClickListener()
		{				
			@Override
			public void onClick(View v)
			{
				frame.removeView(tutorialView);
				tutorialShowing = false;
			}
		});
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The GL view is null until the wheel data arrives, so an early resume forwards nothing.
		if (mGLSurfaceView != null) mGLSurfaceView.onResume();
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		
		// When the wheel can be spun, back does nothing at all because super is never called;
		// otherwise the GL view is paused and the screen closed.
		if (!canSpin)
		{
			if (mGLSurfaceView != null)
			{
				mGLSurfaceView.onPause();
				mGLSurfaceView = null;
			}
			
			finish();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{					
		super.onConfigurationChanged(newConfig);
	}


	Runnable mrAdvanceLoader = new Runnable()
	{
		@Override
		public void run()
		{			
			loader.advanceFrame();
		}
	};

	
	@Override
	public void wheelRendererStateChanged(WheelView.WheelRendererState state)
	{		
		// Other states are ignored; the dismissal is posted through mHandler, created along with
		// the activity, so it runs on that thread's looper rather than the caller's.
		if (state == WheelView.WheelRendererState.READY) mHandler.post(mrDismissLoader);
	}

	
	Runnable mrDismissLoader = new Runnable()
	{
		@Override
		public void run()
		{
			// The null check makes a repeated READY report, or one arriving after finishWithError,
			// do nothing.
			if (loader != null)
			{
				loader.finishBurger();
				loader = null;
			}
		}
	};
	
	

	protected void finishWithError(String message)
	{
		// Dismisses the loader at once rather than animating it out, then shows the message
		// through the application before closing.
		if (loader != null) loader.dismiss();
		loader = null;
		
		ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.CheckInError.CHECKIN_ERROR_NONE, message);			
		HappyStarApplication.getInstance().showResolve(gen);
		
		finish();
	}
	
	
	/**
	 * Called from TextureManager when flipped-bitmap retries run out; the wording depends on
	 * whether the wheel could be spun.
	 */
	protected void finishWithError()
	{
		String message;
		
		if (canSpin) message = "Your phone is low on memory. We saved your reward in the Rewards tab.";
		else message = "Your phone is low on memory. Please try again later.";		
		
		finishWithError(message);
	}
}
