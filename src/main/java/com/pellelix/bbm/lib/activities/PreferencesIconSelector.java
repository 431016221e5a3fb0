/*
 * A ListPreference that shows a progress dialog for at least one second when clicked. Meanwhile a
 * background task builds a SimpleAdapter from the XML entries plus the rows of each content
 * provider whose authority starts with the icon-pack prefix. Only after that does it open the
 * standard list dialog with that adapter. buildAdapter keeps parallel title, value and icon lists
 * that turn into preview drawables for a custom row layout. The row click handler writes the
 * chosen value, and any config activity, through the shared editor and notifies change listeners.
 * mAdapter is shared between the task and onPrepareDialogBuilder, which builds it itself if it is
 * still null.
 */
package com.pellelix.bbm.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A list preference whose dialog shows the XML entries followed by rows read from every content
 * provider whose authority starts with "com.pellelix.bbm.iconpacks". Each row has a preview icon.
 */
public class PreferencesIconSelector extends ListPreference {

    /**
     * Shown in onClick and dismissed by the background task once the adapter is built.
     */
    ProgressDialog mPd = null;
    AlertDialog.Builder mBuilder = null;

    Context mContext;
    SharedPreferences prefs;
    /**
     * Stays null until buildAdapter runs; each click rebuilds it, so provider changes show up the
     * next time the dialog opens.
     */
    SimpleAdapter mAdapter = null;
    ArrayList rButtonList;
    /**
     * Shared by the overlay write in buildAdapter and the row click handler; each of them commits
     * right after writing.
     */
    SharedPreferences.Editor editor;

    public PreferencesIconSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        rButtonList=new ArrayList();

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();

    }

    @Override
    protected void onClick() {
        // Indeterminate and not cancelable, so the user can't dismiss it while providers are being
        // queried.
        mPd = ProgressDialog.show(mContext, mContext.getText(R.string.preferences_theme_progress_title), mContext.getText(R.string.preferences_theme_progress_msg), true, false);
        // The superclass onClick, which opens the list dialog, is held back until onPostExecute so
        // that the dialog never opens before the adapter exists.
        new MyBackgroundTask().execute((Void[]) null);
    }

    private class MyBackgroundTask extends AsyncTask <Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            long startTime = SystemClock.elapsedRealtime();
            try
            {
                buildAdapter();
            }
            finally
            {
                // Runs in finally so the progress dialog is dismissed even if building fails; for
                // example, a 300 ms build sleeps another 700 ms first.
                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                // We want at least a second wait
                if (elapsedTime < 1000)
                {
                    try {
                        Thread.sleep(1000 - elapsedTime);
                    } catch (InterruptedException e) {
                    }
                }
                mPd.dismiss();
            }
            return(null);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Opens the ListPreference dialog, whose onPrepareDialogBuilder now finds mAdapter
            // already built.
            PreferencesIconSelector.super.onClick();
        }
    }

    /**
     * Builds parallel lists indexed by row: titles, stored values, the value used for the preview,
     * then large and small preview drawables. Each index i must describe the same row in every
     * list, because the final loop reads all of them by the same index.
     */
    protected void buildAdapter()
    {
        List<CharSequence> entryTitles = Arrays.asList(getEntries());
        List<CharSequence> entryValues = Arrays.asList(getEntryValues());

        List<CharSequence> updatedTitles = new ArrayList<CharSequence>(entryTitles);
        List<CharSequence> updatedValues = new ArrayList<CharSequence>(entryValues);
        // XML entries preview their own value, so the icon list starts as a copy of the values.
        ArrayList<CharSequence> updatedIconToShow = new ArrayList<CharSequence>(updatedValues);

        List<ProviderInfo> cProviders = null;
        try
        {
            // Null process name with zero uid lists providers from every process; a failure is
            // logged and treated as an empty list.
            cProviders = mContext.getPackageManager().queryContentProviders(null, 0, 0);
        } catch (Exception e)
        {
            Log.e(NotifyingService.TAG, "Can't query ContentProviders", e);
            cProviders = new ArrayList<ProviderInfo>();
        }

        String []defaultRetrieval={ "_ID", "DRAWABLE_URI", "NAME"};
        String []defaultRetrievalWithIconToShowField={ "_ID", "DRAWABLE_URI", "NAME", "ICON_TO_SHOW"};

        for (ProviderInfo info:cProviders)
        {
            if (!info.authority.startsWith("com.pellelix.bbm.iconpacks"))
                continue;
            Uri contentUri = Uri.parse("content://"+info.authority);

                Cursor c=null;
                try {
                    boolean queryWithIconToShowField = false;
                    // Only this exact authority is asked for the ICON_TO_SHOW column; every other
                    // provider gets the three-column projection.
                    if ("com.pellelix.bbm.iconpacks.com.pellelix.bbm.iconpack1".equals(info.authority)) { // IconPack1 uses the ICON_TO_SHOW field
                        queryWithIconToShowField = true;
                    }
                    try {
                        // The cast assumes the context is an Activity. If the query throws, it is
                        // retried without ICON_TO_SHOW; if the retry also throws, the outer catch
                        // logs it and skips this provider.
                        c = ((Activity)mContext).managedQuery(contentUri, queryWithIconToShowField ? defaultRetrievalWithIconToShowField : defaultRetrieval, null, null, null);
                    }
                    catch (Exception e) // retry without the ICON_TO_SHOW field
                    {
                        c = ((Activity)mContext).managedQuery(contentUri, defaultRetrieval, null, null, null);
                        queryWithIconToShowField = false;
                    }

                    // A provider with no rows adds nothing, and the loop moves on to the next
                    // provider.
                    if (!c.moveToFirst()) continue; //no rows returned
                    int uriColumnIndex = c.getColumnIndex("DRAWABLE_URI");
                    int nameColIndex = c.getColumnIndex("NAME");
                    // Without an ICON_TO_SHOW column, the preview falls back to DRAWABLE_URI.
                    int iconToShowColIndex = uriColumnIndex;
                    if (queryWithIconToShowField) iconToShowColIndex = c.getColumnIndex("ICON_TO_SHOW");

                    // Only the first row's DRAWABLE_URI is checked; if it contains
                    // SUPPORT_OVERLAY, this provider's package is saved as the overlay service.
                    if (c.getString(uriColumnIndex).contains("SUPPORT_OVERLAY"))
                    {
                        editor.putString("preferences_overlay_service", info.packageName);
                        editor.commit();
                    }

                    // The cursor already sits on the first row, so this loop adds the current row
                    // before advancing. Each row grows all three lists together.
                    while (true)
                    {
                        updatedTitles.add(c.getString(nameColIndex));
                        updatedValues.add(c.getString(uriColumnIndex));
                        updatedIconToShow.add(c.getString(iconToShowColIndex));
                        if (!c.moveToNext()) break; //move to next and break if no next rows
                    }
                }
                catch (Exception e)
                {
                    Log.e(NotifyingService.TAG, "Error retrieving icons for authority: "+info.authority, e);
                }

        }

        // Titles and values are always appended as a pair, so this checks the invariant
        // ListPreference relies on.
        if (updatedTitles.size() != updatedValues.size())
        {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        ArrayList iconListToDisplay = new ArrayList();
        ArrayList backgroundListToDisplay = new ArrayList();
        Drawable transparentDrawable = mContext.getResources().getDrawable(R.drawable.transparent_16_16);

        // The same level is used both to look up the icon URI and as the drawable level for the
        // discharging preview.
        int maxBatteryLevel = 74;

        // Every path below adds exactly one entry to each of the two drawable lists, keeping them
        // aligned with the titles by index.
        for (CharSequence uri: updatedIconToShow)
        {
            // Values may carry a ":SUPPORT_OVERLAY" suffix; for example, "theme:SUPPORT_OVERLAY"
            // becomes "theme", and a value without it is kept whole.
            String parsedUri = uri.toString().split(":SUPPORT_OVERLAY")[0]; //we have to parse out the Pro version string
            // The get-more entry has no icon, so both slots get the transparent placeholder.
            if ("batt_theme_getmore".equals(parsedUri))
            {
                iconListToDisplay.add(transparentDrawable);
                backgroundListToDisplay.add(transparentDrawable);
                continue;
            }

            Uri iconUri = Utilities.getBatteryIconUri(mContext, parsedUri, maxBatteryLevel); //we have to check for null and return a transparent square on null
            // A missing URI or authority means there is nothing to load, so transparent
            // placeholders keep the row aligned.
            if (iconUri ==null || iconUri.getAuthority() == null)
            {
                iconListToDisplay.add(transparentDrawable);
                backgroundListToDisplay.add(transparentDrawable);
                continue;
            }

            Drawable returnedDrawable =  Utilities.getDrawableFromURI(mContext, iconUri);
            if (returnedDrawable == null)
            {
                iconListToDisplay.add(transparentDrawable);
                backgroundListToDisplay.add(transparentDrawable);
                continue;
            }

            // Sets a known level first, so the setLevel(274) check that follows reports whether
            // the drawable actually changes state.
            returnedDrawable.setLevel(maxBatteryLevel);

            //First handle battery icons that animate (level 274 selects the charging state)
            if (returnedDrawable.setLevel(274) && returnedDrawable.getCurrent() != null)
            {
                // A fresh drawable is made from the current frame's constant state, so resetting
                // the level on the next line does not alter the copy already added.
                iconListToDisplay.add(returnedDrawable.getCurrent().getConstantState().newDrawable()); //Show battery with full charge in a charging state
                // The small icon shows the same drawable at the discharging level.
                returnedDrawable.setLevel(maxBatteryLevel); //Show the battery with full charge in a discharging state
                backgroundListToDisplay.add(returnedDrawable.getCurrent().getConstantState().newDrawable());
            }
            //Now handle battery icons that do not animate
            else if (!returnedDrawable.setLevel(maxBatteryLevel) && returnedDrawable.getCurrent() == null)
            {
                // The drawable neither reacted to the level nor has a current frame, so
                // placeholders are used.
                iconListToDisplay.add(transparentDrawable);
                backgroundListToDisplay.add(transparentDrawable);
            }
            else
            {
                // A static icon fills only the large slot; the small slot stays transparent.
                iconListToDisplay.add(returnedDrawable.getCurrent().getConstantState().newDrawable());
                backgroundListToDisplay.add(transparentDrawable);
            }
        }

        //Set the background color
        Drawable backgroundDrawable = mContext.getResources().getDrawable(R.drawable.notification_circle_shape);
        // colorPrimaryDark is resolved from the current theme. SRC_ATOP paints it only where the
        // circle shape is opaque, keeping the shape's outline.
        TypedValue accentColor = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.colorPrimaryDark, accentColor, true);
        int backgroundColor = mContext.getResources().getColor(accentColor.resourceId);
        backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        // One map per row; SimpleAdapter passes each value's toString() to the binder as
        // textRepresentation.
        List<HashMap<String, Object>> fillMaps = new Vector<HashMap<String, Object>>();
        for (int i=0; i<updatedTitles.size(); i++)
        {
            HashMap<String, Object> map=new HashMap<String, Object>();
            // ROW and VALUE both hold the raw value, with its suffixes. The binder stores ROW as
            // the row's tag and uses VALUE to set the radio button.
            map.put("ROW", updatedValues.get(i));
            map.put("ICON_LARGE", iconListToDisplay.get(i));
            map.put("ICON_SMALL", backgroundListToDisplay.get(i));
            map.put("NAME", updatedTitles.get(i));
            map.put("VALUE", updatedValues.get(i));

            // The get-more row has no tinted circle behind it.
            map.put("ICON_BACKGROUND", "batt_theme_getmore".equals(updatedValues.get(i)) ? transparentDrawable : backgroundDrawable);

            fillMaps.add(map);
        }

        String []from={"ROW", "ICON_LARGE", "ICON_SMALL", "NAME", "VALUE", "ICON_BACKGROUND"};
        // Paired by position with from: ROW binds to the table row, and VALUE to the radio button.
        int[] to = {R.id.custom_list_view_row_table_row, R.id.custom_list_view_row_icon, R.id.custom_list_view_row_right_icon, R.id.custom_list_view_row_text_view, R.id.custom_list_view_row_radio_button, R.id.custom_list_view_row_icon_background};
        mAdapter = new SimpleAdapter(mContext, fillMaps, R.layout.custom_list_preferences_row, from, to);

        // Read once per build; each dialog opening rebuilds the adapter, so the value is current.
        final String curPrefValue = prefs.getString(getKey(), "");

        // The order of the instanceof checks matters. RadioButton is a TextView subclass, so it
        // must be handled before the generic TextView branch.
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

            Hashtable cachedList = new Hashtable();

            public boolean setViewValue(View view, Object data, String textRepresentation) {

                // Stored preference values have the overlay suffix removed, so the comparisons
                // below use the stripped form.
                String parsedValue = textRepresentation.split(":SUPPORT_OVERLAY")[0];

                if ((view instanceof ImageView))
                {
                    ((ImageView) view).setImageDrawable((Drawable)data);
                    return true;
                }

                if ((view instanceof TableRow))
                {

                    // The full value, suffixes included, is kept as the tag; the click handler
                    // parses it later.
                    view.setTag(textRepresentation);
                    view.setSelected(curPrefValue.equals(parsedValue));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The get-more row writes no preference; it explains and offers a
                            // market search instead.
                            if ("batt_theme_getmore".equals(view.getTag()))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle(R.string.preferences_theme_getmore_title);
                                builder.setMessage(R.string.preferences_theme_getmore_msg);
                                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                        marketIntent.setData(Uri.parse(Utilities.getMarketSearchURI("BadassBatteryMonitorTheme GSam")));
                                        try
                                        {
                                            // Without an app to handle the market URI this throws
                                            // ActivityNotFoundException, which shows a toast
                                            // instead.
                                            mContext.startActivity(marketIntent); //open the market search
                                        }
                                        catch (android.content.ActivityNotFoundException ee)
                                        {
                                            Toast.makeText(mContext, mContext.getText(R.string.main_market_nomarket_msg), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                builder.show();
                            }
                            else
                            {
                                // For example, "theme:SUPPORT_OVERLAY:CFG:act" stores "theme"
                                // under the key, and "act" under the key plus "_config_activity".
                                String noOverlayString[] = ((String)view.getTag()).split(":SUPPORT_OVERLAY");

                                editor.putString(getKey(), noOverlayString[0]);

                                //now put the config activity value if there is one
                                String configActivity[] = ((String)view.getTag()).split(":CFG:");
                                if (configActivity.length > 1) //config activity found
                                {
                                    // Without ":CFG:", any earlier config activity value is left
                                    // as it was.
                                    editor.putString(getKey()+"_config_activity",configActivity[1]);
                                }

                                editor.commit();

                                // Listeners receive the full tag, not the stripped value saved
                                // above.
                                PreferencesIconSelector.this.callChangeListener(view.getTag());

                            }
                            // Closes the list dialog on both branches; the get-more info dialog
                            // stays open on its own.
                            Dialog alertDialog = getDialog();
                            if (alertDialog != null)
                                alertDialog.dismiss();

                        }
                    });
                    return true;
                }

                if ((view instanceof RadioButton))
                {
                    if ("batt_theme_getmore".equals(textRepresentation))
                    {
                        view.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        view.setVisibility(View.VISIBLE);
                        RadioButton rb = (RadioButton)view;
                        rb.setChecked(curPrefValue.equals(parsedValue));
                        // Not clickable, so taps reach the table row's click listener.
                        rb.setClickable(false);
                    }
                   return true;
                }

                if ((view instanceof TextView))
                {
                    TextView textview = (TextView)view;
                    textview.setText((String)data);
                    return true;
                }

                // False lets SimpleAdapter fall back to its default binding.
                return false;
            }
        };


        mAdapter.setViewBinder(viewBinder);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Builds on the UI thread when the dialog is prepared before the background task has set
        // the adapter.
        if (mAdapter == null) buildAdapter();

        // This preference is passed as the dialog click listener for the adapter's items.
        builder.setAdapter(mAdapter, PreferencesIconSelector.this);
        super.onPrepareDialogBuilder(builder);

    }


}
