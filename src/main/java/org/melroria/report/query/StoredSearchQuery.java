/*
 * Implements Query with a getHTML that returns null instead of markup.
 */
package org.melroria.report.query;

public class StoredSearchQuery implements Query {

	@Override
	public String getHTML() {
		return null;
	}

}
