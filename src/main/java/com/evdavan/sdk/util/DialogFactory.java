/*
 * Builds two SDK dialogs: a non-cancelable loading dialog inflated from a named layout with a stop
 * button, and a one-button confirm dialog. The loading dialog sizes its window from the current
 * orientation and screen width before DensityUtil adjusts it. The confirm dialog is returned
 * unshown, so the caller must call show().
 */
package com.evdavan.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.pay.ui.view.AlertDialog;
import com.evdavan.sdk.common.CommonParams;

public class DialogFactory {

    public static Dialog createLoadingDialog(final Context context, final String message, final View.OnClickListener stopListener) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(
                CommonParams.getLayoutRes(context, "lib_dialog_loading"),
                null);

        View stopBtn = dialogView.findViewById(CommonParams.getResId(context, "lib_stop_icon", "id"));
        stopBtn.setOnClickListener(stopListener);
        final TextView messageView = (TextView) dialogView.findViewById(CommonParams.getResId(context, "lib_message", "id"));
        // Concatenating with "" means a null message is displayed as the text "null" rather than
        // failing.
        messageView.setText("" + message);

        final Dialog dialog = new Dialog(context, CommonParams.getStyleRes(context, "LibLoadingDialog"));
        // The back key does not close this dialog, so the stop button's listener is the caller's
        // only hook to end it.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Landscape uses a fixed 380dp width. Portrait uses the smaller of the screen width minus
        // 60px and 300dp; for example, a 1080px-wide screen at density 3 gives min(1020, 900) =
        // 900px.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = DensityUtil.dpToPx(context, 380);
        } else {
            layoutParams.width = Math.min(dm.widthPixels - 60, DensityUtil.dpToPx(context, 300));
        }

        // On API 30 and later with an Activity context, the dialog window takes the activity
        // window's flags, so settings such as fullscreen carry over to the dialog.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && context instanceof Activity) {
            layoutParams.flags = ((Activity) context).getWindow().getAttributes().flags;
        }

        dialog.getWindow().setAttributes(layoutParams);
        DensityUtil.applyWindowLayout(dialog.getWindow());
        DensityUtil.applyDialogLayout(dialog);

        return dialog;
    }

    public static Dialog createConfirmDialog(Context context, String message, View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ResourceUtil.getStyleRes(context, "LibDialog"));
        builder.setAlertMessage(message);
        builder.setPositiveButton(ResourceUtil.getStringRes(context, "lib_dialog_confirm"), listener);
        AlertDialog dialog = builder.create();
        // Taps outside the dialog are ignored, so the user must use the button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
