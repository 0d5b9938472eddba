/*
 * Shows the result screen for one account binding (bind phone, linked phone, passport link or
 * email), chosen by the short "extra_cancel_bind_type" argument, and wires its single button to
 * the matching next step. onInitData reads the arguments and the current account. onInitView
 * injects the views and then calls setViewDataAndAction, which dispatches to one setup method.
 * onInitTitle picks the title by the same type. When bindInfoState is true, the button in every
 * view becomes a confirm that leaves the screen. Otherwise the phone, linked-phone and passport
 * views may offer change or unlink actions that hit the network and then go back, close the
 * activity or, through SendAuthCodeTask, move to CancelBindAuthFragment.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.RebindTimesInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;
import com.evdavan.sdk.ui.setting.recovery.PassportTasks;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;

public class CancelBindFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_cancel_bind_imageview")
    private ImageView cancelBindImage;
    @ViewMapping(str_ID = "lib_bind_account")
    private TextView bindAccountText;
    @ViewMapping(str_ID = "lib_bind_times_tips1")
    private TextView rebindTimesText;
    @ViewMapping(str_ID = "lib_bind_tips")
    private TextView bindTipsText;
    @ViewMapping(str_ID = "lib_change_bind")
    private Button changeBindButton;

    /**
     * Current account, read once in onInitData; the phone and linked-phone views display from it,
     * and SendAuthCodeTask sends it with the code request.
     */
    private Account account;
    /**
     * True when the binding has just been completed: every view then turns the button into a
     * confirm that leaves the screen instead of offering change or unlink.
     */
    private boolean bindInfoState;
    /**
     * Selects the view: 0 bind phone, 1 linked phone, 2 passport link, 3 email; any other value is
     * logged and handled as 0 in both the title and the view setup.
     */
    private int cancelBindType;
    /**
     * Account text shown in the passport view and passed to the bind-passport listener on confirm.
     */
    private String showAccount;
    /**
     * Decides how the passport view exits: 2 finishes the whole activity, and any other value goes
     * back to the settings screen; it defaults to 1 when the argument is missing.
     */
    private short wmPassportFrom;
    /**
     * Email address from the "account" argument, shown, masked, only in the email view.
     */
    private String accountName;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        account = mCorePlatform.getCurrentAccount(mContext);
        if (getArguments() != null) {
            accountName = getArguments().getString("account");
            bindInfoState = getArguments().getBoolean("bindInfoState");
            // Read with getShort, so the caller must put the type as a short; a missing key yields
            // 0, the bind-phone view.
            cancelBindType = getArguments().getShort("extra_cancel_bind_type");
            showAccount = getArguments().getString("show_account");
            wmPassportFrom = getArguments().getShort("wm_passport_from",(short)1);
        }
    }

    @Override
    protected View onInitView(View view) {
        // The host activity must implement LoginManager.LoginCondition or this cast throws; when
        // its check fails, the screen gets a half-transparent background.
        if (!((LoginManager.LoginCondition) getActivity()).check()) {
            setBackgroundHalfTransparent();
        }
        View cancelBindView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_cancel_bind"), null);
        ViewInjector.injectViews(this, cancelBindView);
        // Views must be injected before this call, because every setup method writes to the
        // injected fields.
        setViewDataAndAction();
        return cancelBindView;
    }


    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // isShowTitle is ignored: the title bar is always shown.
        super.onInitTitle(true);
        switch (cancelBindType) {
            case 0:
                mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
                break;
            case 1:
                mTitleLayout.setTitle(getResString("lib_bind_link_phone"));
                break;
            case 2:
                mTitleLayout.setTitle(getResString("lib_bind_wanmei_account"));
                break;
            case 3:
                mTitleLayout.setTitle(getResString("BindAuthFragment_1"));
                break;
            default:
                Logger.log("CancelBindFragment","onInitTitle: "+cancelBindType);
                mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
        }
    }

    private void setViewDataAndAction() {
        switch (cancelBindType) {
            case 0:
                setupBindPhoneView();
                break;
            case 1:
                setupLinkPhoneView();
                break;
            case 2:
                setupLinkPassportView();
                break;
            case 3:
                setupEmailView();
                break;
            default:
                Logger.log("CancelBindFragment","setViewDataAndAction: "+cancelBindType);
                setupBindPhoneView();
        }
    }

    private void setupBindPhoneView() {
        // With bindInfoState the button just returns to settings; otherwise setupRebindTimes uses
        // the remaining rebind count to decide whether a phone change is still allowed.
        EventTracker.getInstance().trackEventWithType(mContext, 1, "openBindPhoneView", CommonParams.getParams(mContext));
        if (bindInfoState) {
            changeBindButton.setText(getResString("lib_confirm"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFragment(AccountSettingFragment.class, null, 2);
                }
            });
        } else {
            setupRebindTimes();
        }
        // Displays the account's display form of the phone, while the change request in
        // setupChangePhoneButton sends getPhone().
        bindAccountText.setText(account.getShowCellphone());
        bindTipsText.setText(getResString("lib_bind_phone_tips"));
    }

    private void setupRebindTimes() {
        // When the arguments or the "rebind_times_info" parcel are missing, nothing here runs, so
        // the times line and the button keep their layout defaults.
        if (getArguments() != null) {
            RebindTimesInfo info = getArguments().getParcelable("rebind_times_info");
            if (info != null) {
                rebindTimesText.setVisibility(View.VISIBLE);

                // Remaining = max minus used. With max 3 and used 1 that is 2, so the text is
                // formatted with 3 and 1 and the change button is wired; with max 3 and used 3 it
                // is 0, which takes the limit branch.
                if (info.getMaxTimes() - info.getUsedTimes() > 0) {
                    rebindTimesText.setText(String.format(getResString("lib_rebind_times_remain"),
                            info.getMaxTimes(),
                            info.getUsedTimes()));

                    setupChangePhoneButton();
                } else {
                    //限制了操作
                    rebindTimesText.setText(String.format(getResString("lib_rebind_times_remain_limit"),
                            info.getMaxTimes()));
                    // With no changes left, the button can only confirm and return to settings.
                    changeBindButton.setText(getResString("lib_confirm"));
                    changeBindButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchFragment(AccountSettingFragment.class, null, 2);
                        }
                    });
                }
            }
        }
    }

    private void setupChangePhoneButton() {
        changeBindButton.setText(getResString("lib_change_phone"));
        changeBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventTracker.getInstance().trackEventWithType(mContext, 1, "clickChangePhoneButton", CommonParams.getParams(mContext));

                // The auth-code task starts only when the network is available; otherwise the
                // click does nothing beyond the tracking event.
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    // Sends the account's phone number; when the task completes, onPostResult
                    // moves to CancelBindAuthFragment.
                    new SendAuthCodeTask(mContext, account.getPhone()).execute();
                }
            }
        });
    }

    private void setupLinkPhoneView() {
        EventTracker.getInstance().trackEvent(mContext, "openLinkPhoneView", CommonParams.getParams(mContext));
        if (bindInfoState) {
            changeBindButton.setText(getResString("lib_confirm"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFragment(AccountSettingFragment.class, null, 2);
                }
            });
        } else {
            // Unlinking asks for confirmation first; only the dialog's confirm click reaches the
            // network.
            changeBindButton.setText(getResString("lib_relieve_link"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventTracker.getInstance().trackEvent(mContext, "clickUnlinkPhoneButton", CommonParams.getParams(mContext));

                    showConfirmDialog(getResString("lib_tips_unbind_link_phone"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                                // Errors are ignored, leaving the user on this screen; success
                                // returns to settings through goBack.
                                CellphoneAuthTasks.fetchBindStatus(mContext, new ResultCallback<Void>() {
                                    @Override
                                    public void onError(int errorCode, String error) {

                                    }

                                    @Override
                                    public void onSuccess(Void response) {
                                        goBack();
                                    }
                                });
                            }

                        }
                    });
                }
            });
        }
        bindAccountText.setText(account.getShowContactInfo());
        bindTipsText.setText(getResString("lib_tips_bind_link_phone_success"));
    }

    private void setupLinkPassportView() {
        EventTracker.getInstance().trackEvent(mContext, "openLinkWanmeiPassportView", CommonParams.getParams(mContext));
        if (bindInfoState) {
            changeBindButton.setText(getResString("lib_confirm"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notify the passport bind listener once, then drop it
                    if(CorePlatform.getInstance().getBindWmPassportListener() != null) {
                        CorePlatform.getInstance().getBindWmPassportListener().onSuccess(showAccount);
                        CorePlatform.getInstance().setBindWmPassportListener(null);
                    }

                    // 2 closes the whole activity, and anything else returns to settings; the
                    // unlink success path below uses the same rule.
                    if(wmPassportFrom == 2){
                        finishActivity();
                    }else{
                        goBack();
                    }

                }
            });
        } else {
            // The unbind view swaps in the passport image before wiring the unlink action.
            cancelBindImage.setImageResource(getResDrawableId("lib_bind_wmpassport"));
            changeBindButton.setText(getResString("lib_relieve_link"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventTracker.getInstance().trackEvent(mContext, "clickUnlinkWanmeiPassportButton", CommonParams.getParams(mContext));


                    showConfirmDialog(getResString("lib_tips_unbind_wm_passport"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                                PassportTasks.fetchPassportAction(mContext, new ResultCallback<Void>() {
                                    @Override
                                    public void onError(int errorCode, String error) {

                                    }

                                    @Override
                                    public void onSuccess(Void response) {
                                        // After a successful unlink, the platform's token is set
                                        // to null before the screen exits.
                                        CorePlatform.getInstance().setToken((String)null);
                                        if(wmPassportFrom == 2){
                                            finishActivity();
                                        }else{
                                            goBack();
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
            });
        }
        bindAccountText.setText(showAccount);
        bindTipsText.setText(getResString("lib_tips_link_wanmei_account_success"));
    }

    private void setupEmailView() {
        // Only the bound state wires the button; otherwise the email view leaves it without a
        // click listener.
        if (bindInfoState) {
            changeBindButton.setText(getResString("lib_confirm"));
            changeBindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFragment(AccountSettingFragment.class, null, 2);
                }
            });
        }
        // The "account" argument is masked for display with StringUtils.maskEmail.
        bindAccountText.setText(StringUtils.maskEmail(accountName));
        bindTipsText.setText(getResString("lib_bind_email_tips"));
    }

    @Override
    protected void goBack() {
        switchFragment(AccountSettingFragment.class, null, 2);
    }


    /**
     * Dialog-backed request for a change-phone auth code: requestAuthCode performs the call, and
     * onPostResult opens CancelBindAuthFragment with the phone and the code type.
     */
    class SendAuthCodeTask extends ResponseDialogCallback {
        /**
         * Phone number the code is sent to; it shadows the outer account field, hence the
         * CancelBindFragment.this qualification below.
         */
        final String account;

        public SendAuthCodeTask(Context context, String account) {
            super(context, CancelBindFragment.this.getResString("BindEmailFragment_3"));
            this.account = account;
        }

        @Override
        protected StandardBaseResult<?> requestAuthCode(Object... arg0) {
            ApiClient apiClient = new ApiClient(CancelBindFragment.this.mContext);
            // Passes both the outer Account object and this task's phone string, with auth-code
            // type 13.
            StandardBaseResult<?> result = apiClient.sendAuthCode(CancelBindFragment.this.account, account,
                    13);
            return result;
        }

        @Override
        protected void onPostResult(StandardBaseResult<?> result) {
            // The bundle repeats type 13 from requestAuthCode and adds "13-1" under the tracking
            // key.
            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            bundle.putInt("auth_code_type", 13);
            bundle.putString("dfgaAuthCodeType", "13-1");
            CancelBindFragment.this.switchFragment(CancelBindAuthFragment.class, bundle);
        }
    }

}
