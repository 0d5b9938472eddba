/*
 * Shows the current user's real-name verification status together with the recorded name and ID
 * number. onInitData reads the event source and an optional identification JSON from the arguments
 * and, when a current account exists, takes its overseas flag and resolves the identification.
 * onInitView inflates the layout and calls updateViews, which records an open event and then shows
 * either the status and details or a failure toast. The title bar's close button finishes the
 * whole activity.
 */
package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.pay.util.EventTracker;
import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * 实名认证页面
 */
public class RealNameFragment2 extends BaseFragment {
    @ViewMapping(str_ID = "lib_real_name_confirmed_text_view")
    private TextView realNameText;
    @ViewMapping(str_ID = "lib_ID_number_confirmed_text_view")
    private TextView idNumberText;
    @ViewMapping(str_ID = "lib_real_name_fail_layout")
    private View realNameFailLayout;
    @ViewMapping(str_ID = "lib_real_name_check_text_view")
    private TextView realNameCheckText;
    @ViewMapping(str_ID = "lib_real_name_check_layout")
    private View realNameCheckLayout;

    private Account account;
    private String source;
    private String identificationJson;
    private UserIdentification identification;
    /**是否海外用户*/
    private boolean overseas;
    /**
     * 初始化标题view
     */
    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_real_name"));
        // Closing ends the hosting activity rather than going back to an earlier fragment.
        mTitleLayout.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            // If the argument key is missing, CommonParams.DEFAULT_SOURCE is used, the same value
            // chosen when there are no arguments at all.
            source = getArguments().getString("source", CommonParams.DEFAULT_SOURCE);
            identificationJson = getArguments().getString(CommonParams.ARG_IDENTIFICATION);
        } else {
            source = CommonParams.DEFAULT_SOURCE;
        }
        account = mCorePlatform.getCurrentAccount(mContext);
        // Without an account, identification stays null and overseas stays false, so updateViews
        // records the domestic type and shows the failure toast.
        if (account != null) {
            overseas = account.isOversea();
            identification = loadIdentification();
        }
    }

    @Override
    protected View onInitView(View rootView) {
        rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_realname_authenticated"), null);
        ViewInjector.injectViews(this, rootView);
        updateViews();
        return rootView;
    }

    private UserIdentification loadIdentification(){
        // Order of sources: the account's own identification, then the JSON from the arguments,
        // then null.
        return account.getIdentification() != null
                ? account.getIdentification() : identificationJson != null
                ? parseIdentification(identificationJson) : null;
    }

    private UserIdentification parseIdentification(String json){
        UserIdentification identification = null;
        if(!TextUtils.isEmpty(json)){
            // Gson parse errors are printed and yield null; an empty JSON string is not parsed and
            // also yields null.
            try {
                identification = new Gson().fromJson(json, new TypeToken<UserIdentification>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return identification;
    }

    private void updateViews(){
        HashMap<String, String> params = CommonParams.createParams();
        // The event type depends only on the account's overseas flag.
        params.put("type", overseas ? CommonParams.TYPE_OVERSEAS : CommonParams.TYPE_DOMESTIC);
        params.put("source", source);
        EventTracker.getInstance().track(mContext, 1, "openRealNameView", params);

        // The failure layout starts hidden and is shown only in the status 3 branch.
        realNameFailLayout.setVisibility(View.GONE);
        if(identification != null){
            // Statuses 1 and any unlisted value hide the check layout; 2 shows the checking text;
            // 3 shows the failed text on a red background and reveals the failure layout.
            switch (identification.getStatus()) {
                case 1:
                    realNameCheckLayout.setVisibility(View.GONE); break;
                case 2:
                    realNameCheckText.setText(getResString("lib_real_name_checking")); break;
                case 3:
                    realNameCheckText.setText(getResString("lib_real_name_check_failed"));
                    realNameCheckLayout.setBackgroundResource(CommonParams.getResDrawableId(mContext, "lib_red_with_corner_background_realname"));
                    realNameFailLayout.setVisibility(View.VISIBLE);
                    break;
                default: realNameCheckLayout.setVisibility(View.GONE); break;
            }
            // Name and ID number are shown for every status, each as its label, then ": ", then
            // the value.
            realNameText.setText(getResString("lib_real_name_authenticate_real_name") + ": " + identification.getRealName());
            idNumberText.setText(getResString("lib_real_name_authenticate_card_id") + ": " + identification.getIdNumber());
        } else {
            // No identification from either source leaves the detail views unfilled and only shows
            // this toast.
            ToastUtil.show(mContext, getResString("lib_real_name_get_info_failed"));
        }
    }
}
