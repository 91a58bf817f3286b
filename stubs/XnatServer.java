// Stand-in for an XNAT server, not XNAT itself: it answers only the REST calls that user-report makes
// (GET /REST/JSESSION, /REST/subjects and /REST/experiments as CSV), from the records of a data file,
// so that the tool can be tried and tested on this machine. It runs with the JDK alone:
//
//   java stubs/XnatServer.java PORT DATAFILE USER PASSWORD
//
// The data file holds one record a line, its fields separated by '|'; blank lines and lines that
// start with '#' are skipped. Dates are yyyy-MM-dd HH:mm:ss; an empty last_modified is never modified.
//   subject|ID|label|project|insert_date|last_modified|firstname|lastname|email
//   experiment|ID|label|project|insert_date|last_modified|firstname|lastname|email|xsiType

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class XnatServer {
	private static final List<String> FIELDS = Arrays.asList("kind", "ID", "label", "project", "insert_date", "last_modified", "firstname", "lastname", "email", "xsiType");
	private static final DateTimeFormatter RECORD_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private static final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private static String basic;

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] values = line.split("\\|", -1);
			Map<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < values.length; i++)
				record.put(FIELDS.get(i), values[i].trim());
			records.add(record);
		}
		basic = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/REST/JSESSION", XnatServer::session);
		server.createContext("/REST/subjects", ex -> query(ex, "subject", "/data/subjects/"));
		server.createContext("/REST/experiments", ex -> query(ex, "experiment", "/data/experiments/"));
		server.start();
		System.out.println("XNAT stand-in with " + records.size() + " records listening on http://localhost:" + args[0]);
	}

	/** A new session id for the user's Basic credentials, as the whole body. */
	private static void session(HttpExchange ex) throws IOException {
		if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "Login failed: user name or password not accepted.");
			return;
		}
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.add(id);
		reply(ex, 200, id);
	}

	/** The records of one kind that match the query, as CSV: ID, the asked columns in order, URI. */
	private static void query(HttpExchange ex, String kind, String uriPrefix) throws IOException {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		boolean inSession = cookie != null && cookie.startsWith("JSESSIONID=") && sessions.contains(cookie.substring(11));
		if (!inSession && !basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "Authentication required.");
			return;
		}
		try {
			Map<String, String> params = new HashMap<String, String>();
			String queryString = ex.getRequestURI().getQuery();
			for (String pair : (queryString == null ? "" : queryString).split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			if (!"csv".equals(params.get("format")))
				throw new IllegalArgumentException("Only format=csv is served.");
			String[] columns = params.getOrDefault("columns", "").split(",");

			String[] fields = new String[columns.length];
			StringBuilder csv = new StringBuilder("ID");
			for (int i = 0; i < columns.length; i++) {
				fields[i] = columns[i].substring(columns[i].lastIndexOf('/') + 1);
				if (!FIELDS.contains(fields[i]))
					throw new IllegalArgumentException("Unknown column: " + columns[i]);
				csv.append(',').append(columns[i]);
			}
			csv.append(",URI\n");

			for (Map<String, String> record : records) {
				if (!kind.equals(record.get("kind")) || !matches(record, params))
					continue;
				csv.append(quote(record.get("ID")));
				for (String field : fields)
					csv.append(',').append(quote(record.get(field)));
				csv.append(',').append(quote(uriPrefix + record.get("ID"))).append('\n');
			}
			reply(ex, 200, csv.toString());
		} catch (RuntimeException re) {
			reply(ex, 400, "Bad query: " + re.getMessage());
		}
	}

	private static boolean matches(Map<String, String> record, Map<String, String> params) {
		for (String dateField : new String[] {"insert_date", "last_modified"}) {
			String range = params.get(dateField);
			if (range != null && !inRange(record.get(dateField), range))
				return false;
		}
		String projects = params.get("project");
		if (projects != null && !Arrays.asList(projects.split(",")).contains(record.get("project")))
			return false;
		String type = params.get("xsiType");
		return type == null || type.equals("xnat:experimentData") || type.equals(record.get("xsiType"));
	}

	/** A range MM/dd/yyyy-MM/dd/yyyy runs from the start of its first day to the start of its last. */
	private static boolean inRange(String date, String range) {
		if (date == null || date.isEmpty())
			return false;
		String[] ends = range.split("-");
		LocalDateTime time = LocalDateTime.parse(date, RECORD_DATE);
		return !time.isBefore(LocalDate.parse(ends[0], QUERY_DATE).atStartOfDay())
				&& !time.isAfter(LocalDate.parse(ends[1], QUERY_DATE).atStartOfDay());
	}

	private static String quote(String value) {
		return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
