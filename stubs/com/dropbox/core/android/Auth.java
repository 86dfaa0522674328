/* Stand-in for the Dropbox SDK's Android sign-in (it takes the place of the SDK's own class): it hands over a token. */
package com.dropbox.core.android;

import android.content.Context;

/** Signing in gives a token for the app key at once; before that there is none. */
public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "stand-in:" + appKey;
    }

    public static String getOAuth2Token() {
        return token;
    }

    public static String getUid() {
        return token == null ? null : "stand-in";
    }
}
