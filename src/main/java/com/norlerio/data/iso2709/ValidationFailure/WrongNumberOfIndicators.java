/*
 * Failure with a fixed message for fields whose indicator count is wrong.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class WrongNumberOfIndicators extends ValidationFailure {

	@Override
	public String getMessage() {
		return "One or more fields appear to contain the wrong number of indicators";
	}

}
