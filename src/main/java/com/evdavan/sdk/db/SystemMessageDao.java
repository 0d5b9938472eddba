/*
 * Wraps an ORMLite runtime-exception DAO for SystemMessage rows. It provides insert-or-update
 * saves, a per-session list with the newest first, lookup by message id, an unread check and a
 * bulk read-state update. ChatDataManager uses the lookup and the unread check to decide whether a
 * system session has something new.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.SystemMessage;
import com.pwrd.j256.ormlite.dao.RuntimeExceptionDao;
import com.pwrd.j256.ormlite.stmt.QueryBuilder;
import com.pwrd.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class SystemMessageDao {
    private RuntimeExceptionDao<SystemMessage, Long> dao;
    private ChatDBHelper helper;

    public SystemMessageDao(ChatDBHelper helper) {
        this.helper = helper;
        if (dao == null) {
            dao = this.helper.getRuntimeExceptionDao(SystemMessage.class);
        }
    }

    public void save(SystemMessage systemMessage) {
        dao.createOrUpdate(systemMessage);
    }

    public List<SystemMessage> getMessagesBySession(long sessionId) throws SQLException {
        QueryBuilder<SystemMessage, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionId", sessionId);
        queryBuilder.orderBy("createTime", false);
        return queryBuilder.query();
    }

    /**
     * Stops at the first unread row, so at most one row is fetched.
     */
    public boolean hasUnreadMessages(long sessionId) throws SQLException {
        QueryBuilder<SystemMessage, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionId", sessionId).and().eq("isRead", false);
        SystemMessage firstMessage = queryBuilder.queryForFirst();
        return firstMessage != null;
    }

    public SystemMessage getMessage(long messageId) throws SQLException {
        QueryBuilder<SystemMessage, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("messageId", messageId);
        return queryBuilder.queryForFirst();
    }

    /**
     * Sets the read state of all of the session's messages at once; the return value counts the
     * rows changed.
     */
    public int setReadState(long sessionId, boolean isRead) throws SQLException {
        UpdateBuilder<SystemMessage, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("isRead", isRead).where().eq("sessionId", sessionId);
        return updateBuilder.update();
    }
}
