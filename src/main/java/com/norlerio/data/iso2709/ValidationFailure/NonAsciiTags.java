/*
 * Failure with a fixed message for non-ASCII graphic characters in tags.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class NonAsciiTags extends ValidationFailure {

	@Override
	public String getMessage() {
		return "One or more tags appear to contain non-ascii graphic characters";
	}

}
