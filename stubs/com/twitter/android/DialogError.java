// Stand-in for the Twitter client library's DialogError: a failure of the sign-in dialog.
package com.twitter.android;

public class DialogError extends Throwable {
}
