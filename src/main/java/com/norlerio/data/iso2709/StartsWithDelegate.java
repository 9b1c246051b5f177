/*
 * Matches when source holds the search bytes beginning at startAt.
 */
package com.norlerio.data.iso2709;

public class StartsWithDelegate implements IByteMatchDelegate {
	
	public boolean Matches(Byte[] source, byte[] search, int startAt) {
		return ByteArrayHelper.StartsWith(source, search, startAt);
	}
}
