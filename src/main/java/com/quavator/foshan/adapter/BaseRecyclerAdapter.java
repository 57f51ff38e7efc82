/*
 * RecyclerView adapter base that holds the rows in a private list and leaves building and filling
 * views to subclasses through onCreate and onBind. The overridden adapter callbacks forward to
 * those two methods. Each bind attaches a click listener that reports the row's position and data
 * object.
 */
package com.quavator.foshan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * RecyclerView adapter base: holds the rows, leaves the views to subclasses and reports taps.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Object> mDatas = new ArrayList<>();
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position, Object data);
    }

    public void setOnItemClickListener(OnItemClickListener li) {
        mListener = li;
    }

    /**
     * Replaces all rows rather than appending. The elements are copied in, so later changes to the
     * caller's list do not show until the next addData. A null argument throws from addAll after
     * the old rows have already been cleared.
     */
    public void addData(ArrayList datas) {
        mDatas.clear();
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    public abstract RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType);

    public abstract void onBind(RecyclerView.ViewHolder viewHolder, int position, Object data);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreate(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Position and data are captured when the row is bound. addData always calls
        // notifyDataSetChanged, so every row is rebound and these captured values are refreshed.
        final Object data = mDatas.get(position);
        onBind(viewHolder, position, data);
        // A new listener is set on each bind, replacing the one left on a recycled view.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position, data);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * A bare holder for subclasses whose rows need no extra fields.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
