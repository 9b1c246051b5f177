/*
 * Failure with a fixed message for non-ASCII characters in field 001.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class NonAsciiControlNumber extends ValidationFailure {

	@Override
	public String getMessage() {
		return "Control Number field 001 contained non ASCII characters";
	}

}
