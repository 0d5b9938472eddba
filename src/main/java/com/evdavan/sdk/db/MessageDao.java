/*
 * Wraps an ORMLite runtime-exception DAO for the Message rows of one account database. It saves by
 * insert-or-update, pages through a session's messages, lists recent messages of one send state,
 * and deletes by message id or by session membership. The history queries exclude rows with
 * sendState 1 and rows with messageType 1. getRecentSentMessages instead selects only the
 * sendState 1 rows, still excluding messageType 1.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.Message;
import com.pwrd.j256.ormlite.dao.RuntimeExceptionDao;
import com.pwrd.j256.ormlite.stmt.DeleteBuilder;
import com.pwrd.j256.ormlite.stmt.QueryBuilder;
import com.pwrd.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class MessageDao {
    private RuntimeExceptionDao<Message, Long> dao;
    private ChatDBHelper helper;

    public MessageDao(ChatDBHelper helper) {
        this.helper = helper;

        if (dao == null) {
            dao = this.helper.getRuntimeExceptionDao(Message.class);
        }
    }

    /**
     * createOrUpdate inserts when no row has the message's id and updates that row otherwise.
     */
    public void save(Message message) {
        dao.createOrUpdate(message);
    }

    public List<Message> getMessagesBefore(long sessionId, long beforeMessageId)
            throws SQLException {
        QueryBuilder<Message, Long> queryBuilder = dao.queryBuilder();
        Where<Message, Long> where = queryBuilder.where()
                .eq("sessionId", sessionId)
                .and()
                .ne("sendState", 1)
                .and()
                .ne("messageType", 1);
        // A value of 0 sets no upper bound, which gives the newest page.
        if (beforeMessageId != 0) {
            where = where.and().lt("messageId", beforeMessageId);
        }
        // Newest first with at most 20 rows; ChatDataManager.getMessages resorts them ascending.
        queryBuilder.orderBy("messageId", false).limit(20L);

        List<Message> messageList = queryBuilder.query();
        return messageList;
    }

    public boolean hasMessages(long sessionId) throws SQLException {
        QueryBuilder<Message, Long> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("sessionId", sessionId)
                .and().ne("sendState", 1)
                .and().ne("messageType", 1);

        Message firstMessage = queryBuilder.queryForFirst();
        return firstMessage != null;
    }

    public List<Message> getRecentSentMessages(long sessionId) throws SQLException {
        QueryBuilder<Message, Long> queryBuilder = dao.queryBuilder();
        // The window is the last seven days: 7*24*60*60*1000 = 604,800,000 ms, which still fits in
        // an int before it is subtracted from the long clock.
        queryBuilder.where().ne("messageType", 1).and()
                .eq("sessionId", sessionId).and().eq("sendState", 1).and()
                .gt("createTime", System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000));
        queryBuilder.orderBy("createTime", true);
        return queryBuilder.query();
    }

    public int deleteMessageById(long messageId) throws SQLException {
        DeleteBuilder<Message, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("messageId", messageId);
        return deleteBuilder.delete();
    }

    /**
     * Removes every message whose session id is not in the list; saveSessions calls it before
     * deleting those sessions.
     */
    public int deleteMessagesOutsideSessions(List<Long> sessionIdList) throws SQLException {
        DeleteBuilder<Message, Long> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().notIn("sessionId", sessionIdList);
        return deleteBuilder.delete();
    }
}
