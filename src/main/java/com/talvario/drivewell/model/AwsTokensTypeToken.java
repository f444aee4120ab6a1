/*
 * Captures the AwsTokens type for GetAwsTokensTask's response parsing.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AwsTokens;
import com.google.gson.reflect.TypeToken;

final class AwsTokensTypeToken extends TypeToken<AwsTokens>
{
}
