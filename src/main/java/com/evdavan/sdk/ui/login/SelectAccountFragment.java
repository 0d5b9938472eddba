/*
 * Presents a quick-login page for accounts remembered on the device. The selected account is shown
 * at the top, a popup lists the stored accounts for picking or deleting, and a button logs in with
 * the selected one. onInitData creates the popup and loads the remembered account, and onInitView
 * binds the views and listeners. Each onResume reloads the stored accounts, appends a create-new
 * entry and hands the list to the adapter. currentAccount and accounts are shared by the click
 * handlers, the delete flow and fastLogin. When quick login fails, the failure callback picks a
 * login screen from the account's platform.
 */
package com.evdavan.sdk.ui.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.lite.LiteLoginManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.login.onefast.ActionCallback;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.AccountIconResolver;
import com.evdavan.sdk.util.ClickUtils;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

public class SelectAccountFragment extends BaseLoginFragment {
	private static final String TAG = SelectAccountFragment.class.getCanonicalName();

	@ViewMapping(str_ID = "login_logo")
	private View logoView;
	@ViewMapping(str_ID = "login_close")
	private View closeView;
	@ViewMapping(str_ID = "lib_selected_account_layout")
	private View selectedAccountLayout;
	@ViewMapping(str_ID = "lib_platform_tip")
	private ImageView platformTipView;
	@ViewMapping(str_ID = "lib_name")
	private TextView nameText;
	@ViewMapping(str_ID = "lib_login_nickname")
	private TextView nicknameText;
	@ViewMapping(str_ID = "lib_last_login_time")
	private TextView lastLoginTimeText;
	@ViewMapping(str_ID = "lib_popup_window_anchor")
	private View anchorView;
	@ViewMapping(str_ID = "lib_login_layout")
	private View loginLayout;
	@ViewMapping(str_ID = "lib_other_login_method_layout")
	private View otherLoginMethodLayout;

	/**
	 * Account shown at the top and used by fastLogin; it is null when nothing is remembered.
	 */
	private Account currentAccount;
	/**
	 * Null until onResume gets a non-null list from the database. After that, every refill keeps
	 * the same list object, and the list always ends with one create-new entry.
	 */
	private List<Account> accounts;
	private AccountListAdapter accountAdapter;
	protected HiddenPopUp popUp;
	/**
	 * Changed only by taps on the selected-account row. Item picks, rotation and dismissal hide
	 * the popup without touching it.
	 */
	private boolean popUpShowing;

	@Override
	protected void onInitData() {
		super.onInitData();
		setIsSameLayoutBetweenLandAndPort(false);
		setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);

		// The popup must exist before onInitView, because setupPopUp configures it there.
		popUp = new HiddenPopUp(mContext);
		currentAccount = AccountManager.getInstance().loadCurrentAccount(mContext);
		popUpShowing = false;
	}

	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(
				getResLayoutId("lib_fragment_select_account"), null);
		ViewInjector.injectViews(this, view, 2);
		bindListeners();
		return view;
	}

	private void bindListeners() {
		EventTracker.getInstance().trackEvent(mContext,1,"openFastLoginView", CommonParams.getDefaultParams());
		// Runs before setupPopUp. If the remembered account is the create-new entry, the page
		// switches to phone login right away.
		refreshSelectedAccount();
		setupPopUp();

		bindDebugTrigger(logoView);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CorePlatform.getInstance().dispatchLoginCode(mContext, 3);
				ActivityStack.getInstance().finishAll();
			}
		});

		selectedAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the change from closed to open sends the list-opened event, but
				// showAccountPopUp is called on every tap.
				if (popUpShowing) {
					popUpShowing = false;
				} else {
					EventTracker.getInstance().trackEvent(mContext,1,"openFastLoginListView", CommonParams.getDefaultParams());
					popUpShowing = true;
				}
				showAccountPopUp();
			}
		});

		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fastLogin();
			}
		});

		otherLoginMethodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.getInstance().trackEvent(mContext,1,"clickFastOtherLoginButton", CommonParams.getDefaultParams());

				// With quick identification enabled, phone login opens only after
				// startIdentification confirms; otherwise it opens directly. On both paths the
				// translucent flag goes into the bundle only when true, and otherwise the bundle
				// stays null.
				boolean showFastLogin = EvdavanConfig.getInstance().shouldShowFastLogin(mContext);
				Logger.log(TAG, "restore: showFastLogin = " + showFastLogin);
				if (showFastLogin) {
					// The host activity must implement LoginManager.LoginCondition, or this cast
					// throws.
					boolean showClause = ((LoginManager.LoginCondition)getActivity()).check();
					LoginManager.getInstance().startIdentification(mActivity, showClause, 2, new ActionCallback() {

						@Override
						public void onConfirm() {
							Bundle bundle = null;
							if (isTranslucent) {
								bundle = new Bundle();
								bundle.putBoolean("login_translucent", isTranslucent);
							}
							switchFragment(PhoneLoginFragment.class, bundle, 1);
						}
					});
				} else {
					Bundle bundle = null;
					if (isTranslucent) {
						bundle = new Bundle();
						bundle.putBoolean("login_translucent", isTranslucent);
					}
					switchFragment(PhoneLoginFragment.class, bundle, 1);
				}
			}
		});
	}

	private void refreshSelectedAccount() {
		// Picking the create-new entry leaves this page for phone login instead of showing that
		// entry.
		if(currentAccount != null && currentAccount.isCreateNew()) {
			EventTracker.getInstance().trackEvent(mContext,1,"clickNewLoginButton", CommonParams.getDefaultParams());
			switchFragment(PhoneLoginFragment.class, null);
			return;
		} else if (currentAccount != null) {
			platformTipView.setImageResource(AccountIconResolver.getAccountIconRes(mContext, currentAccount));
			nicknameText.setVisibility(View.VISIBLE);
			CommonParams.showAccountName(nameText, nicknameText, currentAccount);
			CommonParams.showLastLoginTime(lastLoginTimeText, currentAccount);
		} else {
			nameText.setText(getResString("lib_select_account"));
			lastLoginTimeText.setVisibility(View.GONE);
			nicknameText.setVisibility(View.GONE);
		}
	}

	private void setupPopUp() {
		popUp.setListView(getResLayoutId("lib_listview_select_account"));
		popUp.setBackground(getResDrawableId("evdavan_account_manage_bg"));
		popUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// accounts is null before the first onResume that fills it. position indexes
					// the same list the adapter was given, so the last position is the create-new
					// entry.
					if(accounts != null){
						currentAccount = accounts.get(position);
						refreshSelectedAccount();
						popUp.hidePopupWindow();
					}
			}
		});
		popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clears the height cap set in showAccountPopUp, so a later showing starts from 0
				// rather than the old cap.
				popUp.setPopupWindowHeight(0);
			}
		});
	}

	private void showAccountPopUp() {
		// Nothing is shown for an empty or missing list. Width follows the selected row. Height is
		// capped at five 56dp rows in portrait and three in landscape, and is left unset for
		// shorter lists. Example: 6 entries in portrait give 5 × dip2px(56); 2 entries in
		// landscape set no height.
		if (accounts != null && accounts.size() > 0) {
			popUp.setPopupWindowWidth(selectedAccountLayout.getWidth() + DensityUtil.dip2px(mContext, 0));
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (accounts != null && accounts.size() >= 5) {
					popUp.setPopupWindowHeight(DensityUtil.dip2px(mContext, 56) * 5);
				}
			} else {
				if (accounts != null && accounts.size() >= 3) {
					popUp.setPopupWindowHeight(DensityUtil.dip2px(mContext, 56) * 3);
				}
			}
			popUp.showAndHideInMiddle(anchorView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When accounts already exists, the database result replaces its contents in place, so the
		// list object given to the adapter at creation is reused.
		List<Account> tmpAccounts = AccountDatabase.getInstance(mContext).getAllAccounts();
		if (tmpAccounts != null) {
			if(accounts == null) {
				accounts = tmpAccounts;
			} else {
				accounts.clear();
				accounts.addAll(tmpAccounts);
			}
			// Each reload appends exactly one create-new entry after the stored accounts.
			// refreshSelectedAccount treats that entry as a request for phone login.
			Account account = new Account();
			account.setIsCreateNew(true);
			accounts.add(account);

			setupAdapter();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup's width and height are worked out from the layout and orientation at show
		// time, so an open popup is hidden rather than kept with the old sizes.
		if(popUp != null && popUp.isShowing()) {
			popUp.hidePopupWindow();
		}
	}

	@Override
	protected void showConfirmDialog(String message, View.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId(
				"LibDialog"));
		builder.setAlertMessage(message);

		builder.setPositiveButton(getResString("lib_dialog_confirm"),
				listener);

		builder.setNegativeButton(getResString("lib_dialog_cancel"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		// Kept in mConfirmDialog from the base class; the cancel listener does nothing of its own.
		mConfirmDialog = builder.create();
		DensityUtil.setupDialogWindow(mConfirmDialog.getWindow());
		mConfirmDialog.show();
	}

	private void setupAdapter() {
		if (accountAdapter == null) {
			accountAdapter = new AccountListAdapter(mContext, accounts);
			accountAdapter.setDeleteListener(new AccountListAdapter.OnAccountDeleteListener() {

				@Override
				public void onAccountDelete(final Account account) {
					// Rapid repeat taps on delete are dropped before any dialog is built.
					if (ClickUtils.isFastClick()) {
						return;
					}

					showConfirmDialog(getResString("lib_AccountAdapter_dialog_alert1")
							+ CommonParams.getDisplayName(account) + getResString("lib_AccountAdapter_dialog_alert2"), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EventTracker.getInstance().trackEvent(mContext,1,"deleteAccount", CommonParams.getDefaultParams());

							// This local shadows the field. It is the platform's signed-in
							// account, which is cleared if it is the one deleted, while
							// onAccountRemoved compares against the fragment's selected account.
							Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
							if (currentAccount != null && currentAccount.getUserId() == account.getUserId()) {
								CorePlatform.getInstance().clearAccount(mContext, currentAccount);
							}
							// The account is removed from the database, then the shared list, then
							// the adapter, all before the page reacts.
							AccountDatabase.getInstance(mContext).deleteAccount(account.getUserId());
							accounts.remove(account);
							accountAdapter.notifyDataSetChanged();

							onAccountRemoved(account);
						}
					});
				}
			});
			popUp.setAdapter(accountAdapter);
		} else {
			// Later resumes reuse the adapter and its delete listener and only pass in the
			// refilled list.
			accountAdapter.updateAccounts(accounts);
		}
	}

	private void onAccountRemoved(Account account) {
		// If the deleted account was the selected one, the first entry becomes selected. When the
		// last stored account is deleted, index 0 is the create-new entry, but the size check
		// below then leaves the page.
		if (currentAccount != null && currentAccount.getUserId() == account.getUserId() && accounts.size() >= 1) {
			platformTipView.setImageResource(AccountIconResolver.getAccountIconRes(mContext, accounts.get(0)));
			CommonParams.showAccountName(nameText, nicknameText, accounts.get(0));
			currentAccount = accounts.get(0);
		}
		// Re-shows the list with sizes recomputed for the shorter list.
		showAccountPopUp();
		if(!popUp.isShowing()) {
			showAccountPopUp();
		}
		if (accounts == null || accounts.size() == 1) {
			// 只剩“新建账号”一项时回到登录页
			popUp.hidePopupWindow();
			Bundle bundle = new Bundle();
			bundle.putBoolean("login_go_back", true);
			switchFragment(PhoneLoginFragment.class, bundle);
		}
	}

	/**
	 * 一键登录
	 */
	private void fastLogin() {
		EventTracker.getInstance().trackDefaultEvent(mContext, "clickFastLoginButton", CommonParams.getDefaultParams());
		// Without a selected account the user is only prompted to pick one. With no network, the
		// tap ends after checkNetwork runs.
		if (currentAccount == null) {
			ToastUtil.show(mContext, getResString("lib_select_account"));
			return;
		}
		if (!NetworkUtil.getInstance(mContext).checkNetwork()) {
			return;
		}
		LiteLoginManager.getInstance().loginWithAccount(mContext, currentAccount, true, true, new CheckTokenTask.CheckTokenListener() {
			@Override
			public void onSuccess() {
				LoginManager.getInstance().reportLoginType(mContext, CommonParams.FAST_LOGIN_TYPE);
				// finishLoginWithType reports the type as well. It then starts account activation
				// or logs the account out, depending on the host activity's
				// LoginManager.LoginCondition check.
				finishLoginWithType(CommonParams.FAST_LOGIN_TYPE);
			}

			@Override
			public void onFailure(StandardBaseResult<Object> baseResult) {
				// Any non-empty server message is shown first, whatever the code.
				if(!StringUtils.isEmptyValue(baseResult.getMessage())){
					ToastUtil.show(mContext, baseResult.getMessage());
				}

				// Code 9 skips failure reporting and the per-platform retry, and returns to phone
				// login with login_go_back set. Every other code is reported and routed below.
				if (baseResult.getCode() != 9) {
					LoginManager.getInstance().reportLoginFailure(mContext, CommonParams.getAccountIdentifier(currentAccount), CommonParams.FAST_LOGIN_TYPE, baseResult);

					boolean showFastLogin = EvdavanConfig.getInstance().shouldShowFastLogin(mContext);
					// Routing needs the host activity. If the fragment is already detached, the
					// failure is reported but nothing opens.
					if(getActivity() == null){
						return;
					}
					// This path requires the host activity to be an ActivityStartAccount for the
					// cast to succeed.
					boolean showClause =  ((ActivityStartAccount)getActivity()).check();
					// Platforms 1, 2, 13 and 19 retry through loginThirdPlatform. Platform 3 opens
					// NativeLoginFragment. Any other platform falls back to password login when a
					// phone is stored, else to email login by user name.
					if (currentAccount.getPlatform() == -1) {
						ToastUtil.show(mContext, getResString("lib_login_failed"));
					}else if(currentAccount.getPlatform() == 1){
						loginThirdPlatform((short) 1);
					}else if(currentAccount.getPlatform() == 2){
						loginThirdPlatform((short) 2);
					}else if(currentAccount.getPlatform() == 13){
						loginThirdPlatform((short) 13);
					}else if(currentAccount.getPlatform() == 19){
						loginThirdPlatform((short) 19);
					}else if(currentAccount.getPlatform() == 3){
						ActivityLogin.start(mContext, NativeLoginFragment.class, (short) 93, showFastLogin);
					}else if(!StringUtils.isEmptyValue(currentAccount.getPhone())){
						ActivityLogin.start(mContext, PasswordLoginFragment.class, currentAccount.getPlatform(), currentAccount.getPhone(), showClause,showFastLogin);
					}else{
						ActivityLogin.start(mContext, EmailLoginFragment.class, currentAccount.getPlatform(), currentAccount.getUserName(), showClause,showFastLogin);
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("login_go_back", true);
					switchFragment(PhoneLoginFragment.class, bundle);
				}
			}

			// With no host activity, nothing beyond the report happens.
			private void finishLoginWithType(String type) {
				LoginManager.getInstance().reportLoginType(mContext, type);
				if(getActivity() != null){
					boolean showClause =  ((LoginManager.LoginCondition)getActivity()).check();
					if (showClause) {
						LoginManager.getInstance().startAccountActivation(mContext);
					}else{
						LoginManager.getInstance().logoutCurrentAccount(mContext);
					}
				}
			}
		});
	}

}
