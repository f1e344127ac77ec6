/*
 * Supplies tuning for a screen-capture client: wait, polling, retry and timeout durations, image
 * scale, trace switches, whole-screen sending, maximum screen wait, and whether orientation
 * follows UI automation.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.background.DurationInUnit;

public interface IMinicapClientCustomization {
	public static final String TRACE_NATIVE_MINICAP_LOG_FLAG = "true";
	public static final String TRACE_MINICAP_FSM_FLAG = "fsm";

	DurationInUnit getInterruptConditionProbationInterval();

	DurationInUnit getAdbExecutionWaitPeriod();

    DurationInUnit getOrientationPollingPeriod();

    DurationInUnit getIntervalBetweenCreationRetries();

    DurationInUnit getTimeoutOfAnAttemptToTakeFirstScreenshot();

	DurationInUnit getTimeoutOfAllAttemptsToStartMinicap();

	double getImageScale();

	boolean toTraceMinicap();

	boolean toTraceFsmTransitions();

    long getInaccuracyLevelOfNotificationPeriod(long period);

    boolean shouldSendWholeScreens();

	long getScreenMaxWait();

	boolean shouldMinicapListenToUiAutomatorOrientation();
}
