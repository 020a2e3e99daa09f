/*
 * Runs the first-launch account screen, where the user can create an account, sign in to an
 * existing one, or skip. A State value picks which fields setUIState shows and whether the submit
 * request creates or signs in. Focus-loss listeners and a password text watcher set the emailValid
 * and passwordValid flags, and setSignInButton turns those flags into the sign-in button's enabled
 * state. Sign-in and skip both go through SMIL.getInstance().submitAccount. Its callback finishes
 * the activity with RESULT_OK on "success", or shows a dialog and re-enables the buttons on
 * "error".
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarix.happystarrewards.BuildSupportEmail;
import com.belvarix.happystarrewards.Datum;
import com.belvarix.happystarrewards.Logging;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.application.HappyStarApplication;
import com.belvarix.happystarrewards.model.AccountRequestor;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InitialSetupActivity extends Activity {

	// UI
	private LinearLayout layoutSendOffers;
	private EditText editEmail;
	private EditText editConfirmEmail;
	private EditText editPass;
	private TextView textStatus;
	private TextView textConfirmEmail;
	private Button buttonNewExisting;
	private Button buttonForgot;
	private Button buttonSignIn;
	private Button buttonSkip;
	private TextView textEmailValidation;
	private TextView textPasswordValidation;
	
	// STATE
	private enum State {
		NEW_ACCOUNT,
		EXISTING_ACCOUNT
	}
	/**
	 * Overwritten in onCreate from the stored "logged_out" preference before the UI is first
	 * drawn, so this initial value is never shown.
	 */
	private State state = State.NEW_ACCOUNT;
	/**
	 * Read together with passwordValid by setSignInButton and by the password text watcher. It is
	 * written by the email and confirm-email focus listeners and by the availability-check
	 * callback.
	 */
	private boolean emailValid = false;
	/** The availability check's last answer: the address is already registered. */
	private boolean emailTaken = false;
	private boolean passwordValid = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the application-wide appShouldFinish flag each time this screen is created.
		HappyStarApplication.getInstance().appShouldFinish = false;
		setContentView(R.layout.initial_setup);
		layoutSendOffers = (LinearLayout)findViewById(R.id.layout_setup_send_offers);
		editEmail = (EditText)findViewById(R.id.edit_setup_email);
		editConfirmEmail = (EditText)findViewById(R.id.edit_setup_confirm_email);
		editPass = (EditText)findViewById(R.id.edit_setup_password);
		textStatus = (TextView)findViewById(R.id.text_setup_status);
		textConfirmEmail = (TextView)findViewById(R.id.text_setup_confirm_email);
		buttonNewExisting = (Button)findViewById(R.id.btn_setup_new_existing);
		buttonForgot = (Button)findViewById(R.id.btn_setup_forgot);
		buttonSignIn = (Button)findViewById(R.id.btn_setup_signin);
		buttonSkip = (Button)findViewById(R.id.btn_setup_skip);
		textEmailValidation = (TextView)findViewById(R.id.text_setup_email_validation);
		textPasswordValidation = (TextView)findViewById(R.id.text_setup_password_validation);
		textEmailValidation.setText("");
		textPasswordValidation.setText("");
		
		// STATE
		SharedPreferences sp = this.getSharedPreferences("HappyStarPrefs", MODE_PRIVATE);
		// A missing key reads as false, so a first launch opens in new-account mode and only a
		// stored logged_out of true opens in sign-in mode.
		if (sp.getBoolean("logged_out", false)) {
			state = State.EXISTING_ACCOUNT;
		}
		else {
			state = State.NEW_ACCOUNT;
		}
		setUIState(state);
		
		// Starts disabled whatever the mode, because both validation flags begin false.
		buttonSignIn.setEnabled(false);
		
		//Rules and Regulations

		Button btnRR = (Button)findViewById(R.id.btn_rules_regs);
		Spannable str = new SpannableString("By continuing you've read and agreed to the rules and regulations of Happy Star Rewards\u2122");

		// highlight the "rules and regulations" part of the text
		int start = 44;
		// Worked offsets: the prefix "By continuing you've read and agreed to the " is 44
		// characters and "rules and regulations" is 21, so both spans cover [44, 65). Any change
		// to the sentence's wording must update these numbers.
		int end = start + 21;
		str.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnRR.setText(str);

		btnRR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://www.rewards.example/rulesandregulations";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		// ACTIONS
		buttonNewExisting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching modes clears the validation messages through setUIState, but
				// emailValid, passwordValid and emailTaken keep their values.
				if (state == State.NEW_ACCOUNT)	{
					state = State.EXISTING_ACCOUNT;
					setUIState(State.EXISTING_ACCOUNT);
				}
				else if (state == State.EXISTING_ACCOUNT) {
					state = State.NEW_ACCOUNT;
					setUIState(State.NEW_ACCOUNT);
				}
			}
		});
		
		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Both submit buttons are disabled while the request is pending, to block a second
		    	// submit. Only the error branch below turns them back on; on success the activity
		    	// finishes.
		    	setSubmitButtonsEnabled(false);
		    		    	
				boolean existingAccount = false;
				if (state == State.EXISTING_ACCOUNT) {
					existingAccount = true;
				}
    	        
    	        // existingAccount tells submitAccount whether to sign in to an existing account
    	        // (true) or register a new one (false), following the current mode.
    	        SMIL.getInstance().submitAccount(editEmail.getText().toString(),
    	        								 editPass.getText().toString(), existingAccount,
    	        		new SMILRequestor() {
							public void processResult(Hashtable<String, Object> result) {
								// The result table is checked for a "success" key first, then for
								// an "error" key whose value is an exception.
								if (result.containsKey("success")) {
									setResult(Activity.RESULT_OK);
									finish();									
								}
								else if (result.containsKey("error")) {
									String message;
									// The message is chosen by the error's type. Rejected
									// credentials get a fixed retry text. A server-message error
									// is logged and its own exception message is shown. Any other
									// error gets the generic server text.
									if (result.get("error") instanceof AccountRequestor.InvalidCredentialsError) {
										message = "Unable to log in with the credentials you provided. Please check the username and password and retry.";
									}
									else if (result.get("error") instanceof AccountRequestor.ServerMessageError) {
										Datum servernotrespondingDatum = new Datum("global", "SERVER_NOT_RESPONDING");
										servernotrespondingDatum.addDatum(new Datum("printstack", result.toString()));
										Logging.logDatum(Logging.InsightType.INSIGHT_512, Logging.ErrorLevel.WARN, servernotrespondingDatum);
										Exception e = (Exception)result.get("error");
										message = e.getMessage();
									}
									else {
										message = "There is a problem with the server, our bad.  Please retry later.";
									}
									displayInfoDialog("OOPS!",message);
									setSubmitButtonsEnabled(true);
								}
							}
    	        });
			}
		});
		
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displaySkipConfirmDialog();
			}
		});
		
		buttonForgot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A recovery request needs an address that passes isValidEmail; otherwise only the
				// dialog is shown and nothing is sent.
				if (!isValidEmail(editEmail.getText().toString())) {
					displayInfoDialog("OOPS!","You need to enter a valid email address so that we can send recovery instructions.");
				}
				else {
					// The button label serves as a progress indicator. The callback restores it
					// after either outcome.
					buttonForgot.setText("Requesting Password...");
		        	SMIL.getInstance().forgotPassword(editEmail.getText().toString(),
		        			new SMILRequestor() {
								public void processResult(Hashtable<String, Object> result) {
									if (result.containsKey("success")) {
										String message = (String)result.get("success");
										displayInfoDialog("",message);
									}
									else if (result.containsKey("error")) {
										Exception e = (Exception)result.get("error");
										displayInfoDialog("OOPS!","There is a problem with the server, our bad.  Please retry later.");
										
										Datum servernotrespondingDatum = new Datum("global", "SERVER_NOT_RESPONDING");
										servernotrespondingDatum.addDatum(new Datum("printstack", result.toString()));
										Logging.logDatum(Logging.InsightType.INSIGHT_512, Logging.ErrorLevel.WARN, servernotrespondingDatum);
									}
									
									buttonForgot.setText("Forgot Your Password?");
								}
		        	});
				}
			}
		});
		
		editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Validation runs only when focus leaves the field, not on every keystroke.
				if (!hasFocus) {
					if (!isValidEmail(editEmail.getText().toString())) {
						textEmailValidation.setText("INVALID EMAIL ADDRESS!");
						emailValid = false;
						setSignInButton();
					}
					else {
						textEmailValidation.setText("");
			            
			        	// In new-account mode the email counts as valid only if the confirm field
			        	// matches and the server does not report the address as taken. For
			        	// example, matching fields give emailValid true at once; if the check then
			        	// answers exists = true, emailValid becomes false and "Email already
			        	// taken" is shown.
			        	if (state==State.NEW_ACCOUNT)
			        	{
			        		emailValid = false;
			        		// Captured once at focus loss and made final for the callback, so
			        		// later edits to the confirm field are not seen when the availability
			        		// answer arrives.
			        		final boolean matches = editEmail.getText().toString().equals(editConfirmEmail.getText().toString());
			        		if (matches)
			        		{
			        			emailValid = true;
			        			setSignInButton();
			        		}
			        		SMIL.getInstance().checkEmail(editEmail.getText().toString(),
			        				new SMILRequestor() {
			        			public void processResult(Hashtable<String,Object> result) {
			        				// Only a "success" answer changes the flags. Any other result
			        				// leaves emailValid as set just above and emailTaken
			        				// unchanged.
			        				if (result.containsKey("success")) {
			        					Boolean exists = (Boolean)result.get("success");
			        					if (exists) {
			        						textEmailValidation.setText("Email already taken");
			        					}
			        						
			        					emailValid = !exists && matches;
			        					emailTaken = exists;
			        					setSignInButton();
			        				}			
			        			}
			        		});	
			        	}
			        	else if (state==State.EXISTING_ACCOUNT)
			        	{
		        			// Sign-in mode has no confirm field and no availability check, so a
		        			// well-formed address is enough.
		        			emailValid = true;
		        			setSignInButton();
			        	}	
					}
				}
			}
		});
		
		editConfirmEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!editConfirmEmail.getText().toString().equals(editEmail.getText().toString())) {
						textEmailValidation.setText("Fields do NOT match!");
						emailValid = false;
					}
					else {
						textEmailValidation.setText("");
						
						if (isValidEmail(editEmail.getText().toString())) {
							// A match with a malformed address leaves emailValid as it was, and an
							// address that the server has as taken stays refused.
							emailValid = !emailTaken;
						}
					}
					setSignInButton();
				}
			}
		});
		
		editPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The rule is at least 6 characters, counted by String.length; the text
					// watcher below uses the same 6.
					if (editPass.getText().toString().length() < 6) {
						textPasswordValidation.setText("Must be at least 6 characters!");
						passwordValid = false;
					}
					else {
						textPasswordValidation.setText("");
						passwordValid = true;
					}
					setSignInButton();
				}
			}
		});
		
		// Updates the sign-in button on every edit from the password length and emailValid alone,
		// without touching passwordValid. Each focus loss then recomputes the button from both
		// flags through setSignInButton.
		editPass.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() >= 6 && emailValid) {
					buttonSignIn.setEnabled(true);
				}
				else {
					buttonSignIn.setEnabled(false);
				}	
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
		
	}
	
	// swallow the back key so the setup screen cannot be left without signing in or skipping
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // True marks the back key as handled. super.onKeyDown is never called, so Activity's own
	    // key handling does not run for any key.
	    return (keyCode == KeyEvent.KEYCODE_BACK);
	}
	
	/**
	 * Enabling sets the sign-in button on without checking the validation flags.
	 */
	private void setSubmitButtonsEnabled(boolean enabled) {
		buttonSkip.setEnabled(enabled);
		buttonSignIn.setEnabled(enabled);
	}
	
	/**
	 * Only new-account mode shows the confirm-email field and the offers layout, and only sign-in
	 * mode shows the forgot-password button.
	 */
	private void setUIState(State state) {
		switch (state) {
		case NEW_ACCOUNT:
			editConfirmEmail.setVisibility(View.VISIBLE);
			textConfirmEmail.setVisibility(View.VISIBLE);
			textStatus.setText("Already have an account?");
			buttonNewExisting.setText("Sign In!");
			layoutSendOffers.setVisibility(View.VISIBLE);
			buttonForgot.setVisibility(View.GONE);
			break;
		case EXISTING_ACCOUNT:
			editConfirmEmail.setVisibility(View.GONE);
			textConfirmEmail.setVisibility(View.GONE);
			textStatus.setText("Need a new account?");
			buttonNewExisting.setText("Create.");
			layoutSendOffers.setVisibility(View.GONE);
			buttonForgot.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		textEmailValidation.setText("");
		textPasswordValidation.setText("");
	}
	
	/**
	 * The single place that combines both validation flags into the button's enabled state.
	 */
	private void setSignInButton() {
		if (emailValid && passwordValid) {
			buttonSignIn.setEnabled(true);
		}
		else {
			buttonSignIn.setEnabled(false);
		}
	}
	
	 private boolean isValidEmail(String email) {
	     String expression = "\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
	     CharSequence inputStr = email;

	     // The pattern is compiled again on every call.
	     Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	     Matcher matcher = pattern.matcher(inputStr);
	     return matcher.matches();
	}	
	 
	 private void displayInfoDialog(String title,String message) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// A null title or message is left unset instead of being passed to the builder.
			if (title!=null)
				dialog.setTitle(title);
			if (message!=null)
				dialog.setMessage(message);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Report Error opens an email chooser with a plain-text ACTION_SEND intent. Its body
			// is the device text built by BuildSupportEmail, which is also written to the debug
			// log.
			dialog.setNeutralButton("Report Error",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                        Intent MailCKESupport= new Intent(Intent.ACTION_SEND);
	                        BuildSupportEmail getPhonedata= new BuildSupportEmail();
	                        String phonedata=getPhonedata.EmailBody();
	                        Log.d("phonedata:",phonedata);
	                        MailCKESupport.setType("text/plain");
	                        MailCKESupport.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@rewards.example"});
	                        MailCKESupport.putExtra(Intent.EXTRA_SUBJECT,"Error Report - Happy Star Rewards");
	                        MailCKESupport.putExtra(Intent.EXTRA_TEXT,phonedata);
	                        startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));
	            }
	        });
			dialog.show();
		}
	 
	 
	 private void displaySkipConfirmDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Without signing in, you can not save your progress or receive premium rewards.");
			dialog.setPositiveButton("Skip", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			    	setSubmitButtonsEnabled(false);
	    	        // Skipping sends a null email and password with existingAccount false. Success
	    	        // finishes with RESULT_OK just as a sign-in does.
	    	        SMIL.getInstance().submitAccount(null,null, false, new SMILRequestor() {
						public void processResult(Hashtable<String, Object> result) {
							if (result.containsKey("success") ) {
								setResult(Activity.RESULT_OK);
								finish();									
								
							}
							else if (result.containsKey("error")) {
								Exception e = (Exception)result.get("error");
								displayInfoDialog("OOPS!","There is a problem with the server, our bad.  Please retry later.");
								setSubmitButtonsEnabled(true);
								
								Datum servernotrespondingDatum = new Datum("global", "SERVER_NOT_RESPONDING");
								servernotrespondingDatum.addDatum(new Datum("printstack", result.toString()));
								Logging.logDatum(Logging.InsightType.INSIGHT_512, Logging.ErrorLevel.WARN, servernotrespondingDatum);
							}
						}
	    	        });
				}
			});
			// Only closes the dialog, leaving the setup form as it was so the user can continue
			// signing in.
			dialog.setNegativeButton("Sign In", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}});
			dialog.setNeutralButton("Report Error",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                        Intent MailCKESupport= new Intent(Intent.ACTION_SEND);
	                        BuildSupportEmail getPhonedata= new BuildSupportEmail();
	                        String phonedata=getPhonedata.EmailBody();
	                        Log.d("phonedata:",phonedata);
	                        MailCKESupport.setType("text/plain");
	                        MailCKESupport.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@rewards.example"});
	                        MailCKESupport.putExtra(Intent.EXTRA_SUBJECT,"Error Report - Happy Star Rewards");
	                        MailCKESupport.putExtra(Intent.EXTRA_TEXT,phonedata);
	                        startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));
	            
	            }
	        });
			dialog.show();
	 }
}
