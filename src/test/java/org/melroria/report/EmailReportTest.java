/*
 * Checks that one report run e-mails its HTML to every valid address in the -e list and reports
 * the invalid ones. It runs the reporter as a child process against a local XNAT server started by
 * ReporterProcess. The test expects the child to deliver to the GreenMail SMTP server on port 25.
 * It then compares each caught message with the settings file and with the copy written by -f.
 */
package org.melroria.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.melroria.report.ReporterProcess.PASSWORD;
import static org.melroria.report.ReporterProcess.USER;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.melroria.report.ReporterProcess.Run;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

class EmailReportTest {
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP));

	@Test
	void mailsTheReportToEachValidRecipient(@TempDir Path dir) throws Exception {
		// The settings returned are the ones written for the child, so SITE_ID and
		// SITE_ADMIN_EMAIL later give the expected subject and sender.
		Properties settings = ReporterProcess.startXnat(dir, "subject|S1|new-subject|P1|" + LocalDate.now() + " 12:00:00||Ada|Lovelace|ada@example.org");
		Run run;
		// The finally block stops the XNAT process even when a run or the first assertion fails.
		try {
			// With only an invalid address the run must still exit 0. Nothing may reach GreenMail,
			// or the count of two below would be exceeded.
			Run single = ReporterProcess.run(dir, "-u", USER, "-p", PASSWORD, "-j", "P1", "-e", "not an address");
			assertTrue(single.exitCode() == 0 && single.output().contains("Invalid address: not an address"), single.output());
			run = ReporterProcess.run(dir, "-u", USER, "-p", PASSWORD, "-j", "P1", "-e", "ann@example.org,not an address,bob@example.org", "-f", "copy.html");
		} finally {
			ReporterProcess.stopXnat();
		}

		// The bad entry is reported, yet the two good addresses still get the mail.
		assertTrue(run.output().contains("E-mail exception: Invalid to address: not an address"), run.output());
		MimeMessage[] received = smtp.getReceivedMessages();
		// GreenMail keeps one copy per delivered recipient. So one message to both valid addresses
		// gives two entries, and each lists both recipients.
		assertEquals(2, received.length, run.output());
		for (MimeMessage message : received) {
			assertEquals("[ann@example.org, bob@example.org]", Arrays.toString(message.getAllRecipients()));
			assertEquals(settings.getProperty("SITE_ID") + " Report: P1 Status Report", message.getSubject());
			assertArrayEquals(new Address[] {new jakarta.mail.internet.InternetAddress(settings.getProperty("SITE_ADMIN_EMAIL"))}, message.getFrom());
			assertTrue(message.getContentType().startsWith("text/html"), message.getContentType());
			// The mail body must equal the report file written by -f in the same run.
			assertEquals(Files.readString(dir.resolve("copy.html")), message.getContent());
		}
	}
}
