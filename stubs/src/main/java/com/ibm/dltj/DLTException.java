/*
 * Stand-in for the rule-dictionary library's exception, thrown when a dictionary cannot be read.
 */
package com.ibm.dltj;

public class DLTException extends Exception {

	private static final long serialVersionUID = 1L;

	public DLTException(String message) {
		super(message);
	}
}
