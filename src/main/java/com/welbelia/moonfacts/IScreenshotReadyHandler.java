/*
 * Callback that receives the name of a finished screenshot.
 */
package com.welbelia.moonfacts;

public interface IScreenshotReadyHandler {

    public void screenshotAvailable(String name);

}
