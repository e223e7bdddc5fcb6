/*
 * Dialog for viewing and overwriting the "lastOpenedTime" timestamp kept in the "forcedShowData"
 * shell preferences. A caption shows the forceAfterDaysSinceOpen setting, falling back to 14. The
 * date picker starts at the stored time, or now if none is stored, and every change is copied into
 * the calendar field. Set writes that calendar's milliseconds back to the preferences; Cancel
 * closes without writing.
 */
package com.talnora.android.followme;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;

import java.util.Calendar;

import org.json.JSONObject;

public class LastOpenOverrideDialog extends DialogFragment {

    /**
     * Starts at the stored time or now, and only year, month and day are changed afterwards, so
     * the saved value keeps that starting time of day.
     */
    Calendar calendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCancelable(true);

        View view = inflater.inflate(R.layout.datepicker_dialog, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText("Date Last Opened");

        JSONObject shellData = ShellUtils.getShellData(getActivity());
        // Kept when there is no shell data, no "settings" object, or no usable value, since optInt
        // returns its fallback for a missing or non-numeric key.
        int daysSinceOpen = 14;
        if (shellData != null) {
            JSONObject shellConfig = shellData.optJSONObject("settings");
            if (shellConfig != null) {
                daysSinceOpen = shellConfig.optInt("forceAfterDaysSinceOpen", daysSinceOpen);
            }
        }
        TextView caption = (TextView)view.findViewById(R.id.caption);
        caption.setText("Force show after " + daysSinceOpen + " days");

        DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
        final SharedPreferences preferences = ShellUtils.getShellSharedPreferences(getActivity(), "forcedShowData", Context.MODE_PRIVATE);

        this.calendar = Calendar.getInstance();

        // Checked first so the current time stays in place when nothing has been stored.
        if (preferences.contains("lastOpenedTime")) {
            this.calendar.setTimeInMillis(preferences.getLong("lastOpenedTime", this.calendar.getTimeInMillis()));
        }

        // Calendar.MONTH is zero-based, like the picker's month argument, so the value passes
        // through without adjustment.
        datePicker.init(
                this.calendar.get(Calendar.YEAR),
                this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                        // Picking the fifth day of the first month calls set(year, 0, 5), leaving
                        // hour, minute and second as they were.
                        LastOpenOverrideDialog.this.calendar.set(
                                year,
                                month,
                                day);
                    }
                }
        );

        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is stored on cancel, because picker changes only touched the in-memory
                // calendar.
                getDialog().dismiss();
            }
        });

        Button setButton = (Button)view.findViewById(R.id.set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looks up the same preference file and mode again instead of using the earlier
                // local; apply() commits in memory at once and writes to disk asynchronously.
                ShellUtils.getShellSharedPreferences(
                        getActivity(),
                        "forcedShowData",
                        Context.MODE_PRIVATE)
                        .edit()
                        .putLong("lastOpenedTime", LastOpenOverrideDialog.this.calendar.getTimeInMillis())
                        .apply();

                getDialog().dismiss();
            }
        });

        return view;
    }
}
