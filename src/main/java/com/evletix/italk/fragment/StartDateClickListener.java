/*
 * Opens a date picker preset from the fragment's year, month and day strings, turning the stored
 * one-based month into the picker's zero-based month; DateSetListener handles the chosen date.
 */
package com.evletix.italk.fragment;

import android.app.DatePickerDialog;
import android.view.View;

final class StartDateClickListener implements View.OnClickListener {
    final TrailFragment fragment;

    StartDateClickListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog dialog = new DatePickerDialog(fragment.activity, new DateSetListener(this),
                Integer.parseInt(fragment.year), Integer.parseInt(fragment.month) - 1,
                Integer.parseInt(fragment.day));
        dialog.show();
    }
}
