/*
 * Maps the stored "theme" preference to an AppCompat night mode and sets it as the process-wide
 * default. "1" maps to light and "2" to dark. Activities call it before super.onCreate.
 */
package apps.syrupy.cameralock;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

class ThemeHelper {

    static void applyTheme(Activity instance)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        String theme = prefs.getString("theme", "0");

        int newTheme = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // Any other stored string, including the default "0", keeps following the system.
        if(theme.equals("1")) newTheme = AppCompatDelegate.MODE_NIGHT_NO;
        else if(theme.equals("2")) newTheme = AppCompatDelegate.MODE_NIGHT_YES;

        // Only calls setDefaultNightMode when the mode changes, since that call can recreate
        // running activities.
        if(newTheme != AppCompatDelegate.getDefaultNightMode()) AppCompatDelegate.setDefaultNightMode(newTheme);
    }
}
