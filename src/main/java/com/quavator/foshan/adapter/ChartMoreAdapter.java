/*
 * Shows a list of ChartMoreBean items as rows from send_file_layout, each with a title and an
 * icon. It overrides getView directly, so the base class never calls getItemView, which returns
 * null here. Each row view is reused through a ViewHolder stored in the view's tag.
 */
package com.quavator.foshan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavator.foshan.Bean.ChartMoreBean;
import com.quavator.foshan.R;

import java.util.ArrayList;
import java.util.List;

public class ChartMoreAdapter extends MyBaseAdapter<ChartMoreBean> {
	/**
	 * This is the same list object passed to the base class, so addAll and clear on the base
	 * change what getView reads here.
	 */
	private List<ChartMoreBean> list;
	private Context context;

	public ChartMoreAdapter(ArrayList<ChartMoreBean> list,
			Context context) {
		super(list, context);
		this.list = list;
		this.context = context;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(
					R.layout.send_file_layout, null);
			holder.fileIcon = (ImageView) convertView
					.findViewById(R.id.file_icon);
			holder.fileName = (TextView) convertView
					.findViewById(R.id.file_name);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null title leaves the text as it was, so a reused row keeps the title it showed
		// before.
		if (list.get(position).getTitle() != null) {
			holder.fileName.setText(list.get(position).getTitle());
		}
		// The same drawable id is set as both the background and the foreground image.
		holder.fileIcon.setBackgroundResource(list.get(position)
				.getDrawableId());
		holder.fileIcon.setImageResource(list.get(position).getDrawableId());
		return convertView;
	}

	class ViewHolder {
		ImageView fileIcon;
		TextView fileName;
	}

}
