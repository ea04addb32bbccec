/*
 * Phone-number sign-in screen offering SMS-code login, password login, a set-password step when
 * code login reports an existing account, and a forgotten-password reset. Four flags
 * (isPassWordLogin, isForgetPass, isRegistered, ConfirmReset) decide what the get-code and confirm
 * taps do. The multi-step flows reshape the same two text fields, and the phone field is later
 * reused as the first password entry. Network calls run on worker threads, through okHttpUtils or
 * an OkHttp async call, and results reach the views through runOnUiThread. A successful login
 * stores the token and profile in static holders and preferences, posts a FirstEvent on RxBus2,
 * and closes the screen, while a 60-second TimeCount locks the get-code button between sends.
 */
package com.quarario.Login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.RequiresApi;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.R;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.api.Api;
import com.quarario.bean.LoginBean;
import com.quarario.bean.RestSMSBean;
import com.quarario.bean.SendSMSBean;
import com.quarario.utils.DisplayUtils;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.SPUtils;
import com.quarario.utils.ScreenBrightnessUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @des 登录，获取验证码
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Tab buttons for the three login ways. Only the phone tab opens a panel; the other two only
     * re-highlight the phone tab and show a toast.
     */
    private LinearLayout mQQLogin;
    private LinearLayout mWechatLogin;
    private LinearLayout mPhoneLogin;
    private LinearLayout mQQWechatLoginView;
    private LinearLayout mPhoneLoginView;
    private TextView mBtnBack;
    /**
     * Holds the phone number until Login finds an existing account or RestVerifyCode succeeds.
     * After that it is cleared and masked, and takes the first entry of the new password.
     */
    private EditText mETInputPhone;
    /**
     * Holds the SMS code, the password in password mode, or the repeated new password in the set
     * and reset steps.
     */
    private EditText mETPhoneCode;
    private TextView mTvGetCode;
    private TextView mTvLoginSure;
    private TextView mTvForgotPassword;
    private TextView mTvPassWordToLogin;
    private TextView mTvLoginShow;
    private TextView mPasswordTips1;
    private TextView mPasswordTips2;
    /**
     * Server message from the last LoginBean. It is written on the worker thread before the error
     * Runnable is posted, so that Runnable reads the current reply.
     */
    private String msg;
    private String data;
    /**
     * Set by Login when the reply mentions hasPassword. While it is true, the confirm button goes
     * to LoginAgain, and only ConfirmReset is checked before it.
     */
    private boolean isRegistered = false;
    /**
     * True while the code field takes a password; only the password_to_login toggle flips it.
     */
    private boolean isPassWordLogin = false;
    private TimeCount mTimeCount;
    private LoadingProgressDialog mLoadingDialog;
    /**
     * Phone number captured when a login request is built. LoginAgain sends this value because by
     * then the phone field holds a password.
     */
    private String tempPhone;
    private String authCode;
    private String sureTempPhone;
    /**
     * Forgot-password mode. Set by the forgot link and cleared only when the toggle switches
     * password mode back to code mode.
     */
    private boolean isForgetPass = false;
    private String mHeadImage;
    /**
     * Balance after an int cast, kept as a double, so a balance of 12.75 is stored as 12.0.
     */
    private double mPrice;
    private String mNickName;
    private String resetCode;
    private RestSMSBean restSMSBean;
    /**
     * Set after RestVerifyCode succeeds and cleared by a successful reset. The confirm handler
     * checks it first, so the next tap submits the new password through getConfirmReset.
     */
    private boolean ConfirmReset = false;
    /**
     * mHeight and mWidth hold the code field's size saved on entering password mode; mHeight is
     * put back when switching to code mode.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Login token from the last successful reply, copied into MyApplication.sToken and both
     * preference stores.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Brightness is raised to 170 only when it is below that; brighter settings are left
        // alone.
        if (ScreenBrightnessUtils.getScreenBrightness(this) < 170)
            ScreenBrightnessUtils.setBrightness(this, 170);
        // The loading dialog covers layout setup and is closed once the screen is built.
        showLoadingDialog();
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_activity);
        // initUI has to run before setBtn and TimeCount, since both use the views it looks up.
        initUI();
        // setBtn hides both panels and dims every tab, so the next two lines reopen the phone
        // panel and highlight its tab.
        setBtn();
        mPhoneLoginView.setVisibility(View.VISIBLE);
        mPhoneLogin.setBackgroundColor(getResources().getColor(R.color.login_way));
        // 60000 ms in total with a 1000 ms tick gives a 60-second countdown on the get-code view.
        // It is created once here and started on each valid get-code tap.
        mTimeCount = new TimeCount(60000, 1000, mTvGetCode);
        closeLoadingDialog();

    }

    /**
     * Finds the views and registers this activity as click listener for them. The phone-form
     * fields are looked up inside mPhoneLoginView rather than the whole window.
     */
    private void initUI() {
        mQQLogin = findViewById(R.id.qq_login);
        mWechatLogin = findViewById(R.id.wechat_login);
        mPhoneLogin = findViewById(R.id.phone_login);
        mQQWechatLoginView = findViewById(R.id.qq_wechat_login);
        mPhoneLoginView = findViewById(R.id.include_phone_login);
        mBtnBack = findViewById(R.id.home_back);
        //手机登录部分
        mETInputPhone = mPhoneLoginView.findViewById(R.id.ed_phone_input);
        mPasswordTips1 = mPhoneLoginView.findViewById(R.id.password_tips);
        mPasswordTips2 = mPhoneLoginView.findViewById(R.id.password_tips2);
        mETPhoneCode = mPhoneLoginView.findViewById(R.id.ed_phone_code);
        // Initial layout width of the code field. Entering password mode overwrites it with the
        // then-current width.
        mWidth = mETPhoneCode.getLayoutParams().width;
        mTvGetCode = mPhoneLoginView.findViewById(R.id.get_phone_code);
        mTvLoginSure = mPhoneLoginView.findViewById(R.id.phone_login_sure);
        mTvForgotPassword = mPhoneLoginView.findViewById(R.id.forgot_password);
        mTvPassWordToLogin = mPhoneLoginView.findViewById(R.id.password_to_login);
        mTvLoginShow = mPhoneLoginView.findViewById(R.id.tv_login);
        //设置控件监听
        mQQLogin.setOnClickListener(this);
        mWechatLogin.setOnClickListener(this);
        mPhoneLogin.setOnClickListener(this);
        mQQWechatLoginView.setOnClickListener(this);
        mPhoneLoginView.setOnClickListener(this);
        mETInputPhone.setOnClickListener(this);
        // On the keyboard's Next action the soft keyboard is hidden. Returning false leaves the
        // event unconsumed, so the framework's default Next handling still runs.
        mETInputPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im.isActive()) {
                        im.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        // Same keyboard handling for the code or password field.
        mETPhoneCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im.isActive()) {
                        im.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        mETPhoneCode.setOnClickListener(this);
        mTvGetCode.setOnClickListener(this);
        mTvLoginSure.setOnClickListener(this);
        mTvForgotPassword.setOnClickListener(this);
        mTvPassWordToLogin.setOnClickListener(this);
        mTvLoginShow.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
    }

    /**
     * Dispatches every tap on the registered views by id. The mode flags decide which request the
     * get-code and confirm taps start.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ed_phone_input:
                break;
            case R.id.forgot_password:
                // Shows the toggle link so the user can leave forgot-password mode, and relabels
                // the confirm button with the next text.
                mTvPassWordToLogin.setVisibility(View.VISIBLE);
                // Until switching back to code login clears isForgetPass, get-code uses the reset
                // SMS endpoint, and the confirm button calls RestVerifyCode instead of Login.
                isForgetPass = true;
                mTvLoginSure.setText(getResources().getString(R.string.next));
                break;
            case R.id.password_to_login:
                // Leaving password mode restores code mode. This is also the only place
                // isForgetPass is cleared, so it ends forgot-password mode too.
                if (isPassWordLogin) {//切换回验证码登录
                    mTvLoginSure.setText("登录");
                    mTvForgotPassword.setVisibility(View.VISIBLE);
                    mTvPassWordToLogin.setText("密码登录");
                    mTvGetCode.setVisibility(View.VISIBLE);
                    isPassWordLogin = false;
                    isForgetPass = false;
                    // HideReturnsTransformationMethod shows the text plainly again after the
                    // password masking.
                    mETPhoneCode.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    ViewGroup.LayoutParams codeParams = mETPhoneCode.getLayoutParams();
                    // Switching back sets a fixed 120 dp width and restores the height (in pixels)
                    // saved in mHeight when password mode was entered.
                    codeParams.width = DisplayUtils.dp2px(this, 120);
                    codeParams.height = mHeight;
                    // Clearing the text keeps a typed password from staying in the field once it
                    // shows plain text.
                    mETPhoneCode.setText("");
                    mETPhoneCode.setLayoutParams(codeParams);
                    mETPhoneCode.setHint(new SpannedString(getResources().getString(R.string.please_enter_the_correct_cell_phone_code)));

                    mETPhoneCode.setLayoutParams(codeParams);
                } else {
                    // Entering password mode saves the code field's size, widens it to the phone
                    // field's width, masks its input and hides the SMS controls.
                    isPassWordLogin = true;
                    mTvLoginSure.setText("登录");
                    mTvPassWordToLogin.setText("验证码登录");
                    // The get-code and forgot links are hidden because a password login needs no
                    // SMS.
                    mTvGetCode.setVisibility(View.GONE);
                    mTvForgotPassword.setVisibility(View.GONE);
                    mETPhoneCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ViewGroup.LayoutParams phoneParams = mETInputPhone.getLayoutParams();
                    ViewGroup.LayoutParams codeParams = mETPhoneCode.getLayoutParams();
                    mWidth = codeParams.width;
                    mHeight = codeParams.height;
                    codeParams.width = phoneParams.width;
                    mETPhoneCode.setText("");
                    mETPhoneCode.setHint(new SpannedString(getResources().getString(R.string.enter_login_password)));
                    mETPhoneCode.setLayoutParams(codeParams);
                }
                break;
            case R.id.get_phone_code:
                // The phone has to pass isMobileCode before any request is made, for example 11
                // digits starting with 1.
                if (!isMobileCode(mETInputPhone.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.please_enter_the_correct_cell_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    showLoadingDialog();
                    // In forgot mode the confirm button stays disabled until getForgetCode reports
                    // back. The phone is saved in Constant.restLoginPhone, and the later reset
                    // steps send that value instead of reading the field.
                    if (isForgetPass) {
                        mTvLoginSure.setEnabled(false);
                        Constant.restLoginPhone = mETInputPhone.getText().toString().trim();
                        getForgetCode(mETInputPhone.getText().toString().trim());

                    } else {
                        // VerifyPhone only queues the request and returns at once; its reply
                        // arrives in the OkHttp callback.
                        VerifyPhone(mETInputPhone.getText().toString().trim());
                    }

                    // The countdown starts as soon as the request is sent, not when it succeeds,
                    // and failure handlers cancel it. After a refused reset send, mTimeCount is
                    // null, so later taps run no countdown.
                    if (mTimeCount != null) {
                        mTimeCount.start();
                    }

                }
                break;
            case R.id.phone_login_sure:
                // Order matters here. The reset and set-password steps are checked before phone
                // validation because in those steps the phone field holds a password and would
                // fail isMobileCode.
                if (ConfirmReset) {
                    getConfirmReset();
                    return;
                }
                if (isRegistered) {
                    LoginAgain();
                    return;
                }
                if (!isMobileCode(mETInputPhone.getText().toString().trim())) {
                    Toast.makeText(this, getResources().getString(R.string.please_enter_the_correct_cell_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    // Both branches need a non-empty second field. The mode then picks password
                    // login, reset-code check or code login.
                    if (isPassWordLogin) {//密码登陆
                        if (mETPhoneCode.getText().toString().trim().isEmpty()) {
                            Toast.makeText(this, getResources().getString(R.string.enter_login_password), Toast.LENGTH_SHORT).show();
                        } else {
                            passWordLogin();
                        }
                    } else {//验证码登陆
                        if (mETPhoneCode.getText().toString().trim().isEmpty()) {
                            Toast.makeText(this, getResources().getString(R.string.please_enter_the_correct_cell_phone_code), Toast.LENGTH_SHORT).show();
                        } else {
                            if (isForgetPass) {//如果是忘记密码模式
                                RestVerifyCode();
                            } else {//验证码登录
                                Login();
                            }
                        }
                    }
                }
                break;
            case R.id.qq_login:
                // These two tabs only restore the phone tab's highlight and show the
                // Please_look_forward message.
                mPhoneLogin.setBackgroundColor(getResources().getColor(R.color.login_way));
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();

                break;
            case R.id.wechat_login:
                mPhoneLogin.setBackgroundColor(getResources().getColor(R.color.login_way));
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.phone_login:
                // setBtn resets all tabs and hides both panels, then the phone panel and its tab
                // highlight are restored.
                setBtn();
                mPhoneLoginView.setVisibility(View.VISIBLE);
                mPhoneLogin.setBackgroundColor(getResources().getColor(R.color.login_way));
                break;
            case R.id.home_back:
                finish();
                break;
        }

    }

    /**
     * 确认重置的密码，并连同重置授权码提交给服务器
     */
    private void getConfirmReset() {
        // At this step both fields hold the new password, since RestVerifyCode cleared and
        // re-hinted the phone field. The two entries have to be non-empty and identical.
        if (mETInputPhone.getText().toString().trim().isEmpty() || mETPhoneCode.getText().toString().trim().isEmpty()) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_is_empty), Toast.LENGTH_SHORT).show();
            return;
        } else if (!mETInputPhone.getText().toString().trim().equals(mETPhoneCode.getText().toString().trim())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show();
            return;
        }
        // passwordCode requires 6 to 20 characters that are not all digits, all letters or all
        // symbols.
        if (!passwordCode(mETInputPhone.getText().toString().trim())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.passwords_Compliance), Toast.LENGTH_SHORT).show();
            return;
        }
        // okHttpUtils.post returns the reply body directly, so the request runs on a new thread
        // and UI changes are posted back.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The phone and access code come from the Constant statics set by the get-code
                    // tap and RestVerifyCode, not from the fields.
                    jsonObject.put("mobile", Constant.restLoginPhone);
                    jsonObject.put("acccessAuthCode", Constant.restAuthCode);
                    jsonObject.put("password", mETPhoneCode.getText().toString().trim());
                    String resetResult = okHttpUtils.post(Api.BASEURL_REST_RESET_PASSWORD, jsonObject.toString());
                    JSONObject resultObject = new JSONObject(resetResult);
                    int code = resultObject.getInt("code");
                    // On code 0, ConfirmReset is cleared, a success toast is shown, and onDestroy,
                    // which calls finish, closes the screen.
                    if (0 == code) {
                        Gson gson = new Gson();
                        LoginBean loginBean = gson.fromJson(resetResult, LoginBean.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmReset = false;
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.Reset_success_login), Toast.LENGTH_SHORT).show();
                                onDestroy();

                            }
                        });
                    }
                    // Code 101 shows the failure toast. Any other code, and the caught exceptions,
                    // only print or do nothing.
                    if (101 == code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.Reset_fail), Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }

    /**
     * 忘记密码再次获取验证码
     */
    private void getForgetCode(final String phone) {
        // Requests the reset SMS for phone on a worker thread. All three outcomes (sent, refused,
        // exception) re-enable the confirm button that the get-code tap disabled, and close the
        // dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The phone is appended as the mobile query parameter without encoding; it has
                    // already passed isMobileCode, so it is only digits.
                    String resetSend = okHttpUtils.get(Api.BASEURL_REST_SEND_SMS + "?mobile=" + phone, false);
                    JSONObject jsonObject = new JSONObject(resetSend);
                    int code = jsonObject.getInt("code");
                    if (0 == code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvLoginSure.setEnabled(true);
                                closeLoadingDialog();
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.had_send_sms), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mTimeCount != null) {//短信发送失败
                                    mTimeCount.cancel();
                                    mTimeCount.onFinish();
                                    // Once the timer is dropped, later get-code taps send requests
                                    // without a countdown, since the start call is guarded by a
                                    // null check.
                                    mTimeCount = null;
                                }
                                mTvLoginSure.setEnabled(true);
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.SMS_sending_failed), Toast.LENGTH_SHORT).show();
                                closeLoadingDialog();
                            }
                        });
                    }
                } catch (JSONException | IOException e) {
                    // e.getMessage() only reads the message. The UI then gets the same handling as
                    // a refused send, except that the timer object is kept.
                    e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTimeCount != null) {//短信发送失败
                                mTimeCount.cancel();
                                mTimeCount.onFinish();
                            }
                            mTvLoginSure.setEnabled(true);
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.SMS_sending_failed), Toast.LENGTH_SHORT).show();
                            closeLoadingDialog();
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * Checks the reset SMS code. On success it stores the returned access code in
     * Constant.restAuthCode, sets ConfirmReset and turns the form into the new-password step.
     */
    private void RestVerifyCode() {
        showLoadingDialog();
        new Thread() {
            @Override
            public void run() {
                final JSONObject jsonObject = new JSONObject();
                try {
                    // mobile is Constant.restLoginPhone, saved at the get-code tap, so editing the
                    // phone field afterwards does not change what is sent.
                    jsonObject.put("mobile", Constant.restLoginPhone);
                    sureTempPhone = mETInputPhone.getText().toString().trim();
                    jsonObject.put("mobileAuthCode", mETPhoneCode.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A JSON build error above is only printed, so the post still goes out with
                    // whatever keys were added.
                    String resetSend = okHttpUtils.post(Api.BASEURL_REST_SEND_SMS_CONFIRM, jsonObject.toString());
                    Gson gson = new Gson();
                    // Gson parses the whole reply. A malformed body raises JsonSyntaxException,
                    // which is handled below as a network error.
                    restSMSBean = gson.fromJson(resetSend, RestSMSBean.class);
                    if (0 == restSMSBean.getCode()) {
                        Constant.restAuthCode = restSMSBean.getData().getAcccessAuthCode();
                        resetCode = restSMSBean.getData().getAcccessAuthCode();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // ConfirmReset is set on the UI thread before the form changes, so
                                // the next confirm tap routes to getConfirmReset.
                                ConfirmReset = true;
                                closeLoadingDialog();
                                // The second setText replaces the first, so set_login_password is
                                // the heading that shows.
                                mTvLoginShow.setText(getResources().getString(R.string.Reset_password_login));
                                mTvLoginShow.setText(getResources().getString(R.string.set_login_password));
                                mPasswordTips1.setVisibility(View.VISIBLE);
                                mPasswordTips2.setVisibility(View.VISIBLE);
                                // The phone field is cleared and masked so it can take the first
                                // password entry; its hint is changed further down.
                                mETInputPhone.setText("");
                                mETInputPhone.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mETPhoneCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mETPhoneCode.setText("");
                                mTvGetCode.setVisibility(View.GONE);
                                mTvForgotPassword.setVisibility(View.GONE);
                                mTvPassWordToLogin.setVisibility(View.GONE);
                                mTvLoginSure.setText(getResources().getString(R.string.sure));
                                ViewGroup.LayoutParams phoneParams = mETInputPhone.getLayoutParams();
                                ViewGroup.LayoutParams codeParams = mETPhoneCode.getLayoutParams();
                                // The code field takes the phone field's width and height so the
                                // two password entries line up.
                                codeParams.width = phoneParams.width;
                                codeParams.height = phoneParams.height;
                                // This label replaces the sure text set above.
                                mTvLoginSure.setText(getResources().getString(R.string.Confirm_Reset));
                                mETPhoneCode.setLayoutParams(codeParams);
                                mETInputPhone.setHint(new SpannedString(getResources().getString(R.string.enter_login_password)));
                                mETPhoneCode.setHint(new SpannedString(getResources().getString(R.string.enter_login_password_agin)));
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.verification_code_tesk_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (IOException | JsonSyntaxException e) {
                    // Only IOException and JsonSyntaxException are caught here, and both show the
                    // network error toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the onPause call.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 密码登录
     */
    private void passWordLogin() {
        // Posts loginType 1 with the phone and password on a worker thread.
        showLoadingDialog();
        new Thread() {
            @Override
            public void run() {
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginType", 1);
                    jsonObject.put("mobile", mETInputPhone.getText().toString().trim());
                    tempPhone = mETInputPhone.getText().toString().trim();
                    jsonObject.put("password", mETPhoneCode.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String result = okHttpUtils.post(Api.BASEURL_PHONE_LOGIN, jsonObject.toString());
                    // The reply is parsed twice: org.json reads the code, and Gson reads the
                    // message and profile.
                    JSONObject resultObject = new JSONObject(result);
                    Gson gson = new Gson();
                    LoginBean loginBean = gson.fromJson(result, LoginBean.class);
                    msg = loginBean.getMsg();
                    try {
                        // On code 0 the profile values are copied to member fields before the
                        // Runnable is posted, so the UI thread reads them already filled.
                        if (0 == resultObject.getInt("code")) {
                            token = loginBean.getData().getToken();
                            MyApplication.sToken = token;
                            mHeadImage = loginBean.getData().getCustomer().getAvatar();
                            // The cast drops the fraction, for example 12.75 becomes 12.0, and
                            // Constant.sBalance below then reads 12.0.
                            mPrice = (int) loginBean.getData().getCustomer().getBalance();
                            mNickName = loginBean.getData().getCustomer().getNickname();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    Constant.sBalance = mPrice + "";
                                    Constant.sUserName = mNickName;
                                    Constant.sHeadImageUrl = mHeadImage;
                                    MyApplication.sIsLogin = true;
                                    // The token goes both to SPUtils and to the USER_INFO
                                    // preferences. commit writes USER_INFO synchronously before
                                    // the screen closes.
                                    SPUtils.putString(LoginActivity.this, "TOKEN_LOGIN", token);
                                    SPUtils.putString(LoginActivity.this, "ISLOGIN", "TRUE");
                                    SharedPreferences userInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = userInfo.edit();
                                    edit.putString("TOKEN_LOGIN", token);
                                    edit.putString("USERHEAD", mHeadImage);
                                    edit.putString("USERNAME", mNickName);
                                    edit.commit();
                                    MobclickAgent.onProfileSignIn(mETInputPhone.getText().toString().trim());
                                    // The profile is posted on RxBus2 as a FirstEvent tagged
                                    // INLOGIN before the screen closes.
                                    RxBus2.getInstance().post(new FirstEvent(mNickName, mPrice, mHeadImage, "INLOGIN"));
                                    // Calling onDestroy here runs super.onDestroy, stops the timer
                                    // and calls finish.
                                    onDestroy();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    // An empty server message falls back to a fixed text.
                                    Toast.makeText(LoginActivity.this, msg.equals("") ? "未知错误" : msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error in reading the code only prints and closes the dialog; no
                        // toast is shown.
                        closeLoadingDialog();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                }
            }
        }.start();
    }

    /**
     * 如果登录账号已经存在，那么再次设置密码
     */
    private void LoginAgain() {
        // Set-password step after Login reported an existing account. Both fields hold the new
        // password, which has to match and pass passwordCode. This method opens no loading dialog
        // of its own.
        if (mETInputPhone.getText().toString().trim().isEmpty() || mETPhoneCode.getText().toString().trim().isEmpty()) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_is_empty), Toast.LENGTH_SHORT).show();
            return;
        } else if (!mETInputPhone.getText().toString().trim().equals(mETPhoneCode.getText().toString().trim())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.passwords_not_match), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!passwordCode(mETInputPhone.getText().toString().trim())) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.passwords_Compliance), Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // tempPhone and Constant.authCode were both stored by the earlier Login call,
                    // because the phone field now holds a password.
                    jsonObject.put("mobile", tempPhone);
                    jsonObject.put("acccessAuthCode", Constant.authCode);
                    jsonObject.put("password", mETPhoneCode.getText().toString().trim());
                    String resetResult = okHttpUtils.post(Api.BASEURL_SET_PASSWORD, jsonObject.toString());
                    JSONObject resultObject = new JSONObject(resetResult);
                    Gson gson = new Gson();
                    LoginBean loginBean = gson.fromJson(resetResult, LoginBean.class);
                    msg = loginBean.getMsg();
                    if (0 == resultObject.getInt("code")) {
                        mNickName = loginBean.getData().getCustomer().getNickname();
                        token = loginBean.getData().getToken();
                        MyApplication.sToken = token;
                        mHeadImage = loginBean.getData().getCustomer().getAvatar();
                        // Same truncation as in passWordLogin: 12.75 is stored as 12.0.
                        mPrice = (int) loginBean.getData().getCustomer().getBalance();
                        Constant.sBalance = mPrice + "";
                        Constant.sUserName = mNickName;
                        Constant.sHeadImageUrl = mHeadImage;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isRegistered is cleared so the confirm button no longer routes
                                // here.
                                isRegistered = false;
                                MyApplication.sIsLogin = true;
                                Constant.sBalance = mPrice + "";
                                MyApplication.sIsLogin = true;
                                SPUtils.putString(LoginActivity.this, "TOKEN_LOGIN", token);
                                SPUtils.putString(LoginActivity.this, "ISLOGIN", "TRUE");
                                SharedPreferences userInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = userInfo.edit();
                                edit.putString("TOKEN_LOGIN", token);
                                edit.putString("USERHEAD", mHeadImage);
                                edit.putString("USERNAME", mNickName);
                                edit.commit();
                                MobclickAgent.onProfileSignIn(tempPhone);
                                RxBus2.getInstance().post(new FirstEvent(mNickName, mPrice, mHeadImage, "INLOGIN"));
                                onDestroy();

                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-zero code shows the server message as is, with no
                                // empty-text fallback.
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                }
            }
        }.start();
    }


    /**
     * Posts loginType 2 with the phone and SMS code. A reply that contains hasPassword switches
     * the form to the set-password step; otherwise code 0 logs the user in.
     */
    private void Login() {
        showLoadingDialog();
        new Thread() {
            @Override
            public void run() {
                final JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginType", 2);
                    jsonObject.put("mobile", mETInputPhone.getText().toString().trim());
                    tempPhone = mETInputPhone.getText().toString().trim();
                    jsonObject.put("mobileAuthCode", mETPhoneCode.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String resultJson = okHttpUtils.post(Api.BASEURL_PHONE_LOGIN, jsonObject.toString());
                    JSONObject resultObject = new JSONObject(resultJson);
                    // This is a plain substring test on the raw JSON, so the text matches whether
                    // it appears as a key or inside a value.
                    if (resultJson.contains("hasPassword")) {
                        isRegistered = true;
                        data = resultObject.getString("data");
                        JSONObject dataObject = new JSONObject(data);
                        // The access code is kept in Constant.authCode for LoginAgain, and the
                        // phone is saved in Constant.LoginPhone before the field is cleared.
                        Constant.authCode = dataObject.getString("acccessAuthCode");
                        authCode = dataObject.getString("acccessAuthCode");
                        Constant.LoginPhone = mETInputPhone.getText().toString().trim();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTvLoginShow.setText(getResources().getString(R.string.set_login_password));
                                mETInputPhone.setText("");
                                mETInputPhone.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mETPhoneCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                mETPhoneCode.setText("");
                                mPasswordTips1.setVisibility(View.VISIBLE);
                                mPasswordTips2.setVisibility(View.VISIBLE);
                                mTvGetCode.setVisibility(View.GONE);
                                mTvForgotPassword.setVisibility(View.GONE);
                                mTvPassWordToLogin.setVisibility(View.GONE);
                                mTvLoginSure.setText(getResources().getString(R.string.sure));
                                ViewGroup.LayoutParams codeParams = mETPhoneCode.getLayoutParams();
                                ViewGroup.LayoutParams phoneParams = mETInputPhone.getLayoutParams();
                                codeParams.width = phoneParams.width;
                                codeParams.height = phoneParams.height;
                                mETPhoneCode.setLayoutParams(codeParams);
                                mETInputPhone.setHint(new SpannedString(getResources().getString(R.string.enter_login_password)));
                                mETPhoneCode.setHint(new SpannedString(getResources().getString(R.string.enter_login_password_agin)));
                                closeLoadingDialog();
                            }
                        });
                        // return skips the login parsing below; the dialog is closed inside the
                        // posted Runnable.
                        return;
                    }
                    try {
                        Gson gson = new Gson();
                        LoginBean loginBean = gson.fromJson(resultJson, LoginBean.class);
                        msg = loginBean.getMsg();
                        if (0 == resultObject.getInt("code")) {
                            token = loginBean.getData().getToken();
                            MyApplication.sToken = token;
                            mHeadImage = loginBean.getData().getCustomer().getAvatar();
                            mPrice = (int) loginBean.getData().getCustomer().getBalance();
                            mNickName = loginBean.getData().getCustomer().getNickname();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    MyApplication.sIsLogin = true;
                                    SPUtils.putString(LoginActivity.this, "TOKEN_LOGIN", token);
                                    SPUtils.putString(LoginActivity.this, "ISLOGIN", "TRUE");
                                    SharedPreferences userInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = userInfo.edit();
                                    edit.putString("TOKEN_LOGIN", token);
                                    edit.putString("USERHEAD", mHeadImage);
                                    edit.putString("USERNAME", mNickName);
                                    edit.commit();
                                    // Here the balance is cast to int again before concatenation,
                                    // so 12.75 yields 12 rather than the 12.0 that the other two
                                    // login paths store.
                                    Constant.sBalance = (int) mPrice + "";
                                    Constant.sUserName = mNickName;
                                    Constant.sHeadImageUrl = mHeadImage;
                                    MobclickAgent.onProfileSignIn(mETInputPhone.getText().toString().trim());
                                    RxBus2.getInstance().post(new FirstEvent(mNickName, (int) mPrice, mHeadImage, "INLOGIN"));
                                    onDestroy();

                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        closeLoadingDialog();
                    }

                } catch (IOException | JSONException e) {
                    // Network errors and JSON errors in reading the data block share the network
                    // error toast.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                            closeLoadingDialog();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Accepts exactly 11 digits starting with 1, because String.matches must match the whole
     * input. 12345678901 passes, while 1234567890 (10 digits) and 22345678901 fail; null or empty
     * returns false.
     */
    public static boolean isMobileCode(String mobileCode) {
        if (TextUtils.isEmpty(mobileCode)) return false;
        String phoneRegex = "^1[\\d]{10}";
        return mobileCode.matches(phoneRegex);
    }


    /**
     * This class also calls onDestroy directly, after a successful login or reset and from
     * onBackPressed. It cancels the countdown, restores the get-code label through onFinish, and
     * finishes the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount.onFinish();
            mTimeCount = null;
        }
        finish();
    }

    /**
     * Resets the tab bar by hiding both panels, dimming all three tabs and restoring the get-code
     * label. Callers then show the phone panel themselves.
     */
    public void setBtn() {
        mQQWechatLoginView.setVisibility(View.GONE);
        mPhoneLoginView.setVisibility(View.GONE);
        mQQLogin.setBackgroundColor(getResources().getColor(R.color.login_way_transparency_40));
        mWechatLogin.setBackgroundColor(getResources().getColor(R.color.login_way_transparency_40));
        mPhoneLogin.setBackgroundColor(getResources().getColor(R.color.login_way_transparency_40));
        mTvGetCode.setText(getResources().getString(R.string.get_code));

    }

    /**
     * Builds a new OkHttpClient on each call, with 60 s read and connect and 100 s write timeouts,
     * and queues a GET for the login SMS. It returns true before the reply arrives, so the value
     * says nothing about the send.
     */
    public boolean VerifyPhone(final String mobileCode) {
        String url = Api.BASEURL_SEND_SMS + "?mobile=" + mobileCode;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        okHttpClient.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                closeLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike a refused reset send, the timer is kept here, so the next tap
                        // can start it again.
                        if (mTimeCount != null) {//短信发送失败
                            mTimeCount.cancel();
                            mTimeCount.onFinish();
                        }
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.SMS_sending_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole body once. This runs on OkHttp's callback
                // thread, so each UI change is posted with runOnUiThread.
                String str = response.body().string();
                if (str != null) {
                    Gson gson = new Gson();
                    SendSMSBean sendSMSBean;
                    try {
                        sendSMSBean = gson.fromJson(str, SendSMSBean.class);
                    } catch (JsonSyntaxException e) {
                        // A page that is not the server's answer fails like a lost connection.
                        onFailure(call, new IOException(e));
                        return;
                    }
                    // Only a code equal to the string 0 counts as sent; any other value resets the
                    // countdown and shows the failure toast.
                    if (sendSMSBean.code.equals("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.had_send_sms), Toast.LENGTH_SHORT).show();
                                closeLoadingDialog();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mTimeCount != null) {//短信发送失败
                                    mTimeCount.cancel();
                                    mTimeCount.onFinish();
                                }
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.SMS_sending_failed), Toast.LENGTH_SHORT).show();
                                closeLoadingDialog();
                            }
                        });
                    }

                }
            }
        });
        return true;
    }


    /**
     * CountDownTimer that keeps tv_count disabled while running, shows the whole seconds left, and
     * re-enables it at the end.
     */
    public class TimeCount extends CountDownTimer {
        private TextView tv_count;

        /**
         * @param millisInFuture    总时间
         * @param countDownInterval 间隔时间
         * @param tv_count          显示倒计时的控件
         */
        public TimeCount(long millisInFuture, long countDownInterval, TextView tv_count) {
            super(millisInFuture, countDownInterval); // 参数依次为总时长,和计时的时间间隔
            this.tv_count = tv_count;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_count.setEnabled(false);
            // Integer division drops the fraction, so 59500 ms shows 59s.
            tv_count.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() { // 计时完毕时触发
            // Failure paths call this directly after cancel, so the view is re-enabled and
            // relabeled at once.
            tv_count.setEnabled(true);
            tv_count.setText(R.string.resend_code);
        }
    }

    /**
     * Creates a new dialog when none exists or the current one is hidden. A dialog that is already
     * showing is reused rather than stacked.
     */
    private void showLoadingDialog() {

        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(this, true, view);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    /**
     * Dismisses and drops the dialog only while it is showing, and any exception from dismiss is
     * ignored. A hidden dialog object is kept and replaced on the next show.
     */
    private void closeLoadingDialog() {
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * super.onBackPressed finishes the activity; onDestroy is then called as well, which stops the
     * countdown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onDestroy();
    }

    /**
     * 密码验证：6-20位，不能全为数字、全为字母或全为符号
     */
    private boolean passwordCode(String passwordCode) {
        // Null or empty input fails first. The lookaheads reject input made only of digits, only
        // of ASCII letters, or only of other characters, and the length must then be 6 to 20.
        // abc123 passes; 123456, abcdef and !!!!!! fail, and ab1 is too short.
        if (TextUtils.isEmpty(passwordCode)) return false;
        String passwordRegex = "^(?![\\d]+$)(?![a-zA-Z]+$)(?![^\\da-zA-Z]+$).{6,20}$";
        return passwordCode.matches(passwordRegex);
    }


}
