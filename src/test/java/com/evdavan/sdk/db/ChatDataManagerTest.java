/*
 * Saves chat messages for one account across two sessions, then reads session 7 back. History
 * comes in pages of 20, with the newest page first and ids in ascending order inside a page.
 * Passing the oldest id of a page as the anchor returns the messages before it. A message with
 * status 1 and a negative id stays out of the history pages and is returned only by
 * getRecentSentMessages.
 */
package com.evdavan.sdk.db;

import static org.junit.Assert.assertEquals;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.pwrd.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDataManagerTest {

    private static Message message(long id, long sessionId, int sendState) {
        Message message = new Message();
        message.setMessageId(id);
        message.setSessionId(sessionId);
        // Status 0 marks history messages, and 1 marks the own message that was not sent yet.
        message.setStatus(sendState);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    @Test
    public void storesMessagesAndPagesThemNewestPageFirst() {
        ChatDataManager manager = ChatDataManager.getInstance(RuntimeEnvironment.getApplication());
        Account account = new Gson().fromJson("{\"userId\":42}", Account.class);
        Session session = new Gson().fromJson("{\"sessionId\":7}", Session.class);
        List<Message> messages = new ArrayList<Message>();
        for (long id = 1; id <= 25; id++) {
            messages.add(message(id, 7, 0));
        }
        // This message belongs to session 8 and must not appear in session 7's pages.
        messages.add(message(100, 8, 0));
        // An own message that was not sent yet: kept apart from the history pages.
        messages.add(message(-5, 7, 1));
        manager.saveMessages(account, messages);

        // Anchor 0 asks for the newest page: of session 7's 25 history messages it returns ids 6
        // to 25.
        List<Message> newest = manager.getMessages(account, session, 0);
        assertEquals(20, newest.size());
        assertEquals(6, newest.get(0).getMessageId());
        assertEquals(25, newest.get(19).getMessageId());

        // With anchor id 6, only ids 1 to 5 are older, so this page holds five messages.
        List<Message> older = manager.getMessages(account, session, newest.get(0).getMessageId());
        assertEquals(5, older.size());
        assertEquals(1, older.get(0).getMessageId());

        List<Message> unsent = manager.getRecentSentMessages(account, session);
        assertEquals(1, unsent.size());
        assertEquals(-5, unsent.get(0).getMessageId());
    }
}
