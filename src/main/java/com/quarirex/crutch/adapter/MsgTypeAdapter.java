/*
 * Fills each item_msg_type row with the text for one message type id.
 */
package com.quarirex.crutch.adapter;

import android.content.Context;

import com.quarirex.crutch.R;
import com.quarirex.crutch.utils.MsgUtil;

import java.util.List;

/**
 * The message type filter: one row per type id, its name from MsgUtil; id 0 is "all".
 */
public class MsgTypeAdapter extends CommonAdapter<Integer> {

	public MsgTypeAdapter(Context context, List<Integer> typeIds) {
		super(context, typeIds, R.layout.item_msg_type);
	}

	@Override
	public void convert(ViewHolder holder, Integer typeId) {
		// Id 0 never reaches MsgUtil and shows the localized "all" string; any other id is looked
		// up in MsgUtil.categoryInfo.
		holder.setTextView(R.id.msg_type_tv, typeId == 0 ? mContext.getString(R.string.all)
				: MsgUtil.getMsgCategoryName(typeId, MsgUtil.categoryInfo));
	}
}
