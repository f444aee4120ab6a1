/*
 * Two customer states: a trial user or a policy holder.
 */
package com.talvario.drivewell.model.types;

public enum CustomerStatus {
		Trial, PolicyHolder
	}
