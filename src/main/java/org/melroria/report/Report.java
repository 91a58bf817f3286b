/*
 * Assembles a report page: section() appends a section and returns this so calls can chain, and
 * getHTML() places the h1 header and each section's HTML, in insertion order, inside html and body
 * tags.
 */
package org.melroria.report;

import java.util.LinkedList;
import java.util.List;

public class Report {
	private String header;
	private List<ReportSection> sections;
	
	public Report(String header){
		this.header = header;
		this.sections = new LinkedList<ReportSection>();
	}
	
	public String getHeader(){
		return header; 
	}

	public Report section(ReportSection rs) {
		sections.add(rs);
		return this;
	}
	
	public String getHTML(){
		StringBuffer html = new StringBuffer();
		
		html.append("<html><body>")
		.append("<h1>")
		.append(header)
		.append("</h1>");
		
		for (ReportSection rs : sections)
			html.append(rs.getHTML());

		html.append("</body></html>");

		return html.toString();
	}
}
