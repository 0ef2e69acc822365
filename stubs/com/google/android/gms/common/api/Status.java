/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play Services: a status code,
 * where 0 and below mean success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
