/*
 * Points the eclipse database helper at its bundled asset, its local file name, its version
 * preference key and version 2.
 */
package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;

class LunarEclipseDatabase extends EclipseDatabase {

    /**
     * Constructor
     *
     * @param context
     */
    LunarEclipseDatabase(Context context) {
        super(context, "moonElementsDB.sqlite", "moonElements.db", "INST_DB_VERSION", 2);
    }
}
