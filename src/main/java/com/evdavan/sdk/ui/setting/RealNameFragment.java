/*
 * Collects a real name and an ID number, submits them for identity verification and reports the
 * outcome to LoginManager. The confirm click validates both fields, copies the trimmed values into
 * fields, and submitIdentification sends them through RequestManager. IdentificationCallback then
 * either shows a dialog or updates and saves the account, notifies 0 and closes the activity.
 * Leaving by the close button or the back key notifies -1 instead. Input text and focus are saved
 * and restored across configuration changes.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.pay.util.EventTracker;

import java.util.HashMap;

public class RealNameFragment extends BaseFragment {

    /**
     * Source tag added to the tracking parameters when the screen opens.
     */
    private final String source = CommonParams.SOURCE;

    @ViewMapping(str_ID = "tvRealNameTips")
    private TextView tipsText;
    @ViewMapping(str_ID = "etRealNameInput")
    private EditTextWithClearButton realNameInput;
    @ViewMapping(str_ID = "etIdNumberInput")
    private EditTextWithClearButton idNumberInput;
    @ViewMapping(str_ID = "btnConfirm")
    private Button confirmButton;

    /**
     * Copied from the account in onInitData; used for the tracking parameters.
     */
    private long userId;
    /**
     * Holds the trimmed values set on confirm, which the network call and saveIdentification read
     * later; it also carries the input across configuration changes.
     */
    private String realName;
    private String idNumber;
    /**
     * Chooses the oversea or domestic tracking type, and whether sex is derived from the ID number
     * after success.
     */
    private boolean overseas;
    private boolean nameFocused;
    private boolean idNumberFocused;


    private Account account;
    /**
     * Identification type sent with every submission.
     */
    private final String identificationType = "1";

    /**
     * 捕获返回键 返回失败
     */
    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        // The left arrow is hidden, so the screen is left only through close, which reuses
        // onBackPressed and so reports -1.
        hideTitleLeftArrow();
        mTitleLayout.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RealNameFragment.this.onBackPressed();
            }
        });
        mTitleLayout.setTitle(getResString("lib_real_name"));
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty input is saved as "", so restore skips setting the text.
        if (!TextUtils.isEmpty(realNameInput.getText())) {
            realName = realNameInput.getText().toString();
        } else {
            realName = "";
        }
        nameFocused = realNameInput.isFocused();
        if (!TextUtils.isEmpty(idNumberInput.getText())) {
            idNumber = idNumberInput.getText().toString();
        } else {
            idNumber = "";
        }

        idNumberFocused = idNumberInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(realName)) {
            realNameInput.setText(realName);
        }
        // Focus is restored after the text has been set.
        if (nameFocused) {
            realNameInput.requestFocus();
        }
        if (!TextUtils.isEmpty(idNumber)) {
            idNumberInput.setText(idNumber);
        }
        if (idNumberFocused) {
            idNumberInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(AUTH_FRAGMENT_DIALOG_CORNERS);
        setIsSameLayoutBetweenLandAndPort(true);
        // Requires a current account; userId and overseas are derived from it once here.
        account = CorePlatform.getInstance().getCurrentAccount(mContext);
        userId = account.getUserId();
        overseas = account.isOversea();
    }

    @Override
    protected View onInitView(View view) {
        view = LayoutInflater.from(mContext).inflate(
                getResLayoutId("lib_fragment_check_identification"), null);
        ViewInjector.injectViews(this,view);
        setupSubmitListener();
        return view;
    }

    @Override
    protected void onInitViewData() {
        // The tips text is replaced only when the loaded config has one; otherwise the layout's
        // text remains.
        if(LoginManager.getInstance().loadRealNameConfig(mContext).getTipsText() != null){
            tipsText.setText(LoginManager.getInstance().loadRealNameConfig(mContext).getTipsText());
        }
        realNameInput.updateClearDrawable(getResDrawableId("lib_clear_check_identification"));
        idNumberInput.updateClearDrawable(getResDrawableId("lib_clear_check_identification"));
    }

    private void setupSubmitListener() {
        // The open event carries user params plus type and source; realnameAuthBegin below uses
        // account params instead.
        HashMap<String, String> params = CommonParams.getUserParams(userId);
        params.put("type", overseas ? CommonParams.TYPE_OVERSEA
                : CommonParams.TYPE_DOMESTIC);
        params.put("source", source);
        // dfga统计
        EventTracker.getInstance().trackEvent(
                mContext,
                "openRealNameView",
                params);

        // dfga统计
        HashMap<String, String> params_1 = CommonParams.getAccountParams(CorePlatform.getInstance().getCurrentAccount(mContext));
        EventTracker.getInstance().trackEvent(
                mContext, "realnameAuthBegin", params_1);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dfga统计
                EventTracker.getInstance()
                        .trackEvent(mContext,
                                "clickRealNameButton",
                                CommonParams
                                        .getUserParams(userId));

                if (validateInput()) {
                    // The fields are set only after validation, so the request sends trimmed
                    // values that passed validateInput.
                    realName = realNameInput.getText().toString().trim();
                    idNumber = idNumberInput.getText().toString().trim();
                    submitIdentification(mContext);
                }
            }
        });
    }

    private boolean validateInput() {
        // Checks run in order, name then ID, and stop at the first failure with one toast. After
        // trimming, the name must be 2 to 15 characters: "Li" (2) passes, and a 16-character name
        // fails.
        String name = realNameInput.getText().toString().trim();
        if (StringUtils.isEmptyValue(name)) {
            ToastUtil.show(mContext, getResString("lib_real_name_input_name_not_null"));
            return false;
        } else {
            if (name.length() < 2 || name.length() > 15) {
                ToastUtil.show(mContext, getResString("lib_real_name_input_name_error"));
                return false;
            }
        }
        String idNumber = idNumberInput.getText().toString().trim();
        if (StringUtils.isEmptyValue(idNumber)) {
            ToastUtil.show(mContext, getResString("lib_real_name_input_id_not_null"));
            return false;
        } else {
            // The ID number has only an upper limit: 20 characters pass and 21 fail; this method
            // checks no format.
            if (idNumber.length() > 20) {
                ToastUtil.show(mContext, getResString("lib_real_name_input_id_error"));
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // -1 tells LoginManager that identification ended without success; saveIdentification
        // sends 0.
        super.onBackPressed();
        LoginManager.getInstance().notifyIdentificationFinished(-1);
    }

    /**************************network***************************/

    private void submitIdentification(final Context context) {
        NetworkRequest request = new NetworkRequest.Builder()
                .setUrl(getResString("lib_real_name_committing_card_info"))
                .setResultCallback(new IdentificationCallback(context))
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<UserIdentification> onExecuteEvdavanNetworkInterface() {

                        // realName and idNumber are read when the request executes, so they are
                        // the values stored by the confirm click.
                        return new ApiClient(context).submitRealName(
                                String.valueOf(account.getUserId()),
                                account.getToken(),
                                identificationType,
                                idNumber,
                                realName,
                                true);
                    }
                }).build();
        RequestManager.getInstance().request(context, request);
    }

    /**
     * Routes the server answer: onSuccess hands the payload to handleResult, and onFail only
     * records a tracking event after the base handling.
     */
    private class IdentificationCallback extends
            RequestManager.SimpleResponseCallback<UserIdentification> {

        private final Context context;

        public IdentificationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(
                final StandardBaseResult<UserIdentification> result) {
            super.onSuccess(result);
            UserIdentification identification = result.getResult();
            handleResult(identification);

        }

        public void handleResult(final UserIdentification identification) {

            // A null payload leaves the screen unchanged. Button 1 (review failed) shows a dialog
            // with no action, so the user can edit; 2 (under review) saves the account and closes
            // only when the dialog is confirmed; any other value saves and closes at once.
            if (identification != null) {
                switch (identification.getButton()) {
                    case 1:
                        showAlertDialog(
                                Html.fromHtml(getResString("lib_real_name_review_failed")),
                                getResString("lib_real_name_modify"), null
                        );
                        break;
                    case 2:
                        showAlertDialog(
                                Html.fromHtml(getResString("lib_real_name_under_review")),
                                getResString("lib_real_name_confirm"), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        saveIdentification(identification);
                                        finishRealName();
                                    }
                                }
                        );
                        break;
                    default:
                        saveIdentification(identification);
                        finishRealName();
                        break;

                }
            }
        }

        private void saveIdentification(UserIdentification identification) {
            // For domestic accounts, sex is set from StringUtils.getParityFlag of the submitted ID
            // number.
            if (!overseas) {
                account.setSex(StringUtils
                        .getParityFlag(idNumber));
            }

            account.setIdentification(identification);
            // The secure score is stored as a string: it is parsed, raised by 30 and stored back,
            // so "50" becomes "80"; a non-numeric score throws NumberFormatException.
            account.setSecureScore(""
                    + (Integer.valueOf(account.getSecureScore()) + 30));

            // The account is stored as current before listeners are notified, so they see the
            // updated account.
            AccountManager.getInstance().setCurrentAccount(context, account);
            AccountManager.getInstance().notifyAccountChanged(account);
            LoginManager.getInstance().notifyIdentificationFinished(0);

            // dfga统计
            HashMap<String, String> params = CommonParams.getAccountParams(CorePlatform.getInstance().getCurrentAccount(context));
            EventTracker.getInstance().trackEvent(context, "realnameAuthSuccess", params);
        }

        private void finishRealName() {
            // If the fragment is detached, no toast is shown and the activity is not finished;
            // only a warning is logged.
            if (getActivity() != null) {
                ToastUtil.show(
                        context,
                        getResString("lib_real_name_commit_card_info_success"));
                finishActivity();
            } else {
                Log.w("CheckUserIdentification",
                        "finishRealName: activity is null");
            }
        }

        @Override
        public void onFail(StandardBaseResult<UserIdentification> result) {
            super.onFail(result);
            // dfga统计
            HashMap<String, String> params = CommonParams.getAccountParams(CorePlatform.getInstance().getCurrentAccount(context));
            // The server message is recorded under "error".
            params.put("error", result.getMessage());

            EventTracker.getInstance().trackEvent(context, "realnameAuthFail", params);
        }
    }

}
