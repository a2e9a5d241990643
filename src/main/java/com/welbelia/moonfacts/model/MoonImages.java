package com.welbelia.moonfacts.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welbelia.moonfacts.R;

/**
 * Moon phase images: one drawable per day of moon age, drawn as seen from the northern
 * hemisphere (waxing moon lit on the right); the southern view is the same image turned by 180°.
 */
public class MoonImages {

    public enum ImageSize {
        MEDIUM(32f);

        private final float mDp;

        ImageSize(float dp) {
            mDp = dp;
        }
    }

    /** Index 0 is the new moon, index i the moon i days later. */
    private static final int[] PHASE_IMAGES = {
            R.drawable.moon_phase_00, R.drawable.moon_phase_01, R.drawable.moon_phase_02,
            R.drawable.moon_phase_03, R.drawable.moon_phase_04, R.drawable.moon_phase_05,
            R.drawable.moon_phase_06, R.drawable.moon_phase_07, R.drawable.moon_phase_08,
            R.drawable.moon_phase_09, R.drawable.moon_phase_10, R.drawable.moon_phase_11,
            R.drawable.moon_phase_12, R.drawable.moon_phase_13, R.drawable.moon_phase_14,
            R.drawable.moon_phase_15, R.drawable.moon_phase_16, R.drawable.moon_phase_17,
            R.drawable.moon_phase_18, R.drawable.moon_phase_19, R.drawable.moon_phase_20,
            R.drawable.moon_phase_21, R.drawable.moon_phase_22, R.drawable.moon_phase_23,
            R.drawable.moon_phase_24, R.drawable.moon_phase_25, R.drawable.moon_phase_26,
            R.drawable.moon_phase_27, R.drawable.moon_phase_28, R.drawable.moon_phase_29
    };

    /** Size in dp. */
    public static float imageSizeToFloat(ImageSize size) {
        return size.mDp;
    }

    /** Image for the moon age in days, rounded to the nearest day; 29.5 days and more is new moon again. */
    static int moonAge2ResId(double moonAge) {
        return PHASE_IMAGES[(int) Math.round(moonAge) % PHASE_IMAGES.length];
    }

    /** The northern view of the phase for the moon age in days. */
    public static Bitmap moonAge2Bitmap(Resources res, double moonAge) {
        return BitmapFactory.decodeResource(res, moonAge2ResId(moonAge));
    }

    public static void setMoonPhaseImage(Context ctx, ImageView view, double moonAge, boolean northernHemisphere) {
        view.setImageResource(moonAge2ResId(moonAge));
        view.setRotation(northernHemisphere ? 0f : 180f);
    }
}
