/*
 * Groups queries under one h2 heading: content() appends a query and returns this for chaining,
 * and getHTML() emits the heading, then each query's HTML in insertion order, with no enclosing
 * element.
 */
package org.melroria.report;

import java.util.LinkedList;
import java.util.List;

import org.melroria.report.query.Query;

public class ReportSection {
	private String header;
	private List<Query> content;
	
	public ReportSection(String header) {
		this.header = header;
		this.content = new LinkedList<Query>();
	}
	
	public ReportSection content(Query q) {
		content.add(q);

		return this;
	}
	
	public String getHTML() {
		StringBuffer html = new StringBuffer();
		
		html.append("<h2>")
		.append(header)
		.append("</h2>");
		
		for (Query q : content)
			html.append(q.getHTML());
		
		return html.toString();
	}
}
