package com.belvarix.happystarrewards.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.application.HappyStarApplication.Brand;
import com.belvarix.happystarrewards.model.SMIL;

import java.lang.ref.WeakReference;

/**
 * Launcher: the brand header above six tabs, in the order HappyStarApplication switches them by
 * index (0 check-in, 1 rewards, 2 locator, 3 menu, 4 extras, 5 settings).
 */
public class HappyStarRewards extends TabActivity {
	/**
	 * Same value as in CheckInActivity; each activity receives only the results of its own
	 * requests.
	 */
	private static final int INITIAL_SETUP = 100;
	
	// The brand is kept statically, so a logo set before this activity exists or after it is gone
	// shows up on the next header.
	private static Brand headerBrand = null;
	/**
	 * Weak, so the static field does not keep a finished activity's view alive.
	 */
	private static WeakReference<ImageView> headerLogo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		headerLogo = new WeakReference<ImageView>((ImageView)findViewById(R.id.img_header_logo));
		// Only on first creation. Afterwards the kept brand wins over the preferred one.
		if(headerBrand == null)
			headerBrand = SMIL.getInstance().preferredBrand;
		setHeaderLogo(headerBrand);
		
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("checkin").setIndicator("Check-In").setContent(new Intent(this, CheckInActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("rewards").setIndicator("Rewards").setContent(new Intent(this, RewardsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("locator").setIndicator("Locator").setContent(new Intent(this, LocatorActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("menu").setIndicator("Menu").setContent(new Intent(this, MenuActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("extras").setIndicator("Extras").setContent(new Intent(this, ExtrasActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings").setContent(new Intent(this, SettingsActivity.class)));
		// Six labels on one line each: the device's tab indicator pads its label for fewer tabs.
		for(int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);
			// Only the side padding is removed; top and bottom stay as the device set them.
			tab.setPadding(0, tab.getPaddingTop(), 0, tab.getPaddingBottom());
			TextView label = (TextView)tab.findViewById(android.R.id.title);
			label.setSingleLine();
			label.setAllCaps(false);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
		// Registered after all six tabs exist, since tabs are switched by index.
		HappyStarApplication.getInstance().registerTabHost(tabHost);
		
		// Offered on every creation until a setup ends with RESULT_OK.
		if(!SMIL.getInstance().isInitialSetupComplete()) {
			startActivityForResult(new Intent(this, InitialSetupActivity.class), INITIAL_SETUP);
		}
	}
	
	@Override
	protected void onResume() {
		// Set before the current tab resumes, so a tab that clears it on resume (LocatorActivity)
		// keeps it cleared.
		HappyStarApplication.getInstance().appShouldFinish = true;
		super.onResume();
	}
	
	/**
	 * Screens of this app clear appShouldFinish when they open (and Extras/Settings before they
	 * start an outside screen), so a stop with the flag still set means the user left the app.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A rotation also stops the activity; isChangingConfigurations keeps that from counting as
		// leaving.
		if(HappyStarApplication.getInstance().appShouldFinish && !isChangingConfigurations()) {
			finish();
			SMIL.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == INITIAL_SETUP && resultCode == RESULT_OK) {
			SMIL.getInstance().setInitialSetupComplete(true);
		}
	}
	
	public static void setHeaderLogo(HappyStarApplication.Brand brand) {
		headerBrand = brand;
		// With no live logo view only the brand is stored, and the next onCreate applies it.
		if(headerLogo != null && headerLogo.get() != null) {
			// Any other brand, null included, gets the second logo.
			if(brand == Brand.HARDEES)
				headerLogo.get().setImageResource(R.drawable.hardees_logo);
			else
				headerLogo.get().setImageResource(R.drawable.carls_logo);
		}
	}
}
