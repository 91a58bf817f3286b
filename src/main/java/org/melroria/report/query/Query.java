/*
 * Contract for report sections: each implementation returns its section as HTML.
 */
package org.melroria.report.query;

public interface Query {
	String getHTML();
}
