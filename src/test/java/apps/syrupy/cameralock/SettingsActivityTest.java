/*
 * Checks SettingsActivity: it opens from MainActivity's menu, shows a theme list and an up arrow,
 * and returns to MainActivity as its parent. Picking a theme value stores it under "theme" and
 * sets the matching night mode. The screen is recreated only when the value changes, and
 * MainActivity.recreateRequested is set. A later MainActivity resume recreates that activity and
 * leaves the flag false. Every controller opened is tracked in a list and torn down after the
 * test.
 */
package apps.syrupy.cameralock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NavUtils;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Every controller open() creates, so closeActivities can destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with recreateRequested false and the admin active.
        MainActivity.recreateRequested = false;
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.AdminReceiver.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    /** AppCompat keeps each live activity and recreates it when the night mode changes: close each test's own. */
    @After
    public void closeActivities() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        // Only create and start are run, so callers choose when to resume; the last test needs the
        // instance from before resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create().start();
        opened.add(controller);
        return controller;
    }

    private static ListPreference themeList(SettingsActivity settings) {
        // Idling first lets the fragment transaction commit, so the fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference("theme");
    }

    /** Picks a theme as a click in the list does, and tells whether the settings screen was recreated. */
    private static boolean choose(ActivityController<SettingsActivity> controller, String value) {
        SettingsActivity before = controller.get();
        ListPreference theme = themeList(before);
        // The value is stored only if the change listener accepts it.
        if (theme.callChangeListener(value)) theme.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(before).getString("theme", null));
        // controller.get() returns the current instance, so comparing it with the earlier one
        // shows whether the screen was recreated.
        assertEquals(value, themeList(controller.get()).getValue());
        return controller.get() != before;
    }

    @Test
    public void settingsOpensFromMenuWithThemeListAndUpArrow() {
        MainActivity main = open(MainActivity.class, null).resume().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = open(SettingsActivity.class, intent).resume().get();
        // With no stored theme, the list summary reads "System default".
        assertEquals("System default", themeList(settings).getSummary().toString());
        ActionBar actionBar = settings.getSupportActionBar();
        // The up arrow appears only when the DISPLAY_HOME_AS_UP bit is set in the display options.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void choosingThemeStoresItSetsNightModeAndRecreatesWhenTheLookChanges() {
        ActivityController<SettingsActivity> controller = open(SettingsActivity.class, null).resume();
        // "2" gives dark mode, recreates the screen and asks MainActivity to recreate too.
        assertTrue(choose(controller, "2"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", themeList(controller.get()).getSummary().toString());
        assertTrue(MainActivity.recreateRequested);

        MainActivity.recreateRequested = false;
        // Choosing the stored value again neither recreates the screen nor sets the flag.
        assertFalse(choose(controller, "2"));
        assertFalse(MainActivity.recreateRequested);

        // "1" maps to MODE_NIGHT_NO and "0" to MODE_NIGHT_FOLLOW_SYSTEM, each a change that
        // recreates.
        assertTrue(choose(controller, "1"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(choose(controller, "0"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        ActivityController<MainActivity> main = open(MainActivity.class, null);
        // The instance is taken before resume so it can be compared after.
        MainActivity shown = main.get();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.recreateRequested);
        // After the theme changes above, resuming replaces MainActivity with a new instance and
        // leaves the flag false.
        assertNotSame(shown, main.get());
    }

    @Test
    public void backFromSettingsGoesUpToMainActivity() {
        SettingsActivity settings = open(SettingsActivity.class, null).resume().get();
        settings.onBackPressed();
        // NavUtils reads the declared parent of SettingsActivity, which must be MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }
}
