/*
 * A 75 by 36 dp single-line button with the community icon to the left of its label; clicking it
 * opens the forum through the platform singleton.
 */
package com.evdavan.sdk.floatwindow.a;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.DensityUtil;

public class CompactCommunityButton extends Button {

	public CompactCommunityButton(Context context) {
		super(context);
		configure(context);
	}

	private void configure(Context context) {
		// dpToPx turns dp sizes into pixels, so the button scales with screen density.
		setWidth(DensityUtil.dpToPx(context, 75));
		setHeight(DensityUtil.dpToPx(context, 36));
		// The first argument is the left slot, so the icon precedes the text with the 2 dp gap set
		// below.
		setCompoundDrawablesWithIntrinsicBounds(CommonParams.getDrawableId(context, 
				"lib_floatview_community_selector"), 0, 0, 0);
		setGravity(Gravity.CENTER);
		setCompoundDrawablePadding(DensityUtil.dpToPx(context, 2));
		setText(CommonParams.getString(context, "FloatView_Btn_Community"));
		setTextSize(10);
		setSingleLine();
		setTextColor(context.getResources().getColorStateList(
				CommonParams.getColorId(context,
						"lib_floatview_textcolor_selector")));
		setBackgroundColor(CommonParams.getColor(context, "lib_transparent"));
		// Only the left edge gets 8 dp of padding, and the other three are zero, which moves icon
		// and text away from the left edge.
		setPadding(DensityUtil.dpToPx(context, 8), 0, 0, 0);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openForum();
			}
		});
	}
	
	public void openForum() {
		EvdavanPlatform.getInstance().startAccountForum(getContext());
	}
}
