// Stand-in for Google Play services' sign-in (not on Maven Central): the exception its token calls throw.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
