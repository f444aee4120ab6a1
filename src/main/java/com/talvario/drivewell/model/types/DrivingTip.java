/*
 * Holds one driving tip as text plus a type code kept as a string. getTipType turns that code into
 * a DrivingTipType by comparing it with each constant's decimal position. So the string is what is
 * stored, and the enum is worked out on each request.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.service.CLog;

public class DrivingTip {
	public String tipText;
	public String tipType;

	/**
	 * Each constant carries an explicit position, and these numbers, not ordinal(), define the
	 * string codes that getDrivingTipType matches.
	 */
	public static enum DrivingTipType {
		NONE(0),
		PHONE_USE(1),
		BRAKING(2),
		CORNERING(3),
		ACCEL(4),
		SPEEDING(5),
		NIGHT(6),
		DISTANCE(7),
		TIME_OF_DAY(8),
		SMOOTHNESS(9),
		ROADS(10);

		int pos;

		DrivingTipType(int pos) {
			this.pos = pos;
		}

		public final int getPos() {
			return pos;
		}

		/**
		 * Returns the decimal text of the position; for example, ROADS gives "10".
		 */
		public final String getString() {
			return String.valueOf(getPos());
		}
	}

	public DrivingTip(String tipText, String tipType) {
		this.tipText = tipText;
		this.tipType = tipType;
	}
	
	public DrivingTip() {
	}

	@Override
	public String toString() {
		return "DrivingTip{" +
				"tipText='" + tipText + '\'' +
				", tipType='" + tipType + '\'' +
				'}';
	}

	private static final String TAG = "DrivingTip";
	
	/**
	 * Tests tipType against each constant in turn, so "3" yields CORNERING. Anything with no
	 * match, including null, "03" or " 3", logs an error and returns null. A new constant needs
	 * its own branch here, or its code falls into that case.
	 */
	static DrivingTipType getDrivingTipType(String tipType) {
		DrivingTipType type = null;
		if (DrivingTipType.NONE.getString().equals(tipType)) {
			type = DrivingTipType.NONE;
		} else if (DrivingTipType.PHONE_USE.getString().equals(tipType)) {
			type = DrivingTipType.PHONE_USE;
		} else if (DrivingTipType.BRAKING.getString().equals(tipType)) {
			type = DrivingTipType.BRAKING;
		} else if (DrivingTipType.CORNERING.getString().equals(tipType)) {
			type = DrivingTipType.CORNERING;
		} else if (DrivingTipType.ACCEL.getString().equals(tipType)) {
			type = DrivingTipType.ACCEL;
		} else if (DrivingTipType.SPEEDING.getString().equals(tipType)) {
			type = DrivingTipType.SPEEDING;
		} else if (DrivingTipType.NIGHT.getString().equals(tipType)) {
			type = DrivingTipType.NIGHT;
		} else if (DrivingTipType.DISTANCE.getString().equals(tipType)) {
			type = DrivingTipType.DISTANCE;
		} else if (DrivingTipType.TIME_OF_DAY.getString().equals(tipType)) {
			type = DrivingTipType.TIME_OF_DAY;
		} else if (DrivingTipType.SMOOTHNESS.getString().equals(tipType)) {
			type = DrivingTipType.SMOOTHNESS;
		} else if (DrivingTipType.ROADS.getString().equals(tipType)) {
			type = DrivingTipType.ROADS;
		} else
			CLog.e(TAG, "Unknown tipType=" + tipType);
		return type;
	}

	/**
	 * Decodes on every call, and callers must handle the null that comes back for unknown codes.
	 */
	public DrivingTipType getTipType() {
		return getDrivingTipType(tipType);
	}


}
