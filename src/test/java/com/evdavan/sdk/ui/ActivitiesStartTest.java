/*
 * Logs a player in, then starts each fragment-hosting screen the way its callers do and checks
 * that a fragment with a view appears. The start helpers only record an intent with Robolectric;
 * assertShowsAFragment takes the next recorded intent, builds the activity it names, idles it and
 * looks for an added fragment. Each start is followed by its own check, so every intent is
 * consumed before the next one is recorded.
 */
package com.evdavan.sdk.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evdavan.pay.ui.OrderActivity;
import com.evdavan.pay.ui.OrderFragment;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.ui.login.ActivityFastStartAccount;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ActivityRealName;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.EmailLoginFragment;
import com.evdavan.sdk.ui.login.GameActivateFragment;
import com.evdavan.sdk.ui.scanCode.PcLoginConfirmFragment;
import com.evdavan.sdk.ui.scanCode.ScanCodeActivity;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.ui.setting.ForgotVerificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every fragment host of the manifest starts as its callers start it and shows a fragment. */
public class ActivitiesStartTest extends JobTestBase {

    private void assertShowsAFragment() throws Exception {
        // Null means the start helper recorded no activity start at all.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        // The class comes from the intent itself, so one helper checks whichever host was started;
        // asSubclass throws ClassCastException if that host is not a FragmentActivity.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(cls.asSubclass(FragmentActivity.class), intent).setup().get();
        idle();
        boolean shown = false;
        // The fragment list may hold null entries; shown becomes true once any fragment is added
        // and has a view, and |= keeps it true.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            shown |= f != null && f.isAdded() && f.getView() != null;
        }
        assertTrue(cls.getSimpleName() + " shows no fragment", shown);
    }

    @Test
    public void everyFragmentHostStartsWithItsFirstFragment() throws Exception {
        loggedIn("13900000101");

        ActivityLogin.start(game, EmailLoginFragment.class);
        assertShowsAFragment();
        ActivityStartAccount.start(game, true);
        assertShowsAFragment();
        ActivityFastStartAccount.startFastLogin(game, true, false, false, "one_fast_login");
        assertShowsAFragment();
        // Extras under the keys these screens read: the account and a code type of 16.
        Bundle code = new Bundle();
        code.putString("account", "13900000101");
        code.putInt("auth_code_type", 16);
        ActivityAuthCode.start(game, ForgotVerificationFragment.class, code, true);
        assertShowsAFragment();
        ActivityRealName.start(game, true, new AccountTemp(1, "ticket", false));
        assertShowsAFragment();
        ActivityPersonCenter.startNormalLogin(game, true);
        assertShowsAFragment();
        Bundle qr = new Bundle();
        qr.putString("scan_code_gamename", "game");
        qr.putString("scan_code_qrvalue", "qr");
        qr.putString("scan_code_pcappid", "1001");
        // Hosts without a start helper are started through their createIntent factories, given the
        // fragment class and the extras that fragment expects.
        game.startActivity(ScanCodeActivity.createIntent(game, PcLoginConfirmFragment.class, qr));
        assertShowsAFragment();
        game.startActivity(ActivityContainer.createIntent(game, GameActivateFragment.class));
        assertShowsAFragment();
        Bundle order = new Bundle();
        order.putInt("order_amount", 600);
        order.putString("app_order", "order-1");
        order.putString("product_id", "gem-1");
        game.startActivity(OrderActivity.createIntent(game, OrderFragment.class, order));
        assertShowsAFragment();
    }
}
