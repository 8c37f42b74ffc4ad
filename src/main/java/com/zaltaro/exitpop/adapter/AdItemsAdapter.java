/*
 * Base adapter over AdResponse.items: count and items come straight from the array, and an item's
 * id is its position.
 */
package com.zaltaro.exitpop.adapter;

import android.widget.BaseAdapter;

import com.zaltaro.exitpop.request.AdResponse;

/**
 * 三个广告适配器的公共部分：条目为 AdResponse.items
 */
abstract class AdItemsAdapter extends BaseAdapter {
	protected final AdResponse data;

	AdItemsAdapter(AdResponse data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		// items must not be null, and it is read on each call, so an array replaced by addItems
		// shows up on the next refresh.
		return data.items.length;
	}

	@Override
	public Object getItem(int position) {
		return data.items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
