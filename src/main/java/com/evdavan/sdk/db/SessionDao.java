/*
 * Wraps an ORMLite runtime-exception DAO for Session rows. It provides whole-object saves,
 * single-column updates of the new-message flag and of the JSON last message, lookup by id, pinned
 * and unpinned lists, and deletion of every session outside a given id set. ChatDataManager wraps
 * the calls that change more than one thing in its own transactions.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.Session;
import com.pwrd.j256.ormlite.dao.RuntimeExceptionDao;
import com.pwrd.j256.ormlite.stmt.DeleteBuilder;
import com.pwrd.j256.ormlite.stmt.QueryBuilder;
import com.pwrd.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class SessionDao {
    private RuntimeExceptionDao<Session, Long> dao;
    private ChatDBHelper helper;

    public SessionDao(ChatDBHelper helper) {
        this.helper = helper;
        if (dao == null) {
            dao = this.helper.getRuntimeExceptionDao(Session.class);
        }
    }

    public void save(Session session) {
        dao.createOrUpdate(session);
    }

    public List<Session> getNonTopSessions() throws SQLException {
        QueryBuilder<Session, Long> queryBuilder = dao.queryBuilder();
        // There is no ordering clause, so the order is whatever the database returns.
        queryBuilder.where().eq("isTop", false);
        List<Session> sessionList = queryBuilder.query();
        return sessionList;
    }

    public Session getSession(long sessionId) throws SQLException {
        QueryBuilder<Session, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionId", sessionId);
        return queryBuilder.queryForFirst();
    }

    public List<Session> getTopSessions() throws SQLException {
        QueryBuilder<Session, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("isTop", true);
        // Descending topTime puts the session pinned last first.
        queryBuilder.orderBy("topTime", false);
        List<Session> sessionList = queryBuilder.query();
        return sessionList;
    }

    /**
     * Updates only the isHasNewMessage column and returns the number of rows changed, which is 0
     * when no session has this id.
     */
    public int setHasNewMessage(long sessionId, boolean hasNew) throws SQLException {
        UpdateBuilder<Session, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("isHasNewMessage", hasNew).where().eq("sessionId", sessionId);
        return updateBuilder.update();
    }

    /**
     * Stores a message that the caller has already serialized to JSON; it returns 0 when no
     * session has this id.
     */
    public int updateLastMessage(long sessionId, String jsonMessage) throws SQLException {
        UpdateBuilder<Session, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("lastMessage", jsonMessage).where().eq("sessionId", sessionId);
        return updateBuilder.update();
    }

    /**
     * Deletes every session whose id is not in the list, in a single statement.
     */
    public int deleteSessionsOutside(List<Long> sessionIdList) throws SQLException {
        DeleteBuilder<Session, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().notIn("sessionId", sessionIdList);
        return deleteBuilder.delete();
    }
}
