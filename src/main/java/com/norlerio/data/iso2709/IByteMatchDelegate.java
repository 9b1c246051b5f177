package com.norlerio.data.iso2709;

/**
 * Interface for matching bytes in a byte array.
 * Use to Find an array inside of another array.
 */
interface IByteMatchDelegate {

  /**
   * Does the subarray in source match search, when starting at startAt
   * @param source Byte[] source array
   * @param search byte array to search for
   * @param startAt index to search at
   * @return boolean true if found
   */
   boolean Matches(Byte[] source, byte[] search, int startAt);

}
