/*
 * Byte-match delegate that matches when source does not begin with search at startAt.
 */
package com.norlerio.data.iso2709;

/**
 *       Does Not Starts with delegate
 */
 public class DoesNotStartWithDelegate implements IByteMatchDelegate {
 public boolean Matches(Byte[] source, byte[] search, int startAt) {
   return ByteArrayHelper.DoesNotStartWith(source, search, startAt);
 }
}
