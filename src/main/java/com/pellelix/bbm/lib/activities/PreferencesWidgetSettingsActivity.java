/*
 * An activity that applies the saved app theme before it is created, then hosts a preference
 * fragment for the widget settings. The fragment loads its XML and attaches listeners: several
 * checkboxes restart the notifying service when changed. Three color pickers (full, middle, empty)
 * and an alpha seek bar share the alpha byte stored under "preferences_widget_color_alpha". Every
 * color or alpha change redraws a battery preview from the three displayed colors and the preview
 * seek bar's percent.
 */
package com.pellelix.bbm.lib.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.BatteryPreviewPreferece;
import com.pellelix.bbm.lib.widget.ColorPickerDialog;
import com.pellelix.bbm.lib.widget.ColorPickerPreference;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.lib.widget.SeekBarPreference;
import com.pellelix.bbm.pro.R;

public class PreferencesWidgetSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //We have to set the app theme before onCreate gets called in the super class
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved theme, the empty string is what the theme lookup receives.
        String appTheme = sp.getString("preferences_app_theme", "");
        ColorPreference.ColorPreferenceValue colorPreferenceValue = new ColorPreference.ColorPreferenceValue(this, appTheme);
        this.setTheme(Utilities.getTheme(this, colorPreferenceValue));

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The platform fragment manager is used because PreferenceFragment is the platform
        // fragment class.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesWidgetSettingsFragment()).commit();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animation resources turn off the transition animation when the activity pauses.
        overridePendingTransition(0, 0);
    }

    public static class PreferencesWidgetSettingsFragment extends PreferenceFragment {


        /**
         * Copies the three colors and the percent into the preview preference, then asks it to
         * redraw.
         */
        private void updateBatteryWidgetPreview(int startColor, int middleColor, int endColor, int percent)
        {
            BatteryPreviewPreferece batteryPreviewPreference = (BatteryPreviewPreferece)findPreference("preferences_widget_color_preview_view");
            batteryPreviewPreference.setStartColor(startColor);
            batteryPreviewPreference.setMiddleColor(middleColor);
            batteryPreviewPreference.setEndColor(endColor);
            batteryPreviewPreference.setPercent(percent);
            batteryPreviewPreference.updateBatteryView();
        }

        protected void createPrefListenersThemeWidget() {

            // Kindle builds lose the whole general category.
            if (Utilities.isKindleFireEdition() && Utilities.isKindleModel())
            {
                getPreferenceScreen().removePreference(findPreference("preferences_widget_general_category")); //if the kindle is using a widget theme preference category, remove it
            }

            // Widget
            CheckBoxPreference checkBox;
            checkBox = (CheckBoxPreference)findPreference("preferences_widget_background_transparent");
            if(checkBox != null)
            {
                // Returning true lets the new value be saved after the service restart is
                // requested.
                checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
                        return true;
                    }
                });
            }

            //Multiple preferences within this class use this listener
            Preference.OnPreferenceChangeListener restartNotifyingServiceListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
                    // Returning true lets each attached preference save its new value.
                    return true;
                }
            };

            checkBox = (CheckBoxPreference)findPreference("preferences_widget_show_timeleft");
            if(checkBox != null)
                checkBox.setOnPreferenceChangeListener(restartNotifyingServiceListener);

            checkBox = (CheckBoxPreference)findPreference("preferences_widget_show_temp");
            if(checkBox != null)
                checkBox.setOnPreferenceChangeListener(restartNotifyingServiceListener);

            checkBox = (CheckBoxPreference)findPreference("preferences_widget_show_voltage");
            if(checkBox != null)
                checkBox.setOnPreferenceChangeListener(restartNotifyingServiceListener);

            final ColorPickerPreference startColor = (ColorPickerPreference)findPreference("preferences_widget_color_full");
            final ColorPickerPreference endColor = (ColorPickerPreference)findPreference("preferences_widget_color_empty");
            final ColorPickerPreference middleColor = (ColorPickerPreference)findPreference("preferences_widget_color_middle");
            final SeekBarPreference previewPref = (SeekBarPreference)findPreference("preferences_widget_color_preview");

            // Keeps the RGB bytes and lets the alpha byte below supply the top byte.
            int backgroundColorMask = 0x00ffffff;
            // The saved alpha (0 to 255, default 255) moves into the top byte; for example, 128
            // becomes 0x80000000.
            int alphaBackgroundColor = startColor.getSharedPreferences().getInt("preferences_widget_color_alpha", 255) << 24;

            int originalColorStart = startColor.getSharedPreferences().getInt("preferences_widget_color_full", 0xFF8BC34A);
            // With alpha 128 and the default color: (0x00FFFFFF | 0x80000000) & 0xFF8BC34A =
            // 0x808BC34A. Only the displayed color changes, not the saved int.
            startColor.updateColor((backgroundColorMask | alphaBackgroundColor) & originalColorStart);

            Preference.OnPreferenceClickListener startColorListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    // The current saved color and the one read at setup are both passed to the
                    // dialog.
                    int oldColor = startColor.getSharedPreferences().getInt("preferences_widget_color_full", 0xFF8BC34A);
                    ColorPickerDialog colorPickerDialog = new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {

                        public void colorChanged(String key, int value) {

                            // The picked value is saved as is, while the displayed color keeps its
                            // current alpha.
                            startColor.getSharedPreferences().edit().putInt(key, value).commit();
                            // The picked RGB keeps the displayed alpha. For example, 0xFF123456
                            // with a displayed alpha of 0x80 gives 0x80123456.
                            startColor.updateColor((value & 0x00FFFFFF) | (startColor.getColor() & 0xFF000000));
                            updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
                        }
                    }, "preferences_widget_color_full", oldColor, originalColorStart);
                    colorPickerDialog.show();
                    // Returning false lets Preference go on with its default click handling after
                    // the dialog opens.
                    return false;
                }
            };

            startColor.setOnPreferenceClickListener(startColorListener);

            int originalColorMiddle = middleColor.getSharedPreferences().getInt("preferences_widget_color_middle", 0xFFEF6C00);
            middleColor.updateColor((backgroundColorMask | alphaBackgroundColor) & originalColorMiddle);

            Preference.OnPreferenceClickListener middleColorListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    int oldColor = middleColor.getSharedPreferences().getInt("preferences_widget_color_middle", 0xFFEF6C00);
                    ColorPickerDialog colorPickerDialog = new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {

                        public void colorChanged(String key, int value) {
                            middleColor.getSharedPreferences().edit().putInt(key, value).commit();
                            // As with the full color, the picked RGB takes on the displayed alpha
                            // before the preview is redrawn.
                            middleColor.updateColor((value & 0x00FFFFFF) | (middleColor.getColor() & 0xFF000000));
                            updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
                        }
                    }, "preferences_widget_color_middle", oldColor, originalColorMiddle);
                    colorPickerDialog.show();
                    return true;
                }
            };

            middleColor.setOnPreferenceClickListener(middleColorListener);

            int originalColorEnd = endColor.getSharedPreferences().getInt("preferences_widget_color_empty", 0xFFE65100);
            endColor.updateColor((backgroundColorMask | alphaBackgroundColor) & originalColorEnd);

            Preference.OnPreferenceClickListener endColorListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    int oldColor = endColor.getSharedPreferences().getInt("preferences_widget_color_empty", 0xFFE65100);
                    ColorPickerDialog colorPickerDialog = new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {

                        public void colorChanged(String key, int value) {
                            endColor.getSharedPreferences().edit().putInt(key, value).commit();
                            // As with the full color, the picked RGB takes on the displayed alpha
                            // before the preview is redrawn.
                            endColor.updateColor((value & 0x00FFFFFF) | (endColor.getColor() & 0xFF000000));
                            updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
                        }
                    }, "preferences_widget_color_empty", oldColor, originalColorEnd);
                    colorPickerDialog.show();
                    return true;
                }
            };

            endColor.setOnPreferenceClickListener(endColorListener);

            SeekBarPreference seekBarPreference = (SeekBarPreference)findPreference("preferences_widget_color_alpha");
            seekBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The seek bar value becomes the new top byte; for example, 64 gives
                    // 0x40000000.
                    int newAlphaMask = ((Integer)newValue).intValue() << 24;
                    // Alpha is first forced to 0xFF so the AND below sets exactly the new alpha:
                    // 0x808BC34A | 0xFF000000 = 0xFF8BC34A, then & 0x40FFFFFF = 0x408BC34A. Only
                    // the displayed colors change.
                    int startColorNoAlpha = (startColor.getColor() | 0xFF000000);
                    startColor.updateColor(startColorNoAlpha & (backgroundColorMask | newAlphaMask));

                    int middleColorNoAlpha = (middleColor.getColor() | 0xFF000000);
                    middleColor.updateColor(middleColorNoAlpha & (backgroundColorMask | newAlphaMask));

                    int endColorNoAlpha = (endColor.getColor() | 0xFF000000);
                    endColor.updateColor(endColorNoAlpha & (backgroundColorMask | newAlphaMask));

                    // refresh color preview
                    updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
                    return true;
                }
            });

            // Draws the preview once at setup, using the colors with alpha applied above.
            updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());

            previewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Uses the incoming value, because the change listener runs before the
                    // preference accepts it.
                    updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), ((Integer)newValue).intValue());
                    return true;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listeners are attached only after the XML is loaded, since findPreference needs
            // the inflated hierarchy.
            addPreferencesFromResource(R.xml.preferences_theme_widget_settings_submenu);
            createPrefListenersThemeWidget();
        }
    }
}
