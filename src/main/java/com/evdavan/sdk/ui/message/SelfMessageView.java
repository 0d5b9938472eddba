/*
 * Row view for the current user's own messages. It works like OtherMessageView but adds two status
 * icons and tap handlers that report back to the adapter. bindMessage fills nickname, time and
 * avatar, binds the resend and long-press listeners to the current message, and picks icons from
 * the status set by MessageDetailFragment: 1 shows the resend icon, 2 the refresh icon, and
 * anything else neither.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.Date;

@ViewMappingLimit
public class SelfMessageView extends RelativeLayout implements MessageItemView {

	@ViewMapping(str_ID = "lib_user_nickname", type = "id")
	protected TextView nicknameView;

	@ViewMapping(str_ID = "lib_message_content", type = "id")
	protected TextView contentView;

	@ViewMapping(str_ID = "lib_message_linearlayout", type = "id")
	protected LinearLayout contentContainer;

	@ViewMapping(str_ID = "lib_message_time", type = "id")
	protected TextView timeView;

	@ViewMapping(str_ID = "lib_message_account_avatar", type = "id")
	protected ImageView avatarView;

	@ViewMapping(str_ID = "lib_message_refresh", type = "id")
	protected ImageView refreshView;

	@ViewMapping(str_ID = "lib_message_resend_image_view", type = "id")
	protected ImageView resendView;

	protected Context context;

	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public SelfMessageView(Context context) {
		super(context);
		this.context = context;
		inflateLayout();
	}

	protected void inflateLayout() {
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutId = CommonParams.getLayoutResId(context, "lib_item_message_me_to_other");
		View view = inflater.inflate(layoutId, this);

		ViewInjector.injectViewsToLimit(this, view);
	}

	/**
	 * Listeners are created on every bind, so a reused row reports the message it now shows. The
	 * adapter must be a MessageAdapter, because both handlers cast it to one.
	 */
	@Override
	public void bindMessage(Session session, final com.evdavan.sdk.bean.Message message, boolean isScrolling,
			final BaseAdapter adapter) {

		if (session != null && session.getSessionType() == 2) {
			nicknameView.setVisibility(View.VISIBLE);
			nicknameView.setText(message.getNickname());
		} else {
			nicknameView.setVisibility(View.GONE);
			nicknameView.setText("");
		}

		timeView.setText(timeFormat.format(new Date(message.getTime())));

		ImageLoader.getInstance(context).showHeadImageOrFetch(avatarView, message.getAvatar(), isScrolling);

		resendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MessageAdapter) adapter).onResendClick(message);
			}
		});

		contentContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				((MessageAdapter) adapter).onMessageLongClick(message);
				// Returning false leaves the long press unconsumed, so other long-click handling
				// on the container can still run.
				return false;
			}
		});

		// -1 (not yet sent) and 0 (sent) show neither icon, and so does any unknown status.
		switch (message.getStatus()) {
			case -1: {
				hideStatusIcons();
				break;
			}
			case 0: {
				hideStatusIcons();
				break;
			}
			case 1: {
				refreshView.setVisibility(View.GONE);
				resendView.setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				refreshView.setVisibility(View.VISIBLE);
				resendView.setVisibility(View.GONE);
				break;
			}
			default: {
				hideStatusIcons();
				break;
			}
		}
	}

	/**
	 * Used for every status that needs no icon, so a reused row drops icons left from a previous
	 * message.
	 */
	private void hideStatusIcons() {
		refreshView.setVisibility(View.GONE);
		resendView.setVisibility(View.GONE);
	}
}
