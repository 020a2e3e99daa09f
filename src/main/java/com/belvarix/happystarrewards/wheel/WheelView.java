/*
 * Shows a prize wheel drawn with OpenGL ES that the user turns with vertical drags and flings, and
 * runs prize spins that land on a placard picked by the wheel data. Touch handling adds rotation
 * to the renderer's wheel angle; on lift a new thread keeps turning the wheel, losing a fixed
 * friction of speed each frame and beeping whenever the placard under the pointer changes. When a
 * spin stops, the result goes through a Handler: a free spin puts the placard text in the marquee,
 * and a prize spin opens either a spin-again dialog or a celebration followed by the redemption
 * dialogs. The UI thread, the GL thread and the spin threads share the wheel angle, wheelStopped,
 * spinningForPrize and canSpin. revealWheel must be called before touches have any effect.
 */
package com.belvarix.happystarrewards.wheel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarix.happystarrewards.BuildSupportEmail;
import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.activity.AwesomeDialog;
import com.belvarix.happystarrewards.activity.RedemptionActivity;
import com.belvarix.happystarrewards.activity.ResolveGenerator;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.model.WheelData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WheelView extends GLSurfaceView {
    
    /**
     * Written by the renderer every fifth frame; the lift handler reads it to decide where a
     * fling's start point is.
     */
    public boolean wheelStopped = true;
    /**
     * Angle sampled at the start of each stop-detection window in onDrawFrame.
     */
    private float startAngleY;
    /**
     * Frame counter for stop detection; it runs 0 to 4 and then resets.
     */
    private int cycleCount;
    
    /**
     * Written by a spin thread and read on the handler's thread by mrSetMarquee.
     */
    protected String strMarqueeText="";
    /**
     * Set from outside; the touch and marquee code uses it without a null check.
     */
    public TextView marqueeView;
    private WheelRenderer mRenderer;
    Context ctx;
    private SoundManager soundManager;
    private WheelData wheelData;
    /**
     * True from a prize swipe until that spin's speed reaches zero; while set, touches are
     * consumed and ignored.
     */
    public boolean spinningForPrize = false;
    /**
     * Loop flag for the spin threads; a new press clears it, which stops the wheel under the
     * finger.
     */
    private boolean wheelSpinning = false;
    /**
     * Last location handed out by the wheel data; showSpinAgainDialog reads its visitsRemaining.
     */
    WheelData.WinningLocation loc;
    private float mPreviousX, mPreviousY;
    /**
     * Degrees of rotation per pixel of drag, also applied to spin speed each frame; a 100 pixel
     * drag turns the wheel 17 degrees.
     */
    private final float TOUCH_SCALE_FACTOR = 0.17f;
    /**
     * Degrees of rotation per unit of trackball Y movement.
     */
    private final float TRACKBALL_SCALE_FACTOR = 36.0f;
    private long previousTime;
    /**
     * Last drag direction: 1 for downward, -1 for upward, 0 before any move.
     */
    int spinDirection;
    private long startTime;
    /**
     * Start of the current stroke; mStartY moves when the drag reverses so a fling measures only
     * its last stroke.
     */
    private float mStartY, mStartX;
    /**
     * True only when the press began inside the active touch area; moves and lifts of other
     * presses are ignored.
     */
    boolean touchStarted;
    /**
     * Sleep between spin frames in milliseconds, about 60 frames per second.
     */
    private long mAnimationFrameInterval = 16;
    /**
     * Created on the thread that builds the view, so posted runnables run on that thread.
     */
    private Handler mHandler;
	/**
	 * Told INIT when the GL surface is created and READY on the first drawn frame.
	 */
	public WheelRendererListener rendererListener;
    public ImageView imgScore;
    /**
     * Read when the renderer is built, when the track is drawn and when a lift decides on a prize
     * spin; cleared when a prize spin ends with no spin again.
     */
    public boolean canSpin = false;
    /**
     * True when the winning location still has visits remaining, so the spin ends in the
     * spin-again dialog instead of redemption.
     */
    private boolean spinAgain = false;
    /**
     * Placard index the prize spin aims at; it keeps its old value when the wheel data returns no
     * location.
     */
    private int winningLocation = 0;
    boolean activeSpin = false;
    /**
     * Touches are ignored until revealWheel succeeds.
     */
    boolean revealWheel = false;
    private final static int REDEEM_REWARD = 100;
    /**
     * Placard last seen under the pointer; a change triggers a beep.
     */
    private int currentPlacard = 0;
    
    
    /**
     * With missing data or texture the view skips setup, shows a resolve message and finishes the
     * activity; mRenderer then stays null and onTouchEvent returns false.
     */
    public WheelView(Context context, WheelData _data, Boolean canSpin) {
        super(context);
        mHandler = new Handler();
        ctx = context;
        if (_data != null && _data.wheelTexture != null) {
        	wheelData = _data;
        	this.setup(); 
        }
        else
        {
        	ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.CheckInError.CHECKIN_ERROR_NONE, "THERE WAS A PROBLEM GETTING YOUR WHEEL.");
        	HappyStarApplication.getInstance().showResolve(gen);
        	WOAActivity.getInstance().finish();
        }
        Log.d("TOUR THE WHEEL", "SHOW DIALOG");
        // The tour dialog is only for a preview; the parameter shadows the canSpin field, which
        // this constructor leaves unchanged.
        if (!canSpin) {
            SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);
            // The stored flag is true once the user has asked not to be reminded, so false or
            // absent means show the dialog.
            boolean show_tour_the_wheel = settings.getBoolean("show_tour_dialog", false);
            if (!show_tour_the_wheel) {
            	Log.d("TOUR THE WHEEL", "SHOW DIALOG");
                showTouringDialog();
            }
        }
    }
    
    /**
     * Layout inflation constructor; it runs setup with the current wheelData.
     */
    public WheelView(Context context, AttributeSet attribs) {
        super(context, attribs);
        
        mHandler = new Handler();
        ctx = context;
        this.setup(); 

    }
    
    protected void onDestroy()
    {
        // A spin thread still turning the wheel ends at its next frame instead of reaching the
        // released renderer and sounds.
        wheelSpinning = false;
        ctx = null;
        mRenderer.onDestroy();
        mRenderer = null;
        rendererListener = null;
        marqueeView = null;
        mRenderer = null;
        wheelData = null;
        soundManager.onDestroy();
        soundManager = null;
    }
    
    /**
     * Hides the lighting mask and then enables touch; if the renderer throws, revealWheel stays
     * false and touches remain ignored.
     */
    protected void revealWheel(){
    	try
    	{
    		mRenderer.revealWheel();
    		revealWheel = true;
    	}
    	catch (Exception err) {}
    }
    
    private void setup(){
        mRenderer = new WheelRenderer(this.ctx, wheelData.wheelTexture);
        this.setRenderer(mRenderer);
        // Continuous rendering redraws every frame, so rotation added from the touch handler or a
        // spin thread shows without a render request.
        this.setRenderMode(RENDERMODE_CONTINUOUSLY);
        soundManager = new SoundManager(ctx);
    }
    
    private void showTouringDialog() {
		Log.d("TOUR THE WHEEL", "SHOW DIALOG");
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.wheelview_tourthewheel_alert);
        dialog.setTitle("PREVIEW THE WHEEL\u2122");
        // Not cancelable, so it closes only through its two controls.
        dialog.setCancelable(false);
        Button dismissButton = (Button) dialog.findViewById(R.id.wheelview_dismiss);
        
        dismissButton.setOnClickListener(new OnClickListener() {        
            @Override
            public void onClick(View v) {                   
                dialog.dismiss();
            }
        });
        TextView dontremindme = (TextView) dialog.findViewById(R.id.wheelview_wheelview_dontremindme);
        
        dontremindme.setOnClickListener(new OnClickListener() {        
            @Override
            public void onClick(View v) {                   
            	SharedPreferences settings = ctx.getSharedPreferences("HappyStarPrefs", Context.MODE_PRIVATE);	
            	SharedPreferences.Editor editor = settings.edit();
            	// Stored true so the constructor skips the tour on later previews.
            	editor.putBoolean("show_tour_dialog", true);
            	editor.commit();
        		Log.d("TOUR THE WHEEL", "REMIND ME TURNED OFF");
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    protected void playBeep() {
        soundManager.playBeep();
    }
    protected void playWinner() {
		soundManager.playWinner();
	}
 
    /**
     * Maps the wheel angle to a placard whose 12 degree slice is centred on a multiple of 12.
     * Example: -20 degrees gives floor(-20/360) = -1, normalized 340, then floor((6 + 340) / 12) =
     * 28; 357 degrees gives 30, which wraps to 0.
     */
    private int getCurrentPlacardNumber() {
    	float beforeSpin = mRenderer.getWheelRotation();
        int wheelSpokes = 30;
        // Integer division gives 12, stored as 12.0.
        float spokeWidth = 360 / wheelSpokes;
        float centerOnSpoke = spokeWidth / 2;
        
        // normalize against 360
        float numberOfOffsetSpins = (float) Math.floor(beforeSpin / 360.0f);
        // Floor keeps negative angles in 0 to 360; -20 becomes 340 rather than -20.
        float normalizedFromZeroDegrees = beforeSpin - (numberOfOffsetSpins * 360.0f);
        
        int placardNumber = (int) Math.floor((centerOnSpoke + normalizedFromZeroDegrees)/ spokeWidth);
        
        if (placardNumber == 30) {
            placardNumber = 0;
        }
        
        // An index equal to the reward count is kept, and getCurrentPlacardText gives empty text
        // for it.
        if (placardNumber > wheelData.rewards.size()){
            placardNumber = 0;
        }

        return placardNumber;
    }
    
    /**
     * Title alone when the description is empty or the literal text "null", otherwise title and
     * description on two lines; empty when no reward sits at the placard.
     */
    private String getCurrentPlacardText() {
        int placardNumber = getCurrentPlacardNumber();
        String s;
	    if (wheelData.rewards.size() > placardNumber) {
	        Reward r = wheelData.rewards.get(placardNumber);
	        if (r.description.equalsIgnoreCase("null") || r.description.equalsIgnoreCase("")){
	            s = r.title;
	        }
	        else{
	            s = r.title + "\n" + r.description;
	        }
		}
	    else {
			s = "";
		}
	    return s;
    }
    
	/**
	 * Finds a start speed for a prize spin by running the spin thread's friction backwards: each
	 * step adds 0.2 to v and removes v times 0.17 degrees from the distance, matching the frames
	 * the thread will turn through before stopping. Example: placard 5 from angle 0 needs 3600 +
	 * 60 = 3660 degrees; the sum 0.034 * n(n+1)/2 first passes that at n = 464, about 3667.9, so v
	 * is about 92.8.
	 */
	private float getVelocityForPlacard(int placard) {
	    
	    int fullRotations = 10;
	    int wheelSpokes = 30;
	    int spokeWidth = 360 / wheelSpokes;
	    
	    float currentRot = mRenderer.getWheelRotation();
	    float placardRot = placard * spokeWidth;
	    
	    float numberOfOffsetSpins = (float) Math.floor(currentRot / 360.0f);
	    float currentFromZeroDegrees= currentRot - (numberOfOffsetSpins * 360.0f);
	    
	    // Ten full turns keep the distance positive even when the placard lies behind the current
	    // angle; placard 0 from 340 gives 3260.
	    float neededRotation = (fullRotations * 360 + (placardRot - currentFromZeroDegrees));
	    
	    float RAMP_UP = 0.2f;
	    float v = 0.0f;
	    
	    // Find the start velocity whose deceleration covers the needed rotation; the overshoot is pre-applied below
	    while (0.0f < neededRotation) {
	        v += RAMP_UP;
	        // The loop ends with a negative remainder, the overshoot of the last step.
	        neededRotation -= v * TOUCH_SCALE_FACTOR;
	    }
	    
	    // Turning the wheel back by the overshoot first makes the decelerating spin end on the
	    // placard's centre; in the example, about -7.9 degrees.
	    mRenderer.addRotation(neededRotation);
	    return v;
	}
	
	/**
	 * Trackball rotation is applied even before the reveal and during a prize spin.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
        mRenderer.addRotation(e.getY() * TRACKBALL_SCALE_FACTOR);
        requestRender();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Returning false leaves the event unconsumed when setup never ran or the view was
    	// destroyed.
    	if (mRenderer == null) {
	    	return false;
    	}
    	if (spinningForPrize || !revealWheel) {
    		return true;
    	}
    	
        float x = e.getX();
        float y = e.getY();
        int wd = mRenderer.screenWidth;
        int ht = mRenderer.screenHeight;
        
        switch (e.getAction()) {
	        case MotionEvent.ACTION_DOWN:
		        // Active area is the right three quarters of the width and the middle 80 percent
		        // of the height; on a 480 by 800 surface, x below 120, y below 80 or y above 720
		        // are rejected.
		        if (x < (wd*.25) || y < (ht*.10) || y > (ht*.9)){
			    	touchStarted = false;
	            	return true;
			    }
		        touchStarted = true;
	        	mPreviousY = y;
	        	mStartY = y;
	        	mStartX = x;
	            startTime = System.currentTimeMillis();
	            // Stops any running spin thread, so pressing grabs the wheel.
	            wheelSpinning = false;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if (!touchStarted){
			    	return true;
			    }
			    else if (x < (wd*.25) || y < (ht*.10) || y > (ht*.9)){
	        		return true;
			    }
		        marqueeView.setText("...");
		        float dy = y - mPreviousY;
		        // A downward drag raises the angle; dy of 50 pixels adds 8.5 degrees.
		        mRenderer.addRotation(TOUCH_SCALE_FACTOR * dy);
		        // On a reversal the timing and start point restart, so the fling speed reflects
		        // only the latest stroke.
		        if (dy > 0){
		            if (spinDirection == -1){
		                startTime = System.currentTimeMillis();
		                mStartY = y;
		            }
		            spinDirection = 1;
		        }
		        else if (dy < 0){
		            if (spinDirection == 1){
		                startTime = System.currentTimeMillis();
		                mStartY = y;
		            }
		            spinDirection = -1;
		        }
		        int newPlacard = getCurrentPlacardNumber();
		        if (currentPlacard != newPlacard) {
		        	currentPlacard = newPlacard;
					playBeep();
				}
	            break;
	        case MotionEvent.ACTION_UP:
	        	if (!touchStarted){
			    	return true;
			    }
       	        float velocity = 0;
               	// When the wheel has stopped, a lift without any movement anchors the start at the lift point
	            if (wheelStopped){
		        	mStartY = y;
	            }
                // Both differences are start minus end, so their signs cancel: a downward drag
                // from 300 to 500 in 200 ms gives -200 / -200 * 20 = 20. A speed of 20 turns the
                // wheel 0.17 * 0.2 * (1 + ... + 100), about 171.7 degrees, over about 100 frames.
                long diffT = startTime - System.currentTimeMillis();
                float diffY = (mStartY - y);
                // A lift in the same millisecond as the start has no time to measure, so no speed.
                velocity = (diffT == 0) ? 0 : ((diffY / diffT) * 20.0f);
	        	// A prize spin needs spin permission, a lift below the start point, and both the
	        	// press and the lift in the right 30 percent of the width; 336 pixels or more on a
	        	// 480 wide surface.
	        	if (canSpin && y > mStartY && x >= wd*.7 && mStartX >= wd*.7) {
	        		spinningForPrize = true;
	        		loc = wheelData.getNextWinningLocation();
	        		if (loc != null) {
	        			winningLocation = loc.placardNumber;
	        			// visitsRemaining of zero ends this prize spin in redemption; any other
	        			// count offers a spin again.
	        			spinAgain = (loc.visitsRemaining == 0) ? false : true;
					}
	        		// The measured fling speed is replaced, and this call also pre-rotates the
	        		// wheel by the overshoot.
	        		velocity = getVelocityForPlacard(winningLocation);
	        		marqueeView.setText("");
	        		mRenderer.startSpin();
	        	}
                // Copied into a final local so the anonymous thread can read it.
                final float VELOCITY = velocity;
                // Every lift starts a new spin thread; setting wheelSpinning to false on the next
                // press, the speed reaching zero, or onDestroy ends the loop.
                new Thread() {
                    private float v = VELOCITY;
					private static final float FRICTION = 0.2f;
					public void run() { 
                	    // Set inside the thread, after start, so it runs even if a previous thread
                	    // cleared the flag.
                	    wheelSpinning = true;
	                	while (wheelSpinning) {
	                		mRenderer.addRotation(v * TOUCH_SCALE_FACTOR);
	                        decel(FRICTION);
	                        int newPlacard = getCurrentPlacardNumber();
	                        if (currentPlacard != newPlacard) {
								currentPlacard = newPlacard;
		                		playBeep();
							}
	                        try { 
	                            Thread.sleep(mAnimationFrameInterval); 
	                        } catch (InterruptedException e) { }
	                    } 
                    } 
                    // Moves v toward zero by the friction each frame; once |v| is no more than the
                    // friction the spin ends and its outcome is posted to the handler's thread.
                    public void decel(float val) {
                        if (val >= Math.abs(v)) {
                            v = 0;
                            wheelSpinning = false;
                            if (spinningForPrize) {
                            	spinningForPrize = false;
                            	if (!spinAgain) {
                            		canSpin = false;
                            		// The celebration runs at once and redemption about 3.5
                            		// seconds later, both on the handler's thread, measured on the
                            		// uptime clock that postAtTime uses.
                            		mHandler.post(mrStartCelebration);
                            		mHandler.postAtTime(mrStartRedemption, (SystemClock.uptimeMillis()+3500));
								} else {
									mHandler.post(mrSpinAgain);
								}
							} else {
								// Computed on the spin thread but shown through the handler, since
								// views are updated on the UI thread.
								strMarqueeText = getCurrentPlacardText();
								mHandler.post(mrSetMarquee);
							}
                        } else {
                            // The step takes the sign of v so friction slows either direction; v
                            // of -1.0 becomes -0.8.
                            float f = (v < 0) ? -val : val;
                            v -= f;
                        }
                    }
                }.start();
	            break;
        }
        // Paths that returned early skip these updates.
        mPreviousX = x;
        mPreviousY = y;
        previousTime = System.currentTimeMillis();
        
        return true;
    }
    
    /**
     * Owns the wheel angle in mWheel.mAngleY and draws the background, shadow, wheel, lighting,
     * arrows, track and marquee on the GL thread.
     */
    private class WheelRenderer implements Renderer {

        Context ctx;
        private Wheel mWheel;
        private Arrows mArrows;
        private SpinTrack mTrack;
        private Marquee mMarquee;
        private Lighting mLighting;
        private Bitmap wheelTexture;
        /**
         * Until the lighting mask has finished hiding, arrows and track are not drawn.
         */
        boolean wheelMasked = true;
        /**
         * Makes READY reach the listener once, on the first frame drawn while a listener is set.
         */
        boolean firstFrame = true;
        /**
         * Set in onSurfaceChanged; the touch handler uses them to size the active areas.
         */
        public int screenWidth;
        public int screenHeight;
        
        /**
         * Background quad buffers, built in onSurfaceCreated.
         */
        FloatBuffer fbBackgroundVerts;
        FloatBuffer fbBackgroundNorms;
        FloatBuffer fbBackgroundTex;

        public WheelRenderer(Context context, Bitmap texture) {
            ctx = context;
            mWheel = new Wheel(ctx);
            // Arrows receive the canSpin value held when the renderer is built.
            mArrows = new Arrows(canSpin);
            mTrack = new SpinTrack();
            mMarquee = new Marquee();
            mLighting = new Lighting();
            wheelTexture = texture;
        }

        public void onDestroy()
        {
        	mMarquee = null;
        	mArrows = null;
        	mTrack.onDestroy();
        	mTrack = null;
        	mLighting = null;
        	wheelTexture = null;
        	mWheel.onDestroy();
        	mWheel = null;
        	ctx = null;
        }
        
        /**
         * Synchronized on the renderer so reads see additions made from the UI thread and spin
         * threads.
         */
        public synchronized float getWheelRotation() {
            return mWheel.mAngleY;
        }
        
        /**
         * Synchronized so additions from the UI thread and a spin thread don't lose each other's
         * updates.
         */
        public synchronized void addRotation(float dy) {
            mWheel.mAngleY += dy;
        }
        
        public void revealWheel(){
        	if (mLighting != null){
        		mLighting.hideMask();
        	}
        }

        /**
         * Moves every layer into the prize-spin layout; resetSpin reverses it and also hides the
         * prize overlay.
         */
        public void startSpin() {
            activeSpin = true;
            mArrows.enlargeArrows();
            mTrack.trackOut();
            mMarquee.marqueeOut();
            mWheel.enlargeWheel();
            mLighting.enlargeLighting();
        }

        public void resetSpin() {
            activeSpin = false;
            mLighting.showPrizeOverlay = false;
            mArrows.reduceArrows();
            mTrack.trackIn();
            mMarquee.marqueeIn();
            mWheel.reduceWheel();
            mLighting.reduceLighting();
        }
        
        public void onDrawFrame(GL10 gl) {
        	// A NullPointerException, such as from parts cleared by onDestroy, drops the rest of
        	// that frame and is printed only when Logging.enabled.
        	try {
        		if (firstFrame && rendererListener != null){
            		rendererListener.wheelRendererStateChanged(WheelRendererState.READY);
            		firstFrame = false;
        		}
        		if (wheelMasked && mLighting.hideMaskComplete()){
        			wheelMasked = false;
            	}
                // Samples the angle and compares it after four frames, then samples again; less
                // than a degree of change marks the wheel stopped, which the lift handler uses.
                if (cycleCount == 0){
                	 startAngleY = mWheel.mAngleY;
                }
                if (cycleCount == 4){
                    // Example: a sample of 100.0 and 100.6 at the end of the window marks the
                    // wheel stopped.
                    if (Math.abs(startAngleY-mWheel.mAngleY) < 1){
                    	wheelStopped = true;
                    	cycleCount = 0;
                    }
                    else {
                    	wheelStopped = false;
                    	cycleCount = 0;
                    }
                }
                else {
                	cycleCount++;
                }

                gl.glClearColor(0f, 0f, 0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

                // Background is drawn with blending off and its own matrix, scaled to 5 by 7.3 at
                // depth 0.3, so later layers keep the camera transform.
                gl.glPushMatrix();
                gl.glDisable(GL10.GL_BLEND);
                gl.glTranslatef(0, 0, 0.3f);
                gl.glScalef(5.0f, 7.3f, 0);
                // Texture 1 from TextureManager is used as the background.
                TextureManager.getInstance().bindTexture(gl, 1);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fbBackgroundVerts);
                gl.glNormalPointer(GL10.GL_FLOAT, 0, fbBackgroundNorms);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fbBackgroundTex);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                gl.glEnable(GL10.GL_BLEND);
                gl.glPopMatrix();
                
                // Layers are drawn in this order, shadow first and marquee last.
                mLighting.drawShadow(gl);
                mWheel.draw(gl);
                mLighting.drawLighting(gl);
                
                if (!wheelMasked){
            		mArrows.draw(gl);
	                // The track is drawn only when spinning is allowed.
	                if (canSpin) {
	                    mTrack.draw(gl);
	                }
            	}
                mMarquee.draw(gl);
        	}
        	catch (NullPointerException ex){ if(Logging.enabled) ex.printStackTrace(); }
        }
 

        /**
         * The frustum spans x of -1.6 to 1.6 and y of -2.4 to 2.4 at depth 2.4, independent of the
         * width and height given; the camera sits at z 7 looking at the origin.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            screenWidth = width;
            screenHeight = height;
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
        
            float zoom = 1.6f;
            float ratio = 1.5f;
            float near = 2.4f;
            float far = 1000f;
            gl.glFrustumf(-zoom,  zoom, -zoom * ratio, zoom * ratio, near, far);
            
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            GLU.gluLookAt(gl, 0, 0, 7, 0, 0, 0, 0, 1, 0);
        }

        /**
         * GLSurfaceView calls this whenever a GL context is created, so textures and buffers are
         * rebuilt after context loss.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Cleared until stop detection reports a still wheel.
            wheelStopped = false;
            
            gl.glDisable(GL10.GL_DITHER);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
            // One light is used, set up as a spot pointing down the negative z axis with a 45
            // degree cutoff.
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            
            // Ambient light
            FloatBuffer ambBuff = floatBufferFromArray(new float[] { 0.1f, 0.1f, 0.1f, 1 });
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambBuff);
        
            // Diffuse light
            FloatBuffer difBuff = floatBufferFromArray(new float[] { 0.7f, 0.7f, 0.7f, 1 });
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, difBuff);
        
                    FloatBuffer defamb = floatBufferFromArray(new float[] { 1, 1, 1, 1 });
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE, defamb);
        
            // Specular light
            FloatBuffer speBuff = floatBufferFromArray(new float[] { 0.1f, 0.1f, 0.1f, 1 });
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, speBuff);
            // The material specular is higher 
            FloatBuffer defspecular = floatBufferFromArray(new float[] { 0.3f, 0.3f, 0.3f, 1 });
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, defspecular);
            gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 25.0f);
        
            // Direction light
            FloatBuffer posBuff = floatBufferFromArray(new float[] { 0, 0, 2 });
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, posBuff);
        
            FloatBuffer dirBuff = floatBufferFromArray(new float[] { 0, 0, -1 });
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION, dirBuff);
            gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF, 45.0f);
                    // Emission light 
            FloatBuffer emissionbuffer = floatBufferFromArray(new float[] { 0.15f, 0.15f, 0.15f, 0.9f });
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, emissionbuffer);
            // INIT is reported before the textures are built.
            if (rendererListener != null) {
            	rendererListener.wheelRendererStateChanged(WheelRendererState.INIT);
			}
            try {
            	// An out-of-memory error here closes the wheel with the low-memory message.
            	new TextureManager(ctx, gl, wheelTexture, canSpin);
			} catch (OutOfMemoryError e) {
				mHandler.post(mrMemoryError);
			}

            // Unit quad as a triangle strip, in order top-left, top-right, bottom-left,
            // bottom-right, each with a normal facing +z.
            float[] bgvertices = { -1, 1, 0, 1, 1, 0, -1, -1, 0, 1, -1, 0 };
            fbBackgroundVerts = floatBufferFromArray(bgvertices);
            
            float[] bgnormals = { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 };
            fbBackgroundNorms = floatBufferFromArray(bgnormals);
            
            // Texture coordinates pair with the vertices in the same order.
            float[] bgtexCoords = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
            fbBackgroundTex = floatBufferFromArray(bgtexCoords);
        }

        /**
         * OpenGL reads vertex data from native memory, so the buffer is direct, in native byte
         * order, 4 bytes per float.
         */
        private FloatBuffer floatBufferFromArray(float[] array) {
            ByteBuffer vbb = ByteBuffer.allocateDirect(array.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            FloatBuffer floatBuffer = vbb.asFloatBuffer();
            floatBuffer.put(array);
            // Rewinds to 0 so GL reads from the first value.
            floatBuffer.position(0);
            return floatBuffer;
        }
    }
    
    protected Runnable mrSetMarquee = new Runnable() {
		public void run() {
			marqueeView.setText(strMarqueeText);
		}
	};

    protected Runnable mrStartCelebration = new Runnable() {
         public void run() {
        	 imgScore.setVisibility(ImageView.VISIBLE);
             // The renderer draws the prize overlay while this flag is set; resetSpin clears it.
             mRenderer.mLighting.showPrizeOverlay = true;
        	 playWinner();
         }
    };

	/**
	 * Fetches saved rewards from SMIL and treats the last one as the prize just won.
	 */
	protected Runnable mrStartRedemption = new Runnable() {
		public void run() {
			// Get the winning prize
			SMIL.getInstance().getSavedRewards(new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					// Success needs no "error" key and a "success" key; any other result finishes
					// the activity with an error message.
					if (!result.containsKey("error")
							&& result.containsKey("success")) {
						ArrayList<Reward> newRewards = (ArrayList<Reward>) result
								.get("success");
            			int lastprize = newRewards.size() - 1;
                        showRedemptionConfirmationDialog(newRewards.get(lastprize));
	                    
					} else {
						WOAActivity.getInstance().finishWithError("OOPS! THERE WAS A PROBLEM GETTING YOUR PRIZE. PLEASE CHECK YOUR SAVED REWARDS.");
					}
				}
			});
		}
	};
    
    /**
     * In this code only INIT and READY are sent to the listener.
     */
    public enum WheelRendererState {
    	INIT,
    	SETTING_UP,
    	RENDERER_CREATED,
    	READY
    }
	
    public interface WheelRendererListener {
    	void wheelRendererStateChanged(WheelRendererState state);
    }
    
	/**
	 * Shows the reward at the winning placard index of the wheel data.
	 */
	protected Runnable mrSpinAgain = new Runnable() {
		public void run() {
			showSpinAgainDialog(wheelData.rewards.get(winningLocation));
		}
	};

	/**
	 * Posted from the GL thread so the activity finishes on the handler's thread.
	 */
	protected Runnable mrMemoryError = new Runnable() {
		public void run() {
	    	WOAActivity.getInstance().finishWithError("YOUR PHONE IS LOW ON MEMORY. PLEASE RESTART AND TRY AGAIN.");
		}
	};

    /**
     * Spin Again dismisses the dialog and restores the normal layout; canSpin stays true because
     * the spin-again path does not clear it.
     */
    private void showSpinAgainDialog(Reward r) {
        AwesomeDialog.Builder dialog = new AwesomeDialog.Builder(WOAActivity.getInstance());
        dialog.setTitle(r.title + "\n" + r.description);
        dialog.setGravity(Gravity.BOTTOM);
        String count = String.valueOf(loc.visitsRemaining);
        dialog.setMessage("Unlock it in " + count + " more check-ins.");
        dialog.setPositiveButton("Spin Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();      	
            	mRenderer.resetSpin();
            }
        });
        // Opens an app chooser for a plain-text email whose body is device data from
        // BuildSupportEmail.
        dialog.setNegativeButton("Report Error", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Context context = getContext();
                Intent MailCKESupport = new Intent(Intent.ACTION_SEND);
                BuildSupportEmail getPhonedata = new BuildSupportEmail();
                String phonedata = getPhonedata.EmailBody();
                Log.d("phonedata:", phonedata);
                MailCKESupport.setType("text/plain");
                MailCKESupport.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@prize-wheel.example"});
                MailCKESupport.putExtra(Intent.EXTRA_SUBJECT, "Error Report - Happy Star Rewards");
                MailCKESupport.putExtra(Intent.EXTRA_TEXT, phonedata);
                context.startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable. Redeemable prizes hide the save button and offer deletion through the
     * no-thanks text; other prizes hide that text and let the user save. Redeem launches
     * redemption in both cases.
     */
    private void showRedemptionConfirmationDialog(final Reward r) {
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.woa_prize_won_dialog);
        dialog.setTitle(r.title + "\n" + r.description);
        dialog.setCancelable(false);
        
        Button redeembutton = (Button) dialog.findViewById(R.id.redemptionhighvaluealert_btn);
        Button savebutton = (Button) dialog.findViewById(R.id.redemptionhighvaluealert_btn_no);
        TextView text = (TextView) dialog.findViewById(R.id.redemption_highvaluealerttxt);	
        text.setText(R.string.redemption_alert_text);
        TextView nothxtext = (TextView) dialog.findViewById(R.id.redemption_highvaluealertnothx);
        if (r.type == Reward.RewardType.REDEEMABLE) {
        	text.setText("Premium prizes like this have to be shipped to a physical address. To redeem your prize, simply enter your shipping information.");
        	nothxtext.setText(R.string.redemption_no_thx_text);
        	savebutton.setVisibility(View.GONE);
            nothxtext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	confirmDeletePrizeDialog(r);
                	dialog.dismiss();
                }
            });
		}
        else {
        	text.setText("Once you click \"Redeem\" you'll have\n30 minutes to redeem this offer.");
        	nothxtext.setText("");
        	nothxtext.setVisibility(View.GONE);
            // Saving dismisses first, then clears the recovered prize id and recovery flag before
            // confirming.
            savebutton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {                	
                	dialog.dismiss();                	
                	// Drop the recovered prize id from the cache and reset the recovery dialog flag
                	SMIL.getInstance().removeRecoveredPrizeIdFromCache(wheelData.usersPrizeId);
                	SMIL.getInstance().clearRecoveryDialogFlag();
                	// Tell the user the prize was saved
                	showSavedConfirmationDialog();
                }
            });
		}

        // Redeem is wired for both prize types.
        redeembutton.setOnClickListener(new OnClickListener() {        
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	launchRedemptionSequence(r);
            }
        });
        dialog.show();
    }

    /**
     * No reopens the prize dialog with the same reward; Yes deletes the saved reward, clears the
     * recovery flag and finishes the activity.
     */
    private void confirmDeletePrizeDialog(final Reward r) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setMessage("Are you sure you want to delete your prize?");
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	showRedemptionConfirmationDialog(r);
            }
        });
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SMIL.getInstance().deleteSavedReward(r);
                SMIL.getInstance().clearRecoveryDialogFlag();
        		WOAActivity.getInstance().finish();
            }
        });
        dialog.show();
    }

	/**
	 * Done shows the saved resolve, logs the saved prize id and finishes the activity.
	 */
	private void showSavedConfirmationDialog() {
        AwesomeDialog.Builder dialog = new AwesomeDialog.Builder(WOAActivity.getInstance());
        dialog.setTitle("YOUR REWARD HAS BEEN SAVED");
        dialog.setGravity(Gravity.BOTTOM);
        dialog.setMessage("Find this and all your saved rewards in the Rewards tab.  You have 7 days to redeem it.");
        dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();         	
            	ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.SpinResult.SPIN_RESULT_SAVED);
            	HappyStarApplication.getInstance().showResolve(gen);
                Datum prizesavedDatum = new Datum("save_rewards", "has_saved_prize_true");
                prizesavedDatum.addDatum(new Datum("prize_saved", wheelData.usersPrizeId));
                Logging.logDatum(Logging.InsightType.INSIGHT_522, Logging.ErrorLevel.INFO, prizesavedDatum);
                WOAActivity.getInstance().finish();
            }
        });
        dialog.show();
	}

    /**
     * Clears SMIL's image cache, starts redemption with the reward as an extra, and finishes the
     * wheel activity.
     */
    private void launchRedemptionSequence(Reward r){
    	// Free the local image cache
		SMIL.getInstance().flushImageCache();
    	// Send info to RedemptionActivity
        Intent intent = new Intent(ctx, RedemptionActivity.class);
        // Marks the redemption as coming from a wheel spin.
        intent.putExtra("source", "WHEEL_SPIN");
        intent.putExtra("reward", r);
    	ctx.startActivity(intent);
        WOAActivity.getInstance().finish();
    }
}
