/*
 * Shows the user's forum collection entries in a pull-to-refresh list. CollectionLoadTask loads
 * them in batches, and CollectionDeleteTask removes one entry after a confirm dialog. The themes
 * list is shared by the adapter, both tasks and the listeners, and list positions run one ahead of
 * indexes into it. A refresh clears and refills themes, while a load-more appends and moves the
 * cursor to the favId of the last entry received. Each load ends in onLoadFinished, which stops
 * the list's indicator and shows the empty view only when nothing is held.
 */
package com.evdavan.sdk.ui.forum;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.PersonCollectionList;
import com.evdavan.sdk.bean.PersonalCollection;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
	private RefreshListView listView;

	@ViewMapping(str_ID = "lib_no_content_layout", type = "id")
	private View emptyView;

	/**
	 * Backing list handed to the adapter; the tasks change it in place and then pass it back
	 * through setThemes.
	 */
	private ArrayList<PersonalCollection> themes = new ArrayList<PersonalCollection>();

	private ThemeListAdapter adapter;

	/**
	 * Raw list position of the row awaiting confirmation, not yet shifted by one, kept so the
	 * dialog can be rebuilt after a configuration change.
	 */
	private int pendingDeleteIndex = 0;
	/**
	 * favId of the last loaded entry, sent as the page argument of the next load-more request.
	 */
	private int nextCursor;
	/**
	 * True while the server's total count exceeds the number of entries held; it gates load-more
	 * requests.
	 */
	private boolean hasMore;

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString("PersonCollectionFragment_1"));
	}

	@Override
	protected void onInitData() {
		adapter = new ThemeListAdapter<>(mContext, themes);
	}

	@Override
	protected View onInitView(View container) {
		View root = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person"), null);
		// Fills the ViewMapping fields from root; bindListeners uses listView right after, so this
		// call must come first.
		ViewInjector.injectViews(this, root);
		bindListeners();
		return root;
	}

	private void bindListeners() {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are one ahead of themes indexes, so row 1 maps to themes[0]; the
				// detail screen gets a Theme carrying only the id and the last text as title.
				PersonalCollection path = themes.get(position - 1);
				Theme theme = new Theme();
				theme.setThemeId(path.getThemeId());
				theme.setTitle(path.getLastText());
				Bundle data = new Bundle();
				data.putParcelable("theme", theme);
				switchFragment(ThemeDetailFragment.class, data);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				confirmDelete(position);
				// Returning true consumes the long press, so the click listener does not also open
				// the detail screen.
				return true;
			}
		});
		listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

			@Override
			public void onRefresh() {
				new CollectionLoadTask(true).execute();
			}

			@Override
			public void more() {
				// Load-more only sends a request while hasMore is true, continuing from the favId
				// cursor.
				if (hasMore) {
					new CollectionLoadTask(false, nextCursor).execute();
				}
			}
		});
	}

	@Override
	protected void onInitRequest() {
		new CollectionLoadTask(true).execute();
	}

	private void applyHasMore() {
		listView.setHasMore(hasMore);
	}

	/**
	 * Fetches one batch in the background; refresh decides whether the batch replaces or extends
	 * themes, and which list indicator is closed at the end.
	 */
	private class CollectionLoadTask extends LoginResponseTask {

		private boolean refresh;
		private int page;

		/**
		 * This constructor leaves page at 0, so a refresh always asks for the first batch with
		 * cursor 0.
		 */
		public CollectionLoadTask(boolean refresh) {
			super(mContext, getResString("PersonCollectionFragment_5"));
			this.refresh = refresh;
			// Hides the placeholder while a request is in flight; onLoadFinished decides its
			// visibility again at the end.
			emptyView.setVisibility(View.INVISIBLE);
		}

		public CollectionLoadTask(boolean refresh, int page) {
			super(mContext, getResString("PersonCollectionFragment_5"));
			this.refresh = refresh;
			this.page = page;
			emptyView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected boolean checkNetworkUnavailable() {
			// When the base check reports no network, the pull or load-more indicator is closed
			// here too.
			if (super.checkNetworkUnavailable()) {
				onLoadFinished(refresh);
				return true;
			}
			return false;
		}

		@Override
		protected void onDialogCancelled() {
			onLoadFinished(refresh);
		}

		protected ForumBaseResult requestThemes(Object... params) {
			return new ApiClient(mContext).getCollectionList(page, 0);
		}

		@Override
		protected void onSuccess(ForumBaseResult result) {
			// A refresh drops the old entries first so the new batch replaces them instead of
			// being appended.
			if (refresh) {
				themes.clear();
			}
			PersonCollectionList personCollectionResult = (PersonCollectionList) result.getContent();
			if (personCollectionResult != null) {
				List<PersonalCollection> personCollectionResults = personCollectionResult.getPersonCollectionList();
				if (personCollectionResults != null && !personCollectionResults.isEmpty()) {
					themes.addAll(personCollectionResults);
					nextCursor = personCollectionResults.get(personCollectionResults.size() - 1).getFavId();
				}
				// For example, a total of 25 with 20 entries held gives hasMore true, and the next
				// request starts from the 20th entry's favId.
				hasMore = (personCollectionResult.getTotalCount() > themes.size());
			}
			adapter.setThemes(themes);
		}

		@Override
		protected void onPostExecute(ForumBaseResult result) {
			// Runs after the base handling whether or not onSuccess ran, pushing the last known
			// hasMore and closing the indicator.
			super.onPostExecute(result);
			applyHasMore();
			onLoadFinished(refresh);
		}

		@Override
		protected Object executeInBackground(Object[] params) {
			return requestThemes(params);
		}
	}

	/**
	 * Deletes one entry; position is already a themes index, because confirmDelete subtracts one.
	 */
	private class CollectionDeleteTask extends LoginResponseTask {

		private int position;

		private CollectionDeleteTask(int position) {
			super(mContext, getResString("PersonCollectionFragment_8"));
			this.position = position;
		}

		protected ForumBaseResult requestDelete(Object... params) {
			// The entry is looked up when the request runs, so themes must still hold the same
			// item at this index.
			return new ApiClient(mContext).deleteCollection(themes.get(position).getThemeId());
		}

		@Override
		protected void onSuccess(ForumBaseResult result) {
			ToastUtil.show(mContext, getResString("PersonCollectionFragment_9"));
			// Removal happens only after the server call succeeds; onLoadFinished(false) then
			// closes the load-more indicator and shows the empty view if the last entry went.
			themes.remove(position);
			adapter.setThemes(themes);
			onLoadFinished(false);
		}

		@Override
		protected Object executeInBackground(Object[] params) {
			return requestDelete(params);
		}
	}

	/**
	 * Builds and shows the confirm dialog for the row at list position index; the negative
	 * button's listener does nothing itself.
	 */
	private void confirmDelete(int index) {
		pendingDeleteIndex = index;
		final int position = index;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
		alertBuilder.setAlertMessage(getResString("PersonCollectionFragment_2"));
		alertBuilder.setNegativeButton(getResString("PersonCollectionFragment_3"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		alertBuilder.setPositiveButton(getResString("PersonCollectionFragment_4"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
					// Deletes only when the network is available, otherwise the tap has no further
					// effect; position - 1 turns the row into a themes index, so row 3 deletes
					// themes[2].
					new CollectionDeleteTask(position - 1).execute();
				}
			}

		});
		mAlertDialog = alertBuilder.create();
		mAlertDialog.show();
	}

	private void dismissDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// If the confirmation is open, it is closed and rebuilt for the same row from
		// pendingDeleteIndex before the base class handles the change.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			dismissDialog();
			confirmDelete(pendingDeleteIndex);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Closes the indicator matching the load type, then shows the placeholder only when themes is
	 * empty.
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
