/*
 * Directory entry holding the tag, occurrence among same-tag fields, data offset and field length.
 */
package com.norlerio.data.iso2709;

class FieldEntry {

	public String identifier;
	public int occurrence;
	public int index;
	public int length;
	
	FieldEntry(String id, int occ, int index, int len) {
		identifier = id;
		occurrence = occ;
		this.index = index;
		length = len;
	}

}
