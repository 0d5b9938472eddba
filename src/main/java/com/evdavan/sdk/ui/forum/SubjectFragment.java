/*
 * Lists the user's own forum themes in a pull-to-refresh list and opens a tapped theme in
 * ThemeDetailFragment. SubjectLoadTask fetches batches from getUserThemes. It replaces the themes
 * list on refresh and appends on load-more, with nextPage taken from the id of the last theme
 * received. After every load, refreshAdapter pushes the list and the hasMore flag to the view, and
 * onLoadFinished stops the indicator and toggles the empty view.
 */
package com.evdavan.sdk.ui.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeList;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class SubjectFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
	private RefreshListView listView;

	@ViewMapping(str_ID = "lib_no_content_layout", type = "id")
	private View emptyView;

	private ArrayList<Theme> themes = new ArrayList<Theme>();

	private ThemeListAdapter adapter;
	
	/**
	 * themeId of the last loaded theme, sent as the page argument of the next load-more request.
	 */
	private int nextPage;
	private boolean hasMore;
	
	/**
	 * Passed unchanged as the type argument of every getUserThemes call.
	 */
	private final int defaultType = -1;

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString("PersonSubjectFragment_1"));
	}

	@Override
	protected void onInitData() {
		adapter = new ThemeListAdapter<>(mContext, themes);
	}

	@Override
	protected View onInitView(View container) {
		View root = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person"), null);
		ViewInjector.injectViews(this, root);
		bindListeners();
		return root;
	}

	private void bindListeners() {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle data = new Bundle();
				// Row positions are one ahead of themes indexes; the stored Theme is passed to the
				// detail screen as it is.
				data.putParcelable("theme", themes.get(position - 1));
				switchFragment(ThemeDetailFragment.class, data);
			}
		});

		listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

			@Override
			public void onRefresh() {
				new SubjectLoadTask(true).execute();
			}

			@Override
			public void more() {
				// Sends a request on each call, without checking hasMore here, starting from
				// nextPage.
				new SubjectLoadTask(false, nextPage).execute();
			}
		});
	}

	@Override
	protected void onInitRequest() {
		new SubjectLoadTask(true).execute();
	}

	/**
	 * Loads one batch of the user's themes; isRefresh picks between replacing and appending, and
	 * which indicator is closed.
	 */
	private class SubjectLoadTask extends LoginResponseTask {

		private boolean isRefresh;
		private int page;

		public SubjectLoadTask(boolean isRefresh) {
			super(mContext, getResString("PersonSubjectFragment_2"));
			this.isRefresh = isRefresh;
			// Hides the placeholder during the request; onLoadFinished sets it again at the end.
			emptyView.setVisibility(View.INVISIBLE);
		}

		public SubjectLoadTask(boolean isRefresh, int page) {
			super(mContext, getResString("PersonSubjectFragment_2"));
			this.isRefresh = isRefresh;
			this.page = page;
			emptyView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Object executeInBackground(Object[] params) {
			return requestThemes(params);
		}

		protected ForumBaseResult requestThemes(Object... params) {
			return new ApiClient(mContext).getUserThemes(page, defaultType);
		}

		@Override
		protected boolean checkNetworkUnavailable() {
			// When the base check reports no network, the current indicator is closed here as
			// well.
			if (super.checkNetworkUnavailable()) {
				onLoadFinished(isRefresh);
				return true;
			}
			return false;
		}

		@Override
		protected void onDialogCancelled() {
			onLoadFinished(isRefresh);
		}

		@Override
		protected void onSuccess(ForumBaseResult result) {
			if (isRefresh) {
				themes.clear();
			}
			// Only updates themes, nextPage and hasMore; the adapter is refreshed later from
			// onPostExecute.
			ThemeList themeResult = (ThemeList) result.getContent();
			if (themeResult != null) {
				List<Theme> themeList = themeResult.getThemeList();
				if (themeList != null && !themeList.isEmpty()) {
					themes.addAll(themeList);
					// For example, if the batch ends with a theme whose id is 812, the next
					// load-more asks for page 812.
					nextPage = themeList.get(themeList.size()-1).getThemeId();
				}
				// For example, a total of 30 with 30 held gives false, and the list is told there
				// is no more.
				hasMore = themeResult.getTotalCount() > themes.size();
			}
		}

		@Override
		protected void onPostExecute(ForumBaseResult result) {
			// refreshAdapter runs after every load, so a failed one re-sends the unchanged list
			// and flag.
			super.onPostExecute(result);
			refreshAdapter();
			onLoadFinished(isRefresh);
		}
		
	}
	
	/**
	 * Hands the shared list to the adapter and tells the list view whether more batches exist.
	 */
	public void refreshAdapter() {
		adapter.setThemes(themes);
		listView.setHasMore(hasMore);
	}
	
	/**
	 * Closes the refresh or load-more indicator, then shows the placeholder only when no themes
	 * are held.
	 */
	private void onLoadFinished(boolean refresh) {
		if (refresh) {
			listView.onRefreshComplete();
		} else {
			listView.onGetMoreComplete();
		}
		if (!themes.isEmpty()) {
			emptyView.setVisibility(View.INVISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
}
