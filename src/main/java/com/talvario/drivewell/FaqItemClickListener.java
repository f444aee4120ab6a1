/*
 * Opens one FAQ answer when a row of the FAQ list is tapped. The row position indexes
 * FaqFragment.items, and the entry's handle names a marketing material. That material's text
 * becomes the content of a new FaqItemFragment, committed under the tag "FaqItemFragment".
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.AdapterView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.FaqEntry;

final class FaqItemClickListener implements AdapterView.OnItemClickListener {
	final FaqFragment fragment;

	FaqItemClickListener(FaqFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// This generic event is recorded before the material check, so ignored taps are counted
		// too. A second event carrying the handle follows only when an item opens.
		fragment.trackButtonPress(fragment.getString(R.string.analytics_action_faq_item_selected));

		FaqEntry item = fragment.items.get(position);
		// If no material exists for the handle, the tap is ignored.
		if (fragment.appComponent.getMarketingManager().getMaterial(item.handle) == null) {
			return;
		}
		String content = fragment.appComponent.getMarketingManager().getMaterial(item.handle).text;
		fragment.trackButtonPress(fragment.getString(R.string.analytics_action_faq_item_selected) + item.handle);
		fragment.mainActivity.commitFragment("FaqItemFragment", FaqFragment.newItemFragment(content));
	}
}
