/*
 * Checks, under Robolectric, that the scroll listener set up on a RefreshListView calls more() on
 * its RefreshListener once a scroll shows the last row, only after the user has started a touch
 * scroll, only once until onGetMoreComplete is called, and not at all once setHasMore(false) is
 * set.
 */
package com.evdavan.sdk.ui.view;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshListViewTest {

    /**
     * Counts more() calls; JUnit builds a new instance for each test method, so the count starts
     * at 0.
     */
    private int moreCalls;

    /** The forum and session lists page on: more() once per scroll to the end, only while pages remain. */
    @Test
    public void scrollingToTheEndAsksForOneMorePage() throws Exception {
        RefreshListView list = new RefreshListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        list.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void more() {
                moreCalls++;
            }
        });
        list.setHasMore(true);
        // The listener is read from AbsListView's private field, so the test drives the list's own
        // scroll callbacks directly; if the framework had no such field, getDeclaredField would
        // throw and fail the test.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);

        // The arguments are first visible 0, visible count 5 and total 5, so 0 + 5 reaches the
        // last row; no scroll state has been reported yet, so no page is asked for.
        scroll.onScroll(list, 0, 5, 5);
        assertEquals("no page before the user scrolls", 0, moreCalls);

        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // A second end-of-list scroll with no onGetMoreComplete between them must not ask again,
        // so the two scrolls give one call.
        scroll.onScroll(list, 0, 5, 5);
        scroll.onScroll(list, 0, 5, 5);
        assertEquals("one page while it loads", 1, moreCalls);

        // The load is ended first, so that only hasMore being false can stop the next end-of-list
        // scroll.
        list.onGetMoreComplete();
        list.setHasMore(false);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, 0, 5, 5);
        assertEquals("no page once the last one came", 1, moreCalls);
    }
}
