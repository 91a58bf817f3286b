/*
 * Common contract for report sinks; HtmlFile and HtmlEmail implement output(Report).
 */
package org.melroria.report.output;

import org.melroria.report.Report;

public interface OutputMethod {
	public void output(Report r);
}
