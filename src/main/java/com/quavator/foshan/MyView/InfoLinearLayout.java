package com.quavator.foshan.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A tappable row of an info screen (label and value laid out in the XML).
 */
public class InfoLinearLayout extends LinearLayout {
    public InfoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
