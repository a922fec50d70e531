/*
 * Caches one row's inflated view and its child views for list adapters. get either inflates a new
 * row and tags it with its holder, or reads the holder back from a recycled row's tag. The setters
 * look each child up only once per id.
 */
package com.quarirex.crutch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One list row of a CommonAdapter: the inflated layout, kept in its tag, and its child views
 * found once by id.
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get finds this holder again when the ListView recycles the view.
		mConvertView.setTag(this);
	}

	/**
	 * The holder of convertView, or a new one with the layout inflated when there is nothing to
	 * reuse.
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled view must carry a ViewHolder tag, as every view this class inflates does.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// Found views are kept by id, so later calls for the same row skip findViewById.
			mViews.put(viewId, view);
		}
		return view;
	}

	public TextView getTextView(int viewId) {
		return (TextView) getView(viewId);
	}

	public ImageView getImageView(int viewId) {
		return (ImageView) getView(viewId);
	}

	public Button getButton(int viewId) {
		return (Button) getView(viewId);
	}

	public ViewHolder setTextView(int viewId, String text) {
		getTextView(viewId).setText(text);
		return this;
	}

	public ViewHolder setImageView(int viewId, int drawableId) {
		getImageView(viewId).setImageResource(drawableId);
		return this;
	}

	public ViewHolder setImageView(int viewId, Bitmap bitmap) {
		getImageView(viewId).setImageBitmap(bitmap);
		return this;
	}
}
