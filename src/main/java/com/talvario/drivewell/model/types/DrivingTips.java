/*
 * Reply that wraps the list of driving tips.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class DrivingTips extends AppServerResponse {
	public List<DrivingTip> tips;
	public DrivingTips(List<DrivingTip> tips) {
		this.tips=tips;
	}

	public DrivingTips() {
	}

	@Override
	public String toString() {
		return "DrivingTips{" +
				"tips=" + tips +
				"} " + super.toString();
	}
	
	/**
	 * Needs tips to be set first, since the no-argument constructor leaves it null and this call
	 * would then throw.
	 */
	public int size() {
		return tips.size();
	}
}
