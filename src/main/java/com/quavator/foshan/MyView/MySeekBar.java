/*
 * SeekBar that also draws "value/total" in white 12sp text, right-aligned against the top edge.
 * Each setter stores its string and calls invalidate, so the text is redrawn on the next frame.
 */
package com.quavator.foshan.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A SeekBar that also draws "played/total" time text at its top right. */
public class MySeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String total = "00:00";
    private String value = "00:00";

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // Converts 12sp to pixels; for example, a scaledDensity of 3 gives 36 px.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTotal(String total) {
        this.total = total;
        invalidate();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = value + "/" + total;
        // x is the width minus the right padding minus the text width, which right-aligns the
        // text. y is -ascent, which is positive because ascent is negative, so the top of the
        // glyphs touches the view's top edge.
        canvas.drawText(text, getWidth() - getPaddingRight() - paint.measureText(text), -paint.ascent(), paint);
    }
}
