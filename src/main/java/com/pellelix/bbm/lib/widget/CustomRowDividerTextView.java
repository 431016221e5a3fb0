/*
 * A text view whose background is tinted with the theme's colorAccent; every constructor hands the
 * same work to ctrHelper after the superclass constructor has applied the attributes.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.pellelix.bbm.pro.R;

public class CustomRowDividerTextView extends TextView {
    public CustomRowDividerTextView(Context context) {
        super(context);
        ctrHelper(context);
    }

    public CustomRowDividerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctrHelper(context);
    }

    public CustomRowDividerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctrHelper(context);
    }

    public CustomRowDividerTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ctrHelper(context);
    }

    /**
     * Resolving with resolveRefs true follows references, so tv.data holds the final colour. The
     * view needs a non-null background by this point, because the filter is applied to it in place
     * with SRC_ATOP.
     */
    private void ctrHelper(Context context) {
        TypedValue tv=new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        getBackground().setColorFilter(tv.data, PorterDuff.Mode.SRC_ATOP);
    }
}
