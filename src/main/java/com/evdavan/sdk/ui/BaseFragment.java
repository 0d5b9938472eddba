/*
 * Abstract base fragment that builds each screen from two nested layouts: an outer LinearLayout
 * root and an inner ResizeLayout, chosen by mFragmentFlag, whose content_layout frame receives the
 * view a subclass returns from onInitView. The lifecycle calls the subclass hooks in a fixed
 * order: onInitData in onCreate, onInitView and onInitViewData while the view is built,
 * onInitRequest once the activity is created, and onSaveTempData on destroy. Because onCreate
 * clears mIsSameLayoutBetweenLandAndPort, an orientation change by default rebuilds the inner
 * layout from the saved inflater and container, wrapped by saveDataBeforeConfigurationChanged and
 * restoreDataFromLastConfiguration. It also owns the confirm and alert dialogs and the two popups
 * it shows, closing them on configuration changes, and it looks up styles, ids and dimensions by
 * name in the host package's resources.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.ui.forum.PhotoSelector;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.ui.view.TitleLayout;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

/**
 * BaseFragment
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    protected static final int SOFT_KEYBOARD_SHOW = 0;
    protected static final int SOFT_KEYBOARD_HIDDEN = 1;
    protected Activity mActivity;
    protected InputMethodManager mInputMethodManager;

    /**
     * Values for setFragmentSize; selectFragmentXml maps each of 0 to 7 to its own layout name,
     * and any other value falls back to the small layout.
     */
    protected static final int BIG_FRAGMENT_DIALOG = 0;
    protected static final int SMALL_FRAGMENT_DIALOG = 1;
    protected static final int FULL_FRAGMENT_DIALOG = 2;
    protected static final int SMALL_FRAGMENT_DIALOG_SHARE = 3;
    protected static final int SMALL_FRAGMENT_DIALOG_CORNERS = 4;
    protected static final int BIG_FRAGMENT_DIALOG_CORNERS = 5;
    protected static final int AUTH_FRAGMENT_DIALOG_CORNERS = 6;
    protected static final int SMALL_FRAGMENT_DIALOG_CORNERS_NO_SKIN = 7;
    /**
     * Read by selectFragmentXml when the view is first inflated and again on each rebuild after
     * rotation, so it must be set before onCreateView (for example in onInitData) to affect the
     * first layout.
     */
    protected int mFragmentFlag;
    public Context mContext;
    /**
     * Optional; when a subclass sets it, onDestroy deletes its temporary files.
     */
    protected PhotoSelector mPhotoSelector;
    protected FrameLayout mContentView;
    //弹出分区筛选popupwindow
    protected HiddenPopUp mHiddenSectionPopUp;
    //弹出更多操作popupwindow
    protected HiddenPopUp mHiddenMorePopUp;
    /**
     * Each show method overwrites the matching field with the dialog it creates, so
     * onConfigurationChanged can dismiss only the most recent confirm and alert dialog.
     */
    protected AlertDialog mConfirmDialog;
    protected AlertDialog mAlertDialog;
    protected CorePlatform mCorePlatform;
    /**
     * 方向变量，1 竖屏，2 横屏
     */
    protected int mOrientation;
    /**
     * 头部自定义
     */
    protected TitleLayout mTitleLayout;
    /**
     * Outer view returned to the framework; it stays in place across rotations, and only its
     * single child, mFragmentBaseView, is swapped.
     */
    protected LinearLayout mFragmentRootView;
    /**
     * Inner layout picked by mFragmentFlag; it holds the title bar and the content frame and is
     * replaced on each rebuild after rotation.
     */
    protected ResizeLayout mFragmentBaseView;
    /**
     * Starts true, but onCreate sets it to false, so a subclass keeps one layout across rotations
     * only by calling setIsSameLayoutBetweenLandAndPort(true) after super.onCreate.
     */
    private boolean mIsSameLayoutBetweenLandAndPort = true;
    protected LayoutInflater mInflater;
    protected ViewGroup mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        // mContext and mActivity both hold the host activity; later methods use them without null
        // checks.
        mContext = getActivity();
        mActivity = getActivity();
        mCorePlatform = CorePlatform.getInstance();
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Recorded so updateTitleWidth can size the title before any configuration change arrives.
        mOrientation = getResources().getConfiguration().orientation;
        // onInitData runs before any view exists, so it is the place to call setFragmentSize or
        // set other state that initView reads.
        onInitData();
        setIsSameLayoutBetweenLandAndPort(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.d(TAG, "onCreateView");
        //记录下这两个全局的inflater和container用来横竖屏切换的时候通过 mInflater.inflate(layoutId, container, false)获取新的ResizeLayout。
        mInflater = inflater;
        mContainer = container;
        // The returned view is mFragmentRootView, with the flag-selected layout as its only child.
        return initView(inflater, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "onSaveInstanceState");
    }

    /**
     * 目前只打印了Log
     *
     * @param savedInstanceState
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.d(TAG, "onViewStateRestored");
    }

    /**
     * Takes one of the fragment dialog constants; a view that is already built does not change
     * until the next rebuild on rotation.
     */
    protected void setFragmentSize(int flag) {
        this.mFragmentFlag = flag;
    }

    /**
     * 隐藏title返回箭头
     */
    protected void hideTitleLeftArrow() {
        // Replaces the listener set in initTitle with null, so the title's return control no
        // longer calls onBackPressed.
        mTitleLayout.setReturnListener(null);
    }

    protected void showSolidLine() {
        mTitleLayout.showSolidLine();
    }

    protected void hideSolidLine() {
        mTitleLayout.hideSolidLine();
    }

    /**
     * Example: a flag of 4 (SMALL_FRAGMENT_DIALOG_CORNERS) gives lib_fragment_small_corners, while
     * an unknown flag such as 9 is logged and gives lib_fragment_small, so the layout lookup never
     * receives null.
     */
    private String selectFragmentXml() {
        String fragment = null;
        switch (mFragmentFlag) {
            case BIG_FRAGMENT_DIALOG:
                fragment = "lib_fragment_big";
                break;
            case SMALL_FRAGMENT_DIALOG:
                fragment = "lib_fragment_small";
                break;
            case FULL_FRAGMENT_DIALOG:
                fragment = "lib_fragment_full";
                break;
            case SMALL_FRAGMENT_DIALOG_SHARE:
                fragment = "lib_fragment_small_share";
                break;
            case SMALL_FRAGMENT_DIALOG_CORNERS:
                fragment = "lib_fragment_small_corners";
                break;
            case BIG_FRAGMENT_DIALOG_CORNERS:
                fragment = "lib_fragment_big_corners";
                break;
            case AUTH_FRAGMENT_DIALOG_CORNERS:
                fragment = "lib_fragment_auth_corners";
                break;
            case SMALL_FRAGMENT_DIALOG_CORNERS_NO_SKIN:
                fragment = "lib_fragment_small_corners_no_skin";
                break;
        }
        if (fragment == null) {
            Log.e(TAG, "initView: setFragmentSize error, mFragmentFlag is " + mFragmentFlag);
            if (fragment == null) {
                fragment = "lib_fragment_small"; //默认不为空
            }
        }
        return fragment;
    }

    /**
     * Inflates both layouts with attachToRoot false, finds the content frame and title inside the
     * inner layout, applies the title and the transparent background, lets the subclass supply
     * content, then makes the inner layout the root's only child.
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        //主view
        mFragmentRootView = (LinearLayout) inflater.inflate(getResLayoutId("lib_fragment_base"), container, false);

        //真正承载内容的大小的view
        mFragmentBaseView = (ResizeLayout) inflater.inflate(getResLayoutId(selectFragmentXml()), container, false);
        // Returning true consumes every touch that reaches the layout itself, so taps on its empty
        // areas do not pass through to views beneath it.
        mFragmentBaseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mContentView = (FrameLayout) mFragmentBaseView.findViewById(getResViewId("content_layout"));
        //头部自定义
        mTitleLayout = (TitleLayout) mFragmentBaseView.findViewById(getResViewId("lib_title_layout"));

        // initTitle and setBackgroundTransparent both use mTitleLayout and mFragmentBaseView, so
        // they must run after the lookups above.
        initTitle();

        // The default background is transparent; this casts the host to BaseActivity, so the
        // fragment has to be hosted by a BaseActivity.
        setBackgroundTransparent();

        // The first build passes the root view to onInitView, whereas the rotation rebuild passes
        // the inner layout; a null return leaves content_layout with whatever its XML holds.
        View contentView = onInitView(mFragmentRootView);
        if (contentView != null) {
            // Clearing first makes the subclass view the frame's only child.
            mContentView.removeAllViews();
            mContentView.addView(contentView);
        }

        if (mFragmentRootView != null) {
            mFragmentRootView.removeAllViews();
            mFragmentRootView.addView(mFragmentBaseView);
        }

        // onInitViewData runs only after the whole tree is assembled.
        onInitViewData();
        return mFragmentRootView;
    }

    /**
     * Sends the title's return control to onBackPressed, sizes the title for the current
     * orientation and hides it; a subclass that wants the title calls onInitTitle(true)
     * afterwards, for example in onInitView.
     */
    private void initTitle() {
        mTitleLayout.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateTitleWidth();
        onInitTitle(false);
    }

    private void updateTitleWidth() {
        // Portrait caps the title at 160 dp and any other orientation at 240 dp, both passed
        // through DensityUtil.dip2px before reaching the title.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mTitleLayout.setTitleMaxWidth(DensityUtil.dip2px(mContext, 160));
        } else {
            mTitleLayout.setTitleMaxWidth(DensityUtil.dip2px(mContext, 240));
        }
    }

    protected void onInitTitle(boolean isShowTitle) {
        // initTitle calls this with false, so the title starts GONE until a subclass shows it.
        mTitleLayout.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置白色背景，并根据全屏与导航栏状态为标题栏适配状态栏
     */
    protected void setSupportFullScreenStatusBar() {
        // The title is adjusted for the status bar when the app is not full screen, or when it is
        // full screen but has a navigation bar and the activity is still valid; full screen
        // without a navigation bar leaves it unchanged.
        setBackgroundWhite();

        if (!EvdavanConfig.getInstance().isFullScreen(mActivity)) {
            StatusBarUtil.adjustForStatusBar(mTitleLayout);
        } else if (DensityUtil.hasNavigationBar(mActivity) && ActivityUtil.isActivityValid((Context) mActivity)) {
            StatusBarUtil.adjustForStatusBar(mTitleLayout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d(TAG, "onActivityCreated");
        // Runs after onCreateView, so a request started here can update the views built in
        // onInitView.
        onInitRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The subclass saves its temporary data before the selected photo files are deleted.
        onSaveTempData();
        releaseImages();
    }

    /**
     * 释放图片资源
     */
    private void releaseImages() {
        if (mPhotoSelector != null) {//删除选择的临时图片缓存
            mPhotoSelector.deleteTempFiles();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i("ConfigurationChange", "BaseFragment onConfigurationChanged() newConfig=" + newConfig);

        // Refreshes orientation and title width first, then closes both popups, both dialogs and
        // the soft keyboard before any rebuild.
        mOrientation = newConfig.orientation;
        updateTitleWidth();

        if (mHiddenSectionPopUp != null && mHiddenSectionPopUp.isShowing()) {
            mHiddenSectionPopUp.hidePopupWindow();
        }

        if (mHiddenMorePopUp != null && mHiddenMorePopUp.isShowing()) {
            mHiddenMorePopUp.hidePopupWindow();
        }

        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        hiddenInputKeyboard();

        // The rebuild mirrors initView with three differences: onInitView receives the new inner
        // layout, the background is not reset to transparent, and mFragmentRootView is reused so
        // its parent keeps the same view. saveDataBeforeConfigurationChanged runs first and
        // restoreDataFromLastConfiguration last, so state in the old views can be carried over.
        if (!mIsSameLayoutBetweenLandAndPort) {
            saveDataBeforeConfigurationChanged();
            //按新的方向重新加载FragmentBaseView
            mFragmentBaseView = (ResizeLayout) mInflater.inflate(getResLayoutId(selectFragmentXml()), mContainer, false);
            mFragmentBaseView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            mContentView = (FrameLayout) mFragmentBaseView.findViewById(getResViewId("content_layout"));
            //头部自定义
            mTitleLayout = (TitleLayout) mFragmentBaseView.findViewById(getResViewId("lib_title_layout"));
            // initTitle hides the title again, so a subclass that shows it must do so in
            // onInitView for the new layout too.
            initTitle();
            View contentView = onInitView(mFragmentBaseView);
            if (contentView != null) {
                mContentView.removeAllViews();
                mContentView.addView(contentView);
            }
            if (mFragmentRootView != null) {
                mFragmentRootView.removeAllViews();
                mFragmentRootView.addView(mFragmentBaseView);
            }
            onInitViewData();
            restoreDataFromLastConfiguration();
        }
    }

    /**
     * Delegates with no cancel listener.
     */
    protected void showAlertDialog(String message, android.view.View.OnClickListener confirmListener) {
        showAlertDialog(message, confirmListener, null);
    }

    /**
     * 显示提示弹窗
     *
     * @param msg                提示补充的信息
     * @param confirmListener    点击确定的回调
     * @param setOnCancelListener 点击取消的回调
     */
    protected void showAlertDialog(String msg, android.view.View.OnClickListener confirmListener, DialogInterface.OnCancelListener setOnCancelListener) {
        // Every dialog uses the LibDialog style looked up by name, and the new one replaces
        // mAlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        builder.setTypeValue(AlertDialog.TypeValue.ALERT);
        builder.setPositiveButton(getResString("lib_dialog_confirm"), confirmListener);
        mAlertDialog = builder.create();
        mAlertDialog.setOnCancelListener(setOnCancelListener);
        mAlertDialog.show();
    }

    /**
     * 直接显示提示弹窗
     *
     * @param msg             提示补充的信息
     * @param rightBtnText    右侧按钮名称
     * @param rightClickEvent 右侧按钮点击事件
     */
    protected void showAlertDialog(CharSequence msg, String rightBtnText, android.view.View.OnClickListener rightClickEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        builder.setTypeValue(AlertDialog.TypeValue.ALERT);
        builder.setPositiveButton(rightBtnText, rightClickEvent);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }


    /**
     * 显示确认弹窗(左：取消，右：确认)
     *
     * @param msg 提示补充的信息
     */
    protected void showConfirmDialog(String msg) {
        // The default confirm action leaves the fragment through goBack.
        showConfirmDialog(msg, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * 显示确认弹窗(左：取消，右：确认)
     *
     * @param message       提示补充的信息
     * @param confirmListener 点击确定的回调
     */
    protected void showConfirmDialog(String message, android.view.View.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(message);
        builder.setPositiveButton(getResString("lib_dialog_confirm"), confirmListener);
        builder.setNegativeButton(getResString("lib_dialog_cancel"), new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消按钮默认不做任何处理
            }
        });

        mConfirmDialog = builder.create();
        mConfirmDialog.show();
    }

    /**
     * 显示确认弹窗
     *
     * @param msg             提示补充的信息
     * @param leftBtnText     左侧按钮名称
     * @param leftClickEvent  左侧按钮点击事件
     * @param rightBtnText    右侧按钮名称
     * @param rightClickEvent 右侧按钮点击事件
     */
    protected void showConfirmDialog(CharSequence msg, String leftBtnText, android.view.View.OnClickListener leftClickEvent, String
            rightBtnText, android.view.View.OnClickListener rightClickEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        // The left text and listener go to the positive button and the right ones to the negative
        // button.
        builder.setPositiveButton(leftBtnText, leftClickEvent);
        builder.setNegativeButton(rightBtnText, rightClickEvent);
        mConfirmDialog = builder.create();
        mConfirmDialog.show();
    }

    /**
     * 用于设置点击后退键之后dismiss状态
     *
     * @param msg             提示补充的信息
     * @param leftBtnText     左侧按钮名称
     * @param leftClickEvent  左侧按钮点击事件
     * @param rightBtnText    右侧按钮名称
     * @param rightClickEvent 右侧按钮点击事件
     * @param onCancelListener 对话框取消事件监听器
     */
    protected void showConfirmDialog(CharSequence msg, String leftBtnText, android.view.View.OnClickListener leftClickEvent, String
            rightBtnText, android.view.View.OnClickListener rightClickEvent, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        builder.setPositiveButton(leftBtnText, leftClickEvent);
        builder.setNegativeButton(rightBtnText, rightClickEvent);
        this.mConfirmDialog = builder.create();
        this.mConfirmDialog.setOnCancelListener(onCancelListener);
        this.mConfirmDialog.show();
    }


    /**
     * 返回时的回调方法，默认回退。
     */
    public void onBackPressed() {
        // Called by the title's return control; subclasses override it to intercept going back.
        goBack();
    }

    protected void goBack() {
        goBack(null);
    }

    protected void goBack(Bundle bundle) {
        // The optional bundle is handed to BaseActivity.goBack; if the host is not a BaseActivity,
        // nothing happens.
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).goBack(bundle);
        }
    }

    protected void finishActivity() {
        // getActivity() returns null once the fragment is detached, and then this does nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * 弹出选择层：更多操作及分区筛选popupWindow
     */
    protected void showMenuPopUp(View showView) {
        // Both popups are created on first use, then reused, and both receive the same anchor
        // view.
        if (mHiddenSectionPopUp == null) {
            mHiddenSectionPopUp = new HiddenPopUp(mContext);
        }
        if (mHiddenMorePopUp == null) {
            mHiddenMorePopUp = new HiddenPopUp(mContext);
        }
        mHiddenSectionPopUp.showAndHide(showView);
        mHiddenMorePopUp.showAndHide(showView);
    }

    /**
     * 跳转fragment
     */
    protected void switchFragment(Class<? extends Fragment> fragmentClass, Bundle params) {
        ((BaseActivity) mActivity).switchFragment(fragmentClass, params);
    }

    /**
     * Same as the two-argument form plus a requestCode; both casts require the host to be a
     * BaseActivity.
     */
    protected void switchFragment(Class<? extends Fragment> fragmentClass, Bundle params, int requestCode) {
        ((BaseActivity) mActivity).switchFragment(fragmentClass, params, requestCode);
    }

    /**
     * fragment结果回调，从其他fragment跳回
     */
    protected void onFragmentResult(Bundle bundle) {
        // 默认不做任何操作
    }

    /**
     * 加载数据前期的初始化方法
     */
    protected void onInitData() {
    }

    /**
     * 加载View方法
     */
    protected abstract View onInitView(View rootView);

    /**
     * 加载View之后，初始化数据的方法
     */
    protected void onInitViewData() {
    }

    /**
     * 网络请求方法
     */
    protected void onInitRequest() {
    }

    /**
     * 销毁前保存的临时事件
     */
    public void onSaveTempData() {
    }

    /**
     * 恢复临时保存的事件
     */
    public boolean onRestoreTempData() {
        // Returns false unless a subclass overrides it.
        return false;
    }

    /**
     * 隐藏键盘
     */
    protected void hiddenInputKeyboard() {
        // Does nothing when detached; otherwise it hides the keyboard through the decor view's
        // window token, and HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on
        // screen.
        if (getActivity() != null) {
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    protected int getResId(String name, String type) {
        // getIdentifier returns 0 for an unknown name, so these id getters give 0 rather than
        // throwing.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    protected int getResStyleId(String name) {
        return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());

    }

    protected float getResDimenId(String name) {
        // Unlike the id getters, this resolves the value: getDimension returns pixels for the
        // current display and throws Resources.NotFoundException if the name is unknown.
        return mContext.getResources().getDimension(mContext.getResources().getIdentifier(name, "dimen", mContext.getPackageName()));
    }

    protected int getResLayoutId(String name) {
        // Layout, colour and string lookups go through ResourceUtil instead of getIdentifier.
        return ResourceUtil.getLayoutId(mContext, name);
    }

    protected int getResDrawableId(String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    protected int getResViewId(String name) {
        return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
    }

    protected int getResColor(String name) {
        return ResourceUtil.getColor(mContext, name);
    }

    protected int getResAnimId(String name) {
        return mContext.getResources().getIdentifier(name, "anim", mContext.getPackageName());
    }

    protected String getResString(String name) {
        return ResourceUtil.getString(mContext, name);
    }

    /**
     * 设置scrollview滚动到顶部
     *
     * @param scrollView
     */
    protected void scrollToTop(final ScrollView scrollView) {
        // Posted to the view's queue with a 500 ms delay, so the scroll happens later on the UI
        // thread rather than immediately.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        }, 500);
    }

    /**
     * 标记Fragment的布局在横竖屏切换的时候是否一致。
     *
     * @param isSameLayoutBetweenLandAndPort true：表示一致，false：表示不一致，横竖屏切换时会重新加载布局。
     */
    protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayoutBetweenLandAndPort) {
        mIsSameLayoutBetweenLandAndPort = isSameLayoutBetweenLandAndPort;
    }

    protected void setBackgroundTransparent() {
        setBackgroundTransparent(true);
    }

    protected void setBackgroundNotTransparent() {
        setBackgroundNotTransparent(true);
    }

    protected void setBackgroundHalfTransparent() {
        setBackgroundHalfTransparent(true);
    }

    protected void setBackgroundWhite() {
        setBackgroundWhite(true);
        // Only the white variant also switches the status bar to light mode.
        StatusBarUtil.setStatusBarLight(mActivity, true);
    }

    protected void setBackgroundTransparent(boolean isDealAlphaBetweenActivityAndFragment) {
        // Color.parseColor reads #AARRGGBB, where the first two hex digits are alpha: 00 here is
        // fully transparent, AA below is 170/255 (about 67%) opaque, 80 is 128/255 (about 50%),
        // and #FFFFFF has no alpha and is opaque.
        String color = "#00555555";
        mFragmentRootView.setBackgroundColor(Color.parseColor(color));
        mFragmentBaseView.setBackgroundColor(Color.parseColor(color));
        // Every variant, including the opaque ones, calls setBackgroundTransparent on the host
        // BaseActivity when the flag is true; false leaves the activity background alone.
        if (isDealAlphaBetweenActivityAndFragment) {
            ((BaseActivity) getActivity()).setBackgroundTransparent();
        }
    }

    protected void setBackgroundNotTransparent(boolean isDealAlphaBetweenActivityAndFragment) {
        String color = "#AA000000";
        mFragmentRootView.setBackgroundColor(Color.parseColor(color));
        mFragmentBaseView.setBackgroundColor(Color.parseColor(color));
        if (isDealAlphaBetweenActivityAndFragment) {
            ((BaseActivity) getActivity()).setBackgroundTransparent();
        }
    }

    protected void setBackgroundHalfTransparent(boolean isDealAlphaBetweenActivityAndFragment) {
        String color = "#80000000";
        mFragmentRootView.setBackgroundColor(Color.parseColor(color));
        mFragmentBaseView.setBackgroundColor(Color.parseColor(color));
        if (isDealAlphaBetweenActivityAndFragment) {
            ((BaseActivity) getActivity()).setBackgroundTransparent();
        }
    }

    protected void setBackgroundWhite(boolean isDealAlphaBetweenActivityAndFragment) {
        String color = "#FFFFFF";
        mFragmentRootView.setBackgroundColor(Color.parseColor(color));
        mFragmentBaseView.setBackgroundColor(Color.parseColor(color));
        if (isDealAlphaBetweenActivityAndFragment) {
            ((BaseActivity) getActivity()).setBackgroundTransparent();
        }
    }

    /**
     * 恢复由于横竖屏切换丢失的数据。
     */
    protected void restoreDataFromLastConfiguration() {

    }

    /**
     * 在横竖屏切换前保存数据
     */
    protected void saveDataBeforeConfigurationChanged() {

    }

}
