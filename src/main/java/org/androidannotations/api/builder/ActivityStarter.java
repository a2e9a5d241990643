package org.androidannotations.api.builder;

import android.content.Context;

/**
 * Returned once an activity has been started, for the context that started it.
 */
public class ActivityStarter {

    public ActivityStarter(Context context) {
    }
}
