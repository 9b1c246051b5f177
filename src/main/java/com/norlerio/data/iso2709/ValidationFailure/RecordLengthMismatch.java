/*
 * Failure comparing the record length in the leader with the real length. All three numbers print
 * zero-padded to five digits; for example, 120 and 118 give 00120, 00118 and a difference of
 * 00002.
 */
package com.norlerio.data.iso2709.ValidationFailure;

public class RecordLengthMismatch extends ValidationFailure{

	private int leaderLength;
	private int actualLength;
	
	public RecordLengthMismatch(int leaderLength, int actualLength) {
		this.leaderLength = leaderLength;
		this.actualLength = actualLength;
	}
	
	public String getMessage() {
		return String.format("Record length in leader does not match actual length, leader says %1$05d, but actual length is %2$05d, difference of %3$05d",
				leaderLength,
				actualLength,
				Math.abs(actualLength - leaderLength));
	}

}
