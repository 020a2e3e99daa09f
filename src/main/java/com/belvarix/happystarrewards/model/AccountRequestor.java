/*
 * Sends account requests to the server: checking whether an email exists, logging in or creating
 * an account, and asking for a password reset email. Each public method stores the SMILRequestor,
 * builds the URL and parameters, and starts a thread that prepares its own Looper. On that thread
 * it creates a Handler, issues the HttpConnection request and loops until a DID_ERROR or
 * DID_SUCCEED message arrives. The message handler writes into shared fields, posts one of three
 * Runnables to mHandler and quits the looper, which ends the thread. On mHandler's thread, the
 * Runnable turns those fields into a Hashtable keyed "error" or "success" and passes it to
 * requestor.processResult. Because requestor and the result fields are shared, calls on one
 * instance must not overlap.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRequestor {
	/**
	 * Reported when a login or account-creation reply cannot be processed.
	 */
	public class InvalidCredentialsError extends Exception {
	}
	
	/**
	 * Carries error text supplied by the server.
	 */
	public class ServerMessageError extends Exception {
		public ServerMessageError(String message) {
			super(message);
		}
	}
	
	Context ctx;
	SMILRequestor requestor;
	JSONObject jsonResult = null;
	Exception errorResult = null;
	/**
	 * Starts as true and is overwritten only when an email-check reply parses.
	 */
	private Boolean emailExists = true;
	private Object returnObject = null;
	/**
	 * Holds the HTTP status of the last password-reset reply; only HTTP_OK (200) counts as
	 * success.
	 */
	private int recoverPasswordResult = 0;
	
	/**
	 * Bound to the looper of the thread that constructs this object; every result Runnable is
	 * delivered there.
	 */
	final Handler mHandler = new Handler();
	
	//This serves as the return of the checkEmail function.
	final Runnable mrEmailCheckResults = new Runnable() { 
		public void run() {
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			// An error takes precedence; otherwise the success value is the Boolean from the last
			// parsed reply.
			if(errorResult != null) {
				result.put("error", errorResult);
			} else {
				result.put("success", emailExists);
			}
			
			requestor.processResult(result);
		}
	};
	
	//This serves as the return of the submitAccount function.
	final Runnable mrAccountResults = new Runnable() { 
		public void run() {
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			if(errorResult != null) {				
				result.put("error", errorResult);
			} else {
				// If the reply had no "errors", "error" or "user" key, returnObject stays null and
				// an empty Hashtable is reported.
				if(returnObject != null) {
					result.put("success", returnObject);
				}
			}
			
			requestor.processResult(result);
		}
	};
	
	//This serves as the return of the forgotPassword function.
	final Runnable mrRecoverPasswordResults = new Runnable() { 
		public void run() {
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			// Only the status code decides the outcome; errorResult is not consulted.
			if(recoverPasswordResult == HttpURLConnection.HTTP_OK) {
				result.put("success", "Password recovery instructions have been emailed to the address provided.");
			} else {
				result.put("error", new Exception("We were unable to recover your password, please create a new account."));
			}
			
			requestor.processResult(result);
		}
	};
	
	public AccountRequestor(Context context){
		this.ctx = context;
	}
	
	public void checkEmail(String emailAddress, SMILRequestor requestor) {
		this.requestor = requestor;		
		// Clears any error left over from an earlier call, because the Runnable reports an error
		// whenever this field is set.
		errorResult = null;

		String encodedEmail = emailAddress;
		try {
			if(emailAddress != null) {
				encodedEmail = URLEncoder.encode(emailAddress, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) { }

		final String strURL = SMIL.getInstance().getServerSecureUrl()+"users/email_exists?email="+encodedEmail;
		
		Thread t = new Thread() {
			public void run() {
				// Needed so the Handler created below can receive HttpConnection's messages;
				// Looper.loop blocks until one of the cases calls quit.
				Looper.prepare(); 
				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						switch(message.what) {
							case HttpConnection.DID_ERROR: // request failed
								Exception e = (Exception)message.obj;
								errorResult = e;
								mHandler.post(mrEmailCheckResults);
								Looper.myLooper().quit();
								break;
							case HttpConnection.DID_SUCCEED: // request succeeded
								String response = (String)message.obj;
								
								try {
									JSONObject jsonResult = new JSONObject(response);
									// optBoolean returns false when "exists" is missing or is not
									// a boolean.
									emailExists = jsonResult.optBoolean("exists");
								} catch (Exception ex) {
									errorResult = ex;
								}
								mHandler.post(mrEmailCheckResults);
								Looper.myLooper().quit();
								break;
						}
					}
				};
	
				HttpConnection connection = new HttpConnection(handler);
				connection.get(strURL);
				Looper.loop();
			}
		};
		t.start();	
	}
	
	public void submitAccount(String emailAddress, String password, boolean existingAccount, SMILRequestor requestor) {
		this.requestor = requestor;	
		errorResult = null;
		returnObject = null;
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		StringBuilder url = new StringBuilder();
		url.append(SMIL.getInstance().getServerSecureUrl());
		url.append("users");
		
		// An existing account logs in with plain email and password keys; a new account is created
		// with user[...] keys, or with anonymous=true when no email is given.
		if(existingAccount) {
			url.append("/login");
			nameValuePairs.add(new BasicNameValuePair("email", emailAddress));
			nameValuePairs.add(new BasicNameValuePair("password", password));
		} else {
			if(emailAddress == null) {
				nameValuePairs.add(new BasicNameValuePair("anonymous", "true"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("user[email]", emailAddress));
				nameValuePairs.add(new BasicNameValuePair("user[password]", password));
			}
		}
		
		
		nameValuePairs.add(new BasicNameValuePair("device_id", SMIL.getInstance().getDeviceId()));

		final String strURL = url.toString();
		
		Thread t = new Thread() {
			public void run() {
				Looper.prepare(); 
				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						switch(message.what) {
							case HttpConnection.DID_ERROR: // request failed
								Exception e = (Exception)message.obj;
								errorResult = e;
								mHandler.post(mrEmailCheckResults);
								Looper.myLooper().quit();
								break;
							case HttpConnection.DID_SUCCEED: // request succeeded
								String response = (String)message.obj;
								
								try {
									JSONObject jsonResult = new JSONObject(response);
									// The keys are checked in order. An "errors" array is joined
									// with a newline after each entry (["a","b"] gives "a\nb\n").
									// Next comes a single "error". Last, "user" is parsed into a
									// Profile that becomes the SMIL profile and user id.
									if(jsonResult.has("errors")) {
										JSONArray jsonErrors = jsonResult.optJSONArray("errors");
										StringBuilder sbErrors = new StringBuilder();
										for(int i=0;i<jsonErrors.length();i++) {
											sbErrors.append(jsonErrors.opt(i));
											sbErrors.append("\n");
										}
										errorResult = new ServerMessageError(sbErrors.toString());
									} else if(jsonResult.has("error")) {
										String error = jsonResult.optString("error","An error occured. Please retry or contact support@app-support.example for assistance.");
										errorResult = new ServerMessageError(error);
									} else if(jsonResult.has("user")) {
										Profile profile = new Profile();
										ProfileRequestor.parseJSONintoProfile(jsonResult, profile);
										String strId = String.valueOf(profile.id);
										SMIL.getInstance().profile = profile;
										SMIL.getInstance().setUserId(strId);
										returnObject = profile;
									}
								} catch (Exception ex) {
									// Any exception here, including a failed JSON parse, is
									// replaced by InvalidCredentialsError and the original is
									// discarded.
									errorResult = new InvalidCredentialsError();
								}
								mHandler.post(mrAccountResults);
								Looper.myLooper().quit();
								break;
						}
					}
				};
	
				HttpConnection connection = new HttpConnection(handler);
				connection.post(strURL, nameValuePairs);
				Looper.loop();
			}
		};
		t.start();	
	}
	
	public void forgotPassword(String emailAddress, SMILRequestor requestor) {
		this.requestor = requestor;	
		errorResult = null;
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String serverSecureUrl = SMIL.getInstance().getServerSecureUrl();

		nameValuePairs.add(new BasicNameValuePair("email", emailAddress));

		final String strURL = serverSecureUrl+"users/send_reset_password_email";
		
		Thread t = new Thread() {
			public void run() {
				Looper.prepare(); 
				Handler handler = new Handler() {
					public void handleMessage(Message message) {
						switch(message.what) {
							case HttpConnection.DID_ERROR: // request failed
								// Both cases take arg1 as the HTTP status that
								// mrRecoverPasswordResults checks.
								recoverPasswordResult = message.arg1;
								Exception e = (Exception)message.obj;
								errorResult = e;
								mHandler.post(mrRecoverPasswordResults);
								Looper.myLooper().quit();
								break;
							case HttpConnection.DID_SUCCEED: // request succeeded
								recoverPasswordResult = message.arg1;
								mHandler.post(mrRecoverPasswordResults);
								Looper.myLooper().quit();
								break;
						}
					}
				};
	
				HttpConnection connection = new HttpConnection(handler);
				connection.post(strURL, nameValuePairs);
				Looper.loop();
			}
		};
		t.start();	
	}
}
