/*
 * Shows a login QR code for the current game and reacts to the scan states that QrLoginPresenter
 * reports. bindEvents creates the presenter and calls fetchQrCodeInfo, which requests the QR value
 * and game name. On success, fetchQrCodeImage requests image bytes for that value at the image
 * view's size. Once the bitmap is decoded and shown, the fragment registers itself as the
 * presenter's listener and polling starts. onStateChanged then swaps layouts, fetches a new code
 * on INIT, or logs in with the returned ticket and token on LOGIN_SUCCESS. Polling stops on INIT
 * and in onDestroyView.
 */
package com.evdavan.sdk.ui.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.bean.QrLoginResult;
import com.evdavan.pay.common.PayParams;
import com.evdavan.pay.presenter.QrLoginPresenter;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.GameQrCode;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.lite.LiteLoginManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class QrCodeLoginFragment extends BaseFragment implements QrLoginPresenter.StateListener {

  @ViewMapping(str_ID = "lib_go_back")
  ImageView backButton;
  @ViewMapping(str_ID = "lib_login_qr_code")
  ImageView qrCodeImage;
  @ViewMapping(str_ID = "lib_qr_code_layout")
  ViewGroup qrCodeLayout;
  @ViewMapping(str_ID = "lib_login_game_tips")
  TextView gameTipsText;
  @ViewMapping(str_ID = "lib_qr_code_invalid")
  ViewGroup qrCodeInvalidLayout;
  @ViewMapping(str_ID = "lib_qr_code_refresh")
  Button refreshButton;
  @ViewMapping(str_ID = "lib_qr_code_invalid_tips")
  TextView invalidTipsText;
  @ViewMapping(str_ID = "lib_qr_code_scanned_layout")
  ViewGroup scannedLayout;
  @ViewMapping(str_ID = "lib_scan_again")
  TextView scanAgainText;

  /**
   * Built in bindEvents with the context and 0. The fragment becomes its listener only in
   * showQrCode, so no state callbacks reach onStateChanged before the first QR bitmap is shown.
   */
  private QrLoginPresenter qrLoginPresenter;

  @Override
  protected View onInitView(View mContentView) {
    // make the background transparent
    setBackgroundTransparent();
    // inflate the layout and inject views
    View fragmentView = mActivity.getLayoutInflater()
        .inflate(getResLayoutId("lib_fragment_qr_code_login"), this.mContentView, false);
    ViewInjector.injectViews(this, fragmentView);
    bindEvents();
    return fragmentView;
  }

  private void bindEvents() {
    EventTracker.getInstance().trackEvent(this.mContext, "openScanLoginView",
        PayParams.emptyParams());
    // Must exist before fetchQrCodeInfo runs, because the image callback calls startPolling on it.
    qrLoginPresenter = new QrLoginPresenter(mContext, 0);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fetchQrCodeInfo();
        EventTracker.getInstance().trackEvent(mContext, "clickRegenerateLoginButton",
            PayParams.emptyParams());
      }
    });
    // setFlags replaces the whole paint flag set, which drops anti-aliasing, so the next line
    // turns it back on.
    scanAgainText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    scanAgainText.getPaint().setAntiAlias(true);
    scanAgainText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Resets the presenter to INIT rather than fetching directly. When that state reaches
        // onStateChanged, polling is stopped before a new code is requested.
        qrLoginPresenter.updateState(QrLoginPresenter.State.INIT, null);
        EventTracker.getInstance().trackEvent(mContext, "clickRegenerateLoginButton",
            PayParams.emptyParams());
      }
    });

    fetchQrCodeInfo();

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
        // Leaves this screen and restarts the login flow with the mode flag set to true.
        LoginManager.getInstance().startLoginWithMode(mContext, true);
      }
    });
  }

  private void fetchQrCodeInfo() {
    // Restores the QR layout first, so a retry started from the scanned view shows the code area
    // again.
    showQrCodeView();
    NetworkRequest request = new NetworkRequest.Builder()
        .setExecuteCallback(new RequestManager.ExecuteCallback() {
          @Override
          public StandardBaseResult<GameQrCode> onExecuteEvdavanNetworkInterface() {
            ApiClient apiClient = new ApiClient(mContext);
            return apiClient.getGameQrCode();
          }
        })
        .setResultCallback(new RequestManager.SimpleResponseCallback<GameQrCode>() {
          @Override
          public void onSuccess(StandardBaseResult<GameQrCode> result) {
            super.onSuccess(result);
            GameQrCode gameQrCode = result.getResult();
            String gameName = gameQrCode.getGameName();
            // The resource text is formatted with the game name and rendered as HTML, so markup in
            // the resource takes effect.
            String tips = String.format(getResString("lib_qr_code_game_login"), gameName);
            gameTipsText.setText(Html.fromHtml(tips));
            // The tip is set before this check; only the image request is skipped once the
            // activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
              return;
            }
            // Height is passed before width, matching getQrCodeImage's parameter order. Both sizes
            // come from the image view's current layout.
            fetchQrCodeImage(gameQrCode.getQrValue(), qrCodeImage.getHeight(),
                qrCodeImage.getWidth());
          }

          @Override
          public void onFail(StandardBaseResult<GameQrCode> result) {
            super.onFail(result);
            showQrFailed();
          }

          @Override
          public void onNetworkError() {
            super.onNetworkError();
            showQrFailed();
          }
        })
        .setUrl(getResString("lib_evdavan_loading"))
        .build();
    RequestManager.getInstance().request(mContext, request);
  }

  private void fetchQrCodeImage(final String qrValue, final int height, final int width) {
    NetworkRequest request = new NetworkRequest.Builder()
        .setExecuteCallback(new RequestManager.ExecuteCallback() {
          @Override
          public StandardBaseResult onExecuteEvdavanNetworkInterface() {
            ApiClient apiClient = new ApiClient(mContext);
            return apiClient.getQrCodeImage(qrValue, height, width);
          }
        })
        .setResultCallback(new RequestManager.SimpleResponseCallback<byte[]>() {
          @Override
          public void onSuccess(StandardBaseResult<byte[]> result) {
            super.onSuccess(result);
            byte[] bytes = result.getResult();
            // decodeByteArray returns null for bytes it cannot decode. In that case nothing
            // changes on screen and polling does not start.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The getView check keeps a response that arrives after the view is destroyed from
            // touching views or starting polling. showQrCode registers the listener before polling
            // begins.
            if (bitmap != null && getView() != null) {
              showQrCode(bitmap);
              qrLoginPresenter.startPolling(mContext, qrValue);
            }
          }

          @Override
          public void onFail(StandardBaseResult<byte[]> result) {
            super.onFail(result);
            showQrFailed();
          }

          @Override
          public void onNetworkError() {
            super.onNetworkError();
            showQrFailed();
          }
        })
        .setUrl(getResString("lib_evdavan_loading"))
        .build();
    RequestManager.getInstance().request(mContext, request);
  }

  @Override
  public void onStateChanged(final QrLoginPresenter.State state, final QrLoginResult resultBean) {
    Logger.e("QRCodeLoginFragment", "current state = " + state);
    switch (state) {
      case INIT:
        // Stops polling of the old QR value before a new one is fetched, so two polls never run
        // for different codes.
        qrLoginPresenter.stop();
        qrCodeInvalidLayout.setVisibility(View.GONE);
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        fetchQrCodeInfo();

        break;
      // A waiting code only needs any failure or expiry overlay hidden; the current image stays.
      case WAITING:
        qrCodeInvalidLayout.setVisibility(View.GONE);
        break;
      case EXPIRED:
        // The expired overlay covers the old image, and its refresh button fetches a new code.
        showQrExpired();
        break;
      case SCANNED:
        showScanned();
        break;
      case LOGIN_SUCCESS:
        // A LOGIN_SUCCESS without a result bean does nothing.
        if (resultBean != null) {
          final int appPlatform = resultBean.getAppPlatform();
          final int appId = resultBean.getAppId();
          // The scanning app's platform and app id are saved before the ticket login starts.
          AppPreferences.getInstance().saveQrAccountPlatform(mContext, appPlatform);
          AppPreferences.getInstance().saveQrAccountAppId(mContext, appId);
          // Logs in with the scanned ticket and token. On failure, any server message is toasted
          // and a fresh QR code is fetched so the user can scan again.
          LiteLoginManager.getInstance().loginByTicket(mContext, resultBean.getTicket(),
              resultBean.getToken(), true, true, new CheckTokenTask.CheckTokenListener() {
                @Override
                public void onSuccess() {
                  LoginManager.getInstance()
                      .reportLoginType(mContext, CommonParams.QR_CODE_LOGIN_TYPE);
                  LoginManager.getInstance().startAccountActivation(mContext);
                  Logger.i("QRCodeLoginFragment", "onLoginSucceed:");
                }

                @Override
                public void onFailure(StandardBaseResult<Object> response) {
                  if (!TextUtils.isEmpty(response.getMessage())) {
                    ToastUtil.show(mContext, response.getMessage());
                  }
                  fetchQrCodeInfo();
                }
              });
          // This event is sent as soon as the login call is issued, before its outcome is known.
          HashMap<String, String> params = PayParams.emptyParams();
          params.put("scanappid", Integer.toString(appId));
          EventTracker.getInstance().trackEvent(mContext, "scanLoginQRCodeSuccess",
              params);
        }
        break;
      default:
        break;
    }
  }

  private void showQrCode(Bitmap bitmap) {
    qrCodeInvalidLayout.setVisibility(View.GONE);
    qrCodeImage.setImageBitmap(bitmap);
    qrLoginPresenter.setListener(this);
  }

  private void showQrFailed() {
    // Unlike the expired overlay, a failure also replaces the image with the failure icon.
    qrCodeImage.setImageResource(getResDrawableId("lib_icon_qr_code_fail"));
    invalidTipsText.setText(getResString("lib_qr_code_fail"));
    qrCodeInvalidLayout.setVisibility(View.VISIBLE);
  }

  private void showQrExpired() {
    invalidTipsText.setText(getResString("lib_qr_code_invalid"));
    qrCodeInvalidLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Shown after a scan; showQrCodeView reverses every visibility change made here.
   */
  private void showScanned() {
    qrCodeLayout.setVisibility(View.GONE);
    gameTipsText.setVisibility(View.GONE);
    scannedLayout.setVisibility(View.VISIBLE);
    scanAgainText.setVisibility(View.VISIBLE);
  }

  private void showQrCodeView() {
    qrCodeLayout.setVisibility(View.VISIBLE);
    gameTipsText.setVisibility(View.VISIBLE);
    scannedLayout.setVisibility(View.GONE);
    scanAgainText.setVisibility(View.GONE);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops polling so the presenter does not keep calling back into a destroyed view.
    qrLoginPresenter.stop();
  }
}
