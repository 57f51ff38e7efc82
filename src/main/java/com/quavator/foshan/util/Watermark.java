/*
 * A singleton puts a WatermarkDrawable on a view, drawing a faint grid of the text rotated by -30
 * degrees. On API 23 and up it is the view's foreground, so it draws over the content. On older
 * releases it replaces the view's background and draws under the content.
 */
package com.quavator.foshan.util;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Draws a text, slanted and repeated, over a view of the activity.
 */
public class Watermark {
    private static final Watermark INSTANCE = new Watermark();

    public static Watermark getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity, int viewId, String text) {
        // viewId must exist in the activity's current layout; otherwise view is null and the next
        // call throws.
        View view = activity.findViewById(viewId);
        WatermarkDrawable drawable = new WatermarkDrawable(text, activity.getResources().getDisplayMetrics().scaledDensity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    static class WatermarkDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;

        WatermarkDrawable(String text, float scale) {
            this.text = text;
            // Black at alpha 0x22, about 13% opaque.
            paint.setColor(0x22000000);
            paint.setTextSize(14 * scale);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Columns are spaced by the text width plus three text sizes, and rows by five text
            // sizes. For example, 14sp at scaledDensity 2 gives a 28px size and rows 140px apart.
            float stepX = paint.measureText(text) + paint.getTextSize() * 3;
            float stepY = paint.getTextSize() * 5;
            // The grid spans the full diagonal on each side of the centre, so after rotation it
            // still reaches every corner of the bounds.
            int reach = (int) Math.hypot(b.width(), b.height());
            // save and restore keep the rotation inside this draw, so the canvas matrix is as
            // before when drawing continues.
            canvas.save();
            canvas.rotate(-30, b.centerX(), b.centerY());
            for (float y = b.centerY() - reach; y < b.centerY() + reach; y += stepY) {
                for (float x = b.centerX() - reach; x < b.centerX() + reach; x += stepX) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because most pixels stay transparent and the text itself is
            // faint.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
