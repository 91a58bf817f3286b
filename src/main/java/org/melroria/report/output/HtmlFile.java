/*
 * Writes the report's HTML to the named file, replacing any earlier contents, using the platform
 * default charset. IO failures are printed and swallowed, and try-with-resources closes the stream
 * either way.
 */
package org.melroria.report.output;

import java.io.FileOutputStream;
import java.io.IOException;

import org.melroria.report.Report;

public class HtmlFile implements OutputMethod {
	private String filename;
	
	public HtmlFile(String fname) {
		filename = fname;
	}

	@Override
	public void output(Report r) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			out.write(r.getHTML().getBytes());
		} catch (IOException ioe) {
			System.out.println("File error: " + ioe);
			ioe.printStackTrace();
		}
	}
}
