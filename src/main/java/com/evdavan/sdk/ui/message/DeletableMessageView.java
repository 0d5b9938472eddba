/*
 * Extends SelfMessageView to show a message's text and lets a long press on the bubble ask the
 * list's adapter to confirm deleting that message. The parent's binding runs first, then the text
 * and the long-press handler are set.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

public class DeletableMessageView extends SelfMessageView {

    public DeletableMessageView(Context context) {
        super(context);
    }

    @Override
    public void bindMessage(final Session session, final Message message, boolean needTime, final BaseAdapter adapter) {
        super.bindMessage(session, message, needTime, adapter);
        contentView.setText(message.getText());
        contentContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ((MessageAdapter) adapter).confirmDeleteMessage(message);
                // Returning false does not mark the long press as consumed.
                return false;
            }
        });
    }
}
