/*
 * A vertical separator, 1 pixel wide and as tall as its LinearLayout parent, drawn with a drawable
 * resource.
 */
package com.evdavan.sdk.floatwindow.a;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evdavan.sdk.common.CommonParams;

public class SeparatorLine extends View {

	public SeparatorLine(Context context) {
		super(context);
		configure(context);
	}

	private void configure(Context context) {
		// Width and the 2 px top and bottom margins are raw pixels, so the line spans the parent's
		// height minus 4 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				1, LinearLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = 2;
		params.bottomMargin = 2;
		setLayoutParams(params);
		
		setBackgroundResource(CommonParams.getDrawableId(context,
				"lib_seperate_line_port_dot"));
		// Visibility is fixed at construction from shouldShow(), which returns true.
		setVisibility(shouldShow() ? VISIBLE : GONE);
	}

	public boolean shouldShow() {
		return true;
	}
}
