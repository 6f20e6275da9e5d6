/*
 * Shows whether the device cameras are disabled through a device-admin policy and lets the user
 * switch that state. onCreate and onResume read the policy into the status image, text and button.
 * The toggle button goes through toggleCameraLock, which asks for device-admin rights before
 * Android 11, offers to uninstall on Android 11 and later, or otherwise flips setCameraDisabled
 * and refreshes the view. The outcome of an admin request is handled in onResume through the
 * static awaitingAdminResult flag. The static recreateRequested flag, set by SettingsActivity,
 * makes onResume recreate the activity. A toggle count and one-time dialog flags live in this
 * activity's private preferences.
 */
package apps.syrupy.cameralock;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class MainActivity extends AppCompatActivity {

    ComponentName adminComponent;
    DevicePolicyManager devicePolicyManager;
    Button toggleButton;
    ImageView statusImage;
    TextView statusText;

    /**
     * Opaque green used for the locked icon and text.
     */
    static final int LOCKED_COLOR = Color.argb(255, 0, 200, 0);
    /**
     * Static, so all instances of the activity share it; set just before the admin request so that
     * handleAdminResult acts only once and then clears it.
     */
    protected static boolean awaitingAdminResult = false;
    /**
     * Volatile static flag that SettingsActivity sets when the theme changes; onResume clears it
     * and recreates.
     */
    static volatile boolean recreateRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the stored night mode is in place when the activity
        // sets up its configuration and views.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        statusImage = findViewById(R.id.imageStatus);
        statusText = findViewById(R.id.textStatus);
        toggleButton = findViewById(R.id.buttonLockToggle);

        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names the nested AdminReceiver in every policy call made by this activity.
        adminComponent = new ComponentName(this, AdminReceiver.class);

        // Same as updateLockUi(true), so the first display of the locked state fades in.
        refreshStatus();
    }


    private void maybeAskForRating()
    {
        if(isRatingAsked())
        {
            return;
        }

        // The flag is set only after more than three toggles; a stored count of 4 sets it, and
        // later calls return early.
        if(getToggleCount() > 3)
        {
            setRatingAsked(true);
        }
    }

    private void confirmUninstall()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_unlock_uninstall_confirmation_message);
        builder.setTitle(R.string.dialog_unlock_uninstall_confirmation_title);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                uninstallApp();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Nothing to do when cancelled.
            }
        });

        builder.show();
    }

    private void removeDeviceAdmin()
    {
        // Drops the app's device-admin rights; isAdminActive returns false afterwards.
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

    private void requestDeviceAdmin()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_enable_device_admin_message);
        builder.setTitle(R.string.dialog_enable_device_admin_title);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
                // The request code is not read. handleAdminResult checks isAdminActive when the
                // activity resumes after the system screen closes.
                startActivityForResult(intent, 1);
            }
        });
        builder.show();
    }

    private void showFirstLockMessage()
    {
        // The flag is set only by the two buttons, so dismissing the dialog some other way lets it
        // show again on the next lock.
        if(getPrefs().getBoolean("firstTimeLockMessage", false)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_firstlock_message);
        builder.setTitle(R.string.dialog_firstlock_title);

        builder.setNegativeButton(R.string.dialog_firstlock_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setFirstLockMessageShown(true);
            }
        });

        builder.setPositiveButton(R.string.dialog_firstlock_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try
                {
                    openCameraApp();
                }
                catch (ActivityNotFoundException e)
                {
                    // No camera activity could be started, so the app goes to the home screen and
                    // the toast tells the user what to do next.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);

                    Toast.makeText(getApplicationContext(), getString(R.string.opencamera_manual), Toast.LENGTH_LONG).show();
                }

                setFirstLockMessageShown(true);
            }
        });

        builder.show();
    }

    private SharedPreferences getPrefs()
    {
        return this.getPreferences(Context.MODE_PRIVATE);
    }

    private int getToggleCount()
    {
        return this.getPrefs().getInt("toggleCount", 0);
    }

    private boolean isRatingAsked()
    {
        return this.getPrefs().getBoolean("googlePlayRatingAsked", false);
    }

    private void incrementToggleCount()
    {
        int oldValue = getToggleCount();
        int newValue = oldValue;

        // Stops at Integer.MAX_VALUE so the stored count cannot wrap to a negative number.
        if(oldValue < Integer.MAX_VALUE) newValue += 1;

        setToggleCount(newValue);
    }

    private boolean isAdminActive()
    {
        // Treated as inactive when the policy service is unavailable.
        return (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent));
    }

    private boolean isAndroid11OrLater()
    {
        // Build.VERSION_CODES.R is API level 30, which is Android 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private void openCameraApp()
    {
        Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // NO_HISTORY keeps the camera out of the back stack; NEW_DOCUMENT with MULTIPLE_TASK
        // starts it in a separate new task each time.
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(cameraIntent);
    }

    private void handleAdminResult()
    {
        // Returns at once unless toggleCameraLock started an admin request, so ordinary resumes do
        // nothing here.
        if(!awaitingAdminResult)
        {
            return;
        }

        if(isAdminActive())
        {
            // The admin was granted, so this carries out the lock the user first asked for.
            toggleCameraLock();
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_device_admin_declined), Toast.LENGTH_LONG).show();
        }

        awaitingAdminResult = false;
    }

    private void setFirstLockMessageShown(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("firstTimeLockMessage", value);
        // apply saves in the background; the new value is visible to getPrefs readers right away.
        editor.apply();
    }

    private void setRatingAsked(boolean value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("googlePlayRatingAsked", value);
        editor.apply();
    }

    private void setToggleCount(int value)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("toggleCount", value);
        editor.apply();
    }

    /**
     * Builds and shows the "About" dialog.
     *
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_about_content);
        builder.setTitle(R.string.dialog_about_title);

        builder.setPositiveButton(R.string.dialog_about_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        builder.setNeutralButton(R.string.privacy_policy_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPrivacyPolicy();
            }
        });

        builder.setNegativeButton(R.string.dialog_about_licenses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Licenses button
                showLicensesDialog();
            }
        });

        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showAndroid11Dialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.android_11_dialog_message);
        builder.setTitle(R.string.android_11_dialog_title);

        builder.setPositiveButton(R.string.android_11_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                uninstallApp();
            }
        });

        builder.setNegativeButton(R.string.android_11_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Cancel button. We do nothing
            }
        });

        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds and shows the Licenses dialog.
     *
     */
    private void showLicensesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(Html.fromHtml(getString(R.string.dialog_licenses_content)));

        builder.setTitle(R.string.dialog_licenses_title);

        builder.setPositiveButton(R.string.dialog_licenses_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showPrivacyPolicy()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.privacy_policy_text);

        builder.setPositiveButton(R.string.privacy_policy_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Just closes the window
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                //Window was just closed
            }
        });

        builder.show();
    }

    private void toggleCameraLock() {
        // Without admin rights, the policy calls below cannot be made, so the method returns after
        // choosing a dialog.
        if(!isAdminActive()) {
            if(isAndroid11OrLater()) {
                // On Android 11 and later, offer to uninstall the app instead
                showAndroid11Dialog();
            } else { // Before Android 11, ask for device admin permission
                awaitingAdminResult = true;
                requestDeviceAdmin();
            }

            return;
        }

        // On Android 11 and later, only unlocking goes ahead: if the cameras are disabled, the
        // flip below enables them; if they are enabled, the uninstall dialog is shown instead.
        if(isAndroid11OrLater() && !devicePolicyManager.getCameraDisabled(adminComponent))
        {
            showAndroid11Dialog();
            return;
        }

        // Inverts the current policy state.
        devicePolicyManager.setCameraDisabled(adminComponent, !devicePolicyManager.getCameraDisabled(adminComponent));

        // Reads the state back, so the toast shows the state the policy now reports.
        if(devicePolicyManager.getCameraDisabled(adminComponent))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_cameras_locked), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_cameras_unlocked), Toast.LENGTH_SHORT).show();
        }

        incrementToggleCount();
        refreshStatus();

        // The first-lock message follows only a lock, never an unlock.
        if(devicePolicyManager.getCameraDisabled(adminComponent))
        {
            showFirstLockMessage();
        }
    }

    private void uninstallApp()
    {
        // The admin is removed first because the system does not allow an active device-admin app
        // to be uninstalled.
        if(isAdminActive())
            removeDeviceAdmin();

        Toast.makeText(this, R.string.toast_protection_uninstall, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // The package: URI points the uninstall screen at this app.
        intent.setData(Uri.parse("package:" + getPackageName()));

        try
        {
            // Any failure to start the uninstall screen is caught and ignored; the toast has
            // already been shown.
            startActivity(intent);
        }
        catch (Exception e)
        {

        }
    }

    private void refreshStatus()
    {
        updateLockUi(true);
    }

    /**
     * Update the UI to match status of cameras.
     *
     * @param animate true if the UI should be animated, false otherwise
     */
    private void updateLockUi(final boolean animate) {
        // The policy state is the only input; both branches set the image, its description, the
        // text colour and the button label.
        if (devicePolicyManager.getCameraDisabled(adminComponent)) {
            statusImage.setImageResource(R.drawable.ic_lock_black_24dp);
            statusImage.setContentDescription(getString(R.string.image_status_locked));
            statusImage.setColorFilter(LOCKED_COLOR);
            statusText.setText(getString(R.string.status_locked));
            statusText.setTextColor(LOCKED_COLOR);
            toggleButton.setText(getString(R.string.button_toggle_unlock));

            // Each view gets its own try block, so a failed animation on the image does not stop
            // the text from fading.
            if (animate) {
                try {
                    YoYo.with(Techniques.FadeIn)
                            .duration(300)
                            .playOn(statusImage);
                } catch (Exception ignored) {
                    // Clears any half-started animation so the view stays still.
                    statusImage.clearAnimation();
                }
            }
            if (animate) {
                try {
                    YoYo.with(Techniques.FadeIn)
                            .duration(300)
                            .playOn(statusText);
                } catch (Exception ignored) {
                    statusText.clearAnimation();
                }
            }
        } else {
            statusImage.setImageResource(R.drawable.ic_lock_open_black_24dp);
            statusImage.setColorFilter(Color.RED);
            statusImage.setContentDescription(getString(R.string.image_status_unlocked));
            statusText.setText(getString(R.string.status_unlocked));
            statusText.setTextColor(Color.RED);
            toggleButton.setText(getString(R.string.button_toggle_lock));

            try {
                // Unlocked state shows no animation, so any fade left over from the locked state
                // is cleared.
                statusImage.clearAnimation();
                statusText.clearAnimation();
            } catch (Exception ignored) {

            }
        }
    }

    public void onClickButtonLockToggle(View view) {
        // Button click handler; the method takes a View, as an XML onClick handler needs.
        toggleCameraLock();
    }

    public void onClickButtonOpenCamera(View view)
    {
        try
        {
            openCameraApp();
        }
        catch (ActivityNotFoundException e)
        {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same fallback as the first-lock dialog, with a different toast message.
            startActivity(startMain);

            Toast.makeText(getApplicationContext(), getString(R.string.toast_opencamera_fail), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;
            case R.id.action_uninstall:
                confirmUninstall();
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            default:
                // Other menu items go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A theme change in settings needs a new activity; the return skips the rest of onResume
        // because recreate starts over.
        if(recreateRequested)
        {
            recreateRequested = false;
            this.recreate();
            return;
        }

        // The admin result is handled first, so updateLockUi below shows any lock it applied.
        handleAdminResult();
        // Passes false so that a resume does not replay the fade animation.
        updateLockUi(false);
        maybeAskForRating();

        // On Android 11 and later, the uninstall dialog appears on every resume.
        if(isAndroid11OrLater()) {
            showAndroid11Dialog();
        }

    }

    /**
     * Device-admin component passed to every DevicePolicyManager call in this activity.
     */
    public static class AdminReceiver extends DeviceAdminReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            // The system shows this text when the user asks to turn off the app's admin rights.
            return context.getString(R.string.device_admin_on_disable_requested);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            // DO NOTHING
        }

        @Override
        public void onEnabled(Context context, Intent intent) {
            // DO NOTHING
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            // DO NOTHING
        }
    }
}
