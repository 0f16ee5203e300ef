/*
 * Stand-in for the Play services result status (stubs/, see README).
 */
package com.google.android.gms.common.api;

public class Status implements Result {

    public static final Status SUCCESS = new Status(0);
    public static final Status FAILED = new Status(8);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        // Only zero succeeds here; the library also accepts negative codes.
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
