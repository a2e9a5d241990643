/*
 * Checks MoonImages. setMoonPhaseImage picks a phase drawable from the moon's age in days and
 * turns the view 0 or 180 degrees by a boolean flag. moonAge2Bitmap renders a bitmap for an age.
 */
package com.welbelia.moonfacts.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import com.welbelia.moonfacts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phase images: the age picks the day's image, wrapping to new moon; the south sees it turned round. */
@RunWith(RobolectricTestRunner.class)
public class MoonImagesTest {

    private static int shown(ImageView view) {
        // Robolectric records the resource id a drawable was created from, which identifies the
        // image shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ageSelectsImageAndSouthTurnsIt() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);

        // An age of 14.6 days gives moon_phase_15, and the true flag leaves the view unrotated.
        MoonImages.setMoonPhaseImage(context, view, 14.6, true);
        assertEquals(R.drawable.moon_phase_15, shown(view));
        assertEquals(0f, view.getRotation(), 0f);

        // An age of 29.5 days wraps to moon_phase_00, and the false flag turns the view 180
        // degrees.
        MoonImages.setMoonPhaseImage(context, view, 29.5, false);
        assertEquals(R.drawable.moon_phase_00, shown(view));
        assertEquals(180f, view.getRotation(), 0f);

        // The bitmap drawn for 7.4 days is 64 pixels wide.
        assertEquals(64, MoonImages.moonAge2Bitmap(context.getResources(), 7.4).getWidth());
    }
}
