/*
 * Starts the whole service in-process on a free port and drives it only through the /createJob and
 * /getJobStatus endpoints, polling the returned status strings until a job leaves the in-process
 * state. Jobs read their template, plugin and fixed-text data from the test resources and write
 * into one temporary directory shared by all tests, so each test picks its own output file names.
 * The only step that bypasses HTTP is the cleanup test, which reaches into the worker pool to
 * change a job's expiry and run cleanup directly. Before any test posts a job, the setup waits
 * until the cleanup timer has created the worker pool.
 */
package com.taltaza.birtscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltaza.birtscheduler.threading.BirtWorker;
import com.taltaza.birtscheduler.threading.ThreadRepo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the service as its own start does and drives its jobs over HTTP.
 */
class SchedulerJobsTest {

	/**
	 * Made absolute because the path is written straight into the job JSON that the service reads.
	 */
	private static final String RESOURCES = Paths.get("src/test/resources").toAbsolutePath().toString();

	private static final HttpClient client = HttpClient.newHttpClient();

	private static int port;

	@TempDir
	static Path out;

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 lets the operating system choose a free port; the socket is closed again before
		// the service binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Application.main(new String[] { "--server.port=" + port });
		// the cleanup timer's first run creates the worker pool
		for (int i = 0; i < 100 && ThreadRepo.threadpool == null; i++) {
			// At most 100 polls of 100 ms, so the wait lasts about 10 s; if the pool never
			// appears, the loop simply ends without failing.
			Thread.sleep(100);
		}
	}

	private static String post(String endpoint, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + endpoint))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The extra text is appended raw after the last field, so it must begin with a comma, as in
	 * ",\"startPageNumber\":\"2\""; an empty string adds no fields.
	 */
	private static String createJob(String pluginPath, String outputFile, String format, String extra) throws Exception {
		return post("/createJob", "{\"templateFilePath\":\"" + RESOURCES + "/report.rptdesign\",\"pluginDatasourcePath\":\""
				+ pluginPath + "\",\"fixTextDatasourcePath\":\"" + RESOURCES + "/fixtext.csv\",\"position\":\"P-4711\","
				+ "\"outputFileName\":\"" + out.resolve(outputFile) + "\",\"outPutFormat\":\"" + format + "\"" + extra + "}");
	}

	private static String status(String guid) throws Exception {
		return post("/getJobStatus", "{\"guid\":\"" + guid + "\"}");
	}

	private static String finalStatus(String guid) throws Exception {
		String status = status(guid);
		// At most 600 polls of 100 ms, so about 60 s; a job still running at the end returns
		// JOB_INPROCESS, which then fails the caller's assertion.
		for (int i = 0; i < 600 && status.equals(BirtSchedulerConstants.JOB_INPROCESS); i++) {
			Thread.sleep(100);
			status = status(guid);
		}
		return status;
	}

	@Test
	void rendersEveryFormat() throws Exception {
		String[][] jobs = { { "HTML", "report.html" }, { "PDF", "report.pdf" }, { "XLS", "report.xls" },
				{ "DOCX", "report.docx" }, { "DOC", "report.doc" } };
		// Each job is awaited before the next is posted, so the formats render one after another.
		for (String[] job : jobs) {
			String guid = createJob(RESOURCES + "/plugin.csv", job[1], job[0], "");
			assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(guid), job[0]);
			assertTrue(Files.exists(out.resolve(job[1])), job[1]);
		}
		// Shows that the position sent in the request reaches the rendered report.
		assertTrue(Files.readString(out.resolve("report.html")).contains("Position P-4711"));
	}

	@Test
	void rendersFromReportDocumentWhenStartPageIsSet() throws Exception {
		String guid = createJob(RESOURCES + "/plugin.csv", "separate.pdf", "PDF", ",\"startPageNumber\":\"2\"");
		assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(guid));
		assertTrue(Files.exists(out.resolve("separate.pdf")));
	}

	@Test
	void interruptsJobsThatCannotRun() throws Exception {
		String missingInput = createJob(RESOURCES + "/no-such.csv", "missing.pdf", "PDF", "");
		String badFormat = createJob(RESOURCES + "/plugin.csv", "report.txt", "TXT", "");
		// an interrupted job leaves a file that it did not write
		Path earlier = Files.writeString(out.resolve("earlier.pdf"), "earlier report");
		// These two jobs target a file that already exists; the last assertion checks that its
		// content survives them.
		String overMissingInput = createJob(RESOURCES + "/no-such.csv", "earlier.pdf", "PDF", "");
		String overBadFormat = createJob(RESOURCES + "/plugin.csv", "earlier.pdf", "TXT", "");
		assertEquals(BirtSchedulerConstants.JOB_INTERRUPTED, finalStatus(missingInput));
		assertEquals(BirtSchedulerConstants.JOB_INTERRUPTED, finalStatus(badFormat));
		assertFalse(Files.exists(out.resolve("missing.pdf")));
		assertFalse(Files.exists(out.resolve("report.txt")));
		assertEquals(BirtSchedulerConstants.JOB_INTERRUPTED, finalStatus(overMissingInput));
		assertEquals(BirtSchedulerConstants.JOB_INTERRUPTED, finalStatus(overBadFormat));
		assertEquals("earlier report", Files.readString(earlier));
	}

	@Test
	void waitsForTheImageBeforeRendering() throws Exception {
		// a first job starts the engine, so that the wait is all that can keep the next one in process
		assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(createJob(RESOURCES + "/plugin.csv", "warm.html", "HTML", "")));
		// without its image a job renders once the attempts run out
		String noImage = createJob(RESOURCES + "/plugin.csv", "noimage.html", "HTML", ",\"imagePath\":\"" + out.resolve("never.png") + "\"");
		Path image = out.resolve("image.png");
		String guid = createJob(RESOURCES + "/plugin.csv", "image.html", "HTML", ",\"imagePath\":\"" + image + "\"");
		// After 2 s the image job must still be waiting; creating the file then lets it finish.
		Thread.sleep(2000);
		assertEquals(BirtSchedulerConstants.JOB_INPROCESS, status(guid));
		Files.createFile(image);
		assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(guid));
		// Checked last, so its attempts have had the whole earlier wait, plus finalStatus's own 60
		// s, to run out.
		assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(noImage));
	}

	@Test
	void answersNotFoundForUnknownJob() throws Exception {
		assertEquals(BirtSchedulerConstants.JOB_NOT_FOUND, status("no-such-job"));
	}

	@Test
	void cleanupDropsExpiredJobs() throws Exception {
		String guid = createJob(RESOURCES + "/plugin.csv", "expired.html", "HTML", "");
		assertEquals(BirtSchedulerConstants.JOB_SUCCESS, finalStatus(guid));
		BirtWorker worker = ThreadRepo.getInstance().getThreadById(guid);
		// The field is private, so reflection sets it to 0, which cleanup must treat as already
		// expired for the job to be dropped.
		Field expires = BirtWorker.class.getDeclaredField("expires");
		expires.setAccessible(true);
		expires.setLong(worker, 0L);
		// Called directly rather than waiting for the timer, so the result is known before the
		// status request.
		ThreadRepo.getInstance().cleanupThreadpool();
		assertEquals(BirtSchedulerConstants.JOB_NOT_FOUND, status(guid));
	}
}
