/*
 * Wraps a context so that its base is always the application context of the context it is given.
 * It also keeps that given context and, if it is an Activity, the activity. System services come
 * from the given context, and starting an activity goes through the activity when there is one.
 */
package com.google.android.gms.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;

@axx
public final class ll extends MutableContextWrapper {
    private Activity activity;
    private Context applicationContext;
    private Context context;

    public ll(Context context) {
        super(context);
        // Sets the fields, which super(context) alone would leave unset.
        setBaseContext(context);
    }

    public final Activity a() {
        return this.activity;
    }

    public final Context b() {
        return this.context;
    }

    @Override
    public final Object getSystemService(String name) {
        // Looks services up on the context that was passed in, not on the application context that
        // is the wrapper's base.
        return this.context.getSystemService(name);
    }

    @Override
    public final void setBaseContext(Context base) {
        this.applicationContext = base.getApplicationContext();
        // activity is null unless the base is an Activity.
        this.activity = base instanceof Activity ? (Activity) base : null;
        this.context = base;
        // The base is the application context, so inherited calls that are not overridden here
        // resolve against the application.
        super.setBaseContext(this.applicationContext);
    }

    @Override
    public final void startActivity(Intent intent) {
        if (this.activity != null) {
            this.activity.startActivity(intent);
            return;
        }
        // starting from the application context needs a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.applicationContext.startActivity(intent);
    }
}
