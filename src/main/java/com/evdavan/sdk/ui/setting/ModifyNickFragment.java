/*
 * Lets the user change the nickname of the current account. onInitData caches the account and its
 * nickname, and onInitView shows that nickname with the cursor at its end. On confirm, when online
 * and an account exists, the page closes at once if the trimmed text equals the current nickname;
 * otherwise updateNick sends the new one and the page closes only when the listener reports state
 * 0. Across configuration changes the typed text is kept in the nick field and put back into the
 * edit.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.setting.recovery.AccountUpdateTasks;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 修改昵称页面
 */
public class ModifyNickFragment extends BaseFragment {
	@ViewMapping(str_ID = "lib_nick", type = "id")
	private EditText nickEdit;
	@ViewMapping(str_ID = "lib_confirm", type = "id")
	private Button confirmButton;
	private Account account;
	private long userId;
	private String nick;

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		// nick is reused to hold the typed text, so an edit cleared by the user is saved as ""
		// rather than the old nickname.
		if (!TextUtils.isEmpty(nickEdit.getText())) {
			nick = nickEdit.getText().toString();
		} else {
			nick = "";
		}
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		// An empty saved value leaves the edit as it is; focus is requested in either case.
		if (!TextUtils.isEmpty(nick)) {
			nickEdit.setText(nick);
		}
		nickEdit.requestFocus();
	}

	@Override
	protected void onInitData() {
		account = mCorePlatform.getCurrentAccount(mContext);

		// With no current account, nick stays null, the edit starts empty, and confirm does
		// nothing.
		if (account != null) {
			userId = account.getUserId();
			nick = account.getNick();
		}
	}

	@Override
	protected View onInitView(View rootView) {
		rootView = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_modifynick", "layout"), null);
		ViewInjector.injectViews(this, rootView);

		if (!TextUtils.isEmpty(nick)) {
			nickEdit.setText(nick);
			nickEdit.requestFocus();
			// Places the cursor after the last character so typing appends to the existing
			// nickname.
			nickEdit.setSelection(nick.length());
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.getInstance(mContext).isConnected()) {
					if (account != null) {
						// Trimming makes "  abc " equal to "abc", so whitespace-only changes close
						// the page without sending an update.
						String newNick = nickEdit.getText().toString().trim();
						if (newNick.equals(account.getNick())) {
							goBack();
						} else {
							updateNick(mContext, newNick,new EvdavanPlatform.OnAccountInfoUpdateListener(){

								@Override
								public void onComplete(int state) {
									// Any other state keeps the page open so the user can try
									// again.
									if(state == 0){
										goBack();
									}
								}
							});
						}

					}

				}

			}
		});
		return rootView;
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString( "ModifyNickFragment_1"));
	}


    /**
     * 修改用户昵称
     */
    public void updateNick(Context ctx,String nick,EvdavanPlatform.OnAccountInfoUpdateListener l) {
        // Reads the current account again instead of using the cached field; when there is no
        // account or no connection, nothing is sent and the listener is never called.
        CorePlatform cp = CorePlatform.getInstance();
        Account account = cp.getCurrentAccount(ctx);
        if (account != null && NetworkUtil.getInstance(ctx).isConnected()) {
            new AccountUpdateTasks(ctx).updateNickname(account, nick, true, l);
        }
    }
}
