/*
 * Holds a package-visible list of steps and nothing else.
 */
package com.torlelin.saga.impl;

import java.util.LinkedList;

public class SingleReportData
{
	LinkedList<JsonStepReportDto> steps;
}
