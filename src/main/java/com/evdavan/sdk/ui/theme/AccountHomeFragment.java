package com.evdavan.sdk.ui.theme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.forum.UserProfileFragment;
import com.evdavan.sdk.ui.message.SessionListFragment;
import com.evdavan.sdk.ui.setting.AccountSettingFragment;
import com.evdavan.sdk.ui.setting.LoginDeviceManageFragment;
import com.evdavan.sdk.ui.setting.RealNameFragment;
import com.evdavan.sdk.ui.setting.RealNameFragment2;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;

/**
 * The personal center home: the account's avatar and nickname, and one row per account screen
 * (settings, login devices, real name, and the forum profile and messages while the forum is on).
 * Each row is labelled with the title of the screen it opens.
 */
public class AccountHomeFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_account_avatar")
    private ImageView avatarView;
    @ViewMapping(str_ID = "lib_nickname")
    private TextView nicknameView;
    @ViewMapping(str_ID = "lib_home_setting")
    private TextView settingRow;
    @ViewMapping(str_ID = "lib_home_device")
    private TextView deviceRow;
    @ViewMapping(str_ID = "lib_home_real_name")
    private TextView realNameRow;
    @ViewMapping(str_ID = "lib_home_forum")
    private TextView forumRow;
    @ViewMapping(str_ID = "lib_home_message")
    private TextView messageRow;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_account_home"));
        mTitleLayout.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_account_home"), null);
        ViewInjector.injectViews(this, v);
        bindRow(settingRow, "lib_account_manager", AccountSettingFragment.class);
        bindRow(deviceRow, "SettingFragment_Login_Device_Manage", LoginDeviceManageFragment.class);
        bindRow(realNameRow, "lib_real_name", RealNameFragment2.class);
        bindRow(forumRow, "ForumInfoFragment_1", UserProfileFragment.class);
        bindRow(messageRow, "SessionListFragment_1", SessionListFragment.class);
        int forumVisibility = FloatView.isShowCommunityMenu() ? View.VISIBLE : View.GONE;
        forumRow.setVisibility(forumVisibility);
        messageRow.setVisibility(forumVisibility);
        showAccount();
        return v;
    }

    private void bindRow(TextView row, String labelName, final Class<? extends Fragment> target) {
        row.setText(getResString(labelName));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account == null) {
                    finishActivity();
                    return;
                }
                Bundle args = new Bundle();
                // the device screen needs a list to start from; it then loads the real one
                args.putParcelableArrayList("onLineDevice", new ArrayList<OnlineDevice>());
                // the forum profile of this account
                args.putLong("uid", account.getUserId());
                // a player without a real name enters it, as realNameAuthentication opens it
                boolean enterRealName = target == RealNameFragment2.class
                        && !EvdavanPlatform.getInstance().isHasIdentification(mContext);
                switchFragment(enterRealName ? RealNameFragment.class : target, args);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // the nickname or avatar may have changed in the settings screen
        if (nicknameView != null) {
            showAccount();
        }
    }

    private void showAccount() {
        Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account != null) {
            nicknameView.setText(account.getNick());
            ImageLoader.getInstance(mContext).showHeadImage(avatarView, account.getAvatar());
        }
    }
}
