/*
 * Parser event for one subfield: it adds the subfield code, its occurrence number and its text to
 * the field tag, indicators and field occurrence held by FieldEvent.
 */
package com.norlerio.data.iso2709;

public class SubFieldEvent extends FieldEvent {
	
	private String subFieldIdentifier;
	private int subfieldOccurence;
	private String data;
	
	public SubFieldEvent(final String fieldIdentifier, final String indicators, 
			final int fieldOccurence, final String subFieldIdentifier, 
			final int subfieldOccurence, final String data) {
		super(fieldIdentifier, indicators,fieldOccurence);

		this.subFieldIdentifier = subFieldIdentifier;
		this.subfieldOccurence = subfieldOccurence;
		this.data = data;
	}
	
	public String getSubFieldIdentifier() {
		return subFieldIdentifier;
	}

	/**
	 * Returns the subfield text exactly as it was passed to the constructor.
	 */
	public String getSubFieldData() {
		return data;
	}

	public int getSubFieldOccurence() {
		return subfieldOccurence;
	}
}
