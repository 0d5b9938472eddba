/*
 * Drives the float view through its init, drag and release states by changing its background,
 * state and touch flags, and by posting or cancelling delayed messages 2 and 5 on the float view's
 * own handler. onInit arms both timers. onDrag and a dragging onUp cancel them, fold an expanded
 * menu and switch to an active state.
 */
package com.evdavan.sdk.floatwindow;

import android.os.Handler;

import com.evdavan.sdk.common.CommonParams;

public class FloatViewStateHandler implements FloatViewEventListener {
	private AbstractFloatView floatView;
	private Handler handler;
	
	FloatViewStateHandler(AbstractFloatView floatView) {
		this.floatView = floatView;
		this.handler = this.floatView.getHandler();
	}
	
	@Override
	public void onInit() {
		if (null != floatView.getFloatView()) {
			floatView.setCanClick(true);
			if (floatView.smallType()) {
				floatView.getFloatView().setBackgroundResource(
						CommonParams.getDrawableId(floatView.getFloatView().getContext(),
								"lib_floatview_small_logo_selector"));
				SmallFloatView.sCurrentState = AbstractFloatView.FloatState.INACTIVE_STATE;
			} else {
				floatView.getFloatView().setBackgroundResource(
						CommonParams.getDrawableId(floatView.getFloatView().getContext(),
								"lib_floatview_logo_selector"));
				FloatView.sCurrentState = AbstractFloatView.FloatState.INACTIVE_STATE;
			}

			// 发消息立即启动倒计时
			handler.removeMessages(2);
			// Message 2 fires 60000 ms (one minute) later and message 5 after
			// AbstractFloatView.IDLE_DELAY; only message 2 is cleared beforehand.
			handler.sendMessageDelayed(handler.obtainMessage(2), 60000L);
			handler.sendMessageDelayed(handler.obtainMessage(5), AbstractFloatView.IDLE_DELAY);
		}
	}

	@Override
	public void onDrag() {
		if (floatView.getFloatViewGroup().isExpanded()) {
			// 如果展开中，收路菜单
			floatView.getFloatViewGroup().fold();
		}
		handler.removeMessages(2);
		handler.removeMessages(5);
		floatView.setState(floatView.getActiveFoldMenuState());
	}

	@Override
	public void onUp(boolean isDrag) {
		// A release without a drag changes nothing; after a drag it also blocks touch and calls
		// spread().
		if (isDrag) {
			if (floatView.getFloatViewGroup().isExpanded()) {
				floatView.getFloatViewGroup().fold();
			}
			handler.removeMessages(2);
			handler.removeMessages(5);
			floatView.setState(floatView.getActiveUnfoldMenuState());
			floatView.setCanTouch(false);
			floatView.spread();
		}
	}
}
