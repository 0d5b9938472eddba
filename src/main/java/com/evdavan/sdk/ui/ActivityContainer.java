package com.evdavan.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.ui.forum.ThemeDetailFragment;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.ui.message.ChatMessageFragment;

/**
 * Hosts one fragment, chosen by the "fragmentClazz" extra. Callers put the fragment's arguments
 * straight on the intent, so every other extra becomes a fragment argument. The intents carry
 * FLAG_ACTIVITY_NEW_TASK because callers start them from non-Activity contexts too.
 */
public class ActivityContainer extends BaseActivity {

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        if (intent.getExtras() != null) {
            mFragmentBundle = new Bundle(intent.getExtras());
            mFragmentBundle.remove("fragmentClazz");
        }
    }

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // camera, gallery and crop results go to the fragment that asked for them
            case 8:
            case 9:
            case 10:
                if (resultCode == RESULT_OK) {
                    getCurrentFragment().onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        Intent intent = new Intent(context, ActivityContainer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentClazz", fragmentClazz);
        return intent;
    }

    public static Intent getIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        return createIntent(context, fragmentClazz);
    }

    public static Intent getFragmentIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        return createIntent(context, fragmentClazz);
    }

    /**
     * A web page with its title shown and no refresh or back/forward buttons, like
     * ActivityLogin.startWebView.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = createIntent(context, GameSupportWebviewFragment.class);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);
        return intent;
    }

    public static Intent createWebIntent(Context context, String url) {
        return createIntent(context, url);
    }

    public static Intent getWebIntent(Context context, String url) {
        return createIntent(context, url);
    }

    public static void startWebPage(Context context, String title, String url) {
        Intent intent = createIntent(context, url);
        intent.putExtra("extra_web_title", title);
        context.startActivity(intent);
    }

    public static Intent getThemeDetailIntent(Context context, Section section, Theme theme) {
        Intent intent = createIntent(context, ThemeDetailFragment.class);
        intent.putExtra("subject", section);
        intent.putExtra("theme", theme);
        return intent;
    }

    /**
     * comeFrom 1 tells ChatMessageFragment to open the chat by user id rather than by session.
     */
    public static Intent createChatIntent(Context context, String toUserId, String toUserName) {
        Intent intent = createIntent(context, ChatMessageFragment.class);
        intent.putExtra("comeFrom", 1);
        intent.putExtra("toUserId", toUserId);
        intent.putExtra("toUserName", toUserName);
        return intent;
    }
}
