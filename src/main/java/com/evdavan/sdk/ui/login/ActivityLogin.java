/*
 * Hosts the login, registration, terms and web-view screens as fragments chosen by the launching
 * intent. onInitData reads the fragment class, a platform code, the normal-login and nav-bar flags
 * and the argument bundle. onInitViews then applies the window flags and shows that fragment with
 * the bundle. The platform code also decides whether the activity slides up when it opens and
 * slides down in finishSelf. Several starters clear the activity stack first, and every starter
 * packs the fragment arguments into a bundle under KEY_BUNDLE.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.AgeRatingActivity;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.util.ResourceUtil;
import com.pwrd.support.skin.annotation.Skinnable;

/**
 * @description activity for login and register views
 */
@Skinnable
public class ActivityLogin extends AgeRatingActivity implements LoginManager.LoginCondition {

    /**
     * Used when the intent has no platform extra. Because -1 is neither 0 nor 93, such launches,
     * for example through the two-argument createIntent, get the slide animations.
     */
    private short defaultPlatform = -1;
    private short platform;

    private boolean isNormalLogin = true;

    private Bundle extras;

    private boolean adaptOneFast;

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        platform = intent.getShortExtra("platform", defaultPlatform);
        isNormalLogin = intent.getBooleanExtra("is_normal_login", true);
        adaptOneFast = intent.getBooleanExtra("login_adapt_one_fast", false);
        extras = intent.getBundleExtra("KEY_BUNDLE");
        // Must run after extras is assigned, since restoreExtras reads that field and not the
        // intent.
        restoreExtras(intent);
        slideInAnimation(platform);
    }

    private void restoreExtras(Intent intent) {
        // A missing bundle leaves mFragmentBundle as the base class holds it instead of clearing
        // it.
        if (null != extras) {
            mFragmentBundle = extras;
        }
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
        applyWindowFlags();
        if (adaptOneFast) {
            adjustMarginForNavBar();
        }
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    /**
     * create activity intent
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        // Unlike the three-argument overload, this one sets FLAG_ACTIVITY_NEW_TASK and no
        // platform, so the activity reads platform -1.
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentClazz", fragmentClazz);
        return intent;
    }

    /**
     * create activity intent
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz,
                                      short platform) {
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.putExtra("fragmentClazz", fragmentClazz);
        intent.putExtra("platform", platform);
        return intent;
    }

    /**
     * The account reaches the fragment through the bundle, while both flags travel as plain intent
     * extras that onInitData reads directly.
     */
    public static void start(Context context, Class<? extends Fragment> fragmentClazz, short platform, String account, boolean isNormalLogin, boolean adaptOneFast) {
        Intent intent = createIntent(context, fragmentClazz, platform);
        intent.putExtra("is_normal_login", isNormalLogin);
        intent.putExtra("login_adapt_one_fast", adaptOneFast);
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        intent.putExtra("KEY_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * is_normal_login is not set, so onInitData falls back to true. The empty bundle still
     * replaces mFragmentBundle.
     */
    public static void start(Context context, Class<? extends Fragment> fragmentClazz, short platform, boolean adaptOneFast) {
        Intent intent = createIntent(context, fragmentClazz, platform);
        intent.putExtra("login_adapt_one_fast", adaptOneFast);
        intent.putExtra("KEY_BUNDLE", new Bundle());
        context.startActivity(intent);
    }


    // platforms 0 and 93 open and close without the slide animation
    public void slideInAnimation(Short platform) {
        // For example, platform -1 or 5 slides up, while the 0 used by startFullScreen opens with
        // no animation.
        if (platform != 0 && platform != 93) {
            final int animId = ResourceUtil.getAnimId(this, "lib_slide_up_in");
            checkOverridePendingTransition(animId, 0);
        }
    }

    public void slideOutAnimation(Short platform) {
        // Uses the same platform test as slideInAnimation, so a screen that slid up also slides
        // down when finishSelf closes it.
        if (platform != 0 && platform != 93) {
            final int animId = ResourceUtil.getAnimId(this, "lib_slide_down_out");
            checkOverridePendingTransition(animId, 0);
        }
    }


    public static void
    startWithDefaultTerms(Context context, Class<? extends Fragment> fragmentClazz) {
        // Clears every tracked activity before opening, so the terms screen replaces whatever
        // login screens were showing.
        ActivityStack.getInstance().finishAll();
        Intent intent = createIntent(context, fragmentClazz);
        Bundle bundle = new Bundle();
        // Passes built-in HTML texts under the two terms keys in place of caller-supplied values.
        // The second text is the one for the disagree case.
        bundle.putString("sevice_terms_url", "&lt;body&gt;\n" +
            "&lt;!-- 温馨提示2-1 --&gt;\n" +
            "&lt;p&gt;欢迎使用云帆游戏服务！&lt;/p&gt;\n" +
            "&lt;li&gt;当您注册云帆游戏账号时，我们将收集您的手机号或电子邮箱地址。&lt;/li&gt;\n" +
            "&lt;li&gt;当您使用我们的账号开启游戏服务前，我们将收集您的身份证号码和姓名，以满足法定的实名认证要求。&lt;/li&gt;\n" +
            "&lt;li&gt;当您使用游戏、客服、社区、购物等不同服务或不同的业务功能时，我们会相应收集您不同的个人信息，" +
            "届时会另行取得您的同意或基于其他合法性依据处理您的个人信息。&lt;/li&gt;\n" +
            "&lt;li&gt;如您通过第三方游戏应用分发平台等渠道方登录和使用我们的手游服务时，该渠道方通过我们的服务所收集和分享您的个人信息可以参见&lt;a href=&quot;https://static.games.example/www/channelprivacy.html&quot; target=&quot;_blank&quot;&gt;这里&lt;/a&gt;，并适用该渠道方的相应隐私政策。&lt;/li&gt;\n" +
            "&lt;p&gt;我们将通过&lt;a href=&quot;https://static.games.example/www/contract.html&quot; target=&quot;_blank&quot;&gt;《云帆游戏用户协议》&lt;/a&gt;&lt;a href=&quot;https://static.games.example/www/privacy.html&quot; target=&quot;_blank&quot;&gt;《云帆游戏个人信息保护政策》&lt;/a&gt;&lt;a href=&quot;https://static.games.example/www/kidsprivacy.html&quot; target=&quot;_blank&quot;&gt;《云帆游戏儿童个人信息保护指引》&lt;/a&gt;帮助您具体了解我们为您提供的服务及处理个人信息的规则。&lt;/p&gt;\n" +
            "&lt;p&gt;点击“同意”即代表您已阅读并同意上述协议及文件。&lt;/p&gt;\n" +
            "&lt;/body&gt;");
        bundle.putString("sevice_terms_disagree_url", "&lt;body&gt;\n" +
            "\n" +
            "&lt;!-- 温馨提示1-0 --&gt;\n" +
            "&lt;p&gt;收集个人信息为我们向您提供服务所必需哦。我们仅会将您的个人信息用于为您提供服务，且已采用符合业界标准的安全防护措施保护这些信息。&lt;/p&gt;\n" +
            "&lt;/body&gt;");
        // Source 1 marks these built-in texts. The caller-supplied starters below use 0.
        bundle.putInt("user_terms_source", 1);
        intent.putExtra("KEY_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * 显示协议界面
     */
    public static void
    startWithTerms(Context context, Class<? extends Fragment> fragmentClazz, String serviceTermsUrl, String serviceTermsDisAgreeUrl) {
        ActivityStack.getInstance().finishAll();
        Intent intent = createIntent(context, fragmentClazz);
        Bundle bundle = new Bundle();
        bundle.putString("sevice_terms_url", serviceTermsUrl);
        bundle.putString("sevice_terms_disagree_url", serviceTermsDisAgreeUrl);
        bundle.putInt("user_terms_source", 0);
        intent.putExtra("KEY_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Opens ServiceTermsFragment with only the terms value and leaves the disagree key unset.
     */
    public static void startWithTermsUrl(Context context, String serviceTermsUrl) {
        ActivityStack.getInstance().finishAll();
        Intent intent = createIntent(context, ServiceTermsFragment.class);
        Bundle bundle = new Bundle();
        bundle.putString("sevice_terms_url", serviceTermsUrl);
        bundle.putInt("user_terms_source", 0);
        intent.putExtra("KEY_BUNDLE", bundle);
        context.startActivity(intent);
    }

    /**
     * Shorthand for startFullScreen with full screen off.
     */
    public static void
    start(Context context, Class<? extends Fragment> fragmentClazz) {
        startFullScreen(context, fragmentClazz, false);
    }

    public static void startFullScreen(Context context, Class<? extends Fragment> fragmentClazz, boolean isFullScreen) {
        ActivityStack.getInstance().finishAll();
        // Platform 0 makes this screen open and close without sliding.
        Intent intent = createIntent(context, fragmentClazz, (short) 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_is_full_screen", isFullScreen);
        intent.putExtra("KEY_BUNDLE", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public void finishSelf() {
        super.finishSelf();
        // Chosen from the same platform field as the slide-in, and requested after the base
        // finishSelf has run.
        slideOutAnimation(platform);
    }

    @Override
    public boolean check() {
        // Reports the is_normal_login extra, which is true when the extra was absent.
        return isNormalLogin;
    }

    public static void startAccountLogin(Context context, String account, boolean isNormalLogin,
                                         boolean isFullScreen) {
        // Fails fast on a null context, before any intent is built.
        if (null == context) {
            throw new IllegalArgumentException("context can't be null!");
        }
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.putExtra("fragmentClazz", SetPasswordFragment.class);
        intent.putExtra("is_normal_login", isNormalLogin);
        Bundle arg = new Bundle();
        arg.putString("account", account);
        arg.putBoolean("extra_is_full_screen", isFullScreen);
        intent.putExtra("KEY_BUNDLE", arg);
        // With FLAG_ACTIVITY_SINGLE_TOP, an ActivityLogin already at the top of the task receives
        // this intent instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void startWebView(Context context, String url) {
        // Uses the two-argument createIntent, so the page opens in a new task with platform -1 and
        // slides in. Unlike the terms starters, this one leaves the activity stack as it is.
        Intent minIntent = ActivityLogin.createIntent(context, GameSupportWebviewFragment.class);
        Bundle arg = new Bundle();
        arg.putString("extra_url_to_load", url);
        arg.putBoolean(
            "extra_wether_show_refresh_button", false);
        arg.putBoolean(
            "extra_wether_show_next_previous_button",
            false);
        arg.putBoolean(
            "extra_wether_show_web_title", true);
        minIntent.putExtra("KEY_BUNDLE", arg);
        context.startActivity(minIntent);
    }

}
