package org.melroria.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs the tool as its users do: Reporter.main in a child JVM, in a working folder that holds the
 * project's user-report.properties pointed at the XNAT stand-in of stubs/, started on a free port.
 */
final class ReporterProcess {
	static final String USER = "tester";
	static final String PASSWORD = "secret";

	private static Process xnat;

	record Run(int exitCode, String output) {
	}

	private ReporterProcess() {
	}

	/**
	 * Starts the stand-in with these data lines and writes the folder's settings for it.
	 * @return the settings written
	 */
	static Properties startXnat(Path dir, String... records) throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path data = Files.write(dir.resolve("xnat-data.txt"), Arrays.asList(records));
		xnat = new ProcessBuilder(java(), "stubs/XnatServer.java", String.valueOf(port), data.toString(), USER, PASSWORD)
				.redirectErrorStream(true).start();
		String started = new BufferedReader(new InputStreamReader(xnat.getInputStream())).readLine();
		assertTrue(started != null && started.contains("listening"), "XNAT stand-in did not start: " + started);
		return settings(dir, "http://localhost:" + port);
	}

	static void stopXnat() {
		xnat.destroy();
	}

	/** Copies the project's user-report.properties into the folder, with this SITE_URL. */
	static Properties settings(Path dir, String siteUrl) throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("user-report.properties"))) {
			settings.load(in);
		}
		settings.setProperty("SITE_URL", siteUrl);
		try (Writer out = Files.newBufferedWriter(dir.resolve("user-report.properties"))) {
			settings.store(out, null);
		}
		return settings;
	}

	/** Reporter.main with these arguments, in the folder, with the folder as user.home. */
	static Run run(Path dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(java(), "-Duser.home=" + dir, "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Reporter.class.getName()));
		command.addAll(Arrays.asList(args));
		Process reporter = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(reporter.getInputStream().readAllBytes());
		return new Run(reporter.waitFor(), output);
	}

	private static String java() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}
}
