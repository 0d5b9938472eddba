/*
 * Builds and drives the floating button's windows for the vertical layout: one window for the
 * button itself, six spread-menu windows and six message-tip windows, all inflated and added to
 * the WindowManager while the object is constructed. Menu and tip windows are picked by the
 * button's side and, outside the inactive state, by its adsorb location read from the shared
 * floatView. Each group shares a single LayoutParams object that is changed in place and then
 * applied with updateViewLayout, so gravity, x, y and height must be set before each update call.
 * The removal methods detach the spread and tip windows, skipping any that are no longer attached.
 */
package com.evdavan.sdk.floatwindow;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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

/**
 * Each menu and tip window stays attached for the whole life of this object; showing one means
 * choosing the right view, moving it and updating its layout, not adding a new window.
 */
public class VerticalFloatViewGroup extends FloatViewGroup {

    /**
     * Tip windows, one per place the button can sit: the plain left and right ones serve the
     * inactive state and the edge locations, the top and bottom ones serve the corner locations.
     */
    private ViewGroup messageLeft;
    private ViewGroup messageRight;
    private ViewGroup messageLeftTop;
    private ViewGroup messageLeftBottom;
    private ViewGroup messageRightTop;
    private ViewGroup messageRightBottom;


    /**
     * One params object for all six tip windows; updateMessagePosition rewrites its gravity, x and
     * y before every updateViewLayout call.
     */
    private WindowManager.LayoutParams messageLayoutParams;
    //使用独立窗口展开菜单
    private ViewGroup leftTopWindow;
    /**
     * Top and bottom menu windows get their arrow margin adjusted when created; the center windows
     * keep the margins from their layouts.
     */
    private ViewGroup leftCenterWindow;
    private ViewGroup leftBottomWindow;
    private ViewGroup rightTopWindow;
    private ViewGroup rightCenterWindow;
    private ViewGroup rightBottomWindow;
    /**
     * Reassigned by bindSpreadContent on every expand, so it points at the content of the last
     * menu window that was opened.
     */
    private SpreadVerticalLayout spreadLayout;
    /**
     * Shared by all six menu windows; each expand sets its gravity, x, y and height before the
     * update is applied.
     */
    private WindowManager.LayoutParams spreadLayoutParams;

    private List<AnimatorSet> animatorSets = new ArrayList<AnimatorSet>();

    //大浮标宽度
    private final int bigViewSize;

    /**
     * Order matters: initViews stores context and windowManager, which initWindowParams,
     * initSpreadWindows and initMessageWindows all use; the menu and tip windows are added to the
     * WindowManager here, before the button window is shown.
     */
    public VerticalFloatViewGroup(VerticalFloatView vertical, Context context, WindowManager windowManager, AbstractFloatView.Direction direction, float verticalPercent, AbstractFloatView.FloatViewListener listener) {
        super(vertical);
        this.initViews(context, windowManager, listener);//初始化View
        this.initWindowParams(direction, verticalPercent);//初始化窗口参数

        //初始化展开菜单的窗口
        this.initSpreadWindows(context);
        // Tip windows are created after the menu windows and use the same windowManager.
        initMessageWindows(context);
        //大浮标宽度，用于确定展开菜单的x偏移
        this.bigViewSize = this.context.getResources().getDimensionPixelSize(this.context.getResources().getIdentifier("lib_big_floatview_size", "dimen", this.context.getPackageName()));
    }

    /**
     * 初始化界面
     */
    private void initViews(Context context, WindowManager windowManager, AbstractFloatView.FloatViewListener listener) {
        // Both fields must be set first, since every later init step reads this.context and
        // this.windowManager rather than its own arguments.
        this.context = context;
        this.windowManager = windowManager;

        this.initBase(context);

        /**
         * 加载浮标view
         */
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview"), null);
        /**初始化浮标样式*/
        floatViewBg1 = rootView.findViewById(CommonParams.getResId(context, "floatViewBg1", "id"));
        // The three background views are kept as fields so the shared float-view code can restyle
        // the button.
        floatViewBg2 = rootView.findViewById(CommonParams.getResId(context, "floatViewBg2", "id"));
        floatViewBg3 = rootView.findViewById(CommonParams.getResId(context, "floatViewBg3", "id"));
    }

    /**
     * 初始化窗口参数
     *
     * @param direction
     * @param verticalPercent
     */
    protected void initWindowParams(AbstractFloatView.Direction direction, float verticalPercent) {
        // Params for the button window itself; its x and y are later read to place the menu and
        // tip windows next to it.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;//设置窗口格式
        layoutParams.type = ActivityUtil.getWindowType();//设置窗口属性
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//设置窗口不获取焦点
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;//设置窗口的摆放方式
        // The window is anchored from the top-left corner, so a right-side button starts with x
        // equal to the full screen width and a left-side one at 0.
        layoutParams.x = direction == AbstractFloatView.Direction.RIGHT ? screenWidth : 0;//设置窗口摆放位置,如果在右边则x的值为屏幕宽度
        // Only a ratio in (0, 1] is used, e.g. 0.5 with a screen height of 1920 gives y = 960;
        // zero, a negative ratio or one above 1 puts the window at y = 0.
        layoutParams.y = verticalPercent > 0 && verticalPercent <= 1 ? (int) (screenHeight * verticalPercent) : 0;//根据比例计算y值，按百分比计算
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;//设置根据view的大小而改变窗口的宽度
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置根据view的大小而改变窗口的高度
        //布局模式
        if (FloatViewManager.canShowFloatView((Activity) context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
    }

    //根据菜单的数量计算菜单的高度,并初始化各个按钮
    private void initSpreadWindows(Context context) {
        // Every menu window is 78dp wide, and its height follows the number of menu items.
        spreadLayoutParams = new WindowManager.LayoutParams();
        spreadLayoutParams.format = PixelFormat.RGBA_8888;//设置窗口格式
        spreadLayoutParams.type = ActivityUtil.getWindowType();//设置窗口属性
        spreadLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//设置窗口焦点
        spreadLayoutParams.width = DensityUtil.dip2px(this.context, 78);//设置窗口的宽度
        spreadLayoutParams.height = this.getSpreadHeight(context);//获取菜单高度
        //布局模式
        if (FloatViewManager.canShowFloatView((Activity) this.context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spreadLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            spreadLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        // Logs the context the menu windows are built with.
        Log.i("FloatViewGroupVertical","initSpreadLayout: "+ context );
        //绑定xml
        this.leftTopWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_left_top"), null);//获取layout
        // Top-anchored menus get a top arrow margin so the arrow lines up with the button below
        // the menu's top edge.
        this.adjustArrowMargin(this.leftTopWindow, true);//调整箭头边距
        // All six menu windows are added right away with the same params; showSpreadWindows later
        // makes one of them visible and moves it into place.
        this.windowManager.addView(this.leftTopWindow, spreadLayoutParams);//添加窗口

        // The center menu is placed halfway down the button, so its arrow needs no margin change.
        this.leftCenterWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_left_center"), null);
        this.windowManager.addView(this.leftCenterWindow, spreadLayoutParams);

        this.leftBottomWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_left_bottom"), null);
        // Bottom-anchored menus get a bottom arrow margin instead.
        this.adjustArrowMargin(this.leftBottomWindow, false);
        this.windowManager.addView(this.leftBottomWindow, spreadLayoutParams);

        this.rightTopWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_right_top"), null);
        this.adjustArrowMargin(this.rightTopWindow, true);
        this.windowManager.addView(this.rightTopWindow, spreadLayoutParams);

        this.rightCenterWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_right_center"), null);
        this.windowManager.addView(this.rightCenterWindow, spreadLayoutParams);

        this.rightBottomWindow = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_windows_right_bottom"), null);
        this.adjustArrowMargin(this.rightBottomWindow, false);
        this.windowManager.addView(this.rightBottomWindow, spreadLayoutParams);
    }

    /**
     * Each item is 36dp, with 1dp of divider between items and 4dp extra; e.g. 3 items gives 36*3
     * + 2 + 4 = 114dp. The result is converted with this.context, not the argument.
     */
    private int getSpreadHeight(Context context) {
        int num = FloatView.getFloatViewMenuNum();
        return DensityUtil.dip2px(this.context, 36 * num + (num - 1) + 4);//每个菜单36dp，加上菜单间分割线和额外的4dp
    }


    /**
     * A true flag gives the arrow a 20dp top margin, a false flag a 21dp bottom margin; setMargins
     * also sets the other three sides to 0. A layout without an arrow view is left unchanged.
     */
    private void adjustArrowMargin(ViewGroup vg, boolean flag) {//flag为true时设置箭头上边距，否则设置下边距
        View arrow = vg.findViewById(CommonParams.getIdResId(this.context, "arrow"));
        int arrowHeight = DensityUtil.dip2px(this.context, flag ? 20 : 21);
        if (arrow != null) {
            ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            mParams.setMargins(0, flag ? arrowHeight : 0, 0, flag ? 0 : arrowHeight);
            arrow.setLayoutParams(mParams);
        }

    }

    //初始化消息提示窗口
    private void initMessageWindows(Context context) {
        // Tip windows are 215dp by 50dp; gravity and position are left unset here and are filled
        // in by updateMessagePosition before each show.
        messageLayoutParams = new WindowManager.LayoutParams();
        messageLayoutParams.format = PixelFormat.RGBA_8888;
        messageLayoutParams.type = ActivityUtil.getWindowType();
        messageLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        messageLayoutParams.width = DensityUtil.dip2px(context, 215);
        messageLayoutParams.height = DensityUtil.dip2px(context, 50);
        messageLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // All six tip layouts are added at once with the shared params and are reused for every
        // message.
        this.messageLeft = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_left"), null);
        this.windowManager.addView(this.messageLeft, messageLayoutParams);

        this.messageRight = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_right"), null);
        this.windowManager.addView(this.messageRight, messageLayoutParams);

        this.messageLeftTop = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_left_top"), null);
        this.windowManager.addView(this.messageLeftTop, messageLayoutParams);

        this.messageLeftBottom = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_left_bottom"), null);
        this.windowManager.addView(this.messageLeftBottom, messageLayoutParams);

        this.messageRightTop = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_right_top"), null);
        this.windowManager.addView(this.messageRightTop, messageLayoutParams);

        this.messageRightBottom = (ViewGroup) LayoutInflater.from(context).inflate(CommonParams.getLayoutResId(context, "lib_view_floatview_messagelayout_right_bottom"), null);
        this.windowManager.addView(this.messageRightBottom, messageLayoutParams);
    }

    /**
     * Chooses the tip window and its background: in the inactive state only the side counts,
     * otherwise the adsorb location does, and any location not listed, including RIGHT_EDGE, falls
     * back to messageRight. A false isNormal picks the yellow variant of the same background. This
     * branch structure always gives a non-null layout.
     */
    private ViewGroup updateMessageBackground(AbstractFloatView.Direction direction, boolean isNormal) {
        ViewGroup layout;
        String bg;
        if (FloatView.sCurrentState == AbstractFloatView.State.INACTIVE_STATE) {
            if (direction == AbstractFloatView.Direction.RIGHT) {
                layout = this.messageRight;
                bg = isNormal ? "lib_floatwindows_bg_right" : "lib_floatwindows_bg_right_yellow";
            } else {
                layout = this.messageLeft;
                bg = isNormal ? "lib_floatwindows_bg_left" : "lib_floatwindows_bg_left_yellow";
            }
        } else {
            AbstractFloatView.Location location = this.floatView.getAdsorbState().getLocation();
            if (location == AbstractFloatView.Location.LEFT_TOP) {
                layout = this.messageLeftTop;
                bg = isNormal ? "lib_floatwindows_bg_top" : "lib_floatwindows_bg_top_yellow";
            } else if (location == AbstractFloatView.Location.LEFT_BOTTOM) {
                layout = this.messageLeftBottom;
                bg = isNormal ? "lib_floatwindows_bg_bottom" : "lib_floatwindows_bg_bottom_yellow";
            } else if (location == AbstractFloatView.Location.LEFT_EDGE) {
                layout = this.messageLeft;
                bg = isNormal ? "lib_floatwindows_bg_left" : "lib_floatwindows_bg_left_yellow";
            } else if (location == AbstractFloatView.Location.RIGHT_TOP) {
                layout = this.messageRightTop;
                bg = isNormal ? "lib_floatwindows_bg_top_right" : "lib_floatwindows_bg_top_right_yellow";
            } else if (location == AbstractFloatView.Location.RIGHT_BOTTOM) {
                layout = this.messageRightBottom;
                bg = isNormal ? "lib_floatwindows_bg_bottom_right" : "lib_floatwindows_bg_bottom_right_yellow";
            } else {
                layout = this.messageRight;
                bg = isNormal ? "lib_floatwindows_bg_right" : "lib_floatwindows_bg_right_yellow";
            }
        }

        // Padding is saved first because setting a background drawable can replace the view's
        // padding with the drawable's own, which would shift the text; it is restored right after.
        View contentView = layout.findViewById(CommonParams.getIdResId(this.context, "message_content"));
        int top = contentView.getPaddingTop();
        int bottom = contentView.getPaddingBottom();
        int left = contentView.getPaddingLeft();
        int right = contentView.getPaddingRight();
        contentView.setBackgroundResource(CommonParams.getDrawableResId(this.context, bg));
        contentView.setPadding(left, top, right, bottom);
        return layout;
    }

    /**
     * Same choice of window as updateMessageBackground, but an active-state location matching none
     * of the six cases gives null instead of the right-side window.
     */
    private ViewGroup getMessageLayout(AbstractFloatView.Direction direction) {
        if (FloatView.sCurrentState == AbstractFloatView.State.INACTIVE_STATE) {
            return direction == AbstractFloatView.Direction.RIGHT ? this.messageRight : this.messageLeft;
        } else {
            AbstractFloatView.Location location = this.floatView.getAdsorbState().getLocation();
            if (location == AbstractFloatView.Location.LEFT_TOP) {
                return this.messageLeftTop;
            } else if (location == AbstractFloatView.Location.LEFT_EDGE) {
                return this.messageLeft;
            } else if (location == AbstractFloatView.Location.LEFT_BOTTOM) {
                return this.messageLeftBottom;
            } else if (location == AbstractFloatView.Location.RIGHT_TOP) {
                return this.messageRightTop;
            } else if (location == AbstractFloatView.Location.RIGHT_EDGE) {
                return this.messageRight;
            } else if (location == AbstractFloatView.Location.RIGHT_BOTTOM) {
                return this.messageRightBottom;
            }
        }

        return null;
    }

    /**
     * Only changes the shared params; nothing moves on screen until updateViewLayout is called
     * with them.
     */
    private void setMessageLayoutPosition(int gravity, int x, int y) {
        this.messageLayoutParams.gravity = gravity;
        this.messageLayoutParams.x = x;
        this.messageLayoutParams.y = y;
    }

    /**
     * In the inactive state the tip sits 47dp in from the button's side at the button's y; with
     * RIGHT gravity, x is measured from the right edge. Edge locations push the tip out by the
     * button width. Corner locations stack it above or below: e.g. LEFT_BOTTOM with button y 1000,
     * tip height 150 and button height 120 gives 1000 - 150 - 120 - 5 = 725. A location not listed
     * leaves the previous position in place.
     */
    private void updateMessagePosition(AbstractFloatView.Direction direction) {
        if (FloatView.sCurrentState == AbstractFloatView.State.INACTIVE_STATE) {
            int gravity = direction == AbstractFloatView.Direction.RIGHT ? Gravity.RIGHT | Gravity.TOP : Gravity.LEFT | Gravity.TOP;
            this.setMessageLayoutPosition(gravity, DensityUtil.dip2px(this.context, 47), this.layoutParams.y);
        } else {
            AbstractFloatView.Location location = this.floatView.getAdsorbState().getLocation();
            if (location == AbstractFloatView.Location.LEFT_TOP) {
                // Uses the tip window's own measured height, which is 0 until that window has been
                // laid out once.
                this.setMessageLayoutPosition(Gravity.LEFT | Gravity.TOP, 0, this.layoutParams.y + this.messageLeftTop.getHeight());
            }

            if (location == AbstractFloatView.Location.LEFT_EDGE) {
                this.setMessageLayoutPosition(Gravity.LEFT | Gravity.TOP, this.getRootView().getWidth(), this.layoutParams.y);
            }

            if (location == AbstractFloatView.Location.LEFT_BOTTOM) {
                this.setMessageLayoutPosition(Gravity.LEFT | Gravity.TOP, 0, this.layoutParams.y - this.messageLeftBottom.getHeight() - this.getRootView().getHeight() - 5);
            }

            if (location == AbstractFloatView.Location.RIGHT_TOP) {
                this.setMessageLayoutPosition(Gravity.RIGHT | Gravity.TOP, 0, this.layoutParams.y + this.messageRightTop.getHeight());
            }

            if (location == AbstractFloatView.Location.RIGHT_EDGE) {
                this.setMessageLayoutPosition(Gravity.RIGHT | Gravity.TOP, this.getRootView().getWidth(), this.layoutParams.y);
            }

            if (location == AbstractFloatView.Location.RIGHT_BOTTOM) {
                // The right-bottom case subtracts the same heights but without the extra 5 pixels
                // used on the left.
                this.setMessageLayoutPosition(Gravity.RIGHT | Gravity.TOP, 0, this.layoutParams.y - this.messageRightBottom.getHeight() - this.getRootView().getHeight());
            }
        }

    }


    /**
     * Message id 8 gets the yellow background and a red title, and skips the updateAdsorbLayout
     * call; every other id gets the normal background and a dark title.
     */
    protected void showMessage(AbstractFloatView.Direction direction, MessageType messageType) {
        int id = messageType.getId();
        //类型8的消息使用黄色背景
        ViewGroup vg = this.updateMessageBackground(direction, id != 8);
        if (vg == null) {
            return;
        }
        RelativeLayout mainLayout = (RelativeLayout) vg.findViewById(CommonParams.getIdResId(this.context, "message_content"));
        ImageView icon = (ImageView) vg.findViewById(CommonParams.getIdResId(this.context, "tip_icon"));
        // The icon is shown and loaded only when the message has an icon URL; otherwise it is
        // removed from the layout.
        if (!StringUtils.isEmptyValue(messageType.getIconUrl())) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(this.context).showHeadImage(icon, messageType.getIconUrl());
        } else {
            icon.setVisibility(View.GONE);
        }

        ((TextView) vg.findViewById(CommonParams.getIdResId(this.context, "title"))).setText(messageType.getTitle());
        if (id == 8) {
            ((TextView) vg.findViewById(CommonParams.getIdResId(this.context, "title"))).setTextColor(Color.parseColor("#D45C51"));
        } else {
            ((TextView) vg.findViewById(CommonParams.getIdResId(this.context, "title"))).setTextColor(Color.parseColor("#242424"));
        }

        ((TextView) vg.findViewById(CommonParams.getIdResId(this.context, "content"))).setText(messageType.getContent());
        // The position is worked out only after the content is filled in, from the button's
        // current y and the chosen window's height.
        this.updateMessagePosition(direction);
        if (id != 8) {
            this.updateAdsorbLayout();
        }

        // updateViewLayout throws IllegalArgumentException when the view is not attached to the
        // window manager; in that case the exception is printed and pending handler messages with
        // what 4 are dropped.
        try {
            windowManager.updateViewLayout(vg, messageLayoutParams);
            showMessageView(vg);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            this.floatView.getHandler().removeMessages(4);
        }
    }

    @Override
    public void updateMessageLayout() {
        if (!isShowing()) {
            return;
        }
        updateMessagePosition(floatView.mCurrentDirection);
        try {
            ViewGroup vg = getMessageLayout(floatView.mCurrentDirection);
            windowManager.updateViewLayout(vg, messageLayoutParams);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            floatView.getHandler().removeMessages(4);
        }
    }

    @Override
    public boolean isShowing() {
        // Showing is judged only by whether mainView has been set.
        return this.mainView != null;
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    //展开独立窗口(扇形菜单)
    public void expandSpread(AbstractFloatView.Direction direction, float percent) {
        this.showSpreadWindows(direction, percent);
    }

    /**
     * Steps run in this order: pick the window and set y, make it visible, set gravity and the
     * base x, add the navigation bar offset, bind the menu items, set the height, then apply the
     * params to the menu window and re-apply the button window's params.
     */
    private void showSpreadWindows(AbstractFloatView.Direction direction, float percent) {
        int spreadHeight = this.getSpreadHeight(this.context);
        ViewGroup vg = this.getSpreadWindow(direction, percent, spreadHeight);//获取菜单并设置y值

        //1.先显示（再更改）
        vg.setVisibility(View.VISIBLE);
        //2.再调整按钮与中心点的x方向距离
        spreadLayoutParams.gravity = direction == AbstractFloatView.Direction.LEFT ? Gravity.LEFT | Gravity.TOP : Gravity.RIGHT | Gravity.TOP;
        // With side-relative gravity, x is the distance from that screen edge, so the menu opens
        // just past the big button.
        spreadLayoutParams.x = bigViewSize;
        //3.后调整x
        this.adjustForRotation(direction);//适配对应屏幕角度，旋转,调整x值
        this.bindSpreadContent(vg);//设置社区菜单项是否显示
        //4.再调整菜单高度
        spreadLayoutParams.height = spreadHeight;
        //执行更新
        this.windowManager.updateViewLayout(vg, spreadLayoutParams);
        // The button window is re-applied with its own unchanged params.
        this.windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Only changes x when the device has a navigation bar and isFloatEnabled is false. Rotations 1
     * and 3 are the two landscape turns; the bar height is added only on the side named for each.
     * E.g. bar 126px, rotation 1, left side, base x 150 gives x = 276.
     */
    private void adjustForRotation(AbstractFloatView.Direction direction) {
        Activity activity = (Activity) this.context;
        boolean enabled = FloatViewManager.getInstance().isFloatEnabled();
        if (DensityUtil.hasNavigationBar(activity) && !enabled) {
            int navigationBarHeight = DensityUtil.getNavigationBarHeight(activity);//获取导航栏高度
            int rotationType = this.windowManager.getDefaultDisplay().getRotation();//获取屏幕旋转方向
            if (navigationBarHeight > 0) {
                if (rotationType == 1) {//如果是水平旋转方向
                    if (direction == AbstractFloatView.Direction.LEFT) {
                        spreadLayoutParams.x += navigationBarHeight;
                    }
                } else if (rotationType == 3) {
                    if (direction == AbstractFloatView.Direction.RIGHT) {
                        spreadLayoutParams.x += navigationBarHeight;
                    }
                }
            }
        }
    }

    /**
     * The community item is looked up by tag in the chosen menu and shown or hidden from
     * FloatView.isShowCommunityMenu each time the menu opens.
     */
    private void bindSpreadContent(ViewGroup vg) {
        this.spreadLayout = (SpreadVerticalLayout) vg.findViewById(CommonParams.getIdResId(this.context, "spread_content"));
        View communityItem = spreadLayout.findViewWithTag("community_item_tag");
        if (!FloatView.isShowCommunityMenu()) {
            communityItem.setVisibility(View.GONE);
        } else {
            communityItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below 0.30 the menu top is aligned with the button; below 0.70 it is centered on it, e.g.
     * button y 800, button height 120 and menu height 300 give 800 + 60 - 150 = 710; otherwise its
     * bottom is aligned with the button's bottom. The bottom case always uses leftTopWindow's
     * measured height, for either side.
     */
    private ViewGroup getSpreadWindow(AbstractFloatView.Direction direction, float verticalPercent, int height) {
        if (verticalPercent < 0.30) {
            this.spreadLayoutParams.y = this.layoutParams.y;
            return direction == AbstractFloatView.Direction.LEFT ? this.leftTopWindow : this.rightTopWindow;
        } else if (verticalPercent < 0.70) {
            this.spreadLayoutParams.y = this.layoutParams.y + this.rootView.getHeight() / 2 - height / 2;
            return direction == AbstractFloatView.Direction.LEFT ? this.leftCenterWindow : this.rightCenterWindow;
        } else {
            this.spreadLayoutParams.y = this.layoutParams.y - this.leftTopWindow.getHeight() + this.rootView.getHeight();
            return direction == AbstractFloatView.Direction.LEFT ? this.leftBottomWindow : this.rightBottomWindow;
        }
    }

    /**
     * Hides all six menu windows, not just the open one, then puts the float view back in its
     * active fold-menu state and lets it take touches again.
     */
    private void hideSpreadWindows() {
        this.leftTopWindow.setVisibility(View.GONE);
        this.leftCenterWindow.setVisibility(View.GONE);
        this.leftBottomWindow.setVisibility(View.GONE);
        this.rightTopWindow.setVisibility(View.GONE);
        this.rightCenterWindow.setVisibility(View.GONE);
        this.rightBottomWindow.setVisibility(View.GONE);
        this.floatView.setState(this.floatView.getActiveFoldMenuState());
        this.floatView.setCanTouch(true);
    }

    //收起扇形菜单
    public void foldSpreadWindows() {
        this.hideSpreadWindows();
    }

    /**
     * The getParent check skips windows that are no longer attached, so calling this more than
     * once does not throw; removeViewImmediate takes the view off before returning.
     */
    public void removeSpreadWindows() {
        if (this.leftTopWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.leftTopWindow);
        }

        if (this.leftCenterWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.leftCenterWindow);
        }

        if (this.leftBottomWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.leftBottomWindow);
        }

        if (this.rightTopWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.rightTopWindow);
        }

        if (this.rightCenterWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.rightCenterWindow);
        }

        if (this.rightBottomWindow.getParent() != null) {
            this.windowManager.removeViewImmediate(this.rightBottomWindow);
        }

    }

    /**
     * Detaches the six tip windows the same way, skipping those already removed.
     */
    public void removeMessageWindows() {
        if (this.messageLeft.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageLeft);
        }

        if (this.messageRight.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageRight);
        }

        if (this.messageLeftTop.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageLeftTop);
        }

        if (this.messageLeftBottom.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageLeftBottom);
        }

        if (this.messageRightTop.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageRightTop);
        }

        if (this.messageRightBottom.getParent() != null) {
            this.windowManager.removeViewImmediate(this.messageRightBottom);
        }

    }


    /**
     * Slides the big button for 500 ms; with fillAfter false the view returns to its laid-out spot
     * when the animation ends, and the end handler then updates the state.
     */
    public void playSlideAnimation(View bigView, float startX, float targetX, float startY, float targetY, final ImageProcessor.Callback callback) {

        TranslateAnimation animation = new TranslateAnimation(startX, targetX, startY, targetY);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
                                           @Override
                                           public void onAnimationStart(Animation animation) {
                                           }

                                           @Override
                                           public void onAnimationEnd(Animation animation) {
                                               // The normal logo is decoded afresh each time and
                                               // passed through the callback before it becomes the
                                               // button background.
                                               Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), CommonParams.getDrawableResId(context, "lib_floatview_logo_normal"));
                                               Drawable drawable = new BitmapDrawable(context.getResources(), callback.process(bmp));
                                               floatView.getFloatView().setBackgroundDrawable(drawable);
                                               // The float view switches to its adsorb state once
                                               // the slide ends.
                                               floatView.setState(floatView.getAdsorbState());
                                               // The tracked y grows by the vertical distance of
                                               // the slide, e.g. startY 0 and targetY 200 add 200.
                                               floatView.mCurrentY += targetY - startY;
                                           }

                                           @Override
                                           public void onAnimationRepeat(Animation animation) {
                                           }
                                       }
        );
        bigView.startAnimation(animation);
    }


}
