/*
 * Holds the colour being edited in mColor and keeps it in step with three 0..255 sliders and a
 * swatch view. The constructor forces both colours to full alpha. onCreate binds the views and
 * fills the sliders through showColor, and after that each slider change rebuilds mColor from all
 * three bars. The listener hears from the dialog only when OK is pressed.
 */
package com.pellelix.bbm.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.pellelix.bbm.pro.R;

/**
 * Dialog to pick an opaque color with red, green and blue sliders. "Original" goes back to the
 * default color; OK hands the color to the listener under the given key and closes the dialog.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private final OnColorChangedListener mListener;
    private final String mKey;
    private final int mDefaultColor;
    private int mColor;

    private View mSwatch;
    private SeekBar mRed;
    private SeekBar mGreen;
    private SeekBar mBlue;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
        super(context);
        mListener = listener;
        mKey = key;
        // Forces full alpha, so 0x00336699 becomes 0xFF336699.
        mColor = initialColor | 0xFF000000;
        mDefaultColor = defaultColor | 0xFF000000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.color_picker_dialog_title);
        setContentView(R.layout.color_picker_dialog);

        mSwatch = findViewById(R.id.color_picker_swatch);
        mRed = (SeekBar) findViewById(R.id.color_picker_red);
        mGreen = (SeekBar) findViewById(R.id.color_picker_green);
        mBlue = (SeekBar) findViewById(R.id.color_picker_blue);
        // Runs before the listeners are attached, so this first fill sets mColor and the swatch
        // without calling onProgressChanged.
        showColor(mColor);
        mRed.setOnSeekBarChangeListener(this);
        mGreen.setOnSeekBarChangeListener(this);
        mBlue.setOnSeekBarChangeListener(this);

        findViewById(R.id.color_picker_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the sliders and the swatch back; nothing reaches the listener until
                // OK.
                showColor(mDefaultColor);
            }
        });
        findViewById(R.id.color_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mColor always has full alpha here, because the constructor and Color.rgb both
                // set it.
                mListener.colorChanged(mKey, mColor);
                dismiss();
            }
        });
    }

    private void showColor(int color) {
        // Each setProgress that changes a bar calls onProgressChanged, which rebuilds mColor from
        // the bars; after the third bar they match color again.
        mColor = color;
        mRed.setProgress(Color.red(color));
        mGreen.setProgress(Color.green(color));
        mBlue.setProgress(Color.blue(color));
        mSwatch.setBackgroundColor(color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads all three bars, not only the one that moved. fromUser is ignored, so changes made
        // by code update the colour as well.
        mColor = Color.rgb(mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
        mSwatch.setBackgroundColor(mColor);
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; touch start and stop need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
