/*
 * The content comes from setListView. The adapter and click listener may be set before or after
 * it, because each setter stores its value and also applies it to the list if one exists, and
 * setListView applies the stored values. The show calls do nothing until content exists. The
 * window is focusable and accepts outside touches.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Drop-down list shown under an anchor. Its content is a layout holding a ListView; the show
 * calls toggle it (a call while it shows hides it).
 */
public class HiddenPopUp extends PopupWindow {

    private final Context context;
    /**
     * Stays null until setListView finds a ListView in the inflated layout.
     */
    private ListView listView;
    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    public HiddenPopUp(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setListView(int layoutResId) {
        View content = LayoutInflater.from(context).inflate(layoutResId, null);
        // The depth-first search returns the root if it is a ListView, otherwise the first one
        // found among the children in order.
        listView = findListView(content);
        if (listView != null) {
            // A stored null adapter is not applied, so a newly found list keeps no adapter.
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setOnItemClickListener(itemClickListener);
        }
        // The content is set even when no ListView was found, so the window can still show.
        setContentView(content);
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setBackground(int drawableResId) {
        setBackgroundDrawable(context.getResources().getDrawable(drawableResId));
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        if (listView != null) {
            listView.setOnItemClickListener(listener);
        }
    }

    /**
     * 0 means no fixed height: the list's own height.
     */
    public void setPopupWindowHeight(int height) {
        // A value of 0 or less falls back to WRAP_CONTENT.
        setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setPopupWindowWidth(int width) {
        setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showAndHideInMiddle(View anchor) {
        showAndHideInMiddle(anchor, 0);
    }

    /**
     * Shows the list under the anchor, centred on it, yOffset px lower; hides it when it shows.
     */
    public void showAndHideInMiddle(View anchor, int yOffset) {
        if (isShowing()) {
            dismiss();
            return;
        }
        // Without content there is nothing to show, so the call is ignored.
        if (getContentView() == null) {
            return;
        }
        // With a fixed width the popup is centred: an anchor 300 wide and a popup 200 wide give an
        // offset of 50. WRAP_CONTENT is negative, so the offset is 0 and the popup is aligned to
        // the anchor's left edge.
        int xOffset = getWidth() > 0 ? (anchor.getWidth() - getWidth()) / 2 : 0;
        showAsDropDown(anchor, xOffset, yOffset);
    }

    public void showAndHide(View anchor) {
        if (isShowing()) {
            dismiss();
        } else if (getContentView() != null) {
            // No offsets, so the popup is aligned to the anchor's left edge, directly below it.
            showAsDropDown(anchor);
        }
    }

    public void hidePopupWindow() {
        if (isShowing()) {
            dismiss();
        }
    }
}
