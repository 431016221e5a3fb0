/*
 * Shows one battery alarm as a preference row and keeps all alarms in one shared-preferences
 * string under "preferences_alarm_set". Each AlarmPreferenceSetting is written by its toString as
 * six "::"-separated fields, and alarms are joined by ";;". onCreateView builds the row and swaps
 * its toggle for a Switch, onBindView records the bound view and the temperature unit, and
 * updateView wires the switch, condition spinner, value dialog and tone picker to the current
 * setting. Every edit from those controls changes mSetting and then calls persistMe, which reloads
 * the stored list, replaces or drops the entry with the same id and writes the list back.
 * Temperatures are stored in Celsius and converted to Fahrenheit only for display and picking.
 */
package com.pellelix.bbm.lib.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * 
 * Custom preference that allows multiple alarms to be set
 * 
 */
public class AlarmPreference extends Preference
{
    /**
     * Row view last created or bound; null until then, and the public methods that touch widgets
     * return or do nothing while it is null.
     */
    View mTheView = null;
    /**
     * Alarm this row edits; its id decides which stored entry persistMe replaces or removes.
     * setSetting replaces it wholesale.
     */
    AlarmPreferenceSetting mSetting = new AlarmPreferenceSetting();
    /**
     * True when temperatures are shown in Celsius; refreshed from "preferences_temperature" at
     * each bind and read by both the value text and the value dialog.
     */
    boolean mIsCelcius = false;
    /**
     * Set after each write of the stored alarm list.
     */
    private boolean mChanged = false;

    public AlarmPreference(final Context context)
    {
        super(context);
        setLayoutResource(R.layout.preference_alarm_row);
    }

    public AlarmPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.preference_alarm_row);
    }

    public AlarmPreference(final Context context, final AttributeSet attrs,
            final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_alarm_row);
    }

    /**
     * Serializes alarms for storage as each setting's toString, with ";;" placed only between
     * entries. For example, two alarms give
     * "1::25.0::null::true::true::7;;0::99.0::null::true::false::-3", which
     * getAlarmsFromPreferences splits again.
     */
    public static String getAlarmPreferenceFromAlarms(final ArrayList<AlarmPreferenceSetting> alarms)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < alarms.size(); i++)
        {
            final AlarmPreferenceSetting setting = alarms.get(i);
            sb.append(setting);
            if (i < alarms.size() - 1)
            {
                sb.append(";;");
            }
        }
        return sb.toString();
    }

    /**
     * Splits the stored string on ";;" and parses each chunk with the string constructor. A chunk
     * that throws (bad number, too few fields, or an ordinal outside ConditionType) is logged and
     * dropped, so the other alarms still load; the result keeps stored order.
     */
    public static ArrayList<AlarmPreferenceSetting> getAlarmsFromPreferences(final String alarmsString)
    {
        final ArrayList<AlarmPreferenceSetting> alarms = new ArrayList<AlarmPreferenceSetting>();
        final String[] choppedAlarms = alarmsString.split(";;");
        for (String ca : choppedAlarms)
        {
            try
            {
                final AlarmPreferenceSetting setting = new AlarmPreferenceSetting(
                        ca);
                alarms.add(setting);
            }
            catch (final Exception e)
            {
                Log.e(NotifyingService.TAG, "Unable to parse an alarm setting..", e);
            }
        }
        return alarms;
    }

    /**
     * Read-modify-write of the whole alarm list. It loads the list fresh from shared preferences
     * rather than from a cached copy, so entries written by other rows since are kept. Entries
     * with mSetting's id are replaced by mSetting, or left out when remove is true.
     */
    private void persistMe(final boolean remove)
    {
        final ArrayList<AlarmPreferenceSetting> newAlarms = new ArrayList<AlarmPreferenceSetting>();
        boolean found = false;
        final ArrayList<AlarmPreferenceSetting> alarms = AlarmPreference
                .getAlarmsFromPreferences(getSharedPreferences().getString(
                        "preferences_alarm_set", ""));
        for (AlarmPreferenceSetting a : alarms)
        {
            if (a.getID() == mSetting.getID())
            {
                if (!remove)
                {
                    found = true;
                    newAlarms.add(mSetting);
                }
            }
            else
            {
                newAlarms.add(a);
            }
        }
        // An alarm not yet stored, such as a new one from createPreference, is appended at the end
        // of the list. A removal of an id that is absent just rewrites the list unchanged.
        if (!found && !remove)
        {
            newAlarms.add(mSetting);
        }
        final SharedPreferences prefs = getSharedPreferences();
        // commit writes synchronously, so the next persistMe from any row reads this result.
        prefs.edit()
                .putString("preferences_alarm_set",
                        AlarmPreference.getAlarmPreferenceFromAlarms(newAlarms))
                .commit();
        mChanged = true;
    }

    /**
     * Adds the row to the screen and stores the alarm at once, so a new alarm exists in
     * preferences before any control is touched.
     */
    public void createPreference(final PreferenceScreen pc)
    {
        pc.addPreference(this);
        persistMe(false);
    }

    /**
     * Removes only the stored entry with this alarm's id; the row stays on the screen unless the
     * caller removes it.
     */
    public void deletePreference()
    {
        persistMe(true);
    }

    /**
     * Reports the view's selected state, which setSelected drives; false before any view exists.
     */
    public boolean isSelected()
    {
        if (mTheView != null)
        {
            return mTheView.isSelected();
        }
        return false;
    }

    @Override
    protected void onBindView(final View view)
    {
        super.onBindView(view);
        // The list may hand over a row another alarm preference created, so the bound view is
        // the one to update. The temperature unit is read at each bind; the default true means
        // Celsius.
        mTheView = view;
        mIsCelcius = getSharedPreferences().getBoolean(
                "preferences_temperature", true);
        updateView();
    }

    /** 
     * Create a temporary view, and use its List Selector drawable as the background
     */
    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // Kept at once so widgets are reachable even before onBindView runs.
        mTheView = super.onCreateView(parent);
        try
        {
            final ListView tmpListView = new ListView(getContext());
            // The ListView is built only to borrow its theme selector as this row's background. On
            // themes whose selector is not a RippleDrawable the cast throws, and the row keeps its
            // default background.
            final RippleDrawable sel = (RippleDrawable) tmpListView.getSelector();
            mTheView.setBackground(sel);
        }
        catch (final ClassCastException e)
        {
            Log.d(NotifyingService.TAG, "List Selector is not a StateListDrawable...", e);
        }
        //replace the toggle button with a switch
        final ToggleButton tb = (ToggleButton) mTheView.findViewById(R.id.idEnableButton);
        tb.setVisibility(View.GONE);
        tb.setId(-1);
        final Switch sw = new Switch(getContext());
        // Reusing the toggle's LinearLayout params gives the Switch the same size and weight;
        // addView without an index puts it last in the toggle's parent.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tb.getLayoutParams();
        sw.setLayoutParams(lp);
        sw.setId(R.id.idEnableButton);
        ((LinearLayout) tb.getParent()).addView(sw);
        return mTheView;
    }

    /**
     * Enables or disables the four editable controls together; does nothing without a view.
     */
    public void setEnableWidgets(final boolean enable)
    {
        if (mTheView != null)
        {
            mTheView.findViewById(R.id.idEnableButton).setEnabled(enable);
            mTheView.findViewById(R.id.idConditionSpinner).setEnabled(enable);
            mTheView.findViewById(R.id.idConditionValue).setEnabled(enable);
            mTheView.findViewById(R.id.idToneText).setEnabled(enable);
        }
    }

    /**
     * While selected, the row shows the theme's colorControlHighlight. Deselecting restores the
     * list selector, a ripple on most themes.
     */
    public void setSelected(final boolean selected)
    {
        if (mTheView != null)
        {
            mTheView.setSelected(selected);
            if (selected)
            {
                TypedValue typedValue = new TypedValue();
                // Get the highlight color from the theme
                mTheView.getContext()
                        .getTheme()
                        .resolveAttribute(R.attr.colorControlHighlight,
                                typedValue, true);
                mTheView.setBackgroundResource(typedValue.resourceId);
            }
            else
            {
                // A fresh ListView's selector restores the same kind of background onCreateView
                // set.
                final ListView tmpListView = new ListView(getContext());
                final Drawable sel = tmpListView.getSelector();
                mTheView.setBackground(sel);
            }
        }
    }

    /**
     * updateView must run, directly or through a bind, for the row to show the new alarm.
     */
    public void setSetting(final AlarmPreferenceSetting setting)
    {
        mSetting = setting;
    }

    /**
     * Pushes mSetting into every widget of the row and installs the listeners that edit it. Each
     * call replaces the listeners from any earlier call, and it returns at once when no view
     * exists.
     */
    public void updateView()
    {
        if (mTheView == null)
        {
            return;
        }
        final CompoundButton enableButton = (CompoundButton) mTheView.findViewById(R.id.idEnableButton);
        enableButton.setChecked(mSetting.isEnabled());
        enableButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        // Each flip of the switch is stored immediately.
                        mSetting.setEnabled(isChecked);
                        persistMe(false);
                    }

                });
        final TextView cv = (TextView) mTheView.findViewById(R.id.idConditionValue);
        String cvString = null;
        // OVERHEATED and OVERVOLTAGE take no value, so the text is hidden but keeps its space
        // (INVISIBLE, not GONE). For example, 37.0 Celsius shows as "98 °F", since 37 * 9 / 5 + 32
        // = 98.6 and the int cast truncates.
        switch (mSetting.getConditionType())
        {
        case DISCHARGING:
        case CHARGING:
            // The cast drops the fraction, so a stored 25.0 shows as "25 %".
            cvString = (int) mSetting.getConditionValue() + " %";
            cv.setVisibility(View.VISIBLE);
            break;
        case OVERHEATED:
        case OVERVOLTAGE:
            cv.setVisibility(View.INVISIBLE);
            break;
        case TEMPERATURE:
            final int temp = (int) (mIsCelcius ? mSetting.getConditionValue()
                    : (mSetting.getConditionValue() * 9.0 / 5.0 + 32.0));
            cvString = mIsCelcius ? temp + " \u00B0C" : temp + " \u00B0F";
            cv.setVisibility(View.VISIBLE);
            break;
        }
        cv.setText(String.valueOf(cvString));
        cv.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View clickedView)
            {
                //Let's launch a Number Selector dialog and let the user change the value for the current condition
                final double condition = (mSetting.mConditionType == ConditionType.TEMPERATURE) ? (mIsCelcius ? mSetting.mConditionValue
                        : (mSetting.mConditionValue * 9.0 / 5.0 + 32.0))
                        : mSetting.mConditionValue;
                final int value = (int) condition;
                final NumberPicker npView = new NumberPicker(getContext());
                // Picker bounds are 15 to 93 °C, or 60 to 200 °F, for temperature, and 2 to 99 for
                // percentages.
                if (mSetting.mConditionType == ConditionType.TEMPERATURE)
                {
                    npView.setMaxValue(mIsCelcius ? 93 : 200);
                    npView.setMinValue(mIsCelcius ? 15 : 60);
                }
                else
                {
                    npView.setMaxValue(99);
                    npView.setMinValue(2);
                }

                npView.setValue(value);
                final AlertDialog.Builder alert_dlg_bldr = new AlertDialog.Builder(
                        getContext());
                final AlertDialog adial = alert_dlg_bldr
                        .setTitle(
                                mSetting.mConditionType == ConditionType.TEMPERATURE ? R.string.preferences_alarm_select_temperature
                                        : R.string.preferences_alarm_select_percent)
                        .setView(npView)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        // Clamps again to the same bounds the picker uses before
                                        // anything is stored.
                                        int newValue = npView.getValue();
                                        if (mSetting.mConditionType == ConditionType.TEMPERATURE)
                                        {
                                            if (newValue > (mIsCelcius ? 93
                                                    : 200))
                                            {
                                                newValue = mIsCelcius ? 93 : 200;
                                            }
                                            else if (newValue < (mIsCelcius ? 15
                                                    : 60))
                                            {
                                                newValue = mIsCelcius ? 15 : 60;
                                            }
                                        }
                                        else
                                        {
                                            if (newValue > 99)
                                            {
                                                newValue = 99;
                                            }
                                            else if (newValue < 2)
                                            {
                                                newValue = 2;
                                            }
                                        }
                                        // Fahrenheit input goes back to Celsius for storage, so
                                        // 100 °F becomes (100 - 32) * 5 / 9 ≈ 37.78; all other
                                        // values are stored as picked.
                                        final double newVal = mSetting.mConditionType == ConditionType.TEMPERATURE
                                                && !mIsCelcius ? (newValue - 32.0) * 5.0 / 9.0
                                                : newValue;
                                        mSetting.mConditionValue = newVal;
                                        persistMe(false);
                                        String cvString = null;
                                        switch (mSetting.mConditionType)
                                        {
                                        case CHARGING:
                                        case DISCHARGING:
                                        case OVERHEATED:
                                        case OVERVOLTAGE:
                                            cvString = (int) mSetting.mConditionValue
                                                    + " %";
                                            break;
                                        // In Fahrenheit the text shows the picked integer rather
                                        // than a value recomputed from the stored Celsius, so 100
                                        // °F stays 100 instead of passing through 37.78.
                                        case TEMPERATURE:
                                            cvString = mIsCelcius ? (int) newVal
                                                    + " \u00B0C"
                                                    : newValue + " \u00B0F";
                                            break;
                                        }
                                        cv.setText(cvString);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which)
                                    {
                                    }

                                }).create();
                adial.show();
            }

        });

        final TextView ttview = (TextView) mTheView.findViewById(R.id.idToneText);
        //On Android O and later the tone is chosen in the notification channel settings
        if (Utilities.isAndroidOorLater())
        {
            ttview.setText(R.string.preferences_alarm_select_tone);
        }
        else
        {

            // Before O, a missing tone becomes the system default notification tone, or the empty
            // string when that cannot be read. Reading the default can throw, which is logged and
            // leaves defUri null.
            Uri defUri = null;
            try
            {
                defUri = RingtoneManager
                        .getActualDefaultRingtoneUri(getContext(),
                                RingtoneManager.TYPE_NOTIFICATION);
            }
            catch (RuntimeException re)
            {
                Log.d(NotifyingService.TAG,
                        "Security exception reading default ringtone - is it on your SD Card?",
                        re);
            }
            if (mSetting.getAlertTone() == null)
            {
                mSetting.setAlertTone(defUri == null ? "" : defUri.toString());
            }
            Uri tone = Uri.parse(mSetting.getAlertTone());
            final Ringtone ringtone = RingtoneManager.getRingtone(getContext(),
                    tone);
            // When the stored tone no longer resolves to a Ringtone, the row falls back to the
            // current default notification tone, shows its title and puts that URI in mSetting.
            // This change stays in memory, since persistMe is not called here.
            if (ringtone == null)
            {
                try
                {
                    tone = RingtoneManager.getActualDefaultRingtoneUri(
                            getContext(), RingtoneManager.TYPE_NOTIFICATION);
                }
                catch (RuntimeException re)
                {
                    Log.d(NotifyingService.TAG,
                            "Security exception reading default ringtone - is it on your SD Card?",
                            re);
                }
                if (tone != null)
                {
                    final Ringtone r = RingtoneManager.getRingtone(getContext(),
                            tone);
                    if (r != null)
                    {
                        ttview.setText(RingtoneManager.getRingtone(getContext(),
                                tone).getTitle(getContext()));
                        mSetting.setAlertTone(tone.toString());
                    }
                    else
                    {
                        ttview.setText(android.R.string.unknownName);
                    }
                }
                else
                {
                    ttview.setText(android.R.string.unknownName);
                }
            }
            else
            {
                ttview.setText(ringtone.getTitle(getContext()));
            }
        }
        ttview.setOnClickListener(new View.OnClickListener()
        {
            @TargetApi(26)
            @Override
            public void onClick(View clickedView)
            {
                // On O and later the tone belongs to the notification channel whose id is this
                // alarm's id in hex: id 255 gives "ff", and a negative id gives its 16-digit
                // two's-complement form. If starting the settings screen throws, for example when
                // no activity handles it, a toast shows instead.
                if (Utilities.isAndroidOorLater())
                {
                    try
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE,
                                        getContext().getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID,
                                        Long.toHexString(mSetting.getID()));
                        getContext().startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(getContext(), getContext().getResources()
                                .getString(R.string.adb_root_error_dlg_title),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Before O, a single-choice dialog lists the notification tones, starting on
                    // the stored tone or, when that one is not in the list, on the default tone.
                    final RingtoneManager rm = new RingtoneManager(
                            getContext());
                    rm.setType(RingtoneManager.TYPE_NOTIFICATION);
                    rm.setStopPreviousRingtone(true);
                    final Cursor ringtonelist = rm.getCursor();
                    int currentPos = (mSetting.getAlertTone() != null) ? rm
                            .getRingtonePosition(Uri.parse(mSetting
                                    .getAlertTone())) : -1;
                    // getRingtonePosition gives -1 for a URI that is not in the manager's cursor,
                    // which triggers the lookup of the default tone.
                    if (currentPos == -1)
                    {
                        Uri defUri = null;
                        try
                        {
                            defUri = RingtoneManager
                                    .getActualDefaultRingtoneUri(getContext(),
                                            RingtoneManager.TYPE_NOTIFICATION);
                        }
                        catch (RuntimeException re)
                        {
                            Log.d(NotifyingService.TAG,
                                    "Security exception reading default ringtone - is it on your SD Card?",
                                    re);
                        }
                        currentPos = rm.getRingtonePosition(defUri);
                    }
                    final AlertDialog.Builder adb = new AlertDialog.Builder(
                            getContext());
                    adb.setTitle(R.string.preferences_alarm_select_tone);
                    // Not cancelable, so the dialog closes only through OK or Cancel, and both
                    // stop the preview.
                    adb.setCancelable(false);
                    // Column 1 of the manager's cursor supplies each tone's label. Each tap plays
                    // a preview, stopping the previous one as set above, and records the index as
                    // a fallback for OK.
                    adb.setSingleChoiceItems(ringtonelist, currentPos,
                            ringtonelist.getColumnName(1),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int item)
                                {
                                    final Ringtone r = rm.getRingtone(item);
                                    if (r != null)
                                    {
                                        r.play();
                                    }
                                    mSelectedRingtoneDontUse = item;
                                }
                            });
                    adb.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    // Stops the preview, then takes the list's checked row, or the
                                    // last tapped index when the list reports none.
                                    rm.stopPreviousRingtone();
                                    int selected = ((AlertDialog) dialog)
                                            .getListView()
                                            .getCheckedItemPosition();
                                    if (selected == -1)
                                    {
                                        selected = mSelectedRingtoneDontUse;
                                    }
                                    final Uri selectedTone = rm
                                            .getRingtoneUri(selected);
                                    // Nothing is stored when the choice has no URI or equals the
                                    // current tone. Otherwise the URI is set and, once its
                                    // Ringtone loads, the title is shown and the list is
                                    // persisted.
                                    if (selectedTone != null
                                            && !selectedTone
                                                    .toString()
                                                    .equals(mSetting
                                                            .getAlertTone()))
                                    {
                                        mSetting.setAlertTone(selectedTone
                                                .toString());
                                        final Ringtone r = rm
                                                .getRingtone(selected);
                                        if (r != null)
                                        {
                                            ttview.setText(r
                                                    .getTitle(getContext()));
                                            persistMe(false);
                                        }
                                    }
                                }
                            });

                    adb.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    rm.stopPreviousRingtone();
                                }
                            });

                    final AlertDialog ad = adb.create();
                    // The manager was made from a context, not an activity, so nothing else
                    // closes its cursor
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            ringtonelist.close();
                        }
                    });
                    ad.show();
                }
            }
        });
        // A tap on the ringtone image is forwarded as a long click on its enclosing
        // RelativeLayout, so it runs whatever long-click handling the row has.
        final View ringtoneRImage = mTheView.findViewById(R.id.idRingtoneImage);
        ringtoneRImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View clickedView)
            {
                final RelativeLayout rl = (RelativeLayout) clickedView.getParent();
                rl.performLongClick();
            }
        });
        // Spinner positions map to ConditionType ordinals, so R.array.preference_alarm_condition
        // must list its entries in enum order.
        final Spinner spinner = (Spinner) mTheView.findViewById(R.id.idConditionSpinner);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(getContext(),
                        R.array.preference_alarm_condition,
                        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // false turns off the selection animation. The listener may still report this position
        // once it is attached, and the early return below keeps that from resetting the value.
        spinner.setSelection(mSetting.mConditionType.ordinal(), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View itemView,
                    int selected, long id)
            {
                ConditionType newType = ConditionType.values()[selected];
                // Reselecting the current type does nothing, so a bind never overwrites a chosen
                // threshold with a default.
                if (newType == mSetting.getConditionType())
                {
                    return;
                }
                //This is a new condition type, set it and reset the condition value to a default
                mSetting.setConditionType(ConditionType.values()[selected]);
                final TextView onDisplay = (TextView) mTheView
                        .findViewById(R.id.idConditionValue);
                String text = null;
                // A new type starts from a default: CHARGING 99 %, DISCHARGING 25 %, TEMPERATURE
                // 37 °C, which shows as 98 °F in Fahrenheit. OVERHEATED and OVERVOLTAGE keep the
                // old value but hide it.
                switch (mSetting.getConditionType())
                {
                case CHARGING:
                case DISCHARGING:
                    mSetting.setConditionValue(mSetting.getConditionType() == ConditionType.CHARGING ? 99
                            : 25);
                    text = (int) mSetting.getConditionValue() + " %";
                    onDisplay.setVisibility(View.VISIBLE);
                    break;
                case OVERHEATED:
                case OVERVOLTAGE:
                    onDisplay.setVisibility(View.INVISIBLE);
                    break;
                case TEMPERATURE:
                    mSetting.setConditionValue(37.0f);
                    text = !mIsCelcius ? (int) (mSetting.getConditionValue()
                            * 9.0 / 5.0 + 32.0) + " \u00B0F"
                            : String.valueOf(mSetting.getConditionValue())
                                    + " \u00B0C";
                    onDisplay.setVisibility(View.VISIBLE);
                    break;
                }
                onDisplay.setText(String.valueOf(text));
                // Type and default value are written together in one persist.
                persistMe(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {

            }
        });

    }

    /**
     * Stored by ordinal and matched to spinner positions by index, so reordering or inserting
     * constants changes what saved alarms and the spinner mean.
     */
    public static enum ConditionType
    {
        CHARGING, DISCHARGING, TEMPERATURE, OVERHEATED, OVERVOLTAGE;
    };

    /**
     * One alarm's data: condition, threshold, tone URI string, notification flag, enabled flag and
     * id. toString and the string constructor define its storage format.
     */
    public static class AlarmPreferenceSetting
    {
        /**
         * Together with the value below, a new setting is a discharging alarm at 25 %.
         */
        ConditionType mConditionType = ConditionType.DISCHARGING;
        /**
         * Percent for CHARGING and DISCHARGING, degrees Celsius for TEMPERATURE; not shown for
         * OVERHEATED or OVERVOLTAGE.
         */
        double mConditionValue = 25;
        String mAlertTone = null;
        boolean mShowNotification = true;
        boolean mEnabled = true;
        /**
         * Random 64-bit identity, possibly negative. persistMe matches stored entries by it, and
         * the O+ tone button uses it as the channel id; a parsed setting overwrites it with the
         * stored id.
         */
        long mId = new Random().nextLong();

        public AlarmPreferenceSetting()
        {
        }

        /**
         * Parses the six fields written by toString, and the literal "null" restores a null tone.
         * Too few fields, a non-numeric field or an ordinal outside ConditionType throws, and
         * getAlarmsFromPreferences catches it. Boolean.parseBoolean gives false for anything but
         * "true" in any case.
         */
        public AlarmPreferenceSetting(final String fromString)
        {
            final String[] split = fromString.split("::");
            mConditionType = ConditionType.values()[Integer
                    .parseInt(split[0])];
            mConditionValue = Double.parseDouble(split[1]);
            mAlertTone = "null".equals(split[2]) ? null : split[2];
            mShowNotification = Boolean.parseBoolean(split[3]);
            mEnabled = Boolean.parseBoolean(split[4]);
            mId = Long.parseLong(split[5]);
        }

        /**
         * On O and later a missing tone reads as the empty string, since tones are chosen in
         * channel settings; earlier versions get null, which updateView fills with a default.
         */
        public String getAlertTone()
        {
            if (mAlertTone == null && Utilities.isAndroidOorLater())
            {
                return "";
            }
            return mAlertTone;
        }

        public ConditionType getConditionType()
        {
            return mConditionType;
        }

        public double getConditionValue()
        {
            return mConditionValue;
        }

        public long getID()
        {
            return mId;
        }

        public boolean isEnabled()
        {
            return mEnabled;
        }

        public void setAlertTone(final String alertTone)
        {
            mAlertTone = alertTone;
        }

        public void setConditionType(final ConditionType ct)
        {
            mConditionType = ct;
        }

        public void setConditionValue(final double cv)
        {
            mConditionValue = cv;
        }

        public void setEnabled(final boolean enabled)
        {
            mEnabled = enabled;
        }

        @Override
        public String toString()
        {
            // Writes fields in the order the string constructor reads them, and a null tone is
            // appended as "null". For example, TEMPERATURE at 37 °C with no tone and id 5 gives
            // "2::37.0::null::true::true::5".
            return String
                    .valueOf(new StringBuilder()
                            .append(mConditionType.ordinal()).append("::")
                            .append(mConditionValue).append("::")
                            .append(mAlertTone).append("::")
                            .append(mShowNotification).append("::")
                            .append(mEnabled).append("::").append(mId));
        }
    }

    /**
     * Index of the last tone tapped in the pre-O tone dialog; OK uses it when the list reports no
     * checked row. Starts at -1.
     */
    private int mSelectedRingtoneDontUse = -1;
}
