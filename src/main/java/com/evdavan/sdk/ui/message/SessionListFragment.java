/*
 * Shows the current account's chat and system sessions, builds the list from local storage and
 * refreshes it from the server. onResume rebuilds from local data, then fetches the session list
 * from the network the first time or while the platform cache flag is on. A successful fetch saves
 * the sessions locally, rebuilds the list and turns that flag off. Every request outcome ends in
 * updateEmptyState, which also stops the refresh spinner and hides the title progress. Tapping a
 * row reports a read event and opens the matching detail fragment, and scrolling pauses avatar
 * loading.
 */
package com.evdavan.sdk.ui.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ChatMessage;
import com.evdavan.sdk.bean.ChatSession;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Session list fragment
 */
public class SessionListFragment extends BaseFragment implements OnScrollListener {

    @ViewMapping(str_ID = "lib_session_listview", type = "id")
    private RefreshListView sessionListView;

    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private ViewGroup emptyView;

    private SessionListAdapter adapter;

    /**
     * The fragment's working list, rebuilt by reloadSessions and handed to the adapter, which
     * copies it.
     */
    private List<ChatSession> sessions = new ArrayList<ChatSession>();

    /**
     * Non-top sessions last read from local storage; a successful fetch empties it before the
     * reload reassigns it.
     */
    private List<Session> normalSessions = new ArrayList<Session>();

    /**
     * Whether onResume has already started one network fetch.
     */
    private boolean loaded;

    @Override
    protected void onInitData() {
        adapter = new SessionListAdapter(mContext, sessions);
        // Opening this screen clears the stored new-message flag.
        AppPreferences.getInstance().getMessagePreferences().setHasNewMessage(mContext, false);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always shows the title, whatever isShowTitle says.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SessionListFragment_1"));
    }

    @Override
    protected View onInitView(View view) {
        View contentview = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_session_list"), null);
        ViewInjector.injectViews(this, contentview);
        initListView();
        return contentview;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void initListView() {
        sessionListView.setAdapter(adapter);
        sessionListView.setTipsText(getResString("lib_evdavan_refresh_tips"));
        sessionListView.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts the session fetch and an account sync at once; each
                // rebuilds the list when it ends.
                fetchSessions();
                loadRemoteSessions();
            }

            @Override
            public void more() {
            }
        });
        sessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatSession session = (ChatSession) parent.getItemAtPosition(position);
                // Guard against rows with no item behind them.
                if (session == null) {
                    return;
                }
                reportSessionRead(session);
                if (session.isSystemSession()) {
                    openSystemSession(session);
                } else {
                    openSession((Session) session);
                }
            }
        });
        sessionListView.setOnScrollListener(this);
    }

    /**
     * Maps the session kind to a report type, e.g. a system session of type 2 sends "4" and a
     * game-sale session "5"; system sessions of other types send nothing.
     */
    private void reportSessionRead(ChatSession session) {
        String type = null;
        if (session.isSystemSession()) {
            switch (session.getSessionType()) {
                case 2:
                    type = "4";
                    break;
                case 3:
                    type = "3";
                    break;
                case 1:
                    type = "2";
                    break;
                default:
                    break;
            }
        } else {
            if (session.isGameSale()) {
                type = "5";
            } else {
                type = "1";
            }
        }
        if (type != null) {
            HashMap<String, String> params = CommonParams.getCommonParams(mContext);
            params.put("type", type);
            EventTracker.getInstance().report(mContext, 1, "readMessage", params);
        }
    }

    private void loadRemoteSessions() {
        mCorePlatform.syncAccount(mContext, new CorePlatform.ResultCallback() {
            @Override
            public void onResult(StandardBaseResult<?> result) {
                // The sync result is not checked; the list is rebuilt from local data either way.
                reloadSessions();
            }
        });
    }

    private void openSystemSession(ChatSession session) {
        Bundle bundle = new Bundle();
        SystemSession sysSession = (SystemSession) session;
        bundle.putParcelable("session", sysSession);
        switchFragment(SystemMessageFragment.class, bundle);

        // The stored new-message flag is only written when it is set, which avoids a needless
        // database update.
        if (sysSession.isHasNewMessage()) {
            ChatDataManager.getInstance(mContext).setSystemSessionHasNewMessage(mCorePlatform.getCurrentAccount(mContext), sysSession,
                    false);
        }
    }

    private void openSession(Session session) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("session", session);
        // Game-sale sessions open a detail screen rather than the chat screen.
        if (session.isGameSale()) {
            switchFragment(MessageDetailFragment.class, bundle);
        } else {
            switchFragment(ChatMessageFragment.class, bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadSessions();
        // The first resume always fetches; later resumes fetch only while the platform cache flag
        // is enabled.
        if (!loaded || mCorePlatform.isCacheEnabled(mContext)) {
            loaded = true;
            fetchSessions();
        }
    }

    /**
     * Builds the order shown: system sessions and non-top sessions sorted together by last message
     * time, then top sessions put in front in the order storage returns them. If there are no
     * non-top sessions, system sessions keep their stored order.
     */
    private void reloadSessions() {
        sessions.clear();

        List<SystemSession> systemSessionMessages = ChatDataManager.getInstance(mContext).getSystemSessions(
                mCorePlatform.getCurrentAccount(mContext));
        sessions.addAll(systemSessionMessages);

        normalSessions = ChatDataManager.getInstance(mContext).getNonTopSessions(mCorePlatform.getCurrentAccount(mContext));
        if (normalSessions != null && !normalSessions.isEmpty()) {
            sessions.addAll(normalSessions);
            sortSessions();
        }

        List<Session> topSessionMessages = ChatDataManager.getInstance(mContext).getTopSessions(mCorePlatform.getCurrentAccount(mContext));
        if (topSessionMessages != null) {
            sessions.addAll(0, topSessionMessages);
        }
        adapter.updateSessions(sessions);
        // All sessions are loaded at once, so paging is switched off.
        sessionListView.setHasMore(false);
        updateEmptyState();
    }

    /**
     * Sorts newest first with sessions lacking a last message at the end; e.g. timestamps 100 and
     * 200 compare to 1, so 200 comes first. Equal times keep their order because Collections.sort
     * is stable.
     */
    private void sortSessions() {
        if (sessions.size() > 1) {
            Collections.sort(sessions, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareSessions((ChatSession) obj1, (ChatSession) obj2);
                }

                public int compareSessions(ChatSession session1, ChatSession session2) {
                    ChatMessage message1 = session1.getLastMessage();
                    ChatMessage message2 = session2.getLastMessage();
                    if (message1 == null && message2 == null) {
                        return 0;
                    } else if (message1 == null) {
                        // 将消息排在最后面
                        return 1;
                    } else if (message2 == null) {
                        // 将消息排在最后面
                        return -1;
                    }
                    if (message1.getTimestamp() < message2.getTimestamp()) {
                        return 1;
                    } else if (message1.getTimestamp() > message2.getTimestamp()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Also serves as the end step of every request path: it completes the pull refresh and hides
     * the title progress even on failure.
     */
    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            sessionListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            sessionListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        sessionListView.onRefreshComplete();
        adapter.notifyDataSetChanged();
        mTitleLayout.hiddenMiddleProgressView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Idle scrolling turns avatar loading back on, which redraws the visible rows.
                adapter.setLoadAvatars(true);
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                // Touch scrolls and flings pause avatar loading to avoid starting image loads for
                // rows that pass by quickly.
                adapter.setLoadAvatars(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The request shows title progress on start, and on success saves the result and rebuilds from
     * storage. Network errors, no network or failure only refresh the empty state, so stored
     * sessions stay on screen.
     */
    private void fetchSessions() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setResultCallback(new RequestManager.SimpleResponseCallback() {
            @Override
            public void onStart() {
                super.onStart();
                mTitleLayout.showMiddleProgressView(getResString("SessionListFragment_middle_progress_str"));
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                updateEmptyState();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                updateEmptyState();
            }

            @Override
            public void onFail(StandardBaseResult result) {
                super.onFail(result);
                updateEmptyState();
            }

            @Override
            public void onSuccess(StandardBaseResult result) {
                saveResponseSessions(result);
                reloadSessions();

                // Cleared after success so later resumes skip the network fetch until the flag is
                // set again.
                mCorePlatform.setCacheEnabled(mContext, false);
            }

            @SuppressWarnings("unchecked")
            private void saveResponseSessions(StandardBaseResult result) {

                // normalSessions is emptied here; reloadSessions then reassigns it from storage.
                if (normalSessions != null) {
                    normalSessions.clear();
                }

                List<Session> remoteSession = (List<Session>) result.getResult();
                // An empty or null result saves nothing, so sessions already stored stay in the
                // rebuilt list.
                if (remoteSession != null && !remoteSession.isEmpty()) {

                    ChatDataManager.getInstance(mContext).saveSessions(mCorePlatform.getCurrentAccount(mContext),
                            remoteSession);
                }
            }
        }).setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                // Fetches the session list for the account that is current when the request runs.
                return new ApiClient(mContext).fetchSessionList(mCorePlatform
                        .getCurrentAccount(mContext));
            }

        });

        RequestManager.getInstance().request(mContext, builder.build());
    }

}
