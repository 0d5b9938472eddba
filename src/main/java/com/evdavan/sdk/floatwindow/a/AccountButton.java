/*
 * A full-height menu button that shows the account icon above its label and opens the account home
 * through the platform singleton when clicked.
 */
package com.evdavan.sdk.floatwindow.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.CommonParams;

public class AccountButton extends Button {

	public AccountButton(Context context) {
		super(context);
		configure(context);
	}

	private void configure(Context context) {
		// Width 50 and the 3 top padding are raw pixels, not dp, unlike the compact buttons.
		setWidth(50);
		setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
		setPadding(0, 3, 0, 0);
		// The second argument is the top slot, so the icon sits above the text.
		setCompoundDrawablesWithIntrinsicBounds(0, CommonParams.getDrawableId(context,
				"lib_floatview_personage_selector"), 0, 0);
		setText(CommonParams.getString(context, "FloatView_Btn_Account"));
		setTextSize(10);
		setTextColor(context.getResources().getColorStateList(
				CommonParams.getColorId(context,
						"lib_floatview_textcolor_selector")));
		setBackgroundColor(CommonParams.getColor(context, "lib_transparent"));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openAccountHome();
			}
		});
	}

	public void openAccountHome() {
		EvdavanPlatform.getInstance().startAccountHome(getContext());
	}
}
