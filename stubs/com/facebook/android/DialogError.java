// Stand-in for the old Facebook Android SDK's DialogError: a failure of the sign-in dialog.
package com.facebook.android;

/**
 * Unlike the SDK's, this carries no error code or failing URL.
 */
public class DialogError extends Throwable {
}
