/*
 * Failure carrying the base address read from the leader; the message pads it to five digits, so
 * 312 prints as 00312.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class BaseAddressMismatch extends ValidationFailure {

	private int baseAddress;
	
	public BaseAddressMismatch(int baseAddress) {
		this.baseAddress = baseAddress;
	}
	
	@Override
	public String getMessage() {
		return String.format("The Base Address of the data, leader positions 12 to 16, appears to be wrong, leader says %1$05d", baseAddress);
	}
}
