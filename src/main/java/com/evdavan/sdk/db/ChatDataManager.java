/*
 * Keeps the per-account chat store. A single shared instance handles every call, and each method
 * that takes an Account first calls openHelper, which points the database handle and four DAOs at
 * that account's database and then delegates to them. Every public method is synchronized on the
 * instance, so the field swaps in openHelper never interleave between callers, and nested calls
 * such as those inside saveSystemSessions reenter the same lock. Session and system-session writes
 * run inside a transaction closed by endTransaction in a finally block, while message writes do
 * not. Failures are printed and swallowed, so callers get null, false, 0 or an empty list instead
 * of an exception.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.manager.AppPreferences;
import com.pwrd.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDataManager {
    /**
     * Created lazily by getInstance; all callers share its helper cache and DAO fields.
     */
    private static ChatDataManager instance;

    private Context context;
    /**
     * Helpers are keyed by database name. Weak references let an unused account's helper be
     * collected, while the current account's helper stays reachable through the DAO fields, each
     * of which holds it.
     */
    private Map<String, WeakReference<ChatDBHelper>> helperCache = new HashMap<String, WeakReference<ChatDBHelper>>();
    /**
     * Handle of the account last passed to openHelper; it is used for transaction control and
     * reassigned on every openHelper call.
     */
    private SQLiteDatabase database;
    private SessionDao sessionDao;
    private MessageDao messageDao;
    private SystemSessionDao systemSessionDao;
    private SystemMessageDao systemMessageDao;

    /**
     * Creates the instance on the first call; each call replaces the stored context with the
     * caller's application context, so the singleton does not keep an Activity alive.
     */
    public static synchronized ChatDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDataManager();
        }
        instance.setContext(context);
        return instance;
    }

    private void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    // Switches the database and DAOs to the given account's chat database.
    private synchronized void openHelper(Account account) throws Exception {
        // The derived database name doubles as the cache key, so each distinct name has at most
        // one live helper.
        String accountId = ChatDbNameUtil.getDbName(account.getUserId());
        WeakReference<ChatDBHelper> ref = helperCache.get(accountId);
        // A missing entry and a collected helper both lead to a fresh helper that replaces the
        // entry.
        if (ref == null || ref.get() == null) {
            ChatDBHelper helper = new ChatDBHelper(context, accountId);
            ref = new WeakReference<ChatDBHelper>(helper);
            helperCache.put(accountId, ref);
        }
        ChatDBHelper helper = ref.get();
        // The DAOs are rebuilt on every call even when the helper is unchanged, so they always
        // match the helper that supplied database.
        if (helper != null) {
            database = helper.getWritableDatabase();
            sessionDao = new SessionDao(helper);
            messageDao = new MessageDao(helper);
            systemSessionDao = new SystemSessionDao(helper);
            systemMessageDao = new SystemMessageDao(helper);
        }
    }

    /**
     * Inserts or updates one session, first copying the pinned flag and pin time already stored
     * for that id, so the whole-object save does not replace them with whatever the incoming
     * object carries.
     */
    public synchronized void saveSession(Account account, Session session) {
        if (account == null || session == null) {
            return;
        }

        try {
            openHelper(account);
            database.beginTransaction();

            Session oldSession = sessionDao.getSession(session.getSessionId());
            if (oldSession != null) {
                session.setTop(oldSession.isTop());
                session.setTopTime(oldSession.getTopTime());
            }

            sessionDao.save(session);

            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction();
        }
    }

    /**
     * Treats sessionList as the complete set of sessions, all in one transaction: stored pin state
     * is copied onto each incoming session, every stored message and session whose session id is
     * not in the list is deleted, and each session is then saved. Example: stored sessions 1, 2, 3
     * and a list of 2 and 4 leave sessions 2 and 4, and the messages of sessions 1 and 3 are
     * removed.
     */
    public synchronized void saveSessions(Account account, List<Session> sessionList) {
        if (account == null || sessionList == null) {
            return;
        }

        try {
            openHelper(account);
            database.beginTransaction();

            List<Long> sessionIdList = new ArrayList<Long>();
            for (Session session : sessionList) {
                Session oldSession = sessionDao.getSession(session.getSessionId());
                if (oldSession != null) {
                    session.setTop(oldSession.isTop());
                    session.setTopTime(oldSession.getTopTime());
                }
                sessionIdList.add(session.getSessionId());
            }

            // Both deletes use the same id list, so a dropped session and its messages go
            // together.
            messageDao.deleteMessagesOutsideSessions(sessionIdList);
            sessionDao.deleteSessionsOutside(sessionIdList);

            for (Session session : sessionList) {
                sessionDao.save(session);
            }
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction();
        }
    }

    /**
     * Unpinned sessions with no particular order; null when account is null or the query fails.
     */
    public synchronized List<Session> getNonTopSessions(Account account) {
        if (account != null) {
            try {
                openHelper(account);
                return sessionDao.getNonTopSessions();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Pinned sessions, most recently pinned first; null when account is null or the query fails.
     */
    public synchronized List<Session> getTopSessions(Account account) {
        if (account != null) {
            try {
                openHelper(account);
                return sessionDao.getTopSessions();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets the flag on the object, saves the whole session (creating it if absent), then updates
     * the column by id. The transaction commits only if that update touched a row; otherwise the
     * save is rolled back too and false is returned.
     */
    public synchronized boolean setSessionHasNewMessage(Account account, Session session,
                                           boolean hasNew) {
        if (account == null || session == null) {
            return false;
        }

        boolean result = false;

        try {
            openHelper(account);
            database.beginTransaction();

            session.setHasNewMessage(hasNew);
            sessionDao.save(session);

            int rows = sessionDao.setHasNewMessage(session.getSessionId(), hasNew);
            result = rows > 0;
            if (result) {
                database.setTransactionSuccessful();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
        return result;
    }

    /**
     * Saves the session, then writes the message, serialized to JSON by Gson, into its lastMessage
     * column. The transaction commits and true is returned only if that update touched a row.
     */
    public synchronized boolean updateSessionLastMessage(Account account, Session session,
                                         Message message) {
        if (account == null || session == null || message == null) {
            return false;
        }

        boolean result = false;

        try {
            openHelper(account);
            database.beginTransaction();

            sessionDao.save(session);

            Gson gson = new Gson();
            int rows = sessionDao.updateLastMessage(session.getSessionId(), gson.toJson(message));
            result = rows > 0;
            if (result) {
                database.setTransactionSuccessful();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
        return result;
    }

    /**
     * Ends an open transaction, committing only if setTransactionSuccessful ran first. The
     * inTransaction check makes it harmless when beginTransaction was never reached, for example
     * when openHelper threw.
     */
    private void endTransaction() {
        if (database != null && database.inTransaction()) {
            database.endTransaction();
        }
    }

    /**
     * Inserts or updates one message by id, outside any transaction.
     */
    public synchronized void saveMessage(Account account, Message message) {
        if (account == null || message == null) {
            return;
        }

        try {
            openHelper(account);
            messageDao.save(message);
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each message is its own statement with no surrounding transaction, so a failure partway
     * keeps the messages saved before it.
     */
    public synchronized void saveMessages(Account account, List<Message> messageList) {
        if (account == null || messageList == null) {
            return;
        }

        try {
            openHelper(account);

            for (Message message : messageList) {
                messageDao.save(message);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the session has at least one message passing the filter in MessageDao.hasMessages;
     * false on null input or error.
     */
    public synchronized boolean hasMessages(Account account, Session session) {
        if (account == null || session == null) {
            return false;
        }

        try {
            openHelper(account);
            return messageDao.hasMessages(session.getSessionId());
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Pages backwards through a session. The DAO returns up to 20 messages with ids below
     * maxMessageId (no bound when it is 0), newest first, and they are resorted ascending by id.
     * Example: with ids 5 to 40 stored and maxMessageId 30, the result is 10 through 29 in
     * ascending order.
     */
    public synchronized List<Message> getMessages(Account account, Session session, long maxMessageId) {
        if (account == null || session == null) {
            return null;
        }

        try {
            openHelper(account);
            List<Message> messageList = messageDao.getMessagesBefore(session.getSessionId(), maxMessageId);
            if (messageList != null) {
                // A raw Comparator whose compare casts to Message and delegates; comparing ids
                // with < and > avoids the overflow that subtracting two longs could cause.
                Collections.sort(messageList, new Comparator() {
                    public int compareMessages(Message msg1, Message msg2) {
                        if (msg1.getMessageId() > msg2.getMessageId()) {
                            return 1;
                        } else if (msg1.getMessageId() < msg2.getMessageId()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }

                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return compareMessages((Message) obj1, (Message) obj2);
                    }
                });
            }
            return messageList;
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Messages of the session that match the filter in MessageDao.getRecentSentMessages, oldest
     * first; null on null input or error.
     */
    public synchronized List<Message> getRecentSentMessages(Account account, Session session) {
        if (account == null || session == null) {
            return null;
        }

        try {
            openHelper(account);
            return messageDao.getRecentSentMessages(session.getSessionId());
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes by message id only, so the row is removed whichever session it belongs to.
     */
    public synchronized void deleteMessage(Account account, Message message) {
        if (account == null || message == null) {
            return;
        }

        try {
            openHelper(account);
            messageDao.deleteMessageById(message.getMessageId());
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a batch of system sessions and their messages in one transaction and decides for each
     * session whether it has something new. Sessions without messages are skipped entirely. A
     * session is marked new when it is not stored yet, when the batch holds more than one message
     * for it, or when its single message id is not stored yet or it still has unread messages;
     * otherwise its flag keeps the incoming value.
     */
    public synchronized void saveSystemSessions(Account account, List<SystemSession> sysSessionList) {
        if (account == null || sysSessionList == null) {
            return;
        }

        boolean hasNewMessage = false;

        try {
            openHelper(account);
            database.beginTransaction();

            for (SystemSession sysSession : sysSessionList) {
                List<SystemMessage> sysMessageList = sysSession.getSysMessageList();
                if (sysMessageList == null || sysMessageList.isEmpty()) {
                    continue;
                }

                // These lookups reenter synchronized methods on the same instance and call
                // openHelper again for the same account, which reassigns the fields to DAOs on the
                // same helper while the transaction stays open.
                SystemSession oldSession = getSystemSession(account, sysSession.getSessionId());
                if (oldSession != null) {
                    if (sysMessageList.size() > 1) {
                        sysSession.setHasNewMessage(true);
                    } else if (sysMessageList.size() == 1){
                        // Example: one incoming message with id 7 that is already stored makes the
                        // session new only if hasUnreadSystemMessages finds a stored unread
                        // message.
                        SystemMessage oldMessage = getSystemMessage(account, sysMessageList.get(0).getMessageId());
                        if (oldMessage == null) {
                            sysSession.setHasNewMessage(true);
                        } else {
                            if (hasUnreadSystemMessages(account, sysSession)) {
                                sysSession.setHasNewMessage(true);
                            }
                        }
                    }
                } else {
                    sysSession.setHasNewMessage(true);
                }

                if (sysSession.isHasNewMessage()) {
                    hasNewMessage = true;
                }

                // The list's first element is taken as the session's last message.
                sysSession.setLastMessage(sysMessageList.get(0));
                systemSessionDao.save(sysSession);

                for (SystemMessage sysMessage : sysMessageList) {
                    sysMessage.setSessionId(sysSession.getSessionId());
                    // Marking a new session's messages unread before saving overwrites any read
                    // state already stored for those ids; messages of other sessions keep the read
                    // value they arrive with.
                    if (sysSession.isHasNewMessage()) {
                        sysMessage.setRead(false);
                    }
                    systemMessageDao.save(sysMessage);
                }
            }

            // One app-level flag is raised when any session in the batch is new; this method never
            // clears it.
            if (hasNewMessage) {
                AppPreferences.getInstance().getMessagePreferences().setHasNewMessage(context, true);
            }

            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction();
        }
    }

    /**
     * Stored system session with this id; null when absent, when account is null or when the query
     * fails.
     */
    public synchronized SystemSession getSystemSession(Account account, long sessionId) {
        if (account != null) {
            try {
                openHelper(account);
                return systemSessionDao.getSession(sessionId);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Stored system message with this id; null when absent, when account is null or on error.
     */
    public synchronized SystemMessage getSystemMessage(Account account, long messageId) {
        if (account != null) {
            try {
                openHelper(account);
                return systemMessageDao.getMessage(messageId);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Always returns a list: the sorted stored sessions, or an empty list when account is null,
     * the DAO returns null or the query fails.
     */
    public synchronized List<SystemSession> getSystemSessions(Account account) {
        List<SystemSession> sysSessionList = new ArrayList<SystemSession>();
        if (account != null) {
            try {
                openHelper(account);

                List<SystemSession> list = systemSessionDao.getAll();
                if (list != null) {
                    // Newest last message first, sessions without a last message at the end
                    Collections.sort(list, new Comparator() {
                        public int compareSystemSessions(SystemSession sysSession1, SystemSession sysSession2) {
                            SystemMessage lastMessage1 = sysSession1.getLastMessage();
                            SystemMessage lastMessage2 = sysSession2.getLastMessage();
                            if (lastMessage1 == null && lastMessage2 == null) {
                                return 0;
                            } else if (lastMessage1 == null) {
                                return 1;
                            } else if (lastMessage2 == null) {
                                return -1;
                            } else if (lastMessage1.getCreateTime() < lastMessage2.getCreateTime()) {
                                return 1;
                            } else if (lastMessage1.getCreateTime() > lastMessage2.getCreateTime()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }

                        @Override
                        public int compare(Object obj1, Object obj2) {
                            return compareSystemSessions((SystemSession) obj1, (SystemSession) obj2);
                        }
                    });
                    return list;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sysSessionList;
    }

    /**
     * Message id of the stored last message of the first session with this type; 0 when there is
     * none, when account is null or when the query fails.
     */
    public synchronized long getLastSystemMessageId(Account account, int sessionType) {
        if (account != null) {
            try {
                openHelper(account);
                SystemMessage lastMessage = systemSessionDao.getLastMessageByType(sessionType);
                if (lastMessage != null) {
                    return lastMessage.getMessageId();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Like setSessionHasNewMessage, except that it commits even when the column update touched no
     * row, so the saved session stays and the result only reports whether rows changed.
     */
    public synchronized boolean setSystemSessionHasNewMessage(Account account, SystemSession session,
                                           boolean hasNew) {
        if (account == null || session == null) {
            return false;
        }

        boolean result = false;

        try {
            openHelper(account);
            database.beginTransaction();

            session.setHasNewMessage(hasNew);
            systemSessionDao.save(session);

            int rows = systemSessionDao.setHasNewMessage(session.getSessionId(), hasNew);
            result = rows > 0;
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            endTransaction();
        }
        return result;
    }

    /**
     * Sets the read flag on every stored message of the session with one update; true when at
     * least one row changed.
     */
    public synchronized boolean setSystemMessagesRead(Account account, SystemSession session, boolean isRead) {
        if (account != null && session != null) {
            try {
                openHelper(account);
                int rows = systemMessageDao.setReadState(session.getSessionId(), isRead);
                return rows > 0;
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stored messages of the session, newest first; null on null input or error.
     */
    public synchronized List<SystemMessage> getSystemMessages(Account account, SystemSession session) {
        if (account != null && session != null) {
            try {
                openHelper(account);
                return systemMessageDao.getMessagesBySession(session.getSessionId());
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when at least one stored message of the session is unread; false on null input or
     * error, so a failure reads as nothing unread.
     */
    public synchronized boolean hasUnreadSystemMessages(Account account, SystemSession session) {
        if (account != null && session != null) {
            try {
                openHelper(account);
                return systemMessageDao.hasUnreadMessages(session.getSessionId());
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
}
