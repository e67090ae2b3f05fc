package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.entry.EntryActivity;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchGoesToMainScreenAndKeepsUsername() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EnhancedMainActivity.class.getName(), next.getComponent().getClassName());
        String name = PreferencesUtils.getString(app, R.string.last_user_name);
        System.out.println("username " + name);
        assertTrue(name.endsWith("@$livegood"));
    }
}
