/*
 * A table row whose background drawable is tinted with the theme's colorAccent when it is
 * constructed, using the same lookup and filter in both constructors.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableRow;

import com.pellelix.bbm.pro.R;

public class CustomRowDivider extends TableRow {
    public CustomRowDivider(Context context) {
        super(context);

        TypedValue tv=new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        // SRC_ATOP keeps the background's own shape and alpha but paints it in the accent colour;
        // getBackground must not return null, so the row needs a background from its style or
        // attributes.
        getBackground().setColorFilter(tv.data, PorterDuff.Mode.SRC_ATOP);
    }

    public CustomRowDivider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue tv=new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        getBackground().setColorFilter(tv.data, PorterDuff.Mode.SRC_ATOP);

    }
}
