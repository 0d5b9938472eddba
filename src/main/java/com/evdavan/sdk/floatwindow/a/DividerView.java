/*
 * A horizontal divider line, 60 by 1 dp, sized for a LinearLayout parent and filled with a
 * drawable resource.
 */
package com.evdavan.sdk.floatwindow.a;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.DensityUtil;

public class DividerView extends View {

	public DividerView(Context context) {
		super(context);
		configure(context);
	}

	private void configure(Context context) {
		setLayoutParams(new LinearLayout.LayoutParams(
				DensityUtil.dpToPx(context, 60), 
				DensityUtil.dpToPx(context, 1)));
		setBackgroundResource(CommonParams.getDrawableId(context,
				"lib_windows_divider"));
		// Visibility is decided once, here, from shouldShow(), which returns true; calling it
		// later changes nothing.
		setVisibility(shouldShow() ? VISIBLE : GONE);
	}

	public boolean shouldShow() {
		return true;
	}
}
