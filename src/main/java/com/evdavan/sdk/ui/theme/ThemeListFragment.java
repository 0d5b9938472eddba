/*
 * Shows one forum section's threads in a pull-to-refresh list that pages further on demand, with a
 * dropdown for switching sections, a header that expands or collapses pinned threads, and buttons
 * to post, search, refresh and go back. When no section is chosen yet, loadThemes(null) takes the
 * section list from the cached forum account or fetches it with SectionLoadTask, picks a default,
 * and then starts ThemeLoadTask. ThemeLoadTask fetches pinned and regular threads, then updates
 * the shared state (forum, displayedThemes, themes, topCount, lastThemeTime, hasMore) that
 * updateList pushes into the list view and adapter. The header view must be built by
 * setupHeaderView before updateTopHeader runs, so the order of steps in onInitView matters.
 */
package com.evdavan.sdk.ui.theme;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeList;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.forum.PublishThemeFragment;
import com.evdavan.sdk.ui.forum.SearchThemeFragment;
import com.evdavan.sdk.ui.forum.ThemeListAdapter;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.ui.view.RefreshListView.RefreshListener;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帖子主板块
 */

public class ThemeListFragment extends BaseFragment implements OnClickListener {
	/**
	 * 保存列表数据
	 */
	@ViewMapping(str_ID = "lib_theme_listview", type = "id")
	private RefreshListView themeList;
	/**
	 * 论坛下拉列表
	 */
	@ViewMapping(str_ID = "lib_theme_type_framelayout", type = "id")
	private FrameLayout typeFrame;
	/**
	 * 论坛下拉列表背景
	 */
	@ViewMapping(str_ID = "lib_theme_type_relativelayout", type = "id")
	private RelativeLayout typeLayout;
	/**
	 * 论坛列表
	 */
	@ViewMapping(str_ID = "lib_theme_type_listview", type = "id")
	private ListView typeList;
	/**
	 * 搜索按钮
	 */
	@ViewMapping(str_ID = "lib_search_button", type = "id")
	private ImageButton searchButton;
	/**
	 * 当前论坛名
	 */
	@ViewMapping(str_ID = "lib_theme_name", type = "id")
	private TextView nameText;
	/**
	 * 切换到发帖页面
	 */
	@ViewMapping(str_ID = "lib_post_theme_ibtn", type = "id")
	private ImageButton postButton;
	/**
	 * 刷新帖子列表
	 */
	@ViewMapping(str_ID = "lib_refresh_theme_ibtn", type = "id")
	private ImageButton refreshButton;

	/**
	 * 点击返回
	 */
	@ViewMapping(str_ID = "lib_delete_main_layout", type = "id")
	private View deleteLayout;
	/**
	 * 没有内容布局
	 */
	@ViewMapping(str_ID = "lib_no_content_layout", type = "id")
	private View noContentLayout;
	/**
	 * 当前论坛
	 */
	private Section forum;
	/**
	 * 板块列表
	 */
	private List<Section> sections;

	/**
	 * 是否有跟多帖子
	 */
	private boolean hasMore;
	/**
	 * 顶置贴子数量
	 */
	private int topCount;
	/**
	 * 列表适配器
	 */
	private ThemeListAdapter themeAdapter;

	/**
	 * 更新时间
	 */
	private long lastThemeTime = 0;

	/**
	 * Chooses how pickDefaultSection picks the section: "forum_show_normal" takes the first
	 * section, "forum_show_customer" takes the section whose fid matches the account's fid. Any
	 * other value leaves a non-empty list with no section chosen.
	 */
	private String showType = "forum_show_normal";

	/**
	 * 上次浏览了的帖子位置
	 */
	private int savedPosition;
	/**
	 * 上次选择的分类位置
	 */
	private int selectedTypeIndex;
	/**
	 * 置顶Header
	 */
	private View headerView;

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		// The list position is kept across the rebuild. headerView is dropped because onInitView
		// inflates a new list, and setupHeaderView attaches a new header to it.
		savedPosition = themeList.getFirstVisiblePosition();
		headerView = null;
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		// Scrolls the rebuilt list back to the first row that was visible before the configuration
		// change.
		themeList.setSelection(savedPosition);
	}

	@Override
	protected void onInitData() {
		// Landscape and portrait use different layouts, so the view is inflated again on rotation,
		// and the saved and restore hooks above come into play.
		setIsSameLayoutBetweenLandAndPort(false);
		if (getArguments() != null) {
			showType = getArguments().getString("forum_show_type");
			// A missing or empty "forum_show_type" argument falls back to normal mode, so showType
			// is never null or empty after this point.
			if (TextUtils.isEmpty(showType)) {
				showType = "forum_show_normal";
			}
		}
		// The adapter is given the same two list objects that the load tasks later clear and
		// refill. displayedThemes holds the regular threads and themes holds the pinned threads.
		themeAdapter = new ThemeListAdapter(mContext, displayedThemes, themes,
				true);
	}

	/**
	 * 用户的顶置主题帖子集合
	 */
	private List<Theme> themes = new ArrayList<Theme>();
	/**
	 * 用于显示的帖子集合
	 */
	private ArrayList<Theme> displayedThemes = new ArrayList<Theme>();

	@Override
	protected View onInitView(View view) {
		Logger.log("ThemeListFragment", "onInitView");
		setBackgroundTransparent();
		// The layout is inflated with no parent, so the view this method returns is the one the
		// base class uses.
		view = mActivity.getLayoutInflater().inflate(
				CommonParams.getResourceId(mContext, "lib_fragment_theme_list",
						"layout"), null);
		ViewInjector.injectViews(this, view);
		// The section dropdown starts hidden. toggleTypePanel decides whether to open or close it
		// by checking for GONE.
		typeFrame.setVisibility(View.GONE);
		updateNameView();
		bindListeners();
		// Must come after bindListeners, because headerView only exists once setupHeaderView has
		// run. Called any earlier, headerView would still be null.
		updateTopHeader(topCount);
		return view;
	}

	/**
	 * 根据选中板块更新板块名称
	 */
	private void updateNameView() {
		if (forum != null) {
			LayoutParams params = nameText.getLayoutParams();
			// In portrait the name gets a fixed width of 160dp, converted to pixels. In landscape
			// it wraps its text. Nothing changes until a section is known.
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.width = DensityUtil.dip2px(mContext, 160);
				nameText.setLayoutParams(params);
			} else {
				params.width = LayoutParams.WRAP_CONTENT;
				nameText.setLayoutParams(params);
			}
			nameText.setText(forum.getName());
		}
	}

	private void bindListeners() {
		nameText.setOnClickListener(this);
		postButton.setOnClickListener(this);
		// The refresh button is only wired when the inflated layout contains it.
		if (refreshButton != null) {
			refreshButton.setOnClickListener(this);
		}
		deleteLayout.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		typeFrame.setOnClickListener(this);
		setupHeaderView();
		themeList.setAdapter(themeAdapter);
		themeList.setHasMore(hasMore);
		themeList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HashMap<String, String> trackerMap = CommonParams.getParams(mContext);
                trackerMap.put("type", "2");
                EventTracker.getInstance().trackEvent(mContext, 1, "pressPost", trackerMap);
                // The tapped Theme is read from the row's tag stored under the "lib_tag_key" id,
                // not from the adapter position. Header rows shift positions, so the position
                // would not match the data.
                Theme theme = (Theme) view.getTag(CommonParams.getResourceId(
                        mContext, "lib_tag_key", "id"));
                Intent intent = ActivityContainer.getThemeDetailIntent(mContext, forum,
                        theme);
                startActivity(intent);
            }
        });
		themeList.setOnRefreshListener(new RefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-down reloads the current section from the start. If no section is known
				// yet, loadThemes first goes through section loading.
				loadThemes(forum);
			}

			@Override
			public void more() {
				// Paging passes lastThemeTime as the cursor and clearFirst=false, so new threads
				// are appended to displayedThemes instead of replacing them.
				new ThemeLoadTask(forum, lastThemeTime, false).start();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("ThemeListFragment", "onResume");
		// The first resume has no section, so the section list is loaded. Later resumes just push
		// the kept data back into the views, which may have been rebuilt.
		if (forum == null) {
			loadThemes((Section) null);
		} else {
            updateNameView();
            themeAdapter.setThemes(displayedThemes);
            themeList.setHasMore(hasMore);
            // A ready flag on ForumManager forces a single reload. The flag is cleared before
            // loading, so the next resume does not reload again.
            if (ForumManager.getInstance().isReady()) {
                ForumManager.getInstance().setReady(false);
                loadThemes(forum);
            }
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == getResId("lib_post_theme_ibtn", "id")) {
			EventTracker.getInstance().trackEvent(mContext, 1, "postNew",
					CommonParams.getParams(mContext));
			// Posting needs a section fid. Without a section, only the network check runs.
			if (forum != null) {
				Intent intent = ActivityContainer
						.getFragmentIntent(mContext,
								PublishThemeFragment.class);
				intent.putExtra("fid", forum.getFid());
				startActivity(intent);
			} else {
				NetworkUtil.getInstance(mContext).checkNetwork();
			}
		} else if (v.getId() == getResId("lib_theme_name", "id")) {
			toggleTypePanel();
		} else if (v.getId() == getResId("lib_refresh_theme_ibtn", "id")) {
			loadThemes(forum);
		} else if (v.getId() == (getResViewId("lib_delete_main_layout"))) {
			goBack();
		} else if (v.getId() == getResId("lib_search_button", "id")) {
			EventTracker.getInstance().trackEvent(mContext, 1, "pressSearch",
					CommonParams.getParams(mContext));
			startActivity(ActivityContainer.getFragmentIntent(mContext,
					SearchThemeFragment.class));
		} else if (v.getId() == getResId("lib_theme_type_framelayout", "id")) {
			// Tapping the dim backdrop around the dropdown closes it.
			typeFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * 开关板块列表
	 */
	private void toggleTypePanel() {
		// Slides the panel in: it starts one full panel height above its place and moves down to
		// rest.
		TranslateAnimation an1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		an1.setDuration(300);
		// Slides the panel out: it moves from rest to one full panel height above.
		TranslateAnimation an2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		an2.setDuration(300);
		if (typeFrame.getVisibility() == View.GONE) {
			typeFrame.setVisibility(View.VISIBLE);
			typeLayout.startAnimation(an1);
		} else {
			typeFrame.setVisibility(View.GONE);
			typeLayout.startAnimation(an2);
		}
		// A new adapter is set on every toggle, so the rows always reflect the current sections
		// and the highlighted current forum.
		SectionAdapter sectionListAdapter = new SectionAdapter();
		typeList.setAdapter(sectionListAdapter);
		typeList.setSelection(selectedTypeIndex);
		typeList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (NetworkUtil.getInstance(mContext)
                        .checkNetwork()) {
                    // A pick only takes effect when the network is available. Choosing the section
                    // already shown does not reload. The panel closes in every case.
                    String nameString = sections.get(position).getName();
                    selectedTypeIndex = position;
                    if ((nameString != null && !nameString
                            .equals(forum.getName()))) {
                        loadThemes(sections.get(position));
                    }
                }
                typeFrame.setVisibility(View.GONE);
            }
        });
	}

	private class SectionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns 0 when no section list has been loaded yet, so an empty dropdown is safe to
			// show.
			return sections == null || sections.size() == 0 ? 0 : sections
					.size();
		}

		@Override
		public Object getItem(int position) {
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						getResLayoutId("lib_item_theme_type"),
						null);
				// The tag caches the name TextView, so recycled rows skip findViewById.
				convertView
						.setTag((TextView) convertView
								.findViewById(getResViewId("lib_category_name")));
			}
			TextView textView = (TextView) convertView.getTag();
			String typeName = sections.get(position).getName();
			// Concatenating with "" makes a null name show as the text "null" instead of throwing.
			textView.setText("" + typeName);
			// The current section is highlighted by name match, not by index.
			if (null != forum && forum.getName().equals(typeName)) {
				textView.setSelected(true);
			} else {
				textView.setSelected(false);
			}
			return convertView;
		}
	}

	/**
	 * 请求获取板块数据,并在回调后更新帖子列表
	 * 
	 * @param forum
	 */
	private void loadThemes(Section forum) {
		// With a section given, threads are requested at once. With null, sections come from the
		// cached account when present, otherwise from SectionLoadTask, and in both cases threads
		// are then loaded for the chosen default.
		if (forum != null) {
			requestThemes(forum);
		} else {
			ForumAccount forumAccount = ForumManager
					.getInstance().getForumAccount(mContext);
			if (null == forumAccount) {// 获取账户信息
				new SectionLoadTask().start();
			} else {
				applySectionData(forumAccount);
				requestThemes(this.forum);
				updateNameView();
			}
		}
	}

	/**
	 * 请求更新帖子
	 * 
	 * @param forum
	 */
	private void requestThemes(Section forum) {
		// A full reload: lastTime 0 and clearFirst=true. A null section is ignored.
		if (forum != null) {
			new ThemeLoadTask(forum, 0, true).start();
		}
	}

	/**
	 * 更新帖子列表
	 * 
	 * @param isRefresh
	 */
	private void updateList(boolean isRefresh) {
		themeAdapter.setThemes(displayedThemes);
		themeList.setHasMore(hasMore);
		// Refresh and paging each end their own loading indicator. A refresh also jumps back to
		// the top.
		if (isRefresh) {
			themeList.onRefreshComplete(); // 通知下拉刷新数据处理完毕
			themeList.setSelection(0);
		} else {
			themeList.onGetMoreComplete();
		}
		// The empty view hides when a section is known and it has pinned or regular threads. For
		// example, topCount 2 with no regular threads still hides it, while no forum always shows
		// it.
		if (forum != null && (topCount != 0 || !displayedThemes.isEmpty())) {
			noContentLayout.setVisibility(View.GONE);
		} else {
			noContentLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新置顶帖子数量头部
	 * 
	 * @param topCount
	 */
	private void updateTopHeader(int topCount) {
		View headerLayout = headerView.findViewById(getResId(
				"header_layout", "id"));
		// A positive count shows the header with the formatted count. For example, 3 pinned
		// threads fills the "listisTop_num_info" pattern with 3. Zero or less hides the header.
		if (topCount > 0) {
			headerLayout.setVisibility(View.VISIBLE);
			TextView title = (TextView) headerView
					.findViewById(getResId("lib_theme_title", "id"));
			title.setText(String.format(getResString("listisTop_num_info"),
					topCount));
		} else {
			headerLayout.setVisibility(View.GONE);
		}
	}

	private void setupHeaderView() {
		headerView = LayoutInflater.from(mContext).inflate(
				getResId("lib_list_header", "layout"), null);
		// The header takes no data object but stays selectable, so it receives clicks.
		themeList.addHeaderView(headerView, null, true);

		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (forum != null) {
					// Each click flips the adapter's pinned-thread visibility and swaps the arrow
					// icon to match. Without a section, only the network check runs.
					boolean headerEnabled = themeAdapter.isHeaderEnabled();
					ImageView arrow = (ImageView) headerView
							.findViewById(getResId(
									"lib_icon_arrow", "id"));
					if (headerEnabled) {// 收缩
						arrow.setImageResource(getResDrawableId("lib_select_account_arrow"));
					} else {
						arrow.setImageResource(getResDrawableId("lib_forum_up_arrow"));
					}
					themeAdapter.setHeaderEnabled(!headerEnabled);
					themeAdapter.notifyDataSetChanged();
				} else {
					NetworkUtil.getInstance(mContext).checkNetwork();
				}

			}
		});
	}

	/**
	 * 帖子加载
	 */
	private class ThemeLoadTask extends LoginResponseTask {
		/**
		 * 板块信息
		 */
		private Section section;
		/**
		 * 是否重置之前已经加载的帖子
		 */
		private boolean clearFirst;
		/**
		 * 上次更新最后的帖子时间
		 */
		private long lastTime;
		/**
		 * 后台获取的顶置帖子
		 */
		private List<Theme> fetchedTopThemes;

		/**
		 * Hides the empty view while loading, so it does not flash before updateList decides
		 * again.
		 */
		public ThemeLoadTask(Section section, long lastTime, boolean clearFirst) {
			super(ThemeListFragment.this.mContext, ThemeListFragment.this.getResString("ThemeListFragment_6"));
			this.section = section;
			this.clearFirst = clearFirst;
			this.lastTime = lastTime;
			noContentLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		protected boolean checkNetworkUnavailable() {
			// A null section is treated like no network. The list is still finished, so the
			// refresh or paging indicator stops.
			boolean result = super.checkNetworkUnavailable() || section == null;
			if (result) {
				updateList(clearFirst);
			}
			return result;
		}

		protected ForumBaseResult fetchThemes(Object... arg0) {
			ThemeList themeList;
			ApiClient httpRequest = new ApiClient(ThemeListFragment.this.mContext);
			// Two requests run in sequence. The first one's thread list is kept in
			// fetchedTopThemes. Only the second result, which is paged by lastTime, is returned
			// and passed to onSuccess.
			themeList = (ThemeList) httpRequest.getThemeList(section.getFid(),
					-1, 1, false, 0).getContent();
			if (themeList != null && themeList.getThemeList() != null) {
				fetchedTopThemes = themeList.getThemeList();
			}
			return httpRequest.getThemeList(section.getFid(), -1, 2,
					false, lastTime);
		}

		/**
		 * 将帖子信息绑定到界面
		 * 
		 * @param data
		 */
		@Override
		protected void onSuccess(ForumBaseResult data) {
			// A reload replaces the regular threads, and only then switches forum to the requested
			// section. A section change therefore applies only after a successful load.
			if (clearFirst) {
				displayedThemes.clear();
			}
			if (clearFirst && forum != section) { // 重新加载帖子时更新当前板块
				forum = section;
			}
			ThemeList themeList = (ThemeList) data.getContent();
			if (themeList != null) {
				// Copies the thread and post counts into forum. By this point forum is already the
				// requested section for reloads.
				applySectionInfo(themeList);
				topCount = themeList.getStickCount();
				List<Theme> tempThemes = themeList.getThemeList();
				if (tempThemes != null && !tempThemes.isEmpty()) {
					displayedThemes.addAll(tempThemes);
					// The last thread's time is divided by 1000 to become the next paging cursor.
					// For example, a time of 123456000 gives 123456.
					lastThemeTime = tempThemes.get(tempThemes.size() - 1).getTime() / 1000;
				}
				// More exist while the server total exceeds the shown count. For example, total 45
				// with 40 shown sets true, and total 40 sets false.
				hasMore = themeList.getTotalCount() <= displayedThemes
						.size() ? false : true;
			}
			updateNameView();
			updateTopHeader(topCount);
		}

		@Override
		protected void onDialogCancelled() {
			updateList(clearFirst);
		}

		@Override
		protected void onPostExecute(ForumBaseResult result) {
			// The pinned list shared with the adapter is replaced only when the first request
			// produced one. Otherwise the previous pinned threads stay.
			if (fetchedTopThemes != null) {
				themes.clear();
				themes.addAll(fetchedTopThemes);
			}
			super.onPostExecute(result);
			// Runs after the base handling whatever the outcome, so the list and its indicators
			// are always updated.
			updateList(clearFirst); // 更新帖子
		}

		/**
		 * 更新板块信息
		 * 
		 * @param itemInfo
		 */
		private void applySectionInfo(ThemeList itemInfo) {
			forum.setThreadCount(itemInfo.getThreadCount());
			forum.setPostCount(itemInfo.getPostCount());
			forum.setTodayPostCount(itemInfo.getTodayPostCount());
		}

        @Override
        protected Object runInBackground(Object[] params) {
            return fetchThemes(params);
        }
	}

	/**
	 * 板块数据加载: 获取板块列表信息
	 */
	private class SectionLoadTask extends LoginResponseTask {
		private SectionLoadTask() {
			super(ThemeListFragment.this.mContext, ThemeListFragment.this.getResString("ThemeListFragment_6"));
		}

		@Override
		protected boolean checkNetworkUnavailable() {
			// If the fragment is detached or its activity is finishing, the task cancels itself
			// and reports unavailable, so no view work follows.
			if (getActivity() != null && !getActivity().isFinishing()) {
				boolean flag = super.checkNetworkUnavailable();
				if (flag) {
					updateList(true);
				}
				return flag;
			} else {
				cancel(true);
				return true;
			}
		}

		/**
		 * 耗时操作.调用接口获取板块信息
		 * 
		 * @return
		 */
		protected ForumBaseResult fetchSections(Object... args) {
			return ForumManager
					.getInstance().refreshForumAccount(ThemeListFragment.this.mContext);
		}

		@Override
		protected void onDialogCancelled() {
			updateList(true);
		}

		@Override
		protected void onSuccess(ForumBaseResult body) {
			// Sets sections and the default section, then starts the thread load for that section.
			ForumAccount forumAccount = (ForumAccount) body
					.getContent();
			applySectionData(forumAccount);
			updateNameView();
			requestThemes(forum);
		}

		@Override
		protected void onPostExecute(ForumBaseResult result) {
			super.onPostExecute(result);
			// Always ends the refresh state and updates the empty view, even when the fetch
			// failed.
			updateList(true);
		}

        @Override
        protected Object runInBackground(Object[] params) {
            return fetchSections(params);
        }

	}

	private void applySectionData(ForumAccount forumAccount) {
		// forumAccount must be non-null here. Both callers check for null or take it from a
		// successful result.
		sections = forumAccount.getSectionList();
		forum = pickDefaultSection(sections);
	}

	/**
	 * 获取用户加入的板块
	 * 
	 * @param sections
	 * @return
	 */
	private Section pickDefaultSection(List<Section> sections) {
		Section temp = null;
		if (sections == null || sections.isEmpty()) {
			return temp;
		} else {
			if (("forum_show_normal").equals(showType)) {
				temp = sections.get(0);
			} else if (("forum_show_customer").equals(showType)) {
				for (Section section : this.sections) {
					// In customer mode, each section's fid is compared against the cached
					// account's fid. The first match wins, and with no match the first section is
					// used.
					if (section.getFid() == ForumManager
							.getInstance().getForumAccount(mContext)
							.getFid()) {
						temp = section;
						break;
					}
				}
				if (temp == null) {
					temp = sections.get(0);
				}
			}
		}
		return temp;
	}
}
