package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.stubserver.StubServer;
import com.pwrd.google.gson.Gson;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** QR login on this device: another, logged-in device scans the code shown here and confirms it. */
public class QrLoginJobsTest extends JobTestBase {

    private final List<Integer> codes = new ArrayList<>();

    /** Time passes on the main looper (the presenter asks every two seconds) until the condition holds. */
    private static void polledUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The game asks for a login in simulator mode; the player agrees to the terms and taps the QR icon. */
    private Fragment qrPage() throws Exception {
        platform.setSimulatorLogin(game, true);
        try {
            platform.loginForGame(game, codes::add, false);
            agreeTerms();
            Activity phonePage = startedActivity();
            tapIcon(phonePage, -100);
            assertTrue(phonePage.isFinishing());
        } finally {
            platform.setSimulatorLogin(game, false);
        }
        return shown(startedActivity());
    }

    /** Another device, logged in as this account, answers the code at the server. */
    private Account otherDevice(StubServer.Acc acc) {
        server.tokens.put("other-device", acc.userId);
        return new Gson().fromJson("{\"userId\":" + acc.userId + ",\"token\":\"other-device\"}", Account.class);
    }

    @Test
    public void codeConfirmedOnAnotherDeviceLogsInHere() throws Exception {
        StubServer.Acc acc = server.addAccount("13900000050", "pass-1234");
        Fragment qr = qrPage();
        assertTrue(qr instanceof QrCodeLoginFragment);
        View page = qr.getView();
        View invalid = page.findViewById(id("lib_qr_code_invalid"));
        waitFor(() -> server.shownLoginQr() != null);

        // the code's time runs out: the page says so; refresh shows a new one
        String first = server.shownLoginQr();
        server.expireQr(first);
        polledUntil(() -> invalid.getVisibility() == View.VISIBLE);
        assertEquals("The QR code has expired",
                ((TextView) page.findViewById(id("lib_qr_code_invalid_tips"))).getText().toString());
        page.findViewById(id("lib_qr_code_refresh")).performClick();
        polledUntil(() -> invalid.getVisibility() == View.GONE);
        String second = server.shownLoginQr();
        assertNotEquals(first, second);

        Account other = otherDevice(acc);
        assertEquals(0, new ApiClient(context).scanQrCode(other, second).getCode());
        polledUntil(() -> page.findViewById(id("lib_qr_code_scanned_layout")).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(id("lib_qr_code_layout")).getVisibility());

        assertEquals(0, new ApiClient(context).pcLogin(other, second).getCode());
        polledUntil(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(acc.userId, current().getUserId());
    }
}
