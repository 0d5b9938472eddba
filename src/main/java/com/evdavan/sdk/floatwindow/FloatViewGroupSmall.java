/*
 * Builds and drives the small floating icon and its companion overlay windows. The constructor
 * inflates the icon layout and computes its window parameters from the docking side and a vertical
 * ratio. It then attaches six menu windows and six message windows to the WindowManager up front,
 * so later calls only change visibility, move them and re-apply layout. One shared LayoutParams
 * object serves all menu windows and another serves all message windows, so each show call
 * rewrites gravity, x and y before updateViewLayout. The owning SmallFloatView calls updateSpread
 * and foldMenu to open and close the menu, showMessage to display a tip, and the remove methods
 * when it is destroyed.
 */
package com.evdavan.sdk.floatwindow;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.FloatViewManager;
import com.evdavan.sdk.bean.MessageType;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FloatViewGroupSmall extends FloatViewGroup {

    /**
     * Shared by all six menu windows; spreadWindows rewrites gravity, position and height before
     * applying it to the one window being shown.
     */
    private WindowManager.LayoutParams menuLayoutParams;
    /*
     * 表示浮标往左展开的布局
     */
    private ViewGroup leftTopMenu;
    private ViewGroup leftCenterMenu;
    private ViewGroup leftBottomMenu;

    /*
     * 表示浮标往右展开的布局
     */
    private ViewGroup rightTopMenu;
    private ViewGroup rightCenterMenu;
    private ViewGroup rightBottomMenu;

    /*
     * 消息弹窗相关视图控件和WindowManager.LayoutParams
     */

    private WindowManager.LayoutParams messageLayoutParams;

    /**
     * Tip windows used when the icon sits in the middle band of the screen; the top and bottom
     * variants below cover ratios at or under 0.2 and at or over 0.8.
     */
    private ViewGroup leftMessage;
    private ViewGroup rightMessage;

    private ViewGroup leftTopMessage;
    private ViewGroup leftBottomMessage;
    private ViewGroup rightTopMessage;
    private ViewGroup rightBottomMessage;

    private List<AnimatorSet> animatorSets = new ArrayList<>();

    /**
     * Reassigned on every spread to the spread_content container of whichever menu window was
     * chosen.
     */
    private SpreadVerticalLayout spreadLayout;

    public FloatViewGroupSmall(SmallFloatView smallFloatView, Context context,
                               WindowManager windowManager, AbstractFloatView.Direction direction,
                               float ratio, AbstractFloatView.FloatViewListener listener) {
        // Construction order matters: initViews stores the context and WindowManager and measures
        // the screen, which initMenuParams needs for x and y, and both window builders need the
        // WindowManager before they can add views.
        super(smallFloatView);
        initViews(context, windowManager, listener);
        initMenuParams(direction, ratio);
        initMenuWindows(context);
        initMessageWindows(context);
    }



    /**
     * Clearing the list first keeps repeated calls, such as the once-a-minute new-message trigger,
     * from piling up old animators; the three rings get durations of 1600, 800 and 400 ms with no
     * start delay.
     */
    @Override
    public void startBgAnimation() {
        //初始化三层环状气泡的动画
        bgAnimatorSets.clear();
        bgAnimatorSets.add(
                createScaleAnimator(bgView1, 1.7f, 1.7f, 0.9f, 1600, 0L));
        bgAnimatorSets.add(
                createScaleAnimator(bgView2, 1.7f, 1.7f, 0.8f, 800, 0L));
        bgAnimatorSets.add(
                createScaleAnimator(bgView3, 1.7f, 1.7f, 0.7f, 400, 0L));

        bgView1.setVisibility(View.VISIBLE);
        bgView2.setVisibility(View.VISIBLE);
        bgView3.setVisibility(View.VISIBLE);
        for (AnimatorSet animatorSet : bgAnimatorSets) {
            animatorSet.start();
        }
    }

    /**
     * Only inflates the icon layout without adding it to the WindowManager; the three ring views
     * are looked up by resource name at runtime through CommonParams.
     */
    private void initViews(Context context, WindowManager windowManager, AbstractFloatView.FloatViewListener listener) {
        this.context = context;
        this.windowManager = windowManager;
        initScreenSize(context);

        // 小浮标主入口
        rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_small"), null);

        bgView1 = rootLayout.findViewById(CommonParams.getResourceId(context,"floatViewBg1","id"));
        bgView2 = rootLayout.findViewById(CommonParams.getResourceId(context,"floatViewBg2","id"));
        bgView3 = rootLayout.findViewById(CommonParams.getResourceId(context,"floatViewBg3","id"));
    }

    /**
     * Puts the icon at x 0 for the left side or at x equal to the screen width for the right side.
     * A ratio outside (0, 1] puts the icon at the very top; otherwise y is the ratio times the
     * screen height, so 0.5 on a 2000 px tall screen gives y 1000.
     */
    protected void initMenuParams(AbstractFloatView.Direction direction, float ratio) {
        mainLayoutParams = new WindowManager.LayoutParams();
        mainLayoutParams.format = PixelFormat.RGBA_8888;
        mainLayoutParams.type = ActivityUtil.getOverlayType();
        mainLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        mainLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mainLayoutParams.x = direction == AbstractFloatView.Direction.RIGHT ? screenWidth : 0;
        if (ratio <= 0 || ratio > 1) {
            mainLayoutParams.y = 0;
        } else {
            mainLayoutParams.y = (int) (screenHeight * ratio);
        }
        mainLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mainLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The context must be an Activity here or the cast throws; when canShowFloatView is true
        // the icon may extend into a display cutout on Android P and later, otherwise the window
        // is set to resize for the soft keyboard instead.
        if (FloatViewManager.canShowFloatView((Activity) context)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 适配刘海屏
                mainLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            mainLayoutParams.softInputMode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
    }

    private void initMenuWindows(Context context) {
        // 展开菜单布局参数
        menuLayoutParams = new WindowManager.LayoutParams();
        menuLayoutParams.format = PixelFormat.RGBA_8888;
        menuLayoutParams.type = ActivityUtil.getOverlayType();
        menuLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        // Menu width is fixed at 78 dp, while the height follows the number of menu items
        // FloatView reports.
        menuLayoutParams.width = DensityUtil.dp2px(this.context,78);
        menuLayoutParams.height = getMenuHeight();
        if (FloatViewManager.canShowFloatView((Activity) this.context)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 适配刘海屏
                menuLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            menuLayoutParams.softInputMode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        Log.i("FloatViewGroupSmall", "initSpreadLayout: "+context);
        // All six menu windows are attached here with the same parameters; removeMenuWindows is
        // what detaches them again.
        leftTopMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_left_top"), null);
        windowManager.addView(leftTopMenu, menuLayoutParams);


        leftCenterMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_left_center"), null);
        windowManager.addView(leftCenterMenu, menuLayoutParams);

        leftBottomMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_left_bottom"), null);
        windowManager.addView(leftBottomMenu, menuLayoutParams);


        rightTopMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_right_top"), null);
        windowManager.addView(rightTopMenu, menuLayoutParams);

        rightCenterMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_right_center"), null);
        windowManager.addView(rightCenterMenu, menuLayoutParams);

        rightBottomMenu = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_windows_right_bottom"), null);
        windowManager.addView(rightBottomMenu, menuLayoutParams);
    }

    /**
     * Each item takes 36 dp, with 1 dp between neighbours and 4 dp extra, so three items give 36*3
     * + 2 + 4 = 114 dp before conversion to pixels; zero items would give 3 dp.
     */
    private int getMenuHeight() {
        int menuItems = FloatView.getFloatViewMenuNum();
        return DensityUtil.dp2px(this.context,
        36 * menuItems + (menuItems - 1) + 4);
    }

    /**
     * Message windows are 215 by 50 dp and share one parameter object; the six variants differ by
     * the docked side and whether the icon sits near the top, the bottom or the middle of the
     * screen.
     */
    private void initMessageWindows(Context context) {
        messageLayoutParams = new WindowManager.LayoutParams();
        messageLayoutParams.format = PixelFormat.RGBA_8888;
        messageLayoutParams.type = ActivityUtil.getOverlayType();
        messageLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        messageLayoutParams.width = DensityUtil.dp2px(context, 215);
        messageLayoutParams.height = DensityUtil.dp2px(context, 50);
        messageLayoutParams.softInputMode = LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        leftMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_left"), null);
        windowManager.addView(leftMessage, messageLayoutParams);
        rightMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_right"), null);
        windowManager.addView(rightMessage, messageLayoutParams);
        leftTopMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_left_top"), null);
        windowManager.addView(leftTopMessage, messageLayoutParams);
        leftBottomMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_left_bottom"), null);
        windowManager.addView(leftBottomMessage, messageLayoutParams);
        rightTopMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_right_top"), null);
        windowManager.addView(rightTopMessage, messageLayoutParams);
        rightBottomMessage = (ViewGroup) LayoutInflater.from(context).inflate(
                CommonParams.getLayoutId(context,"lib_view_floatview_messagelayout_right_bottom"), null);
        windowManager.addView(rightBottomMessage, messageLayoutParams);
    }

    /**
     * Chooses one of the six message windows from the docking side and the stored ratio, using the
     * same 0.2 and 0.8 thresholds as updateMessagePosition, and gives its content a blue or yellow
     * background drawn for that placement. For example, a left-docked icon at ratio 0.1 with
     * needBlue false gets leftTopMessage with the top yellow drawable.
     */
    private ViewGroup selectBackground(AbstractFloatView.Direction direction,boolean needBlue) {
        ViewGroup current;
        String background;
        if (direction == AbstractFloatView.Direction.LEFT) {
            if (FloatWindowManager.getInstance().getRatio() <= 0.2f) {
                current = leftTopMessage;
                background = needBlue?"lib_floatwindows_bg_top":"lib_floatwindows_bg_top_yellow";
            } else if(FloatWindowManager.getInstance().getRatio() >= 0.8f) {
                current = leftBottomMessage;
                background = needBlue?"lib_floatwindows_bg_bottom":"lib_floatwindows_bg_bottom_yellow";
            }else {
                current = leftMessage;
                background = needBlue?"lib_floatwindows_bg_left":"lib_floatwindows_bg_left_yellow";
            }
        } else {
            if (FloatWindowManager.getInstance().getRatio() <= 0.2f) {
                current = rightTopMessage;
                background = needBlue?"lib_floatwindows_bg_top_right":"lib_floatwindows_bg_top_right_yellow";
            } else if(FloatWindowManager.getInstance().getRatio() >= 0.8f) {
                current = rightBottomMessage;
                background = needBlue?"lib_floatwindows_bg_bottom_right":"lib_floatwindows_bg_bottom_right_yellow";
            }else {
                current = rightMessage;
                background = needBlue?"lib_floatwindows_bg_right":"lib_floatwindows_bg_right_yellow";
            }
        }
        //改变背景前记录原有padding
        View content = current.findViewById(CommonParams.getViewId(context,"message_content"));
        int top = content.getPaddingTop();
        int bottom = content.getPaddingBottom();
        int left = content.getPaddingLeft();
        int right = content.getPaddingRight();
        content.setBackgroundResource(CommonParams.getDrawableId(context,background));
        //改变背景后需要重新设置一次padding
        content.setPadding(left,top,right,bottom);
        return current;
    }

    /**
     * Only mutates the shared parameters; the caller still has to call updateViewLayout for the
     * change to take effect.
     */
    private void setMessagePosition(int gravity, int x, int y) {
        messageLayoutParams.gravity = gravity;
        messageLayoutParams.x = x;
        messageLayoutParams.y = y;
    }

    /**
     * Returns early when the icon is missing or gone, which leaves the previous position in place.
     * Near the top the tip goes 15 px below the icon and near the bottom 10 px above it. In the
     * middle it sits beside the icon, offset by the icon's width and centred on it vertically plus
     * 4 px: with icon y 800, icon height 120 and tip height 150, y = 800 - 15 + 4 = 789.
     */
    private void updateMessagePosition(AbstractFloatView.Direction direction) {
        if (rootLayout == null
                || rootLayout.getVisibility() == View.GONE) {
            return;
        }
        if (direction == AbstractFloatView.Direction.LEFT) {
            // 浮标位于屏幕顶部
            if (FloatWindowManager.getInstance().getRatio() <= 0.2) {
                setMessagePosition(Gravity.LEFT | Gravity.TOP, 0, mainLayoutParams.y
                        + getRootLayout().getHeight() + 15);
            } else if(FloatWindowManager.getInstance().getRatio() >= 0.8) {
                setMessagePosition(Gravity.LEFT | Gravity.TOP, 0, mainLayoutParams.y
                        - leftBottomMessage.getHeight() - 10);
            } else {
                // 浮标位于屏幕中间
                setMessagePosition(Gravity.LEFT | Gravity.TOP, getRootLayout().getWidth(),
                        mainLayoutParams.y - (leftMessage.getHeight() - getRootLayout().getHeight()) / 2 + 4);
            }
        } else {
            // With RIGHT gravity, x counts from the right screen edge, so the same offsets mirror
            // the left-side layout.
            if (FloatWindowManager.getInstance().getRatio() <= 0.2) {
                setMessagePosition(Gravity.RIGHT | Gravity.TOP, 0, mainLayoutParams.y
                        + getRootLayout().getHeight() + 15);
            } else if(FloatWindowManager.getInstance().getRatio() >= 0.8) {
                setMessagePosition(Gravity.RIGHT | Gravity.TOP, 0, mainLayoutParams.y
                        - rightBottomMessage.getHeight() - 10);
            } else {
                setMessagePosition(Gravity.RIGHT | Gravity.TOP, getRootLayout().getWidth(),
                        mainLayoutParams.y - (rightMessage.getHeight() - getRootLayout().getHeight()) / 2 + 4);
            }
        }
    }

    /**
     * Tip type 8 gets the yellow background, a red title and no automatic hiding; every other type
     * is blue, has a dark title and is scheduled to close. The position is computed before
     * updateViewLayout so the chosen window moves and takes the new size in one call.
     */
    protected void showMessage(AbstractFloatView.Direction direction, MessageType item) {
        int tipType = item.getTipType();
        boolean needBlue =  tipType != 8;
        ViewGroup current = selectBackground(direction,needBlue);
        RelativeLayout messageContent = (RelativeLayout) current.findViewById(CommonParams.getViewId(context,"message_content"));
        ImageView head = ((ImageView) current.findViewById(CommonParams.getViewId(context,"tip_icon")));
        // Message windows are reused between tips, so the icon's visibility is set in both
        // branches every time.
        if (StringUtils.isEmptyValue(item.getIconUrl())) {
            head.setVisibility(View.GONE);
        } else {
            // 加载头像
            head.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(context).showHeadImage(head, item.getIconUrl());
        }
        ((TextView) current.findViewById(CommonParams.getViewId(context,"title")))
                .setText(item.getTitle());
        if (tipType == 8) {
            ((TextView) current.findViewById(CommonParams.getViewId(context,"title")))
                    .setTextColor(Color.parseColor("#D45C51"));
        } else {
            ((TextView) current.findViewById(CommonParams.getViewId(context,"title")))
                    .setTextColor(Color.parseColor("#242424"));
        }
        ((TextView) current.findViewById(CommonParams.getViewId(context,"content")))
                .setText((item.getContent()));
        updateMessagePosition(direction);
        if (tipType != 8) {
            scheduleHideMessage();// 自动关闭弹出框
        }
        // updateViewLayout throws IllegalArgumentException when the window is not attached to the
        // WindowManager; then the tip is not shown and pending code-4 messages on the float view's
        // handler are dropped.
        try {
            windowManager.updateViewLayout(current, messageLayoutParams);
            showMessageView(current);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            floatView.getHandler().removeMessages(4);
        }
    }

    /**
     * Reports whether mainView is set, not whether a message window is visible; SmallFloatView
     * uses it to decide whether to call hideMessage.
     */
    @Override
    public boolean isShowing() {
        return mainView != null;
    }

    @Override
    public ViewGroup getRootLayout() {
        return rootLayout;
    }

    /**
     * Step order matters: selectWindowGroup sets the menu's y, gravity and x then place the menu
     * beside the icon on its side, adjustForRotation may add to x, and the height is re-applied
     * because the item count can change between spreads. The icon window is then laid out again
     * with its current parameters.
     */
    private void spreadWindows(AbstractFloatView.Direction direction, float ratio) {
        int height = getMenuHeight();
        ViewGroup currentLayout = selectWindowGroup(direction, ratio, height);
        currentLayout.setVisibility(View.VISIBLE);
        menuLayoutParams.gravity = direction == AbstractFloatView.Direction.LEFT ? Gravity.LEFT | Gravity.TOP : Gravity.RIGHT | Gravity.TOP;
        // The menu's x starts at the icon's width, so the menu sits just past the icon measured
        // from the docked edge.
        menuLayoutParams.x = rootLayout.getWidth();
        adjustForRotation(direction);
        setupSpreadContent(currentLayout);
        menuLayoutParams.height = height;
        windowManager.updateViewLayout(currentLayout, menuLayoutParams);
        windowManager.updateViewLayout(rootLayout, mainLayoutParams);
    }

    /**
     * The shift adds to the x already set to the icon width, so a 150 px icon and a 126 px bar
     * give x 276; the context is cast to Activity, so it must be one.
     */
    private void adjustForRotation(AbstractFloatView.Direction direction) {
        Activity activity = (Activity) context;
        boolean floatEnabled = FloatViewManager.getInstance().isFloatEnabled();
        // The nav bar shift applies only when a navigation bar exists and floatEnabled is false. It
        // covers rotation 90 with the icon on the left, or 270 with the icon on the right.
        if (DensityUtil.hasNavigationBar(activity) && !floatEnabled) {
            int navHeight = DensityUtil.getNavBarHeight(activity);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (navHeight > 0) {
                if (rotation == Surface.ROTATION_90 && direction == AbstractFloatView.Direction.LEFT) {
                    menuLayoutParams.x += navHeight;
                } else if (rotation == Surface.ROTATION_270 && direction == AbstractFloatView.Direction.RIGHT) {
                    menuLayoutParams.x += navHeight;
                }
            }
        }
    }

    /**
     * Each menu layout must contain a SpreadVerticalLayout with id spread_content and a child
     * tagged community_item_tag, because findViewWithTag returns null when no such child exists.
     */
    private void setupSpreadContent(ViewGroup currentLayout) {
        spreadLayout = (SpreadVerticalLayout) currentLayout.findViewById(CommonParams.getViewId(context,"spread_content"));
        View communityView = spreadLayout.findViewWithTag("community_item_tag");
        if (!FloatView.isShowCommunityMenu()) {
            communityView.setVisibility(View.GONE);
        } else {
            communityView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ratios below 0.3 align the menu's top with the icon's top. Ratios below 0.7 centre the menu
     * on the icon: icon y 1000, icon height 120 and menu height 300 give y 1000 + 60 - 150 = 910.
     * Otherwise the menu is moved up by a menu window's measured height and down by the icon's
     * height.
     */
    private ViewGroup selectWindowGroup(AbstractFloatView.Direction direction, float ratio, int height) {
        if (ratio < 0.3) {
            menuLayoutParams.y = mainLayoutParams.y;
            return direction == AbstractFloatView.Direction.LEFT ? leftTopMenu : rightTopMenu;
        } else if (ratio < 0.7) {
            menuLayoutParams.y = mainLayoutParams.y + rootLayout.getHeight() / 2 - height / 2;
            return direction == AbstractFloatView.Direction.LEFT ? leftCenterMenu : rightCenterMenu;
        } else {
            menuLayoutParams.y = mainLayoutParams.y - leftTopMenu.getHeight() + rootLayout.getHeight();
            return direction == AbstractFloatView.Direction.LEFT ? leftBottomMenu : rightBottomMenu;
        }
    }

    /**
     * Windows are hidden rather than detached, so they stay attached for the next spread; the
     * float view then returns to its folded state and accepts touches again.
     */
    private void hideMenuWindows() {
        leftTopMenu.setVisibility(View.GONE);
        leftCenterMenu.setVisibility(View.GONE);
        leftBottomMenu.setVisibility(View.GONE);

        rightTopMenu.setVisibility(View.GONE);
        rightCenterMenu.setVisibility(View.GONE);
        rightBottomMenu.setVisibility(View.GONE);

        floatView.setState(floatView.getActiveFoldMenuState());
        floatView.setCanTouch(true);
    }

    /**
     * Each window's parent is checked first, so windows that were never attached or were already
     * removed are skipped; removeViewImmediate detaches synchronously.
     */
    public void removeMenuWindows() {
        if (leftTopMenu.getParent() != null) {
            windowManager.removeViewImmediate(leftTopMenu);
        }
        if (leftCenterMenu.getParent() != null) {
            windowManager.removeViewImmediate(leftCenterMenu);
        }
        if (leftBottomMenu.getParent() != null) {
            windowManager.removeViewImmediate(leftBottomMenu);
        }

        if (rightTopMenu.getParent() != null) {
            windowManager.removeViewImmediate(rightTopMenu);
        }
        if (rightCenterMenu.getParent() != null) {
            windowManager.removeViewImmediate(rightCenterMenu);
        }
        if (rightBottomMenu.getParent() != null) {
            windowManager.removeViewImmediate(rightBottomMenu);
        }
    }

    /**
     * Uses the same parent check as removeMenuWindows, so calling it more than once does not try
     * to remove a detached window.
     */
    public void removeMessageWindows() {
        if (leftMessage.getParent() != null) {
            windowManager.removeViewImmediate(leftMessage);
        }
        if (rightMessage.getParent() != null) {
            windowManager.removeViewImmediate(rightMessage);
        }
        if (leftTopMessage.getParent() != null) {
            windowManager.removeViewImmediate(leftTopMessage);
        }
        if (leftBottomMessage.getParent() != null) {
            windowManager.removeViewImmediate(leftBottomMessage);
        }
        if (rightTopMessage.getParent() != null) {
            windowManager.removeViewImmediate(rightTopMessage);
        }
        if (rightBottomMessage.getParent() != null) {
            windowManager.removeViewImmediate(rightBottomMessage);
        }
    }

    /**
     * Entry point used by SmallFloatView.spread.
     */
    public void updateSpread(AbstractFloatView.Direction direction, float ratio) {
        spreadWindows(direction, ratio);
    }

    /**
     * Entry point used by SmallFloatView.fold; it only hides the menu windows.
     */
    public void foldMenu() {
        hideMenuWindows();
    }
}
