package com.belvarix.happystarrewards.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarix.happystarrewards.R;

/**
 * Title, message and up to two buttons in the app's own dialog style. The dialog is assembled by
 * Builder.show(); the constructor only picks the theme.
 */
public class AwesomeDialog extends Dialog
{
	public AwesomeDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		/**
		 * Centered unless setGravity is called.
		 */
		private int gravity = Gravity.CENTER;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Where the dialog box sits on the screen (Gravity constants).
		 */
		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = listener;
			return this;
		}

		/**
		 * Builds and displays a new dialog. A button that was given no text is hidden; a tap on a
		 * button only calls its listener, which closes the dialog itself.
		 */
		public void show() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new dialog on each call, so one Builder can show it more than once.
			final AwesomeDialog dialog = new AwesomeDialog(context, R.style.Dialog);

			// Inflated without a parent, so the layout's own size is dropped. The MATCH_PARENT
			// params below make it fill the dialog window, and gravity then places the content
			// inside it.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.awesome_dialog, null);
			layout.setGravity(gravity);

			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);

			// Each button reports its own DialogInterface constant, so one listener can serve
			// both.
			setUpButton((Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonListener, dialog, DialogInterface.BUTTON_POSITIVE);
			setUpButton((Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonListener, dialog, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.show();
		}

		private void setUpButton(Button button, String text, final DialogInterface.OnClickListener listener,
				final AwesomeDialog dialog, final int which) {
			// Only null hides the button; an empty string shows a blank one.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// The listener gets this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, the same
			// arguments an AlertDialog passes.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
