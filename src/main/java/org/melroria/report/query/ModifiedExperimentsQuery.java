/*
 * Builds the Modified Experiments section of a report as HTML. executeQuery asks the site's REST
 * experiments endpoint, once per comma-separated type, for CSV rows of experiments in one project
 * last modified within the interval, and pools the data rows. getHTML renders each pooled row as a
 * table row, or shows a notice when nothing came back.
 */
package org.melroria.report.query;

import java.util.List;
import java.util.Vector;

import org.melroria.report.utils.Configuration;
import org.melroria.report.utils.RestUtils;

public class ModifiedExperimentsQuery implements Query {
	private String project;
	private String interval;
	private String xsiTypes;

	
	public ModifiedExperimentsQuery(String proj, String interv, String types) {
		this.project = proj;
		this.interval = interv;
		this.xsiTypes = types;
	}

	
	/**
	 * Sends one request per type, so "a,b" costs two calls. A null result, or one holding only the
	 * header row, adds nothing, and the returned list is empty rather than null when nothing
	 * matched.
	 */
	private List<String[]> executeQuery() {
		String[] types = xsiTypes.split(",");
		List<String[]> allResults = new Vector<String[]>();

		for(String type : types) {
			String url = Configuration.getProperty("SITE_URL") +
					"/REST/experiments?" +
					"last_modified=" + interval +"&" +
					"project=" + project + "&" +
					"xsiType=" + type + "&" +
					"columns=label," +
					"xsiType," +
					"last_modified," +
					"project&" +
					"format=csv";
			List<String[]> results = RestUtils.getResults(url);
			
			// Parse column title out unless blank.
			if(results != null && results.size() > 1)
				allResults.addAll(results.subList(1,results.size()));
		}
		return allResults;
	}
	
	
	@Override
	public String getHTML() {
		List<String[]> results = executeQuery();
		StringBuilder html = new StringBuilder();

		html.append("<h3>Modified Experiments</h3>");

			if(results != null && !results.isEmpty()) {
				html.append("<table>")
						.append("<tr>")
							.append("<th>Project</th>")
							.append("<th>Change Date</th>")
							.append("<th>Experiment Type</th>")
							.append("<th>Experiment</th>")
						.append("</tr>");

				// Print out a row of HTML for each line of REST results
				for(String s[] : results) {
					// The last cell is appended to SITE_URL to link to the experiment's HTML view.
					// Cells 4, 3 and 2 fill the project, date and type columns, and cell 1 becomes
					// the link text.
					String rest = Configuration.getProperty("SITE_URL") + s[s.length-1] + "?format=html";
					String label = s[1].isEmpty() ? "(no name)" : s[1];
					html.append("<tr>")
							.append("<td>" + escapeHtml(s[4]) + "</td>")
							.append("<td>" + escapeHtml(s[3]) + "</td>")
							.append("<td>" + escapeHtml(s[2]) + "</td>")
							.append("<td><a href='" + escapeHtml(rest) + "'>" + escapeHtml(label) + "</a></td>")
							.append("</tr>");
				}

				html.append("</table>");
			} else
				html.append("<p>No modified experiments.</p>");

		return html.toString();
	}

	/**
	 * Replaces & < > " and ' with entities, so "a<b" becomes "a&lt;b". Escaping the single quote
	 * keeps a value from closing the single-quoted href early. Null input returns null.
	 */
	private static String escapeHtml(String text) {
		if(text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
