/*
 * Half-transparent prompt with a message and two buttons, built from a tip type and text read from
 * the arguments. The type chooses the button labels and what the left button does. The right
 * button and the back key both call goBack. The left button ends a pending login with dispatch
 * code 3, or simply closes, or for the exit types clears the temporary account and, when not
 * before login, logs out locally and finishes every activity before restarting login.
 */
package com.evdavan.sdk.ui.login;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 提示Fragment类，提示信息可配置，最多只支持两个按钮
 */
public class TipsWarnFragment extends BaseFragment {

    /**
     * Compared against the short read from EXTRA_TIPS_TYPE; a type outside these three keeps the
     * layout's button labels.
     */
    public static short TYPE_CONFIRM_EXIT = 2;

    public static short TYPE_NEXT_COMPLETE = 3;

    public static short TYPE_EXIT_ACCOUNT = 4;

    /**
     * Argument keys a caller uses to pass the type and message.
     */
    public static String EXTRA_TIPS_TYPE = "type_of_tips";

    public static String EXTRA_TIPS_CONTENT = "content_of_tips";

    @ViewMapping(str_ID = "tipsWarnTextView", type = "id")
    private TextView warnTextView;

    @ViewMapping(str_ID = "leftBtn", type = "id")
    private Button leftBtn;

    @ViewMapping(str_ID = "rightBtn", type = "id")
    private Button rightBtn;

    private short tipsType;

    private String tipsContent;

    /**
     * Read from the literal key "EXTRA_IS_BEFORE_LOGIN", so callers must use that exact string. A
     * missing key gives false, which makes the exit actions log out.
     */
    private boolean isBeforeLogin;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null) {
            // A missing type key yields 0. That matches no type, so the labels stay as in the
            // layout and the left button does nothing unless the pending flag is set.
            tipsType = getArguments().getShort(EXTRA_TIPS_TYPE);
            tipsContent = getArguments().getString(EXTRA_TIPS_CONTENT);
            isBeforeLogin = getArguments().getBoolean("EXTRA_IS_BEFORE_LOGIN");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundHalfTransparent();
        View view = LayoutInflater.from(mContext).inflate(getResLayoutId("lib_fragment_tips_warn"), null);
        // Fields must be injected before setupButtons touches them.
        ViewInjector.injectViews(this, view);
        setupButtons();
        return view;
    }

    private void setupButtons() {
        warnTextView.setText(tipsContent);
        // The message is set for every type; only the labels depend on it.
        if (tipsType == TipsWarnFragment.TYPE_CONFIRM_EXIT) {
            leftBtn.setText(getResString("lib_confirm_and_exit"));
            rightBtn.setText(getResString("lib_continue_auth"));
        } else if (tipsType == TipsWarnFragment.TYPE_NEXT_COMPLETE) {
            leftBtn.setText(getResString("lib_next_complete"));
            rightBtn.setText(getResString("lib_continue_complete_info"));
        } else if (tipsType == TipsWarnFragment.TYPE_EXIT_ACCOUNT) {
            leftBtn.setText(getResString("lib_exit_account"));
            rightBtn.setText(getResString("lib_continue_complete"));
        }

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLeftAction();
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();

            }
        });
    }

    private void handleLeftAction() {
        // The pending flag is checked first and overrides the tip type: code 3 is dispatched and
        // the activity closes.
        if (CorePlatform.getInstance().isPendingFlag()) {
            CorePlatform.getInstance().dispatchLoginCode(mContext, 3);
            finishActivity();
            return;
        }
        // For the next-complete type the left button only closes the activity.
        if (tipsType == TipsWarnFragment.TYPE_NEXT_COMPLETE) {
            finishActivity();
        } else if (tipsType == TipsWarnFragment.TYPE_CONFIRM_EXIT || tipsType == TipsWarnFragment.TYPE_EXIT_ACCOUNT) {
            //清除临时账号信息，重新进入登录流程

            LoginManager.LoginCondition condition = (LoginManager.LoginCondition) getActivity();
            // check() runs while the host activity is still alive and before the temporary account
            // is cleared. Its result then selects the login mode. The host activity must implement
            // LoginManager.LoginCondition, or the cast fails.
            boolean checkResult = condition.check();
            LoginManager.getInstance().setAccountTemp((AccountTemp) null);
            // Only after login: the local session is dropped and every activity in ActivityStack
            // is finished before login restarts.
            if (!isBeforeLogin) {
                CorePlatform.getInstance().logoutLocal(mContext);
                ActivityStack.getInstance().finishAllActivities();
            }
            // Login restarts with mContext after the cleanup.
            LoginManager.getInstance().startLoginWithMode(mContext, checkResult);
            finishActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key behaves like the right button.
        goBack();
    }

}
