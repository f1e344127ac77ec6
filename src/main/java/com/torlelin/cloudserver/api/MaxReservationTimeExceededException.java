/*
 * Runtime exception for a reservation longer than the allowed maximum. It keeps the requested
 * start, the end and the limit in minutes. Its message is built from the limit, not from the empty
 * text passed to super.
 */
package com.torlelin.cloudserver.api;

import org.joda.time.DateTime;

public class MaxReservationTimeExceededException extends CloudServerRuntimeException {
	private static final long serialVersionUID = 1421327383452404707L;
	
	private DateTime reservationStartDateTime;
	private DateTime reservationEndDateTime;
	private int maxReservationTimeInMinutes;
	
	public MaxReservationTimeExceededException(DateTime reservationStartDateTime, DateTime reservationEndDateTime, int maxReservationTimeInMinutes) {
		super("");
		this.reservationStartDateTime = reservationStartDateTime;
		this.reservationEndDateTime = reservationEndDateTime;
		this.maxReservationTimeInMinutes = maxReservationTimeInMinutes;
	}
	
	@Override
	public String getMessage() {
		return "Reservation period exceeds maximum allowed duration: " + maxReservationTimeInMinutes + " minutes.";
	}

	public DateTime getReservationStartDateTime() {
		return reservationStartDateTime;
	}

	public DateTime getReservationEndDateTime() {
		return reservationEndDateTime;
	}

	public int getMaxReservationTimeInMinutes() {
		return maxReservationTimeInMinutes;
	}
	
	/**
	 * Integer division truncates, so 90 minutes gives 1 hour and 59 minutes gives 0.
	 */
	public int getMaxReservationTimeInHours() {
		return maxReservationTimeInMinutes / 60;
	}

	/**
	 * Start and end stay mutable after construction, while the limit is fixed.
	 */
	public void setReservationStartDateTime(DateTime reservationStartDateTime) {
		this.reservationStartDateTime = reservationStartDateTime;
	}

	public void setReservationEndDateTime(DateTime reservationEndDateTime) {
		this.reservationEndDateTime = reservationEndDateTime;
	}
	
}
