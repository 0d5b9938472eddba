/*
 * Opens the chat database file the caller names and, when that file is first created, makes the
 * session, message, system-session and system-message tables through ORMLite. Since the name comes
 * from outside, each name gets its own file holding its own four tables.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.pwrd.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.pwrd.j256.ormlite.support.ConnectionSource;
import com.pwrd.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * One account's chat database: sessions and their messages, system sessions and system messages.
 */
public class ChatDBHelper extends OrmLiteSqliteOpenHelper {
    private static final int VERSION = 1;

    public ChatDBHelper(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists skips any of the four tables that already exists.
            TableUtils.createTableIfNotExists(connectionSource, Session.class);
            TableUtils.createTableIfNotExists(connectionSource, Message.class);
            TableUtils.createTableIfNotExists(connectionSource, SystemSession.class);
            TableUtils.createTableIfNotExists(connectionSource, SystemMessage.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is rethrown unchecked and
            // opening the database fails rather than going on without tables.
            throw new IllegalStateException("cannot create the chat tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
