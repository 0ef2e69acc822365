/*
 * Holds two boolean flags, a Bundle and a View for subclasses to use. The flag accessors are
 * final, while the View-taking methods and e() do nothing here, so subclasses supply any behavior.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.axx;

@axx
public class f {
    protected boolean a;
    protected boolean b;
    protected View d;
    /**
     * Made per instance, and c() returns this same Bundle, so callers that change it change this
     * object's state.
     */
    protected Bundle c = new Bundle();

    public void a(View view) {
    }

    public final void a(boolean value) {
        this.a = value;
    }

    public final boolean a() {
        return this.a;
    }

    public void b(View view) {
    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final boolean b() {
        return this.b;
    }

    public final Bundle c() {
        return this.c;
    }

    public void c(View view) {
    }

    public View d() {
        return this.d;
    }

    public void e() {
    }
}
