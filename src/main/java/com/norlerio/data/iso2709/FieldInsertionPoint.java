/*
 * Holder of directory and content positions plus occurrence, all initially zeroed.
 */
package com.norlerio.data.iso2709;

class FieldInsertionPoint {
	int directoryPoint;

	int contentPoint;

	int occurrence;

	FieldInsertionPoint() {
		directoryPoint = 0;
		contentPoint = 0;
		occurrence = 0;
	}
}
