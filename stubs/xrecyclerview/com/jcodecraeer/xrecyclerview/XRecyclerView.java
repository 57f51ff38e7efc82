// Replacement for XRecyclerView: a RecyclerView that calls LoadingListener.onRefresh() when pulled down while already at the top.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class XRecyclerView extends RecyclerView {
    private static final int PULL_DP = 60;
    private LoadingListener loadingListener;
    private float downY = -1;
    private boolean refreshing;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public XRecyclerView(Context context) {
        super(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = canScrollVertically(-1) ? -1 : e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean pulled = downY >= 0 && e.getY() - downY > PULL_DP * getResources().getDisplayMetrics().density;
            downY = -1;
            if (pulled && !refreshing && loadingListener != null) {
                refreshing = true;
                loadingListener.onRefresh();
            }
        }
        return super.dispatchTouchEvent(e);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void setRefreshProgressStyle(int style) {
    }

    /**
     * This does nothing here, so onLoadMore is never called, unlike XRecyclerView, which shows a
     * load-more footer and calls it at the bottom.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
    }

    public void refreshComplete() {
        refreshing = false;
    }

    public void setNoMore(boolean noMore) {
    }
}
