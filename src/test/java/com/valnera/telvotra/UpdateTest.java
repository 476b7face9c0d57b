/*
 * Exercises the "update" channel. canInstall reports the install-unknown-apps permission,
 * openInstallSettings opens that setting for this package, and cacheDirectory names the folder
 * that downloads go in. installApk hands an apk in that folder to the system installer through a
 * content uri. The permission is read at each call, so the test flips it on the package manager
 * shadow between calls. The second test shows that a path is checked first for being blank, then
 * for being an apk inside that folder, and only then for the permission.
 */
package com.valnera.telvotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void aDownloadedApkIsHandedToTheInstallerOnceAllowed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, DartSide.call(activity, "update", "canInstall").value);
        DartSide.call(activity, "update", "openInstallSettings");
        // The settings screen is only recorded by the shadow, so the next started activity is read
        // back to check its action and package uri.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.valnera.telvotra", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, DartSide.call(activity, "update", "canInstall").value);
        // The folder comes back as a path string and is expected to exist already.
        File folder = new File((String) DartSide.call(activity, "update", "cacheDirectory").value);
        assertTrue(folder.isDirectory());
        byte[] bytes = "apk bytes".getBytes(StandardCharsets.UTF_8);
        File apk = new File(folder, "telvotra-2.apk");
        Files.write(apk.toPath(), bytes);
        // installApk answers true once it has started the installer.
        assertEquals(true, DartSide.call(activity, "update", "installApk", "path", apk.getPath()).value);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared through the app's file provider: "updates" is the root name
        // configured for this folder, followed by the file name relative to that root.
        assertEquals("content://com.valnera.telvotra.fileprovider/updates/telvotra-2.apk", install.getDataString());
        // Without the read grant, the installer could not open the content uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The manifest's provider serves the file. The stream is left open: closing it needs
        // --add-opens java.base/java.io under Java 17, which the build does not pass.
        InputStream in = activity.getContentResolver().openInputStream(install.getData());
        assertArrayEquals(bytes, in.readAllBytes());
    }

    @Test
    public void emptyPathsStrayFilesAndAMissingPermissionAreRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        File folder = new File((String) DartSide.call(activity, "update", "cacheDirectory").value);
        // This apk sits in the cache directory but outside the update folder.
        File outside = new File(activity.getCacheDir(), "telvotra-2.apk");
        File notApk = new File(folder, "telvotra-2.zip");
        File apk = new File(folder, "telvotra-2.apk");
        for (File file : new File[]{outside, notApk, apk}) {
            Files.write(file.toPath(), new byte[]{1});
        }
        // A blank path is refused before any file is looked up.
        assertEquals("INVALID_PATH", install(activity, " "));
        // Files outside the folder and files without the .apk ending are both reported as missing.
        assertEquals("MISSING_APK", install(activity, outside.getPath()));
        assertEquals("MISSING_APK", install(activity, notApk.getPath()));
        // Only a valid apk in the folder reaches the permission check.
        assertEquals("INSTALL_PERMISSION_REQUIRED", install(activity, apk.getPath()));
        // None of the refusals starts an activity, not even the install settings.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String install(MainActivity activity, String path) {
        return DartSide.call(activity, "update", "installApk", "path", path).code;
    }
}
