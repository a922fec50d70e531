package com.quarirex.crutch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.MsgUtil;

import java.util.List;

/**
 * The message type filter: one row per type id, its name from MsgUtil; id 0 is "all".
 */
public class MsgTypeAdapter extends BaseAdapter {
	private Context mContext;
	private List<Integer> mTypeIds;

	public MsgTypeAdapter(Context context, List<Integer> typeIds) {
		mContext = context;
		mTypeIds = typeIds;
	}

	@Override
	public int getCount() {
		return mTypeIds.size();
	}

	@Override
	public Object getItem(int position) {
		return mTypeIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_msg_type, parent, false);
		}
		int typeId = mTypeIds.get(position);
		String name = typeId == 0 ? mContext.getString(R.string.all)
				: MsgUtil.getMsgCategoryName(typeId, MsgUtil.categoryInfo);
		((TextView) convertView.findViewById(R.id.msg_type_tv)).setText(name);
		return convertView;
	}
}
