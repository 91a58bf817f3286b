/*
 * Builds the Modified Subjects section of a report as HTML. getHTML makes one CSV request to the
 * site's REST subjects endpoint for subjects in a project modified within the interval. It then
 * renders a table row per data row, or a notice if there are none.
 */
package org.melroria.report.query;

import java.util.List;

import org.melroria.report.utils.Configuration;
import org.melroria.report.utils.RestUtils;

public class ModifiedSubjectsQuery implements Query {
	private String project;
	private String interval;
	

	public ModifiedSubjectsQuery(String proj, String interv) {
		this.project = proj;
		this.interval = interv;
	}
	
	
	private List<String[]> executeQuery() {
		String url = Configuration.getProperty("SITE_URL") +
				"/REST/subjects?" +
				"last_modified=" + interval +"&" +
				"project=" + project + "&" +
				"columns=label," +
				"project," +
				"last_modified&" +
				"format=csv";
		return RestUtils.getResults(url);
	}
	
	@Override
	public String getHTML() {
		List<String[]> results = executeQuery();
		StringBuilder html = new StringBuilder();
		
		html.append("<h3>Modified Subjects</h3>");
		
		// A size of 1 means only the header came back, so that case also shows the notice.
		if(results != null && results.size() > 1) {
			html.append("<table>");
			html.append("<tr>");
				html.append("<th>Project</th>");
				html.append("<th>Change Date</th>");
				html.append("<th>Subject</th>");
			html.append("</tr>");
			
			// Print out a row of HTML for each line of REST results
			for(String s[] : results) {
				// Skips the header row by comparing each row by reference with element 0.
				if(s == results.get(0))
					continue;
				
				String rest = Configuration.getProperty("SITE_URL") + s[s.length-1] + "?format=html";
				String label = s[1].isEmpty() ? "(no name)" : s[1];
				
				html.append("<tr>");
					// Cell 2 fills the Project column and cell 3 the Change Date. The link target
					// is SITE_URL followed by the last cell.
					html.append("<td>" + escapeHtml(s[2]) + "</td>");
					html.append("<td>" + escapeHtml(s[3]) + "</td>");
					html.append("<td><a href='" + escapeHtml(rest) + "'>" + escapeHtml(label) + "</a></td>");
				html.append("</tr>");
			}
			
			html.append("</table>");
		} else
			html.append("<p>No modified subjects.</p>");
		return html.toString();
	}

	/**
	 * Entity-escapes & < > " and ', so "Tom's" becomes "Tom&#39;s" and cannot close the
	 * single-quoted href. Null returns null.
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
