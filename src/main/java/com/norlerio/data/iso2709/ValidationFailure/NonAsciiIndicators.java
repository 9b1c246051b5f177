/*
 * Failure with a fixed message for non-ASCII graphic characters in indicators.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class NonAsciiIndicators extends ValidationFailure {

	@Override
	public String getMessage() {
		return "One or more fields appear to contain non-ascii graphic characters in indicators";
	}

}
