/*
 * Search result holding a found flag, index and length. It starts as not found, with index -1.
 */
package com.norlerio.data.iso2709;

class FindPosition {
	boolean found;
	int index;
	int length;
	
	FindPosition() {
		index = -1;
		length = 0;
		found = false;
	}

}
