/*
 * Asks the signed-in user for an activation code, with their nickname highlighted in the prompt.
 * It sends the code through ApiClient.activateGame inside a ResponseDialogCallback task. On
 * success the current account is marked active, stored again through AccountManager and reported
 * to CorePlatform as a completed login. The back key and the change-account button both do a local
 * logout and restart the login flow.
 */
package com.evdavan.sdk.ui.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class GameActivateFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_activation_desc", type = "id")
    private TextView descriptionView;
    @ViewMapping(str_ID = "lib_input_activation_num", type = "id")
    private EditText activationCodeInput;
    @ViewMapping(str_ID = "lib_submit", type = "id")
    private Button submitButton;
    @ViewMapping(str_ID = "lib_change_other_account", type = "id")
    private Button changeAccountButton;

    @Override
    protected View onInitView(View root) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_game_activate", "layout"), null);
        ViewInjector.injectViews(this, v);
        initActivationViews();
        return v;
    }

    private void initActivationViews() {
        // The current account is used without a null check, so an account must be present when
        // this view is built.
        Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        String descriptionText = getResString("GameActivateFragment_1")
                + currentAccount.getNick() + getResString("GameActivateFragment_2");
        // The nickname is located in the joined text to get the span range; for example, nickname
        // "Ann" after a six-character first string gives start 6 and end 9, and that range is
        // drawn red and bold.
        int start = descriptionText.indexOf(currentAccount.getNick());
        int end = start + currentAccount.getNick().length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(descriptionText);
        ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionView.setText(ssb);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so a code of only spaces fails isCodeValid and shows its
                // toast instead of starting a request.
                String activationCode = activationCodeInput.getText().toString().trim();
                if (isCodeValid(activationCode)) {
                    new ActivateTask(activationCode).execute();
                }
            }
        });
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so this button and the back key share one
                // logout-and-relogin path.
                onBackPressed();
            }
        });
    }

    private boolean isCodeValid(String activationCode) {
        if (TextUtils.isEmpty(activationCode)) {
            ToastUtil.show(mContext, getResString("GameActivateFragment_3"));
            return false;
        }
        return true;
    }

    /**
     * Sends the activation request behind a dialog labelled with the GameActivateFragment_4
     * string; doInBackground produces the result and onSuccess acts on it.
     */
    private class ActivateTask extends ResponseDialogCallback {
        private String activationCode;

        public ActivateTask(String activationCode) {
            super(mContext, getResString("GameActivateFragment_4"));
            this.activationCode = activationCode;
        }

        @Override
        protected StandardBaseResult doInBackground(Object... params) {
            ApiClient client = new ApiClient(mContext);
            // The account is fetched again when the request is made instead of being kept from
            // initActivationViews.
            return client.activateGame(mCorePlatform.getCurrentAccount(mContext), activationCode);
        }

        @Override
        protected void onSuccess(StandardBaseResult data) {
            Account account = mCorePlatform.getCurrentAccount(mContext);
            // The active flag is set and written back through AccountManager before the login is
            // reported, so later reads of the current account see it as active.
            account.setActiveState(true);
            AccountManager.getInstance().setCurrentAccount(mContext, account);
            mCorePlatform.onLoginSucceeded(mContext, account);
        }
    }

    @Override
    public void onBackPressed() {
        // Local logout comes first, then the login flow starts again; the default back behaviour
        // is not called.
        CorePlatform.getInstance().logoutLocal(mContext);
        LoginManager.getInstance().startLogin(mContext);
    }
}
