/*
 * Failure with a fixed message for a record that has no 001 field.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class MissingControlNumber extends ValidationFailure {

	public String getMessage() {
		return "Record does not contain mandatory Control Number field 001";
	}

}
