/*
 * Two gender values, male and female, written in lower case.
 */
package com.talvario.drivewell.model.types;

public enum Gender {
		male, female
	}
