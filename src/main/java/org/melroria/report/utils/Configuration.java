package org.melroria.report.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Loads properties from the configuration file, and makes them easily accessible to the rest of the program.
 */
public class Configuration {
	private static Properties config;

	
	private Configuration() {
		// Never constructed.
	}
	
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    
	/**
	 * Fills in the config object with the properties from the file
	 */
	public static void initialize() {
		// The file is read relative to the working directory. On a read error the properties stay
		// empty, and every getProperty call returns null.
		config = new Properties();
		try (FileInputStream in = new FileInputStream("user-report.properties")) {
			config.load(in);
		} catch (IOException ioe) {
			System.out.print("Configuration file error: ");
			System.out.println(ioe.getMessage());
			ioe.printStackTrace();
		}
	}
	
	/**
	 * @param key  String key to access configuration
	 * @return Desired configuration setting
	 */
	public static String getProperty(String key) {
		// Precondition: initialize must have run first, otherwise config is null.
		return config.getProperty(key);
	}

	/**
	 * Attempts to load .xnatPass file into Configuration
	 * @return true if successful, else false
	 */
	public static boolean loadXnatPass() {
		boolean success = false;
		List<String> xnatPassEntries;
		String preferredEntry;
		
		// Gives null when the file is missing or unreadable, and an empty list when it has no
		// lines. Either way, and when no entry refers to this host, this method returns false.
		xnatPassEntries = loadXnatPassFile();
		if(xnatPassEntries != null && !filterXnatPassList(xnatPassEntries).isEmpty()) {
			preferredEntry = selectPreferredXnatPassEntry(xnatPassEntries);
			Map<String, String> xnatPassCredentials = parseXnatPassEntry(preferredEntry);
			populateXnatPassConfiguration(xnatPassCredentials);
			success = true;
		}
		return success;
	}
	
	public static List<String> loadXnatPassFile() {
		// Read from the user's home directory, one entry per line.
		String xnatPassPath = System.getProperty("user.home") + File.separator + ".xnatPass";
		File xnatPassFile = new File(xnatPassPath);
		List<String> xnatPassEntries = null;
		
		try {
			xnatPassEntries = FileUtils.readLines(xnatPassFile);
			if (xnatPassEntries.isEmpty())
				throw new IOException(".xnatPass file is empty.");
		}
		catch (IOException io) {
			System.out.print(".xnatPass unusable: " + io.getMessage());
		}
		return xnatPassEntries;
	}
	
	/**
	 * Filters out any entries in .xnatPass that do not specifically refer to the current host
	 * @param xnatPassEntries The result of parsing a simple line-by-line reading of the xnatPass file
	 * @return The same list that was passed in, minus any entries that do not refer to the current host
	 */
	public static List<String> filterXnatPassList(List<String> xnatPassEntries) {
		String host = getProperty("SITE_URL");
		String xnatPassFormatHost = host.split("//")[1];
		List<String> toRemove = new ArrayList<String>();
		
		for(String entry : xnatPassEntries) {
			if(!entry.contains(xnatPassFormatHost))
				toRemove.add(entry);
		}
		// Changes the caller's list in place, and the same list is returned.
		xnatPassEntries.removeAll(toRemove);
		return xnatPassEntries;
	}
	
	/**
	 * Filter through the list to preserve refs to "this" host only, and choose preferred ("+") entry for that host.
	 * @param xnatPassEntries List of Strings from which we must select one
	 * @return The preferred xnatPass entry
	 */
	public static String selectPreferredXnatPassEntry(List<String> xnatPassEntries) {
		String preferredEntry;
		
		// Precondition: at least one entry must match the host, since get(0) follows.
		filterXnatPassList(xnatPassEntries);
		// User may have specified no preference, so set as preferredEntry
		preferredEntry = xnatPassEntries.get(0);
		
		// loop over entries, setting preferredEntry whenever we see a plus
		// (this gives preference for "+" later in the file)
		for(String passEntry : xnatPassEntries) {
			// The leading '+' is stripped. The last '+' entry wins; without one, the first
			// remaining entry is used unchanged.
			if(passEntry.startsWith("+"))
				preferredEntry = passEntry.substring(1);
		}
		return preferredEntry;
	}
	
	private static Map<String, String> parseXnatPassEntry(String entry) {
		String[] splitString;
		String username;
		String host;
		String password;
		Map<String, String> parsed = new Hashtable<String, String>();
		
		// Entry format is user@host=password. With a limit of 2, any '=' after the first stays in
		// the password: "u@h=a=b" gives user "u", host "h", password "a=b". An entry lacking
		// either separator throws.
		splitString = entry.split("@", 2);
		username = splitString[0];
		entry = splitString[1];
		splitString = entry.split("=", 2);
		host = splitString[0];
		password = splitString[1];
		
		parsed.put("XNAT_PASS_USERNAME", username);
		parsed.put("XNAT_PASS_PASSWORD", password);
		parsed.put("XNAT_PASS_HOST", host);
		return parsed;
	}
	
	private static void populateXnatPassConfiguration(Map<String, String> xnatPassResults) {
		// Merged into the same Properties object, so getProperty can read the XNAT_PASS_* keys.
		config.putAll(xnatPassResults);
	}
	
}
