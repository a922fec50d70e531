/*
 * Shows one flat list as two row kinds, date headers and message rows, told apart by each item's
 * flag. Rows are recycled per kind. Each message row shows or hides its upper and lower timeline
 * segments according to lineFlag.
 */
package com.quarirex.crutch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.MsgInfoDetail;
import com.quarirex.crutch.utils.MsgUtil;

import java.util.List;

/**
 * The message list: flag 0 is a date header (item_msg_date), flag 1 a message on the day's
 * timeline (msg_category_item). lineFlag draws the timeline through the dot: 0 first of the day
 * (no line above), 1 in the middle, 2 last (no line below), 3 alone (neither).
 */
public class MsgsAdapter extends BaseAdapter {
	private static final int TYPE_DATE = 0;
	private static final int TYPE_MSG = 1;

	private LayoutInflater mInflater;
	private List<MsgInfoDetail> mDatas;

	public MsgsAdapter(Context context, List<MsgInfoDetail> datas) {
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two kinds, the ListView only hands getView a recycled view of the same kind, so a
		// date row is never reused as a message row. getView relies on that when it reuses
		// convertView without checking its layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any flag other than 0 is treated as a message.
		return mDatas.get(position).flag == 0 ? TYPE_DATE : TYPE_MSG;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgInfoDetail item = mDatas.get(position);
		if (getItemViewType(position) == TYPE_DATE) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_msg_date, parent, false);
			}
			((TextView) convertView.findViewById(R.id.date_tv)).setText(item.date);
			return convertView;
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.msg_category_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.msg_time_tv)).setText(item.locTime);
		String typeName = MsgUtil.getMsgCategoryName(item.msgType, MsgUtil.categoryInfo);
		((TextView) convertView.findViewById(R.id.msg_content_tv))
				.setText(TextUtils.isEmpty(typeName) ? item.msgContent : typeName + "\n" + item.msgContent);
		((TextView) convertView.findViewById(R.id.msg_address_tv)).setText(item.address);
		// For example, lineFlag 2 gives top true and bottom false, so only the upper segment
		// shows. Any value outside 0 to 3 hides both.
		boolean top = item.lineFlag == 1 || item.lineFlag == 2;
		boolean bottom = item.lineFlag == 0 || item.lineFlag == 1;
		// INVISIBLE keeps the hidden line's space in the layout, unlike GONE.
		convertView.findViewById(R.id.msg_top_line).setVisibility(top ? View.VISIBLE : View.INVISIBLE);
		convertView.findViewById(R.id.msg_bottom_line).setVisibility(bottom ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
