/*
 * Mutable box for one public string field, which starts as null.
 */
package com.selberix.excel;

public class StringHolder {
	
	public String value;
}
