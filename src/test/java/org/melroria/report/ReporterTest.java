/*
 * Runs the reporter as a child process against one XNAT server started once for the class. The
 * server holds nine records dated relative to today. Every test shares the static temp folder, so
 * the settings, report files and .xnatPass written there stay for later tests. Each test picks its
 * options and then checks which record labels appear as links in the written HTML. It also checks
 * the order of the sections and the exit status and output.
 */
package org.melroria.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.melroria.report.ReporterProcess.PASSWORD;
import static org.melroria.report.ReporterProcess.USER;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melroria.report.ReporterProcess.Run;

class ReporterTest {
	@TempDir
	static Path dir;
	/**
	 * Base URL of the running server. The expected links in the report rows start with it.
	 */
	static String site;

	@BeforeAll
	static void startXnat() throws Exception {
		// Records with day(0) fall on today. S2 and E2 were inserted thirty days ago and modified
		// today, S4 and E5 ten days ago, and S3 and E4 belong to project P2. E3 is a CT session,
		// so the type filter can exclude it.
		site = ReporterProcess.startXnat(dir,
				"subject|S1|new-subject|P1|" + day(0) + "||Ada|Lovelace|ada@example.org",
				"subject|S2|changed-subject|P1|" + day(30) + "|" + day(0) + "|Alan|Turing|alan@example.org",
				"subject|S3|other-subject|P2|" + day(0) + "||Grace|Hopper|grace@example.org",
				"subject|S4|old-subject|P1|" + day(10) + "||Ada|Lovelace|ada@example.org",
				"experiment|E1|new-mr|P1|" + day(0) + "||Ada|Lovelace|ada@example.org|xnat:mrSessionData",
				"experiment|E2|changed-pet|P1|" + day(30) + "|" + day(0) + "|Alan|Turing|alan@example.org|xnat:petSessionData",
				"experiment|E3|new-ct|P1|" + day(0) + "||Alan|Turing|alan@example.org|xnat:ctSessionData",
				"experiment|E4|other-mr|P2|" + day(0) + "||Grace|Hopper|grace@example.org|xnat:mrSessionData",
				"experiment|E5|old-mr|P1|" + day(10) + "||Ada|Lovelace|ada@example.org|xnat:mrSessionData").getProperty("SITE_URL");
	}

	@AfterAll
	static void stopXnat() {
		ReporterProcess.stopXnat();
	}

	@Test
	void reportsTodaysRecordsOfTheProjectToFile() throws Exception {
		// With no -d or -i option, only today's records are expected in the report.
		String html = report("-u", USER, "-p", PASSWORD, "-j", "P1", "-f", "today.html");

		assertTrue(html.startsWith("<html><body><h1>P1 Status Report</h1><h2>Subjects</h2><h3>New Subjects</h3>"), html);
		// New rows end with a mailto cell for the creator. Modified rows have no such cell, and
		// experiment rows add an xsiType column.
		String newSubject = "<tr><td>P1</td><td>" + day(0) + "</td><td><a href='" + site + "/data/subjects/S1?format=html'>new-subject</a></td>"
				+ "<td><a href='mailto:ada@example.org'>Ada Lovelace</a></td></tr>";
		String modifiedSubject = "<tr><td>P1</td><td>" + day(0) + "</td><td><a href='" + site + "/data/subjects/S2?format=html'>changed-subject</a></td></tr>";
		String newExperiment = "<tr><td>P1</td><td>" + day(0) + "</td><td>xnat:mrSessionData</td><td><a href='" + site + "/data/experiments/E1?format=html'>new-mr</a></td>"
				+ "<td><a href='mailto:ada@example.org'>Ada Lovelace</a></td></tr>";
		String modifiedExperiment = "<tr><td>P1</td><td>" + day(0) + "</td><td>xnat:petSessionData</td><td><a href='" + site + "/data/experiments/E2?format=html'>changed-pet</a></td></tr>";
		int experiments = html.indexOf("<h2>Experiments</h2>");
		// indexOf > 0 requires the row to be present and not at the start. Comparing positions
		// with the headings checks that each row sits in its own section.
		assertTrue(html.indexOf(newSubject) > 0 && html.indexOf(modifiedSubject) > html.indexOf("<h3>Modified Subjects</h3>"), html);
		assertTrue(experiments > html.indexOf(modifiedSubject), html);
		assertTrue(html.indexOf(newExperiment) > experiments && html.indexOf(modifiedExperiment) > html.indexOf("<h3>Modified Experiments</h3>"), html);
		// Records from P2 and the ten-day-old records must not be listed.
		assertNotListed(html, "other-subject", "old-subject", "other-mr", "old-mr");
	}

	@Test
	void writesReportHtmlWithCredentialsFromXnatPass() throws Exception {
		// The line has the form +user@host:port=password. The authority of SITE_URL supplies
		// host:port, so the entry matches the site in the settings.
		Files.writeString(dir.resolve(".xnatPass"), "+" + USER + "@" + URI.create(site).getAuthority() + "=" + PASSWORD + "\n");
		// With no -f option, the report goes to report.html in the working folder.
		Run run = ReporterProcess.run(dir, "-j", "P1");

		assertEquals(0, run.exitCode(), run.output());
		assertListed(Files.readString(dir.resolve("report.html")), "new-subject", "new-mr");
	}

	@Test
	void choicesShapeTheReport() throws Exception {
		// -d 14 reaches the ten-day-old subject, -s keeps only subjects and -h replaces the
		// heading. Two comma-separated projects bring in P2.
		String html = report("-u", USER, "-p", PASSWORD, "-j", "P1,P2", "-d", "14", "-s", "-h", "Weekly", "-f", "weekly.html");
		assertTrue(html.startsWith("<html><body><h1>Weekly</h1>"), html);
		assertListed(html, "new-subject", "other-subject", "old-subject");
		assertFalse(html.contains("<h2>Experiments</h2>"), html);

		// -x keeps only experiments, and -t limits them to the listed xsiTypes, so the CT session
		// drops out.
		html = report("-u", USER, "-p", PASSWORD, "-j", "P1", "-x", "-t", "xnat:mrSessionData,xnat:petSessionData", "-f", "types.html");
		assertListed(html, "new-mr", "changed-pet");
		assertNotListed(html, "new-ct");
		assertFalse(html.contains("<h2>Subjects</h2>"), html);

		DateTimeFormatter us = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		// The range runs from eleven to nine days ago. It holds the day(10) records at noon and
		// leaves out today's.
		html = report("-u", USER, "-p", PASSWORD, "-j", "P1", "-i", LocalDate.now().minusDays(11).format(us) + "-" + LocalDate.now().minusDays(9).format(us), "-f", "range.html");
		assertListed(html, "old-subject", "old-mr");
		assertNotListed(html, "new-subject", "new-mr");
	}

	@Test
	void rejectedLoginIsPrintedAndLeavesTheSectionsEmpty() throws Exception {
		// A rejected login is not fatal: the run still exits 0, prints the failure and writes a
		// report with empty sections.
		Run run = ReporterProcess.run(dir, "-u", USER, "-p", "wrong", "-j", "P1", "-f", "rejected.html");
		assertEquals(0, run.exitCode(), run.output());
		assertTrue(run.output().contains("Login failed"), run.output());
		String html = Files.readString(dir.resolve("rejected.html"));
		assertTrue(html.contains("No new subjects.") && html.contains("No modified experiments."), html);
	}

	@Test
	void checkedMistakesPrintUsageAndExit(@TempDir Path empty) throws Exception {
		// The fresh folder gets settings but no .xnatPass, so the second call has no credentials
		// at all.
		ReporterProcess.settings(empty, site);
		assertRefused(ReporterProcess.run(empty, "-u", USER, "-p", PASSWORD), "Missing required option: j");
		assertRefused(ReporterProcess.run(empty, "-j", "P1"), "Username and password not specified. Please specify using parameters or .xnatPass.");
		// -s and -x together are refused as a conflicting choice.
		assertRefused(ReporterProcess.run(empty, "-u", USER, "-p", PASSWORD, "-j", "P1", "-s", "-x"), "has already been selected");
	}

	private static String day(int daysAgo) {
		// Noon keeps each timestamp well inside its day for the date-range checks.
		return LocalDate.now().minusDays(daysAgo) + " 12:00:00";
	}

	/**
	 * The last argument must be the -f file name, because it is read back as the report.
	 */
	private static String report(String... args) throws Exception {
		Run run = ReporterProcess.run(dir, args);
		assertEquals(0, run.exitCode(), run.output());
		return Files.readString(dir.resolve(args[args.length - 1]));
	}

	private static void assertListed(String html, String... labels) {
		// Matching ">label</a>" requires the label to be the whole text of a link.
		for (String label : labels)
			assertTrue(html.contains(">" + label + "</a>"), label + " missing in " + html);
	}

	private static void assertNotListed(String html, String... labels) {
		for (String label : labels)
			assertFalse(html.contains(">" + label + "</a>"), label + " listed in " + html);
	}

	private static void assertRefused(Run run, String message) {
		// A refused run exits 1 and prints both the message and the usage text.
		assertEquals(1, run.exitCode(), run.output());
		assertTrue(run.output().contains(message) && run.output().contains("usage: user-report"), run.output());
	}
}
