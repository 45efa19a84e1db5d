/*
 * Tests the core library against a local UpdateServerStandIn and Robolectric shadows. It covers
 * update listing and lookup, downloads to a given path or the download cache, version comparison,
 * copying the app's own APK, and the SBTVerify Bluetooth handshake. AppUpdate is the minimal
 * subclass an app writes to use the abstract Versioncheck, and it asks for one app by name.
 * HandshakePrinter answers the handshake from the printer side, so verify can be checked with both
 * a right and a wrong reply.
 */
package cn.com.quadarix.corelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.com.quadarix.corelib.NetModule.SoftwareInfo;
import cn.com.quadarix.corelib.NetModule.Versioncheck;
import cn.com.quadarix.printer.PrinterDev;
import cn.com.quadarix.printer.verify.SBTVerify;
import cn.com.quadarix.standin.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CorelibTest {
    /** The port the build points startprint.update.url at. */
    static final int UPDATE_PORT = 18089;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** How an app uses the abstract update checker. */
    static class AppUpdate extends Versioncheck {
        AppUpdate(Context context) {
            super(context);
        }

        /**
         * Sends a one-entry query {appname: app}. The asserts below expect null when the server
         * has no match or is not running.
         */
        SoftwareInfo check(String app) throws Exception {
            return getSoftwareInfo(Collections.singletonMap("appname", app));
        }
    }

    /**
     * Writes a file of size bytes into the folder the update server serves. Byte i is i*31 cut to
     * 8 bits; for example, i = 9 gives 279, stored as 23. The contents therefore vary, and a
     * misplaced chunk shows up when files are compared.
     */
    private File served(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void updateInfoFromTheServer() throws Exception {
        served("printer-1.3.0.apk", 3000);
        served("fonts-2.0.zip", 10);
        AppUpdate update = new AppUpdate(context);
        // try-with-resources closes the server, so the lookup after the block runs with no server
        // listening.
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder.getRoot(), UPDATE_PORT, 2)) {
            List<SoftwareInfo> all = update.getAllSoftwareInfo();
            assertEquals(2, all.size());
            // The test does not rely on the order of the listing, so it picks the printer entry by
            // name.
            SoftwareInfo printer = all.get(0).getName().startsWith("printer") ? all.get(0) : all.get(1);
            // Version and size must match the name and length of the served file,
            // printer-1.3.0.apk with 3000 bytes.
            assertEquals("1.3.0", printer.getVersion());
            assertEquals(3000, printer.getSize());

            SoftwareInfo info = update.check("printer");
            assertEquals("printer-1.3.0.apk", info.getName());
            assertEquals("1.3.0", info.getVersion());
            assertEquals(2, (int) ReflectionHelpers.getField(AutoInstall.getInstance(), "mUpdateMode"));
            // A result of 1 means the served 1.3.0 is newer than the installed 1.2.3.
            assertEquals(1, update.CheckUpdate("1.2.3", info.getVersion()));
            assertNull(update.check("nothing"));
        }
        // Once the server has closed, the lookup gives null rather than throwing.
        assertNull(update.check("printer"));
    }

    @Test
    public void downloadToAPathAndToTheCache() throws Exception {
        File apk = served("printer-1.3.0.apk", 100000);
        try (UpdateServerStandIn server = new UpdateServerStandIn(folder.getRoot(), UPDATE_PORT, 1)) {
            // Runs twice: once to an explicit file path, and once with an empty path. With the
            // empty path the file is expected in Utils.getDownloadCacheFile under its served name.
            for (String path : new String[]{new File(folder.newFolder(), "saved.apk").getPath(), ""}) {
                // A new AppUpdate for each run, so the completion flag and progress from the first
                // run do not carry over.
                AppUpdate update = new AppUpdate(context);
                SoftwareInfo info = update.check("printer");
                update.downloadFile(info, path);
                // downloadFile returns before the transfer ends, so this polls up to 200 times at
                // 50 ms, about 10 seconds in all.
                for (int i = 0; i < 200 && !update.getbDownloadComplete(); i++) Thread.sleep(50);
                assertTrue(update.getbDownloadComplete());
                assertEquals(1.0f, update.getCurProcess(), 0);
                // The saved location is read from AutoInstall's private mUrl, which must point at
                // the file the download wrote.
                File saved = new File((String) ReflectionHelpers.getField(AutoInstall.getInstance(), "mUrl"));
                if (path.isEmpty()) {
                    assertEquals(new File(Utils.getDownloadCacheFile(context), "printer-1.3.0.apk"), saved);
                }
                assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
            }

            // a download that fails is not reported complete
            AppUpdate update = new AppUpdate(context);
            SoftwareInfo info = update.check("printer");
            // The changed URL names no served file, so this download has to fail.
            info.setUrl(info.getUrl() + ".missing");
            update.downloadFile(info, new File(folder.newFolder(), "failed.apk").getPath());
            // A failed download sets no flag to wait for, so the test waits a fixed second before
            // checking.
            Thread.sleep(1000);
            assertFalse(update.getbDownloadComplete());
        }
    }

    @Test
    public void versionComparison() {
        AppUpdate update = new AppUpdate(context);
        assertEquals(1, update.CheckUpdate("1.2.3", "1.3.0"));
        assertEquals(0, update.CheckUpdate("1.3.0", "1.3.0"));
        assertEquals(-1, update.CheckUpdate("2.0.0", "1.9.9"));
        assertEquals(1, update.CheckUpdate("1.3", "1.3.1"));
        assertEquals(-1, update.CheckUpdate("1.3.1", "1.3"));
    }

    @Test
    public void apkExtratorCopiesTheAppsOwnApk() throws Exception {
        File apk = served("base.apk", 5000);
        // External storage must read as mounted before the extractor will write its copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A launcher entry for this package whose sourceDir points at the served file, so the
        // extractor treats that file as the app's APK.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = context.getPackageName();
        launcher.activityInfo.name = "Main";
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = context.getPackageName();
        launcher.activityInfo.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        LinkedBlockingQueue<String> copied = new LinkedBlockingQueue<>();
        ApkExtrator extrator = new ApkExtrator(context);
        extrator.setExtratorCompleteListener(path -> copied.add(String.valueOf(path)));
        // startExtrator runs on its own thread, and the path given to the listener is passed back
        // through a queue with a 10-second wait.
        Thread worker = new Thread(extrator::startExtrator);
        worker.start();
        String path = copied.poll(10, TimeUnit.SECONDS);
        // The copy must lie in the download cache with a name beginning with the package name. The
        // path is also the failure message.
        assertTrue(path, path.startsWith(Utils.getDownloadCacheFile(context).getPath() + "/" + context.getPackageName()));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    /** A printer that answers the handshake: the request's CCYYMMDDHH sent back as HHDDMMYYCC. */
    static class HandshakePrinter implements PrinterDev {
        /**
         * Set by writeDevice and returned by readDevice, so verify must write its request before
         * it reads.
         */
        byte[] reply;
        /**
         * When false, the reply differs from the right key in one bit.
         */
        final boolean honest;

        HandshakePrinter(boolean honest) {
            this.honest = honest;
        }

        @Override
        public int writeDevice(byte[] data, int count) {
            StringBuilder hex = new StringBuilder();
            // Skips the first 8 bytes and reads the rest as one hexadecimal number. For example,
            // bytes 01 02 give "0102", which is 258.
            for (int i = 8; i < count; i++) hex.append(String.format("%02x", data[i]));
            // In decimal the number holds ten digits. Its five two-digit groups are then reversed,
            // so 0123456789 becomes 8967452301.
            String moment = String.valueOf(Long.parseLong(hex.toString(), 16));
            long key = Long.parseLong(moment.substring(8, 10) + moment.substring(6, 8) + moment.substring(4, 6)
                    + moment.substring(2, 4) + moment.substring(0, 2));
            // The key is turned back into bytes two hex digits at a time; for example, key 0x1A2B
            // gives {0x1A, 0x2B}.
            String keyHex = Long.toHexString(key);
            reply = new byte[keyHex.length() / 2];
            for (int i = 0; i < reply.length; i++) reply[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
            // Flipping the low bit of the first byte keeps the reply length but breaks the match,
            // so verify must return false.
            if (!honest) reply[0] ^= 1;
            return count;
        }

        @Override
        public byte[] readDevice() {
            return reply;
        }
    }

    @Test
    public void bluetoothHandshake() {
        assertTrue(new SBTVerify().verify(new HandshakePrinter(true)));
        assertFalse(new SBTVerify().verify(new HandshakePrinter(false)));
    }
}
