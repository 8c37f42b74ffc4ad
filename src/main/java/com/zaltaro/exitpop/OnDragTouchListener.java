/*
 * Moves the floating icon with the finger, writing raw touch positions and the action into
 * FloatService fields and asking it to reposition.
 */
package com.zaltaro.exitpop;

import android.view.MotionEvent;
import android.view.View;

/**
 * 拖动悬浮图标上下移动；没有拖动时点击照常生效
 */
class OnDragTouchListener implements View.OnTouchListener {
	final FloatService service;

	OnDragTouchListener(FloatService service) {
		this.service = service;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		service.floatX = event.getRawX();
		service.floatY = event.getRawY();
		service.lastState = event.getAction();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			service.touchStartX = service.floatX;
			service.touchStartY = service.floatY;
			service.offsetX = event.getX();
			service.offsetY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			service.updateFloatPosition();
			break;
		case MotionEvent.ACTION_UP:
			// 拖动过则不再当作点击
			return Math.abs(service.floatY - service.touchStartY) > 2;
		default:
			break;
		}
		return false;
	}
}
