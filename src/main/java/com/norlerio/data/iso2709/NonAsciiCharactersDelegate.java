package com.norlerio.data.iso2709;

/**
 * Matches when the tag at startAt contains a non-ASCII graphic character.
 */
public class NonAsciiCharactersDelegate implements IByteMatchDelegate {

  public boolean Matches(Byte[] source, byte[] search, int startAt) {
    for (int i = 0; i < Record.LENGTH_OF_TAG; i++) {
      if (!Record.isAsciiGraphicChar((char) source[i+startAt].byteValue()))
      {
        return true;
      }
    }
    return false;
  }

}
