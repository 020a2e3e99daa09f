/*
 * Runs the app's settings screen: a list of four options, each of which opens a panel in a
 * ViewFlipper. The panels are an account form, social network connections, about text and alert
 * switches. The user's profile is fetched from the SMIL singleton in onCreate and kept in profile.
 * setInitialState and fillInAccountFields read it, switch flings and saves change it, and each
 * successful server reply replaces it. The state field records which panel is shown. Back and menu
 * return to the list, onResume resets to it unless a Facebook login just ended, and leaving
 * Account Info by back or pause saves the form. Switch buttons toggle only on a horizontal fling
 * seen by one shared GestureDetector.
 */
package com.belvarix.happystarrewards.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belvarix.happystarrewards.BuildSupportEmail;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Extends ListActivity, so the main menu is the activity's list view and taps on it arrive in
 * onListItemClick.
 */
public class SettingsActivity extends ListActivity implements SMILRequestor {
	
	/**
	 * Which panel is shown. Click handling, key handling and onResume branch on it, and pause or
	 * back save the account form only in ACCOUNT_INFO.
	 */
	private enum State { MAIN, ACCOUNT_INFO, MY_NETWORKS, ABOUT, ALERTS };
	
	/**
	 * Fling limits used by MyGestureDetector.onFling: more than 20 px of horizontal travel, at
	 * most 250 px of vertical drift, and a horizontal speed above 10 (pixels per second as the
	 * platform reports it).
	 */
	private static final int SWIPE_MIN_DISTANCE = 20;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 10;
    /**
     * Shared by every switch button's touch listener, which passes it each touch event.
     */
    private GestureDetector gestureDetector;
    
    /**
     * Set before each flipper jump. onResume puts it back to MAIN except on the first resume after
     * a Facebook login starts.
     */
    private State state;
    
    private enum FlipperDirection { FORWARD, BACKWARD };
    
    /**
     * Child indexes passed to setDisplayedChild. Each selects the flipper child at that position
     * and pairs with the State value of the same name.
     */
    private final int MAIN_VIEW = 0;
    private final int ACCOUNT_INFO = 1;
    private final int MY_NETWORKS = 2;
    private final int ABOUT = 3;
    private final int ALERTS = 4;
    
    private ViewFlipper mainFlipper;
    /**
     * Holds the four menu labels and supplies the list's header and footer views.
     */
    private BasicListAdapter mainAdapter;
    
    private EditText first_name;
    private EditText last_name;
    private EditText address;
    private EditText apt_number;
    private EditText city;
    private EditText address_state;
    private EditText zip;
    private EditText email;
    private EditText email_confirmation;
    
    private TextView emailValidation;
    private TextView emailMatch;
    private EditText password;
    private EditText password_confirmation;
    private TextView passwordValidation;
    private TextView passwordMatch;
    
    private TextView email_confirmation_label;
    private LinearLayout password_section;
    
    private CheckBox email_optin; // send offers
    
    private Button facebook_connect_btn;
    private Button facebook_update_btn;
    private Button facebook_places_btn;
    
    private Button twitter_connect_btn;
    private Button twitter_update_btn;
    
    private Button foursquare_connect_btn;
    private Button foursquare_update_btn;
    
    private CheckBox follow_carls_cb;
    private CheckBox follow_hardees_cb;
    
    private Button new_features_btn;
    private Button new_store_btn;
    private Button new_product_btn;
    private Button special_event_btn;
    private Button premium_prizes_btn;
    
    /**
     * The user's profile from the latest server reply, null until the first fetch in onCreate
     * succeeds.
     */
    private Profile profile;
    
    /**
     * True from the start of a Facebook login until the next onResume, so returning from the login
     * screen keeps the My Networks panel instead of snapping to the list.
     */
    private boolean fbLoggingIn = false;
    
    /**
     * Gates account creation in saveAccountInfo. Both start true and change only when the email,
     * confirmation or password fields lose focus.
     */
    boolean emailValid = true;
    boolean passwordValid = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_flipper);
        
        // Set true here, on every resume and when a Facebook login reply arrives. It is cleared
        // only while that login is under way.
        HappyStarApplication.getInstance().appShouldFinish = true;
        
        HappyStarApplication.getInstance().registerSettingsActivity(this);
        
        this.state = State.MAIN;
        
        this.mainFlipper = (ViewFlipper) findViewById(R.id.settings_flipper);
        
        // The label text is what onListItemClick matches on, so renaming a label here means
        // renaming its test there. With the header at list position 0, these labels sit at
        // positions 1 to 4.
        this.mainAdapter = new BasicListAdapter(this, new ArrayList<String>(Arrays.asList("Account Info", "My Networks", "About this App", "Alerts")));
        
        // Header and footer are added before setListAdapter, which older platform versions
        // require, and are marked not selectable, so only the four options take clicks.
        this.getListView().addHeaderView(this.mainAdapter.getHeaderView(), null, false);
        this.getListView().addFooterView(this.mainAdapter.getFooterView(), null, false);
       
        this.setListAdapter(this.mainAdapter);
        
        // Account fields
        this.first_name = (EditText) this.findViewById(R.id.settings_account_first_name);
        this.last_name = (EditText) this.findViewById(R.id.settings_account_last_name);
        this.email = (EditText) this.findViewById(R.id.settings_account_email);
        this.emailValidation = (TextView) this.findViewById(R.id.settings_email_validation);
        // Validation labels start empty and are filled only when a field loses focus.
        this.emailValidation.setText("");
        // On focus loss, checks the format with TextHelper.isValidEmail. An invalid address shows
        // the warning and clears emailValid. A valid one only clears the warning and leaves
        // setting emailValid to the confirmation check.
        this.email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
		    	if( ! hasFocus ){
		    		if( ! TextHelper.isValidEmail(email.getText().toString()) ) {
		    			emailValidation.setText("INVALID EMAIL ADDRESS!");
		    			emailValid = false;
		    		} else {
		    			emailValidation.setText("");
		    		}
		    	}
			}
		});
        this.email_confirmation = (EditText) this.findViewById(R.id.settings_account_confirm_email);
        this.email_confirmation_label = (TextView) this.findViewById(R.id.settings_account_confirm_email_label);
        this.emailMatch = (TextView) findViewById(R.id.settings_email_match_validation);
        this.emailMatch.setText("");
        // Compares the confirmation text with the email text exactly. A mismatch shows the warning
        // and clears emailValid. A match clears the warning, but sets emailValid only if the
        // address also passes the format check, so two identical addresses that fail it leave the
        // flag as it was.
        this.email_confirmation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if( ! hasFocus ) {
		    		if( !email_confirmation.getText().toString().equals(email.getText().toString()) ) {
		    			emailMatch.setText("Fields do NOT match!");
		    			emailValid = false;
		    		} else {
		    			emailMatch.setText("");
		    			if( TextHelper.isValidEmail(email_confirmation.getText().toString()) )
		    				emailValid = true;
		    		}
		    	}
			}
        });
        this.password_section = (LinearLayout) this.findViewById(R.id.settings_account_password_section);
        this.password = (EditText) this.findViewById(R.id.settings_account_password);
        this.passwordValidation = (TextView) findViewById(R.id.settings_password_length_validation);
        this.passwordValidation.setText("");
        // Length check only. A password of 5 characters such as "abc12" clears passwordValid, and
        // 6 or more sets it.
        this.password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if( ! hasFocus) {
		    		if( password.getText().toString().length() < 6) {
		    			passwordValidation.setText("Must be at least 6 characters!");
		    			passwordValid = false;
		    		} else {
		    			passwordValidation.setText("");
		    			passwordValid = true;
		    		}
		    	}
			}
        });
        this.password_confirmation = (EditText) this.findViewById(R.id.settings_account_confirm_password);
        this.passwordMatch = (TextView) findViewById(R.id.settings_password_match_validation);
        this.passwordMatch.setText("");
        // Exact comparison with the password field. This check and the length check both write
        // passwordValid, so the field that lost focus last decides its value.
        this.password_confirmation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if( ! hasFocus) {
		    		if( ! password_confirmation.getText().toString().equals(password.getText().toString()) ) {
		    			passwordMatch.setText("Fields do NOT match!");
		    			passwordValid = false;
		    		} else {
		    			passwordMatch.setText("");
		    			passwordValid = true;
		    		}
		    	}
			}
        });
        this.address = (EditText) this.findViewById(R.id.settings_account_address);
        this.apt_number = (EditText) this.findViewById(R.id.settings_account_apt_number);
        this.city = (EditText) this.findViewById(R.id.settings_account_city);
        this.address_state = (EditText) this.findViewById(R.id.settings_account_state);
        this.zip = (EditText) this.findViewById(R.id.settings_account_zip);
        this.email_optin = (CheckBox) this.findViewById(R.id.settings_account_email_optin);
        
        // Buttons
        this.facebook_connect_btn = (Button) this.findViewById(R.id.settings_facebook_connect_btn);
        this.facebook_update_btn = (Button) this.findViewById(R.id.settings_facebook_update_btn);
        this.facebook_places_btn = (Button) this.findViewById(R.id.settings_facebook_places_btn);
       
        this.twitter_connect_btn = (Button) this.findViewById(R.id.settings_twitter_connect_btn);
        this.twitter_update_btn = (Button) this.findViewById(R.id.settings_twitter_update_btn);
        
        this.foursquare_connect_btn = (Button) this.findViewById(R.id.settings_foursquare_connect_btn);
        this.foursquare_update_btn = (Button) this.findViewById(R.id.settings_foursquare_update_btn);
       
        this.follow_carls_cb = (CheckBox) this.findViewById(R.id.settings_check_follow_carls);
        this.follow_hardees_cb = (CheckBox) this.findViewById(R.id.settings_check_follow_hardees);

        this.new_features_btn = (Button) this.findViewById(R.id.settings_alerts_new_features_btn);
        this.new_store_btn = (Button) this.findViewById(R.id.settings_alerts_new_store_btn);
        this.new_product_btn = (Button) this.findViewById(R.id.settings_alerts_new_product_btn);
        this.special_event_btn = (Button) this.findViewById(R.id.settings_alerts_special_events_btn);
        this.premium_prizes_btn = (Button) this.findViewById(R.id.settings_alerts_premium_prizes_btn);        
        
        // get the user's profile
        SMIL.getInstance().getUserProfile(new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				if(result.get("success") != null){
					profile = (Profile) result.get("success");
					// setInitialState reads profile without a null check, so it runs only here and
					// in onResume once profile is set.
					setInitialState();
					// Account Info opened before the profile arrived is filled in now.
					if( state == State.ACCOUNT_INFO )
						fillInAccountFields();
				} else if(result.get("error") != null) {
				}
			}
        });
               
        // Built last. The touch listeners call it on each event, and those listeners are attached
        // only later, from setMyNetworksListeners and setupAlertListeners.
        this.gestureDetector = new GestureDetector(new MyGestureDetector()); 
    }
    
    
    /**
     * Syncs the My Networks and Alerts controls with the session state and the profile. For each
     * network, an active session enables its post switches and shows the logout or disconnect
     * image; with no session the switches are disabled. Afterwards every switch image follows its
     * profile flag, whatever the session, so a disabled switch still shows the stored choice.
     */
    public void setInitialState() {
        // determine which buttons should be enabled and which shouldn't
        if( SMIL.getInstance().facebookSessionActive() ) {
        	this.facebook_update_btn.setEnabled(true);
        	this.facebook_places_btn.setEnabled(true);
        	this.facebook_connect_btn.setBackgroundResource(R.drawable.settings_fb_logout_btn);
        } else {
        	this.facebook_update_btn.setEnabled(false);
        	this.facebook_places_btn.setEnabled(false);
        	this.facebook_connect_btn.setBackgroundResource(R.drawable.settings_fb_login_btn);
        }
        
        if( SMIL.getInstance().twitterSessionActive() ) {
        	this.twitter_connect_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.settings_twitter_disconnect_btn));
        	this.twitter_update_btn.setEnabled(true);
        	
        	// With a Twitter session, each follow box mirrors the profile and is locked once
        	// checked, so a follow cannot be undone from here. An unchecked box stays enabled so
        	// the user can follow.
        	this.follow_carls_cb.setChecked(this.profile.followingCarls);
        	if( this.profile.followingCarls )
        		this.follow_carls_cb.setEnabled(false);
        	else
        		this.follow_carls_cb.setEnabled(true);
        	
        	this.follow_hardees_cb.setChecked(this.profile.followingHardees);
        	if( this.profile.followingHardees )
        		this.follow_hardees_cb.setEnabled(false);
        	else
        		this.follow_hardees_cb.setEnabled(true);
        	
        } else {
        	this.twitter_connect_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.settings_twitter_connect_btn));
        	this.twitter_update_btn.setEnabled(false);

        	// Without a session both boxes are locked but keep whatever checked state they had.
        	this.follow_carls_cb.setEnabled(false);
        	this.follow_hardees_cb.setEnabled(false);
        	
        }

        if( SMIL.getInstance().foursquareSessionActive() ) {
        	this.foursquare_connect_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.settings_fs_disconnect_btn));
        	this.foursquare_update_btn.setEnabled(true);
        } else {
        	this.foursquare_connect_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.settings_fs_connect_btn));
        	this.foursquare_update_btn.setEnabled(false);
        	
        }
        
        // Post switch images come from the profile flags regardless of whether the switch is
        // enabled.
        if( this.profile.postCheckInToFacebook )
        	this.facebook_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.facebook_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.postCheckInToPlaces )
        	this.facebook_places_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.facebook_places_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.postCheckInToTwitter )
        	this.twitter_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.twitter_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.postCheckInToFoursquare )
        	this.foursquare_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.foursquare_update_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.allowNewFeaturesNotifications )
        	this.new_features_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.new_features_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.allowNewStoreNotifications )
        	this.new_store_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.new_store_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.allowNewProductNotifications )
        	this.new_product_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.new_product_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.allowEventNotifications )
        	this.special_event_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.special_event_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        
        if( this.profile.allowNewPrizeNotifications )
        	this.premium_prizes_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        else
        	this.premium_prizes_btn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.switch_off));
    }
    
        
    /**
     * Only the main list acts on taps. Because the header holds position 0, position 1 maps to
     * adapter index 0 ("Account Info") and position 4 to index 3 ("Alerts").
     */
    @Override
    // clicks are only handled on the main view
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	if( this.state == State.MAIN ) {
    		//NOTE: index = position - 1 because of header!
    		String selectedOption = this.mainAdapter.getItem(position - 1);
    		System.out.println("selected option: "+selectedOption);
    		
    		if( selectedOption.equals("Account Info") ) {
    			this.state = State.ACCOUNT_INFO;
    			this.jumpToView(ACCOUNT_INFO, FlipperDirection.FORWARD);
    			// The fields are filled after the view is switched, or when the profile arrives if it
    			// has not been loaded yet.
    			this.fillInAccountFields();
    			System.out.println("Account");
    		} else if( selectedOption.equals("My Networks") ) {
    			this.state = State.MY_NETWORKS;
    			this.jumpToView(MY_NETWORKS, FlipperDirection.FORWARD);
    			// Listeners are attached on every visit. The setOn...Listener calls replace the
    			// previous listener, so repeated visits do not stack handlers.
    			this.setMyNetworksListeners();
    			System.out.println("My networks");
    		} else if( selectedOption.equals("About this App") ) {
    			this.state = State.ABOUT;
    			this.jumpToView(ABOUT, FlipperDirection.FORWARD);
    			// Turns every kind of link that Linkify.ALL covers in the about text into a
    			// clickable span. This runs again on each visit.
    			Linkify.addLinks((TextView) this.findViewById(R.id.settings_about_link_text), Linkify.ALL);
    			System.out.println("about");
    		} else if (selectedOption.equals("Alerts") ) {
    			this.state = State.ALERTS;
    			this.jumpToView(ALERTS, FlipperDirection.FORWARD);
    			this.setupAlertListeners();
    			System.out.println("alerts");
    		} else if (selectedOption.equals("DEV ONLY - REMOVE") ) {
    			Intent intent = new Intent(this,SocialMediaTest.class);
				startActivity(intent);
    		}
    		
    		
    	}
    }
    
    /* 
     * Lets other screens go directly to My Networks.
     */
    public void showMyNetworks() {
    	// Same steps as the My Networks branch of onListItemClick, but without requiring the list
    	// to be showing.
    	this.state = State.MY_NETWORKS;
		this.jumpToView(MY_NETWORKS, FlipperDirection.FORWARD);
		this.setMyNetworksListeners();
    }
    
    /**
     * Lets other screens go directly to Alerts.
     */
    public void showAlerts() {
    	// Same steps as the Alerts branch of onListItemClick, usable from any state.
    	this.state = State.ALERTS;
		this.jumpToView(ALERTS, FlipperDirection.FORWARD);
		this.setupAlertListeners();
    }
    
    /**
     * Runs on first start and on every return. Unless a Facebook login just ended, the flipper
     * snaps to the list with its animations removed so the reset is not animated; jumpToView sets
     * them again before the next jump. The flag is cleared every time, so only the first resume
     * after a login keeps the current panel.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// go back to the main view unless returning from a Facebook login
    	if( !this.fbLoggingIn ) {
    		this.state = State.MAIN;
    		this.mainFlipper.setInAnimation(null);
    		this.mainFlipper.setOutAnimation(null);
    		this.mainFlipper.setDisplayedChild(MAIN_VIEW);
    	}
    	this.fbLoggingIn = false;
    	
    	HappyStarApplication.getInstance().appShouldFinish = true;
    	
    	// Redraws the buttons after returning, for example from a network login screen. This is
    	// skipped while the first profile fetch is still pending.
    	if(this.profile != null)
    		this.setInitialState();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Account edits are saved when the activity is paused while Account Info is shown, the only
    	// screen whose fields are filled from the profile.
    	if( this.state == State.ACCOUNT_INFO )
    		this.saveAccountInfo();
    }
    
	/**
	 * Facebook login returns through an activity result. The result is handed to the Facebook
	 * object to complete authorization, and when no such object exists it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
    	if( SMIL.getInstance().mFacebook != null )
    		SMIL.getInstance().mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
    
    /**
     * Menu jumps back to the list without saving the account form. Back goes through backPressed,
     * which does save it. Both keys are reported as handled, so the default key handling never
     * sees them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled;
    	
    	if( keyCode == KeyEvent.KEYCODE_MENU) {
    		if ( this.state != State.MAIN ) {
    			this.state = State.MAIN;
    			this.jumpToView(MAIN_VIEW, FlipperDirection.BACKWARD);
    		}
    		handled = true;
    	} else if( keyCode == KeyEvent.KEYCODE_BACK ) {
    		this.backPressed();
    		handled = true;
    	} else {
    		handled = super.onKeyDown(keyCode, event);
    	}
    	
    	return handled;
    	
    }
    
    /**
     * From a panel, saves the account form if it is the one shown, then slides back to the list.
     * On the list itself it does nothing.
     */
    public void backPressed() {
    	if( this.state != State.MAIN ) {
    		if( this.state == State.ACCOUNT_INFO )
    			this.saveAccountInfo();
    		
    		this.state = State.MAIN;
    		this.jumpToView(MAIN_VIEW, FlipperDirection.BACKWARD);
    	} 
    }
    
    /**
     * Animations are set before every jump because onResume may have cleared them. BACKWARD slides
     * the new panel in from the left and the old one out to the right; FORWARD does the opposite.
     */
    public void jumpToView(int child, FlipperDirection direction) {
    	if( direction == FlipperDirection.BACKWARD ) {
    		this.mainFlipper.setInAnimation(ViewAnimations.inFromLeftAnimation());
        	this.mainFlipper.setOutAnimation(ViewAnimations.outToRightAnimation());
    	} else {
    		this.mainFlipper.setInAnimation(ViewAnimations.inFromRightAnimation());
        	this.mainFlipper.setOutAnimation(ViewAnimations.outToLeftAnimation());
    	}
    	
    	this.mainFlipper.setDisplayedChild(child);
    }
    
    /*
     * Fill in the form fields with the retrieved data
     */
    private void fillInAccountFields() {
    	// the profile has not been loaded yet; its arrival fills the fields in
    	if( this.profile == null )
    		return;
    	
    	// A non-empty profile email marks a registered user, whose saved details are copied into
    	// the form. With an empty email no field is touched, so a new user sees the blank
    	// registration form with its email confirmation and password parts.
    	if( !"".equals(profile.email) ) { // is logged in as a registered user
    		this.email.setText(this.profile.email);
    		this.email.setEnabled(false); // user is not allowed to edit this field
    		this.email_confirmation_label.setVisibility(View.GONE);
    		this.email_confirmation.setVisibility(View.GONE); // no need for confirmation
    		this.password_section.setVisibility(View.GONE); // this user already has an account
    	
    		this.first_name.setText(this.profile.firstName);
    		this.last_name.setText(this.profile.lastName);
    		this.address.setText(this.profile.address1);
    		this.apt_number.setText(this.profile.address2);
    		this.city.setText(this.profile.city);
    		this.address_state.setText(this.profile.state);
    		this.zip.setText(this.profile.zip);
    		
    		// Only a true sendOffers changes the box. A false value leaves it as it was.
    		if( this.profile.sendOffers )
    			this.email_optin.setChecked(true);
    	}
    	
    }
    
    /*
     * Collect the data in the fields and send the new info to the server
     */
    private void saveAccountInfo() {
    	// the profile has not been loaded yet
    	if( this.profile == null )
    		return;
    	
    	// An empty email in the profile marks a user with no account yet. For that user the
    	// entered email and password, once the field checks pass, are submitted as a new account,
    	// and the form's profile fields are sent for that account once it exists.
    	if("".equals(profile.email)) { // this is a new user!
    		// A new account is submitted only if both focus checks last passed. Otherwise nothing
    		// is sent and no message appears.
    		if( !emailValid || !passwordValid )
    			return;
    		
    		// The profile fields can only be saved once the account exists. On success the
    		// returned profile replaces the held one and saveProfileFields copies the form into
    		// it.
    		SMIL.getInstance().submitAccount(this.email.getText().toString(), this.password.getText().toString(), false, new SMILRequestor() {
				public void processResult(Hashtable<String, Object> result) {
					if(result.get("success") != null){
						profile = (Profile) result.get("success");
						saveProfileFields();
					} else if(result.get("error") != null) {

					}
					
					// A dialog is built for every reply but shown only when the reply carries an
					// exception, whose message becomes the dialog text.
					AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
			        dialog.setTitle("There was a problem updating your info:");
			        Exception e = (Exception) result.get("error");
			        if( e != null ) {
			        	dialog.setMessage(e.getMessage());
			        	
			        	dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

			        	// Report Error opens a chooser for a plain-text email to the support
			        	// address. The body comes from BuildSupportEmail.EmailBody and is also
			        	// logged under "phonedata:".
			        	dialog.setNeutralButton("Report Error", new DialogInterface.OnClickListener() {
			        		public void onClick(final DialogInterface dialog, final int id) {
			        			
			        			Intent MailCKESupport = new Intent(Intent.ACTION_SEND);
			        			BuildSupportEmail getPhonedata = new BuildSupportEmail();
			        			String phonedata = getPhonedata.EmailBody();
			        			Log.d("phonedata:", phonedata);
			        			MailCKESupport.setType("text/plain");
			        			MailCKESupport.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "support@mail.example"});
			        			MailCKESupport.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error Report - Happy Star Rewards");
			        			MailCKESupport.putExtra(android.content.Intent.EXTRA_TEXT, phonedata);
			        			SettingsActivity.this.startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));
			        		}
			        	});
			        	
			        	dialog.show();
			        }
				}
    			
    		});
    		// Without this return, saveProfileFields would also run now, before the account
    		// exists. It runs from the callback instead.
    		return;
    	}
    	// Registered users skip account creation and send the form straight away.
    	saveProfileFields();
    }
    
    /**
     * Copies the eight form values into the held profile, then sends the whole profile, so any
     * switch flags already changed in it are sent too. A successful reply replaces profile, and an
     * error leaves the edited object in place.
     */
    private void saveProfileFields() {
    	this.profile.firstName = this.first_name.getText().toString();
    	this.profile.lastName = this.last_name.getText().toString();
    	this.profile.address1 = this.address.getText().toString(); 
    	this.profile.address2 = this.apt_number.getText().toString();
    	this.profile.city = this.city.getText().toString();
    	this.profile.state = this.address_state.getText().toString();
    	this.profile.zip = this.zip.getText().toString();
    	this.profile.sendOffers = this.email_optin.isChecked();
    	
    	SMIL.getInstance().updateUserProfile(this.profile, new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				if(result.get("success") != null){
					profile = (Profile) result.get("success");
				} else if(result.get("error") != null){
					
				}
			}
    	});
    	
    }
    
    /**
     * Attaches handlers to every My Networks control. Connect buttons log in or out based on the
     * current session and redraw only on a success reply. Post switches toggle by fling, and
     * follow boxes send a follow request.
     */
    private void setMyNetworksListeners() {
    	
    	// Facebook Connect/Disconnect
    	this.facebook_connect_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("Facebook connect pressed");
				// The session is checked at click time, so the same button both logs in and logs
				// out.
				if( SMIL.getInstance().facebookSessionActive() ) { // log out
					
					SMIL.getInstance().facebookLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								facebook_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_fb_login_btn));
								facebook_update_btn.setEnabled(false);
								facebook_places_btn.setEnabled(false);
							} else if( result.get("error") != null ) {
								
							}
						}
			    	});
					
				} else { // log in
					fbLoggingIn = true; // otherwise, the MAIN state gets forced when onResume is called
					HappyStarApplication.getInstance().appShouldFinish = false; // we already know we're logging in so we don't want the app to die
					
					// On success the switches are enabled and redrawn from the profile flags. The
					// application flag is restored on any reply, success or error.
					SMIL.getInstance().facebookLogIn(SettingsActivity.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							HappyStarApplication.getInstance().appShouldFinish = true;
							
							if( result.get("success") != null ) {
								facebook_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_fb_logout_btn));
								facebook_update_btn.setEnabled(true);
								facebook_places_btn.setEnabled(true);
								if( profile.postCheckInToFacebook )
									facebook_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
								else
									facebook_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));

								if( profile.postCheckInToPlaces )
									facebook_places_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
								else
									facebook_places_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
							} else if( result.get("error") != null ) {
								
							}
						}
			    	});

				}
			}
    	});
    	
    	// Facebook Update
    	this.facebook_update_btn.setOnTouchListener(this.createMyNetworksGestureListener(this.facebook_update_btn, ButtonName.UPDATE_FACEBOOK));
    	
    	// Facebook Places
    	this.facebook_places_btn.setOnTouchListener(this.createMyNetworksGestureListener(this.facebook_places_btn, ButtonName.UPDATE_PLACES));
    	
    	// Twitter Connect/Disconnect
    	this.twitter_connect_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				// Logging out also unchecks and locks both follow boxes. Logging in unlocks them
				// but leaves their checks as they were.
				if( SMIL.getInstance().twitterSessionActive() ) {
					
					SMIL.getInstance().twitterLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								twitter_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_twitter_connect_btn));
								twitter_update_btn.setEnabled(false);
								// Unchecking fires the box listener, which ignores it because the
								// listener acts only when isChecked is true.
								follow_carls_cb.setChecked(false);
								follow_carls_cb.setEnabled(false);
								follow_hardees_cb.setChecked(false);
								follow_hardees_cb.setEnabled(false);
							} else if( result.get("error") != null ) {
								
							}
						}
			    	});
					
				} else {

					SMIL.getInstance().twitterLogIn(SettingsActivity.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								twitter_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_twitter_disconnect_btn));
								twitter_update_btn.setEnabled(true);
								follow_carls_cb.setEnabled(true);
								follow_hardees_cb.setEnabled(true);
								if( profile.postCheckInToTwitter )
									twitter_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
								else
									twitter_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
							} else if( result.get("error") != null ) {
							}
						}
			    	});

				}
    		}
    	});
    	
    	
    	// Twitter Update
    	this.twitter_update_btn.setOnTouchListener(this.createMyNetworksGestureListener(this.twitter_update_btn, ButtonName.UPDATE_TWITTER));
    	
    	// Follow CKE on Twitter
    	this.follow_carls_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Acts only when the box becomes checked. The flag is recorded in the profile, the box
			// is locked at once so it cannot send a second follow, and then the follow request
			// goes out.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked ) { // follow
					setFollowingInProfile(HappyStarApplication.Brand.CARLS);
					follow_carls_cb.setEnabled(false);
					SMIL.getInstance().twitterFollowBrand(HappyStarApplication.Brand.CARLS, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								// The success value is the HTTP status as text. For example, "200"
								// gives the now-following message and "403" the already-following
								// one. Any other code, or a reply without success, shows the
								// generic problem message.
								int statusCode = Integer.parseInt((String) result.get("success"));
								if( statusCode == HttpURLConnection.HTTP_OK ) 
									showFollowingConfirmation("You are now following Carl's Jr. on Twitter", "Sweet.");
								else if( statusCode == HttpURLConnection.HTTP_FORBIDDEN )
									showFollowingConfirmation("You are already following Carl's Jr. on Twitter", "Sweet.");
								else
									showFollowingConfirmation("There was a problem accessing your account.  Please check your profile on Twitter.", "OK");
							} else {
								showFollowingConfirmation("There was a problem accessing your account.  Please check your profile on Twitter.", "OK");
							}
						}
			    	});
				}
				
			}
    	});

    	// Same flow as the box above for Brand.HARDEES, except the box is locked before the
    	// profile flag is recorded.
    	this.follow_hardees_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked ) { // follow
					follow_hardees_cb.setEnabled(false);
					setFollowingInProfile(HappyStarApplication.Brand.HARDEES);
					SMIL.getInstance().twitterFollowBrand(HappyStarApplication.Brand.HARDEES, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
								if( result.get("success") != null) {
									int statusCode = Integer.parseInt((String) result.get("success"));
									if( statusCode == HttpURLConnection.HTTP_OK )
										showFollowingConfirmation("You are now following Hardee's on Twitter", "Sweet.");
									else if( statusCode == HttpURLConnection.HTTP_FORBIDDEN )
										showFollowingConfirmation("You are already following Hardee's on Twitter", "Sweet.");
									else
										showFollowingConfirmation("There was a problem accessing your account.  Please check your profile on Twitter.", "OK");
								} else {
									showFollowingConfirmation("There was a problem accessing your account.  Please check your profile on Twitter.", "OK");
								}
						}
			    	});
				}
			}
    	});
    	
    	// Foursquare Connect/Disconnect
    	this.foursquare_connect_btn.setOnClickListener(new View.OnClickListener() {
    		// Same connect and disconnect pattern as Twitter, with a single post switch and no
    		// follow boxes.
    		public void onClick(View v) {
				if( SMIL.getInstance().foursquareSessionActive() ) {
					
					SMIL.getInstance().foursquareLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								foursquare_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_fs_connect_btn));
								foursquare_update_btn.setEnabled(false);
							} else if( result.get("error") != null ) {
								
							}
						}
			    	});
					
				} else {

					SMIL.getInstance().foursquareLogIn(SettingsActivity.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if( result.get("success") != null ) {
								foursquare_connect_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_fs_disconnect_btn));
								foursquare_update_btn.setEnabled(true);
								if( profile.postCheckInToFoursquare )
									foursquare_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
								else
									foursquare_update_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
							} else if( result.get("error") != null ) {
								
							}
						}
			    	});

				}
    		}
    	});

    	// Foursquare Update
    	this.foursquare_update_btn.setOnTouchListener(this.createMyNetworksGestureListener(this.foursquare_update_btn, ButtonName.UPDATE_FOURSQUARE));
    	
    	
    }
    
    /**
     * One-button dialog whose button label comes from the caller; the button only dismisses the
     * dialog.
     */
    private void showFollowingConfirmation(String message, String button) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

    	dialog.show();
    	
    }
    
    private void setFollowingInProfile(final HappyStarApplication.Brand brand) {
		// Fetches a fresh profile, sets the one following flag on it and saves it with no
		// callback. This activity then holds that profile, so its later saves keep the flag.
		SMIL.getInstance().getUserProfile(new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				if(result.get("success") != null) {
					// Replaces the held profile with the fresh copy, so unsaved form or switch
					// edits in the previous object are no longer held.
					profile = (Profile) result.get("success");
					if( brand == HappyStarApplication.Brand.CARLS )
						profile.followingCarls = true;
					else if( brand == HappyStarApplication.Brand.HARDEES )
						profile.followingHardees = true;
					SMIL.getInstance().updateUserProfile(profile, null);
				} else if(result.get("error") != null) {
					
				}
			}
	    });
    }

    /**
     * Looks up the five alert buttons by the same ids used in onCreate. Each gets a fling listener
     * tagged with its ButtonName, which selects the profile flag to flip.
     */
    private void setupAlertListeners() {
    	
    	// Get buttons
    	this.new_features_btn = (Button) this.findViewById(R.id.settings_alerts_new_features_btn);
        this.new_store_btn = (Button) this.findViewById(R.id.settings_alerts_new_store_btn);
        this.new_product_btn = (Button) this.findViewById(R.id.settings_alerts_new_product_btn);
        this.special_event_btn = (Button) this.findViewById(R.id.settings_alerts_special_events_btn);
        this.premium_prizes_btn = (Button) this.findViewById(R.id.settings_alerts_premium_prizes_btn);        

        // Add OnTouchListeners
    	this.new_features_btn.setOnTouchListener(this.createAlertsGestureListener(this.new_features_btn, ButtonName.ALERT_NEW_FEATURES));
    	this.new_store_btn.setOnTouchListener(this.createAlertsGestureListener(this.new_store_btn, ButtonName.ALERT_NEW_STORE));
    	this.new_product_btn.setOnTouchListener(this.createAlertsGestureListener(this.new_product_btn, ButtonName.ALERT_NEW_PRODUCT));
    	this.special_event_btn.setOnTouchListener(this.createAlertsGestureListener(this.special_event_btn, ButtonName.ALERT_SPECIAL_EVENT));
    	this.premium_prizes_btn.setOnTouchListener(this.createAlertsGestureListener(this.premium_prizes_btn, ButtonName.ALERT_PREMIUM_PRIZE));
    }
    
    /**
     * Tags passed to the listener factories. The first four select a network post flag and the
     * last five an alert flag.
     */
    private enum ButtonName { 
    	UPDATE_FACEBOOK,
    	UPDATE_PLACES,
    	UPDATE_TWITTER,
    	UPDATE_FOURSQUARE,
    	ALERT_NEW_FEATURES,
    	ALERT_NEW_STORE,
    	ALERT_NEW_PRODUCT,
    	ALERT_SPECIAL_EVENT,
    	ALERT_PREMIUM_PRIZE
    };
    
    /**
     * Holds only the listener created most recently; each button keeps its own listener through
     * setOnTouchListener.
     */
    View.OnTouchListener gestureListener;
    
    /**
     * Changes the switch image first, then sends the whole profile. On an error reply the image
     * flips back, but the flag stays toggled in the held profile until a fresh fetch, made after
     * every reply, replaces it. For example, a switch turned on whose save fails shows off again,
     * and a successful refetch then restores the stored value.
     */
    public void updateProfileAndButton(final Button button, final boolean btn_state) {
		if( btn_state )
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
		else
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
		
		SMIL.getInstance().updateUserProfile(profile, new SMILRequestor() {
			public void processResult(Hashtable<String, Object> result) {
				if( result.get("error") != null ) {
					if( btn_state )
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_off));
					else
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_on));
				}
				
				SMIL.getInstance().getUserProfile(new SMILRequestor() {
					public void processResult(Hashtable<String, Object> result) {
						if(result.get("success") != null){
							profile = (Profile) result.get("success");
						} else if(result.get("error") != null) {
							
						}
					}
	            });
			}
    	});
    }
    
    /**
     * Empty implementation of the SMILRequestor callback.
     */
    public void processResult(Hashtable<String, Object> result) {
    	
    }
    
    /**
     * Each touch event goes to the shared detector, and only a finished horizontal fling returns
     * true, so plain taps change nothing. On a fling the matching post flag flips in the held
     * profile, but the image is updated and the profile saved only when that network has an active
     * session; otherwise the change stays in the held profile. Other events return false, leaving
     * the button's normal touch handling to run.
     */
    public View.OnTouchListener createMyNetworksGestureListener(final Button button, final ButtonName btn_name) {
    	gestureListener = new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean handled;
    			
    			if (gestureDetector.onTouchEvent(event)) {
    				boolean btn_state = false;
    				boolean logged_in = false;
    				if( btn_name == ButtonName.UPDATE_FACEBOOK ) {
    					profile.postCheckInToFacebook = !profile.postCheckInToFacebook;
    					btn_state = profile.postCheckInToFacebook;
    					logged_in = SMIL.getInstance().facebookSessionActive();
    				} else if( btn_name == ButtonName.UPDATE_PLACES ) {
    					profile.postCheckInToPlaces = !profile.postCheckInToPlaces;
    					btn_state = profile.postCheckInToPlaces;
    					logged_in = SMIL.getInstance().facebookSessionActive();
    				} else if( btn_name == ButtonName.UPDATE_TWITTER ) {
    					profile.postCheckInToTwitter = !profile.postCheckInToTwitter;
    					btn_state = profile.postCheckInToTwitter;
    					logged_in = SMIL.getInstance().twitterSessionActive();
    				} else if( btn_name == ButtonName.UPDATE_FOURSQUARE ) {
    					profile.postCheckInToFoursquare = !profile.postCheckInToFoursquare;
    					btn_state = profile.postCheckInToFoursquare;
    					logged_in = SMIL.getInstance().foursquareSessionActive();
    				}
    				
    				if( logged_in ) 
    					updateProfileAndButton(button, btn_state);
    				
    				handled = true;
    			} else {
    				handled = false;
    			}
    			
    			return handled;
    		}
       	};
    	
    	return gestureListener;
    }
    
    /**
     * Same fling detection without a session check, so every fling flips its alert flag and goes
     * through updateProfileAndButton. For example, a fling on the new-store button while
     * allowNewStoreNotifications is false sets it true and shows the on image.
     */
    public View.OnTouchListener createAlertsGestureListener(final Button button, final ButtonName btn_name) {
    	gestureListener = new View.OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean handled;
    			
    			if( gestureDetector.onTouchEvent(event)) {
    				boolean btn_state = false;
    				if( btn_name == ButtonName.ALERT_NEW_FEATURES ) {
    					profile.allowNewFeaturesNotifications = !profile.allowNewFeaturesNotifications;
    					btn_state = profile.allowNewFeaturesNotifications;
    				} else if( btn_name == ButtonName.ALERT_NEW_STORE ) {
    					profile.allowNewStoreNotifications = !profile.allowNewStoreNotifications;
    					btn_state = profile.allowNewStoreNotifications;
    				} else if( btn_name == ButtonName.ALERT_NEW_PRODUCT ) {
    					profile.allowNewProductNotifications = !profile.allowNewProductNotifications;
    					btn_state = profile.allowNewProductNotifications;
    				} else if( btn_name == ButtonName.ALERT_SPECIAL_EVENT ) {
    					profile.allowEventNotifications = !profile.allowEventNotifications;
    					btn_state = profile.allowEventNotifications;
    				} else if( btn_name == ButtonName.ALERT_PREMIUM_PRIZE ) {
    					profile.allowNewPrizeNotifications = !profile.allowNewPrizeNotifications;
    					btn_state = profile.allowNewPrizeNotifications;
    				} 
    				
    				updateProfileAndButton(button, btn_state);
    				
    				handled = true;
    			} else {
    				handled = false;
    			}
    			
    			return handled;
    		}
       	};
    	
    	return gestureListener;
    }
    
    /*
     * Reports a horizontal fling; the switch buttons toggle only when this returns true.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	
    	/**
    	 * The vertical check comes first, so a fling drifting more than 250 px up or down is
    	 * rejected whatever its horizontal travel. Left and right flings both return true, so
    	 * direction does not matter. For example, x going from 100 to 70 with velocityX -400
    	 * passes (30 > 20 and 400 > 10). Any exception raised in the checks yields false.
    	 */
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {   		
			try {
	    		if ( Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH )
	                return false;
	    		if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	return true;
	            } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	return true;
	            } 
			} catch(Exception e) {
				
			}
			return false;
    	}
    }

}
