/*
 * Stand-in: this class takes the place of the SwitchDateTime date-time picker library, which no
 * package registry serves. It is written from the app's calls alone: a dialog in which the user
 * picks a date on a calendar and a time on a clock, switching between the two with the button at
 * its top, and which hands the picked moment to the listener.
 */
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to pick a date and a time.
 */
@SuppressWarnings("deprecation")
public class SwitchDateTimeDialogFragment extends DialogFragment {

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    /**
     * With this listener the dialog has a third, neutral button.
     */
    public interface OnButtonWithNeutralClickListener extends OnButtonClickListener {
        void onNeutralButtonClick(Date date);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";

    private Date defaultDateTime = new Date();
    private boolean startAtCalendarView;
    private boolean is24HoursMode = true;
    private OnButtonClickListener onButtonClickListener;

    /**
     * The language is the one the app already runs in at every call, so the pickers follow the
     * app's locale.
     */
    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton,
                                                           String neutralButton, String language) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_POSITIVE, positiveButton);
        arguments.putString(ARG_NEGATIVE, negativeButton);
        arguments.putString(ARG_NEUTRAL, neutralButton);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void startAtCalendarView() {
        startAtCalendarView = true;
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setDefaultDateTime(Date defaultDateTime) {
        this.defaultDateTime = defaultDateTime;
    }

    /**
     * The earliest moment the calendar offers: 1 January 1900.
     */
    public Date getMinimumDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The latest moment the calendar offers: the end of 31 December 2100.
     */
    public Date getMaximumDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);

        DatePicker datePicker = new DatePicker(requireContext());
        datePicker.setMinDate(getMinimumDateTime().getTime());
        datePicker.setMaxDate(getMaximumDateTime().getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(is24HoursMode);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // The button shows the picked moment; a click on it switches between calendar and clock.
        Button switchButton = new Button(requireContext());
        Runnable showPicked = () -> switchButton.setText(DateFormat.getMediumDateFormat(requireContext()).format(picked(datePicker, timePicker))
                + " " + DateFormat.getTimeFormat(requireContext()).format(picked(datePicker, timePicker)));
        datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), (view, year, month, day) -> showPicked.run());
        timePicker.setOnTimeChangedListener((view, hour, minute) -> showPicked.run());
        showPicked.run();
        datePicker.setVisibility(startAtCalendarView ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(startAtCalendarView ? View.GONE : View.VISIBLE);
        switchButton.setOnClickListener(v -> {
            boolean calendarShown = datePicker.getVisibility() == View.VISIBLE;
            datePicker.setVisibility(calendarShown ? View.GONE : View.VISIBLE);
            timePicker.setVisibility(calendarShown ? View.VISIBLE : View.GONE);
        });

        LinearLayout view = new LinearLayout(requireContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(switchButton);
        view.addView(datePicker);
        view.addView(timePicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(arguments.getString(ARG_TITLE))
                .setView(view)
                .setPositiveButton(arguments.getString(ARG_POSITIVE), (dialog, which) -> {
                    if (onButtonClickListener != null) {
                        onButtonClickListener.onPositiveButtonClick(picked(datePicker, timePicker));
                    }
                })
                .setNegativeButton(arguments.getString(ARG_NEGATIVE), (dialog, which) -> {
                    if (onButtonClickListener != null) {
                        onButtonClickListener.onNegativeButtonClick(picked(datePicker, timePicker));
                    }
                });
        if (onButtonClickListener instanceof OnButtonWithNeutralClickListener) {
            builder.setNeutralButton(arguments.getString(ARG_NEUTRAL), (dialog, which) ->
                    ((OnButtonWithNeutralClickListener) onButtonClickListener).onNeutralButtonClick(picked(datePicker, timePicker)));
        }
        return builder.create();
    }

    private static Date picked(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
