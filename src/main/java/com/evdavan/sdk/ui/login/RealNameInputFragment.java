/*
 * Collects a real name and ID number and submits them with the user id and token taken from the
 * "account" argument. onInitData reads that argument and the cached country codes. setupListeners,
 * called from onInitView, uses the fields onInitData sets, so onInitData has to run first.
 * setupListeners logs the opening, sets the default country, and wires the country popup and the
 * confirm button; onInitViewData shows the area selector only for overseas accounts. Confirm
 * validates the input and sends it through submitRealName. AccountCallback then shows a review
 * dialog, finishes the flow, or passes the failure to BeforeLoginCheckManager's result listener.
 * Typed text and focus survive configuration changes through the save and restore hooks.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.BaseRequest;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

public class RealNameInputFragment extends BaseFragment {

  @ViewMapping(str_ID = "lib_real_name_tips")
  private TextView realNameTips;
  @ViewMapping(str_ID = "lib_real_name_input_edit_text")
  private EditText realNameInput;
  @ViewMapping(str_ID = "lib_ID_number_input_edit_text")
  private EditText idNumberInput;
  @ViewMapping(str_ID = "lib_real_name_area_layout")
  private View areaLayout;
  @ViewMapping(str_ID = "lib_card_select_country_layout")
  private LinearLayout countrySelectLayout;
  @ViewMapping(str_ID = "lib_card_select_country_text")
  private TextView countryText;
  @ViewMapping(str_ID = "lib_popup_window_anchor_area")
  private View anchorArea;
  @ViewMapping(str_ID = "lib_real_name_authenticate_confirm_button")
  private Button confirmButton;

  /**
   * These hold the typed text across configuration changes and are overwritten with the trimmed
   * values on confirm. submitRealName reads them when the request executes.
   */
  private String realName, idNumber;

  /**
   * Filled from accountTemp in onInitData; with no argument they stay false, 0 and null.
   */
  private boolean overseas;
  private long userId;
  private String source;
  /**
   * Set to the default country by the first refreshCountrySelection call, then changed by popup
   * picks. countryId is submitted even when the area selector is hidden.
   */
  private String countryId, countryCode, countryName;
  private ArrayList<CountryCode> countryCodes;
  private CountryNameAdapter countryAdapter;

  /**
   * Remember which input had focus, so restoreDataFromLastConfiguration can request focus on it
   * again.
   */
  private boolean idFocused, nameFocused;

  protected HiddenPopUp countryPopUp;
  private AccountTemp accountTemp;

  @Override
  protected void onInitTitle(boolean isShowTitle) {
    // The title is always shown, whatever isShowTitle says.
    super.onInitTitle(true);
    // Only the close button is offered, and it goes through onBackPressed.
    hideTitleLeftArrow();
    mTitleLayout.setCloseListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    mTitleLayout.setTitle(getResString("lib_real_name"));
  }

  @Override
  protected void saveDataBeforeConfigurationChanged() {

    // An empty field is saved as "" rather than null, and restore skips empty values, so the field
    // keeps its hint.
    if (!TextUtils.isEmpty(realNameInput.getText())) {
      realName = realNameInput.getText().toString();
    } else {
      realName = "";
    }
    nameFocused = realNameInput.isFocused();

    if (!TextUtils.isEmpty(idNumberInput.getText())) {
      idNumber = idNumberInput.getText().toString();
    } else {
      idNumber = "";
    }
    idFocused = idNumberInput.isFocused();
  }

  @Override
  protected void restoreDataFromLastConfiguration() {
    if (!TextUtils.isEmpty(realName)) {
      realNameInput.setText(realName);
    }
    if (nameFocused) {
      realNameInput.requestFocus();
    }

    if (!TextUtils.isEmpty(idNumber)) {
      idNumberInput.setText(idNumber);
    }
    if (idFocused) {
      idNumberInput.requestFocus();
    }
  }

  @Override
  protected void onInitData() {
    super.onInitData();
    // The same layout serves both orientations, so only the saved text and focus need carrying
    // over.
    setIsSameLayoutBetweenLandAndPort(true);

    if (getArguments() != null) {
      // accountTemp can stay null. The confirm button then validates the input but sends nothing.
      accountTemp = getArguments().getParcelable("account");
    }

    countryPopUp = new HiddenPopUp(mContext);
    // May be null or empty. Every use checks for that before reading the list.
    countryCodes = AppPreferences.getInstance().getCountryCodes(mContext);

    Logger.i("RealNameTipsInput", "onInitData: accountTemp = " + accountTemp);
    if (accountTemp != null) {
      userId = accountTemp.getUserId();
      overseas = accountTemp.isOverseas();
      source = accountTemp.getSource();
    }
  }

  @Override
  protected View onInitView(View mContentView) {
    LayoutInflater inflater = LayoutInflater.from(mContext);
    // Inflated with no parent; the returned view is handed back to BaseFragment.
    View view = inflater.inflate(getResLayoutId("lib_fragment_realname_authenticate"),
        null);
    ViewInjector.injectViews(this, view);
    setupListeners();
    return view;
  }

  @Override
  protected void onInitViewData() {
    // The hint depends on the overseas flag here. Later country picks replace it in
    // refreshCountrySelection.
    if (overseas) {
      areaLayout.setVisibility(View.VISIBLE);
      idNumberInput.setHint(getResString("lib_ID_number_input_oversea"));
    } else {
      areaLayout.setVisibility(View.GONE);
      idNumberInput.setHint(getResString("lib_ID_number_input"));
    }

    // Layout text is kept unless the real-name config supplies tips.
    if (LoginManager.getInstance().loadRealNameConfig(mContext).getTips() != null) {
      realNameTips.setText(LoginManager.getInstance().loadRealNameConfig(mContext).getTips());
    }
  }

  private void setupListeners() {
    HashMap<String, String> params = CommonParams.userParams(userId);
    // The event carries the account type and the source the screen was opened from.
    params.put("type", overseas ? CommonParams.REAL_NAME_TYPE_OVERSEAS : CommonParams.REAL_NAME_TYPE_MAINLAND);
    params.put("source", source);
    EventTracker.getInstance().trackEvent(mContext, "openRealNameView", params);

    // Sets the default country before the popup and adapter are configured.
    refreshCountrySelection();
    setupCountryPopup();

    updateCountryState();

    // Only logins started from the login source log a real-name begin event.
    if (CommonParams.SOURCE_LOGIN.equals(source)) {
      EventTracker.getInstance().trackEvent(mContext,
          "loginRealNameBegin", CommonParams.userParams(userId));
    }
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventTracker.getInstance().trackEvent(mContext,
            "clickRealNameButton", CommonParams.userParams(userId));
        if (validateInput()) {
          realName = realNameInput.getText().toString().trim();
          idNumber = idNumberInput.getText().toString().trim();
          if (accountTemp != null) {
            // This local userId shadows the field and is sent as a string together with the
            // account token.
            long userId = accountTemp.getUserId();
            String token = accountTemp.getToken();
            submitRealName(mContext, String.valueOf(userId), token);
          }
        }
      }
    });
  }

  /**
   * Checks the name first, then the ID; the first failure toasts its message and returns false.
   * After trimming, the name must be 2 to 15 characters, so "A" fails with the name error. The ID
   * must be non-empty and at most 20 characters; there is no lower bound.
   */
  private boolean validateInput() {
    String name = realNameInput.getText().toString().trim();
    if (StringUtils.isEmptyValue(name)) {
      ToastUtil.show(mContext, getResString("lib_real_name_input_name_not_null"));
      return false;
    } else if (name.length() < 2 || name.length() > 15) {
      ToastUtil.show(mContext, getResString("lib_real_name_input_name_error"));
      return false;
    }

    String id = idNumberInput.getText().toString().trim();
    if (StringUtils.isEmptyValue(id)) {
      ToastUtil.show(mContext, getResString("lib_real_name_input_id_not_null"));
      return false;
    } else if (id.length() > 20) {
      ToastUtil.show(mContext, getResString("lib_real_name_input_id_error"));
      return false;
    }
    return true;
  }

  /**
   * Back does not leave directly. It opens TipsWarnFragment as a confirm-exit prompt, marked as
   * happening before login.
   */
  @Override
  protected void goBack() {
    Bundle bundle = new Bundle();
    bundle.putShort(TipsWarnFragment.EXTRA_TIPS_TYPE, TipsWarnFragment.TYPE_CONFIRM_EXIT);
    bundle.putString(TipsWarnFragment.EXTRA_TIPS_CONTENT,
        getResString("lib_enforce_realname_tips_before_login"));
    bundle.putBoolean("EXTRA_IS_BEFORE_LOGIN", true);
    switchFragment(TipsWarnFragment.class, bundle);
  }

  /**
   * Handles the submission result, logging success or failure events only when the source is the
   * login flow.
   */
  private class AccountCallback extends RequestManager.SimpleResponseCallback<Account> {

    private final Context context;

    public AccountCallback(Context context) {
      this.context = context;
    }

    public void checkIdentification(Account account) {
      UserIdentification identification = account.getIdentification();
      if (identification != null) {
        // Button 1 shows the review-failed dialog with no action, so the user stays to edit.
        // Button 2 shows the under-review dialog and finishes only after confirm. Any other value
        // finishes at once. A missing identification does nothing.
        switch (identification.getButton()) {
          case 1:
            showAlertDialog(Html.fromHtml(getResString("lib_real_name_review_failed")),
                getResString("lib_real_name_modify"), null);
            break;
          case 2:
            showAlertDialog(
                Html.fromHtml(getResString("lib_real_name_under_review")),
                getResString("lib_real_name_confirm"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    finishRealName(account);
                  }
                });
            break;
          default:
            finishRealName(account);
            break;
        }
      }
    }

    private void finishRealName(Account account) {
      // The success toast needs an attached activity. The result listener is notified either way.
      if (getActivity() != null) {
        ToastUtil.show(context,
            getResString("lib_real_name_commit_card_info_success"));
      } else {
        Log.w("RealNameTipsInput", "finishRealName: activity is null");
      }
      BeforeLoginCheckManager manager = BeforeLoginCheckManager.getInstance();
      if (manager.getResultListener() != null) {
        manager.getResultListener().onLoginSuccess(account);
      }
    }

    @Override
    public void onSuccess(StandardBaseResult<Account> result) {
      super.onSuccess(result);
      if (CommonParams.SOURCE_LOGIN.equals(source)) {
        EventTracker.getInstance().trackEvent(context,
            "loginRealNameSuccess", CommonParams.userParams(userId));
      }
      checkIdentification(result.getResult());
    }

    @Override
    public void onFail(StandardBaseResult<Account> result) {
      super.onFail(result);
      if (CommonParams.SOURCE_LOGIN.equals(source)) {
        EventTracker.getInstance().trackEvent(context,
            "loginRealNameFail", CommonParams.userParams(userId));
      }
      // For result code 12104 the activity is finished before the listener receives the failure.
      if (result.getCode() == 12104) {
        finishActivity();
      }
      BeforeLoginCheckManager manager = BeforeLoginCheckManager.getInstance();
      if (manager.getResultListener() != null) {
        manager.getResultListener().onLoginResult(result);
      }
    }

    @Override
    public void onNetworkError() {
      // A network error only logs an event; the listener is not told and the form stays open.
      super.onNetworkError();
      if (CommonParams.SOURCE_LOGIN.equals(source)) {
        EventTracker.getInstance().trackEvent(context,
            "loginRealNameFail", CommonParams.userParams(userId));
      }
    }
  }

  private void submitRealName(final Context context, final String userId, final String token) {
    NetworkRequest request = new NetworkRequest.Builder()
        .setUrl(getResString("lib_real_name_committing_card_info"))
        .setResultCallback(new AccountCallback(context))
        .setExecuteCallback(new RequestManager.ExecuteCallback() {
          @Override
          public StandardBaseResult<Account> onExecuteEvdavanNetworkInterface() {
            AccountApi accountApi = new AccountApi(context);
            // idNumber and realName are read here, when the request runs; they were set in the
            // confirm handler just before submitting.
            return accountApi.commitCardInfo(userId, token, idNumber, realName, countryId);
          }
        })
        .build();
    RequestManager.getInstance().request(context, (BaseRequest) request);
  }

  /**
   * On the first call countryName is null, so the default country is filled in. Later calls show
   * the chosen name and pick the mainland hint only when the code is "86".
   */
  private void refreshCountrySelection() {
    if (countryName != null) {
      countryText.setText(countryName);
      if ("86".equals(countryCode)) {
        idNumberInput.setHint(getResString("lib_ID_number_input"));
      } else {
        idNumberInput.setHint(getResString("lib_ID_number_input_oversea"));
      }
    } else {
      countryCode = "86";
      countryId = "1";
      countryName = "中国大陆";
      countryText.setText(countryName);
    }
  }

  private void setupCountryPopup() {
    countryPopUp.setListView(getResId("lib_listview_select_country_code", "layout"));
    countryPopUp.setBackground(getResId("lib_white_with_corner_background", "drawable"));
    countryPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (countryCodes != null) {
          // Fields change only when a different country is picked; the text, popup and event run
          // either way.
          if (!countryCodes.get(position).getCountryId().equals(countryId)) {
            countryCode = countryCodes.get(position).getCode();
            countryId = countryCodes.get(position).getCountryId();
            countryName = countryCodes.get(position).getCountry();
          }

          refreshCountrySelection();
          countryPopUp.hidePopupWindow();
          // 国家/地区 国家码点击埋点
          HashMap<String, String> params = CommonParams.buildParams(mContext);
          // The event's areaCode carries the country id, not the dialing code.
          params.put("areaCode", countryId);
          EventTracker.getInstance().trackEvent(mContext, 1,
              "clickPhoneCodeButton",
              params);
        }
      }
    });
    countryPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // Resetting the height to 0 keeps the cap from one showing out of the next.
        // showCountryPopup sets it again only for long enough lists.
        countryPopUp.setPopupWindowHeight(0);
      }
    });
    countrySelectLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventTracker.getInstance().trackEvent(mContext, 1,
            "clickPhoneNumListButton",
            CommonParams.buildParams());
        // The keyboard is hidden before the popup opens.
        hiddenInputKeyboard();
        showCountryPopup();
      }
    });
  }

  private void showCountryPopup() {
    if (countryCodes != null && countryCodes.size() > 0) {
      int margin = 0;

      // With a margin of 0, the popup is exactly as wide as the anchor area.
      countryPopUp.setPopupWindowWidth(anchorArea.getWidth() + DensityUtil.dip2px(mContext, margin));

      int LANDSCAPE_COUNTRY_NUM = 5;
      int LANDSCAPE_COUNTRY_POPUP_HEIGHT = 190; // DIP units

      int PORTRAIT_COUNTRY_NUM = 4;
      int PORTRAIT_COUNTRY_POPUP_HEIGHT = 170; // DIP units

      int maxDisplayVisibleCount;
      int maxPopupWindowHeight;
      // In portrait the cap is 5 entries at 190 dp; otherwise it is 4 entries at 170 dp. For
      // example, 7 countries in portrait get a 190 dp popup, while 3 countries get no height set.
      if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
        maxDisplayVisibleCount = LANDSCAPE_COUNTRY_NUM;
        maxPopupWindowHeight = LANDSCAPE_COUNTRY_POPUP_HEIGHT;
      } else {
        maxDisplayVisibleCount = PORTRAIT_COUNTRY_NUM;
        maxPopupWindowHeight = PORTRAIT_COUNTRY_POPUP_HEIGHT;
      }

      // set country popup window height
      if (countryCodes != null && countryCodes.size() >= maxDisplayVisibleCount) {
        countryPopUp.setPopupWindowHeight(DensityUtil.dip2px(mContext, maxPopupWindowHeight));
      }

      countryPopUp.showAndHideInMiddle(anchorArea, -1);
    }
  }

  private void updateCountryState() {
    // Selection is enabled only when there are at least two countries to choose from.
    if (countryCodes != null && countryCodes.size() > 1) {
      countrySelectLayout.setEnabled(true);
    } else {
      countrySelectLayout.setEnabled(false);
    }
    // The adapter is created on the first call and updated with the current list on any later
    // call.
    if (countryAdapter == null) {
      countryAdapter = new CountryNameAdapter(mContext, countryCodes);
      countryPopUp.setAdapter(countryAdapter);
    } else {
      countryAdapter.updateCountries(countryCodes);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration paramConfiguration) {
    super.onConfigurationChanged(paramConfiguration);
    // The popup's size was computed from the old layout, so an open popup is closed on rotation.
    if (countryPopUp != null && countryPopUp.isShowing()) {
      countryPopUp.hidePopupWindow();
    }
  }

}
