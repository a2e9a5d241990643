package org.androidannotations.api.builder;

import android.os.Bundle;

/**
 * A builder that takes the options bundle passed on when the activity is started.
 */
public interface OptionsIntentBuilder {
    OptionsIntentBuilder withOptions(Bundle options);
}
