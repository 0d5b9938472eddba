/*
 * Runs the camera QR scanner. onInitView starts continuous decoding and creates the BeepManager,
 * while onResume, onPause and configuration changes resume or pause the scanner. Each decoded
 * result beeps, pauses the preview and, if its text contains the check URL, runs ScanCodeTask. A
 * success of the first type switches to PcLoginConfirmFragment with the game name, QR value and
 * app id. Scan errors, the third type and other URLs show a dialog whose button resumes scanning.
 * A camera error shows a permission dialog that leaves the page.
 */
package com.evdavan.sdk.ui.scanCode;

import android.os.Bundle;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.scanCode.task.ScanCodeTask;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

import java.util.List;

/**
 * 扫码界面
 */
public class ScanCodeFragment extends BaseFragment {

    @ViewMapping(str_ID = "barcode_scanner", type = "id")
    private DecoratedBarcodeView barcodeView;

    /**
     * Created in startDecoding, called from onInitView, before resumeScanner or releaseScanner use
     * it.
     */
    private BeepManager beepManager;

    @Override
    protected void onInitData() {
        //横竖屏使用相同布局
        setIsSameLayoutBetweenLandAndPort(true);
        setFragmentSize(FULL_FRAGMENT_DIALOG);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_scan_code_title"));
        mTitleLayout.setTitleMaxWidth(DensityUtil.dip2px(mContext, 240));
    }

    @Override
    protected View onInitView(View parent) {
        initStatusBar();
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_scan_code", "layout"), null);
        ViewInjector.injectViews(this, view);
        // Starts decoding and creates beepManager, which onResume then needs.
        startDecoding();
        return view;
    }

    private void initStatusBar() {
        setSupportFullScreenStatusBar();
        // A transparent status bar is set only when the activity is not full screen.
        if (!EvdavanConfig.getInstance().isFullScreen(mActivity)) StatusBarUtil.setTransparentStatusBar(mActivity);
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // The scanner is released before a configuration change, and
        // restoreDataFromLastConfiguration resumes it.
        releaseScanner();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        resumeScanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanner();
    }

    private void startScanner() {
        resumeScanner();
        barcodeView.getBarcodeView().addStateListener(stateListener);
    }

    private void resumeScanner() {
        barcodeView.resume();
        beepManager.updatePrefs();
    }

    private void stopScanner() {
        releaseScanner();
    }

    private void releaseScanner() {
        barcodeView.pause();
        // After close, the next resumeScanner calls updatePrefs again.
        beepManager.close();
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            beepManager.playBeepSoundAndVibrate();
            // Pausing stops further results until a dialog button resumes the view or the fragment
            // is switched.
            barcodeView.pause();
            final String qrValue = result.getText();
            // A substring check, so any text containing this URL goes to ScanCodeTask; all other
            // text gets the invalid-code dialog.
            if (qrValue.contains("https://user.evdavan.com/qr/qrCheck")) {
                ScanCodeTask task = new ScanCodeTask(mContext, qrValue, new ScanCodeTask.ScanCodeCallback() {
                    @Override
                    public void onScanError(int code, String msg) {
                        // 扫码错误时，直接显示信息
                        showScanFailed(msg);
                    }

                    @Override
                    public void onScanSuccess(QrCodeInfo qrCodeInfo) {
                        // When the code is neither the first nor the third type, no dialog is
                        // shown and the preview stays paused.
                        if (qrCodeInfo.isFirstType()) {
                            // 切换到pc界面确认登录页面
                            Bundle bundle = new Bundle();
                            bundle.putString("scan_code_gamename", qrCodeInfo.getGameName());
                            bundle.putString("scan_code_qrvalue", qrValue);
                            bundle.putString("scan_code_pcappid", qrCodeInfo.getPcAppId());
                            switchFragment(PcLoginConfirmFragment.class, bundle);
                        } else if (qrCodeInfo.isThirdType()) {
                            showScanFailed(getResString("lib_only_support_type_qrcode"));
                        }
                    }
                });
                task.execute();
            } else {
                showScanFailed(getResString("lib_scan_invalid_code"));
            }
            // Logs every scanned value under the tag "code", whether or not it was accepted.
            Logger.debug("code", qrValue);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * 相机出错时提示缺少权限
     **/
    private final CameraPreview.StateListener stateListener = new CameraPreview.StateListener() {
        @Override
        public void previewSized() {
        }

        @Override
        public void previewStarted() {
        }

        @Override
        public void previewStopped() {
        }

        @Override
        public void cameraError(Exception e) {
            //缺乏打开相机的权限
            OneButtonDialogFragment dialog = OneButtonDialogFragment.newInstanceWithTitle(mContext,
                    CommonParams.getString(mContext, "lib_scan_failed"), CommonParams.getString(mContext, "lib_has_no_permissions"), CommonParams.getString(mContext, "zxing_button_ok"));
            // The button calls onBackPressed, so closing the permission dialog also leaves the
            // scanner.
            dialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            dialog.setCancelable(false);
            // Added with show rather than commitAllowingStateLoss, unlike showScanFailed.
            dialog.show((getActivity()).getSupportFragmentManager(), "tipsDialog");
        }
    };

    public void startDecoding() {
        EventTracker.getInstance().onEvent(mContext, "openScanViewOnMobileClient", CommonParams.getBaseParams());
        barcodeView.decodeContinuous(barcodeCallback);

        // Created after decodeContinuous; barcodeResult uses it to beep.
        beepManager = new BeepManager(mActivity);
    }

    private void showScanFailed(String tips) {
        String title = CommonParams.getString(mContext, "lib_scan_failed");
        String btnText = CommonParams.getString(mContext, "lib_rescan");
        OneButtonDialogFragment dialog = OneButtonDialogFragment.newInstanceWithTitle(mContext,
                title, tips, btnText);
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the dialog has dismissed itself, so the preview resumes and scanning
                // continues.
                barcodeView.resume();
                EventTracker.getInstance().onEvent(mContext, "clickRescanButtonOnMobileClient", CommonParams.getBaseParams());
            }
        });
        dialog.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved.
        getActivity().getSupportFragmentManager().beginTransaction().add(dialog, "tipsDialog").commitAllowingStateLoss();
    }
}
