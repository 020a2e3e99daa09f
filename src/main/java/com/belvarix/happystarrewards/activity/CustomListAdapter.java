package com.belvarix.happystarrewards.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the list adapters that keep their rows in an ArrayList. Subclasses write getView and
 * may set header, which callers add to the list through getHeaderView().
 */
public abstract class CustomListAdapter<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected Context cxt;
	protected ArrayList<T> items;
	/**
	 * Stays null unless a subclass sets it, and getHeaderView then returns null.
	 */
	protected ViewGroup header;

	public CustomListAdapter(Context cxt, ArrayList<T> items) {
		this.cxt = cxt;
		this.items = items;
		this.mInflater = LayoutInflater.from(cxt);
	}

	public View getHeaderView() {
		return header;
	}

	/**
	 * Replaces the rows (the list itself, not a copy) and redraws.
	 */
	public void setData(ArrayList<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty, so setData(null) shows no rows.
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change when rows move.
		return position;
	}
}
