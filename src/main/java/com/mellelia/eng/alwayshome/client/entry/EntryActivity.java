/*
 * Launch screen that decides where the user goes first. onStart either jumps straight to
 * EnhancedMainActivity when ToolUtils.isSharingHp() is true, or makes sure the basic permissions
 * are granted and then calls goNextPage after one second. For ThunderSurf builds, checkTrial logs
 * in a trial account and compares its expiry with the current UTC time. Otherwise, getGuidePage
 * fills AppConstant.deviceId, makes sure a username built from a persistent UUID is stored, and
 * opens EnhancedMainActivity. The UUID is kept in SharedPreferences, with a private file as
 * backup.
 */
package com.mellelia.eng.alwayshome.client.entry;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.crash.log;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.AppBasicPermissionUtils;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class EntryActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Because this counter is static, it is shared by every instance and never reset within the
     * process. Starting at 2, the first failure drops it to 1 and retries, and the second drops it
     * to 0 and opens LoginActivity. On a later visit in the same process, the first failure takes
     * it to -1 and goes straight to login.
     */
    private static int trialLoginCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent arriving when this activity is not the task root means the app is
        // already running. Finishing here brings the existing task forward instead of stacking a
        // second entry screen on it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }

            }
        }
        if (ToolUtils.isThunderSurf()) {
            setContentView(R.layout.activity_entry_ts);
            Resources resources = getResources();
            final DisplayMetrics dm = resources.getDisplayMetrics();
            int screenWidth = dm.widthPixels;
        } else {
            setContentView(R.layout.activity_entry);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, EnhancedMainActivity.class);
            finish();
            return;
        }

        // When permissions are requested, the flow continues in onRequestPermissionsResult. The
        // one-second delay keeps the entry layout visible before navigation.
        if (!AppBasicPermissionUtils.haveEnoughBasicPermissions(this)) {
            AppBasicPermissionUtils.requestBasicPermission(this);
        } else {
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNextPage();
                }
            }, 1000);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (ToolUtils.isSharingHp()) {
            PageUtil.gotoActivity(this, EnhancedMainActivity.class);
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // goNextPage is scheduled only when the helper reports success. Otherwise, this screen
        // stays open.
        if (AppBasicPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNextPage();
                }
            }, 1000);
        }
    }

    public void goNextPage() {
        if (ToolUtils.isThunderSurf()) {
            checkTrial();
        } else {
            getGuidePage();
        }
    }

    public void checkTrial() {
        DeviceInfo di = DeviceInfo.getDeviceInfo(this);
        String name = PreferencesUtils.getString(this, R.string.last_user_name);
        // The trial login is skipped only when the trial is marked ended and the last stored user
        // is not a trial account. A null name falls through to the trial login.
        if (DeviceInfo.getTrialIsEnded(this) && name != null && name.contains("@trial.ts") == false) {
            getGuidePage();
            return;
        }
        String email = di.getTrialUserEmail();
        // Logs in with the device's trial email and the deviceId map. The result arrives on the
        // listener, which routes the user or retries.
        UserHttpManager.getInstance().login_ts(AppConstant.deviceId, email, "123456", "trial", "", email, new UserHttpManager.OnLoginSuccessListener() {
            @Override
            public void onLoginSuccess(UserDetail userDetail) {
                String expire_time = userDetail.expire_time;

                try {
                    // Turns the server timestamp into the parser's pattern: a trailing Z or z is
                    // dropped and the T separator becomes a space, so "yyyy-MM-ddTHH:mm:ssZ"
                    // becomes "yyyy-MM-dd HH:mm:ss".
                    if (expire_time.isEmpty() == false) {
                        if ((expire_time.charAt(expire_time.length() - 1) == 'Z' || expire_time.charAt(expire_time.length() - 1) == 'z')) {
                            expire_time = expire_time.substring(0, expire_time.length() - 1);
                        }
                        expire_time = expire_time.replace('T', ' ');
                        long smdate = System.currentTimeMillis();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Calendar cal = Calendar.getInstance();
                        // Formatting the current time and parsing it back in UTC drops the
                        // milliseconds, so both sides are compared at whole-second precision.
                        cal.setTime(sdf.parse(sdf.format(smdate)));

                        long time1 = cal.getTimeInMillis();

                        cal.setTime(sdf.parse(expire_time));

                        long time2 = cal.getTimeInMillis();
                        // An expiry that is equal to or earlier than now ends the trial, and the
                        // flag is persisted. A non-trial last user is sent to the guide page,
                        // while a trial or null name continues to the routing below.
                        if (time2 - time1 <= 0) {
                            DeviceInfo.setTrialIsEnded(EntryActivity.this, true);
                            if (name != null && name.contains("@trial.ts") == false) {
                                getGuidePage();
                                return;
                            }
                        }
                    }
                } catch (ParseException e) {
                    // An unparsable expiry is only logged and treated as not expired, so routing
                    // continues.
                    e.printStackTrace();
                }

                // With no cached user, the next screen is LoginActivity. Otherwise it is
                // EnhancedMainActivity, and in both cases this screen closes.
                if (UserManager.getUserData() == null || UserManager.getUserData().user == null) {
                    PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                    finish();
                } else {
                    PageUtil.gotoActivity(EntryActivity.this, EnhancedMainActivity.class);
                    finish();
                }

            }

            @Override
            public void onLoginFail() {
                trialLoginCount--;
                if (trialLoginCount < 1) {
                    PageUtil.gotoActivity(EntryActivity.this, LoginActivity.class);
                    finish();
                } else {
                    checkTrial();
                }
            }
        }, null);
    }

    public void getGuidePage() {
        PreferencesUtils.getString(this, R.string.last_user_name);
        
        // Collect device identifiers for later requests
        getUniqueDeviceID();
        
        // Start auto-login
        performAutoLogin();
    }
    
    private void loginServer(String trialEmail, String trialPassword, String trialUsername) {
    }
    
    // Method to get unique device identification
    public void getUniqueDeviceID() {
        String imei = "";

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialPhone = "";
        try {
            // Build.SERIAL is read by reflection. Any exception leaves the serial as an empty
            // string.
            Field field = Build.class.getField("SERIAL");

            Object value = field.get(null);
            serialPhone = value.toString();
        }
        catch (Exception e) {
            // serial not available; keep it empty
        }

        // Nulls are replaced so that the map always receives three non-null strings.
        if (androidId == null) {
            androidId = "";
        }
        if (serialPhone == null) {
            serialPhone = "";
        }

        // Each call overwrites the previous entries in the shared static map.
        AppConstant.deviceId.put("Imei", imei);
        AppConstant.deviceId.put("AndroidId", androidId);
        AppConstant.deviceId.put("Serial", serialPhone);
        // A member who logged in earlier gets the device channel again, now that its id is known.
        new SessionManager(this).startDeviceChannel();
    }

    private void performAutoLogin() {
        String username = PreferencesUtils.getString(AlwayshomeApplication.getInstance(), R.string.last_user_name);
        // An empty stored name triggers generation. The derived name is saved, so later launches
        // take the other branch.
        if (username.equals("")) {
            // Derive the username from a persistent UUID
            String persistentUuid = getPersistentUuid();
            // The name has the form "<uuid>@$livegood". It stays stable across launches as long as
            // the UUID survives in either storage.
            username = persistentUuid + "@$livegood";
            PreferencesUtils.putString(AlwayshomeApplication.getInstance(), R.string.last_user_name, username);
            log.i("AutoLogin", "Generated new username with persistent UUID: " + username);
        } else {
            log.i("AutoLogin", "Using existing username: " + username);
        }

        log.i("AutoLogin", "Starting auto-login for: " + username);
        
        // finish() only marks this activity to close, so the following start call can still use it
        // as its context. The entry screen does not remain on the back stack.
        finish();

        PageUtil.gotoActivity(this, EnhancedMainActivity.class);
    }

    /**
     * Lookup order is SharedPreferences, then the private file, then a new random UUID. Each
     * storage is written separately, so one failing does not block the other.
     */
    private String getPersistentUuid() {
        try {
            // First, try to get existing UUID from SharedPreferences
            String savedUuid = PreferencesUtils.getString(this, R.string.persistent_app_uuid);
            // Empty or malformed stored values are ignored and fall through to the next source.
            if (savedUuid != null && !savedUuid.isEmpty() && isValidUuid(savedUuid)) {
                log.i("UUID", "Retrieved UUID from SharedPreferences: " + savedUuid);
                return savedUuid;
            }

            // Try to read from persistent file storage
            String fileUuid = readUuidFromFile("livegood_uuid.txt");
            if (fileUuid != null && !fileUuid.isEmpty() && isValidUuid(fileUuid)) {
                log.i("UUID", "Retrieved UUID from file storage: " + fileUuid);
                // Save back to SharedPreferences for faster access
                PreferencesUtils.putString(this, R.string.persistent_app_uuid, fileUuid);
                return fileUuid;
            }

            // Generate new UUID and store it in multiple places
            String newUuid = UUID.randomUUID().toString();
            log.i("UUID", "Generated new UUID: " + newUuid);

            boolean prefsSaved = false;
            boolean fileSaved = false;

            // Save to SharedPreferences
            try {
                PreferencesUtils.putString(this, R.string.persistent_app_uuid, newUuid);
                prefsSaved = true;
                log.i("UUID", "Saved UUID to SharedPreferences");
            } catch (Exception e) {
                log.e("UUID", "Failed to save UUID to SharedPreferences: " + e.getMessage());
            }

            // Save to file storage as backup
            try {
                writeUuidToFile("livegood_uuid.txt", newUuid);
                fileSaved = true;
                log.i("UUID", "Saved UUID to file storage");
            } catch (Exception e) {
                log.e("UUID", "Failed to save UUID to file storage: " + e.getMessage());
            }

            // If we couldn't save to either location, log a warning but continue
            if (!prefsSaved && !fileSaved) {
                log.w("UUID", "Warning: UUID could not be saved to persistent storage, will regenerate on next app launch");
            }

            return newUuid;

        } catch (Exception e) {
            log.e("UUID", "Critical error in UUID management: " + e.getMessage());
            // Fallback to a simple generated UUID for this session only
            String fallbackUuid = UUID.randomUUID().toString();
            log.w("UUID", "Using fallback UUID: " + fallbackUuid);
            return fallbackUuid;
        }
    }

    private boolean isValidUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return false;
        }
        try {
            // UUID.fromString throws IllegalArgumentException on text it cannot parse, and that
            // exception is the only failure mapped to false.
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String readUuidFromFile(String fileName) {
        try {
            FileInputStream fis = openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            // Only the first line is read and it is then trimmed, so a trailing newline or spaces
            // do not break validation.
            String uuid = br.readLine();

            br.close();
            isr.close();
            fis.close();

            return uuid != null ? uuid.trim() : null;
        } catch (FileNotFoundException e) {
            log.d("UUID", "UUID file not found: " + fileName);
            return null;
        } catch (Exception e) {
            log.e("UUID", "Error reading UUID from file: " + e.getMessage());
            return null;
        }
    }

    private void writeUuidToFile(String fileName, String uuid) throws Exception {
        // MODE_PRIVATE replaces any existing file in the app's internal storage, which is removed
        // when app data is cleared.
        FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);

        bw.write(uuid);

        // Closing the outer writer first flushes its buffer into the stream before the underlying
        // file is closed.
        bw.close();
        osw.close();
        fos.close();
    }
}
