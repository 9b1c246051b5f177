/*
 * Mutable pair of a subfield code and its occurrence; a null occurrence fails on unboxing.
 */
package com.norlerio.data.iso2709;

class SubfieldEntry {
	public String Identifier;
	public int Occurrence;
	
	SubfieldEntry(String identifier, Integer occurrence) {
		Identifier = identifier;
		Occurrence = occurrence;
	}
}
