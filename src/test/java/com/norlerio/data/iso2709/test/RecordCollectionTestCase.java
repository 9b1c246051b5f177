/*
 * Tests RecordCollection. Adding a Record keeps that same instance, adding raw ISO 2709 bytes
 * yields a record that serialises back to identical bytes, and toMarcXml emits one record element
 * per entry, in the order they were added.
 */
package com.norlerio.data.iso2709.test;

import com.norlerio.data.iso2709.Record;
import com.norlerio.data.iso2709.RecordCollection;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecordCollectionTestCase extends TestCase {

	public void testCollection() {
		RecordCollection coll = new RecordCollection();
		assertEquals(0, coll.size());
		Record rec = RecordTestCase.GetTestRecord("BasicTestRecord");
		coll.add(rec);
		assertEquals(1, coll.size());
		assertSame(rec , coll.get(0));
	}

	public void testAcceptsByteArray() {
		RecordCollection coll = new RecordCollection();
		assertEquals(0, coll.size());
		Record rec = RecordTestCase.GetTestRecord("BasicTestRecord");
		coll.add(rec.ToISO2709());
		assertEquals(1, coll.size());
		// Serialised bytes are compared because only bytes were added, so there is no instance for
		// assertSame.
		RecordTestCase.assertByteArraysTheSame(rec.ToISO2709(), coll.get(0).ToISO2709());
	}
	
	public void testCreatesMarcXml() {
		RecordCollection coll = new RecordCollection();
		coll.add(RecordTestCase.GetTestRecord("BasicTestRecord"));
		coll.add(RecordTestCase.GetTestRecord("SubstantialRecord"));
		Document doc = coll.toMarcXml();
		// Prints the document to standard error for inspection; no assertion depends on this.
		RecordTestCase.streamDocument(doc, System.err);
		NodeList records = doc.getDocumentElement().getElementsByTagName("record");
		assertEquals(2, records.getLength());
		// Each record's first controlfield is checked, so the records must appear in the order of
		// the add calls.
		assertEquals("LocalControlNumber001", ((Element) records.item(0)).getElementsByTagName("controlfield").item(0).getTextContent());
		assertEquals("SR-1996-000123", ((Element) records.item(1)).getElementsByTagName("controlfield").item(0).getTextContent());
	}
}
