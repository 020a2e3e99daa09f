/*
 * A settings and test screen that logs in and out of Facebook, Twitter and Foursquare through
 * SMIL, posts text to each service, and edits saved preferences. onCreate reads the
 * "HappyStarPrefs" preferences to fill an alternate-server field and two check-in toggles. Edits
 * are written back through one shared Editor, and each change is committed at once. For each
 * service, a login button switches between logging in and logging out. It chooses by asking SMIL
 * for the session state at click time, and a post button is visible only while logged in. Every
 * SMIL callback reports its outcome in the single status TextView. The editingServer flag links
 * the server field's key listener to the Reset/Save button.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.util.Hashtable;

public class SocialMediaTest extends Activity {

	Button mFBLoginButton;
	Button mFBPostButton;
	Button mTWTLoginButton;
	Button mTWTPostButton;
	Button mFSLoginButton;
	Button mFSCheckInButton;
	TextView mTextSocial;
	EditText mEditSocial;
	ToggleButton mToggleAnywhere;
	ToggleButton mToggleUnlimited;
	EditText mAltServer;
	Button mResetServer;
	
	boolean bFBSessionActive = false;
	/**
	 * Set by any key event in the server field; it decides whether the shared button saves the
	 * typed server or resets to the default.
	 */
	boolean editingServer = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // YouTubeActivity clears this same application-wide flag in its onCreate.
        HappyStarApplication.getInstance().appShouldFinish = false;
        
	  	SharedPreferences settings = HappyStarApplication.getInstance().getSharedPreferences("HappyStarPrefs", MODE_PRIVATE);
		// A single Editor is captured by all the listeners below, and each of them calls commit()
		// right after its change.
		final SharedPreferences.Editor editor = settings.edit();
        
        setContentView(R.layout.socialtest);
        
	    mFBLoginButton = (Button)findViewById(R.id.btn_textfb);
	    mFBPostButton = (Button)findViewById(R.id.btn_postfb);
	    mTWTLoginButton = (Button)findViewById(R.id.btn_text_twitter);
	    mTWTPostButton = (Button)findViewById(R.id.btn_post_twitter);
	    mFSLoginButton = (Button)findViewById(R.id.btn_text_fsqr);
	    mFSCheckInButton = (Button)findViewById(R.id.btn_post_fsqr);
	    
	    mToggleAnywhere = (ToggleButton)findViewById(R.id.toggle_checkin_anywhere);
	    mToggleUnlimited = (ToggleButton)findViewById(R.id.toggle_checkin_unlimited);
	    
	    mTextSocial = (TextView)findViewById(R.id.text_social);
	    mTextSocial.setText("  ");
	    mEditSocial = (EditText)findViewById(R.id.edit_social);
	    
	    mAltServer = (EditText)findViewById(R.id.text_alternate_server);
	    // With no saved "alt_server" value, the field shows the cke_production_url string
	    // resource.
	    mAltServer.setText(settings.getString("alt_server", getString(R.string.cke_production_url)));
	    mResetServer = (Button)findViewById(R.id.btn_reset_server);
	    mResetServer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mAltServer.setSelected(false);
					
					// Save mode stores the typed text, puts the button back to "Reset" and then
					// asks SMIL to check for an alternate server. The commit comes before that
					// call.
					if (editingServer) {
						editor.putString("alt_server", mAltServer.getText().toString());
						editor.commit();

						mResetServer.setText("Reset");
						editingServer = false;
						
						SMIL.getInstance().checkForAlternateServer();
					} else {
						// Reset mode removes the saved key, so later reads fall back to the
						// production URL. It also puts that URL back in the field, then has SMIL
						// reload its master settings.
						editor.remove("alt_server");
						mAltServer.setText(getString(R.string.cke_production_url));
						editor.commit();
						
	  	            	SMIL.getInstance().loadMasterSettings();
					}
				}
		});	    
		
	    // Every key event, both down and up, and keys that do not change the text, switches the
	    // button to Save. Returning false lets the EditText still handle the key.
	    mAltServer.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					editingServer = true;
					mResetServer.setText("Save");
					
					return false;
				}
	    });
	    
	    // Both toggles default to off when the preference has never been saved.
	    mToggleAnywhere.setChecked(settings.getBoolean("allow_checkin_anywhere", false));
	    mToggleUnlimited.setChecked(settings.getBoolean("allow_checkin_unlimited", false));
	    
	    mToggleAnywhere.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isChecked() on the toggle gives the same value as the isChecked parameter, so
				// the stored boolean matches the new toggle state.
				editor.putBoolean("allow_checkin_anywhere", mToggleAnywhere.isChecked());
				editor.commit();
			}
		});	    

	    mToggleUnlimited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("allow_checkin_unlimited", mToggleUnlimited.isChecked());
				editor.commit();
			}
		});	    

		
	    // This only sets the starting look of the buttons. Each later click asks SMIL for the
	    // session state again rather than trusting the label.
	    if (SMIL.getInstance().facebookSessionActive()) {
	    	mFBPostButton.setVisibility(View.VISIBLE);
	    	mFBLoginButton.setText("Logout Facebook");
	    	
	    	SMIL.getInstance().getUserProfile(new SMILRequestor() {
				public void processResult(Hashtable<String, Object> result) {
					if (result.get("success") != null) {
						Profile profile = (Profile) result.get("success");
						// Filled only when the profile lookup reports "success"; otherwise the
						// status keeps its blank "  " text.
						mTextSocial.setText("Logged in Facebook as: "+profile.facebookUsername);
					}
				}
			});
	   } else {
		   mFBPostButton.setVisibility(View.GONE);
		   mFBLoginButton.setText("Login Facebook");
	   }
	    
	   mFBLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (SMIL.getInstance().facebookSessionActive()) {
					// On a logout result without "success", nothing on screen changes and the
					// button still reads "Logout Facebook".
					SMIL.getInstance().facebookLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
						    	mFBPostButton.setVisibility(View.GONE);
								mFBLoginButton.setText("Login Facebook");
						    	mTextSocial.setText("You have logged out of Facebook.");
							}
						}
					});
				} else {
					SMIL.getInstance().facebookLogIn(SocialMediaTest.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
						    	mFBPostButton.setVisibility(View.VISIBLE);
								mFBLoginButton.setText("Logout Facebook");
						    	mTextSocial.setText("You have logged in to Facebook.");
					    	} else if (result.get("error") != null) {
					    		// An error leaves the button and the hidden post button as they
					    		// were, so the user can try to log in again.
					    		mTextSocial.setText("Problem logging in to Facebook.");
					    	}
						}
					});
				}
			}
	    });
	        
	    mFBPostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Sent as typed, with no empty-text check, unlike the comment dialog.
				String strPost = mEditSocial.getText().toString();
				
				SMIL.getInstance().facebookPostStatusUpdate(strPost, new SMILRequestor() {
					public void processResult(Hashtable<String, Object> result) {
						if (result.get("success") != null) {
							mTextSocial.setText("Facebook post successful.");
			      	    } else {
			    	    	mTextSocial.setText("Error posting to Facebook.");
			      	    }
					}
				});
			 }
	    });
	    
	   // TWITTER SECTION
	    if (SMIL.getInstance().twitterSessionActive()) {
	    	mTWTPostButton.setVisibility(View.VISIBLE);
	    	mTWTLoginButton.setText("Logout Twitter");
	    	
	    	SMIL.getInstance().getUserProfile(new SMILRequestor() {
				public void processResult(Hashtable<String, Object> result) {
					result.get("success");
				}
			});
	   } else {
		   mTWTPostButton.setVisibility(View.GONE);
		   mTWTLoginButton.setText("Login Twitter");
	   }
	    
	   mTWTLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (SMIL.getInstance().twitterSessionActive()) {
					SMIL.getInstance().twitterLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
								mTWTPostButton.setVisibility(View.GONE);
								mTWTLoginButton.setText("Login Twitter");
								mTextSocial.setText("You have logged out of Twitter.");
							}
						}
					});
				} else {
					SMIL.getInstance().twitterLogIn(SocialMediaTest.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
								mTWTPostButton.setVisibility(View.VISIBLE);
								mTWTLoginButton.setText("Logout Twitter");
						    	mTextSocial.setText("You have logged in to Twitter.");
					    	} else if (result.get("error") != null) {
					    		mTextSocial.setText("Problem logging in to Twitter.");
					    	}
						}
					});
				}
			}
	    });
	        
	    mTWTPostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String strPost = mEditSocial.getText().toString();
				
				// Passing null as the second argument sends a standalone tweet.
				// SocialCommentDialog passes a post id in this position.
				SMIL.getInstance().twitterPostTweet(strPost, null, new SMILRequestor() {
					public void processResult(Hashtable<String, Object> result) {
						if (result.get("success") != null) {
							mTextSocial.setText("Tweet successful.");
			      	    } else {
			    	    	mTextSocial.setText("Error posting tweet.");
			      	    }
					}
				});
			 }
	    });

	 // Foursquare SECTION
	    if (SMIL.getInstance().foursquareSessionActive()) {
	    	// Unlike Facebook and Twitter, an active Foursquare session does not trigger a profile
	    	// lookup.
	    	mFSCheckInButton.setVisibility(View.VISIBLE);
	    	mFSLoginButton.setText("Logout Foursquare");
	   } else {
		   mFSCheckInButton.setVisibility(View.GONE);
		   mFSLoginButton.setText("Login Foursquare");
	   }
	    
	   mFSLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (SMIL.getInstance().foursquareSessionActive()) {
					SMIL.getInstance().foursquareLogOut(new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
								mFSCheckInButton.setVisibility(View.GONE);
								mFSLoginButton.setText("Login Foursquare");
								mTextSocial.setText("You have logged out of Foursquare.");
							}
						}
					});
				} else {
					SMIL.getInstance().foursquareLogIn(SocialMediaTest.this, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.get("success") != null) {
								mFSCheckInButton.setVisibility(View.VISIBLE);
								mFSLoginButton.setText("Logout Foursquare");
						    	mTextSocial.setText("You have logged in to Foursquare.");
					    	} else if (result.get("error") != null) {
					    		mTextSocial.setText("Problem logging in to Foursquare.");
					    	}
						}
					});
				}
			}
	    });
	        
	    mFSCheckInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String strPost = mEditSocial.getText().toString();
				
				// The edit box text is passed to the check-in as it stands. Any result without
				// "success" shows the error message.
				SMIL.getInstance().foursquareCheckIn(strPost, new SMILRequestor() {
					public void processResult(Hashtable<String, Object> result) {
						if (result.get("success") != null) {
							mTextSocial.setText("Foursquare check-in successful.");
			      	    } else {
			    	    	mTextSocial.setText("Error checking in to Foursquare.");
			      	    }
					}
				});
			 }
	    });
	    
    }

   	/**
   	 * Does nothing beyond the superclass; preferences are already committed as each change
   	 * happens.
   	 */
   	@Override
	protected void onPause() {
		super.onPause();
		
   	}
}
