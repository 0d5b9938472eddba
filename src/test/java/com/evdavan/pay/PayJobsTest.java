/*
 * Robolectric tests of paying from the game. platform.payment or PayController.payWithId opens
 * OrderActivity; each test then clicks a pay way or presses back on that page. Each test checks
 * the result code the game's listener received, collected in finished. Where it matters, a test
 * also reads the order requests the server recorded, in creation order. Results arrive
 * asynchronously, so the tests wait on conditions through waitFor before reading them.
 */
package com.evdavan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.ui.OrderActivity;
import com.evdavan.sdk.JobTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayJobsTest extends JobTestBase {

    /**
     * Collects the code each payment listener receives through finished::add. JUnit makes a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<Integer> finished = new ArrayList<>();

    /**
     * Only the order number varies. Roles and servers are left unset here, so a test that wants
     * them sets them on the order or through setRoleAndServer.
     */
    private static EvdavanOrder order(String no) {
        EvdavanOrder order = new EvdavanOrder();
        order.setOrderNo(no);
        order.setPrice(600);
        order.setGoodId("gems-60");
        order.setGoodNum(1);
        order.setDescription("60 gems");
        return order;
    }

    /** The view on the page that shows this text. */
    private static TextView withText(View view, String text) {
        // Depth-first search that returns the first TextView whose text contains the given text,
        // matching on substring. It returns null when nothing matches, so a chained call such as
        // performClick then fails with NullPointerException.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Windows the SDK has added over the game (the float button). */
    private boolean floatShown() {
        // The float button counts as shown whenever floatWindows() reports any window.
        return !floatWindows().isEmpty();
    }

    /** Pays the order on its order page with Alipay; returns the code the game heard. */
    private int payOnOrderPage(EvdavanOrder order) throws Exception {
        // Cleared first so that finished.get(0) below is this payment's code and not one left from
        // an earlier payment.
        finished.clear();
        platform.payment(game, order, finished::add);
        // The cast expects the activity just started to be the order page. Any other page makes
        // the test fail here.
        View page = ((OrderActivity) startedActivity()).getWindow().getDecorView();
        // The order number finds the single TextView holding the order details. That same view
        // must also show the good id and the price.
        TextView info = withText(page, order.getOrderNo());
        assertTrue(info.getText().toString().contains("gems-60"));
        assertTrue(info.getText().toString().contains("600"));
        withText(page, "Alipay").performClick();
        // The code arrives after the click returns, so the wait ends only once the listener has
        // been called.
        waitFor(() -> !finished.isEmpty());
        return finished.get(0);
    }

    @Test
    public void orderIsPaidWithAlipayOnTheOrderPage() throws Exception {
        loggedIn("13900000020");
        // The test expects the float button to be on screen after this call, before any payment is
        // made.
        platform.updateFloatVisibility(game, false, false);
        assertTrue(floatShown());
        platform.setRoleAndServer(game, "role-7", "Hero", 12, "Server 12");

        // the billing stand-in answers unpaid: the game hears the failure, the float button stays away
        assertEquals(BasePayer.PAY_FAILURE, payOnOrderPage(order("A-1")));
        // After a failed payment the float button is no longer shown.
        assertFalse(floatShown());

        // later() separates this payment from the previous one. The refusal test shows that two
        // payments made back to back open only one page.
        later();
        // The next Alipay result is set so that this payment reports PAY_SUCCESS, as asserted
        // below.
        PayTask.setNextResult("resultStatus={9000};memo={};result={paid}");
        EvdavanOrder withRole = order("A-2");
        // The order carries its own role id, which is used instead of role-7. Its role name still
        // comes from setRoleAndServer.
        withRole.setRoleId("role-8");
        assertEquals(BasePayer.PAY_SUCCESS, payOnOrderPage(withRole));
        assertTrue(floatShown());

        // role and server from setRoleAndServer where the order has none
        List<Map<String, Object>> orders = server.orders();
        // Index 0 is order A-1 and index 1 is A-2, because the server lists requests in creation
        // order.
        Map<?, ?> first = (Map<?, ?>) orders.get(0).get("request");
        Map<?, ?> second = (Map<?, ?>) orders.get(1).get("request");
        assertEquals("A-1", first.get("appOrderNo"));
        assertEquals("role-7", first.get("roleId"));
        // The server id 12 given to setRoleAndServer as a number reaches the request as the string
        // "12".
        assertEquals("12", first.get("serverId"));
        assertEquals("role-8", second.get("roleId"));
        assertEquals("Hero", second.get("roleName"));
    }

    @Test
    public void paymentIsRefusedWithoutPlayerOrOrderAndOnASecondTap() throws Exception {
        // No player is logged in, so the payment is refused with a toast, and the listener is
        // never called.
        platform.payment(game, order("B-1"), finished::add);
        assertEquals("No user is logged in", ShadowToast.getTextOfLatestToast());

        loggedIn("13900000020");
        later();
        // A null order is refused without opening a page.
        platform.payment(game, null, finished::add);
        later();
        platform.payment(game, order("B-2"), finished::add);
        // B-3 comes right after B-2 has opened its page and is refused.
        platform.payment(game, order("B-3"), finished::add);

        // Across all five calls exactly one page starts (B-2's): the first read finds it and the
        // second finds none. No refusal reaches the listener, so finished stays empty.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void existingOrderIdOpensItsPayPage() throws Exception {
        loggedIn("13900000020");
        // Pays an existing server order by its id, 42, through the controller instead of building
        // a new order.
        PayController.getInstance(context).payWithId(game, 42, new PayInfoSource(), null,
                new BasePayer.PayResultListener() {
                    @Override
                    public void onResult(int result) {
                        finished.add(result);
                    }
                });
        OrderActivity page = startedActivity();

        String url = shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The pay page is loaded from the server's /pay/h5Pay path with the app id, the order id
        // and a user id in the query.
        assertTrue(url, url.startsWith(server.url() + "/pay/h5Pay?appId=1001&orderId=42&userId="));
        // leaving asks the server: it knows no order 42
        page.onBackPressed();
        waitFor(() -> !finished.isEmpty());
        // The server knows no order 42, so leaving the page reports PAY_FAILURE.
        assertEquals(BasePayer.PAY_FAILURE, (int) finished.get(0));
    }

    @Test
    public void qrCodePayModePaysOnTheWebPage() throws Exception {
        loggedIn("13900000020");
        // QR code pay mode is switched on. The finally block switches it off again so that a
        // failed assertion cannot leave it on.
        platform.setQRCodePayMode(game, true);
        try {
            platform.payment(game, order("C-1"), finished::add);
            OrderActivity page = startedActivity();
            // The web page loads asynchronously. The test waits for a loaded URL before reading
            // the server's order.
            waitFor(() -> shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl() != null);

            Map<String, Object> created = server.orders().get(0);
            assertEquals("C-1", ((Map<?, ?>) created.get("request")).get("appOrderNo"));
            String url = shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            // The web page is opened for the order id the server created for C-1.
            assertTrue(url, url.contains("orderId=" + created.get("orderId")));
            // The order is marked paid on the server before leaving the page, so leaving reports
            // PAY_SUCCESS.
            server.markPaid((Long) created.get("orderId"));
            page.onBackPressed();
            waitFor(() -> !finished.isEmpty());
            assertEquals(BasePayer.PAY_SUCCESS, (int) finished.get(0));
        } finally {
            platform.setQRCodePayMode(game, false);
        }
    }

    /**
     * Unlike payOnOrderPage, this does not clear finished, so codes from earlier payments in the
     * same test stay in the list.
     */
    private OrderActivity orderPage(String no) throws Exception {
        later();
        platform.payment(game, order(no), finished::add);
        return startedActivity();
    }

    /** Whether the order page lists the pay-page way before Alipay. */
    private static boolean payPageFirst(View page) {
        // Both labels must be direct children of the group that holds the Alipay label. The answer
        // compares their positions in that group.
        ViewGroup ways = (ViewGroup) withText(page, "Alipay").getParent();
        return ways.indexOfChild(withText(page, "pay page")) < ways.indexOfChild(withText(page, "Alipay"));
    }

    @Test
    public void theWayPaidLastIsOfferedFirst() throws Exception {
        loggedIn("13900000020");
        OrderActivity first = orderPage("D-1");
        View page = first.getWindow().getDecorView();
        // On a player's first order, Alipay is listed before the pay page.
        assertFalse(payPageFirst(page));
        withText(page, "pay page").performClick();
        waitFor(() -> find(page, WebView.class) != null && shadowOf(find(page, WebView.class)).getLastLoadedUrl() != null);
        // Choosing the pay page is recorded on the server's order as payType "1".
        assertEquals("1", ((Map<?, ?>) server.orders().get(0).get("request")).get("payType"));
        first.onBackPressed();
        waitFor(() -> !finished.isEmpty());
        // Leaving the pay page without paying reports PAY_CANCEL.
        assertEquals(BasePayer.PAY_CANCEL, (int) finished.get(0));

        // The pay page was used last, so the next order page lists it first.
        assertTrue(payPageFirst(orderPage("D-2").getWindow().getDecorView()));
    }
}
