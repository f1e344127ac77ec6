/*
 * Keeps one live report's mutable state: the report DTO, its video encoder and frame queue,
 * timing, and the cursor used to nest steps into groups. addStep builds a tree from a flat stream
 * of steps: a step titled startStepsGroup opens a group that collects later steps, and
 * stopStepsGroup closes the innermost one. Callers hold getLock around addStep and changes to the
 * report.
 */
package com.torlelin.saga.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReportState
{
	private boolean status = true;
	private LinkedList<JsonStepReportDto> stepsHierarchy = new LinkedList<>();; 
	/**
	 * Top-level step list; the constructor hands this same list to the report as its steps.
	 */
	private List<JsonStepReportDto> mainStepsCollection = new LinkedList<>();
	/**
	 * Where the next step goes: the main list, or the sub-step list of the innermost open group.
	 */
	private List<JsonStepReportDto> currentStepsCollection = mainStepsCollection;
	private JsonReportDto report;
	private VideoEncoder videoEncoder;
	private long startTime = 0L;
	/**
	 * getLock always hands out the write lock, so it acts as one exclusive, reentrant lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Ids start at 0 and follow arrival order across all nesting levels.
	 */
	private int stepId = 0;
	private long lastTouched = System.currentTimeMillis();
	// Encodes this report's frames one at a time, in the order they came.
	private final ExecutorService frameEncoder = Executors.newSingleThreadExecutor();

	public ReportState(JsonReportDto report, VideoEncoder videoEncoder)
	{
		this.report = report;
		this.videoEncoder = videoEncoder;
		report.setSteps(currentStepsCollection);
		startTime = System.currentTimeMillis();
	}

	public void touch() {
		lastTouched = System.currentTimeMillis();
	}

	public long getLastTouched() {
		return lastTouched;
	}

	public Lock getLock()
	{
		return lock.writeLock();
	}

	public long getStartTime() {
		return startTime;
	}

	public VideoEncoder getVideoEncoder() {
		return videoEncoder;
	}

	public ExecutorService getFrameEncoder() {
		return frameEncoder;
	}
	
	public LinkedList<JsonStepReportDto> getStepsHierarchy() {
		return stepsHierarchy;
	}
	
	public List<JsonStepReportDto> getCurrentStepsCollection() {
		return currentStepsCollection;
	}
	
	public JsonReportDto getReport() {
		return report;
	}
	
	public boolean isStatus()
	{
		return status;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public void setStepsHierarchy(LinkedList<JsonStepReportDto> stepsHierarchy)
	{
		this.stepsHierarchy = stepsHierarchy;
	}
	public void setCurrentStepsCollection(List<JsonStepReportDto> currentStepsCollection)
	{
		this.currentStepsCollection = currentStepsCollection;
	}

	public void addStep(JsonStepReportDto currentStepDto)
	{
		currentStepDto.setId(stepId++);
		// Group markers are stored too: a start step in the outer list, a stop step as the last
		// sub-step of its group.
		currentStepsCollection.add(currentStepDto);

        if (isStarStepsGroupStep(currentStepDto))
        {
            currentStepsCollection = currentStepDto.getSubSteps();
            stepsHierarchy.add(currentStepDto);
        } 
        else if (isStopStepsGroupStep(currentStepDto) && !stepsHierarchy.isEmpty())
        {
            JsonStepReportDto jsonStepReportDto = stepsHierarchy.removeLast();
            if(!currentStepsCollection.isEmpty())
            {
                // Because the stop step was just added last, the group spans from its first
                // sub-step's start to the stop step's end; e.g. B at 100 and a stop step ending at
                // 250 give 100 to 250.
                long start = currentStepsCollection.get(0).getTimestamp();
                long end = currentStepsCollection.get(currentStepsCollection.size()-1).getEndTimestamp();
                jsonStepReportDto.setTimestamp(start);
                jsonStepReportDto.setEndTimestamp(end);
            }
            currentStepsCollection = stepsHierarchy.isEmpty() ? mainStepsCollection : stepsHierarchy.getLast().getSubSteps();
        }

		// Only the innermost open group is marked, not its ancestors; after a stop step, that is
		// the enclosing group.
		if ("Failed".equalsIgnoreCase(currentStepDto.getStatus()))
		{
			report.setStatus("Failed");

			if (!stepsHierarchy.isEmpty())
			{
				JsonStepReportDto parent = stepsHierarchy.getLast();
				parent.setStatus("Failed");
			}
		}
	}

	private boolean isStarStepsGroupStep(JsonStepReportDto currentStepDto)
	{
		return "startStepsGroup".equalsIgnoreCase(currentStepDto.getTitle());
	}

	private boolean isStopStepsGroupStep(JsonStepReportDto currentStepDto)
	{
		return "stopStepsGroup".equalsIgnoreCase(currentStepDto.getTitle());
	}
}
