/*
 * The clear icon sits in the right compound-drawable slot. updateClearIcon recomputes it after
 * every text change, focus change and drawable change, keeping the left, top and bottom drawables.
 * onTouchEvent treats an up event in the rightmost strip, as wide as the icon, as a tap on it.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end, shown while it has focus and text; a tap on the
 * icon empties the field.
 */
public class EditTextWithClearButton extends EditText {

    /**
     * While this is null the icon never shows.
     */
    private Drawable clearDrawable;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
    }

    public void updateClearDrawable(int drawableResId) {
        updateClearDrawable(getContext().getResources().getDrawable(drawableResId));
    }

    public void updateClearDrawable(Drawable drawable) {
        clearDrawable = drawable;
        if (clearDrawable != null) {
            // setCompoundDrawables uses the drawable's current bounds, so without these the icon
            // would have zero size, draw nothing, and the touch strip below would have no width.
            clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        }
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // The icon shows only when a drawable is set, the field has focus and holds text; any
        // other right drawable is replaced.
        boolean show = clearDrawable != null && isFocused() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            // Setting empty text runs the watcher, which hides the icon because the length is now
            // 0.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
