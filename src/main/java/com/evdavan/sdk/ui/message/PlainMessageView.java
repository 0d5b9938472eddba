/*
 * Extends OtherMessageView to show a message's plain text: the parent binds the shared parts
 * first, then the text is written into contentView.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

public class PlainMessageView extends OtherMessageView {

    public PlainMessageView(Context context) {
        super(context);
    }

    @Override
    public void bindMessage(final Session session, final Message message, boolean needTime, final BaseAdapter adapter) {
        super.bindMessage(session, message, needTime, adapter);
        contentView.setText(message.getText());
    }

}
