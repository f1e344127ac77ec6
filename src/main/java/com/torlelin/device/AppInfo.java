/*
 * Holds an app's package name and activity name as a mutable pair; both stay null until their
 * setters run.
 */
package com.torlelin.device;

public class AppInfo {
	private String packageName;
	private String activityName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
}
