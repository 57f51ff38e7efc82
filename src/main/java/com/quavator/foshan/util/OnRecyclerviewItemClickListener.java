/*
 * Callback that receives a clicked view and its position in a list.
 */
package com.quavator.foshan.util;

import android.view.View;

public interface OnRecyclerviewItemClickListener {
    void onItemClickListener(View view, int position);
}
