/*
 * Drives MainActivity under Robolectric, with a DevicePolicyManager shadow and a fake device
 * admin. It checks lock and unlock through camera disabling, and the dialogs for the first lock,
 * the admin request, Android 11 and uninstalling. It also checks the camera and home fallbacks,
 * the admin receiver's declaration and the rating flag. Each test resets two static flags,
 * registers or withholds the admin, then launches through launch(). launch() closes any earlier
 * activity so that only one is ever live. Clicks and dialog presses idle the main looper before
 * assertions, so work they post has already run.
 */
package apps.syrupy.cameralock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.HostDevicePolicyManager.class)
public class MainActivityTest {

    /** Answers as Android does for an admin that is not active (false), where Robolectric throws. */
    @Implements(DevicePolicyManager.class)
    public static class HostDevicePolicyManager extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected boolean getCameraDisabled(ComponentName admin) {
            // && short-circuits, so for an inactive admin the parent shadow is never asked. This
            // matters after tests remove the admin and then read camera state.
            return isAdminActive(admin) && super.getCameraDisabled(admin);
        }
    }

    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    /**
     * Kept so closeActivity can tear the activity down after the test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Both static flags are cleared so each test starts with them false.
        MainActivity.awaitingAdminResult = false;
        MainActivity.recreateRequested = false;
        app = RuntimeEnvironment.getApplication();
        // The component that tests mark active and pass to setCameraDisabled. The admin request
        // intent must name this same component.
        admin = new ComponentName(app, MainActivity.AdminReceiver.class);
        dpm = app.getSystemService(DevicePolicyManager.class);
    }

    /** AppCompat keeps each live activity and recreates it when the night mode changes: close each test's own. */
    @After
    public void closeActivity() {
        // Null when the test never launched an activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        // Tests that launch twice first close the earlier activity.
        closeActivity();
        // setup() takes the activity through create, start and resume, so resume-time dialogs are
        // already shown.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void beforeAndroid11() {
        // Overwriting SDK_INT makes version checks see 29, below Android 11 (30), so the lock path
        // is taken instead of the Android 11 offer.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    }

    private void clickToggle() {
        activity.findViewById(R.id.buttonLockToggle).performClick();
        // Runs tasks the click posted, so the toasts, dialogs and state changes they cause exist
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so repeated calls walk the started intents in
        // order, and null means none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Only a home screen can be started: a camera intent then fails as on a device without a camera app. */
    private void noCameraApp() {
        ComponentName home = new ComponentName("home.app", "home.app.Launcher");
        // The home activity is registered with a MAIN/HOME/DEFAULT filter so the home fallback
        // intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        // With activity checking on, starting an intent that resolves to no activity throws. The
        // still-image camera intent then fails while home still starts.
        shadowOf(app).checkActivities(true);
    }

    private void assertHomeStartedWithToast(int toast) {
        // The fallback is recognised by its MAIN action and HOME category, not by a component.
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void assertShowsLocked(boolean locked) {
        TextView status = activity.findViewById(R.id.textStatus);
        ImageView image = activity.findViewById(R.id.imageStatus);
        TextView button = activity.findViewById(R.id.buttonLockToggle);
        assertEquals(activity.getString(locked ? R.string.status_locked : R.string.status_unlocked), status.getText().toString());
        assertEquals(locked ? MainActivity.LOCKED_COLOR : Color.RED, status.getCurrentTextColor());
        // getCreatedFromResId tells which drawable resource the image was loaded from.
        assertEquals(locked ? R.drawable.ic_lock_black_24dp : R.drawable.ic_lock_open_black_24dp,
                shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(locked ? R.string.button_toggle_unlock : R.string.button_toggle_lock), button.getText().toString());
    }

    private int toggleCount() {
        // The toggle counter sits in the activity's own preferences under "toggleCount",
        // defaulting to 0.
        return activity.getPreferences(0).getInt("toggleCount", 0);
    }

    @Test
    public void mainScreenOpensWithStoredThemeMenuAndCameraState() {
        // commit() writes synchronously, so the stored theme "2" is present when the activity
        // reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "2").commit();
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_about));
        assertShowsLocked(false);

        // Disabling the camera and launching again checks that the initial state is read from the
        // policy, not kept from the previous screen.
        dpm.setCameraDisabled(admin, true);
        launch();
        assertShowsLocked(true);
    }

    @Test
    public void lockBeforeAndroid11DisablesCamerasAndShowsFirstLockMessageAfterLocksOnly() {
        beforeAndroid11();
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        clickToggle();
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(activity.getString(R.string.toast_cameras_locked), ShadowToast.getTextOfLatestToast());
        assertShowsLocked(true);
        assertEquals(1, toggleCount());
        assertEquals(activity.getString(R.string.dialog_firstlock_message), message(latestDialog()));

        // The dialog count is recorded so the second toggle can be shown to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickToggle();
        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(2, toggleCount());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unlockEnablesCameras() {
        shadowOf(dpm).setActiveAdmin(admin);
        // The camera is disabled before launch so the screen opens locked and the click unlocks
        // it.
        dpm.setCameraDisabled(admin, true);
        launch();
        clickToggle();
        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(activity.getString(R.string.toast_cameras_unlocked), ShadowToast.getTextOfLatestToast());
        assertShowsLocked(false);
    }

    @Test
    public void withoutAdminBeforeAndroid11AsksForItThenLocksOrReportsDecline() {
        beforeAndroid11();
        launch();
        clickToggle();
        AlertDialog explanation = latestDialog();
        assertEquals(activity.getString(R.string.dialog_enable_device_admin_message), message(explanation));
        // The positive button leads to the system admin request, which must carry this app's admin
        // component.
        press(explanation, DialogInterface.BUTTON_POSITIVE);
        Intent request = nextStarted();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Pausing and resuming with the admin still inactive makes the activity report a decline
        // and stop waiting.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.toast_device_admin_declined), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.awaitingAdminResult);

        clickToggle();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // This time the admin is made active before resuming, so the resume completes the lock.
        shadowOf(dpm).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(dpm.getCameraDisabled(admin));
        assertShowsLocked(true);
    }

    @Test
    public void android11OffersUninstallOnResumeAndInsteadOfLocking() {
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        // Without beforeAndroid11, the offer is already shown by launch's resume.
        AlertDialog offer = latestDialog();
        assertEquals(activity.getString(R.string.android_11_dialog_message), message(offer));
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing.
        assertNull(nextStarted());

        clickToggle();
        // At this SDK the toggle does not disable the camera; it shows a new dialog whose positive
        // button removes the admin and starts uninstalling.
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(latestDialog() != offer);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, nextStarted().getAction());

        clickToggle();
        // With the admin gone, the next toggle shows the Android 11 message again.
        assertEquals(activity.getString(R.string.android_11_dialog_message), message(latestDialog()));
    }

    @Test
    public void firstLockMessageOpensCameraOrFallsBackToHome() {
        beforeAndroid11();
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        clickToggle();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted().getAction());

        // The stored flag is set to false, and then the camera is made unavailable. The
        // unlock-and-lock pair that follows ends with a dialog whose positive button falls back to
        // home with the manual-open toast.
        activity.getPreferences(0).edit().putBoolean("firstTimeLockMessage", false).commit();
        noCameraApp();
        clickToggle();
        clickToggle();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertHomeStartedWithToast(R.string.opencamera_manual);
    }

    @Test
    public void firstLockMessageDontShowAgainKeepsItHidden() {
        beforeAndroid11();
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        clickToggle();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, a lock-and-relock pair must add no dialogs while still ending
        // locked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickToggle();
        clickToggle();
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void openCameraButtonStartsStillImageCameraOrFallsBackToHome() {
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        // With a camera app available, the button starts the still-image camera action directly.
        activity.findViewById(R.id.buttonOpenCamera).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted().getAction());

        noCameraApp();
        activity.findViewById(R.id.buttonOpenCamera).performClick();
        assertHomeStartedWithToast(R.string.toast_opencamera_fail);
    }

    @Test
    public void uninstallFromMenuRemovesAdminThenStartsUninstallUnlessCancelled() {
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_uninstall);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.dialog_unlock_uninstall_confirmation_message), message(confirm));
        // Cancelling starts nothing and leaves the admin active.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextStarted());
        assertTrue(dpm.isAdminActive(admin));

        shadowOf(activity).clickMenuItem(R.id.action_uninstall);
        // Confirming removes the admin before uninstalling. The uninstall intent names this app's
        // package as a package: URI.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(activity.getString(R.string.toast_protection_uninstall), ShadowToast.getTextOfLatestToast());
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:apps.syrupy.cameralock", uninstall.getDataString());
    }

    @Test
    public void aboutLeadsToPrivacyPolicyAndLicences() {
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = latestDialog();
        assertEquals(activity.getString(R.string.dialog_about_content), message(about));
        // The neutral button of the about dialog opens the privacy policy, and the negative button
        // opens the licences.
        press(about, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.privacy_policy_text), message(latestDialog()));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        String licences = message(latestDialog());
        assertTrue(licences.contains("Apache License 2.0"));
        // The licence text must contain no literal <b> tag.
        assertFalse(licences.contains("<b>"));
    }

    @Test
    public void adminReceiverIsDeclaredWithCameraPolicyAndWarnsOnDisable() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // The receiver is found by the admin-enabled broadcast limited to this package. The first
        // match must be AdminReceiver.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(enabled, 128);
        assertEquals(MainActivity.AdminReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // DeviceAdminInfo parses the receiver's declared policies, which must include disabling
        // the camera.
        assertTrue(new DeviceAdminInfo(app, receivers.get(0)).usesPolicy(DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA));

        // onDisableRequested is called directly, and its returned text is the warning the system
        // shows before removing the admin.
        CharSequence warning = new MainActivity.AdminReceiver().onDisableRequested(app, enabled);
        assertEquals(app.getString(R.string.device_admin_on_disable_requested), warning);
    }

    @Test
    public void ratingFlagIsSetOnResumeAfterMoreThanThreeToggles() {
        shadowOf(dpm).setActiveAdmin(admin);
        launch();
        // A count of 3 is stored and read on resume; the flag must stay unset at 3 and be set at
        // 4.
        activity.getPreferences(0).edit().putInt("toggleCount", 3).commit();
        controller.pause().resume();
        assertFalse(activity.getPreferences(0).getBoolean("googlePlayRatingAsked", false));

        activity.getPreferences(0).edit().putInt("toggleCount", 4).commit();
        controller.pause().resume();
        assertTrue(activity.getPreferences(0).getBoolean("googlePlayRatingAsked", false));
    }
}
