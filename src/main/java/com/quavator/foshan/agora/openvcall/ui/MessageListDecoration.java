package com.quavator.foshan.agora.openvcall.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves a gap between the rows of the in-call message list. */
public class MessageListDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING = 8;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? 0 : SPACING, 0, 0);
    }
}
