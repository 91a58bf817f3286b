/*
 * Builds the New Experiments section of a report as HTML. executeQuery asks the REST experiments
 * endpoint, once per comma-separated type, for experiments in a project inserted within the
 * interval, including the inserting user's name and email, and pools the data rows. getHTML
 * renders those rows as a table whose last column is a mailto link to the creator, or prints a
 * notice when the pool is empty.
 */
package org.melroria.report.query;

import java.util.List;
import java.util.Vector;

import org.melroria.report.utils.Configuration;
import org.melroria.report.utils.RestUtils;

public class NewExperimentsQuery implements Query {
	private String project;
	private String interval;
	private String xsiTypes;


	public NewExperimentsQuery(String proj, String interv, String types) {
		this.project = proj;
		this.interval = interv;
		this.xsiTypes = types;
	}


	/**
	 * Header rows are dropped from each response, so the pooled list holds only data rows. It is
	 * empty, never null, when no type matched.
	 */
	private List<String[]> executeQuery() {
		String[] types = xsiTypes.split(",");
		List<String[]> allResults = new Vector<String[]>();

		for(String type : types) {
			String url = Configuration.getProperty("SITE_URL") +
					"/REST/experiments?" +
					"insert_date=" + interval +"&" +
					"project=" + project + "&" +
					"xsiType=" + type + "&" +
					"columns=label," +
					"xsiType," +
					"xnat:experimentData/meta/insert_user/firstname," +
					"xnat:experimentData/meta/insert_user/lastname," +
					"xnat:experimentData/meta/insert_user/email," +
					"insert_date," +
					"project&" +
					"format=csv";
			List<String[]> results = RestUtils.getResults(url);

			// Parse column title out unless blank.
			if(results != null && results.size() > 1)
				allResults.addAll(results.subList(1, results.size()));
		}
		return allResults;
	}


	@Override
	public String getHTML() {
		List<String[]> results = executeQuery();
		StringBuilder html = new StringBuilder();

		html.append("<h3>New Experiments</h3>");

			if(results != null && !results.isEmpty()) {
				html.append("<table>")
						.append("<tr>")
							.append("<th>Project</th>")
							.append("<th>Creation Date</th>")
							.append("<th>Experiment Type</th>")
							.append("<th>Experiment</th>")
							.append("<th>Created By</th>")
						.append("</tr>");

				// Print out a row of HTML for each line of REST results
				for(String s[] : results) {
					// Cells 7, 6 and 2 fill Project, Creation Date and Type. Cells 3 and 4 form
					// the creator's name, and cell 5 is the mailto address.
					String rest = Configuration.getProperty("SITE_URL") + s[s.length-1] + "?format=html";
					String label = s[1].isEmpty() ? "(no name)" : s[1];
					html.append("<tr>")
							.append("<td>" + escapeHtml(s[7]) + "</td>")
							.append("<td>" + escapeHtml(s[6]) + "</td>")
							.append("<td>" + escapeHtml(s[2]) + "</td>")
							.append("<td><a href='" + escapeHtml(rest) + "'>" + escapeHtml(label) + "</a></td>")
							.append("<td><a href='mailto:" + escapeHtml(s[5]) + "'>" + escapeHtml(s[3]) + " " + escapeHtml(s[4]) + "</a></td>")
							.append("</tr>");
				}

				html.append("</table>");
			} else
				html.append("<p>No new experiments.</p>");

		return html.toString();
	}

	/**
	 * Replaces & < > " and ' with entities, so a value like "x'y" cannot end the single-quoted
	 * href or mailto link early. Null comes back as null.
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
