/*
 * Gson type token for FacebookIdRequest; it keeps a reference to the AppServerAsyncTask passed in.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FacebookIdRequest;
import com.google.gson.reflect.TypeToken;

final class FacebookIdRequestTypeToken extends TypeToken<FacebookIdRequest> {
    final AppServerAsyncTask task;

    FacebookIdRequestTypeToken(AppServerAsyncTask task) {
        super();
        this.task = task;
    }
}
