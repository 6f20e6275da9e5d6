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

        // -1 follows the system, 1 is light, 2 is dark
        int newTheme = -1;

        // Any other stored string, including the default "0", keeps newTheme at -1.
        if(theme.equals("1")) newTheme = 1;
        else if(theme.equals("2")) newTheme = 2;

        if(newTheme != AppCompatDelegate.getDefaultNightMode()) AppCompatDelegate.setDefaultNightMode(newTheme);
    }
}
