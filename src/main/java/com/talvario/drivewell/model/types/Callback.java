package com.talvario.drivewell.model.types;

/**
 * Provides a single standard way to handle a few important states
 * for an executing request.
 * 
 * @param <T> The type of result expected
 */
public interface Callback<T extends AppServerResponse> {

    /**
     * Callback when the request has been enqueued.
     */
    void enqueued();

	/**
	 * Callback when the request was skipped
	 */
	void skipped();
	
	/**
	 * Callback on User deauthorization
	 */
	void deauthorized(T response);
	
	/**
	 * Callback on arrival of a response
	 * @param response the response received
     */
	void post(T response);
}
