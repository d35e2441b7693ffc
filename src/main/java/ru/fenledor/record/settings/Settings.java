/*
 * Reads user preferences from the app's default SharedPreferences through static getters. Each
 * getter fetches the application context from App on every call and caches nothing, so a changed
 * preference takes effect on the next call.
 */
package ru.fenledor.record.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import ru.fenledor.record.App;

public class Settings {
    public static final String SP_LOAD_COVER = "loading_covers";
    private static final String SP_SHOW_COVER = "show_cover";
    public static final String SP_CLOSE_PLAYER = "SP_CLOSE_PLAYER";
    public static final String SP_MUSIC_LIBRARY = "SP_MUSIC_LIBRARY";
    public static final String SP_ALT_SERVER = "alt_server";
    public static final String SP_THEME = "SP_THEME";
    public static final String SP_LOCAL_PROXY = "local_proxy";

    /**
     * Backed by the SP_LOAD_COVER key; covers show until the user turns the preference off.
     */
    public static boolean isShowCover() {
        Context context = App.getApplication().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Settings.SP_LOAD_COVER, true);
    }

    public static boolean isAlternative() {
        Context context = App.getApplication().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Settings.SP_ALT_SERVER, true);
    }

    /**
     * Unlike the other boolean flags here, this one defaults to false when the key was never
     * written.
     */
    public static boolean isLocalProxy() {
        Context context = App.getApplication().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Settings.SP_LOCAL_PROXY, false);
    }

    //player
    public static final int EXOPLAYER = 0;
    /**
     * These are the values that getPlayerLibrary returns.
     */
    public static final int NATIVE = 1;

    /**
     * The choice is stored as a string and parsed here. When unset, the default "0" gives
     * EXOPLAYER. A stored string that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getPlayerLibrary() {
        Context context = App.getApplication().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(prefs.getString(Settings.SP_MUSIC_LIBRARY, String.valueOf(EXOPLAYER)));
    }

    public static boolean isCloseAfterClean() {
        Context context = App.getApplication().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Settings.SP_CLOSE_PLAYER, true);
    }

    /**
     * Returns 0 unless the database helper reports the theme item as paid. Only then is SP_THEME
     * parsed, with "0" when unset, so an unpaid user gets 0 whatever the preference holds.
     */
    public static int getTheme() {
        Context context = App.getApplication().getApplicationContext();
        int themePaid = 0;
        if (App.getDbHelper().isPaid("ru.fenledor.record.theme")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String theme = prefs.getString(Settings.SP_THEME, "0");
            themePaid = Integer.valueOf(theme);
        }
        return themePaid;
    }
}
