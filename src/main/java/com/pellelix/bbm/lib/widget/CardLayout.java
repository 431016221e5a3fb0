package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.pellelix.bbm.pro.R;

/**
 * Vertical layout that slides its cards up once, after the first layout, unless the animation
 * preference is set.
 */
public class CardLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    boolean disableAnimation=false;

    public CardLayout(Context context) {
        super(context);
        // Read the setting first so we don't bother animating if
        // animation is disabled.
        disableAnimation=
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preferences_disable_animation", false);
        initLayoutObserver();
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If we're in edit mode, we "can't" get the preference settings, so
        // just don't try.
        if (!isInEditMode()) {
            disableAnimation=
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("preferences_disable_animation", false);
        }

        initLayoutObserver();
    }

    private void initLayoutObserver() {
        // Register a listener for layout. This will be called only ONCE
        setOrientation(LinearLayout.VERTICAL);

        // See if we're disabling animation
        if (!disableAnimation) {
            // The listener is only registered when animation is on, so onGlobalLayout never runs
            // otherwise.
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Removing the listener first keeps later layouts from restarting the animations.
     */
    @Override
    public void onGlobalLayout() {
        // No more notices
        getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Children of this layout are Cards. Check whether we
        // can see them on screen and, if not, break.
        DisplayMetrics metrics=getContext().getResources().getDisplayMetrics();
        int totalHeight=metrics.heightPixels;

        long delay=0;
        int numChildren=getChildCount();
        for (int j=0; j<numChildren; j++) {
            View aChild=getChildAt(j);
            int location[]=new int[2];
            aChild.getLocationOnScreen(location);
            // X is location[0]
            // Y is location[1]

            if (location[1]>totalHeight) {
                break;
            }

            // Only animate those cards that aren't "gone".
            if (aChild.getVisibility()!=View.GONE) {
                // Stagger the start of each card's animation.
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                anim.setStartOffset(delay);
                aChild.startAnimation(anim);
                // Delay grows only for animated cards, so gone cards leave no gap: the third
                // visible card starts at 200 ms.
                delay+=100;
            }
        }
    }
}
