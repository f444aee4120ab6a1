/*
 * Requests /mobile/v3/get_aws_tokens with GET and no request body, parsing the reply as AwsTokens.
 * GetDriveListTask enqueues one with a null callback and Delay.NONE.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AwsTokens;
import com.talvario.drivewell.model.types.Callback;

final class GetAwsTokensTask extends AppServerAsyncTask<Void, AwsTokens>
{
    public GetAwsTokensTask(final Callback<AwsTokens> a_callback, final ModelHost a_context) {
        super(HttpMethod.GET, "/mobile/v3/get_aws_tokens", null, null, new AwsTokensTypeToken().getType(), a_callback, "GetAwsTokensTask", a_context);
    }
}
