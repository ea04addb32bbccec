package com.quarario;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.api.Api;
import com.quarario.computers.ComputerManagerService;
import com.quarario.stub.ApiServer;
import com.quarario.stub.CloudPcServer;
import com.quarario.utils.SPUtils;

import org.json.JSONObject;
import org.junit.After;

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
    protected ComputerManagerService service;
    protected ComputerManagerService.ComputerManagerBinder binder;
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
        service = Robolectric.setupService(ComputerManagerService.class);
        binder = (ComputerManagerService.ComputerManagerBinder) service.onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ComputerManagerService.class), binder);
    }

    /** Robolectric does not tell a directly bound service that its clients left: its polling stops here. */
    @After
    public void stopService() {
        service.onDestroy();
    }

    /** Signs a user up through the server (SMS code, then a password); answers its login data (token, customer). */
    protected static JSONObject signUp(String phone) throws Exception {
        okHttpUtils.get(Api.BASEURL_SEND_SMS + "?mobile=" + phone, false);
        JSONObject sms = new JSONObject().put("mobile", phone).put("loginType", 2).put("mobileAuthCode", api.smsCode(phone));
        String code = new JSONObject(okHttpUtils.post(Api.BASEURL_PHONE_LOGIN, sms.toString())).getJSONObject("data").getString("acccessAuthCode");
        JSONObject pw = new JSONObject().put("mobile", phone).put("acccessAuthCode", code).put("password", "abc12345");
        return new JSONObject(okHttpUtils.post(Api.BASEURL_SET_PASSWORD, pw.toString())).getJSONObject("data");
    }

    /** Stores the login as LoginActivity does, so that the next Home restores it. */
    protected static void storeLogin(JSONObject login) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SPUtils.putString(app, "TOKEN_LOGIN", login.getString("token"));
        SPUtils.putString(app, "ISLOGIN", "TRUE");
        app.getSharedPreferences("USER_INFO", 0).edit().putString("USERNAME", login.getJSONObject("customer").getString("nickname"))
                .putString("USERHEAD", login.getJSONObject("customer").getString("avatar")).commit();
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

    /** A finger drags up (dir -1) across the refresh layout, as at the end of a list, or down (1) as at its top. */
    protected static void pull(View layout, int dir) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = dir < 0 ? layout.getHeight() - 5 : 5;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dir * i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dir * 400, 0));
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
