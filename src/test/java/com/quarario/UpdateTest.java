/*
 * Tests the version check on the launcher (GuideActivity) and on the settings screen against the
 * stub server's latest-version answer, followed by the download to APK, the check of the
 * downloaded archive's package name and signature, and the installer intent. serveNewer offers
 * version 1.1 with a file, archiveIs sets what PackageManager reports for the downloaded archive,
 * and answerStorage stands in for the permission screen opened before downloading. Progress views
 * show only while work runs, so runUntil steps the main looper one task at a time and records
 * whether they appeared. Each test starts and ends with no download on disk, and the served
 * version is cleared after each.
 */
package com.quarario;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarario.Myapplication.Constant;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.activity.GuideActivity;
import com.quarario.settting.SettingAcitivity;
import com.quarario.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Update check, download and install from the launcher and the settings screen; the launcher's Bluetooth receivers. */
public class UpdateTest extends AppTestBase {
    /** Where both screens save the download, on this machine's file system under Robolectric. */
    private static final File APK = new File("/sdcard/QuaraRio/quarario.apk");
    /**
     * The order matters: answerStorage compares the requested names with this list in order and
     * answers one result for each.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Two distinct signatures: OURS is given to the installed app, OTHER stands for a differently
     * signed archive.
     */
    private static final Signature OURS = new Signature("3082aa01"), OTHER = new Signature("3082bb02");

    /**
     * Holds the files served as downloads; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void noDownloadYet() {
        APK.delete();
        // The .tmp sibling is deleted too, so nothing from an earlier test is left in either file.
        new File(APK.getPath() + ".tmp").delete();
    }

    @After
    public void noNewerVersion() {
        // Clears the served version first, then the files on disk.
        api.setLatestVersion(null, null, null);
        noDownloadYet();
    }

    /** Puts version 1.1 on the server with a small file of its own as the download. */
    private byte[] serveNewer(String description) throws Exception {
        // The description is part of the bytes, so each served file differs and the saved download
        // can be compared byte for byte.
        byte[] bytes = ("PK\3\4 quarario 1.1 " + description).getBytes("UTF-8");
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        api.setLatestVersion("1.1", description, file);
        return bytes;
    }

    /** What PackageManager reads from the downloaded archive, and this app's own signature. */
    private static void archiveIs(String packageName, Signature... signatures) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed package gets OURS, the signature the screens compare the archive's
        // signature with.
        shadowOf(pm).getInternalMutablePackageInfo("com.quarario").signatures = new Signature[]{OURS};
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        // Registered under the download's absolute path, so it applies to the file the screens
        // save at APK.
        shadowOf(pm).setPackageArchiveInfo(APK.getAbsolutePath(), info);
    }

    private static PopupWindow shownPopup() {
        idleUntil("update popup", new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return p != null && p.isShowing();
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    /** Plays the system's permission screen: answers the storage permissions the screen asked for. */
    private static void answerStorage(final Activity activity, boolean grant) {
        idleUntil("permission request", new Callable<Boolean>() {
            public Boolean call() {
                // The permission request reaches the shadow as a started activity, and only after
                // the confirm click has been processed.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(names));
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // Granting also updates the app's permission set, so later permission checks agree
            // with the result delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result array has one entry per requested name, both the same.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
    }

    /** Runs the main looper one task at a time until done; true if {@code shown} held between two tasks. */
    private static boolean runUntil(String what, Callable<Boolean> done, Callable<Boolean> shown) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A limit of 10 s of wall-clock time, after which the test fails.
        long end = System.currentTimeMillis() + 10000;
        boolean seen = false;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            if (looper.isIdle()) {
                // An idle looper is waiting for a post from a background thread, so the loop
                // sleeps briefly instead of spinning.
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                // Checked after every task, because a ring or dialog may show and hide again
                // within one idle() call and never be seen.
                seen |= shown.call();
            }
        }
        return seen;
    }

    /** Starts the launcher with a newer version on the server and confirms its popup. */
    private static GuideActivity confirmOnGuide() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Confirms with the yes button, which starts the update on the launcher.
        shownPopup().getContentView().findViewById(R.id.fl_dialog_yes).performClick();
        return guide;
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** The download-failed toast shows, no installer starts, and the process exit is due. */
    private static void assertDownloadFailedOn(GuideActivity guide) {
        waitForToast("应用下载失败");
        // No installer may have started after a failed download.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertExitDue();
    }

    /**
     * The code's System.exit is queued about 3 s ahead. Only drawn frames move Robolectric's clock here
     * (15 ms each, well under 3 s in a test), and the queue is emptied after each test, so it never runs.
     */
    private static void assertExitDue() {
        // Reads the time of the last scheduled main-looper task, so the exit must be the last task
        // queued.
        long due = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("exit due in " + due + " ms", due > 2000 && due <= 3000);
    }

    private static void assertGoesHome(final GuideActivity guide) {
        idleUntil("home", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(guide).peekNextStartedActivity() != null;
            }
        });
        // Going home means HomeAcitivity started, the launcher is finishing and no update popup
        // was ever shown.
        assertEquals(HomeAcitivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** The installer the screen started: the download through the app's FileProvider, readable by the installer. */
    private static Intent installerFrom(final Activity activity) {
        idleUntil("installer", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Scheme and authority are joined into one string, so a single comparison checks that the
        // URI comes from the app's FileProvider.
        assertEquals("content://com.quarario.fileprovider", installer.getData().getScheme() + "://" + installer.getData().getAuthority());
        // Without this flag the installer could not read the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return installer;
    }

    @Test
    public void launchWithTheLatestVersionGoesHome() {
        // Version 1.0 is the installed one, as settings shows, so the launcher offers nothing and
        // goes home.
        api.setLatestVersion("1.0", "当前版本", null);
        assertGoesHome(Robolectric.buildActivity(GuideActivity.class).setup().get());
        // An empty body, an HTML error page and JSON without versionNo must each go straight home.
        for (String answer : new String[]{"", "<html>502 Bad Gateway</html>", "{\"code\":0,\"data\":{\"description\":\"新\"}}"}) {
            api.answerNext("clientversion/get_latest_version", answer);
            assertGoesHome(Robolectric.buildActivity(GuideActivity.class).setup().get());
        }
        // offered the installed version itself, confirm goes on to home
        api.answerNext("clientversion/get_latest_version", "{\"code\":0,\"data\":{\"versionNo\":\"1.0\"}}");
        GuideActivity guide = confirmOnGuide();
        assertEquals(HomeAcitivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void launchWithANewerVersionOffersItDownloadsAndInstalls() throws Exception {
        byte[] bytes = serveNewer("修复了若干问题");
        GuideActivity first = Robolectric.buildActivity(GuideActivity.class).setup().get();
        PopupWindow popup = shownPopup();
        assertEquals("修复了若干问题", text(popup, R.id.tv_dialog_content));
        // Declining closes the popup and finishes the launcher.
        popup.getContentView().findViewById(R.id.fl_dialog_no).performClick();
        assertFalse(popup.isShowing());
        assertTrue(first.isFinishing());

        // The archive matches the package and the signature, so the download passes the check.
        archiveIs("com.quarario", OURS);
        final GuideActivity guide = confirmOnGuide();
        answerStorage(guide, true);
        final View ring = guide.findViewById(R.id.p_progresss);
        boolean ringShown = runUntil("installer", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(guide).peekNextStartedActivity() != null;
            }
        }, new Callable<Boolean>() {
            public Boolean call() {
                return ring.getVisibility() == View.VISIBLE;
            }
        });
        // The ring must have shown at some point between two looper tasks while the download ran.
        assertTrue("progress ring shown while downloading", ringShown);
        assertArrayEquals(bytes, Files.readAllBytes(APK.toPath()));
        Intent installer = installerFrom(guide);
        try (InputStream in = guide.getContentResolver().openInputStream(installer.getData())) {
            // One spare byte in the buffer proves the provider gives exactly the downloaded bytes
            // and no more.
            byte[] read = new byte[bytes.length + 1];
            assertEquals(bytes.length, in.read(read));
            assertArrayEquals(bytes, Arrays.copyOf(read, bytes.length));
        }
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsShowsTheVersionAndChecksTheDownloadBeforeInstalling() throws Exception {
        ActivityController<SettingAcitivity> controller = Robolectric.buildActivity(SettingAcitivity.class).setup();
        SettingAcitivity settings = controller.get();
        TextView item = (TextView) settings.findViewById(R.id.update_version);
        assertEquals("当前版本:1.0", item.getText().toString());
        for (String page : new String[]{"", "<html>502 Bad Gateway</html>"}) {
            api.answerNext("clientversion/get_latest_version", page);
            item.performClick();
            PopupWindow failed = shownPopup();
            assertEquals("检测版本失败", text(failed, R.id.tv_dialog_content));
            // The loading dialog is closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            View root = failed.getContentView().getRootView();
            // A back key, down and then up, on the popup's root view must dismiss it.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(failed.isShowing());
        }
        item.performClick();
        PopupWindow popup = shownPopup();
        assertEquals("当前版本:1.0", text(popup, R.id.tv_dialog_title));
        assertEquals("当前版本为最新", text(popup, R.id.tv_dialog_content));
        popup.getContentView().findViewById(R.id.fl_dialog_yes).performClick();
        // With only 1.0 on the server, confirming starts nothing.
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // No archive info is registered yet in this test, so the check of this download fails.
        serveNewer("新增游戏列表");
        item.performClick();
        popup = shownPopup();
        assertEquals("新增游戏列表", text(popup, R.id.tv_dialog_content));
        popup.getContentView().findViewById(R.id.fl_dialog_yes).performClick();
        answerStorage(settings, true);
        boolean dialogShown = runUntil("check toast", toastIs("安装包校验失败"), new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof ProgressDialog && d.isShowing();
            }
        });
        assertTrue("progress dialog shown while downloading", dialogShown);
        idleUntil("progress dialog closed", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The dialog had reached 100 before closing, so the whole file was fetched before the
        // check.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        assertFalse("a foreign file is deleted", APK.exists());
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // With the archive registered, the same flow ends in the installer and the file is kept.
        archiveIs("com.quarario", OURS);
        item.performClick();
        shownPopup().getContentView().findViewById(R.id.fl_dialog_yes).performClick();
        installerFrom(settings);
        assertTrue(APK.exists());

        settings.findViewById(R.id.root_foot_back).performClick();
        controller.pause().stop().destroy();
        // After destroy an OPENWINDOWS event does not show the banner.
        RxBus2.getInstance().post(new FirstEvent("OPENWINDOWS"));
        assertEquals(View.GONE, settings.findViewById(R.id.windows).getVisibility());
    }

    @Test
    public void serverDownAtLaunchGoesHome() throws Exception {
        int port = Integer.getInteger("http.proxyPort", 18080);
        // With the server down, the launcher still goes home.
        api.stop();
        try {
            assertGoesHome(Robolectric.buildActivity(GuideActivity.class).setup().get());
        } finally {
            api = new ApiServer(port);
        }
    }

    @Test
    public void bluetoothReceiversFollowTheAdapterWhileTheLauncherShows() throws Exception {
        // A newer version holds the launcher on its popup instead of going home, so it stays
        // resumed while the broadcasts arrive.
        serveNewer("蓝牙");
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        shownPopup();
        Activity guide = controller.get();
        guide.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", Constant.bluetoothStatus);
        guide.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Constant.bluetoothStatus);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        guide.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            // The bond receiver logs under the tag "TAG"; any matching entry passes.
            logged |= "BOND_BONDED 配对成功".equals(item.msg);
        }
        assertTrue("bond state logged", logged);

        // After pause an ON broadcast leaves the status off, so the adapter receiver follows the
        // launcher only while it shows.
        controller.pause();
        guide.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Constant.bluetoothStatus);
        controller.stop().destroy();
    }

    @Test
    public void onlyThisAppSignedAlikeIsInstalled() throws Exception {
        serveNewer("签名");
        // Three archives, each rejected: our package with no signature, another package with our
        // signature, and our package with a foreign one.
        Object[][] archives = {{"com.quarario", new Signature[0]}, {"com.other.app", new Signature[]{OURS}},
                {"com.quarario", new Signature[]{OTHER}}};
        for (Object[] archive : archives) {
            // Each case downloads afresh into an empty place.
            noDownloadYet();
            // Granting in advance means no permission screen starts, so the confirm click leads
            // straight to the download.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            archiveIs((String) archive[0], (Signature[]) archive[1]);
            ShadowToast.reset();
            assertDownloadFailedOn(confirmOnGuide());
        }
    }

    @Test
    public void refusedPermissionsAndAFailedDownloadShowToasts() throws Exception {
        serveNewer("权限");
        GuideActivity guide = confirmOnGuide();
        // Denied storage: a toast, the exit queued, and nothing downloaded.
        answerStorage(guide, false);
        waitForToast("获取权限失败,即将退出应用");
        assertExitDue();
        assertFalse(APK.exists());

        // The served file points at a path that was never created, so the download fails even with
        // permission granted.
        api.setLatestVersion("1.1", "文件丢失", new File(tmp.getRoot(), "missing.apk"));
        guide = confirmOnGuide();
        answerStorage(guide, true);
        assertDownloadFailedOn(guide);
        assertFalse(APK.exists());
    }
}
