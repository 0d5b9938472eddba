/*
 * Base activity for SDK screens that host fragments inside one inflated root layout. onCreate runs
 * a fixed sequence: register and cache managers, apply display settings, create a default tab,
 * restore saved state, then inflate the layout and call onInitViews. Navigation is kept in Tab
 * objects, each with its own stack of StackEntry. mTabLast is the active tab, and every switch,
 * back and remove call works on its stack, committing transactions immediately. Subclasses can
 * build several tabs with the array form of initTabs and move between them with selectTab, which
 * hides the old tab's top fragment and shows or adds the new one.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;

import java.util.Objects;
import java.util.Stack;

public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    protected Activity mActivity;
    protected Context mContext;
    protected CorePlatform mCorePlatform;

    /**
     * Together with mFragmentClazz, this is written in onSaveInstanceState and read back by
     * restoreData.
     */
    protected Bundle mFragmentBundle = new Bundle();
    protected Class<? extends Fragment> mFragmentClazz;

    private FragmentManager mFragmentManager;
    private InputMethodManager mInputMethodManager;

    /**
     * The tab that all navigation acts on. The default tab has id 0 and an empty stack; the array
     * form of initTabs sets it to null until selectTab is called.
     */
    private Tab mTabLast;
    /**
     * Keyed by tab id and filled only by addTab; the default tab from initTabs() is not stored
     * here.
     */
    private SparseArray<Tab> mTabs;

    private ResizeLayout mRootView;
    private int mContentViewId;
    /**
     * When false, a configuration change reruns onInitViews so a different landscape or portrait
     * layout can be bound.
     */
    private boolean mIsSameLayoutBetweenLandAndPort = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first because it sets mContext, which initConfiguration passes to
        // isFullScreen. restoreData runs before initViews so onInitViews sees the restored
        // fragment class and bundle.
        initData(getIntent());
        initConfiguration();
        initTabs();
        restoreData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("fragmentClazz", mFragmentClazz);
        outState.putBundle("fragmentBundle", mFragmentBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreData(savedInstanceState);
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Fields are overwritten only when the saved key exists, so a fresh launch keeps the defaults.
     * It is called from both onCreate and onRestoreInstanceState.
     */
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("fragmentClazz")) {
            mFragmentClazz = (Class<? extends Fragment>) savedInstanceState.getSerializable("fragmentClazz");
            mFragmentBundle = savedInstanceState.getBundle("fragmentBundle");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initConfiguration() {
        DensityUtil.init(this);
        DensityUtil.setFullScreen(this, EvdavanConfig.getInstance().isFullScreen(mContext));
        DensityUtil.setImmersive(this);
    }

    /**
     * Each call resets the configuration to defaults, so, for example, a system font scale of 1.3
     * becomes 1.0 and text sizes ignore user font scaling.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    private void initData(Intent intent) {
        // Paired with unregister in onDestroy.
        ActivityStack.getInstance().register(this);

        mContext = this;
        mActivity = this;
        mTabs = new SparseArray<Tab>();
        mFragmentManager = getSupportFragmentManager();
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mCorePlatform = CorePlatform.getInstance();

        onInitData(intent);
    }

    private void initTabs() {
        mTabLast = new Tab(0);
    }

    protected int getLayoutId() {
        return ResourceUtil.getLayout(this, "lib_activity_base_layout");
    }

    private void initViews() {
        // The layout root must be a ResizeLayout for this cast. Fragments are added to the view
        // with the id content_layout.
        mRootView = (ResizeLayout) getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(mRootView);
        mContentViewId = ResourceUtil.getId(this, "content_layout");
        onInitViews();
    }

    protected void switchFragment(Class<? extends Fragment> clazz, Bundle args) {
        switchFragment(clazz, args, 0);
    }

    /**
     * With an empty stack, such as the default tab before any switchFragment call, the activity
     * finishes.
     */
    public void removeCurrentFragment() {
        if (!mTabLast.fragmentStack.isEmpty()) {
            mTabLast.popTop();
        } else {
            finishSelf();
        }
    }

    /**
     * stackFlag 0 pushes on top. Flag 1 replaces the current top. Flag 2 first pops back to and
     * including an entry of the same class. A null class finishes the activity.
     */
    protected void switchFragment(Class<? extends Fragment> clazz, Bundle args, int stackFlag) {
        hiddenInputKeyboard();
        if (clazz == null) {
            finishSelf();
        } else {
            mTabLast.switchTo(clazz, args, stackFlag);
        }
    }

    private void hiddenInputKeyboard() {
        // 先隐藏键盘
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void finishSelf() {
        finish();
    }

    /**
     * Pops the top fragment and delivers bundle to the new top; with one or zero entries the
     * activity finishes instead.
     */
    protected void goBack(Bundle bundle) {
        hiddenInputKeyboard();
        mTabLast.goBack2(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A non-default font scale triggers getResources, which resets the scale to 1.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
        Logger.debug("ConfigurationChanged", "BaseActivity onConfigurationChanged() newConfig=" + newConfig);
        if (!mIsSameLayoutBetweenLandAndPort) {
            hiddenInputKeyboard();
            onInitViews();
        }
    }

    protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayout) {
        mIsSameLayoutBetweenLandAndPort = isSameLayout;
    }

    public void setBackgroundTransparent() {
        mRootView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child RESULT_OK is passed up and closes this activity. Other results go to the top
        // fragment, which requires a non-empty stack because Stack.peek throws EmptyStackException
        // when empty.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finishSelf();
        } else {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hiddenInputKeyboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hiddenInputKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        if (!mTabLast.fragmentStack.isEmpty()) {
            getCurrentFragment().onBackPressed();
        } else {
            finishSelf();
        }
    }

    /**
     * The top fragment must be a BaseFragment, or the cast fails.
     */
    protected BaseFragment getCurrentFragment() {
        Tab.StackEntry stackEntry = mTabLast.fragmentStack.peek();
        return (BaseFragment) stackEntry.fragment;
    }

    protected void checkOverridePendingTransition(int enter, int exit) {
        overridePendingTransition(enter, exit);
    }

    /**
     * The arrays are parallel and indexed by tab. Clearing mTabLast makes the first selectTab
     * attach without detaching anything.
     */
    protected void initTabs(
            int contentViewId,
            int[] tabIds,
            Class<? extends Fragment>[] fragmentClazz,
            Bundle[] args,
            View[] tabViews) {
        mContentViewId = contentViewId;
        mTabLast = null;
        addTab(tabIds, fragmentClazz, args, tabViews);
    }

    private void addTab(
            int[] tabId,
            Class<? extends Fragment>[] fragmentClazz,
            Bundle[] args,
            View[] tabViews
    ) {
        // The loop runs over tabId.length, so the other arrays must be at least as long. A
        // repeated id keeps its fragment stack but gets the new view and is marked for reattach.
        for (int i = 0; i < tabId.length; i++) {
            if (mTabs.get(tabId[i]) == null) {
                mTabs.put(tabId[i], new Tab(tabId[i], fragmentClazz[i], args[i], tabViews[i], false));
            } else {
                mTabs.get(tabId[i]).setTabView(tabViews[i]);
                mTabs.get(tabId[i]).setReattach(true);
            }
        }
    }

    protected void selectTab(int tabId) {
        Tab curTab = mTabs.get(tabId);
        // Reselecting the active tab does nothing.
        if (mTabLast == curTab) {
            return;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mTabLast != null) {
            mTabLast.detachFragment(ft);
        }

        curTab.attachFragment(ft);
        ft.setTransition(FragmentTransaction.TRANSIT_UNSET);
        ft.commitAllowingStateLoss();
        // Running the transaction at once keeps isAdded accurate for the next attachFragment call.
        mFragmentManager.executePendingTransactions();
        mTabLast = curTab;
    }

    protected void onInitData(Intent intent) {
    }

    protected abstract void onInitViews();

    private final class Tab {
        private int tabId;
        private View tabView;
        private boolean needsReattach;
        private Stack<StackEntry> fragmentStack = new Stack<>();
        private Class<? extends Fragment> fragmentClazz;
        private Bundle fragmentArgs;

        private Tab(int tabId) {
            this.tabId = tabId;
        }

        /**
         * Pushes a fresh instance of fragmentClazz, so every tab built this way starts with one
         * entry.
         */
        private Tab(int tabId, Class<? extends Fragment> fragmentClazz, Bundle fragmentArgs, View tabView, boolean reattach) {
            this.tabId = tabId;
            this.fragmentClazz = fragmentClazz;
            this.fragmentArgs = fragmentArgs;
            this.tabView = tabView;
            this.needsReattach = reattach;
            pushFragment();
        }

        private void pushFragment() {
            StackEntry stackEntry = new StackEntry();
            // The canonical name is the tag that StackEntry.equals compares.
            stackEntry.tag = fragmentClazz.getCanonicalName();
            stackEntry.fragment = Fragment.instantiate(BaseActivity.this, fragmentClazz.getName(), fragmentArgs);
            fragmentStack.push(stackEntry);
        }

        public void setReattach(boolean needsReattach) {
            this.needsReattach = needsReattach;
        }

        public void setTabView(View tabView) {
            this.tabView = tabView;
        }

        private void attachFragment(FragmentTransaction ft) {
            tabView.setSelected(true);
            StackEntry top = fragmentStack.peek();
            Fragment baseFragment = top.fragment;
            // An added fragment is detached and reattached once when flagged, which rebuilds its
            // view; otherwise onResume is called directly. A fragment not yet added goes into the
            // container with its tag.
            if (baseFragment.isAdded()) {
                if (needsReattach) {
                    ft.detach(baseFragment);
                    ft.attach(baseFragment);
                    needsReattach = false;
                } else {
                    baseFragment.onResume();
                }
                ft.show(baseFragment);
            } else if (!baseFragment.isAdded()) {
                ft.add(mContentViewId, baseFragment, top.tag);
            }
        }

        private void detachFragment(FragmentTransaction ft) {
            tabView.setSelected(false);
            // Acts on mTabLast rather than this tab; selectTab only calls it on mTabLast, so both
            // are the same.
            ft.hide(mTabLast.currentFragment());
            mTabLast.currentFragment().onPause();
        }

        private Fragment currentFragment() {
            return fragmentStack.peek().fragment;
        }

        private void switchTo(Class<? extends Fragment> clazz, Bundle bd, int stackFlag) {
            StackEntry entry = new StackEntry();
            // A new instance is always created, even when an entry for the class already exists.
            entry.fragment = Fragment.instantiate(BaseActivity.this, clazz.getName(), bd);
            entry.tag = clazz.getCanonicalName();

            FragmentManager fm = mFragmentManager;
            FragmentTransaction ft = fm.beginTransaction();

            // contains matches by tag, so any entry of the same class counts. Example: stack
            // [A,B,C] and switchTo(B, flag 2) pops C, then B, leaving [A], and after the add the
            // stack is [A,B].
            if (stackFlag == 2 && fragmentStack.contains(entry)) {
                // if the traceback point contains target destination
                // pop out all the stack entries between current position and target
                while (!fragmentStack.empty() && !fragmentStack.peek().equals(entry)) {
                    ft.remove(fragmentStack.pop().fragment);
                }
                ft.remove(fragmentStack.pop().fragment);
            }

            // Example: stack [A,B] and switchTo(C, flag 1) gives [A,C].
            if (stackFlag == 1 && !fragmentStack.empty()) {
                ft.remove(fragmentStack.pop().fragment);
            }

            if (!fragmentStack.empty()) {
                // The previous top is not hidden; it only gets onPause, and the new fragment is
                // added over it in the container.
                fragmentStack.peek().fragment.onPause();
            }

            ft.add(mContentViewId, entry.fragment);

            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
            // The entry is pushed only after the transaction has run, so the stack and the
            // fragment manager agree.
            fragmentStack.push(entry);
        }

        private boolean goBack2(Bundle bundle) {
            // The return value is ignored by goBack; finishing happens here when no lower entry
            // exists.
            if (fragmentStack.size() > 1) {
                popTop();
                resumeTop(bundle);
                return true;
            }
            finishSelf();
            return false;
        }

        private void resumeTop(Bundle bundle) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            Fragment toFragment = fragmentStack.peek().fragment;
            // onFragmentResult is delivered only to BaseFragment tops and only when bundle is not
            // null.
            if (toFragment instanceof BaseFragment) {
                if (bundle != null) {
                    ((BaseFragment) toFragment).onFragmentResult(bundle);
                }
            }
            toFragment.onResume();
            ft.show(toFragment);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }

        /**
         * The stack must be non-empty, since pop throws EmptyStackException otherwise.
         */
        private void popTop() {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(fragmentStack.pop().fragment);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }

        private final class StackEntry {
            private String tag;
            private Fragment fragment;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                StackEntry that = (StackEntry) o;
                // Equality uses only the tag, so entries for different instances of one class are
                // equal, which is what flag 2 in switchTo relies on.
                return Objects.equals(tag, that.tag);
            }

            @Override
            public int hashCode() {
                return (fragment != null ? fragment.hashCode() : 0) * 31 + (tag != null ? tag.hashCode() : 0);
            }
        }
    }
}
