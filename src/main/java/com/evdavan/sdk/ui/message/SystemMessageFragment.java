/*
 * The screen builds a plain ListView in code, with one vertical row per message holding the
 * content and a formatted time. The rows are recycled through the two child positions.
 * onInitViewData reads the session's messages for the current account from ChatDataManager into
 * the shared list and refreshes the adapter. It then marks the session read and hands the same
 * list to TipsQueueManager. The adapter and onInitViewData share the messages list, which is
 * cleared and refilled in place so the adapter keeps its reference.
 */
package com.evdavan.sdk.ui.message;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.db.ChatDataManager;
import com.evdavan.sdk.floatwindow.b.TipsQueueManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Messages of one system session (argument "session"), newest first. Opening it marks them read,
 * and the float button no longer pops them up as tips.
 */
public class SystemMessageFragment extends BaseFragment {

    private SystemSession session;
    /**
     * Filled only in onInitViewData; the adapter reads it directly.
     */
    private final List<SystemMessage> messages = new ArrayList<>();
    /**
     * Minute precision, for example 2021-03-04 09:05; the format uses the default locale and time
     * zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private BaseAdapter adapter;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            session = getArguments().getParcelable("session");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        if (session != null) {
            mTitleLayout.setTitle(session.getSessionTitle());
        }
    }

    @Override
    protected View onInitView(View rootView) {
        ListView listView = new ListView(mContext);
        listView.setBackgroundColor(Color.WHITE);
        adapter = new BaseAdapter() {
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
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are the LinearLayouts built below, with the content at child 0 and
                // the time at child 1; the binding code relies on that order.
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(mContext);
                    row.setOrientation(LinearLayout.VERTICAL);
                    // Twelve dp, converted to pixels for the device density.
                    int padding = DensityUtil.dip2px(mContext, 12);
                    row.setPadding(padding, padding, padding, padding);
                    TextView content = new TextView(mContext);
                    content.setTextColor(Color.parseColor("#242424"));
                    row.addView(content);
                    TextView time = new TextView(mContext);
                    time.setTextColor(Color.parseColor("#999999"));
                    row.addView(time);
                }
                SystemMessage message = messages.get(position);
                ((TextView) row.getChildAt(0)).setText(message.getContent());
                ((TextView) row.getChildAt(1)).setText(timeFormat.format(new Date(message.getCreateTime())));
                return row;
            }
        };
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    protected void onInitViewData() {
        Account account = mCorePlatform.getCurrentAccount(mContext);
        ChatDataManager chatData = ChatDataManager.getInstance(mContext);
        List<SystemMessage> list = chatData.getSystemMessages(account, session);
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        // onInitView must have run first, since adapter is created there.
        adapter.notifyDataSetChanged();
        // Marked read after the list is loaded, so the loaded messages keep the state they had
        // before this screen opened.
        chatData.setSystemMessagesRead(account, session, true);
        TipsQueueManager.getInstance().recordSystemMessages(messages);
    }
}
