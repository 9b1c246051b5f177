package com.norlerio.data.iso2709;

public class StartsWithDelegate implements IByteMatchDelegate {
	
	public boolean Matches(Byte[] pattern, byte[] source, int index) {
		return ByteArrayHelper.StartsWith(pattern, source, index);
	}
}
