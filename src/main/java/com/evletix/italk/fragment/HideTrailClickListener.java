/*
 * Collapses the query summary back into the editable query form when the summary is tapped, and
 * clears panelShown so the next map touch or query shows the summary again.
 */
package com.evletix.italk.fragment;

import android.view.View;

final class HideTrailClickListener implements View.OnClickListener {
    final TrailFragment fragment;
    final View trailToShow;
    final View trailToSet;

    HideTrailClickListener(TrailFragment fragment, View trailToShow, View trailToSet) {
        this.fragment = fragment;
        this.trailToShow = trailToShow;
        this.trailToSet = trailToSet;
    }

    @Override
    public void onClick(View v) {
        trailToShow.setVisibility(View.GONE);
        trailToSet.setVisibility(View.VISIBLE);
        fragment.panelShown = false;
    }
}
