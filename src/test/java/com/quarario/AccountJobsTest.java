/*
 * Robolectric tests that walk through sign-up, login, password reset, the profile, invites, logout
 * and offline start the way a user would. They tap views and type into fields on real
 * HomeAcitivity, LoginActivity, PersonalInforActivity and SettingAcitivity instances, talking to
 * the ApiServer held in api. Asynchronous answers are awaited with idleUntil and waitForToast.
 * restartApp stands in for the process ending: statics are cleared and stored preferences stay.
 * Tests that stop the server always rebuild it in a finally block on the same http.proxyPort port
 * (default 18080), so later tests still have a server.
 */
package com.quarario;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quarario.Login.LoginActivity;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.activity.PersonalInforActivity;
import com.quarario.api.Api;
import com.quarario.settting.SettingAcitivity;
import com.quarario.stub.ApiServer;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, tried as a new user would, through the app's own screens. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Eight characters of letters and digits, so it passes the app's password rule; every sign-up
     * here uses it.
     */
    private static final String PASSWORD = "abc12345";
    /**
     * Every home() controller goes here, so closeHomes can tear each one down after the test.
     */
    private final List<ActivityController<HomeAcitivity>> homes = new ArrayList<>();

    @After
    public void closeHomes() {
        for (ActivityController<HomeAcitivity> home : homes) {
            // signUpElsewhere and restartApp may already have destroyed some homes; the check
            // stops a controller from being destroyed a second time.
            if (!home.get().isDestroyed()) {
                home.pause().stop().destroy();
            }
        }
    }

    @Test
    public void homeShowsProductsAndFillsTheFpsPopup() {
        // Signing in first matters: the PC tile offers nothing until a user is logged in and the
        // product list has loaded.
        HomeAcitivity home = loggedInHome(newPhone());
        assertEquals("云电脑", text(home, R.id.home_tv_1_name));
        assertEquals("高配云电脑，1元/分钟起", text(home, R.id.home_tv_1_price));
        assertEquals("Xbox", text(home, R.id.home_tv_2_name));
        assertEquals("Xbox 云游戏，敬请期待", text(home, R.id.home_tv_2_price));
        assertEquals("PS4", text(home, R.id.home_tv_3_name));
        assertEquals("PS4 云游戏，敬请期待", text(home, R.id.home_tv_3_price));
        tap(home, R.id.home_pc);
        // The fps prices on the PC popup come from the same product answer as the tile texts.
        View popup = latestPopup().getContentView();
        assertEquals("30帧 1元/分钟", text(popup, R.id.pc_30fps_peice));
        assertEquals("60帧 2元/分钟", text(popup, R.id.pc_60fps_peice));
        assertEquals("120帧 3元/分钟", text(popup, R.id.pc_120fps_peice));
    }

    @Test
    public void newNumberSetsPasswordAndHomeShowsNicknameAndBalance() {
        String phone = newPhone();
        HomeAcitivity home = home();
        // A fresh number gets a code and then sets a password; the returned screen lets the test
        // check that it closed.
        LoginActivity login = signUpOnScreen(home, phone);
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_login_on).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_login_inc).getVisibility());
        // A new account starts with no balance, shown as 0.0.
        assertEquals("0.0", text(home, R.id.tv_price));
        // The Analytics shadow records the id the app signed in to analytics with; it should be
        // the phone number.
        assertEquals(phone, Analytics.profile);
    }

    /** The analytics library, as far as it learns who signed in (named in robolectric.properties). */
    @Implements(MobclickAgent.class)
    public static class Analytics {
        /**
         * Holds the last id signed in. It is never reset, so only the fresh number each test uses
         * proves which sign-in set it.
         */
        static String profile;

        @Implementation
        protected static void onProfileSignIn(String id) {
            // Replaces the library call, so the test only records the id.
            profile = id;
        }
    }

    // The phone and password rules: each gives its toast and sends nothing
    @Test
    @Config(qualifiers = "hdpi")
    public void phoneCodeAndPasswordRules() {
        String phone = newPhone();
        HomeAcitivity home = home();
        LoginActivity login = openLogin(home);
        // Dropping the first digit makes the number too short, so both buttons refuse it.
        type(login, R.id.ed_phone_input, phone.substring(1));
        tapForToast(login, R.id.get_phone_code, "请输入正确的手机号");
        tapForToast(login, R.id.phone_login_sure, "请输入正确的手机号");
        // No code exists for the short number, which proves the server got no send request.
        assertNull(api.smsCode(phone.substring(1)));
        type(login, R.id.ed_phone_input, phone);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        // The code field is still empty at this point, so the code rule fires.
        tapForToast(login, R.id.phone_login_sure, "请输入正确的验证码");
        type(login, R.id.ed_phone_code, api.smsCode(phone));
        tap(login, R.id.phone_login_sure);
        idleUntilText(login, R.id.tv_login, "设置登录密码");
        // On the set-password page both fields have the same size.
        assertEquals("360x60 360x60", fieldSizes(login));
        // Cases in order: empty, mismatch, 5 characters, 21 characters, digits only, letters only.
        // The last four all give the same rule message.
        String[][] cases = {{"", "", "密码不能为空"}, {PASSWORD, PASSWORD + "x", "两次输入的密码不一致"},
                {"ab12c", "ab12c", "密码须为6-20位，不能全为数字、全为字母或全为符号"},
                {"abc123456789012345678", "abc123456789012345678", "密码须为6-20位，不能全为数字、全为字母或全为符号"},
                {"12345678", "12345678", "密码须为6-20位，不能全为数字、全为字母或全为符号"},
                {"abcdefgh", "abcdefgh", "密码须为6-20位，不能全为数字、全为字母或全为符号"}};
        for (String[] c : cases) {
            // On this page the phone field holds the password and the code field holds its
            // confirmation.
            type(login, R.id.ed_phone_input, c[0]);
            type(login, R.id.ed_phone_code, c[1]);
            tapForToast(login, R.id.phone_login_sure, c[2]);
        }
        // nothing was sent: the server would have used up the access code
        type(login, R.id.ed_phone_input, PASSWORD);
        type(login, R.id.ed_phone_code, PASSWORD);
        tap(login, R.id.phone_login_sure);
        // Reaching the nickname shows that the code checked earlier was still accepted after all
        // the refused tries.
        idleUntilText(home, R.id.tv_name, nickname(phone));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void passwordLoginAndWrongPassword() {
        String phone = newPhone();
        // The number now has a password on the server, but this device has no stored login.
        signUpElsewhere(phone);
        HomeAcitivity home = home();
        LoginActivity login = openLogin(home);
        // The first tap switches to password mode, where both fields are full size.
        tap(login, R.id.password_to_login);
        assertEquals("360x60 360x60", fieldSizes(login));
        // The second tap goes back to code mode, where the code field shrinks to 180px wide; the
        // third tap returns to password mode for the login.
        tap(login, R.id.password_to_login);
        assertEquals("360x60 180x60", fieldSizes(login));
        tap(login, R.id.password_to_login);
        type(login, R.id.ed_phone_input, phone);
        type(login, R.id.ed_phone_code, "wrong123");
        // A wrong password must leave the screen open, so the retry below works on the same
        // screen.
        tapForToast(login, R.id.phone_login_sure, "密码错误");
        type(login, R.id.ed_phone_code, PASSWORD);
        tap(login, R.id.phone_login_sure);
        idleUntilText(home, R.id.tv_name, nickname(phone));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_login_on).getVisibility());
    }

    // A number that has a password logs in with a code alone
    @Test
    public void knownNumberLogsInWithACode() {
        String phone = newPhone();
        signUpElsewhere(phone);
        // The top-up is made before login, so the balance read at login shows 3.
        api.topUp(phone, 3);
        HomeAcitivity home = home();
        LoginActivity login = openLogin(home);
        type(login, R.id.ed_phone_input, phone);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        type(login, R.id.ed_phone_code, api.smsCode(phone));
        tap(login, R.id.phone_login_sure);
        idleUntilText(home, R.id.tv_name, nickname(phone));
        assertEquals("3", text(home, R.id.tv_price));
        // Login stores ISLOGIN as TRUE in the config preferences.
        assertEquals("TRUE", home.getSharedPreferences("config", 0).getString("ISLOGIN", null));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void forgotPasswordSetsANewOne() {
        String phone = newPhone();
        signUpElsewhere(phone);
        HomeAcitivity home = home();
        LoginActivity login = openLogin(home);
        // Forgot-password mode uses the same phone and code fields, but the code goes to reset.
        tap(login, R.id.forgot_password);
        type(login, R.id.ed_phone_input, phone);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        type(login, R.id.ed_phone_code, api.smsCode(phone));
        tap(login, R.id.phone_login_sure);
        idleUntilText(login, R.id.tv_login, "设置登录密码");
        assertEquals("360x60 360x60", fieldSizes(login));
        type(login, R.id.ed_phone_input, "new4567x");
        type(login, R.id.ed_phone_code, "new4567x");
        // A successful reset closes the login screen without logging in; the user must log in
        // again.
        tapForToast(login, R.id.phone_login_sure, "密码重置成功，请登录");
        assertTrue(login.isFinishing());

        login = openLogin(home);
        tap(login, R.id.password_to_login);
        type(login, R.id.ed_phone_input, phone);
        type(login, R.id.ed_phone_code, PASSWORD);
        // The old password is now refused, and only the new one logs in.
        tapForToast(login, R.id.phone_login_sure, "密码错误");
        type(login, R.id.ed_phone_code, "new4567x");
        tap(login, R.id.phone_login_sure);
        idleUntilText(home, R.id.tv_name, nickname(phone));
    }

    @Test
    public void restartKeepsTheUserAndReadsTheBalance() {
        String phone = newPhone();
        String token = loggedInToken(phone);
        // The top-up comes after login, so only a fresh read after restart can show it; 7.5 is
        // expected as 7.
        api.topUp(phone, 7.5);
        restartApp();
        HomeAcitivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_login_on).getVisibility());
        assertEquals(nickname(phone), text(home, R.id.tv_name));
        // The token read back after restart is the one login stored.
        assertEquals(token, MyApplication.sToken);
        idleUntilText(home, R.id.tv_price, "7");
        assertTrue(MyApplication.sIsLogin);
    }

    @Test
    public void personalCentreShowsTheProfile() throws Exception {
        String phone = newPhone();
        HomeAcitivity home = loggedInHome(phone);
        api.topUp(phone, 12.8);
        tap(home, R.id.tv_name);
        PersonalInforActivity me = follow(home, PersonalInforActivity.class);
        idleUntilText(me, R.id.person_info_phone, phone);
        // The account id is the server's number; only its digit form is checked.
        assertTrue(text(me, R.id.person_info_id).matches("账户ID: \\d+"));
        assertEquals("昵称: " + nickname(phone), text(me, R.id.person_info_nickname));
        assertEquals("未绑定", text(me, R.id.person_info_qq));
        assertEquals("未绑定", text(me, R.id.person_info_wechat));
        assertEquals("未绑定", text(me, R.id.person_info_email));
        // 12.8 is expected as 12, in the profile line and the home balance alike.
        assertEquals("账户余额: 12", text(me, R.id.person_info_balance));
        assertEquals("12", text(me, R.id.tv_price));
        // Server down: each request closes its dialog and says so. Back up, it knows no user: the
        // refused bill closes its dialog too; after a new login a pull down loads the bill.
        int port = Integer.getInteger("http.proxyPort", 18080);
        api.stop();
        try {
            tap(home, R.id.tv_name);
            me = follow(home, PersonalInforActivity.class);
            // The profile request fails while the server is down; the screen reports it with a
            // toast.
            waitForToast("获取个人信息失败");
            // Each failure must close its loading dialog, or the screen would stay blocked.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            tapForToast(me, R.id.pay_ll_invite, "获取邀请码失败");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            tapForToast(me, R.id.pay_ll_bill, "网络异常");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Rebuilt in finally, so a failed assertion still leaves a server for later tests.
            api = new ApiServer(port);
        }
        tap(me, R.id.root_foot_back);
        tap(me, R.id.pay_ll_bill);
        // The new server knows no user, so the bill request is refused; the wait ends once its
        // dialog has closed.
        idleUntil("refused bill", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Signing up straight on the server and placing the token in the app makes the app a user
        // the new server knows, without walking the screens again.
        MyApplication.sToken = signUp(phone).getString("token");
        final RecyclerView bill = (RecyclerView) me.findViewById(R.id.pay_rv);
        // A pull-to-refresh gesture on the layout reloads the bill.
        pull(me.findViewById(R.id.pay_refreshLayout), 1);
        idleUntil("bill", new Callable<Boolean>() {
            public Boolean call() {
                // An adapter appears only once bill data has arrived.
                return bill.getAdapter() != null;
            }
        });
    }

    // The invite code, then another user logs in on the same home and gets their own code
    @Test
    public void inviteCodeFromHomeAndPersonalCentre() throws Exception {
        // link is the start the QR text must have; copied is the start of the clipboard text after
        // tapping copy.
        String link = "http://testgame.cloudplay.example/inviteRegister?inviteCode=",
                copied = "星河云游戏平台，游戏免下载、安装，即联即玩PC游戏大作；点击链接注册.http://game.cloudplay.example/inviteRegister?inviteCode=";
        HomeAcitivity home = loggedInHome(newPhone());
        tap(home, R.id.home_invite);
        // The home invite tile and the profile invite row must both show the same user's code.
        String code = checkInvitePopup(link, copied);
        tap(home, R.id.tv_name);
        PersonalInforActivity me = follow(home, PersonalInforActivity.class);
        tap(me, R.id.pay_ll_invite);
        // The profile popup uses other link and copy texts but must carry the same code.
        assertEquals(code, checkInvitePopup("http://testgame.platform.example/inviteRegister?inviteCode=",
                "星河云云游戏平台，游戏免下载、安装，即联即玩PC游戏大作；点击链接注册.http://game.platform.example/inviteRegister?inviteCode="));
        tap(home, R.id.ll_setting);
        // Logs out through settings, so the next sign-up is a second user on the same home.
        tapForToast(follow(home, SettingAcitivity.class), R.id.exit_login, "退出成功");
        signUpOnScreen(home, newPhone());
        tap(home, R.id.home_invite);
        String code2 = checkInvitePopup(link, copied);
        // The second popup's code must match the code the server gives through okHttpUtils.get for
        // the current user.
        assertEquals(new JSONObject(okHttpUtils.get(Api.BASEURL_GETINVITE_CODE)).getJSONObject("data")
                .getJSONObject("inviteCode").getString("inviteCode"), code2);
        assertFalse(code.equals(code2));
    }

    @Test
    public void logOutForgetsTheUser() throws Exception {
        HomeAcitivity home = loggedInHome(newPhone());
        // Kept so the test can later check that the server no longer takes it.
        String token = MyApplication.sToken;
        tap(home, R.id.ll_setting);
        SettingAcitivity settings = follow(home, SettingAcitivity.class);
        tapForToast(settings, R.id.exit_login, "退出成功");
        assertTrue(settings.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_login_inc).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_login_on).getVisibility());
        assertEquals("", MyApplication.sToken);
        // Logout must remove the stored token and user name as well, or a restart would log the
        // user back in.
        assertFalse(home.getSharedPreferences("config", 0).contains("TOKEN_LOGIN"));
        assertFalse(home.getSharedPreferences("USER_INFO", 0).contains("USERNAME"));
        // Posting with the old token gets code 100, which shows that logout also ended the session
        // on the server.
        assertEquals(100, new JSONObject(okHttpUtils.post(Api.BASEURL_GETMYINFO, "{}", token)).getInt("code"));
        // After a restart the user must still be logged out.
        restartApp();
        home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_login_inc).getVisibility());
        assertFalse(MyApplication.sIsLogin);
    }

    @Test
    public void productsLoadWhenTheNetworkComesBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, and the server is stopped below, so the first product load fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        int port = Integer.getInteger("http.proxyPort", 18080);
        api.stop();
        final HomeAcitivity home;
        try {
            home = home();
            // The home start load is done once its loading dialog has closed.
            idleUntil("failed load", new Callable<Boolean>() {
                public Boolean call() {
                    return !ShadowDialog.getLatestDialog().isShowing();
                }
            });
        } finally {
            api = new ApiServer(port);
        }
        // Nothing was loaded, so the tile text stays empty.
        assertEquals("", text(home, R.id.home_tv_1_price));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes the home screen load the products again.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntilText(home, R.id.home_tv_1_price, "高配云电脑，1元/分钟起");
        assertEquals("PS4", text(home, R.id.home_tv_3_name));
    }

    @Test
    public void tilesNeedALoginAndConsolesAreComingSoon() throws Exception {
        int port = Integer.getInteger("http.proxyPort", 18080);
        api.stop();
        HomeAcitivity home;
        try {
            home = home();
            idleUntil("failed load", new Callable<Boolean>() {
                public Boolean call() {
                    return !ShadowDialog.getLatestDialog().isShowing();
                }
            });
            // Without a login every tile opens the login screen; getNextStartedActivity takes the
            // intent off the queue, so each tap is checked on its own.
            for (int tile : new int[]{R.id.home_pc, R.id.home_xbox, R.id.home_ps4, R.id.home_gamelist, R.id.home_pay,
                    R.id.home_task, R.id.home_invite}) {
                tap(home, tile);
                Intent next = shadowOf(home).getNextStartedActivity();
                assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            }
        } finally {
            api = new ApiServer(port);
        }
        // logged in, but the product list never loaded: the PC tile has nothing to offer yet
        signUpOnScreen(home, newPhone());
        tap(home, R.id.home_pc);
        // No products loaded, so tapping the PC tile opens no popup.
        assertNull(latestPopup());
        for (int tile : new int[]{R.id.home_xbox, R.id.home_ps4}) {
            tapForToast(home, tile, "敬请期待");
            // The console tiles only show a toast and start no screen.
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    // The server's error answers on the login screen, then a page not from it, then no answer
    @Test
    public void serverRefusals() throws Exception {
        // Three fresh numbers: one with a password, one the server never saw, and one that has an
        // account from the top-up but no password.
        String registered = newPhone(), unknown = newPhone(), noPassword = newPhone();
        signUpElsewhere(registered);
        api.topUp(noPassword, 1);
        LoginActivity login = openLogin(home());
        type(login, R.id.ed_phone_input, unknown);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        // Picks whichever of the two codes differs from the one sent: if 000000 was sent, 111111
        // is typed.
        type(login, R.id.ed_phone_code, "000000".equals(api.smsCode(unknown)) ? "111111" : "000000");
        tapForToast(login, R.id.phone_login_sure, "验证码错误");
        tap(login, R.id.password_to_login);
        type(login, R.id.ed_phone_code, PASSWORD);
        // In password mode an unknown number is refused before any password check.
        tapForToast(login, R.id.phone_login_sure, "该手机号未注册");
        type(login, R.id.ed_phone_input, noPassword);
        // An account without a password is sent back to code login.
        tapForToast(login, R.id.phone_login_sure, "请先用验证码登录并设置密码");

        login = openLogin(home());
        tap(login, R.id.forgot_password);
        type(login, R.id.ed_phone_input, unknown);
        // A number the server does not know cannot get a reset code.
        tapForToast(login, R.id.get_phone_code, "短信发送失败");
        type(login, R.id.ed_phone_input, registered);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        type(login, R.id.ed_phone_code, "000000".equals(api.smsCode(registered)) ? "111111" : "000000");
        // In reset mode a wrong code gives its own message, unlike the login message above.
        tapForToast(login, R.id.phone_login_sure, "验证码校验失败");

        // Two screens with the same input: login switches modes during the test, while sms stays
        // in code mode for a last try once the server is gone.
        LoginActivity sms = openLogin(home());
        login = openLogin(home());
        for (LoginActivity a : new LoginActivity[]{sms, login}) {
            type(a, R.id.ed_phone_input, unknown);
            type(a, R.id.ed_phone_code, "000000");
        }
        int port = Integer.getInteger("http.proxyPort", 18080);
        try {
            // answerNext makes the server's next reply on that path an HTML page instead of the
            // answer the app expects.
            api.answerNext("auth/complex_login", "<html></html>");
            tapForToast(login, R.id.phone_login_sure, "网络异常");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            api.answerNext("auth/login_send_sms", "<html></html>");
            tapForToast(login, R.id.get_phone_code, "短信发送失败");
            tap(login, R.id.forgot_password);
            api.answerNext("auth/rest_password_send_sms", "<html></html>");
            tapForToast(login, R.id.get_phone_code, "短信发送失败");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // After a failed send the button is enabled again and the code button offers to
            // resend.
            assertTrue(login.findViewById(R.id.phone_login_sure).isEnabled());
            assertEquals("重新发送", text(login, R.id.get_phone_code));
            api.answerNext("auth/reset_password_confirm_sms", "<html></html>");
            tapForToast(login, R.id.phone_login_sure, "网络异常");
            api.stop();
            // With the server stopped, the request fails outright; it still must close its dialog.
            tapForToast(login, R.id.phone_login_sure, "网络异常");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            tapForToast(sms, R.id.phone_login_sure, "网络异常");
            // Waits until no thread's stack mentions LoginActivity, so no request started by these
            // screens runs into the next test.
            idleUntil("login threads end", new Callable<Boolean>() {
                public Boolean call() {
                    for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
                        if (Arrays.toString(trace).contains("LoginActivity")) return false;
                    }
                    return true;
                }
            });
        } finally {
            // The server may already be stopped here; stopping again before rebuilding covers a
            // failure that came earlier.
            api.stop();
            api = new ApiServer(port);
        }
    }

    // A token the server no longer knows: the user-only answers fail and the next start logs out
    @Test
    public void staleToken() throws Exception {
        HomeAcitivity home = loggedInHome(newPhone());
        // Logging out straight through the API makes the server forget the token while the app
        // still holds it.
        okHttpUtils.get(Api.BASEURL_OUT_LOGIN);
        tapForToast(home, R.id.home_invite, "获取邀请码失败");
        tap(home, R.id.tv_name);
        follow(home, PersonalInforActivity.class);
        waitForToast("获取个人信息失败");
        restartApp();
        home = home();
        // At the next start the app sees that the stored token is refused and shows the logged-out
        // views.
        idleUntil("logged out", visible(home, R.id.home_login_inc));
        assertFalse(MyApplication.sIsLogin);
        // The stale login is also removed from both preference files.
        assertFalse(home.getSharedPreferences("config", 0).contains("ISLOGIN"));
        assertFalse(home.getSharedPreferences("USER_INFO", 0).contains("USERNAME"));
    }

    // --- the ways a user goes ---

    private HomeAcitivity home() {
        // setup takes the activity through create, start, resume and visible, so its views can be
        // tapped right away.
        ActivityController<HomeAcitivity> home = Robolectric.buildActivity(HomeAcitivity.class).setup();
        homes.add(home);
        return home.get();
    }

    private static LoginActivity openLogin(HomeAcitivity home) {
        tap(home, R.id.home_login_head);
        // follow returns the screen that the tap on the login head started.
        return follow(home, LoginActivity.class);
    }

    /** A new user gets a code and sets a password on the login screen opened from home. */
    private static LoginActivity signUpOnScreen(HomeAcitivity home, String phone) {
        LoginActivity login = openLogin(home);
        type(login, R.id.ed_phone_input, phone);
        tapForToast(login, R.id.get_phone_code, "验证码已发送");
        type(login, R.id.ed_phone_code, api.smsCode(phone));
        tap(login, R.id.phone_login_sure);
        // The set-password page is what a new number reaches after a correct code.
        idleUntilText(login, R.id.tv_login, "设置登录密码");
        type(login, R.id.ed_phone_input, PASSWORD);
        type(login, R.id.ed_phone_code, PASSWORD);
        tap(login, R.id.phone_login_sure);
        // Login is complete only once home shows the nickname.
        idleUntilText(home, R.id.tv_name, nickname(phone));
        return login;
    }

    /** A home whose new user got a code and set a password. */
    private HomeAcitivity loggedInHome(String phone) {
        final HomeAcitivity home = home();
        signUpOnScreen(home, phone);
        // Also waits for the product list, so tests can use the tiles at once.
        idleUntil("products", new Callable<Boolean>() {
            public Boolean call() {
                return !text(home, R.id.home_tv_1_price).isEmpty();
            }
        });
        return home;
    }

    private String loggedInToken(String phone) {
        loggedInHome(phone);
        // The token the app stored at login, which restart tests compare against.
        return MyApplication.sToken;
    }

    /** The number gets a password on another device: this one has no stored login. */
    private void signUpElsewhere(String phone) {
        loggedInHome(phone);
        closeHomes();
        // Both preference files are cleared, so this device keeps nothing of that login.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().clear().commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", 0).edit().clear().commit();
        restartApp();
    }

    /** The process ends (homes closed, statics gone); the stored preferences stay. */
    private void restartApp() {
        closeHomes();
        // These clear the static state, as a process that ended would lose it.
        Constant.clearData();
        MyApplication.clearApp();
    }

    private String checkInvitePopup(String link, String copied) throws Exception {
        // The popup is ready once it shows the share_image view with its QR code.
        idleUntil("invite popup", new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow p = latestPopup();
                return p != null && p.isShowing() && p.getContentView().findViewById(R.id.share_image) != null;
            }
        });
        View popup = latestPopup().getContentView();
        Bitmap qr = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.share_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells ZXing the image is only the code, which is how QRcodeImageUtils draws
        // it.
        String link1 = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(link1, link1.startsWith(link));
        String code = link1.substring(link.length());
        // Anything longer than three characters after the link counts as a real code.
        assertTrue(code.length() > 3);
        tapForToast(popup, R.id.share_context, "复制成功");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(copied + code, clipboard.getText().toString());
        // Dismissed so the next checkInvitePopup waits for a new popup, not this one.
        latestPopup().dismiss();
        return code;
    }

    // --- small helpers ---

    private static String nickname(String phone) {
        // The nickname is the prefix plus the last four digits, so a number ending 1234 gives the
        // prefix followed by 1234.
        return "玩家" + phone.substring(phone.length() - 4);
    }

    /** Phone field and code field, width x height in pixels. */
    private static String fieldSizes(Activity a) {
        // These are layout params, so the sizes are the ones the screen set, not measured ones.
        ViewGroup.LayoutParams p = a.findViewById(R.id.ed_phone_input).getLayoutParams(), c = a.findViewById(R.id.ed_phone_code).getLayoutParams();
        return p.width + "x" + p.height + " " + c.width + "x" + c.height;
    }

    private static PopupWindow latestPopup() {
        // Robolectric's most recent popup in the app; null before any popup has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        // performClick runs the listener at once, on the test thread.
        a.findViewById(id).performClick();
    }

    private static void tapForToast(Activity a, int id, String toast) {
        tapForToast(a.getWindow().getDecorView(), id, toast);
    }

    private static void tapForToast(View root, int id, String toast) {
        // Clearing earlier toasts means waitForToast can only match the toast from this tap.
        ShadowToast.reset();
        root.findViewById(id).performClick();
        waitForToast(toast);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idleUntilText(final Activity a, final int id, final String expected) {
        // Polls until the view shows exactly the expected text; that text also names the wait.
        idleUntil(expected, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(a, id));
            }
        });
    }

    private static Callable<Boolean> visible(final Activity a, final int id) {
        // A wait condition, true once the view is VISIBLE.
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }
}
