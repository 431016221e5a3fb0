/*
 * Tests the widget settings screen, a PreferenceFragment list of colour, slider and checkbox
 * preferences with a battery preview row. Helpers find a preference's list position by identity,
 * take its visible row, then click or key-press it and idle the main looper so dialogs and redraws
 * run. row() relies on each key's row being a current child of the list, which the tall h1600dp
 * screen allows for. Tests check that changes reach the default SharedPreferences, that the
 * preview's fill layer follows colour, alpha and level, and that a checkbox restarts
 * NotifyingService, which then updates a widget.
 */
package com.pellelix.bbm.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pellelix.bbm.lib.AppWidgetProviderBigCircle;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.widget.ColorPickerDialog;
import com.pellelix.bbm.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PreferencesWidgetSettingsActivityTest {

    private PreferencesWidgetSettingsActivity mActivity;
    private PreferenceFragment mFragment;
    private ListView mList;

    @Before
    public void start() {
        // setup() takes the activity through resume, and idling the looper lets the fragment be
        // attached and its list filled.
        mActivity = Robolectric.buildActivity(PreferencesWidgetSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment sits in android.R.id.content and is found through the platform fragment
        // manager.
        mFragment = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        mList = mActivity.findViewById(android.R.id.list);
    }

    private int position(String key) {
        Preference preference = mFragment.findPreference(key);
        for (int i = 0; i < mList.getCount(); i++) {
            // Compared by identity, since the list items are the Preference objects themselves.
            if (mList.getItemAtPosition(i) == preference) {
                return i;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    private View row(String key) {
        // ListView children cover only the visible positions, so the adapter position is offset by
        // the first visible one.
        return mList.getChildAt(position(key) - mList.getFirstVisiblePosition());
    }

    private void click(String key) {
        int position = position(key);
        // Passing the row, position and id runs the same item-click handling a tap would.
        mList.performItemClick(row(key), position, mList.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a slider one step left, as the user would with a key. */
    private void slideLeft(String key) {
        SeekBar seekBar = row(key).findViewById(R.id.seekbar_preference_bar);
        // DPAD_LEFT moves the SeekBar down by its key increment.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric drops the slider's invalidate, as nothing was drawn yet; run the pre-draw
        // pass the next frame would run on a device.
        mList.getViewTreeObserver().dispatchOnPreDraw();
    }

    /** The color the preview's fill layer is drawn in. */
    private String previewFill() {
        // Layer 1 of the preview's LayerDrawable is the fill; its colour filter holds the colour
        // it is drawn in.
        LayerDrawable layers = (LayerDrawable) row("preferences_widget_color_preview_view").findViewById(R.id.idBatteryPreview).getBackground();
        return Integer.toHexString(((PorterDuffColorFilter) layers.getDrawable(1).getColorFilter()).getColor());
    }

    private static String fill(int color) {
        // Colours are compared as hex text so a failed assertion shows the channels.
        return Integer.toHexString(color);
    }

    @Test
    public void pickingColorStoresItAndRedrawsPreview() {
        // At the preview's 50 % the fill is the middle color.
        assertEquals(fill(0xFFEF6C00), previewFill());

        // The click opens a ColorPickerDialog for the middle colour, found as the latest dialog.
        click("preferences_widget_color_middle");
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.color_picker_red)).setProgress(0x12);
        ((SeekBar) dialog.findViewById(R.id.color_picker_green)).setProgress(0x34);
        ((SeekBar) dialog.findViewById(R.id.color_picker_blue)).setProgress(0x56);
        // OK combines the red, green and blue sliders, 0x12, 0x34 and 0x56, with full alpha into
        // 0xFF123456.
        dialog.findViewById(R.id.color_picker_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertEquals(0xFF123456, sp.getInt("preferences_widget_color_middle", 0));
        // The preview stays at 50 %, so the new middle colour is drawn at once.
        assertEquals(fill(0xFF123456), previewFill());
    }

    @Test
    public void slidersRedrawPreview() {
        slideLeft("preferences_widget_color_alpha");
        // 255 less one key step of 255 / 20.
        assertEquals(242, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("preferences_widget_color_alpha", 0));
        // Alpha 242 is 0xF2, so the middle colour EF6C00 is now drawn as F2EF6C00.
        assertEquals(fill(0xF2EF6C00), previewFill());

        // The level slider lowers the fill: its top inset grows from half the height.
        View battery = row("preferences_widget_color_preview_view").findViewById(R.id.idBatteryPreview);
        // The top inset of the fill layer at the preview's starting level.
        int half = ((LayerDrawable) battery.getBackground()).getLayerInsetTop(1);
        slideLeft("preferences_widget_color_preview");
        assertTrue(((LayerDrawable) battery.getBackground()).getLayerInsetTop(1) > half);
    }

    @Test
    public void togglingCheckboxRestartsNotifyingServiceAndTheWidgetFollows() {
        Application app = mActivity.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Keeps the service's WorkManager start out of this job.
        sp.edit().putBoolean("preferences_startup_service_title", false).commit();
        // The sticky battery broadcast supplies the level and temperature the restarted service
        // will put into the widget.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A BigCircle widget on the battery layout, whose temperature view should follow the
        // setting.
        int widgetId = widgets.createWidget(AppWidgetProviderBigCircle.class, R.layout.widget_battery);
        // Earlier starts are cleared so the next started service below is the one the click
        // caused.
        shadowOf(app).clearStartedServices();

        click("preferences_widget_show_temp");
        assertTrue(sp.getBoolean("preferences_widget_show_temp", false));
        // The checkbox change must start NotifyingService again.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run started services, so the intent is replayed through a
        // ServiceController; startCommand is what updates the widget, here with the temperature
        // view now visible.
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class, started).create().startCommand(0, 1);
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.widget_temperature).getVisibility());
        service.destroy();
    }
}
