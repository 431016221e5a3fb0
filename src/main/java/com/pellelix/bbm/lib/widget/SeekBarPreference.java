/*
 * Keeps the current value in mProgress, loads it once through onSetInitialValue, and copies it
 * into the SeekBar each time the row is bound. A user drag arrives in onProgressChanged, which is
 * the only path that changes and persists the value. The touch-tracking callbacks stay empty
 * because each step is handled as it arrives.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.pellelix.bbm.pro.R;

/**
 * Preference holding an int from 0 to android:max (default 100), set with a SeekBar. On a user
 * change the change listener gets the new value as an Integer first; only if it accepts is the
 * value stored and persisted.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Namespace URI used to read android:max straight from the raw attribute set, with no
     * styleable of its own.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int mMax;
    private int mProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A null attribute set or a missing android:max both give 100; mMax is final, so the range
        // is fixed for the life of the preference.
        mMax = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // This replaces the whole row layout, so it must hold a SeekBar with id
        // seekbar_preference_bar; onBindView uses it without a null check.
        setLayoutResource(R.layout.seekbar_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar_preference_bar);
        // The listener is detached while the bar is set up and attached last, so these calls only
        // adjust the view. setMax must come before setProgress because progress is clamped to the
        // current max: a stored 150 with android:max 200 would be cut to the SeekBar's default max
        // of 100 if set first.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMax);
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns 0 when the default attribute is absent; the framework passes the result on to
        // onSetInitialValue.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, mProgress (0 on first use) is the fallback if nothing is persisted yet;
        // otherwise defaultValue is cast and unboxed, so it must be a non-null Integer.
        mProgress = restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, including the snap-back below, and moves to the same value return
        // early, so the listener and persistInt run once per real user change.
        if (!fromUser || progress == mProgress) {
            return;
        }
        // The value is boxed because change listeners receive an Object; a listener returning
        // false vetoes the change.
        if (callChangeListener(Integer.valueOf(progress))) {
            mProgress = progress;
            persistInt(progress);
        } else {
            // A refused value moves the thumb back to the stored one; this call is not fromUser,
            // so it does not re-enter the check.
            seekBar.setProgress(mProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public int getProgress() {
        return mProgress;
    }
}
