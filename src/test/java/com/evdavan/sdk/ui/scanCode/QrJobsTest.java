/*
 * Checks the SDK's QR-code flows under Robolectric against the stub server: the scanner reading a
 * generated camera image, the confirm page that logs a PC in, the game validating text it scanned
 * itself, and confirming after switching accounts. Each test logs an account in, makes codes with
 * server.addQr, and then drives the screens or platform calls. The tests treat type 0 as a PC
 * login, 1 as a charge and 2 as a code for the game. Two pieces of state reach across helpers: the
 * heard list, filled by the receiver registered in listen(), and the camera image property, set by
 * cameraSees and cleared in forgetCamera.
 */
package com.evdavan.sdk.ui.scanCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.UserAuthInfo;
import com.evdavan.sdk.ui.login.page.AccountLoginTask;
import com.evdavan.stubserver.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** QR codes: the PC login the phone confirms, codes the game scanned itself, QR login on this device. */
public class QrJobsTest extends JobTestBase {

    /**
     * Actions the PC-login receiver got; tests wait for it to turn non-empty as the sign that
     * confirming finished and was broadcast.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver pcLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    @Before
    public void listen() {
        // Registered before every test and unregistered in forgetCamera, so this instance's
        // receiver only hears broadcasts sent during its own test.
        LocalBroadcastManager.getInstance(context).registerReceiver(pcLogin,
                new IntentFilter("evdavan.intent.action.PCLOIGN_SUCCESS"));
        // Granting the camera permission up front lets the scanner read the stub camera instead of
        // stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void forgetCamera() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pcLogin);
        // Clearing the image path keeps a later test from scanning the previous test's picture.
        System.clearProperty("stub.camera.image");
    }

    /** Puts a picture of this QR text before the camera. */
    private static void cameraSees(String text) throws Exception {
        // Encodes the text as a 300×300 module matrix; the loops copy each cell to a black (set)
        // or white (unset) pixel at the same x, y.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // The picture lives in a temp file removed when the JVM exits; only its path travels,
        // through the system property.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("stub.camera.image", file.getPath());
    }

    /** The page on top of the screen's fragment stack (dialogs aside). */
    private static Fragment page(FragmentActivity screen) {
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        // Walks from the newest fragment back and skips OneButtonDialogFragment, so an open tips
        // dialog doesn't hide the page; null when the stack holds only dialogs or is empty.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!(fragments.get(i) instanceof OneButtonDialogFragment)) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** The text of the tips dialog on the screen, or null. */
    private String tips(FragmentActivity screen) {
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("tipsDialog");
        // Null while the dialog is absent or its view isn't built yet, so waitFor(tips(...) !=
        // null) polls until the dialog is fully shown.
        return dialog == null || dialog.getView() == null ? null
                : ((TextView) dialog.getView().findViewById(id("lib_common_content"))).getText().toString();
    }

    /** The scanner, opened as the game does, once the token was checked. */
    private ScanCodeActivity openScanner() throws Exception {
        platform.startScanCode(game);
        return startedActivity();
    }

    @Test
    public void scannedPcCodeLogsThePcIn() throws Exception {
        loggedIn("13900000030");
        String qr = server.addQr(0);
        cameraSees(qr);

        ScanCodeActivity scanner = openScanner();
        // The server marks the code as scanned (status 1) before the user confirms; the click
        // below moves it to 2.
        waitFor(() -> page(scanner) instanceof PcLoginConfirmFragment);
        assertEquals(1, server.qrLoginState(qr).get("status"));
        page(scanner).getView().findViewById(id("lib_login_layout")).performClick();
        waitFor(() -> !heard.isEmpty());

        assertEquals(2, server.qrLoginState(qr).get("status"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerRefusesExpiredAndForeignCodes() throws Exception {
        loggedIn("13900000030");
        cameraSees("https://user.evdavan.com/qr/qrCheck?qrValue=qr-long-gone");
        ScanCodeActivity scanner = openScanner();
        waitFor(() -> tips(scanner) != null);
        assertEquals("Refresh the QR code on the computer and scan again", tips(scanner));

        // The new image has to be in place before the dialog button is tapped, because that tap
        // starts the rescan that reads the foreign URL.
        cameraSees("https://elsewhere.example.com/some-text");
        scanner.getSupportFragmentManager().findFragmentByTag("tipsDialog").getView()
                .findViewById(id("lib_common_btn")).performClick();
        // Applies the dismissal of the old dialog now, so the wait below sees the new dialog's
        // text and not the old one.
        scanner.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> "Invalid QR code".equals(tips(scanner)));
    }

    @Test
    public void scannerOpensThePayPageForAChargeCode() throws Exception {
        loggedIn("13900000030");
        cameraSees(server.addQr(1));
        ScanCodeActivity scanner = openScanner();
        waitForStart();
        // The charge code hands off to a separate screen; its intent names PaymentFragment in the
        // fragmentClazz extra.
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentFragment.class, pay.getSerializableExtra("fragmentClazz"));
        idle();
        assertNull(tips(scanner));
    }

    @Test
    public void scannerRefusesACodeMeantForTheGame() throws Exception {
        loggedIn("13900000030");
        cameraSees(server.addQr(2));
        ScanCodeActivity scanner = openScanner();
        waitFor(() -> tips(scanner) != null);
        assertEquals("This QR code type is not supported", tips(scanner));
    }

    /** Records what the game's validate listener heard. */
    private static class Validated implements EvdavanPlatform.OnQrCodeValidateListener {
        /**
         * Filled by the callbacks; tests poll info != null or code != 0, so a code of 0 means no
         * failure yet.
         */
        UserAuthInfo info;
        int code;
        String message;

        @Override
        public void onFail(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void onValidateSuccess(UserAuthInfo info) {
            this.info = info;
        }
    }

    @Test
    public void codesTheGameScannedAreValidated() throws Exception {
        loggedIn("13900000030");
        Validated auth = new Validated();
        // A type-2 code goes back to the game as auth info; no screen opens.
        platform.validateQrCode(game, server.addQr(2), auth);
        waitFor(() -> auth.info != null);
        assertEquals(server.url() + "/web/auth", auth.info.getUserAuthUrl());

        String login = server.addQr(0);
        platform.validateQrCode(game, login, new Validated());
        // A type-0 code opens the confirm page instead, carrying the code under scan_code_qrvalue
        // in the KEY_BUNDLE extra.
        waitForStart();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PcLoginConfirmFragment.class, confirm.getSerializableExtra("fragmentClazz"));
        assertEquals(login, confirm.getBundleExtra("KEY_BUNDLE").getString("scan_code_qrvalue"));

        // a charge code: the pay page for the PC's order
        String charge = server.addQr(1);
        platform.validateQrCode(game, charge, new Validated());
        waitForStart();
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentFragment.class, pay.getSerializableExtra("fragmentClazz"));
        // The pay URL must carry the same order id as the evdavanOrderId extra; the default -1
        // applies only when that extra is absent.
        assertTrue(pay.getStringExtra("url").contains("orderId=" + pay.getLongExtra("evdavanOrderId", -1)));

        Validated expired = new Validated();
        platform.validateQrCode(game, "no-such-code", expired);
        // A value the server never issued comes back through onFail, and the test expects code
        // 20002.
        waitFor(() -> expired.code != 0);
        assertEquals(20002, expired.code);
    }

    /** The confirm screen for a PC code the game had validated, with its controller. */
    private ActivityController<ScanCodeActivity> openConfirm(String qr) throws Exception {
        // Returns the controller rather than the activity so tests can pause, stop and resume the
        // confirm screen themselves.
        platform.validateQrCode(game, qr, new Validated());
        return startedController();
    }

    @Test
    public void confirmScreenTellsOfTheExpiredCodeAfterTheUserCameBack() throws Exception {
        loggedIn("13900000030");
        ActivityController<ScanCodeActivity> confirm = openConfirm(server.addQr(0));
        // The clock runs 6 minutes while the screen is stopped and 5 more after it resumes; the
        // refresh tip is expected on the resumed screen.
        confirm.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        confirm.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(string("lib_refresh_and_rescan"), tips(confirm.get()));
    }

    @Test
    public void confirmFailingWhileTheUserIsAwayIsShownOnReturn() throws Exception {
        loggedIn("13900000030");
        String qr = server.addQr(0);
        ActivityController<ScanCodeActivity> confirm = openConfirm(qr);
        // The code is expired at the server before the tap, so the confirm request fails while
        // finishRequests runs with the screen stopped; the tip must show once it is resumed.
        server.expireQr(qr);
        page(confirm.get()).getView().findViewById(id("lib_login_layout")).performClick();
        confirm.pause().stop();
        finishRequests();
        confirm.start().resume();
        idle();
        assertEquals(string("lib_qrexpired_try_again"), tips(confirm.get()));
    }

    @Test
    public void changeAccountLogsInAgainThenConfirms() throws Exception {
        loggedIn("13900000030");
        StubServer.Acc other = server.addAccount("13900000031", "pass-5678");
        String qr = server.addQr(0);
        platform.validateQrCode(game, qr, new Validated());
        ScanCodeActivity confirm = startedActivity();
        // Change account logs the user out (current() becomes null) and closes the confirm screen.
        page(confirm).getView().findViewById(id("lib_change_account")).performClick();
        assertNull(current());
        assertTrue(confirm.isFinishing());

        new AccountLoginTask(game, other.phone, "pass-5678").execute();
        // Logging in as the other account reopens the scanner on the confirm page for the same
        // pending code, without a new validate call.
        ScanCodeActivity again = startedActivity();
        assertTrue(page(again) instanceof PcLoginConfirmFragment);
        page(again).getView().findViewById(id("lib_login_layout")).performClick();
        waitFor(() -> !heard.isEmpty());
        // The server stores the confirming account's user id as a string ticket, so it must equal
        // the second account's id.
        assertEquals(other.userId, Long.parseLong((String) server.qrLoginState(qr).get("ticket")));
    }
}
