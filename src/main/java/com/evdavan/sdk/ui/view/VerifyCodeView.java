/*
 * Shows six bordered boxes in a row and stacks a transparent, digits-only EditText of the same
 * height over them, so taps and keyboard input go to the field while only the boxes are seen. Each
 * text change copies the field's characters into the boxes one by one and then tells the listener
 * whether exactly six are present. The field is the only store of the code: getEditContent reads
 * it, clear empties it, and the boxes are redrawn from it.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;

/**
 * Entry of a 6-digit verification code: one box per digit over a hidden input field. The
 * listener hears when all boxes are filled, and when a change leaves them incomplete.
 */
public class VerifyCodeView extends RelativeLayout {

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    private static final int CODE_LENGTH = 6;

    private final EditText editText;
    private final TextView[] boxes = new TextView[CODE_LENGTH];
    private InputCompleteListener inputCompleteListener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int boxSize = DensityUtil.dip2px(context, 40);
        LinearLayout boxRow = new LinearLayout(context);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(20);
            box.setTextColor(Color.parseColor("#242424"));
            GradientDrawable border = new GradientDrawable();
            border.setStroke(DensityUtil.dip2px(context, 1), Color.parseColor("#CCCCCC"));
            border.setCornerRadius(DensityUtil.dip2px(context, 4));
            box.setBackgroundDrawable(border);
            // Zero width with weight 1 makes the six boxes split the row's width equally, less
            // their 4dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, boxSize, 1);
            params.leftMargin = params.rightMargin = DensityUtil.dip2px(context, 4);
            boxRow.addView(box, params);
            boxes[i] = box;
        }
        addView(boxRow, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the text at six characters, so extra typed or pasted digits are cut off and the
        // length never exceeds CODE_LENGTH.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setBackgroundDrawable(null);
        // Transparent text, no cursor and no background hide the field, so only the boxes below it
        // show the digits.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < CODE_LENGTH; i++) {
                    // Box i gets the i-th character, or is blanked once the text is shorter; for
                    // example, deleting the fourth of four digits empties box index 3.
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                if (inputCompleteListener != null) {
                    // Runs on every change. Exactly six characters gives inputComplete; any other
                    // length, including the empty text left by clear, gives invalidContent, so
                    // deleting one digit from a full code calls invalidContent.
                    if (s.length() == CODE_LENGTH) {
                        inputCompleteListener.inputComplete();
                    } else {
                        inputCompleteListener.invalidContent();
                    }
                }
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, boxSize));
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        inputCompleteListener = listener;
    }

    public String getEditContent() {
        return editText.getText().toString();
    }

    public void clear() {
        editText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling this layout alone does not disable its child field, so the field is switched
        // too, which stops input.
        editText.setEnabled(enabled);
    }
}
