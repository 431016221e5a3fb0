package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

// SKELETON (issue 8): signatures only; the owner writes the real control.
public class SeekBarPreference extends Preference {

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return 0;
    }
}
