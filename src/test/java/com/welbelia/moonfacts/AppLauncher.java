package com.welbelia.moonfacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric hosts MoonFactsApp, the launcher intent starts MainActivity, each activity the app
 * starts in turn is started too, and a picture of every window is saved under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MoonFactsApp app = (MoonFactsApp) RuntimeEnvironment.getApplication();
        Host.bindBilling(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class));
        for (int i = 0; intent != null && i < 5; i++) {
            Activity activity = Host.start(intent);
            System.out.println("started " + activity.getClass().getSimpleName() + ": "
                    + Host.screenshot(activity, i + "-" + activity.getClass().getSimpleName()));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }
}
