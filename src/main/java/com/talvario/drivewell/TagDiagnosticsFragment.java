/*
 * Lists tag summaries from the event store in a ListView, or shows an empty-state layout when
 * there are none. Summaries are requested on resume, when the service reports READY and on every
 * tag state change. Each TagSummaries event refills the adapter. The loading bar is hidden on the
 * first such event, and nothing here shows it again.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.TagSummaryAdapter;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.model.types.ServiceReadyState;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TagSummaries;
import com.squareup.otto.Subscribe;

public final class TagDiagnosticsFragment
extends DriveWellFragment
implements AdapterView.OnItemClickListener {
    TagSummaryAdapter tagAdapter;
    ViewGroup noTagsLayout;
    ListView tagList;
    ProgressBar loadingBar;
    public static String TAG = "TagDiagnosticsFragment";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_tag_diagnostics;
        this.titleResId = R.string.menu_tag_diagnostics;
        this.analyticsScreenName = this.getString(R.string.analytics_tag_diagnostics);
    }

    public static TagDiagnosticsFragment newInstance() {
        return new TagDiagnosticsFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.tagAdapter = new TagSummaryAdapter(this.mainActivity);
        this.loadingBar = (ProgressBar) this.fragmentView.findViewById(R.id.tagListLoading);
        this.tagList = (ListView) this.fragmentView.findViewById(R.id.tagList);
        this.noTagsLayout = (ViewGroup) this.fragmentView.findViewById(R.id.tagListNoTagsFoundLayout);
        this.tagList.setAdapter(this.tagAdapter);
        this.tagList.setOnItemClickListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Asks for a fresh list each time the screen returns.
        this.appComponent.getEventStore().requestTagSummaries();
    }

    @Subscribe
    public final void onServiceReady(ServiceReadyState state) {
        // Only the READY state triggers a request; every other state is ignored.
        if(state == ServiceReadyState.READY) {
            this.appComponent.getEventStore().requestTagSummaries();
        }
    }

    @Subscribe
    public final void onTagStateChanged(TagStateChange state) {
        // Any tag state change refreshes the whole list; the event's content is not inspected.
        this.appComponent.getEventStore().requestTagSummaries();
    }

    @Subscribe
    public final void onTagSummariesChanged(TagSummaries summaries) {
        // Clearing first makes each event replace the old rows rather than append. A null or empty
        // tag list leaves the adapter empty and shows the no-tags layout. notifyDataSetChanged
        // then redraws in both cases.
        this.tagAdapter.clear();
        if(summaries.tags != null && summaries.tags.size() > 0) {
            this.tagAdapter.addAll(summaries.tags);
            this.showTags(true);
        }
        else {
            this.showTags(false);
        }
        this.tagAdapter.notifyDataSetChanged();
    }

    private void showTags(boolean showTags) {
        // 8 and 0 are View.GONE and View.VISIBLE. Exactly one of the list and the empty layout
        // ends up visible.
        this.loadingBar.setVisibility(8);
        if(showTags) {
            this.tagList.setVisibility(0);
            this.noTagsLayout.setVisibility(8);
        }
        else {
            this.tagList.setVisibility(8);
            this.noTagsLayout.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagSummary summary = this.tagAdapter.getItem(position);
    }
}
