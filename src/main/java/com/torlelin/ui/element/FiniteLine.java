/*
 * Holds a line segment as two non-null java.awt.Point ends. A fluent Builder collects the
 * coordinates as plain ints and creates new Points on build.
 */
package com.torlelin.ui.element;

import java.awt.Point;

/**
 * Representation of a line with a defined start and end point.
 */
public class FiniteLine {
	private final Point start;
	private final Point end;

	public FiniteLine(Point start, Point end) {
		// Either end being null throws IllegalArgumentException, so the getters never return null.
		if (null != start && null != end) {
			this.start = start;
			this.end = end;
		} else {
			throw new IllegalArgumentException("Start and end point not allowed to be null.");
		}
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "Line from " + start + " to " + end;
	}

	public static class Builder {
		/**
		 * Unset coordinates stay 0: builder().setEndX(5).build() gives a line from (0,0) to (5,0).
		 */
		private int startX;
		private int startY;
		private int endX;
		private int endY;

		public Builder() {
		}

		/**
		 * Copies x and y, so later changes to the passed Point do not affect the built line; a
		 * null point throws NullPointerException.
		 */
		public Builder setStart(Point start) {
			this.startX = start.x;
			this.startY = start.y;
			return this;
		}

		public Builder setStartX(int x) {
			this.startX = x;
			return this;
		}

		public Builder setStartY(int y) {
			this.startY = y;
			return this;
		}

		public Builder setEnd(Point end) {
			this.endX = end.x;
			this.endY = end.y;
			return this;
		}

		public Builder setEndX(int x) {
			this.endX = x;
			return this;
		}

		public Builder setEndY(int y) {
			this.endY = y;
			return this;
		}

		public FiniteLine build() {
			Point start = new Point(startX, startY);
			Point end = new Point(endX, endY);
			return new FiniteLine(start, end);
		}
	}

	public static Builder builder() {
		return new Builder();
	}


}
