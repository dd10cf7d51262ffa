package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ApiException (see GoogleSignIn).
 */
public class ApiException extends Exception {
    public ApiException(int statusCode) {
        // The status code is kept only in the message; the real exception offers getStatusCode.
        super("Status " + statusCode);
    }
}
