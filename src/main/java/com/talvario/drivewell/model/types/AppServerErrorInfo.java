package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The type of details that are provided with an error response from the
 * app server
 */
public class AppServerErrorInfo {
	/**
	 * May be null when the server sends no conflict details.
	 */
	public List<String> conflictFields;

	@Override
	public String toString() {
		return "AppServerErrorInfo{" +
				"conflictFields=" + conflictFields +
				'}';
	}
}
