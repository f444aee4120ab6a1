/*
 * Pairs a timestamped position with the reverse-geocoding result for that point.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.DateTimePosition;

import java.util.Date;

public class DateTimePositionGeocode extends DateTimePosition {
		public GeocodeResult geo;
		/**
		 * The date and float coordinates go to the parent constructor, and geo is stored as given
		 * with no null check.
		 */
		public DateTimePositionGeocode(Date d, float lati, float longi, GeocodeResult geo) {
			super(d, lati, longi);
			this.geo = geo;
		}
	}
