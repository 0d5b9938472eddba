/*
 * Walks a logged-in player through the forum: thread lists with paging and refresh, a thread's
 * page in a WebView, replying with a picture, publishing, search, and user profiles. Content is
 * placed on the server with ApiClient calls made as whoever is logged in. Screens are then opened
 * through platform entry points or intents and checked through their views, the HTML the WebView
 * was last loaded with, and the JavaScript it last evaluated. Tests that need a second author log
 * in as that author first and then log the player back in, since the current account decides who
 * posts. The counts used assume 20 threads a list page and 10 replies a thread page.
 */
package com.evdavan.sdk.ui.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.bean.CreditItem;
import com.evdavan.sdk.bean.PersonCollectionList;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.message.ChatMessageFragment;
import com.evdavan.sdk.ui.theme.ThemeListFragment;
import com.evdavan.stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import java.lang.reflect.Field;

/** The forum jobs as a logged-in player goes through them. */
public class ForumJobsTest extends JobTestBase {

    /**
     * The account logIn signs in; tests log it back in by its email after posting as someone else.
     */
    private StubServer.Acc player;

    @Before
    public void logIn() {
        // Clears any forum account left from an earlier test before the player logs in.
        ForumManager.getInstance().clearForumAccount(context);
        player = loggedIn("forum@mail.example.com");
    }

    /** Rows of a forum list that are threads (the list's own header and footer rows have no item). */
    private static int themeRows(ListView list) {
        int n = 0;
        // The adapter is checked on every pass, so this returns 0 until the list has one and
        // waitFor can poll it safely.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            n += list.getAdapter().getItem(i) != null ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns null when the list holds no thread; callers use it only after the row count shows
     * threads.
     */
    private static Theme firstTheme(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Theme) {
                return (Theme) list.getAdapter().getItem(i);
            }
        }
        return null;
    }

    private void publish(int fid, String title) {
        // Content is always "content of " plus the title, which later checks search for in the
        // thread page.
        assertEquals(0, new ApiClient(context).publishTheme(fid, title, "content of " + title, null).getCode());
    }

    private static void scrollToEnd(ListView list) throws Exception {
        // The list's own scroll listener is read by reflection and driven directly, which tells it
        // the last row is visible so it loads the next page.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 0 with the visible count equal to the total count is the case of the list
        // shown to its end.
        scroll.onScroll(list, 0, list.getCount(), list.getCount());
    }

    @Test
    public void forumShowsTheFirstSectionPagesAndRefreshes() throws Exception {
        // 21 threads in section 1 are one more than a page, so scrolling must add exactly one; the
        // section-2 thread must not show.
        for (int i = 1; i <= 21; i++) {
            publish(1, "thread " + i);
        }
        publish(2, "a customer question");

        platform.startAccountForum(game);
        FragmentActivity forum = startedActivity();
        assertTrue(shown(forum) instanceof ThemeListFragment);
        View root = shown(forum).getView();
        ListView list = view(root, "lib_theme_listview");
        waitFor(() -> themeRows(list) == 20);
        assertEquals("General", ((TextView) view(root, "lib_theme_name")).getText().toString());

        scrollToEnd(list);
        waitFor(() -> themeRows(list) == 21);

        publish(1, "a new thread");
        view(root, "lib_refresh_theme_ibtn").performClick();
        // The refresh goes back to the first page of 20, with the newly published thread at the
        // top.
        waitFor(() -> themeRows(list) == 20 && "a new thread".equals(firstTheme(list).getLastText()));
    }

    @Test
    public void customerForumOpensTheCustomerServiceSection() throws Exception {
        publish(1, "a general thread");
        publish(2, "a customer question");

        platform.startCustomerForum(game);
        FragmentActivity forum = startedActivity();
        View root = shown(forum).getView();
        ListView list = view(root, "lib_theme_listview");
        // The customer forum shows only section 2, so the single thread there is the one published
        // to fid 2.
        waitFor(() -> themeRows(list) == 1);
        assertEquals("Customer Service", ((TextView) view(root, "lib_theme_name")).getText().toString());
        assertEquals("a customer question", firstTheme(list).getLastText());
    }

    private static String page(WebView web) {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        // An empty string before any load, so contains checks made by waitFor just return false.
        return loaded == null ? "" : loaded.data;
    }

    private static String js(WebView web) {
        // String.valueOf turns a missing script into "null", so startsWith and contains never see
        // null.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    private static void tapLink(WebView web, String url) {
        // Calls the page's WebViewClient as a tapped link would; its return value is not checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private View withText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Depth-first, and the first exact match wins; contentEquals compares the CharSequence
            // that getText returns.
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
            View found = child instanceof ViewGroup ? withText((ViewGroup) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The forum list opened and its first thread tapped. */
    private ActivityController<FragmentActivity> openFirstThread() throws Exception {
        platform.startAccountForum(game);
        FragmentActivity forum = startedActivity();
        ListView list = view(shown(forum).getView(), "lib_theme_listview");
        waitFor(() -> themeRows(list) > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Theme) {
                // Clicks the first thread row; the detail screen opens as a new activity, whose
                // controller is returned.
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        return startedController();
    }

    @Test
    public void threadPageCollectPraiseReplyWithPictureOrderAuthorAndNextPage() throws Exception {
        // The author posts Guide and 11 notes, then the player adds one answer, so the thread has
        // 12 replies at 10 a page.
        StubServer.Acc author = loggedIn("author@mail.example.com");
        publish(1, "Guide");
        for (int i = 1; i <= 11; i++) {
            new ApiClient(context).replyTheme(1, "author note " + i, 0, null);
        }
        LoginManager.getInstance().loginByUsername(context, player.email, "pass-1234");
        new ApiClient(context).replyTheme(1, "first player answer", 0, null);

        FragmentActivity detail = openFirstThread().get();
        assertTrue(shown(detail) instanceof ThemeDetailFragment);
        View root = shown(detail).getView();
        WebView web = view(root, "lib_comment_webview");
        waitFor(() -> page(web).contains("author note 10"));
        assertTrue(page(web).contains("Guide") && page(web).contains("content of Guide"));
        assertFalse("12 replies, 10 a page", page(web).contains("player answer"));

        // The next-page link appends the second page's replies by JavaScript (fullReplayAdd), not
        // by reloading the page.
        tapLink(web, "http://nextpage/?type=nextpage");
        waitFor(() -> js(web).contains("first player answer"));
        assertTrue(js(web).startsWith("javascript:fullReplayAdd("));

        // A link outside the forum opens an ACTION_VIEW intent with the same URL.
        tapLink(web, "https://www.example.com/guide?page=2");
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/guide?page=2", browser.getDataString());

        view(root, "lib_theme_detail_collect").performClick();
        waitFor(() -> "Collected".equals(((TextView) view(root, "lib_collect_textview")).getText().toString()));
        // The collect button must change its label and add one entry to the server's collection
        // list.
        assertEquals(1, ((PersonCollectionList) new ApiClient(context).getCollectionList(0, 20).getContent()).getTotalCount());

        tapLink(web, "http://praiseindex=0&&type=3");
        waitFor(() -> js(web).startsWith("javascript:praisePlus("));
        // The praise of index 0 must name the id of the first reply in the page, read from its
        // reply_<digits> element.
        Matcher firstReply = Pattern.compile("id=\"reply_(\\d+)\"").matcher(page(web));
        assertTrue(firstReply.find());
        assertEquals("javascript:praisePlus('" + firstReply.group(1) + "','comment')", js(web));

        // a picture from the album, then the reply
        File picture = new File(context.getCacheDir(), "shot.png");
        // An 8x8 PNG in the cache directory serves as the album's answer below.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        view(root, "lib_image_camera").performClick();
        withText((ViewGroup) root, string("PhotoSelect_2")).performClick();
        Intent album = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The album entry starts an activity for result; receiveResult hands back the file URI as
        // the chosen picture.
        shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) view(root, "lib_reply_edit")).setText("thanks for the guide");
        // an exception off the main thread, which would close the app on a device
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects an exception thrown on any thread; the finally block restores the previous
        // handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        String html;
        try {
            view(root, "lib_reply_button").performClick();
            // Checked later by the single occurrence of the reply text in the page.
            view(root, "lib_reply_button").performClick(); // again, while the first is being sent
            // The commentCountPlus call is what signals that the reply was sent and shown.
            waitFor(() -> js(web).contains("commentCountPlus"));
            assertEquals("Reply sent", ShadowToast.getTextOfLatestToast());
            assertEquals("", ((EditText) view(root, "lib_reply_edit")).getText().toString());

            view(root, "lib_theme_detail_desc_order").performClick();
            waitFor(() -> page(web).indexOf("thanks for the guide") >= 0);
            html = page(web);
            // the reloaded page finishes while the scroll to the reply is still pending
            shadowOf(web).getWebViewClient().onPageFinished(web, null);
            Thread.sleep(500);
            later();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(null, crash[0]);
        // indexOf equal to lastIndexOf means the reply text occurs exactly once.
        assertEquals("posted once", html.indexOf("thanks for the guide"), html.lastIndexOf("thanks for the guide"));
        assertTrue("newest first", html.indexOf("thanks for the guide") < html.indexOf("first player answer"));
        Matcher link = Pattern.compile("href=\"(http://imageurl[^\"]+)\"").matcher(html);
        assertTrue("the reply shows its picture", link.find());

        view(root, "lib_theme_detail_seewho_layout").performClick();
        // The author-only view drops the player's reply and shows note 11, which was on the second
        // page before.
        waitFor(() -> !page(web).contains("thanks for the guide"));
        assertTrue(page(web).contains("author note 11"));

        // the picture big, then saved
        tapLink(web, link.group(1));
        idle();
        assertTrue(shown(detail) instanceof BigBitmapFragment);
        View big = shown(detail).getView();
        assertTrue(page(view(big, "lib_image_big")).contains("src='http://bbs.gamesdk.example/files/"));
        view(big, "save").performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Picture saved to "));
    }

    @Test
    public void aThreadReadPastItsFirstPageIsShownWholeAfterARotation() throws Exception {
        publish(1, "Guide");
        // Twelve notes, so note 12 arrives only with the second page.
        for (int i = 1; i <= 12; i++) {
            new ApiClient(context).replyTheme(1, "note " + i, 0, null);
        }
        ActivityController<FragmentActivity> detail = openFirstThread();
        WebView web = view(shown(detail.get()).getView(), "lib_comment_webview");
        waitFor(() -> page(web).contains("note 10"));
        tapLink(web, "http://nextpage/?type=nextpage");
        waitFor(() -> js(web).contains("note 12"));

        Configuration land = new Configuration(context.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so a new WebView must show both pages:
        // the post, note 10 and note 12.
        detail.configurationChange(land);
        WebView rebuilt = view(shown(detail.get()).getView(), "lib_comment_webview");
        assertTrue(web != rebuilt);
        String html = page(rebuilt);
        assertTrue(html.contains("content of Guide") && html.contains("note 10") && html.contains("note 12"));
        assertEquals("General", ((TextView) view(shown(detail.get()).getView(), "lib_title")).getText().toString());
    }

    @Test
    public void publishRefusesContentOutOfLimitsThenPublishesAndTheListRefreshes() throws Exception {
        publish(1, "an older thread");
        platform.startAccountForum(game);
        Intent listIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built through a controller so the list screen can be paused and resumed later, which is
        // what refreshes it.
        ActivityController<ActivityContainer> listScreen = Robolectric.buildActivity(ActivityContainer.class, listIntent).setup();
        ListView list = view(shown(listScreen.get()).getView(), "lib_theme_listview");
        waitFor(() -> themeRows(list) == 1);

        view(shown(listScreen.get()).getView(), "lib_post_theme_ibtn").performClick();
        FragmentActivity post = startedActivity();
        assertTrue(shown(post) instanceof PublishThemeFragment);
        View root = shown(post).getView();
        View publishButton = withText((ViewGroup) root, string("lib_blank_publish"));
        ((EditText) view(root, "lib_theme_title_edit")).setText("My first post");

        ((EditText) view(root, "lib_content_edit")).setText("short");
        publishButton.performClick();
        // "short" is 5 bytes, under the 10-byte minimum.
        assertEquals("The content must be at least 10 bytes", ShadowToast.getTextOfLatestToast());
        StringBuilder tooLong = new StringBuilder();
        // 5001 copies of one non-ASCII character: at two or more bytes each they pass 10000 bytes,
        // while 5001 chars would not, so the limit must be counted in bytes.
        for (int i = 0; i < 5001; i++) {
            tooLong.append("\u5b57");
        }
        ((EditText) view(root, "lib_content_edit")).setText(tooLong);
        publishButton.performClick();
        assertEquals("The content must be at most 10000 bytes", ShadowToast.getTextOfLatestToast());

        // the player picks a category from the forum's list
        View category = view(root, "lib_function");
        // The click is inside the wait, so it is retried until the category popup actually shows.
        waitFor(() -> {
            category.performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class)
                .performItemClick(null, 1, 1);
        assertEquals("Guide", text(category));

        ((EditText) view(root, "lib_content_edit")).setText("Hello everyone, this is my first post.");
        publishButton.performClick();
        waitFor(() -> "Theme published".equals(ShadowToast.getTextOfLatestToast()));
        // The chosen category is stored with the published thread as typeid 2.
        assertEquals(2, server.threads().get(0).get("typeid"));

        // Pausing and resuming reloads the list, which then shows both threads with the new one
        // first.
        listScreen.pause().resume();
        waitFor(() -> themeRows(list) == 2);
        assertEquals("My first post", firstTheme(list).getLastText());
    }

    @Test
    public void searchFindsMatchingThreadsPagesAndOpensOne() throws Exception {
        // 21 matches are one more than a page of results, and one thread does not match.
        for (int i = 1; i <= 21; i++) {
            publish(1, "boss fight " + i);
        }
        publish(1, "trading tips");

        platform.startAccountForum(game);
        FragmentActivity forum = startedActivity();
        view(shown(forum).getView(), "lib_search_button").performClick();
        FragmentActivity search = startedActivity();
        View root = shown(search).getView();
        ((EditText) view(root, "lib_search_key")).setText("boss");
        view(root, "lib_search_button").performClick();
        ListView results = view(root, "lib_search_result_list");
        waitFor(() -> themeRows(results) == 20);

        scrollToEnd(results);
        waitFor(() -> themeRows(results) == 21);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object row = results.getAdapter().getItem(i);
            // Null rows are the list's header and footer; every thread row must match the search.
            assertTrue(row == null || ((Theme) row).getLastText().startsWith("boss fight"));
        }

        results.performItemClick(null, 1, 1);
        idle();
        // The tapped result opens in the search activity itself rather than in a new one.
        assertTrue(shown(search) instanceof ThemeDetailFragment);
        WebView web = view(shown(search).getView(), "lib_comment_webview");
        waitFor(() -> page(web).contains("content of " + firstTheme(results).getLastText()));
    }

    private FragmentActivity profile(long uid) throws Exception {
        // Opens a profile directly through ActivityContainer with the uid extra, as the forum
        // does.
        Intent intent = ActivityContainer.createIntent(context, UserProfileFragment.class).putExtra("uid", uid);
        FragmentActivity activity = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void profilesCreditsCollectionsThreadsAndMessageToAnotherUser() throws Exception {
        StubServer.Acc friend = loggedIn("friend@mail.example.com");
        publish(1, "friend thread");
        LoginManager.getInstance().loginByUsername(context, player.email, "pass-1234");
        // The player posts, replies and collects, which feeds the profile's credit rows.
        publish(1, "my thread");
        new ApiClient(context).replyTheme(1, "nice one, friend", 0, null);
        new ApiClient(context).collectTheme(1);

        FragmentActivity mine = profile(player.userId);
        ListView credits = view(shown(mine).getView(), "lib_credit_list");
        waitFor(() -> credits.getAdapter() != null);
        assertEquals("credits, threads, replies", 3, credits.getAdapter().getCount());
        assertEquals(3, ((CreditItem) credits.getAdapter().getItem(0)).getCount());
        assertEquals(1, ((CreditItem) credits.getAdapter().getItem(1)).getCount());

        view(shown(mine).getView(), "lib_my_collection").performClick();
        idle();
        assertTrue(shown(mine) instanceof CollectionFragment);
        ListView collections = view(shown(mine).getView(), "lib_person_theme_listview");
        waitFor(() -> themeRows(collections) == 1);
        // A long press on the collected row opens a dialog; its removal entry empties the list and
        // the server's collection.
        collections.getOnItemLongClickListener().onItemLongClick(collections, null, 1, 1);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        withText((ViewGroup) dialog, string("PersonCollectionFragment_4")).performClick();
        waitFor(() -> themeRows(collections) == 0);
        assertEquals(0, ((PersonCollectionList) new ApiClient(context).getCollectionList(0, 20).getContent()).getTotalCount());

        // Back returns from the collection to the profile, where the player's own threads are
        // opened.
        mine.onBackPressed();
        idle();
        view(shown(mine).getView(), "lib_my_theme").performClick();
        idle();
        assertTrue(shown(mine) instanceof SubjectFragment);
        ListView threads = view(shown(mine).getView(), "lib_person_theme_listview");
        waitFor(() -> themeRows(threads) == 1);
        assertEquals("my thread", firstTheme(threads).getLastText());

        FragmentActivity theirs = profile(friend.userId);
        View root = shown(theirs).getView();
        waitFor(() -> friend.nick.equals(((TextView) view(root, "lib_forum_name")).getText().toString()));
        // Another player's profile hides the personal section and offers a message button, which
        // starts a chat aimed at that player.
        assertEquals(View.GONE, view(root, "lib_personal_layout").getVisibility());
        view(root, "lib_send_message").performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatMessageFragment.class, chat.getSerializableExtra("fragmentClazz"));
        assertEquals(String.valueOf(friend.userId), chat.getStringExtra("toUserId"));
    }

    @Test
    public void leavingAProfileBeforeItLoadsIsQuiet() throws Exception {
        StubServer.Acc friend = server.addAccount("friend@mail.example.com", "pass-1234");
        Intent intent = ActivityContainer.createIntent(context, UserProfileFragment.class).putExtra("uid", friend.userId);
        // the server answers only once the player has gone back from the profile
        synchronized (server) {
            ActivityController<ActivityContainer> page = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
            page.get().onBackPressed();
            page.pause().stop().destroy();
        }
        // The held requests complete only after destroy; the test has no assertions and fails only
        // if something throws.
        finishRequests();
    }
}
