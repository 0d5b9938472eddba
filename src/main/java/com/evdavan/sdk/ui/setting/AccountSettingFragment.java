/*
 * Shows and edits the logged-in account in one scrolling page: nickname, avatar, email, phone or
 * contact info, passport link, password and account closing. Views are injected from their
 * @ViewMapping ids in onInitView, and click handlers are bound right after; each handler re-reads
 * the current account and then switches to another fragment, runs a task, or opens a web page.
 * onResume first redraws from the locally stored account and then starts two network loads, one
 * refreshing the account and one fetching the passport link, which redraw the same views when they
 * return. The fragment registers as an AccountChangeListener in onInitData and unregisters in
 * onDetach.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkConfig;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.RebindTimesInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.forum.PhotoSelector;
import com.evdavan.sdk.ui.login.page.LoginNetworkHelper;
import com.evdavan.sdk.ui.setting.recovery.AccountUpdateTasks;
import com.evdavan.sdk.ui.setting.recovery.PassportTasks;
import com.evdavan.sdk.ui.setting.recovery.SendAuthCodeTask;
import com.evdavan.sdk.ui.view.CircleImageView;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 用户信息修改
 *
 */
public class AccountSettingFragment extends BaseFragment implements AccountManager.AccountChangeListener {

    private static final String TAG = "AccountManagerFragment";

    // sub views
    @ViewMapping(str_ID = "lib_rl_nickname")
    private RelativeLayout nicknameLayout;

    @ViewMapping(str_ID = "lib_nickname")
    private TextView nicknameView;

    @ViewMapping(str_ID = "lib_rl_avatar")
    private RelativeLayout avatarLayout;

    @ViewMapping(str_ID = "lib_account_avatar")
    private CircleImageView avatarView;

    @ViewMapping(str_ID = "lib_rl_email")
    private RelativeLayout emailLayout;

    @ViewMapping(str_ID = "lib_rl_phone_number")
    private RelativeLayout phoneLayout;

    @ViewMapping(str_ID = "lib_rl_wanmei_pass")
    private RelativeLayout passportLayout;

    @ViewMapping(str_ID = "lib_line_wanmei_pass")
    private View passportLine;

    @ViewMapping(str_ID = "lib_phone_num_textview")
    private TextView phoneLabel;

    @ViewMapping(str_ID = "lib_phone_number")
    private TextView phoneView;

    @ViewMapping(str_ID = "lib_email")
    private TextView emailView;

    @ViewMapping(str_ID = "lib_wm_passport")
    private TextView passportView;

    @ViewMapping(str_ID = "lib_rl_modify_pwd")
    private RelativeLayout modifyPwdLayout;

    @ViewMapping(str_ID = "lib_set_or_modify_pwd")
    private TextView setOrModifyPwdView;

    @ViewMapping(str_ID = "lib_rl_close_account")
    private RelativeLayout closeAccountLayout;

    @ViewMapping(str_ID = "lib_phone_number_arrow_right")
    private ImageView phoneArrow;

    @ViewMapping(str_ID = "lib_email_arrow_right")
    private ImageView emailArrow;

    /**
     * Root view returned by onInitView; scrollToTop relies on it already being inflated.
     */
    private ScrollView scrollView;

    /**
     * Created once in onInitData and used only for the cropped-photo result in onActivityResult.
     */
    private AccountUpdateTasks avatarUploader;

    /**
     * Snapshot of the current account taken in onInitData; onInitViewData, startRebindPhone and
     * the avatar upload use it, while the other methods read the current account afresh.
     */
    private Account account;

    /**
     * Set only by loadPassport and read by the passport row's click handler to choose between
     * unlinking and linking; false until a fetch reports a linked account.
     */
    private boolean passportBound;

    @Override
    protected void onInitData() {
        Logger.verbose(TAG, "onInitData");
        setIsSameLayoutBetweenLandAndPort(false);
        // Paired with removeAccountChangeListener in onDetach.
        AccountManager.getInstance().addAccountChangeListener(this);
        account = mCorePlatform.getCurrentAccount(mContext);
        // mPhotoSelector is inherited; it takes the raw camera and gallery results in
        // onActivityResult.
        mPhotoSelector = new PhotoSelector(mContext);
        avatarUploader = new AccountUpdateTasks(mContext);

    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always passes true, whatever isShowTitle is.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_account_manager"));
        mTitleLayout.setCloseListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    protected View onInitView(View root) {
        Logger.verbose(TAG, "onInitView");
        setBackgroundTransparent();
        // The layout's root must be a ScrollView, since the inflated view is cast to one.
        int layoutId = getResLayoutId("lib_fragment_person_center");
        LayoutInflater inflater = mActivity.getLayoutInflater();
        scrollView = (ScrollView) inflater.inflate(layoutId, null);
        // Injection has to come before bindClickListeners, which dereferences the injected views;
        // scrollToTop likewise needs scrollView assigned.
        ViewInjector.injectViews(this, scrollView);
        bindClickListeners();
        scrollToTop();
        return scrollView;
    }

    @Override
    protected void onInitViewData() {
        if (account == null) {
            return;
        }

        // For an isGMAccount account the phone and email rows are disabled and their arrows and
        // text greyed out.
        if (account.isGMAccount()) {
            phoneLayout.setEnabled(false);
            emailLayout.setEnabled(false);
            phoneArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            emailArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            phoneView.setTextColor(CommonParams.getColor(mContext, "lib_text_gray"));
            emailView.setTextColor(CommonParams.getColor(mContext, "lib_text_gray"));

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Returns to the top after every configuration change, as onInitView does on first
        // display.
        scrollToTop();
    }

    private void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        Logger.info(TAG, "restoreDataFromLastConfiguration: ");
        refreshAccountState();
    }

    /**
     * Redraws the visible fields from the given account; null leaves the page as it is. Email and
     * avatar are written only when present, so an empty value keeps whatever was shown before.
     */
    private void showAccountInfo(Account account) {
        if (account == null) {
            return;
        }
        // line1 昵称
        nicknameView.setText(account.getNick());
        // line2 邮箱
        String strEmail = account.getEmail();
        if (!StringUtils.isEmptyValue(strEmail)) {
            emailView.setText(StringUtils.maskAccount(strEmail));
        }

        // line3 电话号码
        String cellphone = account.getShowCellphone();
        // Cellphone wins over contact info: with an empty cellphone and contact info set, the row
        // shows the "bind contact info" label and that info; with both empty it shows the phone
        // label and a bind prompt.
        if (!StringUtils.isEmptyValue(cellphone)) {
            phoneLabel.setText(getResString("lib_my_phone_number"));
            phoneView.setText(cellphone);
        } else if (!StringUtils.isEmptyValue(account.getShowContactInfo())) {
            phoneLabel.setText(getResString("lib_bind_contact_info"));
            phoneView.setText(account.getShowContactInfo());
        } else {
            phoneLabel.setText(getResString("lib_my_phone_number"));
            phoneView.setText(getResString("lib_bind_phone_num"));
        }

        // icon 头像
        String avatar = account.getAvatar();
        if (!StringUtils.isEmptyValue(avatar)) {
            ImageLoader.getInstance(mContext).loadHeadImage(avatarView, avatar);
        }

        // passport account
        String passportId = CorePlatform.getInstance().getToken();
        // This text is the token stored in CorePlatform, which loadPassport sets to the linked
        // passport account or clears.
        if (!StringUtils.isEmptyValue(passportId)) {
            passportView.setText(passportId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        // Draws from local state first; loadUserInfo and loadPassport then update the same views
        // when their requests return, so the page can change twice.
        refreshAccountState();
        loadUserInfo();
        loadPassport();
    }

    /**
     * Reads the current account afresh, shadowing the field. No account, or one with a password,
     * shows "modify"; an account without a password shows "set", and the row is hidden unless an
     * email or phone is bound.
     */
    private void refreshAccountState() {
        Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account == null || account.isHasPwd()) {
            modifyPwdLayout.setVisibility(View.VISIBLE);
            setOrModifyPwdView.setText(getResString("SettingFragment_modify_pwd"));
        } else {
            setOrModifyPwdView.setText(getResString("SettingFragment_set_pwd"));
            if (!account.isHasBindEmailOrPhone()) {
                modifyPwdLayout.setVisibility(View.GONE);
            } else {
                modifyPwdLayout.setVisibility(View.VISIBLE);
            }
        }

        // Once an email is bound the email row is disabled and greyed, in line with the click
        // handler that only opens BindEmailFragment when no email is set.
        if (account != null && !StringUtils.isEmptyValue(account.getEmail())) {
            emailLayout.setEnabled(false);
            emailArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            emailView.setTextColor(CommonParams.getColor(mContext, "lib_text_gray"));
        }

        showAccountInfo(account);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.verbose(TAG, "onDetach");
        AccountManager.getInstance().removeAccountChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only redraws the fields; the password row and email row state are recomputed in
     * refreshAccountState, not here.
     */
    @Override
    public void onAccountChanged(Account account) {
        showAccountInfo(account);
    }

    /**
     * Also sends the open-view tracking event, since it runs once from onInitView. The passport
     * row and its divider show only when SdkConfig has passport enabled.
     */
    private void bindClickListeners() {
        EventTracker.getInstance().trackCategoryEvent(mContext, 1, "openAccountSetView", CommonParams.getCommonParams(mContext));
        if (SdkConfig.getInstance().isPassportEnabled(mContext)) {
            passportLayout.setVisibility(View.VISIBLE);
            passportLine.setVisibility(View.VISIBLE);
        } else {
            passportLayout.setVisibility(View.GONE);
            passportLine.setVisibility(View.GONE);
        }

        // Tapping the avatar only records the event and shows a tip; the upload path is reached
        // through onActivityResult.
        avatarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, "clickUpdateIconButton", CommonParams.getEventParams(mContext));
                ToastUtil.show(mContext, getResString("lib_tips_change_avatar"));
            }

        });

        modifyPwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackCategoryEvent(mContext, 1, "clickAccountPwdButton", CommonParams.getCommonParams(mContext));

                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account == null) {
                    return;
                }
                // Runs the auth code task for the current account; with no account the tap does
                // nothing.
                new SendAuthCodeTask(mContext, account).execute();

            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackCategoryEvent(mContext, 1, "clickSetEmailButton", CommonParams.getCommonParams(mContext));
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account == null) {
                    return;
                }

                // With an email already bound the tap does nothing.
                if (StringUtils.isEmptyValue(account.getEmail())) {
                    switchFragment(BindEmailFragment.class, null);
                }
            }
        });

        nicknameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackCategoryEvent(mContext, 1, "pressName", CommonParams.getCommonParams(mContext));
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account == null) {
                    return;
                }
                switchFragment(ModifyNickFragment.class, null);
            }
        });

        // The branches follow showAccountInfo: a cellphone starts the rebind check, contact info
        // opens CancelBindFragment with type 1, and neither opens BindPhoneFragment2 with the
        // settings source and "12-2". The "account" param is "1" for the first branch and "0" for
        // the last.
        phoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account == null) {
                    return;
                }

                String cellphone = account.getShowCellphone();
                HashMap<String, String> params = CommonParams.getCommonParams(mContext);

                if (!StringUtils.isEmptyValue(cellphone)) {
                    params.put("account", "1");
                    EventTracker.getInstance().trackEvent(mContext, "clickUpdatePhoneButton", params);
                    startRebindPhone();
                } else if (!StringUtils.isEmptyValue(account.getShowContactInfo())) {
                    EventTracker.getInstance().trackEvent(mContext, "clickLinkPhoneButton", CommonParams.getEventParams(mContext));
                    // to cancel bind
                    Bundle bundle = new Bundle();
                    bundle.putShort("extra_cancel_bind_type", (short) 1);
                    switchFragment(CancelBindFragment.class, bundle);
                } else {
                    params.put("account", "0");
                    EventTracker.getInstance().trackEvent(mContext, "clickUpdatePhoneButton", params);
                    //往联系方式绑定，把它们带过去
                    Bundle bundle = new Bundle();
                    bundle.putString("source", CommonParams.SOURCE_SETTING_BIND_PHONE);
                    bundle.putString("dfgaAuthCodeType", "12-2");
                    switchFragment(BindPhoneFragment2.class, bundle);
                }
            }
        });

        closeAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, "clickDeleteAccountButton", CommonParams.getEventParams(mContext));
                Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
                if (account == null) {
                    return;
                }

                ApiClient apiClient = new ApiClient(mContext);
                // The URL carries the user id, token, and the app, channel, server and role ids
                // held in FloatView.KEFUINFO, and is opened through ActivityContainer's web
                // intent.
                String url = apiClient.getCloseAccountUrl(account.getUserId() + "", account.getToken(),
                        FloatView.KEFUINFO.getAppId(),
                        FloatView.KEFUINFO.getChannelId(),
                        FloatView.KEFUINFO.getServerId(),
                        FloatView.KEFUINFO.getRoleId());
                mContext.startActivity(ActivityContainer.createWebIntent(mContext, url));
            }
        });

        passportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, "clickLinkWanmeiPassportButton", CommonParams.getEventParams(mContext));
                Bundle bundle = new Bundle();
                // Until loadPassport reports a linked account this goes to the link screen; the
                // unlink screen receives the text currently shown in passportView.
                if (passportBound) {
                    bundle.putShort("extra_cancel_bind_type", (short) 2);
                    bundle.putString("show_account", passportView.getText().toString());
                    switchFragment(CancelBindFragment.class, bundle);
                } else {
                    bundle.putShort("wm_passport_from", (short) 1);
                    switchFragment(LinkWanmeiPassportFragment.class, bundle);
                }
            }
        });

    }

    /**
     * Calls getRebindTimes for the account field, the onInitData snapshot. A non-null
     * RebindTimesInfo opens CancelBindFragment with type 0 and the info as a parcelable; a null
     * result does nothing; a failure shows the server message as a toast.
     */
    private void startRebindPhone() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback<RebindTimesInfo>() {
                    @Override
                    public StandardBaseResult<RebindTimesInfo> onExecuteEvdavanNetworkInterface() {
                        AccountApi accountApi = new AccountApi(mActivity);
                        return accountApi.getRebindTimes(account);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<RebindTimesInfo>() {
                    @Override
                    public void onSuccess(StandardBaseResult<RebindTimesInfo> result) {
                        super.onSuccess(result);
                        RebindTimesInfo rebindTimesInfo = result.getResult();
                        if (rebindTimesInfo != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("rebind_times_info", rebindTimesInfo);
                            // to cancel bind
                            bundle.putShort("extra_cancel_bind_type", (short) 0);
                            switchFragment(CancelBindFragment.class, bundle);
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<RebindTimesInfo> result) {
                        super.onFail(result);
                        ToastUtil.show(mActivity, result.getMessage());
                    }
                })
                .setUrl(ResourceUtil.getString(mActivity, "lib_getting_info"));
        RequestManager.getInstance().request(mActivity, builder.build());
    }

    /**
     * Refreshes the account from the server using its user id and token and redraws on success;
     * errors are only logged, leaving the locally drawn values in place.
     */
    private void loadUserInfo() {
        Account current = mCorePlatform.getCurrentAccount(mContext);
        if (current == null) {
            Log.e(TAG, "getUserInfo: current Account is null");
            return;
        }
        LoginNetworkHelper.refreshAccount(mContext, current.getUserId(), current.getToken(), new ResultCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                showAccountInfo(account);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.debug(TAG, "getUserInfo onFail: " + errorCode + errorMessage);
            }
        });

    }

    /**
     * Shows the linked passport account, preferring getWmAccount and falling back to getWmUid, and
     * stores it as the CorePlatform token. A null passport marks it unbound, shows a bind prompt
     * and clears the token. If both ids are empty nothing changes, so passportBound keeps its
     * earlier value; errors are only logged.
     */
    private void loadPassport() {
        PassportTasks.fetchPassport(mContext, new ResultCallback<ActivityWmPassport>() {
            @Override
            public void onSuccess(ActivityWmPassport passport) {
                if (passport != null) {
                    String account = passport.getWmAccount();
                    if (TextUtils.isEmpty(account)) {
                        account = passport.getWmUid();
                    }

                    if (!TextUtils.isEmpty(account)) {
                        passportBound = true;
                        passportView.setText(account);
                        CorePlatform.getInstance().setToken(account);
                    }
                } else {
                    passportBound = false;
                    passportView.setText(getResString("lib_bind_wanmei_account"));
                    CorePlatform.getInstance().setToken(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Logger.debug(TAG, "queryWmPassport onFail: " + errorCode + errorMessage);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result is ignored.
        if (resultCode == -1) {
            switch (requestCode) {
                // camera and gallery results
                case 8:
                case 9:
                    mPhotoSelector.onResultRaw(requestCode, data);
                    break;
                // cropped photo result
                case 10:
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        // The cropped image path comes from the "save-path" extra and is uploaded
                        // for the account snapshot; without network nothing is uploaded.
                        String imagePath = data.getStringExtra("save-path");
                        avatarUploader.updateHeadImg(account, imagePath, true, null);
                    }
                    break;

                default:
                    Logger.debug(TAG, "unprocessed requestCode is " + requestCode);
                    break;
            }
        }
    }

}
