/*
 * Reports whether the app currently runs as its pro version.
 */
package com.welbelia.privacymanager;

public interface IProVersionState {
    boolean isProVersion();
}
