/*
 * Walks the user through using one saved reward, in one of two flows chosen from the reward's
 * type. A coupon is shown in landscape with a 30-minute countdown measured from the start time
 * that startRedemption returns, and a logo that alternates every 1.5 s. Confirming the coupon
 * plays a movie, finalizes the redemption and then offers a Facebook or Twitter share. A
 * redeemable prize opens in portrait on a mailing form prefilled from the user's profile, which is
 * validated, saved back to the profile and then finalized. The four screens are children 0 to 3 of
 * one ViewFlipper (coupon, summary, form, share), and the two background threads touch views only
 * by posting runnables to handlers made on the main thread, stopping when the volatile flags they
 * poll are cleared.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the ViewFactory for the coupon's logo ImageSwitcher, which builds its views
 * through makeView.
 */
public class RedemptionActivity extends Activity implements ViewSwitcher.ViewFactory {
	// Constants
	private static final int REDEEM_MOVIE = 200;
	/**
	 * couponDonePressed picks the redemption movie from this value; getDataFromIntent only ever
	 * assigns WHEEL_SPIN or SAVED_REWARDS.
	 */
	public enum RedemptionSource {
		SAVED_REWARDS,
		WHEEL_SPIN,
		CHECKIN_PROMO
	};
	// State
	private enum State {
		SHOW_COUPON,
		SHOW_REDEEM_SUMMARY,
		SHOW_REDEEM_FORM,
		SHOW_SHARE
	};
	
	// UI
	// Flipper
	private ViewFlipper flipper;
	// coupon screen
	private TextView txtCouponPrimaryCode;
	private TextView txtCouponSecondaryCode;
	private TextView txtCouponTitle;
	private TextView txtCouponDescription;
	private TextView txtCouponLegal;
	private Button btnCouponDone;
	private TextView txtCouponTimer;
	private ImageView imgCouponProduct;
	private ImageSwitcher iSwitcher;
	/**
	 * Two drawables chosen by brand in setupCoupon; mrLogoAnimator alternates between index 0 and
	 * index 1.
	 */
	private Integer[] logoImages;
	/**
	 * Polled by the logo thread from startCouponTimer, so it is volatile and a clear from the main
	 * thread is seen by that thread.
	 */
	private volatile boolean logoRunning = false;
	// summary/description screen
	private TextView txtRedeemTitle;
	private TextView txtRedeemDescription;
	private TextView txtRedeemLegal;
	private ImageView imgRedeem;
	private Button btnRedeem;
	// form screen
	private EditText editEmail;
	private EditText editFirst;
	private EditText editLast;
	private EditText editAddress1;
	private EditText editAddress2;
	private EditText editCity;
	private EditText editState;
	private EditText editZip;
	private Button btnFormSubmit;
	private TextView txtNoThanks;

	private Button btnShareCancel;
	private Button btnShareDone;
	private Button btnConnectFacebook;
	private Button btnConnectTwitter;
	private ToggleButton toggleFacebook;
	private ToggleButton toggleTwitter;
	private EditText txtShare;
	
	private State state = State.SHOW_COUPON;
	/**
	 * Same pattern for the countdown thread; it is set only once startRedemption reports success.
	 */
	private volatile boolean timerRunning = false;
	/**
	 * Written by the countdown thread, then shown by mrUpdateTimer on the main thread.
	 */
	private String strTimeRemaining = "30:00";
	private RedemptionSource source = RedemptionSource.SAVED_REWARDS;
	/**
	 * Re-read from the intent in setupUI, so it is present after a recreation even though onCreate
	 * skips getDataFromIntent in that case.
	 */
	private Reward reward = null;
	/**
	 * Null until getUserProfile succeeds in setupRedeemForm; submitRedemption does nothing while
	 * it is null.
	 */
	private Profile profile;

	/**
	 * Created with the activity on the main thread, so the posted logo swaps run there.
	 */
	final Handler logoAnimationHandler = new Handler();
	private final Runnable mrLogoAnimator = new Runnable() {
        // Flips on each run, so the first post shows logoImages[0] and later posts alternate.
        private boolean toggle = false;

		@Override
		public void run() {
			toggle = !toggle;
			if(toggle) {
				iSwitcher.setImageResource(logoImages[0]);
			} else {
				iSwitcher.setImageResource(logoImages[1]);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HappyStarApplication.getInstance().appShouldFinish = false;
		
		int iState = 0;
		// A restored instance takes its screen from the saved int rather than from the reward
		// type.
		if(savedInstanceState != null) {
			iState = savedInstanceState.getInt("state");
		} else {
			this.getDataFromIntent();
			// getDataFromIntent has already called finish(); returning here keeps setupUI from
			// using a null reward.
			if (reward == null) {
				return;
			}
			// Any other reward type leaves iState at 0 and so shows the coupon.
			if (reward.type == Reward.RewardType.COUPON) {
				iState = 0;
			} else if (reward.type == Reward.RewardType.REDEEMABLE) {
				// Redeemable rewards open straight on the form, not on the summary; the summary is
				// reached by tapping the form's image.
				iState = 1; 
			}
		}
		
		if(iState == 0) {
			state = State.SHOW_COUPON;
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(iState == 1) {
			state = State.SHOW_REDEEM_FORM;
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setupUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    switch(requestCode) {
	      case REDEEM_MOVIE:
	    	// Clearing the fade animations makes the share screen appear at once when the movie
	    	// activity closes; setupShareScreen bound its views before the movie started.
	    	flipper.setInAnimation(null);
	    	flipper.setOutAnimation(null);
	    	flipper.setDisplayedChild(3);
	      // Requests with this code are handed to the Facebook object's authorizeCallback when one
	      // exists; with no break above, REDEEM_MOVIE results reach this check as well.
	      case 32665:
	    	  if( SMIL.getInstance().mFacebook != null) {
					// pass result back to facebook
					SMIL.getInstance().mFacebook.authorizeCallback(requestCode, resultCode, data);
	    	  }
	    	  break;
	      default:
	    	  break;
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		int iState = 0;
		// Every state but the form maps to 0, which onCreate restores as the coupon screen.
		if(state == State.SHOW_REDEEM_FORM) {
			iState = 1;
		}
		
		savedInstanceState.putInt("state", iState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The logo and countdown threads end with the screen; a recreated coupon starts its own.
		logoRunning = false;
		timerRunning = false;
		super.onDestroy();
	}

	private void setupUI() {
		this.getDataFromIntent();
		// The layout must be set before the setup methods below, since they find their views in
		// it.
		this.setContentView(R.layout.redemption_flipper);
		flipper = (ViewFlipper) findViewById(R.id.redemption_flipper);
		// These fades apply to later flips; onActivityResult clears them for the share screen.
		flipper.setInAnimation(ViewAnimations.fadeInAnimation());
		flipper.setOutAnimation(ViewAnimations.fadeOutAnimation());

		if(state == State.SHOW_COUPON) {
			// coupon
			this.setupCoupon();
			flipper.setDisplayedChild(0);
			// The countdown starts only in the coupon flow; the redeemable flow has no time limit
			// here.
			this.startCouponTimer();
		} else if(state == State.SHOW_REDEEM_SUMMARY) {
			// summary
			this.setupRedeemable();
			flipper.setDisplayedChild(1);
		} else if(state == State.SHOW_REDEEM_FORM) {
			// form
			this.setupRedeemForm();
			flipper.setDisplayedChild(2);
		}
	}

	/**
	 * Reads the "source" and "reward" extras. A source other than WHEEL_SPIN or SAVED_REWARDS
	 * leaves source unchanged. With no reward, finish() is requested and onCreate sets up nothing.
	 */
	private void getDataFromIntent() {
		Bundle b = this.getIntent().getExtras();
		String strSource = b.getString("source");

		// The "source" extra has to be present, since equalsIgnoreCase is called on it directly.
		if(strSource.equalsIgnoreCase("WHEEL_SPIN")) {
			source = RedemptionSource.WHEEL_SPIN;
		} else if (strSource.equalsIgnoreCase("SAVED_REWARDS")){
			source = RedemptionSource.SAVED_REWARDS;
		}
		
		reward = (Reward) b.getParcelable("reward");
		if(reward == null) {
			// nothing to do
			finish();
		}
	}

	private void setupRedeemable() {
		txtRedeemTitle = (TextView)findViewById(R.id.text_redeem_title);
		txtRedeemDescription = (TextView)findViewById(R.id.text_redeem_description);
		txtRedeemLegal = (TextView)findViewById(R.id.text_redeem_legal);
		imgRedeem = (ImageView)findViewById(R.id.redeemable_image);
		
		btnRedeem = (Button)findViewById(R.id.btn_redeem);
		btnRedeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redeemPressed();
			}
		});
				
		txtRedeemTitle.setText(reward.title);
		txtRedeemDescription.setText(reward.description);
		txtRedeemLegal.setText(reward.legal);
		
		// Logs the loaded reward's id, title, description, image URL and legal text as an INFO
		// insight.
		Datum redemptionactDatum = new Datum("redeeming_prize","has_loaded_redeem_true");
		redemptionactDatum.addDatum(new Datum("Reward_ID", reward.id));
		redemptionactDatum.addDatum(new Datum("Reward_title", reward.title));
		redemptionactDatum.addDatum(new Datum("Reward_description", reward.description));
		redemptionactDatum.addDatum(new Datum("Reward_image", reward.imageUrl));
		redemptionactDatum.addDatum(new Datum("Reward_legal", reward.legal));
		Logging.logDatum(Logging.InsightType.INSIGHT_533,
			Logging.ErrorLevel.INFO, redemptionactDatum);
		
		// load image from server
		String imageUrl = reward.imageUrl;
		// The image arrives through the callback; on a result without "success" the view keeps
		// what it already showed.
		SMIL.getInstance().getImageFromURL(imageUrl, 2, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				if(result.containsKey("success")) {
					Bitmap bm = (Bitmap) result.get("success");
					imgRedeem.setImageBitmap(bm);
				}
			}
		});
	}
	
	private void setupRedeemForm() {
		// focus change listener for the form fields
		View.OnFocusChangeListener validation_listener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		};
		
		// click listener for the submit button
		View.OnClickListener submit_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateFormFields runs on every submit and also colors the bad fields; only a
				// fully valid form reaches submitRedemption.
				if (!validateFormFields()) {		

					
					// show an alert with the issue
					Datum redemptionacterrorDatum = new Datum("redeeming_prize","has_loaded_redeem_error");
					// A failed submit is logged at DEBUG level before the alert is shown.
					redemptionacterrorDatum.addDatum(new Datum("User_did_not_fill_in_required_fields","true"));
					Logging.logDatum(Logging.InsightType.INSIGHT_533,
						Logging.ErrorLevel.DEBUG, redemptionacterrorDatum);
					
					final AlertDialog.Builder dialog = new AlertDialog.Builder(RedemptionActivity.this);
					dialog.setTitle("OOPS!"); 
					dialog.setMessage("Some required fields are missing or incomplete. Please review your info and re-try."); 
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				else {
					submitRedemption();
				}
			}
		};
		
		// The summary's title and image fields are reused for the form, so these fields now point
		// at the form's views rather than the summary's.
		txtRedeemTitle = (TextView)findViewById(R.id.redeem_form_reward_title);
		imgRedeem = (ImageView)findViewById(R.id.redeemable_image_form);
		
		// load image from server
		
		String imageUrl = reward.imageUrl;
		// The callback reads imgRedeem when it fires, so if the user has already tapped through to
		// the summary, the bitmap lands on the summary's image view.
		SMIL.getInstance().getImageFromURL(imageUrl, 2, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				if(result.containsKey("success")) {
					Bitmap bm = (Bitmap) result.get("success");
					imgRedeem.setImageBitmap(bm);
				}
			}
		});
		
		// Tapping the form's image shows the summary; setupRedeemable rebinds the title, legal and
		// image fields to the summary's views, and its Redeem button returns here through
		// redeemPressed.
		imgRedeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupRedeemable();
				flipper.setDisplayedChild(1);
			}
		});
	
		txtRedeemLegal = (TextView)findViewById(R.id.redeem_legalcopy);
		txtRedeemLegal.setText(reward.legal);
		
		txtNoThanks = (TextView)findViewById(R.id.redeem_nothanks);
		txtNoThanks.setText(R.string.redemption_no_thx_text);
		// "No thanks" does not leave directly; it asks for confirmation before the saved reward is
		// deleted.
		txtNoThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletePrizeDialog(reward);
			}
		});
		
		txtRedeemTitle = (TextView)findViewById(R.id.redeem_form_reward_title);
		txtRedeemTitle.setText(reward.title);
		
		editEmail = (EditText)findViewById(R.id.redeem_email);
		editFirst = (EditText)findViewById(R.id.redeem_first_name);
		editLast = (EditText)findViewById(R.id.redeem_last_name);
		editAddress1 = (EditText)findViewById(R.id.redeem_address1);
		editAddress2 = (EditText)findViewById(R.id.redeem_address2);
		editCity = (EditText)findViewById(R.id.redeem_city);
		editState = (EditText)findViewById(R.id.redeem_state);
		editZip = (EditText)findViewById(R.id.redeem_zip);
		
		btnFormSubmit = (Button)findViewById(R.id.btn_submit_redemption);

		editEmail.setOnFocusChangeListener(validation_listener);
		editFirst.setOnFocusChangeListener(validation_listener);
		editLast.setOnFocusChangeListener(validation_listener);
		editAddress1.setOnFocusChangeListener(validation_listener);
		editAddress2.setOnFocusChangeListener(validation_listener);
		editCity.setOnFocusChangeListener(validation_listener);
		editState.setOnFocusChangeListener(validation_listener);
		editZip.setOnFocusChangeListener(validation_listener);
		
		btnFormSubmit.setOnClickListener(submit_listener);
		
		// Prefills the form from the stored profile when it arrives; anything typed before then is
		// overwritten.
		SMIL.getInstance().getUserProfile(new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				if(result.containsKey("success")) {
					profile = (Profile) result.get("success");
					editEmail.setText(profile.email);
					// A stored email cannot be edited here; submitRedemption copies the field back
					// only when the profile's email is empty.
					if(!profile.email.equals("")) {
						editEmail.setEnabled(false);
						editEmail.setTextColor(Color.DKGRAY);
					}
					editFirst.setText(profile.firstName);
					editLast.setText(profile.lastName);
					editCity.setText(profile.city);
					editState.setText(profile.state);
					editZip.setText(profile.zip);
					editAddress1.setText(profile.address1);
					editAddress2.setText(profile.address2);
				}
			}
		});
	}
	private void confirmDeletePrizeDialog(final Reward reward) {	
		final AlertDialog.Builder dialog = new AlertDialog.Builder(RedemptionActivity.this);

		dialog.setMessage("Are you sure you want to delete your prize?");
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the reward from the recovery cache and clears the recovery dialog flag
				// before deleting the saved reward, then closes the activity.
				SMIL.getInstance().removeRecoveredPrizeIdFromCache(reward.id);
				SMIL.getInstance().clearRecoveryDialogFlag();
				SMIL.getInstance().deleteSavedReward(reward);
				finish();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Every check runs even after one fails, so all problem fields are marked in one pass; the
	 * second address line is not required.
	 */
	private boolean validateFormFields() {
		boolean result = true;
		// validate the email - something***@something***.something***
		String email = editEmail.getText().toString();
		if(email.equals("")) {
			result = false;
			// An empty field shows its hint, so the hint is turned red; a filled but invalid email
			// turns its text red instead.
			editEmail.setHintTextColor(Color.RED);
		} else {
			if( !isValidEmail(email) ) {
				result = false;
				editEmail.setTextColor(Color.RED);
			} else {
				editEmail.setTextColor(Color.BLACK);
			}
		}
		
		// check to see that none of the other fields are empty		
		if(editFirst.getText().toString().equals("")) {
			result = false;
			editFirst.setHintTextColor(Color.RED);
		}
		
		if(editLast.getText().toString().equals("")) {
			result = false;
			editLast.setHintTextColor(Color.RED);
		}
		
		if(editAddress1.getText().toString().equals("")) {
			result = false;
			editAddress1.setHintTextColor(Color.RED);
		}
		
		if(editCity.getText().toString().equals("")) {
			result = false;
			editCity.setHintTextColor(Color.RED);
		}
		
		if(editState.getText().toString().equals("")) {
			result = false;
			editState.setHintTextColor(Color.RED);
		}
		
		if(editZip.getText().toString().equals("")) {
			result = false;
			editZip.setHintTextColor(Color.RED);
		}
		
		return result;
	}

	private boolean isValidEmail(String email) {
		boolean result = true;
		String expression="\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		result = matcher.matches();
		return result;
	}
	
	/**
	 * Reached from the summary's Redeem button; it re-runs the whole form setup, including new
	 * image and profile requests, before flipping to child 2.
	 */
	private void redeemPressed() {
		this.setupRedeemForm();
		flipper.setDisplayedChild(2);
	}
	
	private void setupCoupon() {
		txtCouponPrimaryCode = (TextView) findViewById(R.id.coupon_primary_code);
		txtCouponSecondaryCode = (TextView) findViewById(R.id.coupon_secondary_code);
		txtCouponTitle = (TextView) findViewById(R.id.coupon_title);
		txtCouponDescription = (TextView) findViewById(R.id.coupon_description);
		txtCouponLegal = (TextView) findViewById(R.id.coupon_legal);
		txtCouponTimer = (TextView) findViewById(R.id.coupon_timer);
		// set the font
		Typeface timerFont = Typeface.createFromAsset(getAssets(), "fonts/BNKGOTHM.ttf");
		txtCouponTimer.setTypeface(timerFont);
		txtCouponTimer.setTextSize(26);
		imgCouponProduct = (ImageView) findViewById(R.id.coupon_product_image);
		
		btnCouponDone = (Button) findViewById(R.id.btn_coupon_done);
		btnCouponDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				couponDonePressed();
			}
		});
		
		txtCouponPrimaryCode.setText(reward.primaryCode);
		txtCouponSecondaryCode.setText(reward.secondaryCode);
		txtCouponTitle.setText(reward.title);
		txtCouponDescription.setText(reward.description);
		txtCouponLegal.setText(reward.legal);
		txtCouponTimer.setText("30:00");
		
		// logo image
		if(SMIL.getInstance().preferredBrand == HappyStarApplication.Brand.HARDEES) {
			// The preferred brand picks the logo pair; every other brand gets the second pair.
			this.logoImages = new Integer[] { R.drawable.hardees_logo_sm, R.drawable.hardees_logo_sm_glow };
		} else {
			this.logoImages = new Integer[] { R.drawable.carls_logo_sm, R.drawable.carls_logo_sm_glow };
		}
		
		iSwitcher = (ImageSwitcher) findViewById(R.id.coupon_logo_image); 
		// setFactory makes the switcher build its child views through makeView, so it must run
		// before mrLogoAnimator calls setImageResource.
		iSwitcher.setFactory(this);
		iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		iSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		// load image from server
		String imageUrl = reward.imageUrl;
		SMIL.getInstance().getImageFromURL(imageUrl, 2, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				if(result.containsKey("success")) {
					Bitmap bm = (Bitmap) result.get("success");
					imgCouponProduct.setImageBitmap(bm);
				}
			}
		});
	}
	
	@Override
	public View makeView() {
		// Each switcher child fills the switcher, fits the logo inside it and stays transparent so
		// the fades show the coupon behind it.
		ImageView iView = new ImageView(this);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.FILL_PARENT, ImageSwitcher.LayoutParams.FILL_PARENT));
		iView.setBackgroundColor(Color.TRANSPARENT);
		return iView;
	}

    /**
     * Like logoAnimationHandler, bound to the main thread so the countdown runnables can touch
     * views.
     */
    private Handler mHandler = new Handler();
    protected Runnable mrUpdateTimer = new Runnable() {
		@Override
		public void run() {
			// Shows whatever text the countdown thread last formatted.
			txtCouponTimer.setText(strTimeRemaining);
		}
	};
	/**
	 * Posted once when the countdown passes zero: the coupon ends, as a finished redemption does,
	 * and the time-expired resolve is shown.
	 */
	protected Runnable mrTimeExpired = new Runnable() {
		@Override
		public void run() {
			logoRunning = false;
			SMIL.getInstance().finalizeRedemption(reward, null);
			HappyStarApplication.getInstance().showResolve(new ResolveGenerator(ResolveGenerator.SpinResult.SPIN_RESULT_TIME_EXPIRED));
			finish();
		}
	};
	/**
	 * Shows the cashier notice, starts the logo thread and asks startRedemption for the start
	 * time; the countdown thread starts only when that call succeeds, so on failure the timer
	 * stays at "30:00".
	 */
	private void startCouponTimer() {		
		// put up an alert about the coupon code
		final AlertDialog.Builder dialog = new AlertDialog.Builder(RedemptionActivity.this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.coupon_alert, null);
		TextView txtAlert = (TextView) alertView.findViewById(R.id.alert_message);
		txtAlert.setText("Tell the cashier you have a\nmobile coupon when placing your order.");
		dialog.setView(alertView);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// Cleared in couponDonePressed, when the time runs out (mrTimeExpired) or in onDestroy. Until
		// then, this thread posts a logo swap every 1.5 s.
		logoRunning = true;
		// Sleep interruptions are ignored; only clearing logoRunning ends the loop, at most 1.5 s
		// later.
		Thread t = new Thread() {
			@Override
			public void run() {
				while(logoRunning) {
					logoAnimationHandler.post(mrLogoAnimator);
					try {
						Thread.sleep(1500);
					} catch(InterruptedException e) {
						// we'll just keep going
					}
				}
			}
		};
		t.start();

		// tell the server that we're starting this redemption
		SMIL.getInstance().startRedemption(reward, new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				if(result.containsKey("success")) {
					// The start time is in milliseconds, compared against System.currentTimeMillis
					// below.
					final long startTime = (Long) result.get("success");
					timerRunning = true;
					Thread t = new Thread() {
						@Override
						public void run() {
							while(timerRunning) {
								// Remaining time is recomputed from the fixed start each second
								// instead of being decremented, so a late wake-up cannot make it
								// drift; 125 s after the start, 1800 - 125 = 1675 s remain.
								long secElapsed = (System.currentTimeMillis() - startTime) / 1000;
								long remainingSeconds = (30*60) - secElapsed;
								// At exactly zero "0:00" is still shown; expiry is posted on the
								// first tick that finds a negative value, and the flag is cleared
								// first so it is posted once.
								if(remainingSeconds < 0) {
									// times up - let's stop
									timerRunning = false;
									// cannot update UI from a separate thread - must use a handler post method
									mHandler.post(mrTimeExpired);
								} else {
									// format the time to show the user
									int minutes = ((int)remainingSeconds)/60;
									// Minutes are not padded but seconds are: 1675 s gives 27 and
									// 55, shown as "27:55", and 303 s is shown as "5:03".
									int seconds = ((int)remainingSeconds)%60;
									String strMin = String.valueOf(minutes);
									String s = (seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
									strTimeRemaining = strMin + ":" + s;
									// cannot update UI from a separate thread - must use a handler post method
									mHandler.post(mrUpdateTimer);
								}
								try {
									Thread.sleep(1000);
								} catch(InterruptedException e) {
									// we'll just go again
								}
							}
						}
					};
					t.start();
				}
			}
		});
	}
	
	/**
	 * Copies the form into the profile, saves it without waiting for a reply, then finalizes the
	 * redemption behind a progress dialog.
	 */
	private void submitRedemption() {
		// update the user profile
		if(profile != null) {
			if(profile.email.equals("")) {
				profile.email = editEmail.getText().toString();
			}
			profile.firstName = editFirst.getText().toString();
			profile.lastName = editLast.getText().toString();
			profile.address1 = editAddress1.getText().toString();
			profile.address2 = editAddress2.getText().toString();
			profile.city = editCity.getText().toString();
			profile.state = editState.getText().toString();
			profile.zip = editZip.getText().toString();
			
			SMIL.getInstance().updateUserProfile(profile, null);

			// Final so the callback can add the error or success entry before logging it.
			final Datum submitredemptionDatum = new Datum("redeeming_prize","has_submited_redeemable");
			submitredemptionDatum.addDatum(new Datum("user_email",profile.email));
			submitredemptionDatum.addDatum(new Datum("user_first_name",profile.firstName));
			submitredemptionDatum.addDatum(new Datum("user_last_name",profile.lastName));
			submitredemptionDatum.addDatum(new Datum("user_address1",profile.address1));
			submitredemptionDatum.addDatum(new Datum("user_address2",profile.address2));
			submitredemptionDatum.addDatum(new Datum("user_city",profile.city));
			submitredemptionDatum.addDatum(new Datum("user_state",profile.state));
			submitredemptionDatum.addDatum(new Datum("user_zip",profile.zip));
			
			final ProgressDialog spinner = ProgressDialog.show(RedemptionActivity.this, "", "Submitting redemption...", true);
			SMIL.getInstance().finalizeRedemption(reward, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					// The progress dialog closes on either outcome before the result is read.
					spinner.dismiss();
					// On error the returned exception's message is shown and the activity stays on
					// the form, so the user can submit again.
					if(result.get("error") != null) {
						final AlertDialog.Builder dialog = new AlertDialog.Builder(RedemptionActivity.this);
						dialog.setTitle("There was a problem redeeming:"); 
						Exception e = (Exception) result.get("error");
						submitredemptionDatum.addDatum(new Datum("ERROR_SUBMITING",result.get("error").toString()));
						if(e != null) {
							dialog.setMessage(e.getMessage());
							dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
							Logging.logDatum(Logging.InsightType.INSIGHT_533,
									Logging.ErrorLevel.INFO, submitredemptionDatum);
						}
					} else {
						// Only on success does the OK button close the activity.
						AlertDialog.Builder alert = new AlertDialog.Builder(RedemptionActivity.this);
						submitredemptionDatum.addDatum(new Datum("submit_successful","true"));
						Logging.logDatum(Logging.InsightType.INSIGHT_533,
								Logging.ErrorLevel.INFO, submitredemptionDatum);
						alert.setMessage("Successfully redeemed. Enjoy!");
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						alert.show();
					}
				}
			});
		}
	}

	/**
	 * Asks the user to confirm the coupon was shown before ending it; "Go Back" only closes the
	 * dialog and the countdown keeps running.
	 */
	private void couponDonePressed() {
		// make sure the user really wants to mark this coupon as redeemed
		final AlertDialog.Builder dialog = new AlertDialog.Builder(RedemptionActivity.this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.coupon_alert, null);
		TextView txtAlert = (TextView) alertView.findViewById(R.id.alert_message);
		txtAlert.setText("Have you shown this to the cashier?\nIf not you'll lose this coupon.");
		dialog.setView(alertView);
		// "Yes" sits on the negative button and "Go Back" on the positive one.
		dialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Both threads are stopped before the movie so neither keeps posting to this
				// screen.
				timerRunning = false;
				logoRunning = false;
				int movie;
				if(source == RedemptionSource.WHEEL_SPIN) {
					movie = R.raw.redemption_woa;
				} else {
					// randomly select a prize redemption movie - there are 3 of them
					Random generator = new Random(System.currentTimeMillis());
					// Sources other than WHEEL_SPIN get one of three movies, index 0 to 2 from
					// nextInt(3).
					int i = generator.nextInt(3);
					int resources[] = { R.raw.redemption1, R.raw.redemption2, R.raw.redemption3 };
					movie = resources[i];
				}
				// launch the video - and then enter the share view
				Intent intent = new Intent().setClass(RedemptionActivity.this, MovieActivity.class);
				intent.putExtra("resource", movie);
		        startActivityForResult(intent, REDEEM_MOVIE);
				// The share views are bound while the movie plays and onActivityResult flips to
				// them on return; the redemption is then finalized without a callback.
				setupShareScreen();
		        // let server know we are done
		        SMIL.getInstance().finalizeRedemption(reward, null);
			}
		});
		dialog.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed on every screen, so the user leaves through the screens' own buttons
		// or the coupon's expiry rather than Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setupShareScreen() {
		btnShareCancel = (Button) findViewById(R.id.btn_share_cancel);
		btnShareDone = (Button) findViewById(R.id.btn_share_share);
		btnConnectFacebook = (Button) findViewById(R.id.btn_fb_share);
		btnConnectTwitter = (Button) findViewById(R.id.btn_twitter_share);
		toggleFacebook = (ToggleButton) findViewById(R.id.toggle_fb);
		toggleTwitter = (ToggleButton) findViewById(R.id.toggle_twitter);
		txtShare = (EditText) findViewById(R.id.share_text);
		
		txtShare.setSingleLine(false);
		// The share text names the preferred brand, with the second name used for every other
		// brand.
		HappyStarApplication.Brand brand = SMIL.getInstance().preferredBrand;
		StringBuilder sb = new StringBuilder();
		sb.append("The more I check in at ");
		if(brand == HappyStarApplication.Brand.HARDEES) {
			sb.append("Hardee's\u00ae");
		} else {
			sb.append("Carl\u2019s Jr.\u00ae");
		}
		sb.append(" with the Happy Star Rewards\u2122 mobile app, the more premium rewards I can win.  Pretty nice.");
		txtShare.setText(sb.toString());
		
		// A live session shows a pre-checked toggle; otherwise a connect button stands in its
		// place.
		if(SMIL.getInstance().facebookSessionActive()) {
			toggleFacebook.setVisibility(View.VISIBLE);
			btnConnectFacebook.setVisibility(View.GONE);
			toggleFacebook.setChecked(true);
		} else {
			toggleFacebook.setVisibility(View.GONE);
			btnConnectFacebook.setVisibility(View.VISIBLE);
			toggleFacebook.setChecked(false);
		}
		
		if(SMIL.getInstance().twitterSessionActive()) {
			toggleTwitter.setVisibility(View.VISIBLE);
			btnConnectTwitter.setVisibility(View.GONE);
			toggleTwitter.setChecked(true);
		} else {
			toggleTwitter.setVisibility(View.GONE);
			btnConnectTwitter.setVisibility(View.VISIBLE);
			toggleTwitter.setChecked(false);
		}
		
		// The check-change listeners are attached after the initial setChecked calls, so Done's
		// starting state is set here by hand.
		if(toggleTwitter.isChecked() || toggleFacebook.isChecked()) {
			btnShareDone.setEnabled(true);
		} else {
			btnShareDone.setEnabled(false);
		}
		
		btnShareDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each network is posted to only if its toggle is on and its session is still
				// active; either way the SHARED resolve shows and the activity closes.
				if(toggleFacebook.isChecked() && SMIL.getInstance().facebookSessionActive()) {
					SMIL.getInstance().facebookPostStatusUpdate(txtShare.getText().toString(), null);
					SMIL.getInstance().trackEvent("Share Your Redemptions","Facebook");
				}

				if(toggleTwitter.isChecked() && SMIL.getInstance().twitterSessionActive()) {
					SMIL.getInstance().twitterPostTweet(txtShare.getText().toString(), null, null);
					SMIL.getInstance().trackEvent("Share Your Redemptions","Twitter");
				}
				
				// put up a "share rewarded" resolve
				ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.SpinResult.SPIN_RESULT_SHARED);
				HappyStarApplication.getInstance().showResolve(gen);
				
				finish();
			}
		});
		
		btnShareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// put up a "not shared" resolve
				ResolveGenerator gen = new ResolveGenerator(ResolveGenerator.SpinResult.SPIN_RESULT_NOT_SHARED);
				// Cancel shows the NOT_SHARED resolve and closes without posting.
				HappyStarApplication.getInstance().showResolve(gen);
				
				finish();
			}
		});
		
		btnConnectFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while login runs so a second tap cannot start another; an
				// error result re-enables it.
				btnConnectFacebook.setEnabled(false);
				SMIL.getInstance().facebookLogIn(RedemptionActivity.this, new SMILRequestor() {
					@Override
					public void processResult(Hashtable<String, Object> result) {
						if(result.get("success") != null) {
							toggleFacebook.setVisibility(View.VISIBLE);
							btnConnectFacebook.setVisibility(View.INVISIBLE);
							// Checking the toggle here fires its listener, which enables Done.
							toggleFacebook.setChecked(true);
						} else if (result.get("error") != null) {
							btnConnectFacebook.setEnabled(true);
						}
					}
				});
			}
		});
		
		btnConnectTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the Facebook connect button: disabled during login, replaced by a
				// checked toggle on success, re-enabled on error.
				btnConnectTwitter.setEnabled(false);
				SMIL.getInstance().twitterLogIn(RedemptionActivity.this, new SMILRequestor() {
					@Override
					public void processResult(Hashtable<String, Object> result) {
						if(result.get("success") != null) {
							toggleTwitter.setVisibility(View.VISIBLE);
							btnConnectTwitter.setVisibility(View.INVISIBLE);
							toggleTwitter.setChecked(true);
						} else if (result.get("error") != null) {
							btnConnectTwitter.setEnabled(true);
						}
					}
				});
			}
		});
		
		toggleFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Done stays enabled while at least one network is checked; the Twitter listener
				// below applies the same rule.
				if(toggleFacebook.isChecked() || toggleTwitter.isChecked()) {
					btnShareDone.setEnabled(true);
				} else {
					btnShareDone.setEnabled(false);
				}
			}
		});
		
		toggleTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(toggleFacebook.isChecked() || toggleTwitter.isChecked()) {
					btnShareDone.setEnabled(true);
				} else {
					btnShareDone.setEnabled(false);
				}
			}
		});
	}
}
