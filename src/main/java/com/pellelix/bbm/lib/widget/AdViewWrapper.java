/*
 * Shows an AppLovin MAX banner inside a caller-supplied FrameLayout, but only when the default
 * shared preference "preferences_show_ads" is true and the app holds the INTERNET permission.
 * loadAd stores the layout and activity, releases any earlier banner, then loadAdInternal builds a
 * MaxAdView at adaptive banner height and adds it to the layout. The listener reveals the layout
 * when an ad loads, and removes and destroys the view on load or display failure unless destroy
 * has run. pause and resume stop and restart auto-refresh. loadAd locks on this, while the
 * callbacks, pause, resume and destroy lock on mSyncObject.
 */
package com.pellelix.bbm.lib.widget;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.PinkiePie;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class AdViewWrapper {

    /**
     * One configuration is shared by every instance, so all banners use the anchored adaptive
     * type.
     */
    private static final MaxAdViewConfiguration msAdViewConfig = MaxAdViewConfiguration.builder()
            .setAdaptiveType( MaxAdViewConfiguration.AdaptiveType.ANCHORED )
            .build();

    private MaxAdView mAdView;
    /**
     * Set only by destroy and never cleared; the failure callbacks check it so they leave the
     * layout alone after destroy.
     */
    private boolean mIsDestroyed = false;
    /**
     * Starts true; pause sets it true and resume sets it false.
     */
    private boolean mIsPaused = true;
    private FrameLayout mAdLayout = null;
    private Activity mContext = null;
    /**
     * Lock for the listener callbacks, pause, resume and destroy, separate from the this lock held
     * by loadAd.
     */
    private final Object mSyncObject = new Object();

    /**
     * Nulling the field makes later pause, resume and cleanup calls no-ops; this does not detach
     * the view, so callers that need it off the layout remove it first.
     */
    private void cleanup() {
        if( mAdView != null ) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Reached only from loadAd, which has already checked that mContext and mAdLayout are
     * non-null; the this lock is reentrant. A missing preference reads as false, so no banner is
     * built.
     */
    private void loadAdInternal () {
        synchronized( this) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( mContext );
            if( sp.getBoolean( "preferences_show_ads", false ) ) {
                // Check if we have a valid internet permission.  If we don't, then we bail
                // fairly early.
                int resultcode = mContext.getPackageManager().checkPermission( Manifest.permission.INTERNET, mContext.getPackageName() );
                if (resultcode == PackageManager.PERMISSION_GRANTED) {
                    mAdView = new MaxAdView( "YOUR_AD_UNIT_ID", msAdViewConfig );

                    mAdView.setListener( new MaxAdViewAdListener() {

                        @Override
                        public void onAdLoaded( MaxAd ad ) {
                            synchronized( mSyncObject ) {
                                // The layout is made visible only once an ad has arrived, not when
                                // the view is added.
                                mAdLayout.setVisibility( View.VISIBLE );
                            }
                        }

                        @Override
                        public void onAdLoadFailed( String adUnitId, MaxError error ) {
                            synchronized( mSyncObject ) {
                                // After destroy the view is already released, so removal and
                                // cleanup are skipped.
                                if( !mIsDestroyed ) {
                                    mAdLayout.removeView( mAdView );
                                    cleanup();
                                }
                            }
                        }

                        @Override
                        public void onAdDisplayed( MaxAd ad ) {

                        }

                        @Override
                        public void onAdHidden( MaxAd ad ) {

                        }

                        @Override
                        public void onAdDisplayFailed( MaxAd ad, MaxError error ) {
                            synchronized( mSyncObject ) {
                                if( !mIsDestroyed ) {
                                    mAdLayout.removeView( mAdView );
                                    cleanup();
                                }
                            }
                        }

                        @Override
                        public void onAdClicked( MaxAd ad ) {

                        }

                        @Override
                        public void onAdExpanded( MaxAd ad ) {

                        }

                        @Override
                        public void onAdCollapsed( MaxAd ad ) {

                        }
                    } );

                    // The adaptive height comes in dp and is converted with screen density, e.g.
                    // 50 dp at density 2.0 gives 100 px.
                    int heightDp = MaxAdFormat.BANNER.getAdaptiveSize( mContext ).getHeight();
                    int heightPx = AppLovinSdkUtils.dpToPx( mContext, heightDp );
                    mAdView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx ) );
                    // Marks the request as adaptive, matching the height computed above.
                    mAdView.setExtraParameter( "adaptive_banner", "true" );
                    // The banner takes the layout's own background drawable.
                    mAdView.setBackground( mAdLayout.getBackground() );
                    mAdLayout.addView( mAdView );
                    // Called only after the view is configured and attached to the layout.
                    PinkiePie.DianePie();
                }
            }
        }
    }

    public void destroy() {
        synchronized( mSyncObject ) {
            mIsDestroyed = true;
            cleanup();
        }
    }


    /**
     * With a null argument the call is logged and ignored, leaving any existing banner and stored
     * state unchanged.
     */
    public void loadAd( FrameLayout layout, Activity context ) {
        synchronized( this ) {
            if( layout == null || context == null ) {
                Log.e( AdViewWrapper.class.getName(), "Invalid args - passed in null args..." );
                return;
            }

            mContext = context;
            mAdLayout = layout;

            // Takes any banner from an earlier call off its layout and releases it, so only one
            // MaxAdView is held at a time.
            if( mAdView != null && mAdView.getParent() != null ) {
                ( (ViewGroup) mAdView.getParent() ).removeView( mAdView );
            }
            cleanup();

            loadAdInternal();
        }
    }

    public void pause() {
        synchronized( mSyncObject ) {
            mIsPaused = true;
            if( mAdView != null ) {
                // The extra parameter is set before auto-refresh is stopped; without a banner the
                // call does nothing.
                mAdView.setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
                mAdView.stopAutoRefresh();
            }
        }
    }

    public void resume() {
        synchronized( mSyncObject ) {
            mIsPaused = false;
            if( mAdView != null ) {
                // Restarts the refresh that pause stopped; without a banner it only clears the
                // flag.
                mAdView.startAutoRefresh();
            }
        }
    }
}
