/*
 * A generic BaseAdapter over a caller-supplied list. It answers the count, the item and the id
 * from that list and routes getView to the abstract getItemView. addAll and clear change the list
 * in place and then notify the attached view. Subclasses get a LayoutInflater built once from the
 * context.
 */
package com.quavator.foshan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class MyBaseAdapter<T> extends BaseAdapter {
	/**
	 * This holds the caller's list reference rather than a copy, so changes made here or by the
	 * caller are shared.
	 */
	private List<T> datas;
	private LayoutInflater layoutInflater;
	private Context context;

	public MyBaseAdapter(List<T> datas, Context context) {
		this.datas = datas;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids do not stay with an item when the list changes.
		return position;
	}

	public abstract View getItemView(int position, View convertView,
			ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}
	

	/**
	 * Appends to the shared list, then notifyDataSetChanged makes the attached view re-query the
	 * count and rebind its rows.
	 */
	public void addAll(List<T> datas) {
		this.datas.addAll(datas);
		this.notifyDataSetChanged();
	}

	public void clear() {
		this.datas.clear();
		this.notifyDataSetChanged();
	}
	
	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}
}
