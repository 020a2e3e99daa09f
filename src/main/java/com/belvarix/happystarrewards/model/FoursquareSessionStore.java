/*
 * Persists a Foursquare session's access token and token secret, plus a username, in a single
 * private SharedPreferences file named by KEY. save and restore move the token pair between the
 * session and that file. storeUsername and getUsername handle the username separately, and clear
 * wipes every key in the file, the username included.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.foursquare.android.Foursquare;

public class FoursquareSessionStore {
    private static final String KEY = "foursquare-session";
    private static final String TOKEN = "foursquare_access_token";
    private static final String SECRET = "foursquare_token_secret";
    private static final String USERNAME = "foursquare_username";

    public static boolean save(Foursquare session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putString(SECRET, session.getTokenSecret());
        // commit writes synchronously and returns whether the write succeeded; save does not store
        // the username.
        return editor.commit();
    }

    /**
     * Keys that were never saved become null on the session. The method returns true whether or
     * not anything was stored.
     */
    public static boolean restore(Foursquare session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        session.setTokenSecret(savedSession.getString(SECRET, null));
        return true;
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        // Clears the whole preferences file, so after this getUsername returns "".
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
        // Returns "" when no username has been stored.
        return savedSession.getString(USERNAME, "");
    }
}
