/*
 * Keeps a Twitter access token, its secret and a username in one private SharedPreferences file
 * named by KEY. Token and secret move between a Twitter session object and the file as a pair. The
 * username is stored separately, and clear() wipes the whole file, username included.
 */
package com.belvarix.happystarrewards.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.twitter.android.Twitter;

public class TwitterSessionStore {
    private static final String KEY = "twitter-session";

    private static final String TOKEN = "twitter_access_token";
    private static final String SECRET = "twitter_token_secret";
    private static final String USERNAME = "twitter_username";

    /**
     * Returns commit()'s result, which is true when the values reached storage. The username is
     * not written here.
     */
    public static boolean save (Twitter session, Context context) {
        SharedPreferences.Editor editor =  context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putString(SECRET, session.getTokenSecret());
        
        return editor.commit();
    }

    /**
     * Keys that are missing give null to the session setters. The method returns true whatever was
     * found.
     */
    public static boolean restore (Twitter session, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        session.setTokenSecret(savedSession.getString(SECRET, null));

        return true;
    }

    public static void clear (Context context) {
        SharedPreferences.Editor editor =  context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();

        editor.clear();
        editor.commit();
    }

    public static boolean storeUsername (String username, Context context) {
        SharedPreferences.Editor editor =  context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(USERNAME, username);
        
        return editor.commit();        
    }

    public static String getUsername(Context context) {
        // Returns "" when no username has been stored.
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(USERNAME, "");
    }
}
