package com.norlerio.data.iso2709.test;

import com.norlerio.data.iso2709.Record;
import com.norlerio.data.iso2709.RecordCollection;

import junit.framework.TestCase;

import org.w3c.dom.Document;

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
		RecordTestCase.assertByteArraysTheSame(rec.ToISO2709(), coll.get(0).ToISO2709());
	}
	
	public void testCreatesMarcXml() {
		RecordCollection coll = new RecordCollection();
		coll.add(RecordTestCase.GetTestRecord("BasicTestRecord"));
		coll.add(RecordTestCase.GetTestRecord("SubstantialRecord"));
		Document doc = coll.toMarcXml();
		RecordTestCase.streamDocument(doc, System.err);
		assertNotNull(doc);
	}
}
