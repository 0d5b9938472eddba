package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.net.ImageLoader;

import java.util.List;

/**
 * Rows of a chat: the current account's messages on one side (long press offers deletion, a
 * failed one can be resent), everybody else's on the other. Image messages (content type 2)
 * show their picture instead of the text. While the list flings, avatars and pictures come only
 * from the cache; they load when it stops.
 */
public class MessageAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Marks the image view added inside a row's container, so a recycled row finds and reuses it
     * instead of adding a second one.
     */
    private static final String IMAGE_TAG = "message_image";

    /**
     * The chat screens name the callbacks differently; onResend and onDelete hand on to
     * onResendMessage and onDeleteMessage unless overridden.
     */
    public static abstract class MessageAdapterListener {
        public void onResend(Message message) {
            onResendMessage(message);
        }

        public void onDelete(Message message) {
            onDeleteMessage(message);
        }

        public void onResendMessage(Message message) {
        }

        public void onDeleteMessage(Message message) {
        }

        public void onImageClick(Message message) {
        }
    }

    private final Context context;
    private final List<Message> messages;
    private Session session;
    private MessageAdapterListener listener;
    private boolean scrolling;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setListener(MessageAdapterListener listener) {
        this.listener = listener;
    }

    public void setMessageListener(MessageAdapterListener listener) {
        setListener(listener);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two recycle pools, one per side; getItemViewType must return only 0 or 1 to match.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isOwn(messages.get(position)) ? 0 : 1;
    }

    private boolean isOwn(Message message) {
        // Looked up on every call; with no current account, isOwn is false and every message is
        // drawn on the other side.
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        return account != null && message.getSenderId() == account.getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);
        if (getItemViewType(position) == 0) {
            // A recycled view is reused only if it is the matching row class; otherwise a new row
            // is built.
            SelfMessageView row = convertView instanceof DeletableMessageView
                    ? (DeletableMessageView) convertView : new DeletableMessageView(context);
            // !scrolling tells the row whether missing avatars may be downloaded now or only taken
            // from the cache.
            row.bindMessage(session, message, !scrolling, this);
            bindContent(row.contentView, row.contentContainer, message, false);
            return row;
        }
        OtherMessageView row = convertView instanceof PlainMessageView
                ? (PlainMessageView) convertView : new PlainMessageView(context);
        row.bindMessage(session, message, !scrolling, this);
        bindContent(row.contentView, row.contentContainer, message, true);
        return row;
    }

    private void bindContent(TextView textView, LinearLayout container, final Message message, boolean other) {
        ImageView imageView = (ImageView) container.findViewWithTag(IMAGE_TAG);
        // Any content type other than 2 shows the text and hides an image view left over from an
        // earlier binding of this row.
        if (message.getContentType() != 2) {
            textView.setVisibility(View.VISIBLE);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            return;
        }
        // The first image message bound into this container creates the image view; later bindings
        // reuse it.
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setTag(IMAGE_TAG);
            container.addView(imageView);
        }
        textView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // The last flag tells the loader whether the picture belongs to the other side's row.
        ImageLoader.getInstance(context).showImageWithOptions(imageView, message, !scrolling, other);
        // A fresh listener per binding captures this message, so a recycled row reports the
        // message it now shows.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(message);
                }
            }
        });
    }

    void confirmDeleteMessage(Message message) {
        if (listener != null) {
            listener.onDelete(message);
        }
    }

    void onResendClick(Message message) {
        if (listener != null) {
            listener.onResend(message);
        }
    }

    /**
     * A long press goes straight to onDelete; no confirmation is shown here.
     */
    void onMessageLongClick(Message message) {
        confirmDeleteMessage(message);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean wasScrolling = scrolling;
        // Any non-idle state, touch scrolling or a fling, counts as scrolling.
        scrolling = scrollState != SCROLL_STATE_IDLE;
        // Redraws only on the change from scrolling to idle. Rows bound during the scroll with
        // fetch false are bound again with fetch true, so their images load now.
        if (wasScrolling && !scrolling) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
