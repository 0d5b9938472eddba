/*
 * Shows a custom toast greeting the signed-in account with its platform icon and nickname,
 * optionally 1.5 seconds later. The call captures the application context and the current
 * orientation. It then posts a runnable to a shared handler, which inflates the layout, fills it
 * through AccountIconResolver and positions it at the top of the screen.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavan.sdk.bean.Account;

public class WelcomeToast {

    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses the
     * class.
     */
    private static final Handler handler = new Handler();

    public static void showWelcomeToast(final Context context, final Account account, boolean delay) {

        final int duration = delay ? 1500 : 0;

        try {

            final Context appContext = context.getApplicationContext();
            // Read at call time, so the position follows the orientation when the toast is
            // scheduled, not when it is shown.
            final int orientation = context.getResources().getConfiguration().orientation;

            // Holds only the application context, so the delayed task keeps no reference to the
            // calling activity.
            final Runnable task = new Runnable() {

                @Override
                public void run() {
                    Toast toast = new Toast(appContext);
                    ToastCompat.apply(toast);
                    toast.setDuration(Toast.LENGTH_LONG);

                    LayoutInflater inflater = LayoutInflater.from(appContext);
                    View view = inflater.inflate(
                            ResourceUtil.getLayoutRes(appContext, "lib_welcome_toast"), null);
                    ImageView iconView = (ImageView) view.findViewById(ResourceUtil.getIdRes(appContext, "lib_evdavan_icon"));
                    iconView.setImageResource(AccountIconResolver.getAccountIconRes(appContext, account));

                    TextView welcomeView = (TextView) view.findViewById(ResourceUtil.getIdRes(appContext, "lib_welcome"));
                    // With a null account, the nickname text is left as it is in the layout.
                    if (account != null) {
                        welcomeView.setText(account.getNick());
                    }
                    toast.setView(view);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Portrait places the toast 20dp below the top edge, while landscape puts
                        // it right at the edge.
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, DensityUtil.dpToPx(appContext, 20));
                    } else {
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                    toast.show();
                }
            };

            handler.postDelayed(task,duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
