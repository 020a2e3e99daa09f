/*
 * Persists a Facebook SDK session's access token and expiry, plus a username, in the private
 * "facebook-session" preferences. save and restore copy the two session values between the session
 * object and that file. clear removes every key, the username included.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

public class FacebookSessionStore {
    private static final String KEY = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String USERNAME = "facebook_username";

    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        // commit writes synchronously, and its success flag is returned.
        return editor.commit();
    }

    /**
     * Missing values are restored as a null token and no expiry. Returns whether the restored
     * session is valid.
     */
    public static boolean restore(Facebook session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        // The expiry becomes 0 when none is stored. Whether the session counts as valid is left to
        // isSessionValid.
        session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // This also removes the username, so getUsername returns "" afterwards.
        editor.clear();
        editor.commit();
    }

    public static boolean storeUsername(String username, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, username);
        return editor.commit();
    }

    public static String getUsername(Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Returns "", never null, when no username was stored.
        String username = savedSession.getString(USERNAME, "");
        return username;
    }
}
