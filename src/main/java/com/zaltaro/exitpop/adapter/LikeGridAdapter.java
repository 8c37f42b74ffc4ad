/*
 * Builds one row per ad for the exit and start popups: an icon, the name and either a check box
 * or, in listMode, the intro under the name in black. checked keeps the tick state by position and
 * outlives row rebuilds, because each new box is set from it.
 */
package com.zaltaro.exitpop.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltaro.exitpop.BaseActivity;
import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;

/**
 * 退出弹窗和启动弹窗列表模式的广告列表：图标、名称，退出弹窗每项带勾选框
 */
public class LikeGridAdapter extends AdItemsAdapter {
	private final BaseActivity host;
	public int[] checked;// 1 = 勾选，确定时下载
	public boolean listMode;// 启动弹窗的列表模式，显示简介，不带勾选框

	public LikeGridAdapter(BaseActivity host, AdResponse data) {
		super(data);
		this.host = host;
		// One entry per item at construction, all 0, unticked.
		checked = new int[data.items.length];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AdItem item = data.items[position];
		LinearLayout row = new LinearLayout(host.context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(10, 5, 10, 5);

		ImageView icon = new ImageView(host.context);
		row.addView(icon, new LinearLayout.LayoutParams(72, 72));
		host.inflateImage(item.icon, icon);

		TextView name = new TextView(host.context);
		name.setText(listMode ? item.name + "\n" + item.intro : item.name);
		if (listMode) {
			name.setTextColor(Color.BLACK);// 列表模式为白色背景
		}
		name.setPadding(10, 0, 10, 0);
		// Width 0 with weight 1 gives the name all the width left over, pushing the check box to
		// the end of the row.
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (!listMode) {
			CheckBox box = new CheckBox(host.context);
			// The state is set before the listener is attached, so restoring it does not write
			// back into checked.
			box.setChecked(checked[position] == 1);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// position is final, so each box writes only its own slot.
					checked[position] = isChecked ? 1 : 0;
				}
			});
			row.addView(box);
		}
		return row;
	}
}
