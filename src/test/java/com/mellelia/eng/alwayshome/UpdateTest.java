/*
 * Tests the auto-update library against an AccountBackend that serves a 20000-byte release at
 * downloadUrl. It covers the version check made when EnhancedMainActivity opens, the update
 * dialog's OK button, the download records kept by DownloadOperator, and resuming a partial
 * download. The UpdateApp listener writes each reported state into a shared AtomicInteger, and
 * tests wait until it leaves 0. setUp resets the updater's singletons and binds the download
 * service before each test, so no records or instances carry over from an earlier test.
 */
package com.mellelia.eng.alwayshome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.model.UpdateInfo;
import com.mellelia.eng.alwayshome.stubs.AccountBackend;
import com.mellelia.eng.alwayshome.stubs.DeviceHost;
import com.studio.autoupdate.DownloadOperator;
import com.studio.autoupdate.DownloadServiceUtil;
import com.studio.autoupdate.MD5Util;
import com.studio.autoupdate.UpdateApp;
import com.studio.autoupdate.UpdateDialogActivity;
import com.studio.autoupdate.download.DefaultProgressListener;
import com.studio.autoupdate.download.DownloadFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The auto-update: the version check when the main screen opens, the dialog and the download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays 0 until UpdateApp reports. Both version-check tests expect 2 when no update is
     * offered.
     */
    private final AtomicInteger state = new AtomicInteger();
    private AccountBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new AccountBackend();
        // 20000 bytes, the total that getHaveRead must reach once a download finishes.
        backend.release = new byte[20000];
        Arrays.fill(backend.release, (byte) 7);
        backend.release[0] = 1;
        backend.downloadUrl = backend.baseUrl() + "/download/app.apk";
        // Points the loopback backend at this test's AccountBackend, using its host and port.
        DeviceHost.useLoopbackBackend(backend.hostAndPort());
        DeviceHost.signInstalledApp();
        // A new process: the updater's singletons start over with this application.
        UpdateApp.getInstance(app).exit();
        // Nulling the static field makes DownloadOperator.getInstance build a new operator for
        // this application.
        ReflectionHelpers.setStaticField(DownloadOperator.class, "mDownloadOperator", null);
        DownloadServiceUtil.bindToService(app);
        // The listener is set after the reset, so reports reach this test's state.
        UpdateApp.getInstance(app).setUpdateListener((s, info) -> state.set(s));
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void anUpToDateVersionShowsNoDialog() {
        // setup() takes the activity through create, start and resume, and opening the main screen
        // triggers the version check.
        Robolectric.buildActivity(EnhancedMainActivity.class).setup();
        Host.await("the version check", () -> state.get() != 0);
        assertEquals(2, state.get());
        Intent started;
        // Drains every activity started so far and checks that none is the update dialog.
        // String.valueOf also accepts a null component.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertNotEquals(UpdateDialogActivity.class.getName(), String.valueOf(started.getComponent()));
        }
    }

    @Test
    public void aNewerVersionIsOfferedOnlyToReleaseBuildsAndItsDialogDownloadsIntoTheRecords() {
        backend.latestVersion = "4.1.0";
        backend.compatibleVersion = "4.0.0";
        Robolectric.buildActivity(EnhancedMainActivity.class).setup();
        Host.await("the version check", () -> state.get() != 0);
        // This build is not signed with the release certificate, so it is told there is no update.
        assertEquals(2, state.get());

        // The dialog as UpdateApp opens it for a release build.
        UpdateInfo info = new UpdateInfo();
        info.current = new UpdateInfo.Version();
        info.current.number = "4.1.0";
        info.current.url = backend.downloadUrl;
        // The dialog reads the UpdateInfo from the extra keyed by the class's simple name.
        UpdateDialogActivity offer = Robolectric.buildActivity(UpdateDialogActivity.class,
                new Intent().putExtra(UpdateInfo.class.getSimpleName(), info)).setup().get();
        offer.findViewById(R.id.common_dialog_btn_ok).performClick();
        // The download's progress shows on a channel that lets notifications through.
        android.app.NotificationChannel channel = app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("update-ts");
        assertTrue(channel.getImportance() > android.app.NotificationManager.IMPORTANCE_NONE);
        // Download records are keyed by URL; the test waits until this URL's record reports
        // STATE_FINISHED.
        Host.await("the download", () -> {
            DownloadFile record = DownloadOperator.getInstance(app).query(backend.downloadUrl);
            return record != null && record.getState() == DownloadFile.STATE_FINISHED;
        });
        // haveRead equals the full release size, so every byte was counted.
        assertEquals(20000, DownloadOperator.getInstance(app).query(backend.downloadUrl).getHaveRead());
        // The package is not signed like the installed app, so it is not kept for installing.
        Host.await("the check of the package", () -> !new File(UpdateApp.APP_FOLDER + MD5Util.getMD5ofByte(backend.downloadUrl.getBytes())).exists());
    }

    @Test
    public void aFinishedDownloadGoesToTheInstallStepAgainWithoutANewRequest() throws Exception {
        backend.latestVersion = "4.1.0";
        // Runs the check directly, without opening the main screen.
        UpdateApp.getInstance(app).check();
        Host.await("the version check", () -> state.get() != 0);
        UpdateInfo info = new UpdateInfo();
        info.current = new UpdateInfo.Version();
        info.current.number = "4.1.0";
        info.current.url = backend.downloadUrl;
        // One external storage for the process, as on a device (the updater keeps the first test's).
        ShadowEnvironment.setExternalStorageDirectory(new File(UpdateApp.APP_FOLDER).getParentFile().toPath());
        // The system's package parser reads the downloaded file as this app, signed like it.
        PackageInfo signed = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        // Registers the app's own signed PackageInfo for the exact path the download is saved to,
        // so the signature check passes for that file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpdateApp.APP_FOLDER + MD5Util.getMD5ofByte(backend.downloadUrl.getBytes()), signed);
        // Tap 1 downloads the file and reaches the install step. Tap 2 must reach the install step
        // again, using the finished record.
        for (int tap = 1; tap <= 2; tap++) {
            Robolectric.buildActivity(UpdateDialogActivity.class, new Intent().putExtra(UpdateInfo.class.getSimpleName(), info))
                    .setup().get().findViewById(R.id.common_dialog_btn_ok).performClick();
            Host.await("the install step", () -> {
                Intent started = shadowOf(app).getNextStartedActivity();
                // The install step is recognised by a started activity whose type is the APK MIME
                // type.
                return started != null && "application/vnd.android.package-archive".equals(started.getType());
            });
        }
        // The backend counts one download for the two taps, so the second tap made no new request.
        assertEquals(1, backend.downloads);
    }

    @Test
    public void aPartialDownloadResumesWhereItStopped() throws Exception {
        // Builds a half-done state by hand: a file holding the first 5000 release bytes, and a
        // record for the URL with haveRead 5000.
        String path = UpdateApp.APP_FOLDER + "partial.apk";
        new File(UpdateApp.APP_FOLDER).mkdirs();
        Files.write(new File(path).toPath(), Arrays.copyOf(backend.release, 5000));
        DownloadFile record = new DownloadFile();
        record.setKey(backend.downloadUrl);
        record.setFilePath(path);
        record.setHaveRead(5000);
        DownloadOperator.getInstance(app).insert(record);

        AtomicInteger finished = new AtomicInteger();
        // Only STATE_FINISHED sets the flag; other progress reports are ignored.
        DownloadServiceUtil.download(backend.downloadUrl, path, new DefaultProgressListener() {
            @Override
            public void onProgressChanged(DownloadFile file, int status) {
                if (status == DownloadFile.STATE_FINISHED) {
                    finished.set(1);
                }
            }
        });
        Host.await("the resumed download", () -> finished.get() == 1);
        // The resume asks for the range that starts at the stored haveRead (5000). The final file
        // equals the whole release, so the remaining 15000 bytes were appended after the existing
        // 5000.
        assertEquals("bytes=5000-", backend.lastRange);
        assertArrayEquals(backend.release, Files.readAllBytes(new File(path).toPath()));
    }
}
