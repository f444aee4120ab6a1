/*
 * Requests the target view contents from the app server and, on success, stores the raw response
 * body in shared preferences. MarketingManager.getTargetViewContent later parses that text as a
 * string-to-string map on each lookup. Unlike the materials task, this task keeps nothing in
 * memory and records no refresh time.
 */
package com.talvario.drivewell.model;

import android.content.SharedPreferences;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;

final class GetTargetViewContentsTask extends AppServerAsyncTask {

    final MarketingManager manager;

    @Override
    protected final void onResponse(AppServerResponse targetViewContentsResponse) {
        handleTargetViewContents((TargetViewContentsResponse) targetViewContentsResponse);
    }

    public GetTargetViewContentsTask(MarketingManager m, ModelHost h) {
        super(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_target_view_contents", null, null, new TargetViewContentsResponseType(m).getType(), null, "GetTargetViewContentsTask", h);
        manager = m;
    }

    private void handleTargetViewContents(TargetViewContentsResponse targetViewContentsResponse) {
        if (targetViewContentsResponse.isSuccess) {
            SharedPreferences s = environment.getPreferences();
            SharedPreferences.Editor editor = s.edit();
            editor.putString(
                    "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON",
                    targetViewContentsResponse.rawBody);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the calling thread is not blocked.
            editor.apply();
        }
    }


    }
