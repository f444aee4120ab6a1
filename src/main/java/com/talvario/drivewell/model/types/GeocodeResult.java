package com.talvario.drivewell.model.types;

import java.text.Normalizer;

/** Immutable class which holds the result of reverse geocoding. */
public class GeocodeResult {

	private final double lat;
	private final double lon;
	private final String locality;
	private final String adminArea;
	private final String countryCode;
	/**
	 * Transient, so a copy or deserialised object recomputes the cache on first use.
	 */
	private transient String localityNormalized;
	private transient String adminAreaNormalized;
	private transient String countryCodeNormalized;

	public GeocodeResult(double lat, double lon, String locality, String adminArea, String countryCode) {
		this.lat = lat;
		this.lon = lon;
		this.locality = locality;
		this.adminArea = adminArea;
		this.countryCode = countryCode;
	}

	/** Normal copy constructor */
	public GeocodeResult(GeocodeResult o) {
		this.lat = o.lat;
		this.lon = o.lon;
		this.locality = o.locality;
		this.adminArea = o.adminArea;
		this.countryCode = o.countryCode;
	}

	public double getLatitude() {
		return lat;
	}
	public double getLongitude() {
		return lon;
	}

	/** Locality is pretty much what you think of as a city name */
	public String getLocality() {
		return locality;
	}

	/** Admin area is like a state or province */
	public String getAdminArea() {
		return adminArea;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	/** Returns the normalized version of locality */
	public String getLocalityNormalized() {
		// A null source stays null and is retried on every call.
		if (localityNormalized == null && locality != null) {
			// NFC turns a decomposed "e" plus accent into one composed character, so equal names
			// compare equal.
			localityNormalized = Normalizer.normalize(locality, Normalizer.Form.NFC);
		}
		return localityNormalized;
	}
	
	/** Returns the normalized version of admin area */
	public String getAdminAreaNormalized() {
		if (adminAreaNormalized == null && adminArea != null) {
			adminAreaNormalized = Normalizer.normalize(adminArea, Normalizer.Form.NFC);
		}
		return adminAreaNormalized;
	}
	
	/** Returns the normalized version of country code */
	public String getCountryCodeNormalized() {
		if (countryCodeNormalized == null && countryCode != null) {
			countryCodeNormalized = Normalizer.normalize(countryCode, Normalizer.Form.NFC);
		}
		return countryCodeNormalized;
	}

	/**
	 * Prints the raw values, not the normalized ones, from country down to locality.
	 */
	public String toString() {
		return "[" + countryCode + "," + adminArea + "," + locality + "]";
	}
}
