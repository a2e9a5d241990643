/*
 * Looks up a view by id, typed to the caller's expected View subtype.
 */
package org.androidannotations.api.view;

import android.view.View;

public interface ViewFinder {
    <T extends View> T internalFindViewById(int id);
}
