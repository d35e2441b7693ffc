package ru.fenledor.record.helper;

import android.app.Activity;

import ru.fenledor.record.R;

/**
 * Keeps the chosen theme and applies it to each activity as it is created: 0 is the dark theme,
 * 1 the light one.
 */
public class ThemeUtil {
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    private static int sTheme = THEME_DARK;

    public static void setTheme(int theme) {
        sTheme = theme;
    }

    public static void onActivityCreateSetTheme(Activity activity) {
        switch (sTheme) {
            case THEME_LIGHT:
                activity.setTheme(R.style.AppTheme_Light);
                break;
            default:
                activity.setTheme(R.style.AppTheme);
                break;
        }
    }
}
