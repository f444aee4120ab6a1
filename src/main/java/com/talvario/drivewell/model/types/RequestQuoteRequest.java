/*
 * Declares an empty request type with no fields, so it carries no data.
 */
package com.talvario.drivewell.model.types;

public class RequestQuoteRequest {
}
