/*
 * Shows one chat conversation. It polls the server every three seconds, stores the returned
 * messages through ChatDataManager, and rebuilds the list from in-memory history plus recently
 * sent messages read from the database. Outgoing text gets a temporary negative id and status -1,
 * goes out through sendToServer, and ResendCallback moves it through sending (2) to sent (0) or
 * failed (1), taking the server's id on success. When opened for a target user instead of a
 * session (comeFrom not 0), each poll fetches the session before the messages. The draft is saved
 * on back, and the last read id of another user's message is saved on destroy; keyboard resizes
 * become handler messages that resize the list.
 */
package com.evdavan.sdk.ui.message;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.forum.BigBitmapFragment;
import com.evdavan.sdk.ui.view.ChatListView;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnResizeListener so the root layout reports size changes, which onResize turns into
 * messages for uiHandler.
 */
public class MessageDetailFragment extends BaseFragment implements ResizeLayout.OnResizeListener {

	private static final String TAG = "j";

	/**
	 * Id of the newest message from someone other than the current user in the last non-empty poll
	 * result. It is written inside the loader's doInBackground and stored in preferences by
	 * onDestroy only when above 0.
	 */
	private long lastReadMessageId;

	// 数据
	private List<com.evdavan.sdk.bean.Message> messages = new ArrayList<com.evdavan.sdk.bean.Message>();
	/**
	 * What the adapter shows. refreshMessageList rebuilds it as messages followed by recent sent
	 * messages from the database, and appendMessage adds to it directly; messages holds only
	 * loaded history, and loadMoreMessages treats its index 0 as the oldest entry.
	 */
	private List<com.evdavan.sdk.bean.Message> displayedMessages = new ArrayList<com.evdavan.sdk.bean.Message>();

	/**
	 * Null until it comes in the arguments or, for a chat opened by user, is fetched by a poll;
	 * many steps below skip their work while it is null.
	 */
	private Session session;
	/**
	 * Cleared once the database returns no older messages, which stops the list offering more and
	 * limits the no-more toast to a single showing.
	 */
	private boolean hasMore = true;

	private MessageAdapter messageAdapter;

	/**
	 * 0 means a Session arrives in the arguments; any other value means only a target user id and
	 * name arrive, and loadMessages must look the session up.
	 */
	private int comeFrom = 0;
	private String toUserId;
	private String toUserName;

	// 控件
	@ViewMapping(str_ID = "lib_no_content_layout", type = "id")
	private View noContentLayout;

	@ViewMapping(str_ID = "lib_message_listview", type = "id")
	private ChatListView messageListView;

	@ViewMapping(str_ID = "lib_reply_edit", type = "id")
	private EditTextWithClearButton replyEdit;

	@ViewMapping(str_ID = "lib_message_send", type = "id")
	private Button sendButton;

	/**
	 * True only for the first scheduled poll, so only that request gets the URL set in
	 * loadMessages.
	 */
	private boolean firstLoad = true;

	/**
	 * Only drives the periodic poll; its threads just post to uiHandler, so the loading itself
	 * starts on that handler's thread. Shut down in onDestroy.
	 */
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);

	/**
	 * Set by the adapter's scroll callback; a poll result scrolls the list to the end only when
	 * this is true.
	 */
	private boolean atBottom = false;

	@Override
	protected void onInitData() {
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
		messageAdapter = new MessageAdapter(mContext, displayedMessages) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// True when the last visible row is within one of the end, e.g. first 12, visible
				// 7, total 20 gives 19 >= 19.
				atBottom = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
			}
		};
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// Always shows the title, whatever the caller passes.
		super.onInitTitle(true);

		mTitleLayout.setReturnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Shows nothing yet for a user-opened chat without a name; appendMessage calls updateTitle
		// again later.
		updateTitle();
	}

	private void updateTitle() {
		if (session != null) {
			mTitleLayout.setTitle(session.getToUserName());
		} else if (!TextUtils.isEmpty(toUserName)) {
			mTitleLayout.setTitle(toUserName);
		}
	}

	@Override
	protected View onInitView(View savedInstanceState) {
		mFragmentBaseView.setOnResizeListener(this);

		// The ViewMapping fields are filled from this view, and initListeners needs them, so
		// injection must come first.
		View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_message_list_no_voice"), null);
		ViewInjector.injectViews(this, view);

		initListeners();
		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Drops every pending resize message and any poll runnable already posted; the scheduler
		// posts the next poll within 3000 ms.
		uiHandler.removeCallbacks(null);
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		// The trimmed text is saved even when empty, and only when a session is known;
		// restoreDraft reads it back by session id.
		String draft = replyEdit.getText().toString().trim();
		if (session != null) {
			AppPreferences.getInstance().getMessagePreferences()
					.saveDraft(mContext, session.getSessionId(), draft);
		}
		goBack();
	}

	@Override
	protected void onInitRequest() {
		super.onInitRequest();

		// First poll after 10 ms, then every 3000 ms; each tick hops to uiHandler, so loadMessages
		// and firstLoad are only touched from that handler's thread.
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						loadMessages(firstLoad);
						if (firstLoad) {
							firstLoad = false;
						}
					}
				});
			}
		}, 10, 3000, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A value of 0 means no message from another user was recorded, and nothing is written.
		if (session != null && lastReadMessageId > 0) {
			AppPreferences.getInstance().getMessagePreferences()
					.saveLastReadMessageId(mContext, session.getSessionId(), lastReadMessageId);
		}
		// Interrupts the poll; a runnable already posted to uiHandler can still run once.
		scheduler.shutdownNow();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initListeners() {
		replyEdit.setHint(getResString("lib_reply_subject"));

		// Pull-to-refresh is off; only the load-more gesture is used, and it reads older messages
		// from the database.
		messageListView.setRefreshEnable(false);

		messageAdapter.setMessageListener(new MessageAdapter.MessageAdapterListener() {
			@Override
			public void onResendMessage(com.evdavan.sdk.bean.Message message) {
				resendMessage(message);
			}

			@Override
			public void onDeleteMessage(com.evdavan.sdk.bean.Message message) {
				deleteMessage(message);
			}

			@Override
			public void onImageClick(com.evdavan.sdk.bean.Message message) {
				if (message != null) {
					Bundle b = new Bundle();
					b.putParcelable("imageMessage", message);
					switchFragment(BigBitmapFragment.class, b);
				}
			}
		});

		messageListView.setAdapter(messageAdapter);
		messageListView.setOnScrollListener(messageAdapter);
		messageListView.setTipsText(getResString("lib_evdavan_refresh_tips"));
		messageListView.setHasMore(hasMore);
		// Positions the list at its end.
		messageListView.setSelection(displayedMessages.size());
		messageListView.setOnRefreshListener(
				new ChatListView.RefreshListener() {
					@Override
					public void onRefresh() {

					}

					@Override
					public void more() {
						loadMoreMessages();
					}
				});
		messageListView.setScrollListener(new ChatListView.IScrollListener() {
			@Override
			public void onScroll() {
				// Any scroll of the list hides the soft keyboard.
				hiddenInputKeyboard();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		restoreDraft();

		updateEmptyView();
	}

	/**
	 * Rejects blank text and text over 1000 characters with a toast and keeps the field. With no
	 * signed-in account nothing happens and the text stays; otherwise the field is cleared before
	 * the request, so a failed send shows only as the message's failed status.
	 */
	private void sendMessage() {
		Account user = mCorePlatform.getCurrentAccount(mContext);
		String content = replyEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showToast(mContext, getResString("MessageDetailFragment_2"));
			return;
		} else if (content.length() > 1000) {
			ToastUtil.showToast(mContext, getResString("MessageDetailFragment_length_limit"));
			return;
		}
		if (user != null) {
			replyEdit.setText("");
			com.evdavan.sdk.bean.Message message = createOutgoingMessage(user);
			message.setContent(content);
			sendToServer(mCorePlatform.getCurrentAccount(mContext), message);
		}
	}

	private void deleteMessage(final com.evdavan.sdk.bean.Message message) {
		// Only failed messages (status 1) can be deleted, and only after the user confirms; the
		// row is removed from the display and the database, not from messages.
		if (message != null && message.getStatus() == 1) {
			showConfirmDialog(getResString("MessageDetailFragment_1"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayedMessages.remove(message);
					ChatDataManager.getInstance(mContext).deleteMessage(mCorePlatform.getCurrentAccount(mContext), message);
					// false with index 0 just finishes a load-more and updates the empty view
					// without moving the list.
					updateListState(false, 0);
					messageAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void resendMessage(final com.evdavan.sdk.bean.Message message) {
		// Resends only failed (status 1) messages of type 0 while a network is available;
		// otherwise the tap does nothing.
		if (message != null && message.getStatus() == 1 && NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
			Account user = mCorePlatform.getCurrentAccount(mContext);
			if (user != null && message.getType() == 0) {
				sendToServer(user, message);
			}
		}
	}

	/**
	 * Status -1 marks a message not yet handed to a request; SelfMessageView shows no status icon
	 * for it.
	 */
	private com.evdavan.sdk.bean.Message createOutgoingMessage(Account user) {
		com.evdavan.sdk.bean.Message message = new com.evdavan.sdk.bean.Message();
		if (session != null) {
			message.setSessionId(session.getSessionId());
		}
		// Temporary negative id, e.g. -5000 at 5000 ms; fillMessageFromResponse treats any id
		// below 0 as temporary, deletes the stored copy and takes the server's id.
		message.setMessageId(-System.currentTimeMillis());
		message.setNickname(user.getNick());
		message.setUserId(user.getUserId());
		message.setAvatar(user.getAvatar());
		message.setStatus(-1);
		message.setTime(System.currentTimeMillis());
		return message;
	}

	/**
	 * Asks the database for messages older than the oldest one held, prepends them and keeps the
	 * view close to where the user was.
	 */
	private void loadMoreMessages() {
		long oldSince = 0;
		if (!messages.isEmpty()) {
			// With no history 0 is passed, the same value refreshMessageList uses to read from the
			// start.
			oldSince = messages.get(0).getMessageId();
		}
		List<com.evdavan.sdk.bean.Message> olds = ChatDataManager.getInstance(mContext).getMessages(mCorePlatform.getCurrentAccount(mContext), session, oldSince);
		if (olds != null && !olds.isEmpty()) {
			// After prepending n rows, selecting n - 1 keeps the previous first row just below;
			// e.g. 15 loaded gives selection 14. A single loaded row gives 0, which leaves the
			// position unchanged.
			int selectionIndex = olds.size() - 1;
			messages.addAll(0, olds);
			refreshMessageList(false, true, false, selectionIndex);
		} else {
			// The toast and list update happen only on the first empty result.
			if (hasMore) {
				hasMore = false;
				ToastUtil.showToast(mContext, getResString("MessageDetailFragment_no_more_message"));
				updateListState(false, 0);
			}
		}
	}

	private void restoreDraft() {
		if (session != null) {
			String draft = AppPreferences.getInstance().getMessagePreferences().getDraft(mContext, session.getSessionId());
			if (!TextUtils.isEmpty(draft)) {
				replyEdit.setText(draft);
			}
		}
	}

	/**
	 * Rebuilds displayedMessages from messages plus the database's recent sent messages; loadDb
	 * first replaces messages with a fresh database read. Does nothing without both an account and
	 * a session. setSelectionLast decides whether updateListState runs, and fromRefresh makes it
	 * scroll to the end.
	 */
	private void refreshMessageList(boolean loadDb, boolean setSelectionLast,
									boolean fromRefresh, int selectionIndex) {
		Account user = mCorePlatform.getCurrentAccount(mContext);
		if (user != null && session != null) {
			displayedMessages.clear();
			if (loadDb) {
				updateAdapterSession();
				messages.clear();
				List<com.evdavan.sdk.bean.Message> olds = ChatDataManager.getInstance(mContext).getMessages(user, session, 0);
				if (olds != null) {
					messages.addAll(olds);
				}
			}
			displayedMessages.addAll(messages);
			// Appended after history, so sent rows read from the database sit below all loaded
			// history.
			List<com.evdavan.sdk.bean.Message> reads = ChatDataManager.getInstance(mContext).getRecentSentMessages(user, session);
			if (reads != null) {
				displayedMessages.addAll(reads);
			}
			messageAdapter.notifyDataSetChanged();

			if (setSelectionLast) {
				updateListState(fromRefresh, selectionIndex);
			}
		}
	}

	private void updateAdapterSession() {
		if (session != null) {
			messageAdapter.setSession(session);
		}
	}

	/**
	 * fromRefresh ends a refresh and scrolls to the last row; otherwise it ends a load-more and
	 * moves only when selectionIndex is not 0. Both paths refresh hasMore and the empty view.
	 */
	private void updateListState(boolean fromRefresh, int selectionIndex) {
		messageListView.setHasMore(hasMore);
		if (fromRefresh) {
			messageListView.onRefreshComplete();
			messageListView.setSelection(displayedMessages.size());
		} else {
			messageListView.onGetMoreComplete();
			if (selectionIndex != 0) {
				messageListView.setSelection(selectionIndex);
			}
		}
		updateEmptyView();
	}

	private void updateEmptyView() {
		if (displayedMessages == null || displayedMessages.isEmpty()) {
			noContentLayout.setVisibility(View.VISIBLE);
		} else {
			noContentLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Adds the message only if not already shown, so the repeated status updates for one message
	 * keep one row. Resetting the adapter redraws the list before it scrolls to the end, and the
	 * title is refreshed because a send may have set the session.
	 */
	private void appendMessage(com.evdavan.sdk.bean.Message message) {
		if (!displayedMessages.contains(message)) {
			displayedMessages.add(message);
		}
		updateAdapterSession();
		messageListView.setAdapter(messageAdapter);
		messageListView.setSelection(displayedMessages.size());
		updateEmptyView();
		updateTitle();
	}

	/**
	 * Builds one poll request: its execute callback makes the network calls and LoadCallback
	 * handles the outcome. Skipped when no account is signed in.
	 */
	private void loadMessages(boolean isFirst) {
		final Account user = mCorePlatform.getCurrentAccount(mContext);
		if (user == null) {
			return;
		}

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		if (isFirst) {
			builder.setUrl(getResString("MessageDetailFragment_3"));
		}
		NetworkRequest request = builder.setResultCallback(
				new LoadCallback(user)).setExecuteCallback(new RequestManager.ExecuteCallback() {
			@Override
			public StandardBaseResult onExecuteEvdavanNetworkInterface() {
				ApiClient client = new ApiClient(mContext);
				if (comeFrom != 0) {
					// For a user-opened chat the session is fetched first, on every poll; a
					// non-zero code is returned as the result, so LoadCallback sees the failure.
					StandardBaseResult<Session> sessionResult = client.getSession(user, toUserId);
					if (sessionResult.getCode() != 0) {
						return sessionResult;
					}
					session = sessionResult.getResult();
				}

				StandardBaseResult<List<com.evdavan.sdk.bean.Message>> result;
				// 300 messages when the database holds none for this session, 20 once it has some.
				if (!ChatDataManager.getInstance(mContext).hasMessages(user, session)) {
					result = client.fetchMessages(user, 0, session.getSessionId(), 300);
				} else {
					result = client.fetchMessages(user, 0, session.getSessionId(), 20);
				}
				return result;
			}
		}).build();
		RequestManager.getInstance().request(mContext, request);
	}

	/**
	 * Sends the message's content; ResendCallback moves its status through sending to sent or
	 * failed. With no session the text goes to toUserId, and the reply may carry a new Session.
	 */
	private void sendToServer(final Account user, final com.evdavan.sdk.bean.Message message) {
		NetworkRequest request = new NetworkRequest.Builder()
				.setResultCallback(new ResendCallback(message))
				.setExecuteCallback(new RequestManager.ExecuteCallback() {
					@Override
					public StandardBaseResult onExecuteEvdavanNetworkInterface() {
						ApiClient client = new ApiClient(mContext);
						StandardBaseResult<?> result;
						if (session == null) {
							result = client.sendMessageToUser(user, toUserId, message.getContent());
						} else {
							result = client.sendMessage(user, session.getSessionId(),
									message.getContent());
						}
						return result;
					}
				}).build();
		RequestManager.getInstance().request(mContext, request);
	}

	/**
	 * Persists the session whenever one is known. The message is saved only once it is final (0 or
	 * 1), not while sending, and only a sent message becomes the session's last message. The list
	 * is updated even without a session.
	 */
	private void updateMessageStatus(int status, com.evdavan.sdk.bean.Message message) {
		// status: 0 sent, 1 failed, 2 sending
		message.setStatus(status);
		if (session != null) {
			ChatDataManager.getInstance(mContext).saveSession(mCorePlatform.getCurrentAccount(mContext), session);
			if (status == 0
					|| status == 1) {
				ChatDataManager.getInstance(mContext).saveMessage(mCorePlatform.getCurrentAccount(mContext), message);
			}
			if (status == 0) {
				session.setLastMessage(message);
				ChatDataManager.getInstance(mContext).updateSessionLastMessage(mCorePlatform.getCurrentAccount(mContext), session, message);
			}
		}
		appendMessage(message);
	}

	/**
	 * The result holds either a Session, whose last message is the sent one, or the Message
	 * itself. While the message still has a negative temporary id, the stored copy under that id
	 * is deleted before the id is replaced; updateMessageStatus(0) then saves it under the server
	 * id.
	 */
	private void fillMessageFromResponse(StandardBaseResult result,
									     com.evdavan.sdk.bean.Message message) {
		com.evdavan.sdk.bean.Message newMessage;
		if (result.getResult() instanceof Session) {
			// Adopting the returned session makes later sends go to the session rather than to
			// toUserId.
			session = (Session) result.getResult();
			newMessage = session.getLastMessage();
		} else {
			newMessage = (com.evdavan.sdk.bean.Message) result.getResult();
		}

		if (newMessage != null) {
			if (message.getMessageId() < 0) {
				ChatDataManager.getInstance(mContext).deleteMessage(mCorePlatform.getCurrentAccount(mContext), message);
			}
			message.setMessageId(newMessage.getMessageId());
			message.setSessionId(session.getSessionId());
			message.setContent(newMessage.getContent());
			message.setTime(newMessage.getTime());
			message.setType(newMessage.getType());
		}
	}

	/**
	 * An unchanged width means a height change such as the keyboard: shrinking from 1800 to 1000
	 * sends what 0 with arg1 800, and growing sends what 1. An unchanged height does the same with
	 * widths; with no change at all, both branches send what 1.
	 */
	@Override
	public void onResize(int w, int h, int oldw, int oldh) {
		if (w == oldw) {
			Message msg = new Message();
			if (h < oldh) {
				msg.what = 0;
				msg.arg1 = oldh - h;
			} else {
				msg.what = 1;
				msg.arg1 = 0;
			}
			uiHandler.sendMessage(msg);
		}
		if (h == oldh) {
			Message msg = new Message();
			if (w < oldw) {
				msg.what = 0;
				msg.arg1 = oldw - w;
			} else {
				msg.what = 1;
				msg.arg1 = 0;
			}
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * what 0 sets the list height to the screen height less arg1 and scrolls to the end; what 1
	 * restores the full screen height. Other values are ignored.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ViewGroup.LayoutParams params = messageListView.getLayoutParams();
			switch (msg.what) {
				case 0:
					params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
					messageListView.setLayoutParams(params);
					messageListView.setSelection(displayedMessages.size());
					break;
				case 1:
					params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
					messageListView.setLayoutParams(params);
					break;
			}
		}
	};

	/**
	 * Handles one poll: saves the session, then in doInBackground stores the returned messages and
	 * keeps those not yet shown, and adds them to the list in onPostExecute.
	 */
	private class LoadCallback extends RequestManager.SimpleResponseCallback {

		private Account user;

		private LoadCallback(Account user) {
			this.user = user;
		}

		@Override
		public boolean isShowError(StandardBaseResult result) {
			// Any code other than 11101 shows an error; for 11101 the base class decides.
			if (result.getCode() != 11101) {
				return true;
			}
			return super.isShowError(result);
		}

		@Override
		public void onSuccess(final StandardBaseResult result) {
			super.onSuccess(result);

			ChatDataManager.getInstance(mContext).saveSession(user, session);

			// A poll that brings nothing new stops here, before any database work.
			if (displayedMessages.containsAll((List<?>) result.getResult())) {
				return;
			}

			new AsyncLoader<Void, Void, List<com.evdavan.sdk.bean.Message>>() {
				@Override
				protected List<com.evdavan.sdk.bean.Message> doInBackground(Void... params) {
					// Stores the whole batch first, then filters out rows already shown.
					saveLoadedMessages(user, result);

					List<com.evdavan.sdk.bean.Message> serverMessages = (List<com.evdavan.sdk.bean.Message>) result.getResult();
					List<com.evdavan.sdk.bean.Message> shouldAddedMessages = new ArrayList<com.evdavan.sdk.bean.Message>();

					for (com.evdavan.sdk.bean.Message msg : serverMessages) {
						if (!displayedMessages.contains(msg)) {
							shouldAddedMessages.add(msg);
						}
					}

					return shouldAddedMessages;
				}

				@Override
				protected void onPostExecute(List<com.evdavan.sdk.bean.Message> result) {
					super.onPostExecute(result);

					messages.addAll(result);
					// Scrolls to the end only if the user was at the bottom; otherwise rows are
					// added without moving the list.
					if (atBottom) {
						refreshMessageList(false, true, true, 0);
					} else {
						refreshMessageList(false, false, true, 0);
					}
					// Clears the session's new-message flag in the database once its messages are
					// shown.
					if (session.isHasNewMessage()) {
						ChatDataManager.getInstance(mContext).setSessionHasNewMessage(
								mCorePlatform.getCurrentAccount(mContext), session, false);
					}
				}
			}.execute();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Hides the empty placeholder while a poll runs.
			noContentLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onFail(StandardBaseResult result) {
			// 11101 just finishes the list state with no error; every other failure goes through
			// handleLoadError.
			if (result.getCode() == 11101) {
				updateListState(true, 0);
			} else {
				handleLoadError();
			}
		}

		@Override
		public void onNetworkError() {
			super.onNetworkError();
			handleLoadError();
		}

		@Override
		public void onNoNetwork() {
			super.onNoNetwork();
			handleLoadError();
		}

		@Override
		public void onStopLoading() {
			super.onStopLoading();
			handleLoadError();
		}

		/**
		 * Without a session nothing can be shown, so the screen closes after 500 ms; with one, the
		 * list finishes its refresh and scrolls to the end.
		 */
		private void handleLoadError() {
			if (session == null) {
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						goBack();
					}
				}, 500);
			} else {
				updateListState(true, 0);
			}
		}

		private synchronized void saveLoadedMessages(Account user, StandardBaseResult result) {
			List<com.evdavan.sdk.bean.Message> resultMessages = (List<com.evdavan.sdk.bean.Message>) result.getResult();
			if (resultMessages == null || resultMessages.isEmpty()) {
				return;
			}
			ChatDataManager.getInstance(mContext).saveMessages(user, resultMessages);
			// A batch made up only of the user's own messages sets this back to 0.
			lastReadMessageId = findLastOtherMessageId(user, resultMessages);
		}

		/**
		 * Walks from the end; e.g. ids 7, 8, 9 where 9 is the user's own and 8 is not gives 8;
		 * returns 0 when every message is the user's.
		 */
		private long findLastOtherMessageId(Account user, List<com.evdavan.sdk.bean.Message> messages) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				com.evdavan.sdk.bean.Message message = messages.get(i);
				if (message.getUserId() != user.getUserId()) {
					return message.getMessageId();
				}
			}
			return 0;
		}
	}

	/**
	 * Drives one outgoing message's status: 2 at start, 0 with server fields on success, and 1 on
	 * failure, no network, network error or stop.
	 */
	private class ResendCallback extends RequestManager.SimpleResponseCallback {

		private com.evdavan.sdk.bean.Message message;

		private ResendCallback(com.evdavan.sdk.bean.Message message) {
			this.message = message;
		}

		@Override
		public void onSuccess(StandardBaseResult result) {
			super.onSuccess(result);
			ToastUtil.showToast(mContext, getResString("MessageDetailFragment_4"));
			// Must run before updateMessageStatus so the message is saved with the server id and
			// any new session.
			fillMessageFromResponse(result, message);
			updateMessageStatus(0, message);
		}

		@Override
		public void onNetworkError() {
			super.onNetworkError();
			updateMessageStatus(1, message);
		}

		@Override
		public void onNoNetwork() {
			super.onNoNetwork();
			updateMessageStatus(1, message);
		}

		@Override
		public void onStart() {
			super.onStart();
			updateMessageStatus(2, message);
		}

		@Override
		public void onStopLoading() {
			super.onStopLoading();
			updateMessageStatus(1, message);
		}

		@Override
		public void onFail(StandardBaseResult result) {
			super.onFail(result);
			updateMessageStatus(1, message);
		}
	}
}
