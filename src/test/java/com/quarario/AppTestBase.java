package com.quarario;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.computers.ComputerManagerService;
import com.quarario.stub.ApiServer;
import com.quarario.stub.CloudPcServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-ins once, plays the host's part (services, started activities) and waits for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer api;
    protected static CloudPcServer cloud;
    protected static final int CLOUD_HTTPS = Integer.getInteger("cloudpc.port", 47984), CLOUD_HTTP = CLOUD_HTTPS + 5;
    private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000000));

    @Before
    public void startStandIns() throws Exception {
        if (api == null) {
            api = new ApiServer(Integer.getInteger("http.proxyPort", 18080));
            cloud = new CloudPcServer(CLOUD_HTTPS, CLOUD_HTTP, "cloud-pc-1", Arrays.asList("Steam", "Desktop"));
        }
        api.setUnitMillis(60000);
        api.setCloudPc("127.0.0.1", CLOUD_HTTPS + "," + CLOUD_HTTP, "47998,47999,48000", 1);
        Constant.clearData();
        MyApplication.clearApp();
        Constant.sUserOrderState = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.CHANGE_CONFIGURATION);
        ComputerManagerService service = Robolectric.setupService(ComputerManagerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ComputerManagerService.class), service.onBind(null));
    }

    /** A phone number no other test has used in this run. */
    protected static String newPhone() {
        return "139" + String.format("%08d", phones.incrementAndGet() % 100000000);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForToast(final String text) {
        idleUntil("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Builds the activity that {@code from} started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
