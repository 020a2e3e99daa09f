/*
 * Runs the check-in tab. The button asks SMIL to check in, and the callback either writes the
 * status line or builds a ResolveGenerator and fills the second flipper page from the Resolve it
 * returns. displayResolve keeps that Resolve's target view and promo in fields. The tooltip and
 * promo button read those fields later, and BACK flips to the first page again. logOut clears the
 * session and reopens setup, and a RESULT_OK from setup marks it complete.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.ViewRegistry;
import com.belvarix.happystarrewards.model.PromoLog;
import com.belvarix.happystarrewards.model.Reward;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;
import com.belvarix.happystarrewards.wheel.WOAActivity;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Tab 0: the check-in page (child 0 of the flipper) and the resolve page (child 1) that shows the
 * outcome of a check-in, a spin or an error.
 */
public class CheckInActivity extends Activity {
	/**
	 * The first two are flipper child indexes. INITIAL_SETUP is the request code that
	 * onActivityResult matches.
	 */
	private static final int CHECKIN_PAGE = 0;
	private static final int RESOLVE_PAGE = 1;
	private static final int INITIAL_SETUP = 100;
	
	private ViewFlipper flipper;
	private TextView textStatus;
	private TextView textHeading;
	private ImageView imgIcon;
	private TextView textToolTip;
	private Button btnPromo;
	
	/**
	 * Both hold what the last displayed Resolve set and change only in displayResolve. Before any
	 * resolve, the tooltip opens NONE and promoOffer is null.
	 */
	private ViewRegistry viewToLoad = ViewRegistry.NONE;
	private Reward promoOffer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_flipper);
		// This runs before any click can start a request, so the application already holds this
		// activity when a result or error arrives.
		HappyStarApplication.getInstance().registerResolveActivity(this);
		
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		textStatus = (TextView)findViewById(R.id.text_checkin_status);
		textHeading = (TextView)findViewById(R.id.text_resolve);
		imgIcon = (ImageView)findViewById(R.id.img_resolve_icon);
		textToolTip = (TextView)findViewById(R.id.text_resolve_tooltip);
		btnPromo = (Button)findViewById(R.id.btn_promo);
		
		Button btnCheckIn = (Button)findViewById(R.id.btn_checkin);
		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkIn();
			}
		});
		
		textToolTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HappyStarApplication.getInstance().showView(viewToLoad);
			}
		});
		
		btnPromo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPromoDialog();
			}
		});
	}
	
	/**
	 * SMIL answers with "status" first, then "success" or "next_time". Errors come back through
	 * HappyStarApplication.showResolve instead.
	 */
	private void checkIn() {
		SMIL.getInstance().checkIn(new SMILRequestor() {
			@Override
			public void processResult(Hashtable<String, Object> result) {
				// A result that carries "status" only updates the status line, even if it also has
				// "success", so no resolve page is shown for it.
				if(result.containsKey("status")) {
					textStatus.setText(result.get("status").toString());
				} else if(result.containsKey("next_time")) {
					textStatus.setText("YOU CAN CHECK IN AGAIN AFTER " + result.get("next_time"));
				} else if(result.containsKey("success")) {
					// The cast assumes the "success" value is a JSONObject. total_checkins becomes
					// 0 when absent. promo stays null unless "promo" is an object, which later
					// hides the promo button.
					JSONObject json = (JSONObject)result.get("success");
					Reward promo = null;
					if(json.optJSONObject("promo") != null)
						promo = Reward.parseFromJSON(json.optJSONObject("promo"), Reward.RewardSource.MOBILE);
					displayResolve(new ResolveGenerator(json.optInt("total_checkins"), promo));
					
					// A check-in that earns a spin brings its wheel along; SMIL keeps it for WOAActivity.
					if(json.has("wheel")) {
						Intent intent = new Intent(CheckInActivity.this, WOAActivity.class);
						intent.putExtra("canSpin", true);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * Called on the UI thread, also while another screen covers this tab. generateResolve may run
	 * only once per generator.
	 */
	public void displayResolve(ResolveGenerator gen) {
		Resolve r = gen.generateResolve();
		
		// Cleared so an old "check in again" message is gone when BACK returns to the check-in
		// page.
		textStatus.setText("");
		textHeading.setText(r.strHeading);
		textToolTip.setText(r.strToolTip);
		viewToLoad = r.viewToLoad;
		
		// The icon is cleared first, so the previous icon doesn't stay while the URL loads or when
		// this Resolve has none. An imageResource of -1 means no bundled image, and an empty
		// strIcon leaves the icon blank.
		imgIcon.setImageDrawable(null);
		if(r.imageResource != -1) {
			imgIcon.setImageResource(r.imageResource);
		} else if(r.strIcon.length() > 0) {
			SMIL.getInstance().getImageFromURL(r.strIcon, new SMILRequestor() {
				@Override
				public void processResult(Hashtable<String, Object> result) {
					if(result.containsKey("success")) {
						imgIcon.setImageBitmap((Bitmap)result.get("success"));
					}
				}
			});
		}
		
		// This is replaced on every display, and each display with a promo logs it as shown again.
		promoOffer = r.promoOffer;
		if(promoOffer != null) {
			PromoLog.logPromoAsShown(promoOffer.id);
			btnPromo.setVisibility(View.VISIBLE);
		} else {
			btnPromo.setVisibility(View.GONE);
		}
		
		// The page is switched only after every view on it is filled.
		flipper.setDisplayedChild(RESOLVE_PAGE);
	}
	
	private void showPromoDialog() {
		// Copied into a final local so the dialog's buttons act on this promo even if a later
		// displayResolve replaces promoOffer.
		final Reward promo = promoOffer;
		final AlertDialog.Builder dialog = new AlertDialog.Builder(CheckInActivity.this);
		dialog.setTitle(promo.title);
		dialog.setMessage(promo.description);
		dialog.setPositiveButton("Redeem now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PromoLog.logPromoAsOpened(promo.id);
				btnPromo.setVisibility(View.GONE);
				Intent intent = new Intent(CheckInActivity.this, RedemptionActivity.class);
				intent.putExtra("source", "CHECKIN_PROMO");
				intent.putExtra("reward", promo);
				startActivity(intent);
			}
		});
		dialog.setNegativeButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// savePromoOffer skips a promo that PromoLog already has as saved, so it goes first.
				SMIL.getInstance().savePromoOffer(promo);
				PromoLog.logPromoAsSaved(promo.id);
				btnPromo.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}
	
	// HappyStarApplication sends BACK with ACTION_UP here, so the event's action is not checked.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK is consumed on both pages, so this tab never passes it on to the system.
			if(flipper.getDisplayedChild() == RESOLVE_PAGE) {
				flipper.setDisplayedChild(CHECKIN_PAGE);
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Ends the session and offers the setup screen again, in "existing account" mode because of
	 * the "logged_out" preference.
	 */
	public void logOut(String message) {
		// The token and session are dropped before the dialog appears. commit writes
		// synchronously, so "logged_out" is stored before setup can start.
		SMIL.getInstance().deleteSecurityToken();
		SMIL.getInstance().resetSession();
		
		SharedPreferences.Editor editor = getSharedPreferences(SMIL.PREFS_NAME, MODE_PRIVATE).edit();
		editor.putBoolean("logged_out", true);
		editor.commit();
		
		final AlertDialog.Builder dialog = new AlertDialog.Builder(CheckInActivity.this);
		dialog.setMessage(message);
		// Not cancelable, so the only way out is OK, which always opens setup.
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivityForResult(new Intent(CheckInActivity.this, InitialSetupActivity.class), INITIAL_SETUP);
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK marks setup complete. A cancelled setup leaves it incomplete, so
		// HappyStarRewards opens setup again on its next onCreate.
		if(requestCode == INITIAL_SETUP && resultCode == RESULT_OK) {
			SMIL.getInstance().setInitialSetupComplete(true);
		}
	}
}
