package com.belvarix.happystarrewards.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvarix.happystarrewards.R;

import java.util.ArrayList;

/**
 * One text row per string, drawn as a rounded group: the first row takes the top background, the
 * last the bottom one and the rest the middle one. Callers add getHeaderView() and
 * getFooterView() around the list themselves.
 */
public class BasicListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> items;

	public BasicListAdapter(Context cxt, ArrayList<String> items) {
		this.mInflater = LayoutInflater.from(cxt);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public String getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Row ids are positions, so they are not stable when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come back as they were, so text and background are set on every call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.happystar_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text_happystar_list);
		text.setText(items.get(position));
		// Same rule as the menu categories: a single row takes the top background.
		if (position == 0) {
			text.setBackgroundResource(R.drawable.happystar_list_item_top);
		} else if (position == items.size() - 1) {
			text.setBackgroundResource(R.drawable.happystar_list_item_bottom);
		} else {
			text.setBackgroundResource(R.drawable.happystar_list_item_middle);
		}
		return convertView;
	}

	/**
	 * A new header view on each call.
	 */
	public View getHeaderView() {
		// Each call inflates a new view with no parent, so every list gets its own header.
		return mInflater.inflate(R.layout.header_image, null);
	}

	/**
	 * A new footer view on each call.
	 */
	public View getFooterView() {
		return mInflater.inflate(R.layout.footer_image, null);
	}
}
