/*
 * On a touch-down while panelShown is false, replaces the query form with a summary of the chosen
 * date and time range, and sets the summary so that tapping it restores the form. Other touch
 * actions are ignored.
 */
package com.evletix.italk.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.elnolin.italk.R;

final class MapTouchListener implements AMap.OnMapTouchListener {
    final TrailFragment fragment;

    MapTouchListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(!fragment.panelShown){
                    // Views are looked up on each touch rather than cached, so the summary always
                    // shows the current field values, e.g. "00:00 -- 14:05".
                    final View trailToShow = fragment.rootView.findViewById(R.id.trail_toshow);
                    final View trailToSet = fragment.rootView.findViewById(R.id.trail_toset);
                    TextView dateShow = (TextView) fragment.rootView.findViewById(R.id.tv_date_show);
                    TextView timeShow = (TextView) fragment.rootView.findViewById(R.id.tv_time_show);
                    trailToShow.setVisibility(View.VISIBLE);
                    trailToSet.setVisibility(View.GONE);
                    dateShow.setText(fragment.startDateEdit.getText().toString());
                    timeShow.setText(fragment.startTimeEdit.getText().toString() + " -- " + fragment.endTimeEdit.getText().toString());
                    trailToShow.setOnClickListener(new HideTrailClickListener(fragment, trailToShow,trailToSet));
                }
                // This is set even when the flag is already true; only a tap handled by
                // HideTrailClickListener clears it.
                fragment.panelShown = true;
                break;
        }
    }
}
