package com.evdavan.sdk.ui.message;

import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

/**
 * A chat row.
 */
public interface MessageItemView {

    /**
     * @param fetch true when a missing avatar may be downloaded now (the list is not scrolling)
     */
    void bindMessage(Session session, Message message, boolean fetch, BaseAdapter adapter);
}
