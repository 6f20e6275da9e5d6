/*
 * Hosts the preference screen and acts on the theme setting. onCreate stores the chosen theme in
 * themeSetting and the light or dark look actually in use in activeTheme, working out the "system"
 * choice from the current night-mode configuration. When the theme preference changes, the
 * fragment saves and applies it, then compares the new value with those two fields to decide
 * whether to recreate this activity. In that case it also sets MainActivity's flag so that
 * activity recreates on its next resume. Back navigates up to the parent activity instead of just
 * finishing.
 */
package apps.syrupy.cameralock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Stored theme choice: 0 system, 1 light, 2 dark.
     */
    public int themeSetting = 0;
    /**
     * Look in effect, 1 light or 2 dark; it stays at 1 when the system night mode is undefined.
     */
    public int activeTheme = 1;

    @Override
    public void onBackPressed()
    {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // If the parent is not in this task, a new task stack is built with the parent on top.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0");

        //theme 0 = system theme
        //theme 1 = light theme
        //theme 2 = dark theme

        if(theme.equals("1"))
        {
            this.themeSetting = 1;
            this.activeTheme = 1;
            //it is light mode
        }
        else if(theme.equals("2"))
        {
            this.themeSetting = 2;
            this.activeTheme = 2;
            //it is dark mode
        }
        else
        {
            this.themeSetting = 0;
            Configuration configuration = this.getResources().getConfiguration();
            // Keeps only the night bits of uiMode.
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

            // Any other value, such as UI_MODE_NIGHT_UNDEFINED, leaves activeTheme at its default
            // of 1.
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    this.activeTheme = 1;
                    // it is light mode
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    this.activeTheme = 2;
                    //it is dark mode
                    break;
            }
        }

        // Runs after applyTheme and the theme fields are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // The root_preferences resource must contain a preference with the key "theme", or the
            // listener call below fails.
            Preference pref = this.findPreference("theme");

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(preference.getKey(), newValue.toString());
                    // commit writes right away, so applyTheme reads the new value on the next
                    // line.
                    editor.commit();

                    ThemeHelper.applyTheme(getActivity());
                    ((ListPreference)preference).setValue(newValue.toString());

                    // The list values must be numeric strings; anything else throws
                    // NumberFormatException here.
                    int intValue = Integer.valueOf(newValue.toString());
                    SettingsActivity currentActivity = (SettingsActivity) getActivity();

                    boolean shouldRecreate = false;

                    // Example: with the system theme resolving to dark (themeSetting 0,
                    // activeTheme 2), choosing "2" keeps the same look and skips recreation.
                    // Choosing "0" while themeSetting is 1 recreates the activity.
                    switch (intValue)
                    {
                        case 1:
                            if(currentActivity.activeTheme != intValue) shouldRecreate = true;
                            break;
                        case 2:
                            if(currentActivity.activeTheme != intValue) shouldRecreate = true;
                            break;
                        default:
                            if(currentActivity.themeSetting != intValue) shouldRecreate = true;
                            break;
                    }

                    if(shouldRecreate)
                    {
                        // MainActivity recreates on its next resume, so it picks up the new theme
                        // too.
                        MainActivity.recreateRequested = true;
                        getActivity().recreate();
                    }

                    // Returning true lets the preference keep the new value.
                    return true;
                }
            });
        }
    }
}
