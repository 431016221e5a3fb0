/*
 * Stores a theme choice as one pipe-separated string of the form dark-flag|colour-key|split-flag,
 * shows the chosen primary colour in a swatch on the preference row, and edits it in a dialog
 * fragment holding two checkboxes and a five-column grid of colour circles. The dialog only
 * changes the working copy mTempvalue; the OK button commits it through setValue, which persists
 * and refreshes the row, while cancelling copies the committed mValue back. The fragment is
 * registered under a tag built from the preference key, so onAttachedToActivity can find a dialog
 * that is still showing and hook it back to this preference.
 */
package com.pellelix.bbm.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

import java.util.HashMap;

public class ColorPreference extends Preference {
    /**
     * Filled in initAttrs from the same value array that ColorPreferenceValue resolves keys
     * against, so the grid order matches that resource order.
     */
    private int[] mColorChoices = new int[0];
    /**
     * mValue is the committed string; mTempvalue is the working copy the dialog edits, and it is
     * reset to mValue on commit or cancel.
     */
    private  String mValue="false|red_500|true";
    private  String mTempvalue=mValue;

    private View mPreviewView;
    private final int mItemLayoutId = R.layout.color_preference_checkbox;
    private final int mNumColumns = 5;

    /**
     * An ImageView gets an oval filled with the colour and a 1dp stroke whose channels are each
     * scaled by 192/256, so a channel of 200 becomes 150 (Color.rgb makes the stroke opaque). A
     * check mark is laid over the oval when selected; a TextView only gets its text colour, and
     * other views are left unchanged.
     */
    private static void setColorViewValue(View target, int color, boolean selected) {
        if (target instanceof ImageView) {
            ImageView iv = (ImageView) target;
            Resources res = iv.getContext().getResources();

            Drawable colorChoiceDrawable;
            LayerDrawable layerDrawable;

            // Only a bare GradientDrawable is reused; a swatch that was drawn as selected holds a
            // LayerDrawable, so a new oval is built for it.
            if (iv.getDrawable() != null && iv.getDrawable() instanceof GradientDrawable) {
                // Reuse drawable
                colorChoiceDrawable = (GradientDrawable) iv.getDrawable();
            } else {
                // Create new drawable
                colorChoiceDrawable = new GradientDrawable();
                ((GradientDrawable) colorChoiceDrawable).setShape(GradientDrawable.OVAL);
            }

            // Set stroke to dark version of color
            int darkenedColor = Color.rgb(
                    Color.red(color) * 192 / 256,
                    Color.green(color) * 192 / 256,
                    Color.blue(color) * 192 / 256);

            ((GradientDrawable) colorChoiceDrawable).setColor(color);
            ((GradientDrawable) colorChoiceDrawable)
                    .setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            1, res.getDisplayMetrics()),
                            darkenedColor);

            if (selected) {
                // Check mark drawable
                Drawable checkmarkDrawable = res.getDrawable(R.drawable.checkmark_white);

                // LayerDrawable draws its layers in array order, so the check mark is painted over
                // the oval.
                layerDrawable = new LayerDrawable(new Drawable[]{
                        colorChoiceDrawable,
                        checkmarkDrawable,
                });

                colorChoiceDrawable = layerDrawable;
            }

            iv.setImageDrawable(colorChoiceDrawable);
        }
        else if(target instanceof TextView) {
            TextView iv = (TextView) target;
            iv.setTextColor(color);
        }
    }

    /**
     * Builds a ColorPreferenceValue from the stored string; it needs a Context because the colour
     * key is resolved against resource arrays.
     */
    public static ColorPreferenceValue parsePreferenceValue(Context ctx, String colorValue) {
        return new ColorPreferenceValue(ctx, colorValue);
    }

    /**
     * Parsed form of the stored string; toString writes the same three fields back in the same
     * order.
     */
    public static class ColorPreferenceValue {
        boolean darkAppTheme=false;
        boolean splitActionBar=false;
        String colorPrimaryKey="";
        int colorPrimary;

        public ColorPreferenceValue(Context context, String prefValue) {
            // Parse the preference string, setting defaults as necessary
            String prefArray[]=prefValue.split("\\|");
            // The separator is escaped because split takes a regex. "false|red_500|true" gives
            // dark false, key red_500 and split true; new Boolean is true only for "true",
            // ignoring case, so any other first field means false.
            darkAppTheme=new Boolean(prefArray[0]);
            if (prefArray.length>1) {
                colorPrimaryKey=prefArray[1];
            }

            // With fewer than three fields the split flag defaults to the inverse of the
            // large-screen check, so it is true on any screen that is not large.
            if (prefArray.length>2) {
                // We have a value, so use it
                splitActionBar=new Boolean(prefArray[2]);
            }
            else {
                // No value -- use the default based on device size
                // True for anything but large screens.
                splitActionBar=!(Utilities.isLargeScreen(context));
            }

            // Now the color -- resolve the key to its value
            Resources res=context.getResources();
            String[] colorKeys=res.getStringArray(R.array.primary_color_choice_keys);
            int[] colorVals=res.getIntArray(R.array.primary_color_choice_values);
            boolean foundColor=false;
            // Keys and values are paired by index, so both arrays must have matching order and the
            // value array must be at least as long. The loop does not stop at a match, so with
            // duplicate keys the last one wins.
            for (int i=0; i<colorKeys.length; i++) {
                if (colorKeys[i].equals(colorPrimaryKey)) {
                    foundColor=true;
                    colorPrimary=colorVals[i];
                }
            }

            // Fall back to the first color if the key is unknown
            if (!foundColor) {
                // An unknown or empty key falls back to the first entry, which needs both arrays
                // to be non-empty; the key is reset as well so toString writes a valid key.
                colorPrimary=colorVals[0];
                colorPrimaryKey=colorKeys[0];
            }
        }

        public String getColorPrimaryKey() {return colorPrimaryKey;}
        public boolean isDarkAppTheme() {return darkAppTheme;}
        public boolean isSplitActionBar() {return splitActionBar;}

        // This returns true if the color was changed
        public boolean setColorPrimary(Context context, int colorValue) {
            // See if this is a valid key. If so, set the value.
            Resources res=context.getResources();
            String[] colorKeys=res.getStringArray(R.array.primary_color_choice_keys);
            int[] colorVals=res.getIntArray(R.array.primary_color_choice_values);
            // Looks the colour up by value and stores only its key; colorPrimary itself is not
            // updated, but toString writes only the key, and the dialog re-parses the string so
            // the new colour is resolved then.
            for (int i=0; i<colorVals.length; i++) {
                if (colorVals[i]==colorValue) {
                    colorPrimaryKey=colorKeys[i];
                    return true;
                }
            }
            // A colour missing from the value array leaves the key unchanged.
            return false;
        }

        public void setDarkAppTheme(boolean darkAppTheme) {
            this.darkAppTheme = darkAppTheme;
        }

        @Override
        public String toString() {
            return (Boolean.toString(darkAppTheme)+"|"+colorPrimaryKey+"|"+
                    Boolean.toString(splitActionBar));
        }
    }

    public ColorPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    /**
     * Copies the resource colour values into mColorChoices and sets the widget layout; the attrs
     * and defStyle arguments are not read here.
     */
    private void initAttrs(AttributeSet attrs, int defStyle) {
        // Load default arrays from resources
        Resources res=getContext().getResources();
        int[] colorChoices=res.getIntArray(R.array.primary_color_choice_values);
        mColorChoices=new int[colorChoices.length];
        for (int j=0; j<colorChoices.length; j++) {
            mColorChoices[j]=colorChoices[j];
        }

        setWidgetLayoutResource(R.layout.color_preference_checkbox);
    }

    /**
     * For a key "theme" this gives "color_theme"; onClick adds the dialog under this tag and
     * onAttachedToActivity searches for it.
     */
    public String getFragmentTag() {
        return "color_"+getKey();
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The cast needs the preference's context to be an AppCompatActivity. A dialog that survived
     * activity recreation is found by its tag and pointed at this new preference object.
     */
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        // Reconnect with an existing dialog if one exists.
        ColorDialogFragment f = (ColorDialogFragment) ((AppCompatActivity) getContext())
                .getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag());
        if (f != null) {
            f.setPreference(this);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Grab primary preview view from layout.
        mPreviewView = view.findViewById(R.id.idColorView);
        // The row swatch shows the committed value, not the dialog's working copy, and it is never
        // drawn with a check mark.
        ColorPreferenceValue cpv=ColorPreference.parsePreferenceValue(view.getContext(), this.getValue());
        setColorViewValue(mPreviewView, cpv.colorPrimary, false);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Create a fresh dialog for this preference.
        ColorDialogFragment f = ColorDialogFragment.newInstance();
        f.setPreference(this);
        // Each click adds a new fragment under the same tag, built from the current working copy.
        FragmentManager manager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        manager.beginTransaction().add(f, getFragmentTag()).commit();
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a raw string and parsed only when it is shown.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With nothing persisted the empty string is used, which parses to dark false, the first
        // colour, and a screen-size split default.
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
    }

    public void setTempValue(String value) {
        mTempvalue=value;
    }

    public void setValue(String value) {
        // The change listener can veto the value; only an accepted value updates both fields, is
        // saved, and triggers notifyChanged so the row rebinds its swatch.
        if (callChangeListener(value)) {
            mValue = value;
            mTempvalue = value;

            // Save to persistent storage (this method will make sure this
            // preference should be persistent, along with other useful checks)
            persistString(value);

            // Data has changed, notify so UI can be refreshed!
            notifyChanged();
        }
    }

    public static class ColorDialogFragment extends DialogFragment {
        private ColorPreference mPreference;
        private GridLayout mColorGrid;

        public static ColorDialogFragment newInstance() {
            return new ColorDialogFragment();
        }

        /**
         * Rebuilds the whole grid from mTempvalue. It does nothing until both the preference and
         * the grid exist, because setPreference and onAttach can run before onCreateDialog creates
         * the grid.
         */
        private void repopulateItems() {
            if(mPreference == null || mColorGrid == null) {
                return;
            }

            final Context context = mColorGrid.getContext();
            mColorGrid.removeAllViews();

            // This one parsed object is shared by every listener below; each listener changes a
            // field and writes toString back into the working copy, so edits in one dialog build
            // on each other.
            final ColorPreferenceValue prefValue=parsePreferenceValue(context, mPreference.mTempvalue);

            CheckBox cbox = new CheckBox(mColorGrid.getContext());
            cbox.setText(R.string.preferences_app_theme_title);
            cbox.setChecked(prefValue.darkAppTheme);
            cbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb=(CheckBox)v;
                    prefValue.darkAppTheme=cb.isChecked();
                    mPreference.setTempValue(prefValue.toString());
                }
            });
            // Each checkbox takes a new row and spans every column, so it sits above the colour
            // grid.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(0, mColorGrid.getColumnCount()));
            cbox.setLayoutParams(params);
            mColorGrid.addView(cbox);

            cbox = new CheckBox(mColorGrid.getContext());
            cbox.setText(R.string.preferences_app_theme_split);
            cbox.setChecked(prefValue.splitActionBar);
            cbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb=(CheckBox)v;
                    prefValue.splitActionBar=cb.isChecked();
                    mPreference.setTempValue(prefValue.toString());
                }
            });
            params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(0, mColorGrid.getColumnCount()));
            // A 16dp bottom margin separates the second checkbox from the colour swatches.
            params.bottomMargin=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    16, ColorDialogFragment.this.getResources().getDisplayMetrics());
            cbox.setLayoutParams(params);
            mColorGrid.addView(cbox);

            final HashMap<Integer, View> itemHashMap=new HashMap<Integer, View>();

            // Create colors
            for (final int color : mPreference.mColorChoices) {
                // A swatch is selected when its value equals the resolved primary colour, so a key
                // missing from the list marks the first colour.
                final boolean isSelected = color == prefValue.colorPrimary;

                View colorChoice = LayoutInflater.from(context).inflate(
                        R.layout.color_preference_grid_item, mColorGrid, false);

                View colorView = colorChoice.findViewById(R.id.color_view);

                setColorViewValue(colorView, color, isSelected);

                colorChoice.setClickable(true);
                colorChoice.setFocusable(true);

                colorChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        // After updating the working copy the grid is rebuilt, so the check mark
                        // moves to the swatch just clicked.
                        prefValue.setColorPrimary(context, color);
                        mPreference.setTempValue(prefValue.toString());
                        repopulateItems();
                    }
                });

                itemHashMap.put(color, colorChoice);

                mColorGrid.addView(colorChoice);
            }

            sizeDialog();
        }

        /**
         * Measures the grid within the screen size and sets the window width to that measured
         * width plus 32dp, with wrapped height; before the dialog exists it does nothing, and
         * onStart calls it again.
         */
        private void sizeDialog() {
            if(mPreference == null || mColorGrid == null) {
                return;
            }

            final Dialog dialog = getDialog();
            if (dialog != null) {
                DisplayMetrics metrics=mColorGrid.getContext().getResources().getDisplayMetrics();

                mColorGrid.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels,
                                                               View.MeasureSpec.AT_MOST),
                                   View.MeasureSpec.makeMeasureSpec(metrics.heightPixels,
                                                               View.MeasureSpec.AT_MOST));

                int padding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                                                           getResources().getDisplayMetrics());
                int width = mColorGrid.getMeasuredWidth() + padding;

                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Covers the case where the preference was set before attach; without a grid yet this
            // returns early.
            repopulateItems();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // "Undo" any temporary updates.
            mPreference.setTempValue(mPreference.getValue());
            super.onCancel(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create the grid for the dialog
            ColorPreferenceValue cpv=ColorPreference.parsePreferenceValue(getActivity(), mPreference.getValue());
            cpv.isDarkAppTheme();
            Activity act=getActivity();
            Context context=new ContextThemeWrapper(act, Utilities.getTheme(act, cpv));

            // Create container
            mColorGrid = new GridLayout(context);
            mColorGrid.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            int padding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                                       getResources().getDisplayMetrics());
            mColorGrid.setPadding(padding, padding, padding, padding);

            // 5 columns, varying rows
            mColorGrid.setOrientation(GridLayout.HORIZONTAL);
            // Swatches fill rows of five left to right, and the count of rows follows from the
            // number of colours.
            mColorGrid.setColumnCount(5);

            repopulateItems();

            // The scroll view lets a long colour list scroll when it is taller than the dialog.
            ScrollView sv=new ScrollView(getActivity());
            sv.addView(mColorGrid);

            AlertDialog.Builder builder=new AlertDialog.Builder(context)
                                       .setView(sv)

                                       // Set the positive button action
                                       .setPositiveButton(R.string.ok,
                                               new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int id) {
                                                   // Commits the working copy; if the change listener
                                                   // vetoes it, mValue stays as it was.
                                                   mPreference.setValue(mPreference.mTempvalue);
                                               }
                                               });

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // The dialog window exists by onStart, so the width set here takes effect.
            sizeDialog();
        }

        public void setPreference(ColorPreference preference) {
            // Rebuilding here shows the new preference's working copy once a grid exists.
            mPreference = preference;
            repopulateItems();
        }
    }
}
