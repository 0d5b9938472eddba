/*
 * Keeps accounts in one SQLite table, one row per user id, through a single shared instance built
 * on the application context. saveAccount makes a current account the only current row inside one
 * transaction; updateAccount and the avatar and nick setters rewrite the JSON without touching the
 * flag; removeAccount clears the flag and keeps the row. Every read goes through query, which
 * sorts by lastLogin and then isCurrent and copies the column's flag into each decoded account.
 * Each public method that reads or writes rows is synchronized on the instance or calls one that
 * is, so a read-modify-write such as updateNick does not interleave with other calls.
 */
package com.evdavan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavan.sdk.bean.Account;
import com.pwrd.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts logged in on this device, newest login first. A row keeps the whole account as JSON;
 * its isCurrent column, not the JSON, says which account is logged in now (at most one).
 */
public class AccountDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "account";
    /**
     * lastLogin is compared as stored text, highest first; on equal values the current row comes
     * first, and the limit-1 lookups take the head of this order.
     */
    private static final String ORDER = "lastLogin DESC, isCurrent DESC";
    /**
     * Created lazily in getInstance and then shared by every caller in the process.
     */
    private static AccountDatabase instance;

    /**
     * Encodes whole accounts for the data column and decodes them in query.
     */
    private final Gson gson = new Gson();

    private AccountDatabase(Context context) {
        // Version 1; onCreate builds the table when the file is first opened.
        super(context, "evdavan_accounts.db", null, 1);
    }

    public static synchronized AccountDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared instance from holding on to whichever
            // Activity asked first.
            instance = new AccountDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // userId is the primary key, so saving the same user again replaces its row rather than
        // adding one.
        db.execSQL("CREATE TABLE " + TABLE + " (userId INTEGER PRIMARY KEY, isCurrent INTEGER NOT NULL DEFAULT 0, "
                + "lastLogin TEXT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the account or replaces its row. When it is flagged current, no other row stays current.
     */
    public synchronized void saveAccount(Account account) {
        SQLiteDatabase db = getWritableDatabase();
        // Clearing the other flags and writing this row commit together; if the write throws, the
        // clearing is rolled back too.
        db.beginTransaction();
        try {
            if (account.isCurrentLoginAccount()) {
                // Runs only for a current account; saving a non-current one leaves the other rows'
                // flags as they are.
                db.execSQL("UPDATE " + TABLE + " SET isCurrent = 0 WHERE userId != ?", new Object[]{account.getUserId()});
            }
            ContentValues values = new ContentValues();
            values.put("userId", account.getUserId());
            values.put("isCurrent", account.isCurrentLoginAccount() ? 1 : 0);
            values.put("lastLogin", account.getLastLoginTime());
            values.put("data", gson.toJson(account));
            // Replace removes the old row of this userId and writes the new one, so every column
            // comes from this account.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a stored account's fields; its current flag stays as stored.
     */
    public synchronized void updateAccount(Account account) {
        // isCurrent is left out of the values, so the stored flag survives; a userId with no row
        // changes nothing.
        ContentValues values = new ContentValues();
        values.put("lastLogin", account.getLastLoginTime());
        values.put("data", gson.toJson(account));
        getWritableDatabase().update(TABLE, values, "userId = ?", new String[]{String.valueOf(account.getUserId())});
    }

    public synchronized Account getCurrentAccount() {
        List<Account> accounts = query("isCurrent = 1", null, "1");
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * The most recently logged-in account, current or not.
     */
    public synchronized Account getLastAccount() {
        // No filter: the head of ORDER, which can be a non-current account.
        List<Account> accounts = query(null, null, "1");
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public synchronized Account getAccount(long userId) {
        List<Account> accounts = query("userId = ?", new String[]{String.valueOf(userId)}, null);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /**
     * Never null.
     */
    public synchronized List<Account> getAllAccounts() {
        return query(null, null, null);
    }

    public List<Account> getAccounts() {
        return getAllAccounts();
    }

    /**
     * True when a row was deleted.
     */
    public synchronized boolean deleteAccount(long userId) {
        return getWritableDatabase().delete(TABLE, "userId = ?", new String[]{String.valueOf(userId)}) > 0;
    }

    /**
     * Takes the account out of the session: it is no longer current but stays in the list.
     */
    public synchronized void removeAccount(Account account) {
        if (account != null) {
            // The row and its JSON stay, so the account still appears in getAllAccounts.
            getWritableDatabase().execSQL("UPDATE " + TABLE + " SET isCurrent = 0 WHERE userId = ?",
                    new Object[]{account.getUserId()});
        }
    }

    public synchronized void updateAvatar(long userId, String avatar) {
        // The read and the write happen under one lock, since synchronized methods on this
        // instance can call each other; a missing row means no change.
        Account account = getAccount(userId);
        if (account != null) {
            account.setAvatar(avatar);
            updateAccount(account);
        }
    }

    public synchronized void updateNick(long userId, String nick) {
        Account account = getAccount(userId);
        if (account != null) {
            account.setNick(nick);
            updateAccount(account);
        }
    }

    private List<Account> query(String selection, String[] args, String limit) {
        List<Account> accounts = new ArrayList<Account>();
        // Only the flag and the JSON are read, in that column order, which the indexes 0 and 1
        // below rely on.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"isCurrent", "data"}, selection, args,
                null, null, ORDER, limit);
        try {
            while (cursor.moveToNext()) {
                Account account = gson.fromJson(cursor.getString(1), Account.class);
                // The column overrides any flag inside the JSON, since saveAccount and
                // removeAccount change only the column of the rows they do not rewrite.
                account.setIsCurrentLoginAccount((short) cursor.getInt(0));
                accounts.add(account);
            }
        } finally {
            // Closed in finally so a decoding failure does not leave the cursor open.
            cursor.close();
        }
        return accounts;
    }
}
