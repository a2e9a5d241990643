package org.androidannotations.api.view;

/**
 * Told when the views of a ViewFinder can be looked up, so they can be bound.
 */
public interface OnViewChangedListener {
    void onViewChanged(ViewFinder hasViews);
}
