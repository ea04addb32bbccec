/*
 * Drives the order, bill, recharge, daily-task, game-list and banner screens under Robolectric
 * against the stub API server, checking both what the screens show and what the server records.
 * Most tests sign up a fresh phone number, top it up and open Home through home(), which stores
 * the login and waits until a price and the balance have loaded. The field home keeps Home's
 * controller so that closeHome can tear Home down and end any order the user still runs.
 * beginOrder and finishOrder start and end orders straight on the server, so a test can check a
 * screen restoring or reacting to an order it did not start. The wait helpers spin idleUntil on a
 * condition rather than idling once, because answers arrive from background requests.
 */
package com.quarario;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quarario.Login.LoginActivity;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.activity.GameListActivity;
import com.quarario.activity.PayActivity;
import com.quarario.activity.PersonalInforActivity;
import com.quarario.activity.TaskADailyctivity;
import com.quarario.api.Api;
import com.quarario.stub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders, bill, recharge records, daily tasks, game list and the order banner, through the screens. */
public class OrderJobsTest extends AppTestBase {
    /**
     * Set by home() and by gameList, and null in tests that never open Home; closeHome acts only
     * when it is set.
     */
    private ActivityController<HomeAcitivity> home;

    /** Orders other test classes leave running must not take the cloud PCs these tests need. */
    @Before
    public void freeMachines() {
        // Fifty free cloud PCs; orderRefusals shows that a count of zero makes an order answer
        // that no machine is free.
        machines(50);
    }

    private static void machines(int n) {
        // Offers n cloud PCs on the loopback address, with both cloud ports joined by a comma and
        // three stream ports.
        api.setCloudPc("127.0.0.1", CLOUD_HTTPS + "," + CLOUD_HTTP, "47998,47999,48000", n);
    }

    /** Closes Home (its polling stops) and ends the user's order, if one still runs. */
    @After
    public void closeHome() throws Exception {
        if (home != null) {
            // Home is closed before the status check, so its polling has stopped first.
            home.pause().stop().destroy();
            JSONObject status = new JSONObject(okHttpUtils.get(Api.BASEURL_TIME_STATUS));
            // A successful status answer with orderId 0 means no order runs, as endOrderFromPopup
            // asserts after ending one; any other id is ended with the app's current token.
            if (status.getInt("code") == 0 && status.getJSONObject("data").getInt("orderId") != 0) {
                finishOrder(MyApplication.sToken, status.getJSONObject("data").getInt("orderId"));
            }
        }
    }

    /** Logs in again from another device: a second token of the same user. */
    private static String otherDevice(String phone) throws Exception {
        // A password login of type 1 gives a second token, so a test can act for the same user
        // without touching the app's own token.
        JSONObject pw = new JSONObject().put("mobile", phone).put("loginType", 1).put("password", "abc12345");
        return server(Api.BASEURL_PHONE_LOGIN, pw.toString(), "").getJSONObject("data").getString("token");
    }

    /** Stores the login as LoginActivity does and opens Home, which restores it; waits for products and balance. */
    private HomeAcitivity home(JSONObject login) throws Exception {
        storeLogin(login);
        // setup() runs create, start and resume, so Home starts restoring the stored login at
        // once.
        home = Robolectric.buildActivity(HomeAcitivity.class).setup();
        final HomeAcitivity h = home.get();
        idleUntil("home loaded", new Callable<Boolean>() {
            public Boolean call() {
                // Both must be filled: the first product tile's price and the shared balance. The
                // tests below read the header price and start orders right after this.
                return text(h, R.id.home_tv_1_price).length() > 0 && !Constant.sBalance.isEmpty();
            }
        });
        return h;
    }

    private static View header(Activity a) {
        return a.findViewById(R.id.home_login_on);
    }

    private static String text(Object in, int id) {
        // Takes an Activity or a View (a list row or popup content), so one lookup serves all
        // three; any other object fails the cast.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup must still be showing; callers use this right after the click that
        // opens it.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    private static JSONObject server(String url, String json, String token) throws Exception {
        return new JSONObject(okHttpUtils.post(url, json, token));
    }

    private static int beginOrder(String token, int product) throws Exception {
        // The returned id is the one the status endpoint reports and finishOrder takes.
        return server(Api.BASEURL_START_ORDER, "{\"productId\":" + product + "}", token).getJSONObject("data").getInt("orderId");
    }

    private static void finishOrder(String token, int id) throws Exception {
        // The end call must answer code 0, or the test fails here.
        assertEquals(0, server(Api.BASEURL_END_ORDER, "{\"id\":" + id + "}", token).getInt("code"));
    }

    private static void waitForShown(final String toast) {
        idleUntil("toast " + toast, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(toast);
            }
        });
    }

    private static void waitForState(final int state) {
        idleUntil("order state " + state, new Callable<Boolean>() {
            public Boolean call() {
                // The refusal tests wait for 0 after a refused order and after the other device's
                // order ends.
                return Constant.sUserOrderState == state;
            }
        });
    }

    private static void order60fps(HomeAcitivity h) {
        // Opens the PC tile's frame-rate popup and picks 60 fps, the product startOrderFromTile
        // sees charged at 2 per unit.
        h.findViewById(R.id.home_pc).performClick();
        popup().findViewById(R.id.pc_60fps).performClick();
    }

    private static void waitFor(String what, final View v, final int visibility) {
        idleUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                return v.getVisibility() == visibility;
            }
        });
    }

    private static void waitForText(final View in, final int id, final String expected) {
        idleUntil(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(in, id).equals(expected);
            }
        });
    }

    private static void waitForRows(final RecyclerView rv, final int rows) {
        idleUntil(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter count alone is not enough: getChildCount() > 0 also requires
                // laid-out rows, since callers read rv.getChildAt(0) next.
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows && rv.getChildCount() > 0;
            }
        });
    }

    /** A finger taps the child view inside a list row. */
    private static void tap(RecyclerView rv, View child) {
        Rect r = new Rect();
        child.getDrawingRect(r);
        // Moves the child's bounds into the list's coordinates, so a touch at their centre goes
        // through the RecyclerView's own touch handling, as a finger's would.
        rv.offsetDescendantRectToMyCoords(child, r);
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // The up event comes 50 ms after the down, at the same point, so it reads as a tap and not
        // as a drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    /** The PC tile, 60 fps, status window, order popup, the balance following the charges, one low-balance toast. */
    @Test
    public void startOrderFromTile() throws Exception {
        // A charging unit lasts 3000 ms, so the balance drops twice within the test.
        api.setUnitMillis(3000);
        String phone = newPhone();
        // With 5 topped up and 2 charged per unit, the header shows 3 after the first charge and 1
        // after the second; then 2 can no longer be paid, and the order ends.
        api.topUp(phone, 5);
        HomeAcitivity h = home(signUp(phone));
        View windows = header(h).findViewById(R.id.windows);
        order60fps(h);
        waitFor("status window", windows, View.VISIBLE);
        waitForText(header(h), R.id.tv_price, "3");
        windows.performClick();
        View state = popup();
        JSONObject order = new JSONObject(okHttpUtils.get(Api.BASEURL_TIME_STATUS)).getJSONObject("data");
        assertEquals("订单编号:" + order.getInt("orderId"), text(state, R.id.tv_context1));
        assertEquals("开始时间:" + order.getString("startTime"), text(state, R.id.tv_context2));
        assertEquals("用时:0分钟", text(state, R.id.tv_context3));
        // The fee may be formatted as 2 or 2.0.
        assertTrue(text(state, R.id.tv_context4).matches("费用:2(\\.0)?"));
        waitForText(header(h), R.id.tv_price, "1");
        waitForShown("余额不足,请及时充值!");
        // The toast log is cleared so the last assertion proves the low-balance toast is not shown
        // again once the order has ended.
        ShadowToast.reset();
        waitFor("order ended for want of balance", windows, View.GONE);
        assertFalse(ShadowToast.showedToast("余额不足,请及时充值!"));
    }

    /** An order running when the app starts is restored; ending it from the popup closes it on the server. */
    @Test
    public void endOrderFromPopup() throws Exception {
        String phone = newPhone();
        api.topUp(phone, 10);
        JSONObject login = signUp(phone);
        // Product 11 is started on the server before Home opens, so Home can only learn of it
        // through its status request.
        final int id = beginOrder(login.getString("token"), 11);
        HomeAcitivity h = home(login);
        View windows = header(h).findViewById(R.id.windows);
        waitFor("status window", windows, View.VISIBLE);
        // The popup is opened only after the app's stored order id matches, so it shows the
        // restored order.
        idleUntil("the order restored", new Callable<Boolean>() {
            public Boolean call() {
                return MyApplication.sOrderID == id;
            }
        });
        windows.performClick();
        View state = popup();
        assertEquals("订单编号:" + id, text(state, R.id.tv_context1));
        // share_context2 in the status popup ends the order.
        state.findViewById(R.id.share_context2).performClick();
        waitForToast(h.getString(R.string.end_order));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(View.GONE, windows.getVisibility());
        // The server agrees that the order is over: its status reports orderId 0.
        assertEquals(0, new JSONObject(okHttpUtils.get(Api.BASEURL_TIME_STATUS)).getJSONObject("data").getInt("orderId"));
    }

    /** The order answers: 101 no free machine, zero balance, 110 another product's order runs, 100 bad token. */
    @Test
    public void orderRefusals() throws Exception {
        String phone = newPhone();
        HomeAcitivity h = home(signUp(phone));
        machines(0); // every cloud PC is taken
        order60fps(h);
        waitForShown(h.getString(R.string.No_machine_available));
        // With machines back, the next refusal comes from the balance, since this account was
        // never topped up.
        machines(50);

        order60fps(h);
        waitForShown("余额不足,请充值!");
        waitForState(0);

        // the fps popup is open when the user's other device starts a 30 fps order
        api.topUp(phone, 2);
        // The popup opens before the other device starts its order, so the app has not seen that
        // order when 60 fps is picked.
        h.findViewById(R.id.home_pc).performClick();
        String device = otherDevice(phone);
        int running = beginOrder(device, 11);
        popup().findViewById(R.id.pc_60fps).performClick();
        waitForShown("已经有其他产品进行中订单，请先结束订单才能开始新订单！");
        // Ending the other device's order brings the state back to 0 before the token case.
        finishOrder(device, running);
        waitForState(0);

        // the app's token is logged out elsewhere
        server(Api.BASEURL_OUT_LOGIN, "{}", MyApplication.sToken);
        order60fps(h);
        waitForShown(h.getString(R.string.login_token_fail));
    }

    /** The bill, paging past the last page: profile, bill rows, pull up for page two, again for nothing, back. */
    @Test
    public void billPages() throws Exception {
        String phone = newPhone();
        // 12 covers the 11 orders here and one more later, at 1.0 each.
        api.topUp(phone, 12);
        JSONObject login = signUp(phone);
        // Eleven ended orders make a first page of 10 rows and a second page of 1.
        for (int i = 0; i < 11; i++) {
            finishOrder(login.getString("token"), beginOrder(login.getString("token"), 11));
        }
        HomeAcitivity h = home(login);
        header(h).findViewById(R.id.tv_name).performClick();
        PersonalInforActivity p = follow(h, PersonalInforActivity.class);
        p.findViewById(R.id.pay_ll_bill).performClick();
        RecyclerView rv = (RecyclerView) p.findViewById(R.id.pay_rv);
        waitForRows(rv, 10);
        View row = rv.getChildAt(0);
        assertEquals("云电脑 30帧", text(row, R.id.order_type));
        assertTrue(text(row, R.id.pay_start_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(row, R.id.pay_end_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // An order ended as soon as it begins shows a use time of 0 and the 1.0 charge.
        assertEquals("0", text(row, R.id.pay_use_time));
        assertEquals("1.0", text(row, R.id.order_money));
        View refresh = p.findViewById(R.id.pay_refreshLayout);
        pageToEnd(rv, refresh, 11);
        // One more order: a pull down shows page 1 alone, and load-more the rest again
        finishOrder(login.getString("token"), beginOrder(login.getString("token"), 11));
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A positive direction pulls down to refresh; pageToEnd pulls with -1 to load more.
        pull(refresh, 1);
        waitForRows(rv, 10);
        // Moves the looper clock two seconds on, so delayed main-thread work queued by the refresh
        // runs before the next pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pageToEnd(rv, refresh, 12);
        p.findViewById(R.id.root_foot_back).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.pay_ll_index).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.pay_root_bill).getVisibility());
    }

    /** Scrolls to the end and pulls up: the next page comes; pulled again past the last page, nothing more. */
    private static void pageToEnd(RecyclerView rv, View refresh, int all) throws Exception {
        // The list is scrolled to its last row first, so the upward pull counts as loading more.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(refresh, -1);
        waitForRows(rv, all);
        rv.scrollToPosition(all - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(refresh, -1);
        // Gives a reply to the extra pull time to arrive, so the unchanged count is not checked
        // before any answer could land.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all, rv.getAdapter().getItemCount());
    }

    /** Pay tabs and amount tiles, the recharge records and their next page; the tab again and a refresh reload page 1; refusals tell the user. */
    @Test
    public void payScreen() throws Exception {
        String phone = newPhone();
        // Top-ups of 1 to 11; newest first, page 1 begins with 11.0 and page 2 holds the single
        // 1.0.
        for (int i = 1; i <= 11; i++) {
            api.topUp(phone, i);
        }
        HomeAcitivity h = home(signUp(phone));
        h.findViewById(R.id.home_pay).performClick();
        PayActivity pay = follow(h, PayActivity.class);
        // Each tab, once clicked, must take this colour and keep the payment panel visible.
        int selected = pay.getResources().getColor(R.color.home_shape);
        for (int tab : new int[]{R.id.pay_ali, R.id.pay_wechat}) {
            pay.findViewById(tab).performClick();
            assertEquals(selected, ((TextView) pay.findViewById(tab)).getCurrentTextColor());
            assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_ali_wechat).getVisibility());
        }
        for (int id : new int[]{R.id.pay_longzhu_10, R.id.pay_longzhu_20, R.id.pay_longzhu_30, R.id.pay_longzhu_50, R.id.pay_longzhu_100, R.id.pay_longzhu_other}) {
            // Counting toasts proves each tile shows exactly one new toast, whose text is then
            // checked.
            int shown = ShadowToast.shownToastCount();
            pay.findViewById(id).performClick();
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        }
        pay.findViewById(R.id.pay_record).performClick();
        assertEquals(View.GONE, pay.findViewById(R.id.pay_ali_wechat).getVisibility());
        RecyclerView rv = (RecyclerView) pay.findViewById(R.id.rv);
        waitForRows(rv, 10);
        View row = rv.getChildAt(0);
        assertEquals("后台充值", text(row, R.id.pay_why));
        assertEquals("11.0", text(row, R.id.pay_price));
        // No gift came with a top-up made on the server, so the gift column shows 0.
        assertEquals("0", text(row, R.id.pay_event_gift));
        assertTrue(text(row, R.id.pay_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        View refresh = pay.findViewById(R.id.refreshLayout);
        pageToEnd(rv, refresh, 11);
        // the tab again, then a refresh: page 1 anew, and load-more on from there
        api.topUp(phone, 12);
        pay.findViewById(R.id.pay_wechat).performClick();
        pay.findViewById(R.id.pay_record).performClick();
        // The record tab again reloads page 1, now topped by the newest amount, 12.0.
        firstPage(rv, "12.0");
        pageToEnd(rv, refresh, 12);
        api.topUp(phone, 13);
        // A pull down from the top is a refresh, which again shows 10 rows, now starting at 13.0.
        scrollTo(rv, 0);
        pull(refresh, 1);
        firstPage(rv, "13.0");
        // refused, load-more and then refresh tell the user
        okHttpUtils.get(Api.BASEURL_OUT_LOGIN);
        // Row 9 is the last on the single reloaded page, so the upward pull loads more.
        scrollTo(rv, 9);
        pull(refresh, -1);
        waitForShown("获取数据失败");
        ShadowToast.reset();
        scrollTo(rv, 0);
        pull(refresh, 1);
        waitForShown("获取数据失败");
    }

    private static void scrollTo(RecyclerView rv, int position) {
        // Idling after scrolling lets the layout settle before the next pull or row read.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Page 1 is shown, this amount on top. */
    private static void firstPage(RecyclerView rv, String top) {
        // Scrolls to the top so that child 0 is the first row.
        waitForRows(rv, 10);
        scrollTo(rv, 0);
        assertEquals(top, text(rv.getChildAt(0), R.id.pay_price));
    }

    /** The record tab while the server is down, then refused (no data): the dialog closes, a toast, the tab fetches again. */
    @Test
    public void payRecordFailures() throws Exception {
        HomeAcitivity h = home(signUp(newPhone()));
        h.findViewById(R.id.home_pay).performClick();
        PayActivity pay = follow(h, PayActivity.class);
        // The stub's port, from the proxy property or else 18080, so the restarted server listens
        // where the app sends its requests.
        int port = Integer.getInteger("http.proxyPort", 18080);
        api.stop();
        try {
            recordFails(pay);
        } finally {
            // Restarted in finally so that later tests find a server even if the check fails.
            api = new ApiServer(port);
        }
        recordFails(pay);
    }

    private static void recordFails(PayActivity pay) {
        // Clears toasts so each call waits for its own.
        ShadowToast.reset();
        pay.findViewById(R.id.pay_record).performClick();
        waitForShown("获取数据失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The records panel stays hidden after the failure.
        assertEquals(View.GONE, pay.findViewById(R.id.pay_item_3).getVisibility());
    }

    /** Daily tasks and a refused claim: both tasks, the sign-in reward on this screen and on home, then again. */
    @Test
    public void dailyTasks() throws Exception {
        String phone = newPhone();
        // 10 topped up plus the sign-in reward of 2 gives the 12 checked on both the task screen
        // and Home's header.
        api.topUp(phone, 10);
        HomeAcitivity h = home(signUp(phone));
        h.findViewById(R.id.home_task).performClick();
        TaskADailyctivity task = follow(h, TaskADailyctivity.class);
        RecyclerView rv = (RecyclerView) task.findViewById(R.id.recyclerview);
        waitForRows(rv, 2);
        assertEquals("每日签到", text(rv.getChildAt(0), R.id.task_1));
        assertEquals("奖励: 2", text(rv.getChildAt(0), R.id.task_3));
        assertEquals("每日使用", text(rv.getChildAt(1), R.id.task_1));
        assertEquals("奖励: 5", text(rv.getChildAt(1), R.id.task_3));
        // Claims the sign-in reward with a touch on the row's claim button.
        tap(rv, rv.getChildAt(0).findViewById(R.id.task_4));
        waitForText(task.findViewById(R.id.task_head), R.id.tv_price, "12");
        assertEquals("账户余额: 12", text(task, R.id.balance));
        // Home's header already shows the new balance with no reload.
        assertEquals("12", text(header(h), R.id.tv_price));
        assertEquals("已领取", text(rv.getChildAt(0), R.id.task_4));
        // Claiming the same reward a second time is refused with Recipient_fail.
        tap(rv, rv.getChildAt(0).findViewById(R.id.task_4));
        waitForShown(task.getString(R.string.Recipient_fail));
        task.findViewById(R.id.home_back).performClick();
        assertTrue(task.isFinishing());
    }

    private static TaskADailyctivity tasks() {
        // Each call opens a new task screen, so the answers queued beforehand with answerNext are
        // the ones it receives.
        return Robolectric.buildActivity(TaskADailyctivity.class).setup().get();
    }

    /** The screen told the user and closed its loading dialog. */
    private static void failedWith(String toast) {
        waitForShown(toast);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clears the toast log so the next waitForShown cannot match this toast.
        ShadowToast.reset();
    }

    /** Daily tasks when answers fail or are odd: lists of one entry, failed claims, a failed balance refresh, logout. */
    @Test
    public void dailyTaskFailures() throws Exception {
        String phone = newPhone();
        api.topUp(phone, 10);
        // Home is opened only for its stored login and balance; each task screen below is opened
        // on its own.
        home(signUp(phone));
        String listFailed = RuntimeEnvironment.getApplication().getString(R.string.Failed_to_fetch_task_list);
        // A null answer queued for the list fetch makes the next screen show the list-failed
        // toast.
        api.answerNext("task/get_tasks", null);
        tasks();
        failedWith(listFailed);
        // A list of only one task must still show as one row.
        api.answerNext("task/get_tasks", "{\"code\":0,\"data\":[{\"id\":1,\"name\":\"每日签到\",\"reward\":2}]}");
        waitForRows((RecyclerView) tasks().findViewById(R.id.recyclerview), 1);
        // the only record is the second task's: the first task's row does not claim it
        api.answerNext("taskrecord/get_today_task_record", "{\"code\":0,\"data\":{\"taskRecordList\":[{\"id\":99,\"taskid\":2}]}}");
        RecyclerView rv = (RecyclerView) tasks().findViewById(R.id.recyclerview);
        waitForRows(rv, 2);
        assertEquals("已领取", text(rv.getChildAt(0), R.id.task_4));

        TaskADailyctivity task = tasks();
        rv = (RecyclerView) task.findViewById(R.id.recyclerview);
        waitForRows(rv, 2);
        // Two failing claims, a null answer and code 1; each must show a toast and close the
        // loading dialog.
        for (String answer : new String[]{null, "{\"code\":1,\"msg\":\"任务记录不存在\"}"}) {
            api.answerNext("taskrecord/receive_reward", answer);
            tap(rv, rv.getChildAt(0).findViewById(R.id.task_4));
            failedWith(task.getString(R.string.Recipient_fail));
        }
        // The claim succeeds but the balance refresh after it gets a null answer, so the head
        // keeps 10; the sleep and idle give a late refresh time to land before that check.
        api.answerNext("customer/get_my_info", null);
        tap(rv, rv.getChildAt(0).findViewById(R.id.task_4));
        waitForShown(task.getString(R.string.Recipient_success));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", text(task.findViewById(R.id.task_head), R.id.tv_price));

        // After a logout the list fetch fails, and an OUTLOGIN event finishes the task screen.
        okHttpUtils.get(Api.BASEURL_OUT_LOGIN);
        task = tasks();
        failedWith(listFailed);
        RxBus2.getInstance().post(new FirstEvent("OUTLOGIN"));
        assertTrue(task.isFinishing());
    }

    /** The game list: logged out the tile opens login; logged in it lists the server's games. */
    @Test
    public void gameList() throws Exception {
        // Logged out, the game tile starts LoginActivity; that Home is destroyed before home()
        // opens a logged-in one and sets the field again.
        home = Robolectric.buildActivity(HomeAcitivity.class).setup();
        home.get().findViewById(R.id.home_gamelist).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        home.pause().stop().destroy();
        HomeAcitivity h = home(signUp(newPhone()));
        h.findViewById(R.id.home_gamelist).performClick();
        GameListActivity games = follow(h, GameListActivity.class);
        RecyclerView rv = (RecyclerView) games.findViewById(R.id.gamelist_recycler);
        // The stub server lists five games, the first shown by name.
        waitForRows(rv, 5);
        assertEquals("英雄联盟", text(rv.getChildAt(0), R.id.game_name));
    }

    /** The banner on a screen two deep posts BACKHOME: both screens close, home shows the order popup. */
    @Test
    public void bannerBackHome() throws Exception {
        String phone = newPhone();
        api.topUp(phone, 10);
        JSONObject login = signUp(phone);
        // A running order makes the banner (the windows view) show on every screen, including the
        // task screen two levels below Home.
        int id = beginOrder(login.getString("token"), 11);
        HomeAcitivity h = home(login);
        waitFor("status window", header(h).findViewById(R.id.windows), View.VISIBLE);
        header(h).findViewById(R.id.tv_name).performClick();
        PersonalInforActivity p = follow(h, PersonalInforActivity.class);
        p.findViewById(R.id.pay_ll_task).performClick();
        TaskADailyctivity task = follow(p, TaskADailyctivity.class);
        View banner = task.findViewById(R.id.task_head).findViewById(R.id.windows);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // One click finishes both screens, and Home shows its order popup for that order.
        banner.performClick();
        assertTrue(task.isFinishing());
        assertTrue(p.isFinishing());
        assertEquals("订单编号:" + id, text(popup(), R.id.tv_context1));
    }
}
