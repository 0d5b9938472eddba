/*
 * Shows a forum user's profile, identified by a "uid" argument or a passed Friend, as either the
 * current account's own profile or another user's. For another user it shows a send-message button
 * and a friend-source badge; for the own profile it shows collection and theme shortcuts. Every
 * onResume loads the forum statistics: from ForumManager's cache for the own uid when present,
 * otherwise through UserInfoLoadTask. It also binds the identity from the account, from the passed
 * friend, or via FriendLoadTask. The tasks write the shared fields userInfo, friend, credits and
 * games, then rebind views, and each bind path first checks getActivity().
 */
package com.evdavan.sdk.ui.forum;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CreditItem;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.Friend;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.ForumManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.LoginResponseTask;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.theme.GameAdapter;
import com.evdavan.sdk.ui.view.CustomHorizontalView;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.PermissionUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserProfileFragment extends BaseFragment {
  private GameAdapter gameAdapter;
  /**
   * Rows for CreditListAdapter. Always reassigned from userInfo's credit list before bindUserInfo
   * creates the adapter.
   */
  private ArrayList<CreditItem> credits;
  private ForumInformation userInfo;
  private Account account;
  private List<Game> games;
  /**
   * -1 means no source badge. bindAccount resets it to -1, bindFriend copies it from the friend,
   * and updateSourceView hides the source layout at -1.
   */
  private int friendSource = -1;
  private Friend friend;
  @ViewMapping(str_ID = "lib_recent_play_game_textview", type = "id")
  private TextView recentPlayGameView;
  @ViewMapping(str_ID = "lib_forum_information", type = "id")
  private TextView forumInfoView;
  @ViewMapping(str_ID = "lib_forum_user_group_tag", type = "id")
  private TextView userGroupTag;
  @ViewMapping(str_ID = "lib_forum_register_time_tag", type = "id")
  private TextView registerTimeTag;
  @ViewMapping(str_ID = "lib_forum_online_time_tag", type = "id")
  private TextView onlineTimeTag;
  @ViewMapping(str_ID = "lib_forum_lastvisit_time_tag", type = "id")
  private TextView lastVisitTimeTag;
  @ViewMapping(str_ID = "lib_forum_lastpublish_time_tag", type = "id")
  private TextView lastPublishTimeTag;
  @ViewMapping(str_ID = "lib_forum_person_avatar", type = "id")
  private ImageView avatarView;
  @ViewMapping(str_ID = "lib_forum_name", type = "id")
  private TextView nicknameView;
  @ViewMapping(str_ID = "lib_send_message", type = "id")
  private TextView sendMessageButton;
  @ViewMapping(str_ID = "lib_forum_usergroup", type = "id")
  private TextView userGroupView;
  @ViewMapping(str_ID = "lib_forum_register_time", type = "id")
  private TextView registerTimeView;
  @ViewMapping(str_ID = "lib_forum_online_time", type = "id")
  private TextView onlineTimeView;
  @ViewMapping(str_ID = "lib_forum_lastvisit_time", type = "id")
  private TextView lastVisitTimeView;
  @ViewMapping(str_ID = "lib_forum_lastpublish_time", type = "id")
  private TextView lastPublishTimeView;
  @ViewMapping(str_ID = "lib_my_collection", type = "id")
  private TextView myCollectionView;
  @ViewMapping(str_ID = "lib_my_theme", type = "id")
  private TextView myThemeView;
  @ViewMapping(str_ID = "lib_personal_layout", type = "id")
  private LinearLayout personalLayout;
  @ViewMapping(str_ID = "lib_credit_list", type = "id")
  private ListView creditListView;
  @ViewMapping(str_ID = "game_layout", type = "id")
  private View gameLayout;
  @ViewMapping(str_ID = "lib_recent_play_game_layout", type = "id")
  private CustomHorizontalView recentGamesLayout;
  @ViewMapping(str_ID = "source_layout", type = "id")
  private View sourceLayout;
  @ViewMapping(str_ID = "source_msg", type = "id")
  private TextView sourceMsgView;
  @ViewMapping(str_ID = "source_mark", type = "id")
  private ImageView sourceMarkView;
  /**
   * The profile being viewed. It comes from "uid" and is replaced by the friend's id whenever a
   * "friend" argument is present.
   */
  private long uid;
  private ScrollView scrollView;

  @Override protected void onInitData() {
    if (getArguments() != null) {
      // getLong yields 0 when the key is absent.
      uid = getArguments().getLong("uid");
      if (getArguments().containsKey("friendSource")) {
        friendSource = getArguments().getInt("friendSource");
      }

      if (getArguments().containsKey("friend")) {
        friend = getArguments().getParcelable("friend");
        if (friend != null) {
          uid = friend.getUserId();
        }
      }
    }
    // May be null. Then setupListeners leaves the personal layout visible and updateSendButton
    // hides the send button.
    account = mCorePlatform.getCurrentAccount(mContext);
  }

  @Override protected void onInitTitle(boolean isShowTitle) {
    // Passes true regardless of the argument, so the title is always shown.
    super.onInitTitle(true);
    mTitleLayout.setTitle(getResString("ForumInfoFragment_1"));
  }

  @Override protected View onInitView(View convertView) {
    scrollView =
        (ScrollView) mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_forum_info"), null);
    ViewInjector.injectViews(this, scrollView);
    setupListeners();

    return scrollView;
  }

  @Override protected void onInitViewData() {
    userGroupTag.setText(getResString("lib_user_group"));
    sendMessageButton.setText(getResString("lib_send_message"));
    recentPlayGameView.setText(getResString("lib_recent_play_game"));
    forumInfoView.setText(getResString("lib_forum_information"));
    myCollectionView.setText(getResString("lib_my_collections"));
    myThemeView.setText(getResString("lib_my_themes"));
    registerTimeTag.setText(getResString("lib_register_time"));
    onlineTimeTag.setText(getResString("lib_online_time"));
    lastVisitTimeTag.setText(getResString("lib_last_visit"));
    lastPublishTimeTag.setText(getResString("lib_last_publish"));
  }

  private void setupListeners() {
    // games is set only by bindAccount or bindFriend, so unless one of them has run, this hides
    // the game layout.
    updateGameList();
    // Collection and theme shortcuts belong to the own profile and are hidden for any other uid.
    if (account != null && uid != account.getUserId()) {
      personalLayout.setVisibility(View.GONE);
    }

    updateSendButton();

    myCollectionView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        switchFragment(CollectionFragment.class, null);
      }
    });

    myThemeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        switchFragment(SubjectFragment.class, null);
      }
    });

    sendMessageButton.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        HashMap<String, String> paramMap = CommonParams.getCommonParams(mContext);
        paramMap.put("type", "2");
        EventTracker.getInstance().trackEvent(mContext, 1, "sendMessage", paramMap);
        openChat();
      }
    });

    scrollToTop(scrollView);
  }

  /**
   * The button shows only when a logged-in account views someone else, and in that case the name
   * width is limited to make room for it.
   */
  private void updateSendButton() {
    if (account != null && uid != account.getUserId()) {
      sendMessageButton.setVisibility(View.VISIBLE);
      adjustNameWidth();
    } else {
      sendMessageButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Rotation changes the screen width that adjustNameWidth uses, so the widths are recomputed.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateSendButton();
  }

  private void openChat() {
    startChatActivity();
  }

  /**
   * Leaves 180dp for the other views in the row. For example, on a 1080px-wide screen where dp2px
   * returns 540, the nickname and source text get at most 540px.
   */
  private void adjustNameWidth() {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int widthDP = DensityUtil.dp2px(mContext, 180);
    int widthPx = screenWidth - widthDP;
    nicknameView.setMaxWidth(widthPx);
    sourceMsgView.setMaxWidth(widthPx);
  }

  /**
   * Needs a Friend object, either passed in or loaded by FriendLoadTask. The chat intent starts
   * only when the permission callback reports granted; a denial does nothing.
   */
  private void startChatActivity() {
    if (friend != null) {
      PermissionUtil.requestPermission(mContext, false, new PermissionUtil.PermissionCallback() {
        @Override public void onPermissionResult(boolean granted) {
          if (granted) {
            Intent intent = ActivityContainer.createChatIntent(mContext, friend.getUserId() + "", friend.getNickname());
            startActivity(intent);
          }
        }
      });
    }
  }

  /**
   * Runs on every resume so data refreshes after returning from other screens. Without a current
   * account, nothing is loaded.
   */
  @Override public void onResume() {
    super.onResume();
    Account account = mCorePlatform.getCurrentAccount(mContext);
    if (account == null) {
      return;
    }
    loadUserInfo(account);
    refreshUser(account);
  }

  /**
   * Without a friend, the own uid binds the account at once, and the friend record is still
   * fetched when the network is up, which also refreshes the account's games. With a friend,
   * whichever identity matches is bound.
   */
  private void refreshUser(Account account) {
    if (friend == null) {
      if (uid == account.getUserId()) {
        bindAccount(account);
      }
      if (NetworkUtil.getInstance(mContext).isNetworkAvailable(false)) {
        new FriendLoadTask(account, uid).execute();
      }
    } else {
      if (friend.getUserId() == account.getUserId()) {
        bindAccount(account);
      } else {
        bindFriend();
      }
    }
  }

  /**
   * A userInfo already held is reused. The own uid tries ForumManager's cached config before the
   * network, while other users always go to the network.
   */
  private void loadUserInfo(Account account) {
    if (userInfo == null) {
      if (uid == account.getUserId()) {
        userInfo = ForumManager.getInstance().getForumConfig();
        if (userInfo != null) {
          credits = userInfo.getCreditList();
          bindUserInfo();
        } else {
          loadUserInfoRemote();
        }
      } else {
        loadUserInfoRemote();
      }
    } else {
      credits = userInfo.getCreditList();
      bindUserInfo();
    }
  }

  private void bindAccount(Account account) {
    friendSource = -1;
    if (!TextUtils.isEmpty(account.getAvatar())) {
      ImageLoader.getInstance(mContext).showHeadImage(avatarView, account.getAvatar());
    }
    nicknameView.setText(account.getNick());
    updateSourceView();
    games = account.getUserGames();
    updateGameList();
  }

  private void bindFriend() {
    // uid is synced to the friend's id so later comparisons and requests target the same user.
    friendSource = friend.getFriendSource();
    uid = friend.getUserId();
    if (!TextUtils.isEmpty(friend.getAvatar())) {
      ImageLoader.getInstance(mContext).showHeadImage(avatarView, friend.getAvatar());
    }
    nicknameView.setText(friend.getNickname());
    updateSourceView();
    games = friend.getUserGames();
    updateGameList();
  }

  private void updateSourceView() {
    if (friendSource == -1) {
      sourceLayout.setVisibility(View.GONE);
    } else {
      sourceLayout.setVisibility(View.VISIBLE);
      // Cases 1 and 2 share an icon, and any value not listed gets the default icon.
      switch (friendSource) {
        case 0:
          sourceMarkView.setImageResource(getResDrawableId("lib_nickname"));
          break;
        case 1:
          sourceMarkView.setImageResource(getResDrawableId("lib_mail_list_normal"));
          break;
        case 2:
          sourceMarkView.setImageResource(getResDrawableId("lib_mail_list_normal"));
          break;
        case 3:
          sourceMarkView.setImageResource(getResDrawableId("lib_address_book"));
          break;
        case 4:
          sourceMarkView.setImageResource(getResDrawableId("lib_weibo_logo_normal"));
          break;
        default:
          sourceMarkView.setImageResource(getResDrawableId("lib_source_from_game"));
          break;
      }
      sourceMsgView.setText(friend.getSourceText());
    }
  }

  private void updateGameList() {
    if (games == null || games.isEmpty()) {
      gameLayout.setVisibility(View.GONE);
    } else {
      gameLayout.setVisibility(View.VISIBLE);
      // A new adapter is built on each call, replacing the previous list's content.
      gameAdapter = new GameAdapter(getActivity(), games);
      recentGamesLayout.setAdapter(gameAdapter);
      recentGamesLayout.refreshLayout(false);
    }
  }

  private void bindUserInfo() {
    // Async tasks can finish after the fragment is detached, so nothing is bound then.
    if (getActivity() == null) {
      return;
    }

    if (userInfo != null) {
      creditListView.setVisibility(View.VISIBLE);
      nicknameView.setText(userInfo.getNickname());
      userGroupView.setText(userInfo.getGroupTitle());
      lastPublishTimeView.setText(userInfo.getLastPostTime());
      lastVisitTimeView.setText(userInfo.getLastVisitTime());
      onlineTimeView.setText(String.format(getResString("ForumInfoFragment_3"),
          userInfo.getOnlineTime()));
      registerTimeView.setText(userInfo.getRegTime());
      // The adapter reads the credits field on every call, so it must be assigned before this
      // point.
      creditListView.setAdapter(new CreditListAdapter());
      scrollToTop(scrollView);
    } else {
      creditListView.setVisibility(View.GONE);
    }
  }

  private void loadUserInfoRemote() {
    // refresh from network
    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
      new UserInfoLoadTask().execute();
    }
  }

  /**
   * Fetches the Friend record for userId through ApiClient. On success it replaces the friend
   * field and rebinds; on failure it falls back to what is already loaded.
   */
  private class FriendLoadTask extends ResponseDialogCallback {

    private Account account;
    private long userId;

    private FriendLoadTask(Account account, long userId) {
      super(mContext, "", false);
      this.account = account;
      this.userId = userId;
    }

    @Override protected StandardBaseResult<?> doInBackground(Object... params) {
      return loadFriend(params);
    }

    protected StandardBaseResult<?> loadFriend(Object... params) {
      ApiClient client = new ApiClient(mContext);
      return client.getFriendInfo(account, userId);
    }

    @Override protected void onFriendLoaded(StandardBaseResult<?> baseResult) {
      // Replacing the field also lets startChatActivity open a chat with this user.
      friend = (Friend) baseResult.getResult();
      if (friend != null) {
        if (getActivity() != null) {
          bindFriend();
        }
        // When the fetched record is the current user, its game list is copied into the account,
        // which is then stored and broadcast through AccountManager.
        if (account != null && friend.getUserId() == account.getUserId()) {
          account.setUserGames(friend.getUserGames());
          AccountManager.getInstance().setCurrentAccount(mContext, account);
          AccountManager.getInstance().notifyAccountChanged(account);
        }
      }
    }

    @Override protected void onLoadFailed(StandardBaseResult<?> baseResult) {
      if (getActivity() == null) {
        return;
      }
      // For another user, the nickname falls back to the forum info's nickname when that has
      // loaded.
      if (userInfo != null && account != null && uid != account.getUserId()) {
        nicknameView.setText(userInfo.getNickname());
      }
      updateGameList();
    }
  }

  /**
   * Fetches forum statistics for the current uid, with a loading text taken from
   * "ForumInfoFragment_4".
   */
  private class UserInfoLoadTask extends LoginResponseTask {
    private UserInfoLoadTask() {
      super(mContext, getResString("ForumInfoFragment_4"));
    }

    @Override protected ForumBaseResult doInBackground(Object... params) {
      return fetchUserInfo(params);
    }

    protected ForumBaseResult fetchUserInfo(Object... params) {
      ApiClient client = new ApiClient(mContext);
      return client.getForumInformation(uid);
    }

    @Override protected void onSuccess(ForumBaseResult result) {
      userInfo = (ForumInformation) result.getContent();
      if (userInfo != null) {
        // save userinfo
        Account account = mCorePlatform.getCurrentAccount(mContext);
        // Only the own profile's info is stored in ForumManager, which loadUserInfo reads on the
        // next resume.
        if (account != null && uid == account.getUserId()) {
          ForumManager.getInstance().setForumConfig(userInfo);
        }
        credits = userInfo.getCreditList();
        bindUserInfo();
      }
    }
  }

  private class CreditListAdapter extends BaseAdapter {
    @Override public int getCount() {
      return credits.size();
    }

    @Override public Object getItem(int position) {
      return credits.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      CreditViewHolder holder = null;
      if (convertView == null) {
        // Ids are resolved by name at runtime, and views are looked up by hand instead of through
        // ViewInjector.
        int resId = getResId("lib_credit_list_item", "layout");
        convertView = LayoutInflater.from(mContext).inflate(resId, null);
        holder = new CreditViewHolder();
        int nameResId = getResId("lib_credit_name", "id");
        holder.nameView = (TextView) convertView.findViewById(nameResId);
        int valueResId = getResId("lib_forum_credit", "id");
        holder.valueView = (TextView) convertView.findViewById(valueResId);
        convertView.setTag(holder);
      } else {
        holder = (CreditViewHolder) convertView.getTag();
      }

      CreditItem item = credits.get(position);
      holder.nameView.setText(item.getTitle());
      // The count is converted to a String first, because setText(int) would treat the number as a
      // resource id.
      holder.valueView.setText(Integer.toString(item.getCount()));
      return convertView;
    }

    class CreditViewHolder {
      private TextView nameView;
      private TextView valueView;
    }
  }
}
