/*
 * Takes the date chosen in the picker, stores it on the fragment as zero-padded year, month and
 * day strings, and puts it in the start-date field unless it is later than today.
 */
package com.evletix.italk.fragment;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.elnolin.italk.R;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final StartDateClickListener startDateListener;

    DateSetListener(StartDateClickListener startDateListener) {
        this.startDateListener = startDateListener;
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {

        startDateListener.fragment.year = Integer.toString(year);
        // The picker's months are zero-based, so month 2 becomes "3" here and is then padded to
        // "03".
        startDateListener.fragment.month = Integer.toString(month + 1);
        startDateListener.fragment.day = Integer.toString(day);
        if (month + 1 < 10)
            startDateListener.fragment.month = "0" + startDateListener.fragment.month;
        if (day < 10)
            startDateListener.fragment.day = "0" + startDateListener.fragment.day;
        String fTime = startDateListener.fragment.year + "-" + startDateListener.fragment.month + "-" + startDateListener.fragment.day;
        // This string comparison orders dates correctly only because both sides are zero-padded
        // yyyy-MM-dd. A future date shows a toast and leaves the field unchanged, but the
        // fragment's year, month and day already hold the future date.
        if (fTime.compareTo(startDateListener.fragment.today) > 0) {
            startDateListener.fragment.showToast(R.string.no_future_data);
        } else {
            startDateListener.fragment.startDateEdit.setText(fTime);
        }
    }


}
