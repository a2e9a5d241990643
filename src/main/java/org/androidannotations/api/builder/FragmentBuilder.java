package org.androidannotations.api.builder;

import android.os.Bundle;

/**
 * Collects the arguments that build() sets on the new fragment.
 */
public abstract class FragmentBuilder<I extends FragmentBuilder<I, F>, F> {

    protected Bundle args = new Bundle();

    public abstract F build();
}
