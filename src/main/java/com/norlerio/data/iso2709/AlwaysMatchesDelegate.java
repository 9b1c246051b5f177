/*
 * Byte-match delegate whose Matches ignores its arguments and always returns true.
 */
package com.norlerio.data.iso2709;

/**
 * Always Matches.
 */
public class AlwaysMatchesDelegate implements IByteMatchDelegate {
  public boolean Matches(Byte[] source, byte[] search, int startAt) {
    return true;
  }
}
