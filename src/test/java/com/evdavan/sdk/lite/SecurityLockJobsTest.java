/*
 * Exercises the lite security-lock and self-freeze calls for a logged-in player against the stub
 * server. Each call receives a Heard callback; the test waits for its done flag and then compares
 * the callback's code and data with server.lockState for the player and GAME.
 * lockIsSetUpAndUnlocked is one sequence whose steps depend on earlier ones: the authorization
 * code, switch and subtype, then reset, modify and close, then the one-key code, then the
 * time-based dynamic code. The other tests check that self-freeze logs out before its callback,
 * and that lock calls made without a player never call back.
 */
package com.evdavan.sdk.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.OneKeyCodeInfo;
import com.evdavan.sdk.bean.SecurityAuthCodeInfo;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.bean.UnlockInfo;
import com.evdavan.stubserver.StubServer;

import org.junit.Test;

import java.util.Map;

/** The lite API's security lock and self-freeze, for a logged-in player. */
public class SecurityLockJobsTest extends JobTestBase {

    /**
     * Passed as the game argument of the lock calls and used with the userId as the key of
     * server.lockState.
     */
    private static final long GAME = 7;

    /**
     * Blocks until the callback is done and returns the same object, so a Heard created inline can
     * be waited on and read in one expression.
     */
    private <T> Heard<T> heard(Heard<T> h) throws Exception {
        waitFor(() -> h.done);
        return h;
    }

    @Test
    public void lockIsSetUpAndUnlocked() throws Exception {
        StubServer.Acc acc = loggedIn("13900000040");
        Heard<SecurityLockInfo> info = new Heard<>();
        platform.queryLocksInfo(context, GAME, info);
        heard(info);
        Map<String, Object> lock = server.lockState(acc.userId, GAME);
        assertEquals(lock.get("authorizationCode"), info.data.getAuthorizationCode());

        // Each anonymous Heard subclass issues its call from its instance initializer with itself
        // as callback, so the callback exists before the request starts.
        heard(new Heard<Void>() {{ platform.updateUserLockSwitch(context, 1, this); }});
        heard(new Heard<Void>() {{ platform.updateUserSubLockType(context, 1, 2, this); }});
        lock = server.lockState(acc.userId, GAME);
        assertEquals(1, lock.get("lockSwitch"));
        assertEquals(2, lock.get("subType"));

        Heard<SecurityAuthCodeInfo> reset = heard(new Heard<SecurityAuthCodeInfo>() {{ platform.resetAuthorizationCode(context, this); }});
        // A reset must yield a new code, and the one returned must be the one the server now
        // stores.
        assertNotEquals(info.data.getAuthorizationCode(), reset.data.getAuthorizationCode());
        assertEquals(server.lockState(acc.userId, GAME).get("authorizationCode"), reset.data.getAuthorizationCode());
        heard(new Heard<SecurityAuthCodeInfo>() {{ platform.modifyAuthorizationCodeWithLockType(context, 1, 3, this); }});
        assertEquals(3, server.lockState(acc.userId, GAME).get("subType"));
        Heard<SecurityAuthCodeInfo> closed = heard(new Heard<SecurityAuthCodeInfo>() {{ platform.closeAuthorizationCode(context, this); }});
        assertEquals(0, server.lockState(acc.userId, GAME).get("lockSwitch"));
        // The modify call changed only the subtype; closing returns the code the reset produced,
        // and turns the switch back to 0.
        assertEquals(reset.data.getAuthorizationCode(), closed.data.getAuthorizationCode());

        // one-key unlock: asked for, seen decrypted, used once; a second request is refused
        heard(new Heard<Void>() {{ platform.initLockOneKeyCode(context, this); }});
        Heard<OneKeyCodeInfo> oneKey = heard(new Heard<OneKeyCodeInfo>() {{ platform.queryCodeUnlockRequest(context, GAME, this); }});
        assertEquals(server.lockState(acc.userId, GAME).get("oneKeyCode"), oneKey.data.getOneKeyUnlockCode());
        Heard<UnlockInfo> unlocked = heard(new Heard<UnlockInfo>() {{
            platform.unlockWithMethod(context, GAME, oneKey.data.getOneKeyUnlockCode(), 2, "device-1", this); }});
        assertEquals(0, unlocked.code);
        // After one successful unlock (method 2) the server drops the one-key code, so it cannot
        // be used twice.
        assertNull(server.lockState(acc.userId, GAME).get("oneKeyCode"));
        heard(new Heard<Void>() {{ platform.initLockOneKeyCode(context, this); }});
        // A fresh one-key code is refused for the same device, which also clears it on the server.
        heard(new Heard<Void>() {{ platform.refuseUnlockOneKey(context, GAME, "device-1", this); }});
        assertNull(server.lockState(acc.userId, GAME).get("oneKeyCode"));

        // the dynamic code made here from the server's OTP key unlocks there
        Heard<StandardTimeInfo> time = heard(new Heard<StandardTimeInfo>() {{ platform.fetchStandardTimestamp(context, GAME, this); }});
        assertEquals(0, time.code);
        Heard<String> dynamic = heard(new Heard<String>() {{
            // The code is made on this side from the current clock in seconds and must be six
            // digits; the assertion message shows the value on failure.
            platform.fetchUnlockDynamicCode(context, GAME, System.currentTimeMillis() / 1000, this); }});
        assertTrue(dynamic.data, dynamic.data.matches("\\d{6}"));
        Heard<UnlockInfo> byDynamic = heard(new Heard<UnlockInfo>() {{
            platform.unlockWithMethod(context, GAME, dynamic.data, 1, "device-1", this); }});
        assertEquals(0, byDynamic.code);
        // Adds one modulo 1000000 and pads to six digits, so the result always differs from the
        // real code: 999999 becomes 000000, 012345 becomes 012346.
        String wrongCode = String.format("%06d", (Integer.parseInt(dynamic.data) + 1) % 1000000);
        Heard<UnlockInfo> wrong = heard(new Heard<UnlockInfo>() {{
            platform.unlockWithMethod(context, GAME, wrongCode, 1, "device-1", this); }});
        assertEquals(1, wrong.code);
    }

    @Test
    public void selfFreezeFreezesAtTheServerAndLogsOut() throws Exception {
        StubServer.Acc acc = loggedIn("13900000040");
        Heard<Void> check = heard(new Heard<Void>() {{ platform.selfFreezeCheck(context, this); }});
        assertEquals(0, check.code);

        // An array so the anonymous class can write it; it starts true so assertFalse passes only
        // if onSuccess really recorded a logged-out state.
        boolean[] loggedInAtCallback = {true};
        Heard<String> frozen = new Heard<String>() {
            @Override
            public void onSuccess(String data) {
                // Read before super.onSuccess marks the callback done, so it captures whether the
                // account was already gone when the game heard the result.
                loggedInAtCallback[0] = current() != null;
                super.onSuccess(data);
            }
        };
        platform.selfFreezeDo(context, "lost my phone", 7, frozen);
        heard(frozen);

        assertEquals("account frozen for 7 days", frozen.data);
        assertFalse(loggedInAtCallback[0]);
        assertTrue(acc.frozen);
    }

    @Test
    public void lockCallsNeedALoggedInPlayer() throws Exception {
        Heard<SecurityLockInfo> info = new Heard<>();
        platform.queryLocksInfo(context, GAME, info);
        Heard<String> dynamic = new Heard<>();
        platform.fetchUnlockDynamicCode(context, GAME, System.currentTimeMillis() / 1000, dynamic);
        // No callback is expected, so a fixed pause and an idle stand in for waiting; both flags
        // must still be false afterwards.
        Thread.sleep(200);
        idle();
        assertFalse(info.done);
        assertFalse(dynamic.done);
    }
}
