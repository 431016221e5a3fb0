/*
 * Applies the saved colour theme, then starts NotifyingService and its worker every time the
 * launcher is created, and gives each button a screen to open. The four statistics buttons share
 * setDetailButton. It places a StatBean, and for the held-awake mode also the history, into the
 * StatBeanSharer singleton before AppDetailActivity starts. That screen is told which view to show
 * by a boolean extra named after the mode.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.NotifyingServiceWorker;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.pro.R;

import java.util.ArrayList;

/**
 * The launcher: starts the service and its restart worker, and opens each screen from a button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set theme first
        ColorPreference.ColorPreferenceValue colorValue = new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
        // The theme has to be set before super.onCreate and setContentView so the layout is
        // inflated with it.
        setTheme(Utilities.getTheme(this, colorValue));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        Intent svc = new Intent(this, NotifyingService.class);
        if (Utilities.isAndroidOorLater()) {
            // From Android O a background-capable start has to go through startForegroundService.
            startForegroundService(svc);
        } else
            startService(svc);
        // Starts the worker on every creation of this activity.
        NotifyingServiceWorker.startWorker(this);

        findViewById(R.id.idAppPowerListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ProcSuckMonActivity.class));
            }
        });
        setDetailButton(R.id.idScreenStatButton, "is_screen_stat");
        setDetailButton(R.id.idWifiStatButton, "is_wifi_stat");
        setDetailButton(R.id.idRadioStatButton, "is_radio_stat");
        setDetailButton(R.id.idHeldAwakeStatButton, "is_held_awake_stat");
        findViewById(R.id.idPowerProfileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AdvancedViewActivity.class));
            }
        });
        findViewById(R.id.idWidgetSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PreferencesWidgetSettingsActivity.class));
            }
        });
    }

    /**
     * AppDetailActivity takes the service's latest stats (and, when held awake, the history) from
     * StatBeanSharer, diffed against STAT_REF as ProcSuckMonActivity does. With no stats it closes.
     */
    private void setDetailButton(int buttonId, final String modeExtra) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LATEST_STATS is used first; the running instance is asked only when it is null.
                StatBean stats = NotifyingService.LATEST_STATS;
                if (stats == null && NotifyingService.getInstance() != null) {
                    stats = NotifyingService.getInstance().getStats();
                }
                if (stats != null && NotifyingService.STAT_REF != null) {
                    stats = StatBean.diffBean(stats, NotifyingService.STAT_REF);
                }
                // Set even when null, so older stats in the sharer are always replaced.
                StatBeanSharer.getInstance().setStatBean(stats);
                if ("is_held_awake_stat".equals(modeExtra)) {
                    // Only the held-awake mode replaces the history, and it uses an empty list
                    // when there is no tracker; the other modes leave the earlier history in
                    // place.
                    StatBeanSharer.getInstance().setHistoryItems(NotifyingService.STAT_TRACKER != null ? NotifyingService.STAT_TRACKER.getHistoryItems() : new ArrayList());
                }
                // The mode string is itself the extra key, always with the value true.
                startActivity(new Intent(MainActivity.this, AppDetailActivity.class).putExtra(modeExtra, true));
            }
        });
    }
}
