package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

// SKELETON (issue 8): signatures only; the owner writes the real control.
public class ColorPickerPreference extends Preference {
    private int mColor;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
