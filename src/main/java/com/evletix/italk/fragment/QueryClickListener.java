/*
 * Checks the chosen date and time range, converts both ends to epoch seconds and sends a trail
 * request over the socket. A progress dialog appears only if the send succeeded. The reply arrives
 * later through the fragment's onReceive. Finally, the query form switches to its summary in the
 * same way a map touch does.
 */
package com.evletix.italk.fragment;

import android.view.View;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.activity.LbsActivity;
import com.elnolin.italk.R;

final class QueryClickListener implements View.OnClickListener {
    final TrailFragment fragment;

    QueryClickListener(TrailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        // Labels are reset to their placeholders so details of the previously selected point don't
        // remain while the new trail loads.
        fragment.timeText.setText(R.string.location_time);
        fragment.precisionText.setText(R.string.accuracy);
        fragment.cityText.setText(R.string.city_message);
        fragment.locationText.setText(R.string.location_message);
        if(fragment.endTimeEdit.getText().toString().trim().equals("") || fragment.startTimeEdit.getText().toString().trim().equals("")||fragment.endTimeEdit.getText()==null||fragment.startTimeEdit.getText()==null){
            // Both time fields must be non-blank, otherwise a toast is shown and nothing is sent.
            fragment.showToast(R.string.start__end_time_null);
            return;
        }
        // The end time gets ":59" and the start time ":00" so whole minutes are covered, e.g.
        // "08:00" to "08:30" becomes "08:00:00" to "08:30:59"; zero-padded HH:mm:ss strings
        // compare correctly as text.
        String filter = fragment.endTimeEdit.getText().toString() + ":59";
        String filter1 = TrailFragment.toFullTime(fragment.startTimeEdit.getText().toString());
        //时间比较
        if(filter.compareTo(filter1) < 0){
            fragment.showToast(R.string.start_before_end);
            return;
        }
        final String fTime = fragment.startDateEdit.getText().toString();
        String startTime = TrailFragment.toFullTime(fragment.startTimeEdit.getText().toString());
        String endTime = fragment.endTimeEdit.getText().toString() + ":59";

        if (startTime.equals("") || endTime.equals("")) {
            fragment.showToast(R.string.set_time);
        } else {
            Integer userId = UserSession.getInstance().userId;
            // 查询历史轨迹
            Integer watchid = fragment.getArguments().getInt("watch_userid");

            // Produces the "yyyy-MM-dd-HH:mm:ss" layout that toTimestamp parses: the date field, a
            // dash, then e.g. "08:00:00".
            startTime = fTime + "-" + startTime;
            endTime = fTime + "-" + endTime;

            // toTimestamp returns seconds as a ten-digit string, or null if parsing fails, in
            // which case Integer.valueOf throws.
            int start = Integer.valueOf(TrailFragment.toTimestamp(startTime));
            int end = Integer.valueOf(TrailFragment.toTimestamp(endTime));

            LogUtil.info("italk", "sendBackTrailReqPackage: " + userId
                    + "_" + watchid + "_" + start + "_" + end);

            // 请求发送成功才显示加载框
            if (SocketSender.sendQuadIds(userId, watchid, start, end)) {
                // The fragment hides this dialog again once the trail reply has been processed.
                if (fragment.activity != null
                        && fragment.activity instanceof LbsActivity) {
                    ((LbsActivity) fragment.activity).showProgressDialog();
                }
            }

        }

        // Invalid input returned earlier, so the summary appears only after a send attempt.
        if(!fragment.panelShown){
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
        fragment.panelShown = true;
    }
}
