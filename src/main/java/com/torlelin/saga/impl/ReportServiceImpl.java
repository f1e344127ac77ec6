/*
 * Serves report requests keyed by random UUID strings. startReport creates a report with a
 * temp-file video encoder; later calls add steps, info and PNG frames; generateReport writes an
 * HTML report folder with the video and a metadata script. Each ReportState sits in a concurrent
 * map and is guarded by its own lock, and frames are decoded and encoded on the report's
 * single-thread executor. Every id lookup refreshes the report's idle time, and a scheduled check
 * drops reports idle for over fifteen minutes and exits the JVM when none remain.
 */
package com.torlelin.saga.impl;

import com.torlelin.saga.client.ReportService;
import com.torlelin.saga.client.Utils;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class ReportServiceImpl implements ReportService {

	DateFormat df = Utils.createDateFormat();

	// Concurrent: the idle check removes reports while iterating, beside the RPC threads.
	private Map<String, ReportState> reportsState = new ConcurrentHashMap<>();
	/**
	 * Fixed name of the moved video inside assets/data, also written into the report as its video
	 * file name.
	 */
	private static String videoFileName = "video.mp4";
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

	public ReportServiceImpl() {
		// Checks every five minutes for timed-out reports, and closes the service when none is left.
		executor.scheduleAtFixedRate(this::checkTimedOutReports, 5, 5, TimeUnit.MINUTES);
	}

	@Override
	public String startReport(String testName) {
		// Duration starts at zero; generateReport replaces it with the time since the state was
		// created.
		JsonReportDto report = new JsonReportDto(testName, 0);
		File tempDirectory = FileUtils.getTempDirectory();
		// The millisecond timestamp names the temp video; deleteOnExit removes it if it was never
		// moved into a report.
		File file = new File(tempDirectory, "saga_report_" + System.currentTimeMillis() + ".tmp");
		file.deleteOnExit();
		VideoEncoder videoEncoder = new VideoEncoder(file.getAbsolutePath());
		ReportState state = new ReportState(report, videoEncoder);
		String key = UUID.randomUUID().toString();

		reportsState.put(key, state);
		return key;
	}

	private void checkTimedOutReports() {
		reportsState.forEach((id, r) -> {
			// The cutoff is recomputed for each entry: 15 * 60 * 1000 = 900000 ms, so a report
			// last touched more than fifteen minutes ago is cleared.
			long lastAcceptedTimestamp = System.currentTimeMillis() - (15 * 60 * 1000);

			if (r.getLastTouched() < lastAcceptedTimestamp) {
				log("found timed-out report with id " + id + ", last used on " + new Date(r.getLastTouched()) + " will remove it.");
				clearResources(id);
			}
		});

		// Also true when no report was ever started, so the first check, five minutes after
		// construction, ends the process if no report exists by then.
		if (reportsState.isEmpty()) {
			log("no current report, will close the service");
			close();
		}
	}

	@Override
	public void addReportStepInfo(String reportId, JsonStepReportDto currentStepDto) {
		// Steps are added under the report lock, so nesting and ids follow the order in which
		// calls took the lock.
		ReportState reportState = retrieveReport(reportId);
		reportState.getLock().lock();
		try {
			reportState.addStep(currentStepDto);
		} finally {

			reportState.getLock().unlock();
		}
	}


	private void log(String x) {
		System.out.println(df.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + x);
	}

	private void log(String x, Throwable t) {
		System.out.println(df.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + x);
		t.printStackTrace(new PrintWriter(System.out));
	}


	/**
	 * A found report is touched, which resets its fifteen-minute idle clock; an unknown id is
	 * logged and rejected with IllegalArgumentException.
	 */
	private ReportState retrieveReport(String reportId) {
		ReportState reportState = reportsState.get(reportId);
		if (reportState == null) {
			log("can not find report " + reportId);
			throw new IllegalArgumentException("Could not find report by id " + reportId);
		}
		reportState.touch();
		return reportState;
	}

	/**
	 * Removal does not touch the report and uses the same unknown-id handling, so generating or
	 * clearing a report a second time fails.
	 */
	private ReportState removeReport(String reportId) {
		ReportState reportState = reportsState.remove(reportId);
		if (reportState == null) {
			log("can not find report " + reportId);
			throw new IllegalArgumentException("Could not find report by id " + reportId);
		}
		return reportState;
	}

	@Override
	public void addReportExtraInfo(String reportId, Map<String, String> info) {
		ReportState reportState = retrieveReport(reportId);
		reportState.getLock().lock();
		try {
			JsonReportDto jsonReportDto = reportState.getReport();
			jsonReportDto.getExtraInfo().putAll(info);
		} finally {
			reportState.getLock().unlock();
		}
	}

	@Override
	public void addReportDeviceInfo(String reportId, Map<String, String> info) {
		log("adding device to " + reportId);
		ReportState reportState = retrieveReport(reportId);
		reportState.getLock().lock();
		try {
			JsonReportDto jsonReportDto = reportState.getReport();
			jsonReportDto.getDeviceInfo().putAll(info);
		} finally {
			reportState.getLock().unlock();
		}
	}

	@Override
	public void addImage(String reportId, byte[] pngData, Long timestamp) {

		// The id lookup runs on the caller thread, so bad ids fail at once. Encoding runs on the
		// report's own thread, in the order the frames came.
		ReportState reportState = retrieveReport(reportId);

		reportState.getFrameEncoder().execute(() -> {
			reportState.getLock().lock();
			// A generated or cleared report has left the map: its queued images are dropped.
			if (reportsState.get(reportId) != reportState) {
				reportState.getLock().unlock();
				return;
			}
			// The first frame handled, even one that then fails to decode, fixes the report's
			// video start time.
			if (reportState.getReport().getVideoStartTimestamp() == 0L)
				reportState.getReport().setVideoStartTimestamp(timestamp);
			try {
				VideoEncoder videoEncoder = reportState.getVideoEncoder();
				if (videoEncoder == null)
					throw new IllegalArgumentException("Could not find report with id " + reportId);

				BufferedImage read = null;
				try {
					read = ImageIO.read(new ByteArrayInputStream(pngData));
				} catch (IOException e) {
					log("could not read image", e);
					return;
				}

				// The encoder spaces frames by this timestamp, so the client's timestamps set the
				// video's timing.
				videoEncoder.addFrame(read, timestamp);
			} finally {
				reportState.getLock().unlock();
			}
		});
	}

	private void generateJsonFile(JsonReportDto report, File targetFolder) {
		File target = new File(targetFolder, "metadata.js");
		Gson gson = new Gson();
		try (FileWriter out = new FileWriter(target)) {
			String s = gson.toJson(report, report.getClass());
			// The JSON is written as a JavaScript assignment to window.metadata_str, so the file
			// is loaded as a script rather than parsed as JSON; a write failure is only logged.
			s = "window.metadata_str=" + s;
			s = s + ";";
			out.write(s);
		} catch (IOException e) {
			log("could not create report json file " + target, e);
		}

	}

	private void copyVideo(JsonReportDto report, File targetFolder, File source) {
		File target = new File(targetFolder, videoFileName);
		// Sets the report's relative video name, which must happen before generateJsonFile for the
		// name to reach metadata.js; moveFile fails if the target already exists.
		report.setVideoFilename(videoFileName);
		try {
			FileUtils.moveFile(source, target);
		} catch (IOException e) {
			log("could not move " + source + " to " + target, e);
		}
	}

	@Override
	public void generateReport(String reportId, String targetFolder) {
		log("generateReport " + reportId);
		// The frames already accepted are encoded before the video is closed.
		ExecutorService frameEncoder = retrieveReport(reportId).getFrameEncoder();
		// shutdown lets queued frames finish but takes no new ones; the wait lasts up to one
		// minute, and an interrupt keeps the thread's flag set and carries on.
		frameEncoder.shutdown();
		try {
			frameEncoder.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Removed only after the queue drains, so queued frames still pass addImage's map check;
		// any still waiting after the timeout are dropped by that check.
		ReportState reportState = removeReport(reportId);
		reportState.getLock().lock();
		try {
			// Wall time from state creation, e.g. created at 1000 and generated at 61000 gives
			// 60000 ms.
			long duration = System.currentTimeMillis() - reportState.getStartTime();
			JsonReportDto report = reportState.getReport();
			report.setDuration(duration);

			File folder = new File(targetFolder);

			// targetFolder/video-report holds the extracted page; its assets/data holds the video
			// and metadata.js.
			File videoReportFolder = new File(folder, "video-report");
			createHtmlFilesAt(videoReportFolder);
			File dataFolder = new File(videoReportFolder.getPath() + "/assets/data");
			// Closing finishes the MP4 before it is moved; the source path is the encoder's temp
			// file name.
			reportState.getVideoEncoder().close();
			copyVideo(reportState.getReport(), dataFolder, new File(reportState.getVideoEncoder().getFilename()));
			generateJsonFile(reportState.getReport(), dataFolder);
		} finally {
			reportState.getLock().unlock();
		}
	}

	private void createHtmlFilesAt(File videoReportFolder) {
		try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("html-report-resources.zip")) {
			ZipInputStream zis = new ZipInputStream(resourceAsStream);
			extractZip(zis, videoReportFolder);
			zis.close();
		} catch (IOException e) {
			log("could not extract html resources", e);
			throw new IllegalStateException("could not extract html resources", e);
		}
	}

	/**
	 * Entry names are joined onto the target folder as given; each file's parents are created
	 * because a zip need not list directory entries before their files.
	 */
	private void extractZip(ZipInputStream zipIn, File videoReportFolder) throws IOException {
		ZipEntry entry = zipIn.getNextEntry();
		// iterates over entries in the zip file
		while (entry != null) {
			String filePath = videoReportFolder + File.separator + entry.getName();
			if (!entry.isDirectory()) {
				// if the entry is a file, extracts it
				File parentFile = new File(filePath).getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				extractFile(zipIn, filePath);
			} else {
				// if the entry is a directory, make the directory
				File dir = new File(filePath);
				dir.mkdir();
			}
			zipIn.closeEntry();
			entry = zipIn.getNextEntry();
		}
	}

	private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			byte[] bytesIn = new byte[1024 * 1024];
			int read = 0;
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}

	/**
	 * Used by the idle check: removes the report, closes its encoder and deletes its temp video,
	 * logging instead of throwing on close or delete failures so the check goes on to other
	 * reports.
	 */
	private void clearResources(String reportId) {
		ReportState reportState = removeReport(reportId);
		reportState.getLock().lock();

		try {
			try {
				reportState.getVideoEncoder().close();
			} catch (Exception e) {
				log("could not close video encoder ", e);
			}
			String filename = reportState.getVideoEncoder().getFilename();

			FileUtils.deleteQuietly(new File(filename));
		} catch (Exception e) {
			log("could not clear resources for report " + reportId, e);
		} finally {
			reportState.getLock().unlock();
		}
	}

	@Override
	public void close() {
		log("Server closing");
		// System.exit runs on a separate thread, so close returns to its caller at once.
		new Thread(() -> {
			System.exit(0);
			log("server exiting");
		}).start();
	}

}
