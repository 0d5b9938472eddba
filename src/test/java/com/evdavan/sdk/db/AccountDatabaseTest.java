/*
 * Checks AccountDatabase against the login helper's saves. At most one row is marked current, and
 * getAllAccounts lists rows by last-login time, newest first. removeAccount clears the current
 * mark but keeps the row, deleteAccount returns true only when a row was removed, and updateNick
 * changes the nick but leaves the token alone.
 */
package com.evdavan.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.bean.Account;
import com.pwrd.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {

    // As AccountManager.setCurrentAccount stores a login.
    private static Account login(AccountDatabase db, long userId, String time) {
        // Gson builds an account holding only userId and the token "t" plus the id, so user 1 gets
        // "t1".
        Account account = new Gson().fromJson("{\"userId\":" + userId + ",\"token\":\"t" + userId + "\"}", Account.class);
        account.setLastLoginTime(time);
        account.setIsCurrentLoginAccount((short) 1);
        db.saveAccount(account);
        return account;
    }

    @Test
    public void keepsOneCurrentAccountNewestFirstAndDeletesOne() {
        AccountDatabase db = AccountDatabase.getInstance(RuntimeEnvironment.getApplication());
        Account first = login(db, 1, "2024-05-01 10:00:00");
        login(db, 2, "2024-05-01 11:00:00");
        // Saving user 2 as current clears the mark on user 1.
        assertEquals(2, db.getCurrentAccount().getUserId());
        assertFalse(db.getAccount(1).isCurrentLoginAccount());

        // Switch back to the first account.
        first.setLastLoginTime("2024-05-01 12:00:00");
        // A later login time on user 1 moves it ahead of user 2 and makes it current again.
        db.saveAccount(first);
        List<Account> accounts = db.getAllAccounts();
        assertEquals(1, accounts.get(0).getUserId());
        assertEquals(2, accounts.get(1).getUserId());
        assertTrue(accounts.get(0).isCurrentLoginAccount());
        assertFalse(accounts.get(1).isCurrentLoginAccount());
        assertEquals("t1", db.getCurrentAccount().getToken());

        // Logout keeps the row in the picker but leaves no current account.
        db.removeAccount(first);
        assertNull(db.getCurrentAccount());
        // User 1 is still the newest login, so getLastAccount returns it even though nothing is
        // current.
        assertEquals(1, db.getLastAccount().getUserId());

        assertTrue(db.deleteAccount(2));
        // The row is already gone, so the second delete returns false.
        assertFalse(db.deleteAccount(2));
        db.updateNick(1, "nick");
        accounts = db.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("nick", accounts.get(0).getNick());
        // updateNick leaves the stored token unchanged.
        assertEquals("t1", accounts.get(0).getToken());
    }
}
