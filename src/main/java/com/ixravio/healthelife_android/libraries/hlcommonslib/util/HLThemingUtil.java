package com.ixravio.healthelife_android.libraries.hlcommonslib.util;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;

/**
 * The selected site's branded colours, read from the colour strings stored with the site ("" = the
 * site sets none, so the app's own colour is used), and the readable text colour on each.
 */
public final class HLThemingUtil {

    private HLThemingUtil() {}

    public static int getBrandedPrimaryColor(Context context) {
        return brandedColor(context, HLSharePreference.getBrandedPrimaryColor(context), R.color.hl_default_primary);
    }

    public static int getBrandedPrimaryContrastingColor(Context context) {
        return getContrastingColor(getBrandedPrimaryColor(context));
    }

    public static int getBrandedSecondaryColor(Context context) {
        return brandedColor(context, HLSharePreference.getBrandedSecondaryColor(context), R.color.hl_default_secondary);
    }

    public static int getBrandedSecondaryContrastingColor(Context context) {
        return getContrastingColor(getBrandedSecondaryColor(context));
    }

    public static int getBrandedAccentColor(Context context) {
        return brandedColor(context, HLSharePreference.getBrandedAccentColor(context), R.color.hl_default_accent);
    }

    public static int getBrandedAccentContrastingColor(Context context) {
        return getContrastingColor(getBrandedAccentColor(context));
    }

    public static int getBrandedQuickStartColor(Context context) {
        return brandedColor(context, HLSharePreference.getBrandedQuickStartColor(context), R.color.hl_default_quick_start);
    }

    public static int getBrandedQuickStartContrastingColor(Context context) {
        return getContrastingColor(getBrandedQuickStartColor(context));
    }

    /** A dark primary colour takes the dark action bar theme, whose title and icons are light. */
    public static boolean shouldUseDarkActionBarTheme(Context context) {
        return getBrandedPrimaryContrastingColor(context) == Color.WHITE;
    }

    /** White or black, whichever contrasts more with the given colour. */
    static int getContrastingColor(int color) {
        // Alpha is forced to 255 because calculateContrast needs an opaque background and throws
        // otherwise, so #80FF0000 counts as #FF0000.
        int opaque = ColorUtils.setAlphaComponent(color, 255);
        // Ties go to white. Example: pure red #FF0000 gives about 4.0 against white and 5.25
        // against black, so black is chosen.
        return ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)
                ? Color.WHITE : Color.BLACK;
    }

    private static int brandedColor(Context context, String stored, int fallbackColorRes) {
        // Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name and throws
        // IllegalArgumentException otherwise.
        return stored.isEmpty() ? ContextCompat.getColor(context, fallbackColorRes) : Color.parseColor(stored);
    }
}
