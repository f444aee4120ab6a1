/*
 * Asks the app server for temporary AWS credentials and writes them into the shared preferences.
 * The constructor hands the base task a type token for AwsTokens, and handleResponse casts the
 * parsed result to that type. It then passes the tokens to saveAwsTokens, whose status becomes the
 * task's result.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.common.NetworkResultStatus;

/**
 * Fetches temporary AWS credentials from the app server and stores them in preferences.
 */
public final class AwsTokensTask extends AppServerTask {

    public AwsTokensTask(Context context, SharedPreferences prefs, SyncedClock clock, FilterEngineIF filterEngine) {
        // The type token tells the base task which class to build from the response body, which is
        // why handleResponse can cast the result to AwsTokens.
        super(context, prefs, null, null, new AwsTokensTypeToken().getType(), clock, filterEngine);
    }


    @Override
    final String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    final NetworkResultStatus handleResponse(Object result) {
        AwsTokens tokens = (AwsTokens) result;
        return saveAwsTokens(tokens);
    }

    /**
     * Save the tokens to preferences.
     *
     * @param tokens
     * @return SUCCESS, or LOCAL_FAILURE if saving failed
     */
    private NetworkResultStatus saveAwsTokens(AwsTokens tokens) {
        try {
            // Any exception in this block, including a null tokens object, is caught below and
            // reported as LOCAL_FAILURE instead of being thrown.
            final SharedPreferences.Editor editor = prefs.edit();

            editor.putString("sts_aws_access", tokens.accessKey);
            editor.putString("sts_aws_secret", tokens.secretKey);
            editor.putString("sts_aws_session_token", tokens.sessionToken);
            // apply() writes all three values as one commit and returns before the disk write
            // finishes.
            editor.apply();
            try {
                // Blocks the calling thread for 3 seconds after the write. An interruption ends
                // the wait early and is ignored, and the result stays SUCCESS.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // intentionally ignored
            }

            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("AppServerAwsTokensTask", "Json exception refreshing tokens", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    @Override
    final void handleError(int i) {
    }
}
