/*
 * Shows a themed dialog where the user types a Facebook comment on a post or a tweet, and sends it
 * through SMIL. The Builder holds the activity, the CommentType, the post id, an optional
 * prefilled message and one shared "Sending..." progress spinner. show() inflates the layout and
 * uses the type to pick the title, icon and user label, filling the label from an SMIL profile
 * lookup. Share shows the spinner and calls the matching SMIL send method; its callback closes the
 * spinner, then closes the dialog on "success" or opens an error alert on "error".
 * SocialCommentDialog itself only forwards context and theme to Dialog.
 */
package com.belvarix.happystarrewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarix.happystarrewards.BuildSupportEmail;
import com.belvarix.happystarrewards.R;
import com.belvarix.happystarrewards.model.Profile;
import com.belvarix.happystarrewards.model.SMIL;
import com.belvarix.happystarrewards.model.SMILRequestor;

import java.util.Hashtable;

public class SocialCommentDialog extends Dialog
{
	  public static class Builder {
			Activity context;
			CommentType type;
			String postId;
			/**
			 * Built once per Builder, so every dialog shown by the same Builder shares this
			 * spinner; it is shown on Share and dismissed only inside the send callbacks.
			 */
			ProgressDialog mSpinner;
			
			public Builder(Activity context, CommentType type, String post_id) {
				this.context = context;
				this.type = type;
				this.postId = post_id;
				mSpinner  = new ProgressDialog(context);

				// Removes the spinner's title bar; window features must be requested before the
				// dialog is first shown, which is why this happens here in the constructor.
				mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mSpinner.setMessage("Sending...");
			}
		  
			/**
			 * No setter is shown, so the inflated layout always gets TOP gravity.
			 */
			private int gravity = Gravity.TOP;

			/**
			 * Stays null unless a setMessage overload is called before show(); null leaves the
			 * text box with whatever the layout defines.
			 */
			private String message;
			private Button btnShare;
			private Button btnCancel;
		
			public Builder setMessage(String message) {
			    this.message = message;
			    return this;
			}

			public Builder setMessage(int message) {
			    this.message = (String) context.getText(message);
			    return this;
			}
		
		   	/**
		   	 * Each call builds a new dialog and rebinds btnShare and btnCancel, so those fields
		   	 * only ever point at the buttons of the latest dialog.
		   	 */
		   	public void show() {
		   		
		   	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		       	final SocialCommentDialog dialog = new SocialCommentDialog(context, R.style.Dialog);

		       	dialog.setOwnerActivity(context);

		   	    // Inflated with a null root, so the XML root's layout params are dropped; the next
		   	    // setContentView supplies MATCH_PARENT params instead.
		   	    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.extras_social_comment, null);
		   	    layout.setGravity(gravity);

		   	    dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		   	    
		   	    final EditText text = (EditText) layout.findViewById(R.id.social_comment_text);

		   	    TextView title = (TextView) layout.findViewById(R.id.social_comment_title);

		   	    // Any type other than FACEBOOK falls to the Twitter title, and the same split is
		   	    // used for the icon and the user label.
		   	    if (type == CommentType.FACEBOOK) {
		   	    	title.setText("ADD COMMENT");
		   	    } else {
		   	    	title.setText("ADD TWEET");
		   	    }
		   	    
		   	    final TextView user = (TextView) layout.findViewById(R.id.social_comment_user);
		   	    // Cleared first; if the profile lookup never reports "success", the label stays
		   	    // empty.
		   	    user.setText("");
		   	    
		   	    SMIL.getInstance().getUserProfile(new SMILRequestor() {
		   	    	public void processResult(Hashtable<String, Object> result) {
		   	    		if (result.get("success") != null) {
	   					    Profile profile = (Profile) result.get("success");
	   					    if (type == CommentType.FACEBOOK) {
		   					    user.setText(profile.facebookUsername);
	   					    } else {
		   					    // The Twitter label is built from the profile's preferredBrand
		   					    // with an "@" prefix; for example, a preferredBrand of "Star"
		   					    // shows "@Star".
		   					    user.setText("@"+profile.preferredBrand);
	   					    }
		   	    		}
		   	    	}
		   	    });
		   	    
		   	    ImageView image = (ImageView) layout.findViewById(R.id.social_comment_icon);
		   	    if (type == CommentType.FACEBOOK) {
			   	    image.setImageResource(R.drawable.facebook_icon);
		   	    } else {
		   	    	image.setImageResource(R.drawable.twitter_icon);
		   	    }

	   	    	btnShare = (Button) layout.findViewById(R.id.btn_social_comment_share);
		   	    btnShare.setOnClickListener(new android.view.View.OnClickListener() {

			    	@Override
					public void onClick(View v) {
				    	String comment = text.getText().toString();
				    	// Only the exact empty string stops the send, before the spinner appears.
				    	// Whitespace such as "  " is not equal to "" and is still sent.
				    	if (comment.equalsIgnoreCase(""))
				    		return;
				    	
				    	// Shown before the request starts; a result carrying neither "success" nor
				    	// "error" leaves it on screen.
				    	mSpinner.show();
				    		
				    	if (type == CommentType.FACEBOOK) {
				    	
					    	SMIL.getInstance().facebookCommentOnPost(context, postId, comment, new SMILRequestor() {
				   	    		public void processResult(Hashtable<String, Object> result) {
				   	    			if (result.get("success") != null) {
			   	    					mSpinner.dismiss();
			   	    					// The dialog closes only on success, so after an error the
			   	    					// typed text is still there to retry.
			   	    					dialog.dismiss();
				   	    			} else if (result.get("error") != null) {
				   	    				mSpinner.dismiss();
				   	    				showErrorDialog();
				   	    			}
				   	    		}
					    	});
				    	} else if (type == CommentType.TWITTER) {
					    	// Text goes first and postId second; SocialMediaTest passes null in
					    	// this position for a standalone tweet.
					    	SMIL.getInstance().twitterPostTweet(comment, postId, new SMILRequestor() {
				   	    		public void processResult(Hashtable<String, Object> result) {
				   	    			if (result.get("success") != null) {
			   	    					mSpinner.dismiss();
			   	    					dialog.dismiss();
				   	    			} else if (result.get("error") != null) {
				   	    				mSpinner.dismiss();
				   	    				showErrorDialog();
				   	    			}
				   	    		}
					    	});
				    	}
			       	}
		   	    });
		   	    
		   	    btnCancel = (Button) layout.findViewById(R.id.btn_social_comment_cancel);
		   	    btnCancel.setOnClickListener(new android.view.View.OnClickListener() {

			    	@Override
					public void onClick(View v) {
			    		
			       		 dialog.dismiss();
			       	}
		   	    });
				
		   	    if (message != null)
		   	    {
		   	    	text.setText(message);
		   	    }
		   	    dialog.setContentView(layout);
		   	    dialog.show();
		   	}
		   	
		   	/**
		   	 * Builds a fresh alert for each failure, shown over the comment dialog, which stays
		   	 * open. OK just closes the alert. Report Error opens an email chooser.
		   	 */
		   	final void showErrorDialog() {
		   		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		   		dialog.setTitle("OOPS!");
		   		dialog.setMessage("There was a problem sending your comment.  Please retry, or check the FAQ's in Extras.");
		   		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   			public void onClick(DialogInterface dialog, int which) {
		   				dialog.dismiss();
		   			}
		   		});
			    
		   		dialog.setNeutralButton("Report Error", new DialogInterface.OnClickListener () {
		   			public void onClick(DialogInterface dialog, int id) {

		   				Intent MailCKESupport = new Intent(Intent.ACTION_SEND);

						BuildSupportEmail getPhonedata = new BuildSupportEmail();
						// The body comes from BuildSupportEmail and is also written to logcat
						// under the tag "phonedata:".
						String phonedata = getPhonedata.EmailBody();
						Log.d("phonedata:", phonedata);
						
			    		MailCKESupport.setType("text/plain"); 
			    		MailCKESupport.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			    		MailCKESupport.putExtra(Intent.EXTRA_SUBJECT, "Error Report - Happy Star Rewards"); 
			    		MailCKESupport.putExtra(Intent.EXTRA_TEXT, phonedata);
			    		// The chooser lets the user pick which installed app sends the plain-text
			    		// report; the alert's context is the Builder's activity.
			    		context.startActivity(Intent.createChooser(MailCKESupport, "Send Email with :"));

		   			}
		   		});
		   		dialog.show();

		   	}
	  }
	  
	  public static enum CommentType {
		  FACEBOOK,
		  TWITTER
	  }
	

	
	  public SocialCommentDialog(Context context, int theme) {
	    super(context, theme);
	  }

	  public SocialCommentDialog(Context context) {
	    super(context);
	  }
}
