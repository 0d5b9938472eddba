/*
 * Searches forum themes by keyword and shows the results page by page in a pull-to-refresh list. A
 * search from the keyboard action or the button runs only when the network is available; it resets
 * to page 1 and runs SearchTask. Pull-to-refresh repeats page 1, and load-more asks for the next
 * page. SearchTask merges results into the shared themes list and updates page and hasMore, then
 * refreshList creates the adapter on first use or pushes the new list into it. Tapping a row opens
 * ThemeDetailFragment with that theme.
 */
package com.evdavan.sdk.ui.forum;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeList;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.ui.view.RefreshListView.RefreshListener;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索帖子页面
 */
public class SearchThemeFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_goback", type = "id")
    private TextView backButton;
    @ViewMapping(str_ID = "lib_search_key", type = "id")
    private EditTextWithClearButton searchInput;
    @ViewMapping(str_ID = "lib_search_result_list", type = "id")
    private RefreshListView resultList;
    @ViewMapping(str_ID = "lib_search_button", type = "id")
    private Button searchButton;

    private ThemeListAdapter adapter;
    /**
     * Keyword of the last search started from doSearch. Refresh and load-more reuse it rather than
     * the current input text.
     */
    private String keyword;
    /**
     * Last page that was loaded with results. SearchTask writes it only when that page returned
     * themes.
     */
    private int page;
    private List<Theme> themes = new ArrayList<Theme>();
    /**
     * Whether the server reports more results than are loaded; refreshList pushes it to the list.
     */
    private boolean hasMore;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_search"));
    }

    @Override
    protected void onInitData() {
        page = 1;
    }

    @Override
    protected View onInitView(View v) {
        v = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_theme_search_list", "layout"), null);
        ViewInjector.injectViews(this, v);
        bindListeners();
        return v;
    }

    @Override
    protected void onInitViewData() {
        searchInput.setHint(getResString("lib_search_key_hint"));
        searchButton.setText(getResString("lib_search"));
    }

    private void bindListeners() {
        searchInput.updateClearDrawable(getResDrawableId("lib_clear_search_edit"));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search, and only when the network is available.
                // The method returns true for every action, so no action reaches default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    NetworkUtil networkUtil = NetworkUtil.getInstance(mContext);
                    if (networkUtil.isNetworkAvailable()) {
                        doSearch();
                    }
                }
                return true;
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtil networkUtil = NetworkUtil.getInstance(mContext);
                // With no network the click does nothing, and no message is shown.
                if (networkUtil.isNetworkAvailable()) {
                    doSearch();
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void doSearch() {
        // Blank or whitespace-only input shows a toast instead of searching. Otherwise keyword and
        // page reset to 1 and a refreshing search starts, which clears old results on success.
        String searchText = searchInput.getText().toString().trim();
        if (!TextUtils.isEmpty(searchText)) {
            keyword = searchText;
            page = 1;
            new SearchTask(keyword, page, true).start();
        } else {
            ToastUtil.show(mContext, getResString("SearchThemeFragment_1"));
        }
    }

    private void refreshList(boolean update) {
        // The adapter, the click handler and the refresh listener are set up once, on the first
        // result. Later calls only update hasMore and the adapter's copy of themes.
        if (adapter == null) {
            adapter = new ThemeListAdapter(mContext, themes);
            resultList.setAdapter(adapter);
            resultList.setHasMore(hasMore);
            resultList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle b = new Bundle();
                    // List position p maps to themes index p - 1, so position 1 opens the first
                    // theme.
                    b.putParcelable("theme", (Parcelable) themes.get(position - 1));
                    switchFragment(ThemeDetailFragment.class, b);
                }
            });
            resultList.setOnRefreshListener(new RefreshListener() {
                @Override
                public void onRefresh() {
                    page = 1;
                    new SearchTask(keyword, page, true).start();
                }

                @Override
                public void more() {
                    // page itself is not advanced here; SearchTask sets it to page + 1 only if
                    // that page brings results.
                    new SearchTask(keyword, page + 1, false).start();
                }
            });
        } else {
            resultList.setHasMore(hasMore);
            adapter.setThemes(themes);
            // For refreshes, update is true and the adapter is reattached after a page-1 load; for
            // load-more, the adapter is only notified through setThemes.
            if (update) {
                resultList.setAdapter(adapter);
            }
        }
    }

    /**
     * 按照关键字搜索帖子的任务
     */
    private class SearchTask extends LoginResponseTask {

        private String keyword;
        private int page = 1;
        private boolean isRefresh;

        public SearchTask(String keyword, int page, boolean isRefresh) {
            super(mContext, getResString("SearchThemeFragment_2"));
            this.keyword = keyword;
            this.page = page;
            this.isRefresh = isRefresh;
        }

        @Override
        protected boolean checkNetworkUnavailable() {
            // When the base check reports no network, the refresh or load-more indicator is
            // stopped so the list does not stay in a loading state.
            if (super.checkNetworkUnavailable()) {
                finishLoading();
                return true;
            }
            return false;
        }

        @Override
        protected void onDialogCancelled() {
            finishLoading();
        }

        @Override
        protected ForumBaseResult doRequest(Object... ids) {
            ApiClient client = new ApiClient(mContext);
            return client.searchThemes(keyword, page, 0);
        }

        @Override
        protected void onSuccess(ForumBaseResult result) {
            if (isRefresh) {
                // Old results are cleared on refresh before the response is checked, so a refresh
                // that returns no list leaves the list empty.
                themes.clear();
            }
            ThemeList list = (ThemeList) result.getContent();
            if (list != null) {
                List<Theme> newThemes = list.getThemeList();
                if (newThemes != null && !newThemes.isEmpty()) {
                    if (themes == null) {
                        themes = newThemes;
                    } else {
                        themes.addAll(newThemes);
                    }
                    // The page is committed only on a non-empty result. After page 2, a load-more
                    // for page 3 that returns nothing keeps page at 2.
                    SearchThemeFragment.this.page = this.page;
                } else {
                    if (isRefresh) {
                        ToastUtil.show(mContext, getResString("SearchThemeFragment_4"));
                    } else {
                        ToastUtil.show(mContext, getResString("SearchThemeFragment_no_more"));
                    }
                }
                // For example, a total of 25 with 20 loaded gives hasMore true, and with all 25
                // loaded it becomes false. If the content is null, hasMore keeps its old value.
                hasMore = list.getTotalCount() > themes.size();
            }
        }

        @Override
        protected void onPostExecute(ForumBaseResult result) {
            super.onPostExecute(result);
            // Runs on every completion, successful or not: it hides the keyboard, redraws the list
            // and stops the loading indicator.
            mInputMethodManager.hideSoftInputFromWindow(searchButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            refreshList(isRefresh);
            finishLoading();
        }
        /**
         * Stops the indicator this task started: the pull-to-refresh one for refreshes and the
         * load-more one otherwise.
         */
        private void finishLoading() {
            if (isRefresh) {
                resultList.onRefreshComplete();
            } else {
                resultList.onGetMoreComplete();
            }
        }
    }
}
