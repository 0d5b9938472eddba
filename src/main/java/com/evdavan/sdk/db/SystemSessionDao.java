/*
 * Wraps an ORMLite runtime-exception DAO for SystemSession rows. It provides insert-or-update
 * saves, loading all sessions or one by id, reading the stored last message for a session type,
 * and updating the new-message flag by id. Sorting of the full list happens in ChatDataManager,
 * not here.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.pwrd.j256.ormlite.dao.RuntimeExceptionDao;
import com.pwrd.j256.ormlite.stmt.QueryBuilder;
import com.pwrd.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class SystemSessionDao {
    private RuntimeExceptionDao<SystemSession, Long> dao;
    private ChatDBHelper helper;

    public SystemSessionDao(ChatDBHelper helper) {
        this.helper = helper;
        if (dao == null) {
            dao = this.helper.getRuntimeExceptionDao(SystemSession.class);
        }
    }

    public void save(SystemSession systemSession) {
        dao.createOrUpdate(systemSession);
    }

    /**
     * Applies no filter or ordering, so the caller does the sorting.
     */
    public List<SystemSession> getAll() throws SQLException {
        QueryBuilder<SystemSession, Long> queryBuilder = dao.queryBuilder();
        return queryBuilder.query();
    }

    public SystemSession getSession(long sessionId) throws SQLException {
        QueryBuilder<SystemSession, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionId", sessionId);
        return queryBuilder.queryForFirst();
    }

    /**
     * Takes the first session with this type, so with several sessions of one type the choice
     * follows database order.
     */
    public SystemMessage getLastMessageByType(int sessionType) throws SQLException {
        QueryBuilder<SystemSession, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionType", sessionType);
        SystemSession systemSession = queryBuilder.queryForFirst();
        if (systemSession != null) {
            return systemSession.getLastMessage();
        }
        return null;
    }

    /**
     * Updates only isHasNewMessage and returns 0 when no session has the id.
     */
    public int setHasNewMessage(long sessionId, boolean hasNew) throws SQLException {
        UpdateBuilder<SystemSession, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("isHasNewMessage", hasNew).where().eq("sessionId", sessionId);
        return updateBuilder.update();
    }
}
