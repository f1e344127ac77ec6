/*
 * Sets a project folder and an xml reporter, records steps inside a group and a transaction, and
 * reads report.json and transactions.csv from the folder that setReporter returns. @After clears
 * ProjectContext, a shared singleton, so no project stays set for later tests.
 */
package com.torlelin.image.agent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.ProjectContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * Project and reporting: setProjectBaseDirectory, setReporter, report steps, step groups, transactions and
 * generateReport.
 */
public class ReportingTests extends StandInDevice {

	@After
	public void noProject() {
		ProjectContext.getInstance().setProjectDirectory(null);
	}

	@Test
	public void reportsStepsAndTransactionsOfAProject() throws Throwable {
		File project = tmp.newFolder("project");
		FileUtils.write(new File(project, "project.properties"), "default.down.time=300\n", StandardCharsets.UTF_8);
		assertEquals(true, run("setProjectBaseDirectory " + project).get("status"));
		assertEquals(project, ProjectContext.getInstance().getProjectDirectory());

		// setReporter answers with the report folder in its text field, and generateReport must
		// later return the same path.
		File folder = new File(run("setReporter xml " + tmp.getRoot() + "/reports t1").get("text").toString());
		assertEquals("g1", run("startStepsGroup g1").get("caption"));
		run("report \"step one\" true");
		run("stopStepsGroup");
		run("startTransaction tx");
		run("report \"step two\" false");
		run("endTransaction tx");
		assertEquals(folder.getPath(), run("generateReport false").get("text"));

		Map<?, ?> report = new Gson().fromJson(FileUtils.readFileToString(new File(folder, "report.json"), StandardCharsets.UTF_8), Map.class);
		// The report's overall status is false because one step was reported as failed.
		assertEquals(false, report.get("status"));
		List<?> steps = (List<?>) report.get("steps");
		// The two reported steps sit at indexes 1 and 2 of the steps list, in the order they were
		// reported.
		assertEquals("step one", ((Map<?, ?>) steps.get(1)).get("description"));
		assertEquals(true, ((Map<?, ?>) steps.get(1)).get("status"));
		assertEquals("step two", ((Map<?, ?>) steps.get(2)).get("description"));
		assertEquals(false, ((Map<?, ?>) steps.get(2)).get("status"));
		// transactions.csv has one line per transaction, starting with its name.
		assertTrue(FileUtils.readFileToString(new File(folder, "transactions.csv"), StandardCharsets.UTF_8).startsWith("tx,"));
	}

	@Test
	public void reportingNeedsAProjectFolderAReporterAndNamedTransactions() throws Throwable {
		// A folder that does not exist is answered with status false and a message, not with an
		// exception.
		Map<?, ?> response = run("setProjectBaseDirectory " + new File(tmp.getRoot(), "none"));
		assertEquals(false, response.get("status"));
		assertTrue(response.get("errorMessage").toString().contains("No project folder"));
		assertTrue(run("generateReport false").get("text").toString().startsWith("No Reporter was set"));
		// A blank transaction name is the one case here that throws InternalException instead of
		// returning a response map.
		InternalException e = assertThrows(InternalException.class, () -> run("startTransaction \" \""));
		assertEquals(InternalException.USER_INPUT_ERROR, e.getCauseId());
	}
}
