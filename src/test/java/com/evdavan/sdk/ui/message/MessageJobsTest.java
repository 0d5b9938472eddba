package com.evdavan.sdk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.sdk.util.ClickUtils;
import com.evdavan.stubserver.StubServer;
import com.pwrd.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The message pages: sessions, chat, system messages. */
public class MessageJobsTest extends JobTestBase {

    private StubServer.Acc player;
    private StubServer.Acc friend;
    private Account account;

    /**
     * What a process keeps (the open chat databases, the loaded app config, the last tap's time on
     * a clock that starts anew each test) starts afresh, as in a new process.
     */
    @Before
    public void freshProcessState() throws Exception {
        set(ChatDataManager.class, null, "instance", null);
        set(ConfigCache.class, ConfigCache.getInstance(), "appConfigLoaded", false);
        set(ClickUtils.class, null, "lastClickTime", -1000L);
    }

    private static void set(Class<?> cls, Object owner, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @Before
    public void players() throws Exception {
        player = server.addAccount("13900000031", "pass-1234");
        friend = server.addAccount("13900000032", "pass-1234");
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, player.userName, "pass-1234").getCode());
        account = CorePlatform.getInstance().getCurrentAccount(context);
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The forum is on (the server's app config): the person centre offers the messages. */
    private FragmentActivity openMessages() throws Exception {
        boolean[] done = {false};
        ConfigCache.getInstance().loadAppConfig(context, new ConfigCache.LoadCallback<ServerConfig>() {
            @Override
            public void onSuccess(ServerConfig result) {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                done[0] = true;
            }
        }, false);
        waitFor(() -> done[0]);
        platform.startAccountHome(game);
        FragmentActivity centre = startedActivity();
        centre.findViewById(id("lib_home_message")).performClick();
        idle();
        return centre;
    }

    private static Fragment current(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** The rows of a list (its header and footer left out). */
    private static List<View> rows(ListView list) {
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private String text(View row, String id) {
        return ((TextView) row.findViewById(id(id))).getText().toString();
    }

    private boolean bold(View row) {
        return ((TextView) row.findViewById(id("lib_message_author"))).getPaint().isFakeBoldText();
    }

    /** A pull down the list, as the player's finger does it. */
    private static void pull(View list) {
        long down = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            MotionEvent event = MotionEvent.obtain(down, down + 20, step[0], 50, step[1], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SessionListAdapter sessions(ListView list) {
        return (SessionListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the row with this title. */
    private void open(ListView list, String title) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i), "lib_message_author").equals(title)) {
                list.performItemClick(rows.get(i), i + list.getHeaderViewsCount(), i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void sessionListMergesLocalServerAndSystemSessions() throws Exception {
        StubServer.Acc third = server.addAccount("13900000033", "pass-1234");
        long older = server.sendPm(player.userId, third.userId, "long ago");
        server.sendPm(friend.userId, player.userId, "hello there");
        // the player pinned the older conversation on this device
        Session pinned = new Gson().fromJson("{\"sessionId\":" + older + "}", Session.class);
        pinned.setTop(true);
        ChatDataManager.getInstance(context).saveSession(account, pinned);
        server.addSystemMessage(player.userId, 1, "Notices", "Maintenance tonight");

        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        waitFor(() -> rows(list).size() == 2);
        // the pinned one first, then the server's new one, flagged
        assertEquals(third.nick, text(rows(list).get(0), "lib_message_author"));
        assertEquals("hello there", text(rows(list).get(1), "lib_message_content"));
        assertFalse(sessions(list).getSession(0).isHasNewMessage());
        assertTrue(sessions(list).getSession(1).isHasNewMessage());

        // a pull brings the system sessions
        pull(list);
        waitFor(() -> rows(list).size() == 3);
        assertTrue(sessions(list).getSession(1).isSystemSession());
        assertEquals("Notices", text(rows(list).get(1), "lib_message_author"));

        open(list, friend.nick);
        ChatMessageFragment chat = (ChatMessageFragment) current(centre);
        ListView messages = chat.getView().findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);
        assertEquals("hello there", text(rows(messages).get(0), "lib_message_content"));
    }

    @Test
    public void chatSendsTextUpTo1000CharactersAndStoresIt() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        // the friend's profile: "send message"
        game.startActivity(ActivityContainer.createChatIntent(game, String.valueOf(friend.userId), friend.nick));
        FragmentActivity chatPage = startedActivity();
        ListView messages = chatPage.findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);
        EditText reply = chatPage.findViewById(id("lib_reply_edit"));
        View send = chatPage.findViewById(id("lib_message_send"));

        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        reply.setText(new String(tooLong));
        send.performClick();
        assertEquals(context.getString(context.getResources().getIdentifier("MessageDetailFragment_length_limit",
                "string", context.getPackageName())), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.conversation(conversation).size());

        reply.setText(new String(tooLong, 0, 1000));
        send.performClick();
        waitFor(() -> server.conversation(conversation).size() == 2);
        waitFor(() -> rows(messages).size() == 2);
        assertEquals(new String(tooLong, 0, 1000), text(rows(messages).get(1), "lib_message_content"));
        Session session = new Gson().fromJson("{\"sessionId\":" + conversation + "}", Session.class);
        waitFor(() -> ChatDataManager.getInstance(context).getMessages(account, session, 0).size() == 2);
        List<Message> stored = ChatDataManager.getInstance(context).getMessages(account, session, 0);
        assertEquals(0, stored.get(1).getStatus());
    }

    @Test
    public void systemSessionListsItsMessagesAndMarksThemRead() throws Exception {
        server.addSystemMessage(player.userId, 2, "Rewards", "Your gift arrived");
        Thread.sleep(5);
        server.addSystemMessage(player.userId, 2, "Rewards", "Another gift");
        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        pull(list);
        waitFor(() -> rows(list).size() == 1);
        SystemSession session = (SystemSession) sessions(list).getSession(0);
        assertTrue(session.isHasNewMessage());
        assertTrue(ChatDataManager.getInstance(context).hasUnreadSystemMessages(account, session));

        open(list, "Rewards");
        SystemMessageFragment page = (SystemMessageFragment) current(centre);
        ListView messages = listIn(page.getView());
        // newest first
        assertEquals(2, messages.getAdapter().getCount());
        TextView first = (TextView) ((ViewGroup) messages.getAdapter().getView(0, null, messages)).getChildAt(0);
        assertEquals("Another gift", first.getText().toString());
        assertFalse(ChatDataManager.getInstance(context).hasUnreadSystemMessages(account, session));

        // back at the list, the session is no longer flagged
        centre.onBackPressed();
        idle();
        assertFalse(sessions(list).getSession(0).isHasNewMessage());
    }
}
