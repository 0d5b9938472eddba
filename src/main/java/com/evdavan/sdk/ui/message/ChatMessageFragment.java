/*
 * Shows one chat conversation, polls the server for its messages and sends text and image replies.
 * The conversation is either passed in as a Session or resolved from a target user id on each
 * poll, and it is stored in the shared session field that later sends, saves and titles all read.
 * A scheduler posts a fetch to the main-thread handler every three seconds; results are saved
 * through ChatDataManager, merged into loadedMessages and rebuilt into displayMessages, which
 * backs the adapter. Outgoing messages are created locally with a negative id, then move through
 * status 2, 0 or 1 as SendMessageCallback receives the request outcome, and polling pauses while
 * one is in status 2. Keyboard resizes reach the handler as messages that set the list height.
 */
package com.evdavan.sdk.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.evdavan.pay.async.AsyncLoader;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.forum.BigBitmapFragment;
import com.evdavan.sdk.ui.forum.PhotoSelector;
import com.evdavan.sdk.ui.view.ChatListView;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listens for size changes of the base view so the list can be resized when the soft keyboard
 * opens or closes.
 */
public class ChatMessageFragment extends BaseFragment implements ResizeLayout.OnResizeListener {

    @ViewMapping(str_ID = "lib_message_listview", type = "id")
    private ChatListView messageListView;
    @ViewMapping(str_ID = "lib_message_send", type = "id")
    private Button sendButton;
    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private View noContentLayout;
    @ViewMapping(str_ID = "lib_reply_edit", type = "id")
    private EditTextWithClearButton replyEdit;

    /**
     * Messages from the server and the local database that make up this conversation; older pages
     * are inserted at the front, so index 0 holds the oldest row loaded so far.
     */
    private List<Message> loadedMessages = new ArrayList<Message>();
    /**
     * The exact list the adapter renders; refreshMessageList rebuilds it from loadedMessages,
     * recent sent rows and rows already on screen.
     */
    private List<Message> displayMessages = new ArrayList<Message>();
    private MessageAdapter adapter;
    /**
     * Despite its name, this holds the message id returned by findLastOtherSenderTime, and
     * onDestroy saves it for the session when it is positive.
     */
    private long latestMessageTime;

    /**
     * Set to false only after loading older messages from the database returns nothing, which
     * stops further no-more toasts.
     */
    private boolean hasMore = true;
    private Session session;
    private String toUserId;
    private String toUserName;
    /**
     * Zero means the arguments carried a Session; any other value means only the target user id
     * and name were given, and the session is fetched during polling.
     */
    private int comeFrom = 0;

    private ArrayList<GalleryItem> photos;
    /**
     * Only the first poll passes true into fetchSessionMessages, which decides whether the request
     * builder gets a URL from a resource string.
     */
    private boolean isFirstRequest = true;
    /**
     * Updated by the adapter's scroll callback and read after each poll to decide whether the list
     * should jump to the newest message.
     */
    private boolean isAtBottom = false;
    /**
     * Its threads only post to the handler, so fetches are still started on the main thread.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
    /**
     * True while a send is in status 2; each poll that finds it set is skipped, so a poll does not
     * rebuild the list in the middle of a send.
     */
    private boolean isSending = false;
    private static final String logTag = "i";

    @Override
    protected void onInitData() {
        // Without arguments, session, toUserId and toUserName stay null, and sends, title and
        // polling must handle that.
        if (getArguments() != null) {
            comeFrom = getArguments().getInt("comeFrom");
            if (comeFrom == 0) {
                session = getArguments().getParcelable("session");
            } else {
                toUserId = getArguments().getString("toUserId");
                toUserName = getArguments().getString("toUserName");
            }
        }
        setIsSameLayoutBetweenLandAndPort(false);

        // The anonymous adapter tracks whether the last row is visible. For example first 10,
        // visible 8, total 19 gives 18 >= 18, so isAtBottom becomes true.
        adapter = new MessageAdapter(mContext, displayMessages) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                isAtBottom = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        };

        // photos keeps the list that this selector returns, and onActivityResult compares its size
        // before and after the picker returns.
        mPhotoSelector = new PhotoSelector(mContext);
        photos = mPhotoSelector.getSelectedImages();
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever the caller asked, so this screen always shows its title bar.
        super.onInitTitle(true);

        mTitleLayout.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleLayout.setRightTextViewDrawable(getResDrawableId("lib_button_chatmessage_selector"));
        updateTitle();
    }

    /**
     * A session of type 2 is titled by its subject and any other type by the other user's name;
     * with no session yet, the name from the arguments is used if it is not empty.
     */
    private void updateTitle() {
        if (session != null) {
            if (session.getSessionType() == 2) {
                mTitleLayout.setTitle(session.getSubject());
            } else {
                mTitleLayout.setTitle(session.getToUserName());
            }
        } else {
            if (!TextUtils.isEmpty(toUserName)) {
                mTitleLayout.setTitle(toUserName);
            }
        }
    }

    @Override
    protected View onInitView(View rootView) {
        // The base view reports size changes to onResize, which drives the height changes in the
        // handler.
        mFragmentBaseView.setOnResizeListener(this);
        View v = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_message_list"), null);

        // Injection has to come before initReplyHint and bindListeners, because both use the
        // injected views.
        ViewInjector.injectViews(this, v);

        initReplyHint();

        bindListeners();

        return v;
    }

    private void initReplyHint() {
        replyEdit.setHint(getResString("lib_reply_subject"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Clearing every pending message and runnable drops stale resize messages, but it also
        // drops a poll or delayed goBack that is already queued; the scheduler posts the next poll
        // three seconds later.
        handler.removeCallbacks(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // The trimmed draft is saved only for a known session, because drafts are keyed by session
        // id; in user-id mode before a session exists it is lost.
        String reply = replyEdit.getText().toString().trim();
        if (session != null) {
            AppPreferences.getInstance().getMessagePreferences()
                    .saveDraft(mContext, session.getSessionId(), reply);
        }
        goBack();
    }

    @Override
    protected void onInitRequest() {
        super.onInitRequest();
        // Starts 10 ms after this call, then fires every 3000 ms until onDestroy shuts the
        // scheduler down.
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // A send in progress skips this tick but does not cancel later ones.
                        if (isSending) {
                            return;
                        }
                        fetchSessionMessages(isFirstRequest);
                        if (isFirstRequest) {
                            isFirstRequest = false;
                        }
                    }
                });
            }
        }, 10, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Created on the main thread, so the list view changes below run on it. Message 0 shrinks the
     * list by arg1 pixels and scrolls to the end; message 1 has arg1 of 0, which makes the list as
     * tall as the screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            ViewGroup.LayoutParams lp = messageListView.getLayoutParams();
            switch (msg.what) {
            case 0:
                // For example a 1920 px screen with arg1 720 gives the list a height of 1200 px.
                lp.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                messageListView.setLayoutParams(lp);
                messageListView.setSelection(displayMessages.size());
                break;
            case 1:
                lp.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                messageListView.setLayoutParams(lp);
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A value of 0 means no poll has found a message from another sender, so nothing is
        // written.
        if (session != null && latestMessageTime > 0) {
            AppPreferences.getInstance().getMessagePreferences()
                    .saveLastMessageId(mContext, session.getSessionId(), latestMessageTime);
        }
        // shutdownNow stops future ticks, but polls already posted to the handler can still run
        // after this.
        scheduler.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    private void bindListeners() {

        // Pull-to-refresh is turned off; older history comes only through the more() callback, and
        // new messages come from polling.
        messageListView.setRefreshEnable(false);

        adapter.setListener(new MessageAdapter.MessageAdapterListener() {

            @Override
            public void onResend(Message message) {
                resendMessage(message);
            }

            @Override
            public void onDelete(Message message) {
                confirmDeleteMessage(message);
            }

            // Opens the large-image view for a tapped image message; a null message is ignored.
            @Override
            public void onImageClick(Message message) {
                if (message != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("imageMessage", message);
                    switchFragment(BigBitmapFragment.class, bundle);
                }
            }
        });

        messageListView.setAdapter(adapter);
        // The adapter is also the scroll listener, which is how the overridden onScroll keeps
        // isAtBottom current.
        messageListView.setOnScrollListener(adapter);
        messageListView.setTipsText(getResString("lib_evdavan_refresh_tips"));
        messageListView.setHasMore(hasMore);
        messageListView.setSelection(displayMessages.size());
        messageListView.setOnRefreshListener(new ChatListView.RefreshListener() {

            @Override
            public void more() {
                // Reads older messages from the local database only, not from the server.
                loadMoreMessages();
            }

            @Override
            public void onRefresh() {
            }
        });

        messageListView.setScrollListener(new ChatListView.IScrollListener() {

            @Override
            public void onScroll() {
                // Any scroll of the list hides the keyboard.
                hiddenInputKeyboard();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        replyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the field holds at least one character,
                // including spaces; sendMessage trims and rejects blank text.
                if (s.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }

            }
        });

        // Restoring the draft sets text, so the watcher above shows the send button for a
        // non-empty draft.
        restoreDraft();
        updateEmptyView();
    }

    private void sendMessage() {
        // The check order is empty text, then more than 1000 characters after trimming, then a
        // logged-in account; with no account nothing happens and the typed text stays.
        Account account = mCorePlatform.getCurrentAccount(mContext);
        String contents = replyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(contents)) {
            ToastUtil.showToast(mContext, getResString("MessageDetailFragment_2"));
            return;
        }

        if (contents.length() > 1000) {
            ToastUtil.showToast(mContext, getResString("MessageDetailFragment_length_limit"));
            return;
        }

        if (account != null) {
            // The field is cleared only once the message is committed to sending, so a rejected
            // message keeps its text.
            replyEdit.setText("");
            Message message = buildOutgoingMessage(account);
            message.setContent(contents);

            // The account is read again here instead of reusing the checked local variable.
            sendTextMessage(mCorePlatform.getCurrentAccount(mContext), message);
        }
    }

    private void confirmDeleteMessage(final Message message) {
        if (message != null) {
            // Only messages in status 1, failed, can be deleted; a tap on any other message does
            // nothing.
            if (message.getStatus() == 1) {
                showConfirmDialog(getResString("MessageDetailFragment_1"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Removal from displayMessages and the database relies on Message.equals
                        // to find the same row; loadedMessages is left as it is.
                        displayMessages.remove(message);
                        ChatDataManager.getInstance(mContext)
                                .deleteMessage(mCorePlatform.getCurrentAccount(mContext), message);
                        finishListRefresh(false, 0);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    private void resendMessage(Message message) {
        if (message != null) {
            // Only failed messages are resent, and a missing network returns quietly without a
            // toast or status change.
            if (message.getStatus() == 1) {
                if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    return;
                }
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account != null) {
                    // content type: 0 text, 2 image
                    if (message.getContentType() == 0) {
                        sendTextMessage(account, message);
                    } else if (message.getContentType() == 2) {
                        // An image is re-uploaded from its content field, which still holds the
                        // local file path because the send never succeeded.
                        uploadMessage(account, message);
                    }
                }
            }
        }
    }

    private Message buildOutgoingMessage(Account account) {
        Message message = new Message();
        // With no session yet, the message has no session id; applySendResult fills it in once the
        // server returns the new session.
        if (session != null) {
            message.setSessionId(session.getSessionId());
        }

        // negative id marks a message that only exists locally
        message.setMessageId(-System.currentTimeMillis());
        message.setSenderName(account.getNick());
        message.setSenderId(account.getUserId());
        message.setSenderAvatar(account.getAvatar());
        // Status -1 is not one of the values setMessageStatus uses, so a new message has none of
        // them until the request's onStart sets 2.
        message.setStatus(-1);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    private void loadMoreMessages() {

        // With nothing loaded, 0 is passed as the bound; otherwise the id of the oldest loaded
        // message is passed as the end point for older rows.
        long endTime = 0;
        int lastIndex = 0;
        if (!loadedMessages.isEmpty()) {
            endTime = loadedMessages.get(0).getMessageId();
        }

        List<Message> byMessageList = ChatDataManager.getInstance(mContext).getMessages(
                mCorePlatform.getCurrentAccount(mContext), session, endTime);

        if (byMessageList != null && !byMessageList.isEmpty()) {
            // lastIndex marks the last of the prepended rows so the list stays near where the user
            // was reading. For example 20 older rows give lastIndex 19, and finishListRefresh
            // selects row 19.
            lastIndex = byMessageList.size() - 1;
            loadedMessages.addAll(0, byMessageList);
            refreshMessageList(false, true, false, lastIndex);
        } else {
            // Only the first empty result shows the toast and closes the footer; later empty loads
            // do nothing.
            if (hasMore) {
                hasMore = false;
                ToastUtil.showToast(mContext, getResString("MessageDetailFragment_no_more_message"));
                finishListRefresh(false, 0);
            }
        }
    }

    private void uploadMessage(Account account, Message message) {
        // Resets progress so a resent image starts its bar at 0.
        message.setProgress(0);
        NetworkRequest request = new NetworkRequest.Builder()
                .setResultCallback(new SendMessageCallback(message))
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                        ApiClient apiClient = new ApiClient(mContext);
                        apiClient.setProgressListener(new ImageLoader.OnResultListener() {

                            @Override
                            public void onProgress(int progress) {
                                // Each progress value is written into the message and the adapter
                                // is told to redraw, so the bar in that row moves.
                                Logger.log(logTag, "progress:" + progress);
                                message.setProgress(progress);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        StandardBaseResult result = null;
                        // Without a session the image goes to the user by id; with one it goes to
                        // the session. In both cases content is the local file path.
                        if (session == null) {
                            result = apiClient.sendImageToUser(account, toUserId, message.getContent(), message);
                        } else {
                            result = apiClient.sendImageToSession(account, session.getSessionId(),
                                    message.getContent(), 0, 2);
                        }
                        return result;
                    }
                }).build();
        RequestManager.getInstance().request(mContext, request);
    }

    private void restoreDraft() {
        // Drafts are keyed by session id, so in user-id mode before a session is known nothing is
        // restored.
        if (session != null) {
            String draft = AppPreferences.getInstance().getMessagePreferences()
                    .getDraft(mContext, session.getSessionId());
            if (!TextUtils.isEmpty(draft)) {
                replyEdit.setText(draft);
            }
        }
    }

    private void refreshMessageList(boolean loadDataFromDB, boolean updateFoot,
            boolean isPullRefresh, int lastIndex) {

        Account account = mCorePlatform.getCurrentAccount(mContext);
        // With no account or no session, the list is left as it is and the footer is not finished.
        if (account == null) {
            return;
        }

        if (session == null) {
            return;
        }

        // Copies what is on screen before clearing, so rows not yet in the database or in the
        // recent-sent list can be added back at the end.
        List<Message> shown = new ArrayList<Message>(displayMessages);
        displayMessages.clear();
        if (loadDataFromDB) {
            updateAdapterSession();
            loadedMessages.clear();
            // The 0 bound asks ChatDataManager for the session's messages without an older-than
            // limit.
            List<Message> messages = ChatDataManager.getInstance(mContext).getMessages(account, session, 0);
            if (messages != null) {
                loadedMessages.addAll(messages);
            }
        }

        // Order is loaded rows, then recent sent rows, then leftovers from the previous screen. A
        // recent sent row that is also loaded is not removed, and it appears twice if both lists
        // contain it.
        displayMessages.addAll(loadedMessages);

        List<Message> list = ChatDataManager.getInstance(mContext).getRecentSentMessages(account, session);
        if (list != null) {
            displayMessages.addAll(list);
        }
        // Messages sent here that no load has brought back yet stay on screen.
        for (Message message : shown) {
            if (!displayMessages.contains(message)) {
                displayMessages.add(message);
            }
        }

        adapter.notifyDataSetChanged();
        // The footer or refresh state is closed and scrolling changed only when updateFoot is
        // true; otherwise just the data changes.
        if (updateFoot) {
            finishListRefresh(isPullRefresh, lastIndex);
        }
    }

    private void updateAdapterSession() {
        if (session != null) {
            adapter.setSession(session);
        }
    }

    /**
     * A pull-style finish always jumps to the last row; a load-more finish moves only when
     * lastIndex is non-zero, so 0 leaves the position alone.
     */
    private void finishListRefresh(boolean isPullRefresh, int lastIndex) {
        messageListView.setHasMore(hasMore);
        if (isPullRefresh) {
            messageListView.onRefreshComplete();
            messageListView.setSelection(displayMessages.size());
        } else {
            messageListView.onGetMoreComplete();
            if (lastIndex != 0) {
                messageListView.setSelection(lastIndex);
            }
        }
        updateEmptyView();

    }

    private void updateEmptyView() {
        if (displayMessages != null && !displayMessages.isEmpty()) {
            noContentLayout.setVisibility(View.INVISIBLE);
        } else {
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the message only if an equal one is not already shown, so repeated status changes of
     * one message keep a single row.
     */
    private void appendMessage(Message message) {
        if (!displayMessages.contains(message)) {
            displayMessages.add(message);
        }

        updateAdapterSession();
        // Setting the adapter again redraws the list from the start before the selection moves to
        // the end.
        messageListView.setAdapter(adapter);
        messageListView.setSelection(displayMessages.size());
        updateEmptyView();
        // The title is refreshed because applySendResult may have just set the session.
        updateTitle();
    }

    @Override
    public void onResize(int w, int h, int oldW, int oldH) {

        // A height-only change is read as the keyboard. For example oldH 1920 and h 1200 sends
        // message 0 with arg1 720; growing back sends message 1.
        if (w == oldW) {
            android.os.Message msg = new android.os.Message();
            if (h < oldH) {
                msg.what = 0;
                msg.arg1 = oldH - h;
            } else {
                msg.what = 1;
                msg.arg1 = 0;
            }
            handler.sendMessage(msg);
        }

        // The same rule applies to a width-only change. If neither size changed, both blocks run
        // and message 1 is sent twice.
        if (h == oldH) {
            android.os.Message msg = new android.os.Message();
            if (w < oldW) {
                msg.what = 0;
                msg.arg1 = oldW - w;
            } else {
                msg.what = 1;
                msg.arg1 = 0;
            }
            handler.sendMessage(msg);
        }

    }

    private void fetchSessionMessages(boolean showDialog) {
        final Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account == null) {
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only the first poll sets a URL on the builder, and it comes from a resource string.
        if (showDialog) {
            builder.setUrl(getResString("MessageDetailFragment_3"));
        }
        NetworkRequest request = builder.setResultCallback(new LoadMessagesCallback(account))
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                        ApiClient apiClient = new ApiClient(mContext);

                        long time = 0;
                        int count = 300;
                        // In user-id mode every poll asks the server for the session with toUserId
                        // first; a non-zero code ends the request with that result, so the
                        // callback's failure path runs while session stays null.
                        if (comeFrom != 0) {
                            StandardBaseResult<Session> result = apiClient.getSessionWithUser(
                                    account, toUserId);
                            if (result.getCode() == 0) {
                                // This assignment replaces the shared session that sends, saves
                                // and the title also read.
                                session = result.getResult();
                            } else {
                                return result;
                            }
                        }

                        boolean isHasLocalData = ChatDataManager.getInstance(mContext)
                                .hasMessages(account, session);
                        // With no local messages for the session, up to 300 are requested;
                        // otherwise 50. The time argument is 0 in both cases.
                        if (!isHasLocalData) {
                            return apiClient.getMessages(account, time, session.getSessionId(),
                                    count);
                        } else {
                            count = 50;
                            return apiClient.getMessages(account, time, session.getSessionId(),
                                    count);
                        }
                    }
                }).build();
        RequestManager.getInstance().request(mContext, request, false);
    }

    private void sendTextMessage(Account account, Message message) {
        NetworkRequest request = new NetworkRequest.Builder()
                .setResultCallback(new SendMessageCallback(message))
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                        ApiClient apiClient = new ApiClient(mContext);
                        StandardBaseResult result = null;
                        if (session == null) {
                            // With no session the text goes to the user by id, and the server's
                            // reply is expected to be a Session that applySendResult takes in.
                            result = apiClient.sendTextToUser(account, toUserId, message.getContent());
                        } else {
                            result = apiClient.sendTextToSession(account, session.getSessionId(),
                                    message.getContent());
                        }
                        return result;
                    }
                }).build();
        RequestManager.getInstance().request(mContext, request);
    }

    /**
     * Tracks one outgoing message and moves it through statuses as the request reports its
     * outcome: 2 on start, 0 on success and 1 on every failure path.
     */
    private class SendMessageCallback extends RequestManager.SimpleResponseCallback {
        private Message message;

        private SendMessageCallback(Message message) {
            this.message = message;
        }

        @Override
        public void onSuccess(StandardBaseResult result) {
            super.onSuccess(result);

            ToastUtil.showToast(mContext, getResString("MessageDetailFragment_4"));

            // The cache key must be built before applySendResult, because it uses the local
            // negative id and applySendResult overwrites that id with the server's. The uploaded
            // local copy is deleted by its content path for the same reason.
            String key = "";
            if (message.getContentType() == 2) {
                key = CacheManager.getInstance(mContext)
                        .getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                        .getCacheKey("image", message.getMessageId() + "true");

                // The image file is deleted by its content path here, before applySendResult
                // overwrites content with the server's copy.
                ImageLoader.getInstance(mContext).deleteFile(message.getContent());
            }
            applySendResult(result, message);

            if (message.getContentType() == 2) {
                // The message is stored in ImageLoader under the key that was built from the old
                // negative id.
                ImageLoader.getInstance(mContext).put(key, message);
            }

            // The status is set last, so the row is saved with the server's id, content and time.
            setMessageStatus(0, message);
        }

        @Override
        public void onNetworkError() {
            super.onNetworkError();
            setMessageStatus(1, message);
        }

        @Override
        public void onNoNetwork() {
            super.onNoNetwork();
            setMessageStatus(1, message);
        }

        @Override
        public void onStart() {
            super.onStart();
            setMessageStatus(2, message);
        }

        @Override
        public void onStopLoading() {
            super.onStopLoading();
            setMessageStatus(1, message);
        }

        @Override
        public void onFail(StandardBaseResult result) {
            super.onFail(result);
            setMessageStatus(1, message);
        }

    }

    // status: 0 sent, 1 failed, 2 sending
    private void setMessageStatus(int status, Message message) {
        message.setStatus(status);
        if (session != null) {
            ChatDataManager.getInstance(mContext).saveSession(mCorePlatform.getCurrentAccount(mContext), session);
            if (status == 0 || status == 1) {
                ChatDataManager.getInstance(mContext).saveMessage(mCorePlatform.getCurrentAccount(mContext), message);
            }

            // Only a successful send becomes the session's last message, both on the object and in
            // the database.
            if (status == 0) {
                session.setLastMessage(message);
                ChatDataManager.getInstance(mContext)
                        .updateSessionLastMessage(mCorePlatform.getCurrentAccount(mContext), session, message);
            }
        }
        appendMessage(message);

        // isSending is true only while in status 2, so any final status lets polling run again.
        if (status == 2) {
            isSending = true;
        } else {
            isSending = false;
        }
    }

    // copies the server's copy of a sent message onto the local one
    private void applySendResult(StandardBaseResult result, Message message) {
        Message sentMessage;
        // A Message result is expected only when a session already existed; otherwise the result
        // is taken as a Session, which is how the first message to a user gives this screen its
        // session.
        if (session != null && !(result.getResult() instanceof Session)) {
            sentMessage = (Message) result.getResult();
        } else {
            session = (Session) result.getResult();
            sentMessage = session.getLastMessage();
        }
        if (sentMessage != null) {
            // The local row is deleted while it still has its negative id, because the id is
            // overwritten just below and the row could not be found again.
            if (message.getMessageId() < 0L) {
                ChatDataManager.getInstance(mContext)
                        .deleteMessage(mCorePlatform.getCurrentAccount(mContext), message);
            }
            message.setMessageId(sentMessage.getMessageId());
            message.setSessionId(session.getSessionId());
            message.setContent(sentMessage.getContent());
            message.setTime(sentMessage.getTime());
            message.setContentType(sentMessage.getContentType());
        }
    }

    /**
     * Handles one poll result: it saves the session and messages, adds only rows not already
     * loaded, and clears the session's new-message flag.
     */
    private class LoadMessagesCallback extends RequestManager.SimpleResponseCallback {
        private Account account;

        private LoadMessagesCallback(Account account) {
            this.account = account;
        }

        @Override
        public void onSuccess(final StandardBaseResult result) {
            super.onSuccess(result);

            // Saved on the callback thread before the background step, so the session resolved in
            // user-id mode is stored in the database.
            ChatDataManager.getInstance(mContext).saveSession(account, session);
            new AsyncLoader<Void, Void, List<Message>>() {

                @Override
                protected List<Message> doInBackground(Void... params) {
                    // Saving and filtering run off the main thread; the filter reads
                    // loadedMessages, which only onPostExecute changes.
                    saveLoadedMessages(account, result);
                    // Drops messages already loaded, comparing with Message.equals through
                    // contains, so polls that overlap the last one add no duplicates; the server's
                    // copies of messages sent here are loaded like the others.
                    List<Message> loadMessages = (List<Message>) result.getResult();
                    List<Message> messages = new ArrayList<Message>();
                    for (Message message : loadMessages) {
                        if (!loadedMessages.contains(message)) {
                            messages.add(message);
                        }
                    }
                    return messages;
                }

                @Override
                protected void onPostExecute(List<Message> result) {
                    super.onPostExecute(result);
                    loadedMessages.addAll(result);

                    // Only when the user is at the bottom does the refresh also finish with a jump
                    // to the last row; otherwise rows are added without moving the view.
                    if (isAtBottom) {
                        refreshMessageList(false, true, true, 0);
                    } else {
                        refreshMessageList(false, false, true, 0);
                    }

                    if (session.isHasNewMessage()) {
                        ChatDataManager.getInstance(mContext).setSessionHasNewMessage(
                                mCorePlatform.getCurrentAccount(mContext), session, false);
                    }
                    if (session.isHasNewMessage()) {
                        ChatDataManager.getInstance(mContext).setSessionHasNewMessage(
                                mCorePlatform.getCurrentAccount(mContext), session, false);
                    }
                }
            }.execute();

        }

        @Override
        public void onNetworkError() {
            super.onNetworkError();
            showLoadError();
        }

        @Override
        public void onNoNetwork() {
            super.onNoNetwork();
            showLoadError();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStopLoading() {
            super.onStopLoading();
            showLoadError();
        }

        /**
         * Code 11101 only closes the refresh state and calls neither super nor showLoadError;
         * every other code goes through showLoadError.
         */
        @Override
        public void onFail(StandardBaseResult result) {
            if (result.getCode() == 11101) {
                finishListRefresh(true, 0);
            } else {
                showLoadError();
            }
        }

        @Override
        public boolean isShowError(StandardBaseResult result) {
            // Error display is left to the base class for code 11101 and forced on for every other
            // code.
            if (result.getCode() == 11101) {
                return super.isShowError(result);
            } else {
                return true;
            }
        }

        private void showLoadError() {
            // With no session the conversation could not be resolved, so the screen closes after
            // 500 ms; with one the refresh state is closed and the list stays.
            if (session == null) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        goBack();
                    }
                }, 500);
            } else {
                finishListRefresh(true, 0);
            }
        }

        /**
         * Stores the whole batch, including rows already loaded, and keeps latestMessageTime when
         * the batch is empty.
         */
        private synchronized void saveLoadedMessages(Account account, StandardBaseResult result) {
            List<Message> messages = (List<Message>) result.getResult();
            if (messages != null && !messages.isEmpty()) {
                ChatDataManager.getInstance(mContext).saveMessages(account, messages);
                latestMessageTime = findLastOtherSenderTime(account, messages);
            }
        }

        /**
         * Walks from the end and returns the id of the last message whose sender differs from the
         * account user, or 0 if all are from that user. For example ids 101 from another sender
         * and 102 from this user give 101.
         */
        private long findLastOtherSenderTime(Account account, List<Message> messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message msg = messages.get(i);
                if (msg.getSenderId() != account.getUserId()) {
                    return msg.getMessageId();
                }
            }
            return 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns early and leaves the selection as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        int selectedBefore = photos.size();
        mPhotoSelector.onActivityResult(requestCode, data);
        // Only a selection that grows sends anything, and it sends the last selected image's path.
        if (photos.size() > selectedBefore) {
            sendImageMessage(mPhotoSelector.getSelectedImages().get(photos.size() - 1)
                    .getFilePath());
        }
    }

    @Override
    protected void onFragmentResult(Bundle data) {
        super.onFragmentResult(data);
        if (data != null) {
            Message message = data.getParcelable("imageMessage");
            if (message != null) {
                // The preview fragment hands back the prepared image message, and only then does
                // the upload start.
                uploadMessage(mCorePlatform.getCurrentAccount(mContext), message);
            }
        }
    }

    /**
     * Builds the message for the picked file with type 2, then opens the preview with the file
     * path and the message; nothing is uploaded until onFragmentResult receives it back.
     */
    private void sendImageMessage(String fileUrl) {

        Message message = buildOutgoingMessage(mCorePlatform.getCurrentAccount(mContext));
        message.setContentType(2);
        Bundle bundle = new Bundle();
        bundle.putString("BITMAP_PATH", fileUrl);
        bundle.putParcelable("imageMessage", message);
        switchFragment(BigBitmapFragment.class, bundle);
    }
}
