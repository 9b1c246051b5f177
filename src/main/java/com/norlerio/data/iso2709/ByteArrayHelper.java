package com.norlerio.data.iso2709;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Byte array helper provides some static utils for processing Byte[]
 *
 */
public abstract class ByteArrayHelper {
	/**
	 * Copies the source byte array into the target array, offerring by offset.
	 * The target array must be big enough to include the array with the offset.
	 * <code>
   * Byte[] copyThis = new Byte[] {1,2,3};
   * Byte[] copyTo = new Byte[] {3,4,5,6,7};
   *
   * // [3,1,2,3,7]
   * ByteArrayHelper.CopyTo(copyThis, copyTo, 1);
   * </code>
   * @param source Byte[]
   * @param target Byte[]
   * @param offset Offset into the target
	 */
	public static void CopyTo(Byte[] source, Byte[] target, int offset) {
		CopyTo( ByteTobyte(source), target, offset );
	}

  /**
   * Copies the source byte array into the target array, offerring by offset.
   * The target array must be big enough to include the array with the offset.
   * <code>
   * byte[] copyThis = new byte[] {1,2,3};
   * Byte[] copyTo = new Byte[] {3,4,5,6,7};
   *
   * // [3,1,2,3,7]
   * ByteArrayHelper.CopyTo(copyThis, copyTo, 1);
   * </code>
   * @param source byte[]
   * @param target Byte[]
   * @param offset int offset into the target array
	 */
	public static void CopyTo(byte[] source, Byte[] target, int offset) {
		for(int i = 0; i < source.length; i++) {
			target[offset + i] = new Byte(source[i]);
		}
	}

  /**
   * Copies the source array into the target array, in the range supplied.
   * @param source byte[] source array
   * @param target byte[] target array
   * @param offset int offset into the target array
   * @param count int length of how much of the array to copy
   */
	public static void CopyTo(byte[] source, byte[] target, int offset, int count) {
		for(int i = 0; i < count; i++) {
			target[offset + i] = source[i];
		}
	}

	/**
	 * Splits an array of bytes by a supplied delimeter byte.
	 * Remember the array will not contain the delimeter.
	 * @param src byte array to split into multiple byte arrays
	 * @param sep end of line byte to split on
	 * @return an array of byte arrays
	 */
	public static Byte[][] SplitBytes(Byte[] src, Byte sep) {
		ArrayList<Byte[]> result = new ArrayList<Byte[]>();
		ArrayList<Byte> lineByte = new ArrayList<Byte>();
		for(int i = 0; i <= src.length; i++) {
			if(i == src.length || Objects.equals(src[i], sep)) {
				if(lineByte.size() > 0) {
					result.add(lineByte.toArray(new Byte[0]));
					lineByte = new ArrayList<Byte>();
				}
			}
			else {
				lineByte.add(src[i]);
			}
		}
		return result.toArray(new Byte[0][]);
	}

  /**
   * Fills the supplied array with the byte value provided.
   * @param array Byte[] output array
   * @param src byte value to set in the array
   */
	public static void Fill(Byte[] array, Byte src) {
		for(int i = 0; i < array.length; i++) {
			array[i] = src;
		}
	}

  /**
   * Remove Byte[] at position index by count.
   * <code>
   * Byte[] removeFrom = new Byte[] {1,2,3,4,5,6};
   *
   * // [1,4,5,6]
   * ByteArrayHelper.RemoveAt(removeFrom, 1, 2)
   * </code>
   * @param array Byte[] source array
   * @param index int index to remove from
   * @param count int count to remove
   * @return Byte[] array with count elements, starting at index, removed
   */
	public static Byte[] RemoveAt(Byte[] array, int index, int count) {
		Byte[] newArray = new Byte[array.length - count];
		for(int i = 0; i < newArray.length; i++) {
			if(i < index) {
				newArray[i] = array[i];
			}
			else {
				newArray[i] = array[i + count];
			}
		}
		return newArray;
	}

  /**
   * Insert count number of elements into the array before position index
   * @param array Byte[] to insert into
   * @param index int index to insert before
   * @param count int number of elements
   * @return Byte[] new array with elements swapping before index extended by count
   */
	public static Byte[] InsertAt(Byte[] array, int index, int count) {
		Byte[] newArray = new Byte[array.length + count];
		for(int i = 0; i < array.length; i++) {
			if(i < index) {
				newArray[i] = array[i];
			}
			else {
				newArray[i + count] = array[i];
			}
		}
		return newArray;
	}


  /**
   * Counts the number of times a subarray of bytes exists in a source array.
   * @param source Byte[] source array
   * @param search Byte[] search array
   * @return int number of instances of the search array in the source
   */
	public static int CountSubByteOccurrences(Byte[] source, Byte[] search){
    return CountSubByteOccurrences(ByteTobyte(source), ByteTobyte(search));
  }

  /**
   * Counts the number of times a subarray of bytes exists in a source array.
   * @param source Byte[] source array
   * @param search byte[] search array
   * @return int number of instances of the search array in the source
   */
    public static int CountSubByteOccurrences(Byte[] source, byte[] search){
      return CountSubByteOccurrences(ByteTobyte(source), search);
    }

  /**
   * Counts the number of times a subarray of bytes exists in a source array.
   * @param source byte[] source array
   * @param search byte[] search array
   * @return int number of instances of the search array in the source
   */
  public static int CountSubByteOccurrences(byte[] source, byte[] search){
    int count = 0;
    for(int i = 0; i <= source.length - search.length; i++){
      boolean found = true;
      for(int a = 0; a < search.length; a++){
        if(source[i + a] != search[a]){
          found = false;
          break;
        }
      }
      if(found){
        count++;
      }
    }
    return count;
  }

  // Get Range methods.

	/**
	 * Constructs a byte array from index to the end of the source array
	 * @param source Byte[] source array
	 * @param index int index of the first element
	 * @return Byte[] new array of (arrayLength - index) elements copied from index
	 */
	public static Byte[] GetRange(Byte[] source, int index){
		return GetRange(source, index, source.length - index);
	}
  /**
   * Constructs a byte array of length count, starting at index
   * @param source Byte[] source array
   * @param index int index of the first element
   * @param count
   * @return Byte[] new array of count items from index
   */
	public static Byte[] GetRange(Byte[] source, int index, int count) {
    try
    {
      Byte[] output = new Byte[count];
      for(int i = 0; i < count; i++){
        output[i] = source[i + index];
      }
      return output;
    }
    catch( ArrayIndexOutOfBoundsException aioobex )
    {
        aioobex.printStackTrace();
        throw aioobex;
    }
	}

  /**
   * Constructs a byte array of length count, starting at index
   * @param source byte[] source array
   * @param index int index of the first element
   * @param count
   * @return byte[] new array of count items from index
   */
	public static byte[] GetRange(byte[] source, int index, int count) {
		return ByteTobyte(GetRange(byteToByte(source), index, count));
	}

  /**
   * Joins the Byte[] arrays into one.
   * @param arrays Byte[] arrays
   * @return Byte[] joined
   */
	public static Byte[] Join(Byte[][] arrays){
		int length = 0;
		for(int i = 0; i < arrays.length; i++){
			length += arrays[i].length;
		}
		Byte[] output = new Byte[length];
		int current = 0;
		for(int i = 0; i < arrays.length; i++){
			Byte[] array = arrays[i];
			for(int a = 0; a < array.length; a++){
				output[current] = array[a];
				current++;
			}
		}
		return output;
	}
  /**
   * Joins the byte arrays into one.
   * @param arrays byte[] arrays
   * @return byte[] joined
   */
  public static byte[] Join(byte[][] arrays){
    int length = 0;
    for(int i = 0; i < arrays.length; i++){
      length += arrays[i].length;
    }
    byte[] output = new byte[length];
    int current = 0;
    for(int i = 0; i < arrays.length; i++){
      byte[] array = arrays[i];
      for(int a = 0; a < array.length; a++){
        output[current] = array[a];
        current++;
      }
    }
    return output;
  }

  // StartsWith methods

  /**
   * Does the array start with the search string at index 0
   * @param source byte[] source array
   * @param search byte[] search array
   * @return boolean true if the source array starts with the search array
   */
	public static boolean StartsWith(byte[] source, byte[] search){
		return StartsWith(source, search, 0);
	}

  /**
   * Does the array start with the search string at startAt
   * @param source Byte[] source array
   * @param search byte[] search array
   * @param startAt int index to start searching at
   * @return boolean true if the subarray starts with the search array
   */
	public static boolean StartsWith(Byte[] source, byte[] search, int startAt){
    return StartsWith( ByteTobyte(source), search, startAt );
  }

  /**
   * Does the array start with the search string at startAt
   * @param source byte[] source array
   * @param search byte[] search array
   * @param startAt int index to start searching at
   * @return boolean true if the subarray starts with the search array
   */
  public static boolean StartsWith(byte[] source, byte[] search, int startAt){
    for(int i = 0; i < search.length; i++){
      if(source[i + startAt] != search[i]){
        return false;
      }
    }
    return true;
  }

  /**
   * Does the array not start with the search string at startAt
   * @param source Byte[] source array
   * @param search byte[] search array
   * @param startAt int index to start searching at
   * @return boolean true if the subarray does not start with the search array
   */
  public static boolean DoesNotStartWith(Byte[] source, byte[] search, int startAt){
    return DoesNotStartWith(ByteTobyte(source), search, startAt);
  }

  /**
   * Does the array not start with the search string at startAt
   * @param source byte[] source array
   * @param search byte[] search array
   * @param startAt int index to start searching at
   * @return boolean true if the subarray does not start with the search array
   */
  public static boolean DoesNotStartWith(byte[] source, byte[] search, int startAt){
    return StartsWith(source, search, startAt) == false;
  }

  /**
   * Index of search byte found at index. Returns -1 if not found.
   * @param source Byte[] source array
   * @param search byte to search for
   * @param startIndex index to start searching at
   * @return int index of the byte in the array, -1 not found.
   */
	public static int IndexOf(Byte[] source, byte search, int startIndex){
    return IndexOf(ByteTobyte(source), search, startIndex);
  }

  /**
   * Index of search byte found at index. Returns -1 if not found.
   * @param source byte[] source array
   * @param search byte to search for
   * @param startIndex index to start searching at
   * @return int index of the byte in the array, -1 not found.
   */
	public static int IndexOf(byte[] source, byte search, int startIndex){
		for(int i = startIndex; i < source.length; i++){
			if(source[i] == search){
				return i;
			}
		}
		return -1;
	}

  /**
   * Converts a byte array of Java Byte objects into a byte[] array.
   * @param source Byte[] Byte array object
   * @return byte[]
   */
  public static byte[] ByteTobyte(Byte[] source) {
    byte[] output = new byte[source.length];
    for(int i = 0; i < source.length; i++)
      output[i] = source[i].byteValue();
    return output;
  }

  /**
   * Converts a byte[] array into an array of Java Byte objects.
   * @param source byte[] array
   * @return Byte[] Byte array object
   */
  public static Byte[] byteToByte(byte[] source) {
    Byte[] output = new Byte[source.length];
    for(int i = 0; i < source.length; i++)
        output[i] = new Byte(source[i]);
    return output;
  }
}
