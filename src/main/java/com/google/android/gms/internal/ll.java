package com.google.android.gms.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;

@axx
public final class ll extends MutableContextWrapper {
    private Activity a;
    private Context b;
    private Context c;

    public ll(Context context) {
        super(context);
        // Sets the fields a, b and c, which super(context) alone would leave unset.
        setBaseContext(context);
    }

    public final Activity a() {
        return this.a;
    }

    public final Context b() {
        return this.c;
    }

    @Override
    public final Object getSystemService(String name) {
        // Services come from the context as given, so an Activity's own services win over the
        // application's.
        return this.c.getSystemService(name);
    }

    @Override
    public final void setBaseContext(Context base) {
        Activity ctx = null;
        this.b = base.getApplicationContext();
        if (base instanceof Activity) {
            ctx = (Activity) base;
        }
        // a is null unless the base is an Activity.
        this.a = ctx;
        this.c = base;
        // The wrapper itself holds only the application context.
        super.setBaseContext(this.b);
    }

    @Override
    public final void startActivity(Intent intent) {
        if (this.a != null) {
            this.a.startActivity(intent);
            return;
        }
        // starting from the application context needs a new task
        intent.setFlags(268435456);
        this.b.startActivity(intent);
    }
}
