/*
 * Accumulates MARCXML from parser callbacks. The constructor writes the XML declaration and the
 * collection root, each start and end event opens or closes a leader, controlfield, datafield or
 * subfield element, and the end of the record closes both the record and the collection. The text
 * from getRecordXML is complete only after endOfRecordEncountered.
 */
package com.norlerio.data.iso2709;

public class ToXMLRecordParserEvent implements RecordParserEventHandler {

	private StringBuilder sb = new StringBuilder();
	
	public void controlFieldEncountered(ControlFieldEvent event) {
		sb.append("    <controlfield tag=\"");
		sb.append(event.getFieldIdentifier());
		sb.append("\">");
		sb.append(escapeXml(event.getFieldData()));
	}

	public void controlFieldEndEncountered(ControlFieldEvent event) {
		sb.append("</controlfield>\r\n");		
	}

	public void dataFieldEncountered(DataFieldEvent event) {
		sb.append("    <datafield tag=\"");
		sb.append(event.getFieldIdentifier());
		sb.append("\" ind1=\"");
		// Needs indicators of at least two characters; for example, "10" gives ind1="1" and
		// ind2="0".
		sb.append(event.getIndicators().substring(0, 1));
		sb.append("\" ind2=\"");
		sb.append(event.getIndicators().substring(1, 2));
		sb.append("\">\r\n");
	}

	public void dataFieldEndEncountered(DataFieldEvent event) {
		sb.append("    </datafield>\r\n");		
	}

	public void endOfRecordEncountered() {
		sb.append("  </record>\r\n");
		sb.append("</collection>");		
	}

	public void leaderEncountered(LeaderEvent event) {
		sb.append("  <record>\r\n");
		sb.append("    <leader>");
		sb.append(event.getLeader());
		sb.append("</leader>\r\n");
	}

	public void subFieldEncountered(SubFieldEvent event) {
		sb.append("      <subfield code=\"");
		sb.append(event.getSubFieldIdentifier());
		sb.append("\">");
		sb.append(escapeXml(event.getSubFieldData()));
	}

	public void subFieldEndEncountered(SubFieldEvent event) {
		sb.append("</subfield>\r\n");
	}

	public ToXMLRecordParserEvent() {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<collection xmlns=\"http://www.loc.gov/MARC21/slim\">\r\n");
	}
	
	public String getRecordXML() {
		return sb.toString();		
	}

	// escapes markup characters so that field content cannot break the XML
	private String escapeXml(String text) {
		if(text == null) {
			return null;
		}
		// The ampersand is replaced first so the & in the later entities is not escaped twice;
		// quotes are left as they are because the text goes only into element content.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
