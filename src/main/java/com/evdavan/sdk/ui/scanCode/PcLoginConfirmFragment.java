/*
 * Confirms a login on another client after a QR scan. onInitData reads the game name, QR value and
 * app id from the arguments. onInitView then binds the account and starts a ten-minute countdown.
 * Tapping the login layout runs PcLoginTask, which calls ApiClient.pcLogin; on success it sends a
 * local broadcast, records an event and finishes the activity. The countdown keeps a fixed end
 * time across pause and resume, and when it runs out a dialog asks the user to rescan. onResume
 * checks the current account again, and if none is left it closes all activities and starts a new
 * login.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.TextTriple;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.AccountIconResolver;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.TickCountDownTimer;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * Android客户端扫码登录
 */
public class PcLoginConfirmFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_login_type")
    private ImageView typeIcon;

    @ViewMapping(str_ID = "lib_login_username")
    private TextView usernameView;

    @ViewMapping(str_ID = "lib_login_game_name")
    private TextView gameNameView;

    @ViewMapping(str_ID = "lib_change_account")
    private TextView changeAccountView;

    @ViewMapping(str_ID = "lib_login_layout")
    private LinearLayout loginLayout;

    /**
     * Icon resource found for the current account in onResume; 0 means none, and
     * restoreDataFromLastConfiguration then leaves the icon alone.
     */
    private int accountIconResId;
    private TickCountDownTimer countdownTimer;
    /**
     * End of the countdown in SystemClock.elapsedRealtime milliseconds; 0 means not yet started,
     * so only the first startCountdown call sets it.
     */
    private long countdownEndTime;
    /**
     * Set in onPause only while time remains, so onResume restarts the timer for the rest of the
     * time.
     */
    private boolean countdownPaused;
    private String gameName = "";
    private String qrValue = "";
    private String appId = "";

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(FULL_FRAGMENT_DIALOG);
        // Without arguments all three strings stay "".
        if(getArguments() != null) {
            gameName = getArguments().getString("scan_code_gamename", "");
            qrValue = getArguments().getString("scan_code_qrvalue", "");
            appId = getArguments().getString("scan_code_pcappid", "");
        }
    }

    @Override
    protected View onInitView(View parent) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_pc_login_confirm"), null);
        ViewInjector.injectViews(this, view);
        bindAccountInfo();
        setupListeners();
        // Creates countdownTimer here, before the first onPause, which cancels it.
        startCountdown();
        return view;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always passes true, whatever isShowTitle is.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PCLoginConfirmFragment"));
        mTitleLayout.setTitleMaxWidth(DensityUtil.dip2px(mContext, 240));
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        // Skips the icon when onResume found no account or has not run yet.
        if (accountIconResId != 0) {
            typeIcon.setImageResource(accountIconResId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when onPause found time left; once the countdown has ended, resuming does
        // not start a new timer.
        if (countdownPaused) {
            countdownPaused = false;
            startCountdown();
        }
        Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account != null) {
            usernameView.setText(account.getNick());
            // Kept in a field so restoreDataFromLastConfiguration can set the icon again.
            accountIconResId = AccountIconResolver.getAccountIconRes(mContext, account);
            typeIcon.setImageResource(accountIconResId);
        } else {
            //当前账号已被删除，重新登录
            accountIconResId = 0;
            ToastUtil.show(mContext, CommonParams.getString(mContext, "lib_current_account_been_deleted"));
            // Closes all activities and starts a fresh login, then reports login code 5 through
            // CorePlatform.
            ActivityStack.getInstance().finishAll();
            LoginManager.getInstance().startLogin(mContext);
            //返回操作
            CorePlatform.getInstance().dispatchLoginCode(mContext, 5);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: the countdown started at 1000 ms, so it ends at 601000; a pause at 251000 gives
        // true, and onResume builds a new timer for the remaining 350000 ms.
        countdownPaused = countdownEndTime > SystemClock.elapsedRealtime();
        countdownTimer.cancel();
    }

    private void startCountdown() {
        // Runs until 10 minutes (1000*60*10 = 600000 ms) after the first start, with a tick every
        // 10 s. Ticks are ignored and only onFinish matters.
        if (countdownEndTime == 0) countdownEndTime = SystemClock.elapsedRealtime() + 1000 * 60 * 10;
        // Math.max keeps the length at 0 or more if the end time has already passed when the timer
        // is rebuilt.
        countdownTimer = new TickCountDownTimer(Math.max(countdownEndTime - SystemClock.elapsedRealtime(), 0), 1000 * 10) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // onFinish can run after the fragment has left its activity; the check skips the
                // dialog then.
                if (getActivity() != null) {
                    String content = CommonParams.getString(mContext, "lib_refresh_and_rescan");
                    showTips(content);
                }
            }
        };
        countdownTimer.start();
    }

    private void showTips(final String content) {
        if (getActivity() == null) {
            return;
        }
        String btnText = CommonParams.getString(mContext, "zxing_button_ok");
        OneButtonDialogFragment dialog = OneButtonDialogFragment.newInstanceWithTitleFlag(mContext,
                content, btnText, false);
        // The dialog has no title, and its button calls onBackPressed, so confirming leaves this
        // page.
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Not cancelable, so the button is the only way to close it.
        dialog.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved, where commit would throw.
        getActivity().getSupportFragmentManager().beginTransaction().add(dialog, "tipsDialog").commitAllowingStateLoss();
    }

    private void bindAccountInfo() {
        // lib_game_name is a format string; the game name is put into it and the result is
        // rendered as HTML.
        gameNameView.setText(Html.fromHtml(String.format(getResString("lib_game_name"), gameName)));
        if (mCorePlatform.getCurrentAccount(mContext) != null) usernameView.setText(mCorePlatform.getCurrentAccount(mContext).getNick());
    }

    private void setupListeners() {
        changeAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换账号
                TextTriple scanCodeInfo = new TextTriple();
                // The game name, QR value and app id are stored on CorePlatform before the local
                // logout and closing of all activities.
                scanCodeInfo.first = gameName;
                scanCodeInfo.second = qrValue;
                scanCodeInfo.third = appId;
                CorePlatform.getInstance().setScanCodeInfo(scanCodeInfo);

                CorePlatform.getInstance().logoutLocal(mContext);
                ActivityStack.getInstance().finishAll();
            }
        });
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().onEvent(mContext, "clickScanLoginConfirmButton", CommonParams.getBaseParams());
                Account account = mCorePlatform.getCurrentAccount(mContext);
                // With no current account, the activity is finished without sending a request.
                if (account != null) new PcLoginTask(account, qrValue).execute();
                else finishActivity();
            }
        });
    }

    /**
     * Login request run through ResponseDialogCallback with a loading message; doInBackground
     * calls ApiClient.pcLogin and the result is handled in onSuccess, onFail and onError, while
     * onFinish does nothing.
     */
    private class PcLoginTask extends ResponseDialogCallback {
        private Account account;
        /**
         * Shadows the outer qrValue; the value is taken when the task is built.
         */
        private String qrValue;

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are passed on but unused; requestPcLogin uses the account and QR value
            // fields.
            return requestPcLogin(params);
        }

        private PcLoginTask(Account account, String qrValue) {
            super(mContext, CommonParams.getString(mContext, "lib_loading_wait_msg"));
            this.account = account;
            this.qrValue = qrValue;
        }

        protected StandardBaseResult<Object> requestPcLogin(Object... params) {
            return new ApiClient(mContext).pcLogin(account, qrValue);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            Logger.debug(TAG, "PCLoginTask: onSuccess");
            Intent intent = new Intent();
            intent.setAction("evdavan.intent.action.PCLOIGN_SUCCESS");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            HashMap<String, String> params = CommonParams.getBaseParams();
            // appId is the outer fragment's value read from its arguments.
            params.put("appid", appId);
            EventTracker.getInstance().onEvent(mContext, "scanLoginConfirmSuccess", params);
            finishActivity();
        }

        @Override
        protected void onFail(StandardBaseResult<?> result) {
            Logger.debug(TAG, "PCLoginTask: onFail, result: " + result.getCode());
            // Code 102 shows a fixed lib_qrexpired_try_again message. Other failures show the
            // server message only when it is non-empty, and otherwise show no dialog.
            if (result.getCode() == 102) {
                String content = CommonParams.getString(mContext, "lib_qrexpired_try_again");
                showTips(content);
            } else if (!TextUtils.isEmpty(result.getMessage())) {
                showTips(result.getMessage());
            }
            // Every failure is reported with its code, whether or not a dialog was shown.
            reportError(result.getCode());
        }

        @Override
        protected void onError(StandardBaseResult<?> result) {
            // Errors are only reported; no dialog is shown.
            reportError(result.getCode());
        }

        private void reportError(int code) {
            // A new map rather than CommonParams.getBaseParams, so this event carries only the
            // error code.
            HashMap<String, String> params = new HashMap<>();
            params.put("errorcode", String.valueOf(code));
            EventTracker.getInstance().onEvent(mContext, "scanLoginConfirmFail", params);
        }

        @Override
        protected void onFinish(StandardBaseResult<?> result) {}
    }
}
