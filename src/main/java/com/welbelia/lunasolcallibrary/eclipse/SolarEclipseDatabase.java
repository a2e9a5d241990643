/*
 * Opens the solar elements database through EclipseDatabase, passing its file names, version key
 * and version 2.
 */
package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;

/** Solar eclipse database. */
class SolarEclipseDatabase extends EclipseDatabase {

  SolarEclipseDatabase(final Context context) {
    super(context, "sunElementsDB.sqlite", "sunElements.db", "INST_DB_VERSION", 2);
  }
}
