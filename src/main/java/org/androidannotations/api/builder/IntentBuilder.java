package org.androidannotations.api.builder;

import android.content.Context;
import android.content.Intent;

/**
 * Holds the context and the intent that a generated builder fills and starts.
 */
public abstract class IntentBuilder<I extends IntentBuilder<I>> {

    protected final Context context;
    protected final Intent intent;

    public IntentBuilder(Context context, Class<?> clazz) {
        this(context, new Intent(context, clazz));
    }

    public IntentBuilder(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }
}
