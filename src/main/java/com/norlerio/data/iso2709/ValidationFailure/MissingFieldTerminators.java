/*
 * Failure with a fixed message: a field lacks its terminator where one was expected.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class MissingFieldTerminators extends ValidationFailure {

	@Override
	public String getMessage() {
		return "One or more fields do not have a field terminator at the expected position";
	}

}
