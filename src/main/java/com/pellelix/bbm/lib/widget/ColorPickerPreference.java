/*
 * Keeps one ARGB int in memory and paints it onto a swatch inside the row's widget area each time
 * Android binds the row. updateColor is the only writer, and its notifyChanged call makes the
 * framework bind the row again.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.pellelix.bbm.pro.R;

/**
 * Preference that shows a color swatch. The host stores the picked color itself and hands the
 * displayed color, with the slider alpha applied, to updateColor; this preference persists nothing.
 * A click only runs the host's click listener, which opens a ColorPickerDialog.
 */
public class ColorPickerPreference extends Preference {
    /**
     * Starts at 0, which as ARGB is fully transparent, so the swatch shows nothing until the first
     * updateColor call.
     */
    private int mColor;

    /**
     * Passes on the platform's default preference style, the same one a plain Preference inflated
     * from XML gets.
     */
    public ColorPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A widget layout is added to the standard preference row, so title and summary keep their
        // usual places and onBindView looks for the swatch inside it.
        setWidgetLayoutResource(R.layout.color_picker_preference_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final View swatch = view.findViewById(R.id.color_picker_preference_swatch);
        // A row without the swatch id is skipped without error; mColor is kept and applied on a
        // later bind that finds one.
        if (swatch != null) {
            swatch.setBackgroundColor(mColor);
        }
    }

    /**
     * Sets the displayed color (ARGB) and redraws the swatch. The value is not persisted.
     */
    public void updateColor(int color) {
        mColor = color;
        notifyChanged();
    }

    public int getColor() {
        return mColor;
    }
}
