/*
 * Watches system settings and reports power-save changes as fraud tuples. ServiceThread registers
 * it on all of Settings.System with its own handler, so onChange runs on that thread. When the
 * changed setting is user_powersaver_enable or psm_switch, it reads that setting and pushes
 * POWER_SAVE_MODE_ON or POWER_SAVE_MODE_OFF to the owner's trip manager.
 */
package com.talvario.drivewell.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.talvario.drivewell.service.FraudTuple.FraudEvent;

final class PowerSaveObserver extends ContentObserver {
	final ServiceThread owner;

	PowerSaveObserver(ServiceThread serviceThread, Handler handler) {
		super(handler);
		this.owner = serviceThread;
	}

	@Override
	public final void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);

		final String lastPathSegment = uri.getPath();
		// Keeps the text after the last slash, e.g. /system/psm_switch gives psm_switch, which is
		// also the key read back below.
		final String uriPath = lastPathSegment.substring(
				lastPathSegment.lastIndexOf("/") + 1, lastPathSegment.length());

		if (uriPath.equals("user_powersaver_enable")
				|| uriPath.equals("psm_switch")) {
			final String value = Settings.System.getString(
					this.owner.context.getContentResolver(), uriPath);
			// Only "1" counts as on; any other value, such as "0", is reported as off.
			if (value.equals("1")) {
				// power save mode on
				this.owner.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.POWER_SAVE_MODE_ON, this.owner.service.clock));
			} else {
				this.owner.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.POWER_SAVE_MODE_OFF, this.owner.service.clock));
			}
		}
	}
}
