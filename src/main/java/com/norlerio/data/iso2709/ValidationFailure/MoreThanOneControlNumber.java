/*
 * Failure with a fixed message for a record that holds several 001 fields.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class MoreThanOneControlNumber extends ValidationFailure {

	@Override
	public String getMessage() {
		return "Record contains more than one Number field 001";
	}

}
