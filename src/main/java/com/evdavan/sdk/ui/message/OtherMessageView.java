/*
 * Row view for a message from another user. The constructor inflates the item layout into this
 * RelativeLayout and fills the ViewMapping fields, and bindMessage then fills those views from one
 * message. The same instance can be bound again to other messages, so every bind sets each view it
 * touches.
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
public class OtherMessageView extends RelativeLayout implements MessageItemView {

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

	protected Context context;

	/**
	 * Minute precision, formatted with the device's default locale and time zone.
	 */
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public OtherMessageView(Context context) {
		super(context);
		this.context = context;
		inflateLayout();
	}

	protected void inflateLayout() {
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutId = CommonParams.getLayoutResId(context, "lib_item_message_other_to_me");
		View view = inflater.inflate(layoutId, this);

		ViewInjector.injectViewsToLimit(this, view);
		contentContainer.setOnClickListener(null);
	}

	@Override
	public void bindMessage(Session session, com.evdavan.sdk.bean.Message message, boolean isScrolling, BaseAdapter adapter) {

		// Nicknames appear only for session type 2; otherwise the text is also cleared, so a
		// reused row keeps no old name.
		if (session != null && session.getSessionType() == 2) {
			nicknameView.setVisibility(View.VISIBLE);
			nicknameView.setText(message.getNickname());
		} else {
			nicknameView.setVisibility(View.GONE);
			nicknameView.setText("");
		}

		timeView.setText(timeFormat.format(new Date(message.getTime())));

		ImageLoader.getInstance(context).showHeadImageOrFetch(avatarView, message.getAvatar(), isScrolling);
	}
}
