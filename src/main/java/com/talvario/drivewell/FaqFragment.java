/*
 * Builds the in-app FAQ list from three parallel resource arrays: titles, handles and icons.
 * FaqItemClickListener later uses each entry's handle to look up marketing material for that
 * answer. When isTwScoring is true, every handle gets a _TW suffix, so a separate set of materials
 * is looked up. The static newItemFragment packs an answer's content into arguments for
 * FaqItemFragment.
 */
package com.talvario.drivewell;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.FaqAdapter;
import com.talvario.drivewell.adapters.FaqEntry;

import java.util.ArrayList;

public final class FaqFragment extends DriveWellFragment {
	ListView faqList;
	FaqAdapter adapter;
	/**
	 * FaqItemClickListener indexes this by list position, so its order must match the adapter's.
	 */
	ArrayList<FaqEntry> items;
    private View dismissView;
    private boolean dismissible = false;

    /**
	 * Returns a new instance of this fragment.
	 */
	public static FaqFragment newInstance() {
		return new FaqFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutId = R.layout.faq_layout;
		analyticsScreenName = getString(R.string.analytics_faq);
        titleResId = R.string.menu_faq;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		faqList = (ListView) fragmentView.findViewById(R.id.faqList);

		String[] titles = getResources().getStringArray(R.array.faq_list_titles);
		String[] handles = getResources().getStringArray(R.array.faq_list_handles);
		TypedArray icons = getResources().obtainTypedArray(R.array.faq_list_icons);

		// The titles array sets the count, so the handles and icons arrays need at least as many
		// entries.
		int lim = titles.length;
		items = new ArrayList<>(lim);

        boolean taiwan = appComponent.getUserManager().isTwScoring();

		for (int i = 0; i < lim; i++) {
			// Example: handle "FAQ_1" becomes "FAQ_1_TW" when isTwScoring is true. An entry with
			// no icon resource gets -1.
			items.add(new FaqEntry(titles[i], icons.getResourceId(i, -1), taiwan ? handles[i] + "_TW" : handles[i]));
		}

		adapter = new FaqAdapter(getActivity().getApplicationContext(), R.layout.faq_list_item, items);
		faqList.setAdapter(adapter);

		faqList.setOnItemClickListener(new FaqItemClickListener(this));

		// A TypedArray must be recycled after use; this happens only after every resource ID has
		// been read.
		icons.recycle();
	}

	@Override
	public boolean allowsBackNavigation() {
        if(dismissible) {
            dismissView.callOnClick();
            return true;
        } else {
            return false;
        }

    }

	/**
	 * Stores the HTML under the "content" key, which FaqItemFragment reads in onActivityCreated.
	 */
	public static FaqItemFragment newItemFragment(String content) {
		FaqItemFragment fragment = new FaqItemFragment();

		Bundle arguments = new Bundle();
		arguments.putString("content", content);

		fragment.setArguments(arguments);
		return fragment;
	}
}
