package com.pellelix.bbm.lib.widget;

import android.content.Context;

import androidx.appcompat.widget.ShareActionProvider;

/**
 * Extends the appcompat share action provider, keeping its construction context and an activity
 * count that starts at zero and is read through getActivityCount.
 */
public class MyShareActionProvider extends ShareActionProvider {

    private final Context mContext;
    private int mNumActivities=0;

    public MyShareActionProvider(Context context) {
        super(context);
        mContext=context;
    }

    public int getActivityCount() {
        return mNumActivities;
    }

    public void setHistorySize(int i) {
    }
}
