/*
 * A preference that picks a whole number of minutes from 1 to 60 in a dialog with a centred
 * NumberPicker. It saves the value when the dialog is confirmed and shows it in the summary as
 * minutes before an event. The class listens to its own changes to refresh that summary.
 */
package com.quaronex.runescapetimers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference implements Preference.OnPreferenceChangeListener {
    private static final int MAX_VALUE = 60;
    private static final int MIN_VALUE = 1;
    private NumberPicker mNumberPicker;
    private int mSelectedValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A stored value is restored, falling back to 1 if none was saved; otherwise the XML
        // default from onGetDefaultValue is used.
        mSelectedValue = restoreValue ? getPersistedInt(1) : (Integer) defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        return attributes.getInteger(index, 1);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        mNumberPicker = new NumberPicker(getContext());
        mNumberPicker.setMinValue(MIN_VALUE);
        mNumberPicker.setMaxValue(MAX_VALUE);
        mNumberPicker.setValue(mSelectedValue);
        // With wrapping on, scrolling past 60 comes back round to 1.
        mNumberPicker.setWrapSelectorWheel(true);
        mNumberPicker.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(mNumberPicker);
        builder.setView(linearLayout);

    }


    @Override
    protected boolean persistInt(int value) {

        // notifyChanged refreshes the preference's view before the value is saved.
        notifyChanged();
        return super.persistInt(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only an OK press saves, and only when the preference persists its value. The picker read
        // here was created when the dialog was prepared.
        if (positiveResult && shouldPersist()) {
            mSelectedValue = mNumberPicker.getValue();
            persistInt(mSelectedValue);
            // Calling the listener directly updates the summary right after saving.
            onPreferenceChange(this, mSelectedValue);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String stringValue = newValue.toString();
        // Singular only for 1: a value of 1 reads "1 minute before event", while 15 reads "15
        // minutes before event".
        if (stringValue.equals("1")) {
            preference.setSummary(stringValue + " minute before event");
        } else {
            preference.setSummary(stringValue + " minutes before event");
        }
        return true;
    }

}
