package com.pellelix.bbm.lib.widget;

import android.app.Dialog;
import android.content.Context;

// SKELETON (issue 8): signatures only; the owner writes the real dialog.
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
        super(context);
    }
}
