/*
 * Turns JavaScript alert() and confirm() calls from a WebView into the SDK's own styled
 * AlertDialog instead of the system dialog. Each callback builds listeners that close the pending
 * JsResult and hands them to a protected show method. It then returns true so the WebView waits
 * for that result. The show methods build a dialog with the "LibDialog" style, using button labels
 * looked up by name through ResourceUtil and the context passed at construction.
 */
package com.evdavan.sdk.ui.view.webkit;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.util.ResourceUtil;

public class HybridWebChromeClient extends WebChromeClient {

    /**
     * Used both for resource lookups and as the dialog's owner, so it must be a context that can
     * show a dialog window, such as an Activity.
     */
    private final Context mContext;

    public HybridWebChromeClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        showAlertDialog(message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.confirm();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

        // The confirm button maps to result.confirm(), which makes the page's confirm() return
        // true. Both the cancel button and a dismissal map to result.cancel(), which makes it
        // return false.
        showConfirmDialog(
                message,
                ResourceUtil.getStringRes(mContext, "lib_dialog_confirm"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                    }
                },
                ResourceUtil.getStringRes(mContext, "lib_dialog_cancel"),

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        result.cancel();
                    }
                });

        return true;
    }

    /**
     * Subclasses may override this to show a different dialog, as long as exactly one of the given
     * listeners ends up called.
     */
    protected void showAlertDialog(String message, View.OnClickListener confirmClickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ResourceUtil.getStyleRes(mContext, "LibDialog"));
        builder.setAlertMessage(message);
        builder.setTypeValue(AlertDialog.TypeValue.ALERT);
        builder.setPositiveButton(ResourceUtil.getStringRes(mContext, "lib_dialog_confirm"), confirmClickListener);
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Unlike showAlertDialog, this sets no type value and adds a negative button, so the page gets
     * a two-way choice.
     */
    protected void showConfirmDialog(CharSequence message, String posBtnText,
                                     View.OnClickListener posListener,
                                     String negBtnText,
                                     View.OnClickListener negListener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ResourceUtil.getStyleRes(mContext, "LibDialog"));
        builder.setAlertMessage(message);
        builder.setPositiveButton(posBtnText, posListener);
        builder.setNegativeButton(negBtnText, negListener);
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }
}
