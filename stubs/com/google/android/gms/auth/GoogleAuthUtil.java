/* Stand-in for Google Play services' sign-in (GoogleAuthUtil): only the members the Drive client calls. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/** Hands over a token for a Google account on the device; no account of that name, no token. */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName)) return "stand-in:" + accountName;
        throw new GoogleAuthException("no account " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
    }
}
