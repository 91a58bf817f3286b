package org.melroria.report.utils;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Run REST queries and return parsed csv results
 */
public class RestUtils{
	private static String credentials;
	private static String session;


	private RestUtils() {
		// Never constructed.
	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


	/**
	 * Initialize the REST query parsing engine with user credentials and establish a session
	 * @param creds Base-64 encoded Authorization String
	 */
	public static void initialize(String creds) {
		// Credentials must be set first. The session request itself authenticates with them,
		// because session is still null at that point.
		credentials = creds;
		session = requestHttpSessionId();
	}
	
	/**
	 * Determines a JSESSIONID value to be used for REST queries
	 * @return Session ID
	 */
	private static String requestHttpSessionId() {
		InputStream is = executeQuery(Configuration.getProperty("SITE_URL") + "/REST/JSESSION");
		String sess = null;
		if (is == null) // the failed request is already reported; later requests keep using Basic auth
			return sess;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			// The first response line is taken as the session ID. An empty body leaves it null, so
			// later requests keep using Basic auth.
			sess = br.readLine();
		} catch (IOException ioe) {
			System.out.println("IO Error when requesting Session ID");
			ioe.printStackTrace();
		}
		return sess;
	}

	private static List<String[]> parseCsv(InputStream stream) {
		List<String[]> results = null;
		if (stream == null) // the failed query is already reported
			return results;
		
		try (CSVReader csvr = new CSVReader(new InputStreamReader(stream))) {
			// Rows include the header line, which callers strip. The result is null on a failed
			// query or a read error.
			results = csvr.readAll();
		} catch (IOException ioe) {
			System.out.println("IO Error when parsing REST results");
			ioe.printStackTrace();
		}
		return results;
	}
	
	private static InputStream executeQuery(String query) {
		InputStream response = null;
		
		try {
			URL restQuery = new URL(query);
			HttpURLConnection rc = (HttpURLConnection) restQuery.openConnection();
			// Basic credentials are sent only while there is no session. Once a session exists,
			// the cookie replaces them.
			if (session == null) {
				rc.addRequestProperty("Authorization", "Basic " + credentials);
			}
			else {
				rc.setRequestProperty("Cookie", "JSESSIONID=" + session);
			}
			// Asks not to be served a cached response.
			rc.setRequestProperty("Cache-Control", "no-cache");

			// Codes above 400 have their error body printed, and the method returns null. URL and
			// connection errors also return null.
			if(rc.getResponseCode() > HttpURLConnection.HTTP_BAD_REQUEST) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(rc.getErrorStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println(line);
					}
				}
			} else {
				response = rc.getInputStream();
			}
		} catch (MalformedURLException murle) {
			System.out.println("Bad URL: " + query);
			murle.printStackTrace();
		} catch (IOException ioe) {
			System.out.println("IO Error when executing REST query");
			ioe.printStackTrace();
		}
		return response;
	}
	
	/**
	 * 
	 * @param query Query to be run
	 * @return Usable results from the query
	 */
	public static List<String[]> getResults(String query) {
		return parseCsv(executeQuery(query));
	}
	
	/**
	 * Generates interval String for REST queries based on desired number of days into the past
	 * @param days desired number of days
	 * @return Interval
	 */
	public static String getIntervalString(int days) {
		// Example with 7 days: the start is seven days before today and the end is tomorrow,
		// both as MM/dd/yyyy. Ending tomorrow keeps all of today inside the range.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		
		// determine end date
		cal.add(Calendar.DATE, 1);
		String endDate = sdf.format(cal.getTime());
		// Undo the +1 so the start is counted back from today.
		cal.add(Calendar.DATE, -1);
		
		// determine start date
		cal.add(Calendar.DATE, -days);
		String startDate = sdf.format(cal.getTime());
		
		return startDate + "-" + endDate;
	}

}
