/*
 * Collects a phone number with a country code and sends an auth code to it, with the flow chosen
 * by the short bindPhoneType read from the arguments. Type 4 runs checkAccountAvailable first and
 * sends with code 13, while any other type sends at once with code 12. On success, type 2 goes to
 * BindAuthFragment and the rest go to BindEmailOrPhoneFragment. Type 3 shows a skip button and
 * turns back into an exit-account warning, while type 2 reports a cancel to the bind phone
 * listener on back. A popup fed from AppPreferences sets countryCode and countryId, which both the
 * check and the request use.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.CountryCodeAdapter;
import com.evdavan.sdk.ui.login.TipsWarnFragment;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

public class BindPhoneFragment2 extends BaseFragment {

    @ViewMapping(str_ID = "lib_bind_account")
    private EditText accountInput;

    @ViewMapping(str_ID = "select_country_layout")
    private LinearLayout countryContainer;

    @ViewMapping(str_ID = "lib_select_country_layout")
    private LinearLayout countryLayout;

    @ViewMapping(str_ID = "lib_select_country_text")
    private TextView countryText;

    @ViewMapping(str_ID = "lib_popup_window_anchor")
    private View anchorView;

    @ViewMapping(str_ID = "lib_confirm")
    private Button confirmButton;

    @ViewMapping(str_ID = "lib_skip")
    private TextView skipButton;

    protected HiddenPopUp countryPopup;
    private String countryCode;
    private String countryId;
    private ArrayList<CountryCode> countries = new ArrayList<CountryCode>();;
    private CountryCodeAdapter countryAdapter;

    private String savedAccount;
    private boolean accountFocused;
    private String authCodeType;
    private String source;
    /**
     * Read from "extra_bind_phone_type". It stays 0 when there are no arguments or the key is
     * absent, and 0 takes the default paths below.
     */
    private short bindPhoneType;

    @Override
    protected void onInitData() {
        countryPopup = new HiddenPopUp(mContext);
        // countryCode and countryId may stay null here; showCountryCode fills in defaults when
        // countryCode is null.
        if (getArguments() != null) {
            authCodeType = getArguments().getString(
                    "dfgaAuthCodeType");
            source = getArguments().getString("source");
            countryCode = getArguments().getString("countryCode");
            countryId = getArguments().getString("countryId");
            bindPhoneType = getArguments().getShort("extra_bind_phone_type");
        }
        countries = AppPreferences.getInstance().getCountryCodes(mContext);
    }

    @Override
    protected View onInitView(View contentView) {
        // The host activity must implement LoginManager.LoginCondition, or this cast throws. When
        // its check fails, the background is made opaque.
        if (!((LoginManager.LoginCondition) getActivity()).check()){
            setBackgroundNotTransparent();
        }
        contentView = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_bind"), null);
        ViewInjector.injectViews(BindPhoneFragment2.this, contentView);
        if (bindPhoneType == 3){
            skipButton.setVisibility(View.VISIBLE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance()
                        .trackEvent(mContext, 1, "clickSetPhoneButton",
                                CommonParams.buildEventParams(mContext));
                // checkPhone needs countryId, which setupViews has already set through
                // showCountryCode before any click can arrive. Invalid input only shows a toast,
                // and with no network no task starts.
                savedAccount = accountInput.getText().toString().trim();
                if (checkPhone(savedAccount)) {
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        new SendPhoneCodeTask(mContext, savedAccount).execute();
                    }
                }
            }
        });
        // The open event adds the source argument to the common event parameters.
        HashMap<String, String> dfgaMap = CommonParams.buildEventParams(mContext);
        dfgaMap.put("source", source);
        EventTracker.getInstance().trackEvent(mContext, 1, "openSetPhoneView", dfgaMap);
        setupViews();
        return contentView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
    }

    @Override
    protected void saveDataBeforeConfigurationChanged(){
        super.saveDataBeforeConfigurationChanged();
        // The raw, untrimmed text is kept. An empty field becomes "", which
        // restoreDataFromLastConfiguration skips.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            savedAccount = accountInput.getText().toString();
        } else {
            savedAccount = "";
        }
        accountFocused = accountInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration()
    {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
        if (accountFocused) {
            accountInput.requestFocus();
        }
    }

    /**
     * Returns true only for a non-empty number that StringUtils.isValidAccount accepts for the
     * selected countryId. Each failure shows its own toast.
     */
    private boolean checkPhone(String account) {
        if (StringUtils.isEmptyValue(account)) {
            ToastUtil.show(mContext,
                    getResString("BindPhoneFragment_1"));
            return false;
        }
        if (!StringUtils.isValidAccount(countryId, account)) {
            ToastUtil.show(mContext,
                    getResString("BindPhoneFragment_2"));
            return false;
        }
        return true;
    }

    /**
     * When no code came in the arguments, "86" with id "1" is the default pair. A passed code is
     * shown as is, with whatever countryId came with it.
     */
    private void showCountryCode() {
        if (this.countryCode != null) {
            countryText.setText(countryCode);
        } else {
            this.countryCode = "86";
            this.countryId = "1";
            countryText.setText(countryCode);
        }
    }

    private void setupCountryPopup() {
        countryPopup.setListView(getResLayoutId("lib_listview_select_country_code"));
        countryPopup.setBackground(getResDrawableId("lib_white_with_corner_background"));
        countryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Choosing a different country stores its code and id and clears the typed number,
                // since that number was entered for the old country. Choosing the same one keeps
                // the text. Either way the label is refreshed and the popup hidden.
                if (countries != null) {
                    if (!countries.get(position).getCountryId()
                            .equals(countryId)) {
                        countryCode = countries.get(position).getCode();
                        countryId = countries.get(position).getCountryId();
                        accountInput.setText("");
                    }
                    showCountryCode();
                    countryPopup.hidePopupWindow();
                }
            }
        });
        countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Dismissing resets the height to 0, so showCountryPopup has to set it again on
                // each show when the cap applies.
                countryPopup.setPopupWindowHeight(0);
            }
        });
        countryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hiddenInputKeyboard();
                showCountryPopup();
            }
        });
    }

    private void setupViews(){
        // Only digits are accepted. The label is shown before the popup and list are set up, so
        // countryId has its default before any click.
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (bindPhoneType == 3){
            skipButton.setVisibility(View.VISIBLE);
        }
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance()
                        .trackEvent(mContext, 1, "clickSetPhoneJumpButton",
                                CommonParams.buildEventParams(mContext));
                onSkipClicked();
            }
        });
        showCountryCode();
        setupCountryPopup();
        updateCountryList();
    }

    /**
     * Does nothing when the list is null or empty, and the popup width matches countryContainer.
     * Example: with 6 countries the height is 4 × 50 dp = 200 dp in pixels; with 3 countries no
     * height is set here.
     */
    private void showCountryPopup() {
        if (countries != null && countries.size() > 0) {
            countryPopup.setPopupWindowWidth(countryContainer.getWidth()
                    + DensityUtil.dip2px(mContext, 0));

            // Cap the list at four visible rows
            if (countries != null && countries.size() >= 4) {
                countryPopup.setPopupWindowHeight(DensityUtil.dip2px(mContext, 50) * 4);
            }
            countryPopup.showAndHideInMiddle(anchorView, -1);

        }
    }

    /**
     * Skip depends on the LoginCondition check. If it passes, account activation starts; otherwise
     * the current account is logged out and the activity closed.
     */
    private void onSkipClicked() {
        if (((LoginManager.LoginCondition) getActivity()).check()){
            LoginManager.getInstance().startAccountActivation(mContext);
        } else {
            LoginManager.getInstance().logoutCurrentAccount(mContext);
            finishActivity();
        }
    }

    /**
     * The picker is enabled only with two or more countries, since a single entry leaves nothing
     * to choose. The adapter is created and attached on the first call and updated with the list
     * on later calls.
     */
    private void updateCountryList() {
        if (countries != null && countries.size() > 1) {
            countryLayout.setEnabled(true);
        } else {
            countryLayout.setEnabled(false);
        }
        if (countryAdapter == null) {
            countryAdapter = new CountryCodeAdapter(mContext, countries);
            countryPopup.setAdapter(countryAdapter);
        } else {
            countryAdapter.updateCountries(countries);
        }
    }

    class SendPhoneCodeTask extends ResponseDialogCallback {

        private final String phone;

        public SendPhoneCodeTask(Context context, String phone) {
            super(context, getResString("BindPhoneFragment_3"));
            this.phone = phone;
        }

        /**
         * Type 4 is set by CancelBindAuthFragment after the old number is verified. It sends with
         * code 13 only when the check returns code 0, and otherwise returns the check result
         * unchanged. Every other type sends at once with code 12.
         */
        protected StandardBaseResult<?> requestAuthCode(Object... params) {
            ApiClient client = new ApiClient(mContext);
            if (4 != bindPhoneType) {
                return client.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), countryId, phone, 12);
            } else {
                StandardBaseResult<?> result = client.checkAccountAvailable(phone);
                if (result.getCode() == 0) {
                    return client.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), countryId, phone, 13);
                } else {
                    return result;
                }
            }
        }

        @Override
        protected void onRequestSuccess(StandardBaseResult<?> result) {
            // Type 2 goes to BindAuthFragment without the bind type, while other types pass it on
            // to BindEmailOrPhoneFragment. Both bundles carry the number, countryId, authCodeType
            // and auth code type 4.
            if (2 == bindPhoneType) {
                Bundle bundle = new Bundle();
                bundle.putString("account", phone);
                bundle.putString("countryId", countryId);
                bundle.putString("dfgaAuthCodeType", authCodeType);
                bundle.putInt("auth_code_type", 4);
                switchFragment(BindAuthFragment.class, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("account", phone);
                bundle.putString("countryId", countryId);
                bundle.putShort("extra_bind_phone_type", bindPhoneType);
                bundle.putString("dfgaAuthCodeType", authCodeType);
                bundle.putInt("auth_code_type", 4);
                switchFragment(BindEmailOrPhoneFragment.class, bundle);
            }
        }

        @Override
        protected Object doRequest(Object[] params) {
            return requestAuthCode(params);
        }

    }

    @Override
    protected void goBack() {
        // For type 3, back does not leave. It opens TipsWarnFragment with the exit-account type
        // and the text from "lib_bind_phone_tips_before_login".
        if (bindPhoneType == 3){
            Bundle bundle = new Bundle();
            bundle.putShort(TipsWarnFragment.EXTRA_TIPS_TYPE, TipsWarnFragment.TYPE_EXIT_ACCOUNT);
            bundle.putString(TipsWarnFragment.EXTRA_TIPS_CONTENT, getResString("lib_bind_phone_tips_before_login"));
            switchFragment(TipsWarnFragment.class, bundle);
        } else {
            // For type 2 the bind phone listener, when set, gets onCancel before the normal back.
            if (bindPhoneType == 2 && CorePlatform.getInstance().getBindPhoneListener() != null) {
                CorePlatform.getInstance().getBindPhoneListener().onCancel();
            }
            super.goBack();
        }
    }
}
