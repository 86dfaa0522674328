/* Stand-in for Google Play services' GooglePlayServicesAvailabilityException, which the Drive client names. */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message, null);
    }

    public int getConnectionStatusCode() {
        return 0;
    }
}
