/*
 * Live view of one subfield in a Record, located by field tag, field occurrence, subfield code and
 * subfield occurrence. It keeps no bytes of its own, so each read and write goes to the record.
 */
package com.norlerio.data.iso2709;

import java.io.UnsupportedEncodingException;

public class Subfield {
	Subfield(final String fieldIdentifier, int fieldOccurrence, 
			final String subfieldIdentifier, int subfieldOccurrence, Record record) {
		_fieldIdentifier = fieldIdentifier;
		_fieldOccurrence = fieldOccurrence;
		_subfieldIdentifier = subfieldIdentifier;
		_subfieldOccurrence = subfieldOccurrence;
		_record = record;
	}
	
	private String _fieldIdentifier;
	private int _fieldOccurrence;
	private String _subfieldIdentifier;
	private int _subfieldOccurrence;
	private Record _record;
	
	public String getIdentifier() {
		return _subfieldIdentifier;
	}

	public byte[] getContent() {
		// The record hands back boxed Byte values, which are converted to a primitive byte array
		// here.
		return ByteArrayHelper.ByteTobyte(_record.getSubfieldBytes(_fieldIdentifier, _fieldOccurrence, _subfieldIdentifier, _subfieldOccurrence));
	}
	
	public String getContent(String charsetName) {
		try {
			// An unknown charset name is rethrown as an unchecked exception, so callers need no
			// checked handling.
			return new String(this.getContent(), charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setContent(byte[] value) {
		_record.setSubfieldBytes(_fieldIdentifier, _fieldOccurrence, _subfieldIdentifier, _subfieldOccurrence, value);
	}
}
