/*
 * Builds the New Subjects section of a report as HTML. getHTML makes one CSV request to the REST
 * subjects endpoint for subjects in a project inserted within the interval, with the inserting
 * user's name and email. It renders one table row per data row, or a notice when nothing beyond
 * the header returns.
 */
package org.melroria.report.query;

import java.util.List;

import org.melroria.report.utils.Configuration;
import org.melroria.report.utils.RestUtils;

public class NewSubjectsQuery implements Query {
	private String project;
	private String interval;
	

	public NewSubjectsQuery(String proj, String interv) {
		this.project = proj;
		this.interval = interv;
	}
	
	
	private List<String[]> executeQuery() {
		String url = Configuration.getProperty("SITE_URL") +
				"/REST/subjects?" +
				"insert_date=" + interval +"&" +
				"project=" + project + "&" +
				"columns=label," +
				"project," +
				"xnat:subjectData/meta/insert_user/firstname," +
				"xnat:subjectData/meta/insert_user/lastname," +
				"xnat:subjectData/meta/insert_user/email," +
				"insert_date&" +
				"format=csv";
		return RestUtils.getResults(url);
	}
	
	
	@Override
	public String getHTML() {
		List<String[]> results = executeQuery();
		StringBuilder html = new StringBuilder();
		
		html.append("<h3>New Subjects</h3>");
		
		if(results != null && results.size() > 1) {
			html.append("<table>")
					.append("<tr>")
					.append("<th>Project</th>")
					.append("<th>Creation Date</th>")
					.append("<th>Subject</th>")
					.append("<th>Created By</th>")
					.append("</tr>");
			
			// Print out a row of HTML for each line of REST results
			for(String s[] : results) {
				// Element 0 is the CSV header, and the identity comparison skips it while every
				// later row is printed.
				if(s == results.get(0))
					continue;
				
				String rest = Configuration.getProperty("SITE_URL") + s[s.length-1] + "?format=html";
				String label = s[1].isEmpty() ? "(no name)" : s[1];
				
				// Cells 2 and 6 give Project and Creation Date, cells 3 and 4 the creator's name,
				// and cell 5 the mailto address. The link target is SITE_URL plus the last cell.
				html.append("<tr>")
						.append("<td>" + escapeHtml(s[2]) + "</td>")
						.append("<td>" + escapeHtml(s[6]) + "</td>")
						.append("<td><a href='" + escapeHtml(rest) + "'>" + escapeHtml(label) + "</a></td>")
						.append("<td><a href='mailto:" + escapeHtml(s[5]) + "'>" + escapeHtml(s[3]) + " " + escapeHtml(s[4]) + "</a></td>")
						.append("</tr>");
			}
			
			html.append("</table>");
		} else
			html.append("<p>No new subjects.</p>");
		return html.toString();
	}

	/**
	 * Escapes the five HTML-special characters so cell text cannot break the tags or the
	 * single-quoted attributes. Null in gives null out.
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
