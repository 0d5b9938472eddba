/*
 * Drives the SDK's floating button under Robolectric. Each test sets the platform's options (small
 * or big logo, menu layout, starting edge, snapping), logs a player in, and then finds the button,
 * menu and tip windows among floatWindows() by the view ids they hold. Touches are built as
 * MotionEvents and dispatched straight to the button's window. The main looper's clock is moved
 * forward with idleFor, so animations, hide timers and tip fetching run without real waiting. Tips
 * are put on the server before login and read back by their titles.
 */
package com.evdavan.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.sdk.FloatViewManager;
import com.evdavan.sdk.JobTestBase;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.stubserver.StubServer;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.theme.ThemeListFragment;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.ui.theme.AccountHomeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The float button, its menu and its message tips in the game's window. */
public class FloatJobsTest extends JobTestBase {

    /** The window of the button itself (the one holding the logo). */
    private View button() {
        // Returns the first float window that holds the logo view, or null when none is attached,
        // as after hiding or logout.
        for (View v : floatWindows()) {
            if (v.findViewById(id("evdavan")) != null) {
                return v;
            }
        }
        return null;
    }

    private WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** The title of the tip on show by the button, or null. */
    private String tipShown() {
        for (View v : floatWindows()) {
            // Tip windows can stay attached while hidden, so a tip counts only if it is visible as
            // well as holding the content id.
            if (v.findViewById(id("message_content")) != null && v.getVisibility() == View.VISIBLE) {
                return ((TextView) v.findViewById(id("title"))).getText().toString();
            }
        }
        return null;
    }

    /** Lets the game run (its clock too) until the button shows a tip, or the time given is up. */
    private String nextTip(long maxMs) throws Exception {
        // Remembers the title already on show, so a tip that simply stays up is not reported again
        // as a new one.
        String before = tipShown();
        // Steps through looper time in 1000 ms steps, so 120_000 allows up to 120 steps. The short
        // real sleep gives work on other threads, such as server replies, time to land between
        // steps.
        for (long t = 0; t < maxMs; t += 1000) {
            Thread.sleep(5);
            advance(1000);
            String now = tipShown();
            // Returns only a change to a non-null title. A tip that disappears yields nothing and
            // the loop goes on.
            if (now != null && !now.equals(before)) {
                return now;
            }
        }
        return null;
    }

    /** The player logged in before; the game asks for login and the player agrees to the terms. */
    private void logIn() throws Exception {
        logIn(server.addAccount("13900000011", "pass-1234"));
    }

    private void logIn(StubServer.Acc player) throws Exception {
        // Code 0 means the username login succeeded. The account it stores is the one the game's
        // login then picks up.
        assertEquals(0, LoginManager.getInstance().loginByUsername(context, player.userName, "pass-1234").getCode());
        platform.loginForGame(game);
        agreeTerms();
        // The button window is added after login finishes, so the helper waits for it instead of
        // checking once.
        waitFor(() -> button() != null);
    }

    private int dp(int dp) {
        // Multiplies dp by the screen density and rounds; at density 1.5, dp(40) is 60 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static void touch(View view, int action, long downTime, long time, float x, float y) {
        // The coordinates are relative to the view and the meta state is 0. The event comes from a
        // pool, so it is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, 5, 5);
        // Down and up happen at the same point 50 ms apart, so the button treats this as a tap
        // rather than a drag.
        touch(view, MotionEvent.ACTION_UP, down, down + 50, 5, 5);
    }

    /** The menu window on show. */
    private View openMenu() {
        for (View v : floatWindows()) {
            if (v.findViewById(id("spread_content")) != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    private static void advance(long ms) {
        // Runs the main looper's queued and delayed tasks while moving Robolectric's clock on by
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void buttonShowsAfterLoginInItsStyleAndSnapsToTheEdge() throws Exception {
        platform.setUseSmallFloatView(true);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.setDirection(AbstractFloatView.Direction.RIGHT);
        platform.setDirectionY(0.5f);
        platform.setCanAdsorbMove(true);
        platform.showFloatView(game);

        logIn();

        DisplayMetrics screen = new DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getMetrics(screen);
        View button = button();
        // the small logo, on the right edge, half way down; six menu and six message windows wait hidden
        assertEquals(dp(40), button.findViewById(id("evdavan")).getLayoutParams().width);
        assertEquals(screen.widthPixels, params(button).x);
        assertEquals(screen.heightPixels / 2, params(button).y);
        // 13 windows: the button plus six menu windows and six message windows.
        assertEquals(13, floatWindows().size());

        // dragged to the left half and let go: it glides to the left edge
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down, down, screen.widthPixels, params(button).y);
        touch(button, MotionEvent.ACTION_MOVE, down, down + 50, 100, 300);
        // While the finger moves, the window's x follows it.
        assertEquals(100, params(button).x);
        touch(button, MotionEvent.ACTION_UP, down, down + 400, 100, 300);
        // The finger is let go at x 100, left of the middle. One second of looper time lets the
        // snap animation finish, and the stored direction turns to LEFT.
        advance(1000);
        assertTrue(params(button).x <= 0);
        assertEquals(AbstractFloatView.Direction.LEFT, FloatWindowManager.getInstance().getDirection());

        // the game hides it, and brings it back
        platform.setFloatVisible(game, false);
        // Hiding removes every float window rather than just making them invisible.
        assertTrue(floatWindows().isEmpty());
        platform.setFloatVisible(game, true);
        assertNotNull(button());
    }

    @Test
    public void visibilityFlagsAndLogoutHideTheButton() throws Exception {
        platform.setUseSmallFloatView(false);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.showFloatView(game);
        logIn();
        // the big logo of the vertical menu
        assertEquals(dp(50), button().findViewById(id("evdavan")).getLayoutParams().width);

        // forbidden: hidden, and no start brings it back until it is allowed again
        platform.updateFloatVisibility(game, true, false);
        platform.startFloatView(game);
        assertNull(button());
        // Either flag set keeps the button away; it comes back only when both are false.
        platform.updateFloatVisibility(game, false, true);
        assertNull(button());
        platform.updateFloatVisibility(game, false, false);
        assertNotNull(button());

        // before updateFloatVisibility was ever called, logging out takes the button away
        FloatWindowManager.getInstance().stopFloatService(false);
        FloatWindowManager.getInstance().setHidden(false);
        set(FloatViewManager.class, FloatViewManager.getInstance(), "floatStarted", false);
        platform.startFloatView(game);
        assertNotNull(button());
        platform.logoutAccount(game);
        // Flushes the main looper so the removal of the windows that follows logout has run.
        idle();
        assertTrue(floatWindows().isEmpty());
    }

    @Test
    public void menuOpensPersonCentreAndForum() throws Exception {
        platform.setUseSmallFloatView(false);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.showFloatView(game);
        logIn();

        assertNull(openMenu());
        tap(button());
        View menu = openMenu();
        assertNotNull(menu);
        // The forum row is found by its tag rather than by its position in the list.
        View community = menu.findViewWithTag("community_item_tag");
        assertEquals(View.VISIBLE, community.getVisibility());

        ViewGroup items = menu.findViewById(id("spread_content"));
        // each row shows its whole icon and label inside the menu window's 78dp and its own 36dp
        for (TextView row : new TextView[]{(TextView) items.getChildAt(0), (TextView) community}) {
            int[] at = new int[2];
            row.getLocationInWindow(at);
            assertEquals(dp(36), row.getHeight());
            // The row's right edge, in window coordinates, must lie within the menu window's width
            // from its layout params.
            assertTrue(at[0] + row.getWidth() <= params(menu).width);
            // The first line of the label must fit between the compound paddings, so neither text
            // nor icon is cut off.
            assertTrue(row.getLayout().getLineWidth(0) <= row.getWidth() - row.getCompoundPaddingLeft() - row.getCompoundPaddingRight());
        }
        items.getChildAt(0).performClick();
        // getNextStartedActivity pops the intent the click started, so the next call sees only the
        // forum's intent.
        Intent personCentre = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPersonCenter.class.getName(), personCentre.getComponent().getClassName());
        assertEquals(AccountHomeFragment.class, personCentre.getSerializableExtra("fragmentClazz"));

        advance(600);
        community.performClick();
        Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityContainer.class.getName(), forum.getComponent().getClassName());
        assertEquals(ThemeListFragment.class, forum.getSerializableExtra("fragmentClazz"));
    }

    @Test
    public void communityButtonHiddenWhenTheForumIsOff() throws Exception {
        // With the server's forum switch at 0, the community row is GONE, which means it takes no
        // space, not merely INVISIBLE.
        server.bbsSwitch = 0;
        platform.setUseSmallFloatView(true);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.showFloatView(game);
        logIn();

        tap(button());
        assertEquals(View.GONE, openMenu().findViewWithTag("community_item_tag").getVisibility());
    }

    @Test
    public void tipsShowByTheButtonInPriorityOrder() throws Exception {
        StubServer.Acc player = server.addAccount("13900000012", "pass-1234");
        // Times are in seconds. Each tip's time is an hour from now, so none has passed during the
        // test.
        long time = System.currentTimeMillis() / 1000 + 3600;
        // The fourth argument orders the tips: 1 shows before 2, and 2 before 3, whatever order
        // they were added in.
        server.addTip(player.userId, 1, time, 2, 0, "Second");
        server.addTip(player.userId, 2, time, 1, 0, "First");
        server.addTip(player.userId, 3, time, 3, 8, "Sticky");
        platform.setUseSmallFloatView(true);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.showFloatView(game);
        logIn(player);

        assertEquals("First", nextTip(120_000));
        // hidden after the hide interval, then the next one
        assertEquals("Second", nextTip(120_000));
        assertEquals("Sticky", nextTip(120_000));
        // Five more minutes pass and Sticky is still on show, while First and Second were each
        // hidden before the next tip came.
        advance(300_000);
        assertEquals("Sticky", tipShown());
    }

    @Test
    public void aTipShowsOnlyOnce() throws Exception {
        StubServer.Acc player = server.addAccount("13900000013", "pass-1234");
        server.addTip(player.userId, 1, System.currentTimeMillis() / 1000 + 3600, 1, 0, "Once");
        platform.setUseSmallFloatView(true);
        platform.setFloatViewMenuHorizontal(game, false);
        platform.showFloatView(game);
        logIn(player);
        assertEquals("Once", nextTip(120_000));

        // the button starts again and fetches the same tip
        platform.setFloatVisible(game, false);
        platform.startFloatView(game);
        // After the restart fetches the same tip again, five minutes of looper time pass without
        // it showing. A tip once shown stays shown-once across restarts.
        assertNull(nextTip(300_000));
    }
}
