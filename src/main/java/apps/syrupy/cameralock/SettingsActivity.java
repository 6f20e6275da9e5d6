package apps.syrupy.cameralock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.f;
import androidx.core.app.h;
import androidx.fragment.app.t;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.g;
import androidx.preference.j;

public class SettingsActivity extends androidx.appcompat.app.c {

    /**
     * themeSetting is the stored choice; activeTheme is the look actually shown, and both decide
     * whether a theme change needs a recreate.
     */
    public int themeSetting = 0;
    public int activeTheme = 1;

    @Override
    public void onBackPressed()
    {
        Intent upIntent = f.a(this);
        if (f.f(this, upIntent)) {
            h.e(this).b(upIntent).f();
        } else {
            f.e(this, upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        String theme = j.b(this).getString("theme", "0");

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
            // Any value other than "1" or "2" counts as system; activeTheme then follows night
            // mode and stays 1 when that is undefined.
            this.themeSetting = 0;
            Configuration configuration = this.getResources().getConfiguration();
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;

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

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        t transaction = n().i();
        transaction.m(R.id.settings, new SettingsFragment());
        transaction.g();

        androidx.appcompat.app.a_2 actionBar = this.v();
        if (actionBar != null) {
            actionBar.s(true);
        }
    }

    public static class SettingsFragment extends g {

        @Override
        public void y1(Bundle savedInstanceState, String rootKey) {
            G1(R.xml.root_preferences, rootKey);
            Preference pref = (Preference) this.f("theme");

            pref.q0(new Preference.d() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    final SharedPreferences prefs = j.b(SettingsFragment.this.m());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The choice is stored before applyTheme so that it reads the new value.
                    editor.putString(preference.o(), newValue.toString());
                    editor.commit();

                    ThemeHelper.applyTheme(m());
                    ((ListPreference)preference).O0(newValue.toString());

                    // newValue must be a decimal string; anything else throws here.
                    int intValue = Integer.valueOf(newValue.toString());
                    SettingsActivity currentActivity = (SettingsActivity) m();

                    boolean shouldRecreate = false;

                    // Explicit themes recreate only when the shown look changes: picking dark
                    // while the system is already dark keeps the screen. System recreates only if
                    // it was not already the stored choice.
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
                        // MainActivity rebuilds itself on its next resume, so it picks up the new
                        // theme too.
                        MainActivity.recreateRequested = true;
                        m().recreate();
                    }

                    return true;
                }
            });
        }
    }
}
