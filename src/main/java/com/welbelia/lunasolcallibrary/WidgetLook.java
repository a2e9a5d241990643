package com.welbelia.lunasolcallibrary;

/**
 * How the home-screen widgets look: background, text colour and transparency. A background's
 * value is also its position in the app's backgrounds array, and the text colours follow the
 * order of the colors array.
 */
public class WidgetLook {

    public enum BackgroundColor {
        BG_COLOR_UNDEF(-1, 0, 0),
        BG_COLOR_DARK_BLUE(0, 0x0D1B3E, R.drawable.dark_blue_background),
        BG_COLOR_BLACK(1, 0x000000, R.drawable.black_background),
        BG_COLOR_DARK_GRAY(2, 0x404040, R.drawable.dark_gray_background),
        BG_COLOR_TRANSPARENT(3, 0x000000, 0);

        private final int mValue;
        private final int mRgb;
        private final int mResourceId;

        BackgroundColor(int value, int rgb, int resourceId) {
            mValue = value;
            mRgb = rgb;
            mResourceId = resourceId;
        }

        public int getValue() {
            return mValue;
        }

        public static BackgroundColor get(int value) {
            for (BackgroundColor c : values()) {
                if (c.mValue == value) {
                    return c;
                }
            }
            return BG_COLOR_UNDEF;
        }
    }

    // white, black, yellow, light gray, light blue
    private static final int[] TEXT_COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFFFFF00, 0xFFC0C0C0, 0xFF80C0FF};

    private BackgroundColor mBackgroundColor;
    private int mTextColor;
    private int mTransparencyLevel;
    private boolean mTransparentBackground;

    public WidgetLook(BackgroundColor backgroundColor, int textColor, int transparencyLevel, boolean transparentBackground) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mTransparencyLevel = transparencyLevel;
        mTransparentBackground = transparentBackground;
    }

    public int getTextColorId() { return mTextColor; }
    public void setTextColorId(int color) { mTextColor = color; }
    public int getBackgroundColorIdx() { return mBackgroundColor.getValue(); }
    public BackgroundColor getBackgroundColor() { return mBackgroundColor; }
    public void setBackgroundColor(BackgroundColor backgroundColor) { mBackgroundColor = backgroundColor; }
    public boolean hasTransparentBackground() { return mTransparentBackground; }
    public void setTransparentBackgroundFlag(boolean transparent) { mTransparentBackground = transparent; }
    public int getTransparencyLevel() { return mTransparencyLevel; }
    public void setTransparencyLevel(int level) { mTransparencyLevel = level; }

    /**
     * ARGB value of the background, the transparency level (0..255, 255 opaque) as alpha.
     */
    public int getBackgroundColorValue() {
        if (mBackgroundColor == BackgroundColor.BG_COLOR_TRANSPARENT) {
            return 0;
        }
        return (mTransparencyLevel << 24) | mBackgroundColor.mRgb;
    }

    public static BackgroundColor idx2backgroundColor(int idx) {
        return BackgroundColor.get(idx);
    }

    public static int colorIdx2colorEnum(int idx) {
        return idx >= 0 && idx < TEXT_COLORS.length ? TEXT_COLORS[idx] : TEXT_COLORS[0];
    }

    /**
     * Position of color in the colors array; an unknown colour gives 0 (white).
     */
    public static int colorEnum2colorIdx(int color) {
        for (int i = 0; i < TEXT_COLORS.length; i++) {
            if (TEXT_COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps the background drawable that older versions stored to its colour; unknown ids give
     * dark blue.
     */
    public static BackgroundColor backgroundResourceId2BackgroundColor(int resourceId) {
        for (BackgroundColor c : BackgroundColor.values()) {
            if (c.mResourceId != 0 && c.mResourceId == resourceId) {
                return c;
            }
        }
        return BackgroundColor.BG_COLOR_DARK_BLUE;
    }
}
