/*
 * Failure with a fixed message saying field 001 is not the first field.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class ControlNumberNotAtStartOfRecord extends ValidationFailure {

	public String getMessage() {
		return "Control Number field 001 is not the first field";
	}

}
