/*
 * Launch tests that start the app from its launcher entry, with the device host pointed at a fixed
 * loopback address where no stub server is started. They check the identity made on first launch,
 * which is saved both in preferences and in a file. They check that this identity survives a
 * second launch and that the file brings it back when the preferences are cleared. They also check
 * that a refused storage permission is explained in a dialog before it is asked again.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.view.PermissionTipsDialog;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void launch() {
        // The backend address is set before each host is created, so every launch reads it.
        DeviceHost.useLoopbackBackend("127.0.0.1:9");
        DeviceHost host = new DeviceHost();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, EntryActivity.class.getName()));
        host.runUntil("the main screen", 10000, () -> host.top() instanceof EnhancedMainActivity);
    }

    @Test
    public void launchGivesAPersistentIdentityAndOpensTheMainScreen() throws Exception {
        launch();
        String uuid = PreferencesUtils.getString(app, R.string.persistent_app_uuid);
        // The saved user name is the persistent uuid followed by "@$livegood".
        assertEquals(uuid + "@$livegood", PreferencesUtils.getString(app, R.string.last_user_name));
        // The same uuid is written as the first line of livegood_uuid.txt in the files directory.
        assertEquals(uuid, Files.readAllLines(new File(app.getFilesDir(), "livegood_uuid.txt").toPath()).get(0).trim());

        // A second launch keeps the same uuid and so the same user name.
        launch();
        assertEquals(uuid + "@$livegood", PreferencesUtils.getString(app, R.string.last_user_name));
    }

    @Test
    public void aRefusedPermissionIsExplainedBeforeItIsAskedAgain() {
        // With the rationale flag set for storage, the entry screen must explain the permission
        // before it asks.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // The device turns while the first explanation shows; the new screen explains again.
        Robolectric.buildActivity(EntryActivity.class).setup().pause().stop().destroy();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof PermissionTipsDialog);
        assertSame(entry, tips.getOwnerActivity());
        // Nothing is requested while the explanation is on screen; the request is made only when
        // OK is pressed.
        assertNull(shadowOf(entry).getLastRequestedPermission());
        tips.findViewById(R.id.common_dialog_btn_ok).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theUuidFileRestoresTheNameWhenPreferencesAreLost() {
        launch();
        String name = PreferencesUtils.getString(app, R.string.last_user_name);
        // Both preference entries are wiped, so the next launch can get the name back only from
        // the uuid file.
        PreferencesUtils.putString(app, R.string.last_user_name, "");
        PreferencesUtils.putString(app, R.string.persistent_app_uuid, "");

        launch();
        assertEquals(name, PreferencesUtils.getString(app, R.string.last_user_name));
    }
}
