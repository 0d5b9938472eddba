package com.evdavan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.sdk.floatwindow.b.TipsQueueManager;
import com.evdavan.sdk.lite.EvdavanResponseCallback;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.sdk.util.ClickUtils;
import com.evdavan.sdk.util.ProtocolUtil;
import com.evdavan.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A job as the game starts it: the stand-in server is up, the SDK points at it through its settings,
 * the game's Activity is on screen and has initialised the SDK with the server's test app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected StubServer server;
    protected Context context;
    protected Activity game;
    protected EvdavanPlatform platform;

    @Before
    public void startGame() throws Exception {
        freshProcess();
        server = StubServer.start();
        server.pointSdkHere();
        context = RuntimeEnvironment.getApplication();
        forgetAccounts();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        platform = EvdavanPlatform.getInstance();
        platform.init(game, Integer.parseInt(StubServer.APP_ID), StubServer.APP_KEY, 3);
        idle();
    }

    @After
    public void stopGame() throws Exception {
        // a float window the test started stays in its singleton, tied to this test's application
        FloatWindowManager.getInstance().stopFloatService(false);
        finishRequests();
        server.stop();
        forgetAccounts();
    }

    /**
     * What the SDK keeps in memory for the life of the app's process (the taps' clock, agreements, the
     * float button's state, the chat database, the loaded configs) starts as in a new process; the
     * Robolectric clock starts anew with each test.
     */
    private static void freshProcess() throws Exception {
        freshConfig();
        set(ClickUtils.class, null, "lastClickTime", -1000L);
        set(BeforeLoginCheckManager.class, BeforeLoginCheckManager.getInstance(), "agreedTerms", false);
        ProtocolUtil.setProtocolChecked(false);
        set(TipsQueueManager.class, null, "instance", null);
        set(ChatDataManager.class, null, "instance", null);
        set(FloatViewManager.class, FloatViewManager.getInstance(), "floatStarted", false);
        FloatWindowManager.getInstance().setHidden(false);
    }

    /** The server's configs (and the one-key decision made from them) load anew, as in a new process. */
    protected static void freshConfig() throws Exception {
        for (String loaded : new String[]{"appConfigLoaded", "countryCodesLoaded", "thirdAddressLoaded"}) {
            set(ConfigCache.class, ConfigCache.getInstance(), loaded, false);
        }
        set(EvdavanConfig.class, EvdavanConfig.getInstance(), "firstCheck", true);
    }

    /** Sets a private field (static: owner null). */
    protected static void set(Class<?> cls, Object owner, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Requests still running answer in this test (with its server), not in the next one. */
    protected static void finishRequests() throws Exception {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            quiet = workers.getActiveCount() == 0 && workers.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
            idle();
        }
    }

    /** The account store and the platform's current account outlive a test: start and end empty. */
    private void forgetAccounts() {
        AccountDatabase db = AccountDatabase.getInstance(context);
        for (Account account : db.getAllAccounts()) {
            db.deleteAccount(account.getUserId());
        }
        CorePlatform.getInstance().setAccount(null);
    }

    /** A player the server knows (password pass-1234), logged in through the SDK's own password login. */
    protected StubServer.Acc loggedIn(String name) {
        StubServer.Acc acc = server.addAccount(name, "pass-1234");
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, name, "pass-1234").getCode());
        return acc;
    }

    /** A player who logged in before on this device: stored, with a token, but not logged in now. */
    protected Account storedPlayer(String name) {
        loggedIn(name);
        CorePlatform.getInstance().setAccount(null);
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    protected Account current() {
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    /** Runs what the main looper has now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the fast-click guard's interval pass (the SDK drops taps within 500 ms of the last one). */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits until the SDK has started an Activity. */
    protected static void waitForStart() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Builds and shows the Activity the SDK starts next (once started), as the system would. */
    protected <T extends Activity> T startedActivity() throws Exception {
        return this.<T>startedController().get();
    }

    /** As startedActivity, with the controller that pauses, stops and resumes it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> startedController() throws Exception {
        waitForStart();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The game asked for a login: the server's terms page comes first; the player agrees. */
    protected void agreeTerms() throws Exception {
        startedActivity().findViewById(id("lib_btn_goto")).performClick();
        idle();
    }

    /** On the login page on screen, ticks the protocol box and taps the login icon of this platform code. */
    protected void tapIcon(Activity page, int code) {
        ((CheckBox) view(shown(page), "lib_cb_user_protocol")).setChecked(true);
        for (int i = 1; i <= 5; i++) {
            View icon = view(shown(page), "lib_other_login_" + i);
            if (Integer.valueOf(code).equals(icon.getTag())) {
                icon.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no icon " + code);
    }

    /** The page on screen: the fragment added last and not hidden. */
    protected static Fragment shown(Activity activity) {
        Fragment top = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                top = f;
            }
        }
        return top;
    }

    protected int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(View root, String id) {
        return (V) root.findViewById(id(id));
    }

    protected <V extends View> V view(Fragment fragment, String id) {
        return view(fragment.getView(), id);
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected String string(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The first view of this type in the tree, or null. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Windows the SDK added over the game (the float button, its menu and tips), not the screens' own. */
    protected List<View> floatWindows() {
        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(WindowManager.class));
        List<View> views = new ArrayList<>();
        for (View v : wm.getViews()) {
            if (!v.getClass().getName().endsWith("DecorView")) {
                views.add(v);
            }
        }
        return views;
    }

    /** Records what a bind listener (phone, passport) heard: "success <phone or passport>", "fail <code>", "cancel". */
    public static class BindHeard implements EvdavanPlatform.OnBindPhoneListener, EvdavanPlatform.OnBindWmPassportListener {
        public final List<String> heard = new ArrayList<>();

        @Override
        public void onSuccess(String bound) {
            heard.add("success " + bound);
        }

        @Override
        public void onFail(int code, String message) {
            heard.add("fail " + code);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    }

    /** Records what a lite callback heard. */
    public static class Heard<T> implements EvdavanResponseCallback<T> {
        public boolean done;
        public T data;
        public int code;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFail(int code, String message) {
            this.code = code;
            done = true;
        }
    }
}
