/*
 * Holds a latitude, a longitude and an optional altitude that are range-checked when the object is
 * built and are read-only afterwards, together with string constants for intent keys and action
 * names. The string constructors trim and parse each value through validateParse and then chain to
 * the double constructors, which check each range through validateValue. Either step throws
 * IllegalArgumentException with a message that names the field. Altitude stays 0 when it is not
 * given.
 */
package com.torlelin.device;

import java.io.Serializable;

public class MockLocation implements Serializable {

	static final long serialVersionUID = 0x16;
	
	public static final String INTENT_KEY_MLOC_ACTION = "Action";
	public static final String ACTION_CLEAR_MOCK = "ClearMockLocation";
	public static final String ACTION_MOCK_LOCATION = "SetMockLocation";
	public static final String INTENT_KEY_LATITUDE = "IntentMockLatitude";
	public static final String INTENT_KEY_LONGITUDE = "IntentMockLongitude";
	public static final String INTENT_KEY_ALTITUDE = "IntentMockAltitude";
	public static final String INTENT_KEY_ACCURACY = "IntentMockAccuracy";
	public static final String INTENT_KEY_BEARING = "IntentMockBearing";
	public static final String INTENT_KEY_SPEED = "IntentMockSpeed";
	public static final String LATITUDE_STR = "Latitude";
	public static final String LONGITUDE_STR = "Longitude";
	public static final String ALTITUDE_STR = "Altitude";
	
	private double latitude;
	private double longitude;
	private double altitude;
	
	/**
	 * Zero lies inside both ranges, so these checks always pass, and altitude keeps its default of
	 * 0.
	 */
	public MockLocation() {
		latitude = validateValue(0, LATITUDE_STR, -90, 90);
		longitude = validateValue(0, LONGITUDE_STR, -180, 180);
	}
	
	/**
	 * " 12.5 " parses to 12.5; null or blank input gives "... cannot be empty", and "abc" gives
	 * "... should be a decimal number".
	 */
	private static double validateParse(String val, String name) {
		if(val == null || val.trim().isEmpty()) {
			throw new IllegalArgumentException(name + " is invalid. It cannot be empty");
		}
		try {
			return Double.parseDouble(val.trim());
		} catch (Exception e) {
			throw new IllegalArgumentException(name + " is invalid. It should be a decimal number");
		}
	}
	
	/**
	 * Both bounds are inclusive: a latitude of 90 passes, while 90.5 fails with "Latitude is
	 * invalid. It should be in the range from -90 to 90". The int bounds are what the %d format
	 * expects.
	 */
	private static double validateValue(double val, String name, int min, int max) {
		if(val > max || val < min) {
			String errMsg = String.format("%s is invalid. It should be in the range from %d to %d", name, min, max);
			throw new IllegalArgumentException(errMsg);
		}
		return val;
	}

	public MockLocation(String lat, String lon) {
		// Parsing runs in the this(...) arguments from left to right, so a bad latitude string is
		// reported before the longitude is read.
		this(validateParse(lat, LATITUDE_STR), validateParse(lon, LONGITUDE_STR));
	}
	
	public MockLocation(String lat, String lon, String alt) {
		this(validateParse(lat, LATITUDE_STR), validateParse(lon, LONGITUDE_STR), 
				validateParse(alt, ALTITUDE_STR));
	}

	public MockLocation(double lat, double lon) {
		this.latitude = validateValue(lat, LATITUDE_STR, -90, 90);
		this.longitude = validateValue(lon, LONGITUDE_STR, -180, 180);
	}
	
	public MockLocation(double lat, double lon, double alt) {
		this.latitude = validateValue(lat, LATITUDE_STR, -90, 90);
		this.longitude = validateValue(lon, LONGITUDE_STR, -180, 180);
		// Altitude is checked in the same inclusive way against -430 and 8848.
		this.altitude = validateValue(alt, ALTITUDE_STR, -430, 8848);
	}
	
	public double latitude() {
		return this.latitude;
	}
	
	public double longitude() {
		return this.longitude;
	}
	
	public double altitude() {
		return this.altitude;
	}

}
