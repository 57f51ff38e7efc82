package com.quavator.foshan.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.quavator.foshan.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoticon codes (f000..f106): to their bracketed names for sending, or to icons for showing.
 */
public class ExpressionUtil {

    /** Replaces each code matching regex by its name from iconToName (codes without a name stay). */
    public static String getExpressionStr(Context context, String text, String regex, HashMap<String, String> iconToName) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = iconToName.get(matcher.group());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(name != null ? name : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** Shows each code matching regex as its drawable R.drawable.&lt;code&gt;, 20sp square. */
    public static SpannableString getExpressionString(Context context, String text, String regex) {
        SpannableString spannable = new SpannableString(text);
        int size = (int) (20 * context.getResources().getDisplayMetrics().scaledDensity);
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            try {
                int resId = R.drawable.class.getField(matcher.group()).getInt(null);
                Drawable drawable = ContextCompat.getDrawable(context, resId);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spannable;
    }
}
