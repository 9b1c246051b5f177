/*
 * Failure with a fixed message: the record's last byte is not the terminator.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class MissingRecordTerminator extends ValidationFailure {

	@Override
	public String getMessage() {
		return "The record does not have a record terminator as its final byte";
	}

}
