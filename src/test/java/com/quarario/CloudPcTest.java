package com.quarario;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quarario.Myapplication.Constant;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.api.Api;
import com.quarario.binding.PlatformBinding;
import com.quarario.nvstream.http.ComputerDetails;
import com.quarario.nvstream.http.NvHTTP;
import com.quarario.nvstream.http.PairingManager;
import com.quarario.stub.CloudPcServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud PC an order hands out: Home adds it, polls it, pairs with it and opens AppView on its apps. */
public class CloudPcTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeAcitivity> home;
    private ActivityController<AppView> appView;
    private String token;

    @After
    public void tearDown() throws Exception {
        if (appView != null) appView.destroy();
        if (home != null) home.destroy();
        if (token != null) { // one machine is shared by every test
            // Reads the running order's id from the time-status call and ends that order with this
            // test's token.
            okHttpUtils.post(Api.BASEURL_END_ORDER, "{\"id\":" + new JSONObject(okHttpUtils.get(Api.BASEURL_TIME_STATUS))
                    .getJSONObject("data").getInt("orderId") + "}", token);
        }
        cloud.setConfirmPairing(true);
        cloud.setConfirmMillis(500);
    }

    @Test
    public void startingAnOrderPairsAndListsTheApps() throws Exception {
        startHome(false);
        // The PC entry opens a popup whose frame-rate choice starts an order and adds the host.
        home.get().findViewById(R.id.home_pc).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pc_30fps).performClick();
        followAppView();
    }

    @Test
    public void connectingAgainNeedsNoNewPairing() throws Exception {
        startHome(true);
        connectFromOrderPopup();
        followAppView();
        // Nulled so tearDown does not destroy it a second time.
        appView.destroy();
        appView = null;
        cloud.setConfirmPairing(false); // a new pairing would fail now
        // The second connect can only reach AppView by reusing the pairing stored from the first.
        connectFromOrderPopup();
        followAppView();
    }

    @Test
    public void aHostThatIsNotRunningFailsTheAddUntilItIsStartedAgain() throws Exception {
        startHome(false);
        cloud.stop();
        try {
            home.get().findViewById(R.id.home_pc).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pc_60fps).performClick();
            waitForToast("添加电脑失败");
            // Leaves time for any late retry to start an activity, so the assertion below really
            // shows that none opened.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(home.get()).peekNextStartedActivity());
        } finally {
            // Replaces the static host even when an assertion fails, so later tests still have a
            // running one.
            cloud = new CloudPcServer(CLOUD_HTTPS, CLOUD_HTTP, "cloud-pc-1", Arrays.asList("Steam", "Desktop"));
        }
        connectFromOrderPopup();
        followAppView();
    }

    @Test
    public void theClientCertificateIsKeptAcrossStartsAndEachAudioRendererIsNew() {
        home = Robolectric.buildActivity(HomeAcitivity.class).setup(); // makes the certificate when the service connects
        shadowOf(Looper.getMainLooper()).idle();
        // The same certificate through the application and the activity context shows one crypto
        // provider is shared.
        X509Certificate first = PlatformBinding.getCryptoProvider(app).getClientCertificate();
        assertEquals(first, PlatformBinding.getCryptoProvider(home.get()).getClientCertificate());
        home.destroy();
        home = Robolectric.buildActivity(HomeAcitivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, PlatformBinding.getCryptoProvider(home.get()).getClientCertificate());
        // Two calls must return distinct renderer objects.
        assertNotSame(PlatformBinding.getAudioRenderer(), PlatformBinding.getAudioRenderer());
    }

    /** Another client pairing holds the host (409), then the host's owner declines, then confirms. */
    @Test
    public void theHostsPairingAnswers() throws Exception {
        startHome(false);
        // A 3 s confirmation keeps the host in its pairing state long enough for Home's attempt to
        // collide with it.
        cloud.setConfirmMillis(3000);
        // Static ports, so they also hold for later tests in the same run.
        setPorts();
        Thread other = new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs on its own thread because pair waits for the host's confirmation; it
                    // uses the PIN 1234 and no server info.
                    new NvHTTP("127.0.0.1", "another-phone", null, PlatformBinding.getCryptoProvider(app))
                            .getPairingManager().pair(null, "1234");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        other.start();
        idleUntil("the other pairing", hostState("pairing"));
        home.get().findViewById(R.id.home_pc).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pc_120fps).performClick();
        // Home's attempt is answered while the other pairing holds the host.
        waitForToast("配对已在进行中");
        cloud.setConfirmMillis(500); // the other pairing is waiting its 3 s already
        cloud.setConfirmPairing(false);
        waitForToast("配对失败");
        assertNull(shadowOf(home.get()).peekNextStartedActivity());
        // Home is expected to try again and open AppView once pairing is confirmed.
        cloud.setConfirmPairing(true);
        followAppView();
        // Waits for the other client's pairing to end before the test returns.
        other.join();
    }

    /** The host stops answering while Home pairs with it: no app list opens until it answers again. */
    @Test
    public void anOfflineHost() throws Exception {
        startHome(false);
        cloud.setConfirmMillis(3000);
        setPorts();
        // Read before the host stops, since it needs a live server.
        final String id = uuid();
        home.get().findViewById(R.id.home_pc).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pc_30fps).performClick();
        idleUntil("pairing", hostState("pairing"));
        // Cleared so that the next wait matches only a toast raised after the host stops.
        ShadowToast.reset();
        cloud.stop();
        try {
            idleUntil("the pairing error", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            // The binder's polling must mark this host OFFLINE by its unique id.
            idleUntil("an offline report", new Callable<Boolean>() {
                public Boolean call() {
                    ComputerDetails pc = binder.getComputer(id);
                    return pc != null && pc.state == ComputerDetails.State.OFFLINE;
                }
            });
            assertNull(shadowOf(home.get()).peekNextStartedActivity());
        } finally {
            cloud = new CloudPcServer(CLOUD_HTTPS, CLOUD_HTTP, "cloud-pc-1", Arrays.asList("Steam", "Desktop"));
        }
        followAppView();
    }

    /** The host answers over HTTPS only the client it paired; AppView shows the refusal. */
    @Test
    public void httpsRefusesAnUnpairedClient() throws Exception {
        setPorts();
        NvHTTP otherPhone = new NvHTTP("127.0.0.1", "another-phone", null, PlatformBinding.getCryptoProvider(app));
        PairingManager pm = otherPhone.getPairingManager();
        assertEquals(PairingManager.PairState.PAIRED, pm.pair(otherPhone.getServerInfo(), "1234"));
        assertTrue(binder.addComputerBlocking("127.0.0.1", true));
        binder.getComputer(uuid()).serverCert = pm.getPairedCert(); // this client holds the host's certificate, unpaired
        // With the host's certificate but this app's own id, the host still reports NOT_PAIRED.
        assertEquals(PairingManager.PairState.NOT_PAIRED, new NvHTTP("127.0.0.1", binder.getUniqueId(),
                pm.getPairedCert(), PlatformBinding.getCryptoProvider(app)).getPairState());
        // Opened directly with the name and UUID extras that Home would pass.
        appView = Robolectric.buildActivity(AppView.class, new Intent(app, AppView.class)
                .putExtra("Name", "cloud-pc-1").putExtra("UUID", uuid())).setup();
        idleUntil("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                // The toast must start with the app-list failure text and carry the 401 status.
                return toast != null && toast.startsWith("获取应用列表失败") && toast.contains("401");
            }
        });
    }

    /** A new user with balance, logged in as LoginActivity stores it; Home restores the login. */
    private void startHome(boolean orderRunning) throws Exception {
        String phone = newPhone();
        // Tops up 100; with a running order, Home must show 99, one less than this.
        api.topUp(phone, 100);
        JSONObject login = signUp(phone);
        token = login.getString("token");
        if (orderRunning) { // started on an earlier run of the app
            // Starts product 11 for the android client with this user's token.
            okHttpUtils.post(Api.BASEURL_START_ORDER, "{\"productId\":11,\"clientType\":\"android\"}", token);
        }
        storeLogin(login);
        home = Robolectric.buildActivity(HomeAcitivity.class).setup();
        idleUntil("the products and the balance", new Callable<Boolean>() {
            public Boolean call() {
                // Ready once a product price is filled in, the balance matches, and with an order
                // also the windows entry is shown and a host address is set.
                return ((TextView) home.get().findViewById(R.id.home_tv_1_price)).length() > 0
                        && (orderRunning ? "99" : "100").contentEquals(((TextView) home.get().findViewById(R.id.tv_price)).getText())
                        && (!orderRunning || home.get().findViewById(R.id.home_login_on).findViewById(R.id.windows).isShown()
                        && !Constant.sAddressHost.isEmpty());
            }
        });
    }

    private void connectFromOrderPopup() {
        // The windows entry in the logged-in area opens the order popup; its first item connects.
        home.get().findViewById(R.id.home_login_on).findViewById(R.id.windows).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_context1).performClick();
    }

    /** Builds the AppView that Home opens and waits for the host's name and apps. */
    private void followAppView() {
        idleUntil("AppView", new Callable<Boolean>() {
            public Boolean call() {
                // Peeks, so the intent is still there to be consumed when AppView is built.
                return shadowOf(home.get()).peekNextStartedActivity() != null;
            }
        });
        appView = Robolectric.buildActivity(AppView.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        final ListView list = (ListView) appView.get().findViewById(R.id.appview_list);
        idleUntil("the app list", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set only once the host's app list has arrived.
                return list.getAdapter() != null;
            }
        });
        assertEquals("cloud-pc-1", ((TextView) appView.get().findViewById(R.id.appview_host_name)).getText().toString());
        assertEquals(Arrays.asList("Steam", "Desktop"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        assertEquals(2, list.getAdapter().getCount());
    }

    private static void setPorts() {
        NvHTTP.HTTPS_PORT = CLOUD_HTTPS;
        NvHTTP.HTTP_PORT = CLOUD_HTTP;
    }

    private static String uuid() throws Exception {
        // Asks the host's server info over HTTP with no certificate, as client "x", and reads its
        // uniqueid.
        return NvHTTP.getXmlString(new NvHTTP("127.0.0.1", "x", null, null).getServerInfo(), "uniqueid");
    }

    private static Callable<Boolean> hostState(final String state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls the host's reported state field on each call.
                return state.equals(NvHTTP.getXmlString(new NvHTTP("127.0.0.1", "x", null, null).getServerInfo(), "state"));
            }
        };
    }
}
