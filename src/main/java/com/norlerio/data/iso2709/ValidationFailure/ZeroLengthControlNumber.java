/*
 * Failure with a fixed message for an empty 001 field.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class ZeroLengthControlNumber extends ValidationFailure {

	public String getMessage() {
		return "Control Number field 001 has zero length";
	}

}
