/*
 * Builds a line-based text form of a record from parser callbacks. Each field starts a new CRLF
 * line with an =TAG prefix and two spaces, subfields follow inline as $code and text, and the end
 * of the record adds two line breaks. For example, a field 245 with indicators "10" and subfield a
 * "Title" gives =245  10$aTitle.
 */
package com.norlerio.data.iso2709;

public class ToTextRecordParserEvent implements RecordParserEventHandler {

	private StringBuilder sb = new StringBuilder();
		
	public String getRecordText() {
		return sb.toString();
	}

	public void controlFieldEncountered(ControlFieldEvent event) {
		addNewlineText(event.getFieldIdentifier());
		sb.append(substitutespaces(event.getFieldData()));
	}

	public void dataFieldEncountered(DataFieldEvent event) {
		addNewlineText(event.getFieldIdentifier());
		sb.append(substitutespaces(event.getIndicators()));
	}

	public void endOfRecordEncountered() {
		addNewline();
		addNewline();
	}

	public void leaderEncountered(LeaderEvent event) {
		addTextTag("LDR");
		sb.append(event.getLeader());
	}

	public void subFieldEncountered(SubFieldEvent event) {
		sb.append("$");
		sb.append(event.getSubFieldIdentifier());
		sb.append(event.getSubFieldData());
	}

	/**
	 * Shows each space as a backslash so that blanks stay visible; for example, indicators " 0"
	 * become "\0".
	 */
	private String substitutespaces(String text) {
		return text.replace(' ', '\\');
	}
	
	private void addTextTag(String tag) {
		sb.append("=");
		sb.append(tag);
		sb.append("  ");
	}
	
	private void addNewlineText(String tag) {
		addNewline();
		addTextTag(tag);
	}
	
	private void addNewline() {
		sb.append("\r\n");
	}

	/**
	 * End events add nothing, because the next field's line break already ends the previous line.
	 */
	public void controlFieldEndEncountered(ControlFieldEvent event) {}

	public void dataFieldEndEncountered(DataFieldEvent event) {}

	public void subFieldEndEncountered(SubFieldEvent event) {}
}
