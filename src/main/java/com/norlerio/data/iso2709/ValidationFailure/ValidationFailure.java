/*
 * Base type for validation results; ToString just returns getMessage.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public abstract class ValidationFailure {

	public abstract String getMessage();
	
	public String ToString() {
		return this.getMessage();
	}
	
}
