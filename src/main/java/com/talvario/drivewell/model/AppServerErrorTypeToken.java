/*
 * Gson type token for AppServerErrorResponse, used to parse error bodies; it keeps the task passed
 * in.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerErrorResponse;
import com.google.gson.reflect.TypeToken;

final class AppServerErrorTypeToken extends TypeToken<AppServerErrorResponse> {
    final AppServerAsyncTask task;
    AppServerErrorTypeToken(AppServerAsyncTask task) {
        super();
        this.task = task;
    }
}
