package com.pellelix.bbm.lib;

import java.util.ArrayList;

/**
 * Holds a shared StatBean and history items so that
 * screens can hand them over to each other
 */
public class StatBeanSharer {
    /**
     * Mimics a singleton
     */
    private static StatBeanSharer mMe;

    private StatBean mSharedStatBean;
    private ArrayList mHistoryItems;

    private StatBeanSharer() {
        mSharedStatBean = null;
        mHistoryItems = null;
    }

    /**
     * Created on the first call and never replaced afterwards.
     */
    public static StatBeanSharer getInstance() {
        if (mMe == null) {
            mMe = new StatBeanSharer();
        }

        return mMe;
    }

    /**
     * Clears out the shared beans
     */
    public void clearBeans() {
        // Both getters return null after this until the matching setter runs again.
        mSharedStatBean = null;
        mHistoryItems = null;
    }

    public ArrayList getHistoryItems() {
        return mHistoryItems;
    }

    public StatBean getStatBean() {
        return mSharedStatBean;
    }

    public void setHistoryItems(ArrayList historyItems) {
        this.mHistoryItems = historyItems;
    }

    public void setStatBean(StatBean statBean) {
        this.mSharedStatBean = statBean;
    }
}
