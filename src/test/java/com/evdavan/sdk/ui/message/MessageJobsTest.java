/*
 * Exercises the message screens against the stub server, with a player logged in and a friend
 * account created before each test. Screens are reached either through the person centre
 * (openMessages, after the app config has loaded so the messages entry exists) or straight from a
 * chat intent (chatWithFriend); each screen opened is recorded and destroyed after the test so its
 * polling threads stop. Rows are built from each list's wrapped adapter, leaving out header and
 * footer, and assertions compare what the rows show with the server's conversation record and with
 * the local ChatDataManager store. Touch events sent to a list stand in for the player's pull,
 * which triggers a refresh or loads older messages.
 */
package com.evdavan.sdk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.net.ApiUrls;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.forum.BigBitmapFragment;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;
import com.evdavan.stubserver.StubServer;
import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The message pages: sessions, chat, system messages. */
public class MessageJobsTest extends JobTestBase {

    /**
     * The account logged in on this device; the conversations and system messages are addressed to
     * it.
     */
    private StubServer.Acc player;
    /**
     * The other party in every chat; its nick is the title of its session row.
     */
    private StubServer.Acc friend;
    /**
     * The SDK's current account, read once after login; the local store is keyed by it, so every
     * ChatDataManager call passes it.
     */
    private Account account;
    /**
     * Every activity a helper starts, in order, so closeScreens can destroy each one.
     */
    private final List<Activity> opened = new ArrayList<>();

    /** The chat screens poll on threads of their own until destroyed: they don't outlive the test. */
    @After
    public void closeScreens() {
        for (Activity activity : opened) {
            // onDestroy is what stops the screen's polling; without it the threads keep running
            // into the next test.
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    @Before
    public void players() throws Exception {
        // current() is read only after this, so account is the player's.
        player = loggedIn("13900000031");
        friend = server.addAccount("13900000032", "pass-1234");
        account = current();
    }

    /** The forum is on (the server's app config): the person centre offers the messages. */
    private FragmentActivity openMessages() throws Exception {
        // A one-element array so the anonymous callback can set it; both outcomes end the wait, so
        // a failed config load makes the test fail on missing views instead of timing out here.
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
        // The person centre is opened first, then its messages entry tapped; the idle lets the
        // message page's fragment attach before the caller looks for its views.
        platform.startAccountHome(game);
        FragmentActivity centre = startedActivity();
        opened.add(centre);
        centre.findViewById(id("lib_home_message")).performClick();
        idle();
        return centre;
    }

    /** The rows of a list (its header and footer left out). */
    private static List<View> rows(ListView list) {
        // The cast needs the list to have a header or footer, which makes the adapter a
        // HeaderViewListAdapter; getView with a null convertView builds a new row each call, so
        // the rows show current data but are not the views on screen.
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
        // Every event shares one down time; the finger goes down at y 10, moves through 100 and
        // 200 to 700 and lifts there, a 690-pixel drag downward at x 50.
        long down = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            MotionEvent event = MotionEvent.obtain(down, down + 20, step[0], 50, step[1], 0);
            list.dispatchTouchEvent(event);
            // Each event goes back to the pool once dispatched.
            event.recycle();
        }
    }

    private static SessionListAdapter sessions(ListView list) {
        return (SessionListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Taps the row with this title. */
    private void open(ListView list, String title) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (text(rows.get(i), "lib_message_author").equals(title)) {
                // The position passed counts the header views, as a real tap would, while the id
                // is the row's index in the wrapped adapter.
                list.performItemClick(rows.get(i), i + list.getHeaderViewsCount(), i);
                idle();
                return;
            }
        }
        // Fails the test when no row has that title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void sessionListMergesLocalServerAndSystemSessions() throws Exception {
        StubServer.Acc third = server.addAccount("13900000033", "pass-1234");
        // sendPm returns the conversation id, used below as the session id.
        long older = server.sendPm(player.userId, third.userId, "long ago");
        server.sendPm(friend.userId, player.userId, "hello there");
        // the player pinned the older conversation on this device
        Session pinned = new Gson().fromJson("{\"sessionId\":" + older + "}", Session.class);
        // A local session pinned on this device, keyed by the older conversation's id.
        pinned.setTop(true);
        ChatDataManager.getInstance(context).saveSession(account, pinned);
        // A system message that, as asserted below, only appears in the list after a pull.
        server.addSystemMessage(player.userId, 1, "Notices", "Maintenance tonight");

        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        // Two rows before the pull: the pinned local session and the server's new conversation,
        // with no system session yet.
        waitFor(() -> rows(list).size() == 2);
        // the pinned one first, then the server's new one, flagged
        assertEquals(third.nick, text(rows(list).get(0), "lib_message_author"));
        assertEquals("hello there", text(rows(list).get(1), "lib_message_content"));
        // The pinned session has nothing new; the friend's fresh message flags its session.
        assertFalse(sessions(list).getSession(0).isHasNewMessage());
        assertTrue(sessions(list).getSession(1).isHasNewMessage());

        // a pull brings the system sessions
        pull(list);
        // The pull adds the system session as a third row, placed second.
        waitFor(() -> rows(list).size() == 3);
        assertTrue(sessions(list).getSession(1).isSystemSession());
        assertEquals("Notices", text(rows(list).get(1), "lib_message_author"));

        open(list, friend.nick);
        // Tapping a private conversation shows ChatMessageFragment in the same activity.
        ChatMessageFragment chat = (ChatMessageFragment) shown(centre);
        ListView messages = chat.getView().findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);
        assertEquals("hello there", text(rows(messages).get(0), "lib_message_content"));
    }

    @Test
    public void chatSendsTextUpTo1000CharactersAndStoresIt() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity chatPage = chatWithFriend();
        ListView messages = chatPage.findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);
        EditText reply = chatPage.findViewById(id("lib_reply_edit"));
        View send = chatPage.findViewById(id("lib_message_send"));

        // 1001 characters, one over the limit: the send is refused with a toast and the server
        // still holds only the first message.
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        reply.setText(new String(tooLong));
        send.performClick();
        assertEquals(string("MessageDetailFragment_length_limit"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.conversation(conversation).size());

        // Exactly 1000 characters is accepted.
        reply.setText(new String(tooLong, 0, 1000));
        send.performClick();
        waitFor(() -> server.conversation(conversation).size() == 2);
        waitFor(() -> rows(messages).size() == 2);
        assertEquals(new String(tooLong, 0, 1000), text(rows(messages).get(1), "lib_message_content"));
        Session session = new Gson().fromJson("{\"sessionId\":" + conversation + "}", Session.class);
        // The send is stored locally as well; the wait covers the write finishing after the server
        // has answered.
        waitFor(() -> ChatDataManager.getInstance(context).getMessages(account, session, 0).size() == 2);
        List<Message> stored = ChatDataManager.getInstance(context).getMessages(account, session, 0);
        // Status 0 marks a message the server accepted; in the failure test below an unreachable
        // server leaves status 1.
        assertEquals(0, stored.get(1).getStatus());
    }

    /** The texts in the chat, top to bottom. */
    private List<String> texts(ListView messages) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(messages)) {
            texts.add(text(row, "lib_message_content"));
        }
        return texts;
    }

    @Test
    public void sentAndPolledMessagesStayInOrder() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity chatPage = chatWithFriend();
        ListView messages = chatPage.findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);
        send(chatPage, "one");
        // Each send is awaited until status 0 before the next, so both are accepted in the order
        // sent.
        waitFor(() -> rows(messages).size() == 2 && message(messages, 1).getStatus() == 0);
        send(chatPage, "two");
        waitFor(() -> rows(messages).size() == 3 && message(messages, 2).getStatus() == 0);

        // the friend's reply comes with the next poll
        server.sendPm(friend.userId, player.userId, "reply");
        // The reply comes only through polling; the full list then shows it after the two sends,
        // matching the server's four messages.
        waitFor(() -> texts(messages).contains("reply"));
        assertEquals(Arrays.asList("hello there", "one", "two", "reply"), texts(messages));
        assertEquals(4, server.conversation(conversation).size());
    }

    @Test
    public void systemSessionListsItsMessagesAndMarksThemRead() throws Exception {
        server.addSystemMessage(player.userId, 2, "Rewards", "Your gift arrived");
        // Keeps the two additions apart in time, so "Another gift" is the newer one the page lists
        // first.
        Thread.sleep(5);
        server.addSystemMessage(player.userId, 2, "Rewards", "Another gift");
        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        pull(list);
        waitFor(() -> rows(list).size() == 1);
        SystemSession session = (SystemSession) sessions(list).getSession(0);
        assertTrue(session.isHasNewMessage());
        // The local store reports unread messages for the session before the player opens it.
        assertTrue(ChatDataManager.getInstance(context).hasUnreadSystemMessages(account, session));

        open(list, "Rewards");
        SystemMessageFragment page = (SystemMessageFragment) shown(centre);
        ListView messages = find(page.getView(), ListView.class);
        // newest first
        assertEquals(2, messages.getAdapter().getCount());
        // The text is the first child of the row.
        TextView first = (TextView) ((ViewGroup) messages.getAdapter().getView(0, null, messages)).getChildAt(0);
        assertEquals("Another gift", first.getText().toString());
        // Opening the session clears its unread state in the local store.
        assertFalse(ChatDataManager.getInstance(context).hasUnreadSystemMessages(account, session));

        // back at the list, the session is no longer flagged
        centre.onBackPressed();
        // The back press returns to the session list; idle lets it redraw from the updated state.
        idle();
        assertFalse(sessions(list).getSession(0).isHasNewMessage());
    }

    private static Message message(ListView list, int row) {
        // The wrapped adapter's item is the Message behind the row, whose status and id tests
        // check.
        return (Message) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(row);
    }

    /** Opens the chat with the friend from the friend's profile ("send message"). */
    private FragmentActivity chatWithFriend() throws Exception {
        // A direct chat intent, as a profile's "send message" starts it, without passing through
        // the session list.
        game.startActivity(ActivityContainer.createChatIntent(game, String.valueOf(friend.userId), friend.nick));
        FragmentActivity chatPage = startedActivity();
        opened.add(chatPage);
        return chatPage;
    }

    private void send(FragmentActivity chatPage, String text) {
        ((EditText) chatPage.findViewById(id("lib_reply_edit"))).setText(text);
        // Sends without waiting; callers wait on row count and status themselves.
        chatPage.findViewById(id("lib_message_send")).performClick();
    }

    @Test
    public void pickedPictureIsUploadedAndShownInTheChat() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        waitFor(() -> rows(list).size() == 1);
        open(list, friend.nick);
        ListView messages = shown(centre).getView().findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);

        // the album answers with the picked picture, which the player confirms on the big view
        File picture = new File(context.getCacheDir(), "picked.png");
        // An 8×8 PNG written to the cache directory stands as the picked picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The album's answer is delivered straight to the activity, which then shows the
        // big-picture page.
        shadowOf(centre).callOnActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        BigBitmapFragment big = (BigBitmapFragment) shown(centre);
        // Confirming on the big-picture page starts the upload and the send.
        big.getView().findViewById(id("ensure")).performClick();

        waitFor(() -> server.conversation(conversation).size() == 2);
        Map<String, Object> sent = server.conversation(conversation).get(1);
        // Message type 2 is a picture; its content is a path on the stub server, fetched and
        // decoded to prove the upload landed.
        assertEquals(2, sent.get("messageType"));
        assertNotNull(ImageIO.read(new URL(server.url() + sent.get("content"))));
        assertTrue(shown(centre) instanceof ChatMessageFragment);
        waitFor(() -> rows(messages).size() == 2 && message(messages, 1).getStatus() == 0);
        // The row's message carries the id the server gave it.
        assertEquals(((Number) sent.get("messageId")).longValue(), message(messages, 1).getMessageId());
        // The tag finds the image view within the row's bubble.
        ImageView shown = (ImageView) ((ViewGroup) rows(messages).get(1)).findViewWithTag("message_image");
        // the picture itself, not the bubble's placeholder
        assertEquals(-1, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEmptyAlbumAnswerDoesNotOfferThePreviousPictureAgain() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity chatPage = chatWithFriend();
        waitFor(() -> rows(chatPage.findViewById(id("lib_message_listview"))).size() == 1);
        File picture = new File(context.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(chatPage).callOnActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        shown(chatPage).getView().findViewById(id("ensure")).performClick();
        // The first picture is sent, so a previous pick exists before the empty answer.
        waitFor(() -> server.conversation(conversation).size() == 2);

        // the album comes back the next time without a picture
        shadowOf(chatPage).callOnActivityResult(9, Activity.RESULT_OK, new Intent());
        idle();
        // An answer with no data leaves the chat showing rather than reopening the big-picture
        // page.
        assertTrue(shown(chatPage) instanceof ChatMessageFragment);
    }

    @Test
    public void aPickedBitmapFileGetsATipNotACrash() throws Exception {
        server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity chatPage = chatWithFriend();
        waitFor(() -> rows(chatPage.findViewById(id("lib_message_listview"))).size() == 1);
        // A BMP file in a fresh temporary directory, passed as a file Uri with no authority.
        File picture = new File(java.nio.file.Files.createTempDirectory("album").toFile(), "picked.bmp");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "bmp", picture);
        // the album answers with a file Uri that has no authority part: file:/tmp/.../picked.bmp
        shadowOf(chatPage).callOnActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture.toURI().toString())));
        idle();
        // The picture page is not opened; the player sees the tip and stays on the chat.
        assertEquals(string("PhotoSelect_5"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(chatPage) instanceof ChatMessageFragment);
    }

    @Test
    public void scrollingToTheTopPagesInOlderMessages() throws Exception {
        long conversation = 0;
        for (int i = 1; i <= 70; i++) {
            // All 70 go to the same conversation, so the last returned id is the one used below.
            conversation = server.sendPm(friend.userId, player.userId, "m" + i);
        }
        // an earlier visit stored the whole conversation on this device; the server sends the newest 50
        List<Message> earlier = new Gson().fromJson(new Gson().toJson(server.conversation(conversation)),
                new TypeToken<List<Message>>() {}.getType());
        // The whole conversation, converted from the server's records to Message objects, is
        // stored locally before the chat opens.
        ChatDataManager.getInstance(context).saveMessages(account, earlier);
        FragmentActivity chatPage = chatWithFriend();
        ListView messages = chatPage.findViewById(id("lib_message_listview"));
        // The server's newest 50 are m21 to m70.
        waitFor(() -> rows(messages).size() == 50);
        assertEquals("m21", text(rows(messages).get(0), "lib_message_content"));

        // Pulls at most 50 times and stops as soon as the row count changes; the earlier 20, m1 to
        // m20, come from the local store.
        for (int i = 0; i < 50 && rows(messages).size() == 50; i++) {
            pull(messages);
            idle();
        }
        assertEquals(70, rows(messages).size());
        assertEquals("m1", text(rows(messages).get(0), "lib_message_content"));
    }

    @Test
    public void failedMessageCanBeResentOrDeleted() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "hello there");
        FragmentActivity chatPage = chatWithFriend();
        ListView messages = chatPage.findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);

        // the server can't be reached while the player sends two messages
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it,
        // so requests there fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The SDK's core domain is pointed at the closed port; initSyncInfo makes the SDK pick the
        // new address up.
        System.setProperty("evdavanSdk.coreDomain", "http://127.0.0.1:" + closed);
        ApiUrls.initSyncInfo(context);
        send(chatPage, "first");
        // Status 1 marks a failed send; both messages fail and the server keeps only the first
        // message.
        waitFor(() -> rows(messages).size() == 2 && message(messages, 1).getStatus() == 1);
        send(chatPage, "second");
        waitFor(() -> rows(messages).size() == 3 && message(messages, 2).getStatus() == 1);
        // The SDK is pointed back at the stub server before the resend.
        server.pointSdkHere();
        ApiUrls.initSyncInfo(context);
        assertEquals(1, server.conversation(conversation).size());

        // The resend icon on the first failed row sends it again; it is accepted and its status
        // turns 0.
        rows(messages).get(1).findViewById(id("lib_message_resend_image_view")).performClick();
        waitFor(() -> server.conversation(conversation).size() == 2);
        assertEquals("first", server.conversation(conversation).get(1).get("content"));
        waitFor(() -> message(messages, 1).getStatus() == 0);

        // A long press on the second failed message opens a dialog whose positive button deletes
        // it.
        rows(messages).get(2).findViewById(id("lib_message_linearlayout")).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(id("positiveButton")).performClick();
        idle();
        assertEquals(2, rows(messages).size());
        Session session = new Gson().fromJson("{\"sessionId\":" + conversation + "}", Session.class);
        // Both the stored messages and the recently sent ones are gathered, so the count shows the
        // deleted message is gone from both: only "hello there" and "first" remain.
        List<Message> stored = new ArrayList<>(ChatDataManager.getInstance(context).getMessages(account, session, 0));
        stored.addAll(ChatDataManager.getInstance(context).getRecentSentMessages(account, session));
        assertEquals(2, stored.size());
        assertEquals("first", stored.get(1).getContent());
        assertEquals(2, server.conversation(conversation).size());
    }

    @Test
    public void gameSaleSessionPollsForNewMessages() throws Exception {
        long conversation = server.sendPm(friend.userId, player.userId, "Selling a sword");
        // The conversation is marked as a game sale on the server before the list loads.
        server.markGameSale(conversation);
        FragmentActivity centre = openMessages();
        ListView list = centre.findViewById(id("lib_session_listview"));
        waitFor(() -> rows(list).size() == 1);
        View row = rows(list).get(0);
        assertEquals(friend.nick, text(row, "lib_message_author"));
        // Non-zero alpha means the title and preview are drawn in a visible colour.
        assertNotEquals(0, Color.alpha(((TextView) row.findViewById(id("lib_message_author"))).getCurrentTextColor()));
        assertNotEquals(0, Color.alpha(((TextView) row.findViewById(id("lib_message_content"))).getCurrentTextColor()));
        open(list, friend.nick);
        MessageDetailFragment page = (MessageDetailFragment) shown(centre);
        ListView messages = page.getView().findViewById(id("lib_message_listview"));
        waitFor(() -> rows(messages).size() == 1);

        // the next poll, 3 s on, brings what the seller wrote meanwhile
        server.sendPm(friend.userId, player.userId, "Still there?");
        // The detail page polls, so the seller's later message appears without a pull.
        waitFor(() -> rows(messages).size() == 2);
        assertEquals("Still there?", text(rows(messages).get(1), "lib_message_content"));
    }
}
