/*
 * Stand-in for com.google.android.gms.common.api.Scope of Google Play Services: the URI of an
 * OAuth scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
