/*
 * Base for fluent builders that launch activities: subclasses implement startForResult, and
 * withOptions stores a bundle in lastOptions for their launch code.
 */
package org.androidannotations.api.builder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class ActivityIntentBuilder<I extends ActivityIntentBuilder<I>> extends IntentBuilder<I> implements OptionsIntentBuilder {

    protected Bundle lastOptions;

    public ActivityIntentBuilder(Context context, Intent intent) {
        super(context, intent);
    }

    public ActivityIntentBuilder(Context context, Class<?> activityClazz) {
        super(context, activityClazz);
    }

    public abstract ActivityStarter startForResult(int requestCode);

    /**
     * Passes request code -1 so the launch asks for no result, then wraps the same context.
     */
    public final ActivityStarter start() {
        startForResult(-1);
        return new ActivityStarter(context);
    }

    @Override
    public OptionsIntentBuilder withOptions(Bundle lastOptions) {
        this.lastOptions = lastOptions;
        return this;
    }
}
