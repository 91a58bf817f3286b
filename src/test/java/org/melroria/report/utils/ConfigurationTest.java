/*
 * Tests how Configuration.loadXnatPass picks credentials from .xnatPass for the host in SITE_URL.
 * Each test points user.home at a fresh temp folder after the settings are read and restores it
 * afterwards. The tests then check which entry is chosen and when the method returns false.
 */
package org.melroria.report.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {
	/**
	 * Captured at class load so each test can put back the JVM-wide property it changes.
	 */
	private static final String HOME = System.getProperty("user.home");

	@TempDir
	Path home;
	String host;

	@BeforeEach
	void readSettingsWithTemporaryHome() {
		// The settings are read before user.home moves. The host is then host:port of SITE_URL, as
		// the file entries use it.
		Configuration.initialize();
		host = URI.create(Configuration.getProperty("SITE_URL")).getAuthority();
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", HOME);
	}

	@Test
	void choosesTheLastPlusEntryForThisHostElseTheFirst() throws IOException {
		// Two plus entries match this host, so the later one wins. Its password keeps its inner
		// '=', so only the first '=' splits. A plain entry after them and a plus entry for another
		// host are ignored.
		Files.write(home.resolve(".xnatPass"), List.of("first@" + host + "=one", "+plus@" + host + "=two",
				"+last@" + host + "=pa=ss", "after@" + host + "=three", "+other@elsewhere.org:8080=four"));
		assertTrue(Configuration.loadXnatPass());
		assertEquals("last", Configuration.getProperty("XNAT_PASS_USERNAME"));
		assertEquals("pa=ss", Configuration.getProperty("XNAT_PASS_PASSWORD"));

		// With no plus entry for this host, the first line for it is chosen.
		Files.write(home.resolve(".xnatPass"), List.of("other@elsewhere.org:8080=four", "first@" + host + "=one", "second@" + host + "=two"));
		assertTrue(Configuration.loadXnatPass());
		assertEquals("first", Configuration.getProperty("XNAT_PASS_USERNAME"));
		assertEquals("one", Configuration.getProperty("XNAT_PASS_PASSWORD"));
	}

	@Test
	void missingEmptyOrOtherHostsFileGivesFalse() throws IOException {
		// The temp home has no .xnatPass yet. After that, an empty file and a file with only
		// another host also give false.
		assertFalse(Configuration.loadXnatPass());
		Files.createFile(home.resolve(".xnatPass"));
		assertFalse(Configuration.loadXnatPass());
		Files.write(home.resolve(".xnatPass"), List.of("+other@elsewhere.org:8080=four"));
		assertFalse(Configuration.loadXnatPass());
	}
}
