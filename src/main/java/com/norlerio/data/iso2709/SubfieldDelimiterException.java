package com.norlerio.data.iso2709;

/**
 * Unchecked exception, with or without a message, that callers need not declare.
 */
public class SubfieldDelimiterException extends RuntimeException {

	public SubfieldDelimiterException() {
		super();
	}
	
	public SubfieldDelimiterException(String message) {
		super(message);
	}
}
