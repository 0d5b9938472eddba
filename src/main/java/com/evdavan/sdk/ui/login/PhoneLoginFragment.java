/*
 * Runs the phone-number login screen. The user picks a country entry from a popup list, which sets
 * the shared areaCode and countryCode fields, then types a number and taps next. Once the protocol
 * box is ticked, LoginVerifyTask asks the server about the account. If the account has a password,
 * or no status comes back, it opens PasswordLoginFragment. Otherwise SendVerifyCodeTask requests
 * an SMS code and opens SmsDynamicCodeVerifyFragment either way, flagging a failed send.
 * onInitData fills platforms and the cached country list that onInitView and bindListeners later
 * read, and the save/restore pair carries typed input across configuration changes.
 */
package com.evdavan.sdk.ui.login;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.PwdStatus;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ProtocolTextView;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ProtocolUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手机登陆界面
 */
public class PhoneLoginFragment extends BaseLoginFragment {
    /**
     * Log tag, used when loading the country list fails.
     */
    private static final String TAG = PhoneLoginFragment.class.getCanonicalName();

    @ViewMapping(str_ID = "lib_go_back")
    private ImageView goBackButton;
    @ViewMapping(str_ID = "login_logo")
    private View logoView;
    @ViewMapping(str_ID = "login_close")
    private View closeButton;
    @ViewMapping(str_ID = "lib_account")
    private EditTextWithClearButton accountInput;
    @ViewMapping(str_ID = "lib_next")
    private Button nextButton;

    @ViewMapping(str_ID = "lib_phone_number_layout")
    private RelativeLayout phoneNumberLayout;
    @ViewMapping(str_ID = "lib_select_country_layout")
    private LinearLayout countrySelectLayout;
    @ViewMapping(str_ID = "lib_select_country_text")
    private TextView countryText;

    @ViewMapping(str_ID = "lib_user_protocol_layout")
    private ViewGroup protocolLayout;
    @ViewMapping(str_ID = "lib_cb_user_protocol")
    private CheckBox protocolCheckBox;
    @ViewMapping(str_ID = "lib_tv_user_protocol")
    private ProtocolTextView protocolText;

    @ViewMapping(str_ID = "lib_popup_window_anchor")
    private View popupAnchor;
    /**
     * Created in initCountryPopup and must exist before updateCountryAdapter runs, because that
     * method hands it the adapter.
     */
    protected HiddenPopUp countryPopup;
    private CountryCodeAdapter countryAdapter;

    /**
     * Read from the "login_go_back" argument; when true, bindListeners hides the back arrow.
     */
    boolean goBackEnabled = false;
    /**
     * Country id of the selected entry; it is validated with the typed number and sent to the
     * server. It defaults to "1" in updateCountryText.
     */
    private String areaCode;
    /**
     * Code text shown in countryText; it defaults to "86" when nothing has been chosen.
     */
    private String countryCode;
    /**
     * Starts as the list kept in AppPreferences and is replaced by the ConfigCache result; it may
     * be null, and every reader checks for that.
     */
    private ArrayList<CountryCode> countryCodes;
    /**
     * The three saved fields keep the input text, its focus and the checkbox state between
     * saveDataBeforeConfigurationChanged and restoreDataFromLastConfiguration.
     */
    private String savedAccount;
    private boolean savedAccountFocused;
    private boolean savedProtocolChecked;
    /**
     * From the "source_type" argument; the value "one_fast_login" makes back navigation skip the
     * saved-account screen.
     */
    private String sourceType;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An empty field is stored as "" so the restore step leaves the rebuilt field untouched
        // rather than writing an empty string into it.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            savedAccount = accountInput.getText().toString();
        } else {
            savedAccount = "";
        }
        savedAccountFocused = accountInput.isFocused();
        savedProtocolChecked = protocolCheckBox.isChecked();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
        if (savedAccountFocused) {
            accountInput.requestFocus();
        }
        protocolCheckBox.setChecked(savedProtocolChecked);
    }

    /**
     * Order matters: updateCountryText sets the default codes, initCountryPopup creates the popup,
     * and updateCountryAdapter then attaches the list to it. loadCountryCodes comes last because
     * its success callback calls updateCountryAdapter again, which needs the popup.
     */
    private void bindListeners() {
        if (goBackEnabled) goBackButton.setVisibility(View.GONE);
        bindDebugTrigger(logoView);
        updateCountryText();
        initCountryPopup();
        updateCountryAdapter();
        loadCountryCodes();
        accountInput.updateClearDrawable(DrawableUtil.getDrawable(mContext, "evdavan_ic_input_clear"));
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports code 3 to the platform before closing every activity on the stack, so
                // the login flow ends entirely.
                CorePlatform.getInstance().dispatchLoginCode(mContext, 3);
                ActivityStack.getInstance().finishAll();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed here, and the same trimmed value flows into the protocol
                // dialog or verifyPhoneAccount.
                String account = accountInput.getText().toString().trim();
                HashMap<String, String> params = CommonParams.getCommonParams(mContext);
                params.put("areaCode", areaCode);
                EventTracker.getInstance().track(mContext, "clickPhoneLoginButton", params);
                // With the box unticked the dialog is shown instead. Its agree button ticks the
                // box and carries on with the same account, so the user does not have to tap next
                // again.
                if (!isLoginAllowed(CommonParams.LOGIN_TYPE_PHONE)) {
                    showProtocolDialog(account);
                    return;
                }
                verifyPhoneAccount(account);
            }
        });
        protocolText.setProtocolClickListener(new ProtocolTextView.OnProtocolClickListener() {

            @Override
            public void onProtocolClick(String url) {
                ActivityLogin.startWebView(mContext, url);
            }
        });
        // Posted so it runs after layout. Taps inside a 45x40 dp rectangle at the top-left of
        // protocolLayout are routed to the checkbox; at a density of 2 that is 90x80 px.
        protocolCheckBox.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect(0, 0, DensityUtil.dpToPx(mContext, 45), DensityUtil.dpToPx(mContext, 40));
                protocolLayout.setTouchDelegate(new TouchDelegate(r, protocolCheckBox));
            }
        });
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors each change into ProtocolUtil, including changes made by
                // onProtocolAgreed and by restoring saved state.
                ProtocolUtil.setProtocolChecked(isChecked);
            }
        });
    }

    /**
     * Shared by the next button and the protocol dialog. When there is no network it returns
     * silently. An invalid number for the current areaCode shows a toast and sends no request.
     */
    private void verifyPhoneAccount(String account) {
        if (NetworkUtil.getInstance(mContext).isConnected()) {
            if (!StringUtils.isValidAccount(areaCode, account)) {
                ToastUtil.showToast(mContext, getResString("BindPhoneFragment_2"));
                return;
            }
            new LoginVerifyTask(areaCode, account).execute(0);

        }
    }

    /**
     * Builds a two-button dialog around buildProtocolText. Only the agree button has an action;
     * the negative button passes null and simply closes the dialog.
     */
    private void showProtocolDialog(final String account) {
        String agreeStr = getResString("lib_protocol_agree");
        String noStr = getResString("lib_protocol_disagree");
        AlertTitleDialog dialog = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog")).setPositiveButton(agreeStr, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProtocolAgreed(true);
                verifyPhoneAccount(account);
            }
        }).setNegativeButton(noStr, null).create();
        TextView tvMessage = dialog.getMessageTextView();
        tvMessage.setLineSpacing(8, 1.0f);
        tvMessage.setIncludeFontPadding(false);
        tvMessage.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod makes the links in the protocol text respond to taps, and the
        // transparent highlight keeps a tapped link from staying coloured.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setText(buildProtocolText());
        // The extra window flags are applied only when the fast-login mode is on, before show.
        if (EvdavanConfig.getInstance().shouldShowFastLogin(mContext)) {
            Window window = dialog.getWindow();
            DensityUtil.applyWindowFlags(window);
        }
        dialog.show();
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        // Fills platforms, which initOtherLoginButtons reads when the view is built.
        loadPlatforms();
        // 调试模式下显示扫码登录
        if (CorePlatform.getInstance().isDebugMode()) {
            if (containsPlatform(0)) {
                platforms = new int[]{0, -100};
            } else {
                platforms = new int[]{-100};
            }
        }

        countryCodes = AppPreferences.getInstance().getCountryCodes(mContext);
    }

    /**
     * Linear search of platforms; it returns false when platforms is null.
     */
    private boolean containsPlatform(int platform) {
        if (platforms != null) {
            for (int p : platforms) {
                if (p == platform) return true;
            }
        }
        return false;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The title is always hidden, whatever value is passed in.
        super.onInitTitle(false);
        if (getArguments() != null) {
            goBackEnabled = getArguments().getBoolean("login_go_back");
            sourceType = getArguments().getString("source_type");
        }
    }

    @Override
    protected View onInitView(View parent) {
        View content = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_start_account"), null);
        // Runs before injectViews and uses findViewById on the freshly inflated layout, so it does
        // not depend on the injected fields.
        initOtherLoginButtons(content);
        ViewInjector.injectViews(this, content, 2);
        // Restricts the keyboard and input to digits, since only phone numbers are entered here.
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        bindListeners();
        HashMap<String, String> params = CommonParams.getCommonParams();
        EventTracker.getInstance().track(mContext, 1, "openLoginView", params);
        return content;
    }

    @Override
    protected boolean isLoginAllowed(String loginType) {
        boolean isProtocolChecked = protocolCheckBox.isChecked();
        if (!isProtocolChecked) {
            HashMap<String, String> params = CommonParams.getCommonParams(mContext);
            params.put("type", loginType);
            EventTracker.getInstance().track(mContext, "disagreeLoginViewContract", params);
        }
        return isProtocolChecked;
    }

    @Override
    protected void onProtocolAgreed(boolean agreed) {
        super.onProtocolAgreed(agreed);
        // Keeps the checkbox in step with agreement given elsewhere, for example the dialog's
        // agree button.
        protocolCheckBox.setChecked(agreed);
    }

    /**
     * Fills up to five icon slots in platform order; any platforms past the fifth are ignored.
     * Slots without a platform keep their layout visibility. Each shown slot carries its platform
     * id as the tag, which platformClickListener reads.
     */
    private void initOtherLoginButtons(View content) {
        ImageView[] buttons = new ImageView[5];
        buttons[0] = (ImageView) content.findViewById(getResViewId("lib_other_login_1"));
        buttons[1] = (ImageView) content.findViewById(getResViewId("lib_other_login_2"));
        buttons[2] = (ImageView) content.findViewById(getResViewId("lib_other_login_3"));
        buttons[3] = (ImageView) content.findViewById(getResViewId("lib_other_login_4"));
        buttons[4] = (ImageView) content.findViewById(getResViewId("lib_other_login_5"));
        if (null != platforms && platforms.length > 0) {
            for (int i = 0; i < platforms.length && i < buttons.length; i++) {
                buttons[i].setVisibility(View.VISIBLE);
                int iconId = getOtherLoginIconName(platforms[i]);
                // For an unknown platform id the slot keeps the image defined in the layout.
                if (-1 != iconId) {
                    buttons[i].setImageResource(iconId);
                }
                buttons[i].setTag(platforms[i]);
                buttons[i].setOnClickListener(platformClickListener);
            }
        }
    }

    /**
     * Despite its name it returns a drawable resource id, or -1 when the id has no entry. Ids 3
     * and 93 map to the same drawable.
     */
    private int getOtherLoginIconName(int num) {
        String name = null;
        switch (num) {
            case 1:
                name = "lib_qq_normal";
                break;
            case 2:
                name = "lib_sina_normal";
                break;
            case 3:
                name = "lib_pwrd_normal";
                break;
            // 老虎账号
            case 0:
                name = "lib_evdavan_email_normal";
                break;
            // 老虎快速登录
            case -1:
                name = "lib_visitor_normal";
                break;
            // 微信
            case 13:
                name = "lib_weixin_normal";
                break;
            // 扫码登陆
            case -100:
                name = "lib_login_scan_code";
                break;
            case 93:
                name = "lib_pwrd_normal";
                break;
            // taptap
            case 19:
                name = "lib_taptap_normal";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(name)) {
            return getResDrawableId(name);
        } else {
            return -1;
        }
    }

    @Override
    public void onBackPressed() {
        // Coming from the fast-login source, back returns to the previous page instead of offering
        // saved accounts.
        if ("one_fast_login".equals(sourceType)) {
            goBack();
            return;
        }

        // 显示选择账号界面
        List<Account> list = AccountDatabase.getInstance(mContext).getAccounts();
        // When accounts are stored locally, back opens SelectAccountFragment and passes the
        // translucent flag only when it is set. Otherwise the base class handles back.
        if (null != list && list.size() > 0) {
            Bundle bundle = null;
            if (isTranslucent) {
                bundle = new Bundle();
                bundle.putBoolean("login_translucent", isTranslucent);
            }
            switchFragment(SelectAccountFragment.class, bundle, 1);
        } else {
            super.onBackPressed();
        }
    }

    private void updateCountryText() {
        // On the first call countryCode is null, so both defaults are set together here. Later
        // calls only refresh the label.
        if (countryCode != null) {
            countryText.setText(countryCode);
        } else {
            countryCode = "86";
            areaCode = "1";
            countryText.setText(countryCode);
        }
    }

    private void initCountryPopup() {
        countryPopup = new HiddenPopUp(mContext);
        countryPopup.setListView(getResLayoutId("lib_listview_select_country_code"));
        countryPopup.setBackground(getResDrawableId("evdavan_login_edittext_bg"));
        countryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != countryCodes) {
                    // 如果切换到了其他区号，则清空当前输入的手机号
                    if (!countryCodes.get(position).getCountryId().equals(areaCode)) {
                        countryCode = countryCodes.get(position).getCode();
                        areaCode = countryCodes.get(position).getCountryId();
                        accountInput.setText("");
                    }
                    updateCountryText();
                    countryPopup.hidePopupWindow();
                    HashMap<String, String> params = CommonParams.getCommonParams(mContext);
                    params.put("areaCode", areaCode);
                    EventTracker.getInstance().track(mContext, 1, "clickPhoneCodeButton",
                            params);
                }
            }
        });
        countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the height on dismiss so a fixed height from one opening does not carry
                // into the next, where the list may be short enough to need none.
                countryPopup.setPopupWindowHeight(0);
            }
        });
        countrySelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker
                    .getInstance()
                    .track(mContext, 1, "clickPhoneNumListButton",
                            CommonParams.getCommonParams());
                // The keyboard is hidden before the popup is shown.
                hiddenInputKeyboard();
                showCountryPopup();
            }
        });
    }

    private void showCountryPopup() {
        // Does nothing while the list is empty or null. The popup width copies the current width
        // of phoneNumberLayout.
        if (countryCodes != null && countryCodes.size() > 0) {
            countryPopup.setPopupWindowWidth(phoneNumberLayout.getWidth() + DensityUtil.dpToPx(mContext, 0));

            // 根据屏幕方向和其他登录方式决定区号列表的高度
            int popupHeight;
            int itemCount;
            // Portrait with other login icons allows 200 dp and 5 rows. Portrait without them
            // allows 160 dp and 4 rows. Landscape allows 140 dp and 4 rows.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (platforms == null || platforms.length == 0) {
                    popupHeight = 160; // 160dp
                    itemCount = 4;
                } else {
                    popupHeight = 200; // 200dp
                    itemCount = 5;
                }
            } else {
                popupHeight = 140; // 140dp
                itemCount = 4;
            }

            // 区号数量少于可容纳的Item数时不固定高度
            if (countryCodes != null && countryCodes.size() >= itemCount) {
                countryPopup.setPopupWindowHeight(DensityUtil.dpToPx(mContext, popupHeight));
            }
            countryPopup.showAndHideInMiddle(popupAnchor, -1);
        }
    }

    private void updateCountryAdapter() {
        // The selector is only clickable when there is a real choice, meaning more than one code.
        if (null != countryCodes && countryCodes.size() > 1) {
            countrySelectLayout.setEnabled(true);
        } else {
            countrySelectLayout.setEnabled(false);
        }
        // The adapter is built once and then fed new lists, so a late ConfigCache result refreshes
        // the same adapter.
        if (null == countryAdapter) {
            countryAdapter = new CountryCodeAdapter(mContext, countryCodes);
        } else {
            countryAdapter.updateCountries(countryCodes);
        }
        countryPopup.setAdapter(countryAdapter);
    }

    private void loadCountryCodes() {
        // The request is made only while ConfigCache has not yet loaded codes. On failure the list
        // from preferences stays in use.
        if (!ConfigCache.getInstance().isCountryCodesLoaded()) {
            ConfigCache.getInstance().loadCountryCodes(mContext, new ConfigCache.ResultCallback<ArrayList<CountryCode>>() {

                @Override
                public void onSuccess(ArrayList<CountryCode> info) {
                    countryCodes = info;
                    updateCountryAdapter();
                }

                @Override
                public void onFailure() {
                    Logger.debug(TAG, "update country code fail");
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open popup is closed because its width was measured against the old layout.
        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.hidePopupWindow();
        }
    }

    /**
     * Checks whether the typed account exists and whether it has a password, then chooses the next
     * screen. The progress message is passed to ResponseDialogCallback.
     */
    private class LoginVerifyTask extends ResponseDialogCallback {

        private final String countryId;
        private final String account;

        @Override
        protected Object doInBackground(Object[] objects) {
            return checkAccount(objects);
        }

        public LoginVerifyTask(String countryId, String account) {
            super(mContext, getResString("lib_verifying"));
            this.countryId = countryId;
            this.account = account;
        }

        protected StandardBaseResult checkAccount(Object... params) {
            ApiClient apiClient = new ApiClient(mContext);
            // Only the number is sent here; countryId is kept for the next screen.
            return apiClient.checkAccountExists(account);
        }

        @Override
        protected void onPostExecute(StandardBaseResult result) {
            PwdStatus pwdStatus = (PwdStatus)result.getResult();
            // A null status is treated like an account with a password and goes to the password
            // page. Only an explicit "no password" goes to SMS login.
            if (pwdStatus == null || pwdStatus.isHavePwd()) {
                Bundle bundle = new Bundle();
                bundle.putString("countryId", countryId);
                bundle.putString("account", account);
                switchFragment(PasswordLoginFragment.class, bundle);
            }else {
                new SendVerifyCodeTask(countryId, account).execute(0);
            }
        }
    }

    /**
     * Requests an SMS code and opens the code screen on success or failure; on failure it adds the
     * "auth_code_fail" flag.
     */
    private class SendVerifyCodeTask extends ResponseDialogCallback {
        private final String countryId;
        private final String account;

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendCode(objects);
        }

        public SendVerifyCodeTask(String countryId, String account) {
            super(mContext, getResString("lib_sending"));
            this.account = account;
            this.countryId = countryId;
        }

        protected StandardBaseResult sendCode(Object... params) {
            ApiClient apiClient = new ApiClient(mContext);
            // Asks for type 16, the same value SmsDynamicCodeVerifyFragment starts with when a
            // country id is present.
            return apiClient.requestAuthCode(countryId, account, 16);
        }

        @Override
        protected void onPostExecute(StandardBaseResult result) {
            // A failed send is told by the base class and reaches onSendFailed.
            super.onPostExecute(result);
            // Stops if the fragment has left its activity or the server code is non-zero; failures
            // are routed through onSendFailed instead.
            if (getActivity() == null || result.getCode() != 0) return;
            Bundle bundle = new Bundle();
            bundle.putString("countryId", countryId);
            bundle.putString("account", account);
            switchFragment(SmsDynamicCodeVerifyFragment.class, bundle);
        }

        @Override
        protected void onSendFailed(StandardBaseResult<?> result) {
            super.onSendFailed(result);
            // Even after a failed send the user still reaches the code screen, where the flag and
            // the resend buttons apply.
            if (getActivity() == null) return;
            Bundle bundle = new Bundle();
            bundle.putString("countryId", countryId);
            bundle.putString("account", account);
            bundle.putBoolean("auth_code_fail", true);
            switchFragment(SmsDynamicCodeVerifyFragment.class, bundle);
        }

    }
}
