/*
 * Run on a new thread by requestTagSummaries; reads the tag summary list when the service is bound
 * and ready and posts it as TagSummaries, with a null list otherwise.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.TagSummaries;

import java.util.List;

final class TagSummariesRunnable implements Runnable {
    final DwServiceManager manager;

    TagSummariesRunnable(DwServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        List summaryList = null;
        if(this.manager.service != null && this.manager.ready) {
            summaryList = this.manager.service.getTagSummaryList();
        }

        BusProvider.getBus().post(new TagSummaries(summaryList));
    }
}
