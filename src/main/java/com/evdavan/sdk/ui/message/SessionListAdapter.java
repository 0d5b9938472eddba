/*
 * Feeds the session list, drawing one row per ChatSession from its own copy of the caller's list.
 * Each row is styled by session kind: system and game-sale sessions get titled, coloured rows;
 * other sessions show a subject or user name and an optional pinned marker. Recycled rows keep
 * their holder in the view tag, so every visual property set in one branch is reset in the others.
 * Avatar loading can be paused while scrolling and resumed with a refresh.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ChatMessage;
import com.evdavan.sdk.bean.ChatSession;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.ui.view.CustomAsyncImageView;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Owned copy; changes to the list passed in are not seen until updateSessions is called again.
     */
    private List<ChatSession> sessions = new ArrayList<ChatSession>();

    /**
     * Shared formatter, used only from getView; for example a timestamp of 0 prints the epoch in
     * the device time zone as "1970-01-01 00:00" or nearby.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Passed to each avatar view to say whether it may load its image from the URL now.
     */
    private boolean loadAvatars = true;

    public SessionListAdapter(Context context, List<ChatSession> sessions) {
        this.context = context;
        replaceSessions(sessions);
    }

    public void updateSessions(List<ChatSession> sessions) {
        replaceSessions(sessions);
        notifyDataSetChanged();
    }

    /**
     * Clear-then-add keeps the same list object for the adapter; a null argument would throw from
     * addAll.
     */
    private void replaceSessions(List<ChatSession> sessions) {
        this.sessions.clear();
        this.sessions.addAll(sessions);
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return getSession(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    public ChatSession getSession(int position) {
        return sessions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and bound to a holder; a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(CommonParams.getLayoutId(context, "lib_item_session_list"), null);

            SessionViewHolder holder = new SessionViewHolder();
            ViewInjector.injectViews(holder, convertView);
            convertView.setTag(holder);
        }
        ChatSession chatSession = sessions.get(position);
        SessionViewHolder holder = (SessionViewHolder) convertView.getTag();
        // Reset first because a recycled row may still show the tag from an official session.
        holder.officialTag.setVisibility(View.GONE);
        int titleColor = 0;
        int contentColor = 0;
        String title = null;
        if (chatSession.isSystemSession() || chatSession.isGameSale()) {
            if (chatSession.isSystemSession()) {
                SystemSession systemSession = (SystemSession) chatSession;
                title = systemSession.getSessionTitle();
                // Only system session types 1 and 2 get the system avatar, the official tag and
                // the official colours; other system types use the plain black and grey colours.
                if (chatSession.getSessionType() == 1 || chatSession.getSessionType() == 2) {
                    holder.avatar.setImageResource(ResourceUtil.getDrawableId(context, "lib_account_avatar_system"));
                    holder.officialTag.setVisibility(View.VISIBLE);
                    titleColor = CommonParams.getColor(context, "lib_message_author_offical");
                    contentColor = CommonParams.getColor(context, "lib_text_blue");
                } else {
                    titleColor = CommonParams.getColor(context, "lib_text_black");
                    contentColor = CommonParams.getColor(context, "lib_message_content");
                }
            } else {
                Session session = (Session) chatSession;
                title = session.getToUserName();
                titleColor = CommonParams.getColor(context, "lib_text_black");
                contentColor = CommonParams.getColor(context, "lib_message_content");
            }
            holder.author.setText(title);
            holder.author.setTextColor(titleColor);
            holder.content.setTextColor(contentColor);
            // Clears any pinned marker left on a recycled row, since these kinds never show one.
            holder.author.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (chatSession.isGameSale()) {
                // The author's bold is overwritten further down by the new-message check, so only
                // the content's bold lasts from this step.
                holder.author.getPaint().setFakeBoldText(true);
                holder.content.getPaint().setFakeBoldText(true);
            }
        } else {
            Session session = (Session) chatSession;
            // Non-system sessions of type 2 are titled by subject instead of the other user's
            // name.
            if (session.getSessionType() == 2) {
                holder.author.setText(session.getSubject());
            } else {
                holder.author.setText(session.getToUserName());
            }
            holder.author.setTextColor(Color.parseColor("#242424"));
            holder.content.setTextColor(Color.parseColor("#999999"));
            // Pinned sessions show the marker drawable at the right end of the author text; others
            // have it removed for row reuse.
            if (session.isTop()) {
                Drawable drawable = context.getResources().getDrawable(CommonParams.getDrawableId(context, "lib_background_is_top"));
                holder.author.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                holder.author.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // With loadAvatars false the URL is still passed in, so the avatar view has it when
        // loading is turned back on.
        holder.avatar.setUrl(chatSession.getToUserHead(), loadAvatars);
        TextPaint tp = holder.author.getPaint();
        // This decides the author's final bold state for every row, including game-sale rows.
        if (chatSession.isHasNewMessage()) {
            tp.setFakeBoldText(true);// 加粗
        } else {
            tp.setFakeBoldText(false);// 取消加粗
        }

        ChatMessage lastMessage = chatSession.getLastMessage();

        if (lastMessage != null) {
            Date date = new Date();
            date.setTime(lastMessage.getTimestamp());
            holder.date.setText(dateFormat.format(date));

            // A system session's last message is cast to SystemMessage and shows its content; any
            // other session's is cast to Message.
            if (chatSession.isSystemSession()) {
                holder.content.setText(((SystemMessage) lastMessage).getContent());
            } else {
                Message message = (Message) lastMessage;
                // type 2 is an image message
                if (message.getMessageType() != 2) {
                    holder.content.setText(lastMessage.getText());
                } else {
                    // This setText overload takes a string resource id rather than text.
                    holder.content.setText(CommonParams.getStringId(context, "lib_image"));
                }
            }
        } else {
            // Empty date and a placeholder text cover sessions that have no messages yet.
            holder.date.setText("");
            holder.content.setText("暂无对话");
        }

        return convertView;
    }

    /**
     * Only switching loading on refreshes the rows, so visible avatars get loaded; switching off
     * takes effect as rows are next bound.
     */
    public void setLoadAvatars(boolean loadAvatars) {
        this.loadAvatars = loadAvatars;
        if (this.loadAvatars) {
            notifyDataSetChanged();
        }
    }

    /**
     * Fields are filled by ViewInjector from the ViewMapping ids when a row is first inflated.
     */
    private static class SessionViewHolder {
        @ViewMapping(str_ID = "lib_message_head", type = "id")
        private CustomAsyncImageView avatar;

        @ViewMapping(str_ID = "lib_message_author", type = "id")
        private TextView author;

        @ViewMapping(str_ID = "lib_message_date", type = "id")
        private TextView date;

        @ViewMapping(str_ID = "lib_message_content", type = "id")
        private TextView content;

        @ViewMapping(str_ID = "lib_isOfficialTagTextView", type = "id")
        private TextView officialTag;
    }
}
