package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

/**
 * Preference whose bound view shows a battery icon filled to mPercent and tinted along a start,
 * middle and end color scale.
 */
public class BatteryPreviewPreferece extends Preference {

    int mPercent=50;
    int mStartColor=0xb000ff00;
    int mMiddleColor=0xb0ffff00;
    int mEndColor=0xb0ff0000;

    View mTheView=null;

    public BatteryPreviewPreferece(Context context) {
        super(context);
    }

    public BatteryPreviewPreferece(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryPreviewPreferece(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getEndColor() {
        return mEndColor;
    }

    public int getMiddleColor() {
        return mMiddleColor;
    }

    public int getPercent() {
        return mPercent;
    }

    public int getStartColor() {
        return mStartColor;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateBatteryView();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mTheView=super.onCreateView(parent);
        updateBatteryView();
        return mTheView;
    }

    public void setEndColor(int endColor) {
        mEndColor = endColor;
    }

    public void setMiddleColor(int middleColor) {
        mMiddleColor = middleColor;
    }

    public void setPercent(int percent) {
        mPercent = percent;
    }

    public void setStartColor(int startColor) {
        mStartColor = startColor;
    }

    /* Create the drawable for the battery icon using layerdrawable
     * Get the layerdrawables, get the color layer and set its color filter
     * Inset that layer by the percentage and set the layerdrawable as the background.
     */
    public void updateBatteryView() {
        // Nothing to draw until onCreateView has stored the view; setters only store values, which
        // show on the next bind.
        if (mTheView==null) {return;}

        final View img = mTheView.findViewById(R.id.idBatteryPreview);

        // We can't get the img size until it's displayed (it wraps the content),
        // so build the drawable on the first pre-draw.
        ViewTreeObserver vto = img.getViewTreeObserver(); 
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
            boolean gotWidth=false; 
            @Override
            public boolean onPreDraw() {
                // Only the first pre-draw per registered listener builds the drawable; later
                // passes return true so drawing goes on.
                if (gotWidth) {return true;}
                else {
                    gotWidth=true;
                }
                // Each call adds a listener, so this one leaves after its pass
                img.getViewTreeObserver().removeOnPreDrawListener(this);

                // Fill is measured against the content height, so padding never counts as empty
                // battery.
                int origHeight=img.getHeight()-(img.getPaddingTop()+img.getPaddingBottom());

                Drawable layers[]=new Drawable[3];
                // Layers draw in index order: inner base, then the tinted fill, then the outer
                // base on top.
                layers[0] = mTheView.getResources().getDrawable(R.drawable.battery_widget_base_inner_vertical);
                layers[1] = mTheView.getResources().getDrawable(R.drawable.battery_widget_color_vertical);
                layers[2] = mTheView.getResources().getDrawable(R.drawable.battery_widget_base_vertical);

                // Above 50 the offset runs from the start color: 100% gives 0, 75% gives 25. At or
                // below 50 it runs from the middle color: 50% gives 0, 0% gives 50.
                int color=getPercent()>50 ? 
                                     Utilities.generateGradientColor(getStartColor(), getMiddleColor(), 50, 100-getPercent())
                                     :
                                     Utilities.generateGradientColor(getMiddleColor(), getEndColor(), 50, 50-getPercent());

                // SRC_IN keeps the fill layer's shape and replaces only its color.
                layers[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                LayerDrawable layer=new LayerDrawable(layers);
                // Inset the color layer from the top according to the percentage
                layer.setLayerInset(1, 0, (int)(origHeight*(1.0F-getPercent()/100.0F)), 1, 1);
                img.setBackgroundDrawable(layer);
                return true; 
            } 
        });
    }
}
