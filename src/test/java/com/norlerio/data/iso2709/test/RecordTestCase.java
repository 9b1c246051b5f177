/*
 * Unit tests for the ISO 2709 record library that load fixture files, build Record objects from
 * them, change fields and leader bytes, and check the results against expected values or against
 * other fixture files byte for byte. Most tests go through GetTestRecord, which reads "<name>.mrc"
 * from TEST_DATA_ROOT as boxed bytes and passes them to the Record constructor. The helper
 * assertions fetch fields by tag and occurrence index before comparing content. Validation tests
 * require that each faulty fixture yields exactly one failure of the expected class. The two
 * large-record tests also write their output next to the fixtures.
 */
package com.norlerio.data.iso2709.test;

import com.norlerio.data.iso2709.ByteArrayHelper;
import com.norlerio.data.iso2709.ControlField;
import com.norlerio.data.iso2709.ControlFieldEvent;
import com.norlerio.data.iso2709.DataField;
import com.norlerio.data.iso2709.FieldNotFoundException;
import com.norlerio.data.iso2709.FieldOnlyAllowsAsciiCharactersException;
import com.norlerio.data.iso2709.InvalidIdentifierException;
import com.norlerio.data.iso2709.NotAControlFieldException;
import com.norlerio.data.iso2709.NotADataFieldException;
import com.norlerio.data.iso2709.ParseTextDisplayFormat;
import com.norlerio.data.iso2709.ParseXMLFormat;
import com.norlerio.data.iso2709.Record;
import com.norlerio.data.iso2709.RecordParser;
import com.norlerio.data.iso2709.RecordReader;
import com.norlerio.data.iso2709.Subfield;
import com.norlerio.data.iso2709.SubfieldDelimiterException;
import com.norlerio.data.iso2709.ToTextRecordParserEvent;
import com.norlerio.data.iso2709.ValidationFailure.BaseAddressMismatch;
import com.norlerio.data.iso2709.ValidationFailure.ControlNumberNotAtStartOfRecord;
import com.norlerio.data.iso2709.ValidationFailure.MissingControlNumber;
import com.norlerio.data.iso2709.ValidationFailure.MissingFieldTerminators;
import com.norlerio.data.iso2709.ValidationFailure.MissingRecordTerminator;
import com.norlerio.data.iso2709.ValidationFailure.MoreThanOneControlNumber;
import com.norlerio.data.iso2709.ValidationFailure.NonAsciiControlNumber;
import com.norlerio.data.iso2709.ValidationFailure.NonAsciiIndicators;
import com.norlerio.data.iso2709.ValidationFailure.NonAsciiTags;
import com.norlerio.data.iso2709.ValidationFailure.RecordLengthMismatch;
import com.norlerio.data.iso2709.ValidationFailure.ValidationFailure;
import com.norlerio.data.iso2709.ValidationFailure.WrongNumberOfIndicators;
import com.norlerio.data.iso2709.ValidationFailure.ZeroLengthControlNumber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Each test loads its own Record from disk, so changes made by one test never reach another; the
 * only state the class holds is the fixture directory constant.
 */
public class RecordTestCase extends TestCase {

	/**
	 * Relative path, so fixtures are found only when tests run with the project root as the
	 * working directory.
	 */
	private static final String TEST_DATA_ROOT = "src/test/java/com/norlerio/data/iso2709/test/";

	/**
	 * Reads one record from a stream that holds exactly one, checks its data fields, then expects
	 * null from getNext to signal the end of input.
	 */
	public void testRecordReaderReadsBasicRecord() throws IOException {
		RecordReader reader = new RecordReader(new FileInputStream(TEST_DATA_ROOT + "BasicTestRecord.mrc"));
		Record r = reader.getNext();
		assertBasicRecordDataFields(r);
		Assert.assertNull(reader.getNext());
	}
	
	/**
	 * Compares leader positions 5 to 23 with a known leader. Positions 0 to 4 hold the record
	 * length and are skipped. For example index 5 is 'n' (status), 6 is 'a' (type), 10 is '2'
	 * (indicator count), 11 is '2' (identifier length) and 12 to 16 read "00157" (base address),
	 * which matches the values the getter tests below expect.
	 */
	public void testGetLeaderBytes() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		byte[] leader = "00626na  a2200157 a 4500".getBytes("ASCII");
		for ( int i = 5 ; i < 24 ; i++ ) {
			Assert.assertEquals(leader[i],test.getLeaderByte(i));
		}
	}

	/**
	 * Covers replacing an existing 001 and also setting one on a record that had none.
	 */
	public void testSetControlNumber() {
		Record test = GetTestRecord("BasicTestRecord");
		Assert.assertEquals("LocalControlNumber001", test.getControlNumber());
		test.setControlNumber("SomeNewControlNumberBlahBlahBlah");
		Assert.assertEquals("SomeNewControlNumberBlahBlahBlah", test.getControlNumber());
		Record missing = GetTestRecord("Missing001Test");
		// The Missing001Test fixture has no 001. Setting one must add the field so that the record
		// then passes validation, and the existing 003 must be left as it was.
		missing.setControlNumber("abc");
		Assert.assertEquals("abc", missing.getControlNumber());
		Assert.assertTrue(missing.isValid());
		Assert.assertEquals("NoLiO", missing.getControlFields("003")[0].getContent("ASCII"));
	}

	/**
	 * The text display output must equal the matching .mrk fixture exactly, once for the basic
	 * record and once for a second fixture. Both are decoded as UTF-8.
	 */
	public void testTextDisplayFormat() throws IOException {
		Byte[] data = GetTestData("BasicTestRecord.mrk");
		String target = new String(ByteArrayHelper.ByteTobyte(data), "UTF8");		
		String test = GetTestRecord("BasicTestRecord").toTextDisplayFormat();
		Assert.assertEquals(target,test);

		
		data = GetTestData("TextDisplayFormat.mrk");
		target = new String(ByteArrayHelper.ByteTobyte(data), "UTF8");		
		test = GetTestRecord("TextDisplayFormat").toTextDisplayFormat();
		Assert.assertEquals(target,test);

	}
	
	/**
	 * Reads a multi-record file in order and checks each 001. The first five control numbers
	 * appear twice in the sequence, so the fixture holds duplicate records. The final null
	 * confirms the reader stops after the last record.
	 */
	public void testRecordReaderReadsSomeRecords() throws IOException {
		RecordReader reader = new RecordReader(new FileInputStream(TEST_DATA_ROOT + "SomeRecords.mrc"));
		assertControlNumber("ed2a2fd8eb424959b0d63f5a31d9b439",reader.getNext());
		assertControlNumber("e9d40741555943bc9651f3cdce9d3ac2",reader.getNext());
		assertControlNumber("5add48884fc84681bc930883c110832c",reader.getNext());
		assertControlNumber("cd5266f5eaf04858802cb20c066b23d4",reader.getNext());
		assertControlNumber("33ad2489c5e444b4b554fdcc173b5732",reader.getNext());
		assertControlNumber("ed2a2fd8eb424959b0d63f5a31d9b439",reader.getNext());
		assertControlNumber("e9d40741555943bc9651f3cdce9d3ac2",reader.getNext());
		assertControlNumber("5add48884fc84681bc930883c110832c",reader.getNext());
		assertControlNumber("cd5266f5eaf04858802cb20c066b23d4",reader.getNext());
		assertControlNumber("33ad2489c5e444b4b554fdcc173b5732",reader.getNext());
		assertControlNumber("7f4e1ab83b3c4fa0bd6c5090caeeba71",reader.getNext());
		assertControlNumber("8b009268a23e4a54a8fdfd5b19a1a6b9",reader.getNext());
		assertControlNumber("c7e0d67995e348268768b1dd2feff21b",reader.getNext());
		assertControlNumber("fd9830ceec6441d0b787cfdc5d81d8dd",reader.getNext());
		assertControlNumber("d7f027b90e3243c69c2fb88a3d891d2e",reader.getNext());
		assertControlNumber("c5843e532ab84e30b784abfb672aaef7",reader.getNext());
		assertControlNumber("5e0511e7768849c98cd0b0303cff4084",reader.getNext());
		assertControlNumber("6b81ee0daad44c288af5cc9e2999ce22",reader.getNext());
		assertControlNumber("2383f4c3cfa04b08b0b0eccaa5cb9d91",reader.getNext());
		assertControlNumber("f995499928684c87996e62901b3bc8e4",reader.getNext());
		assertControlNumber("669408eeb04744678bd13eed6af82123",reader.getNext());
		assertControlNumber("4cad56b39ff6436da95b3fff8a329da3",reader.getNext());
		assertControlNumber("5ef644bb82c04f6db3e1a3250475f301",reader.getNext());
		assertControlNumber("b74a24c0edcc4dd48eb159802381af0d",reader.getNext());
		assertControlNumber("b6ac8832670543bbb718fea776a64ffd",reader.getNext());
		Assert.assertNull(reader.getNext());
	}
	
	/**
	 * Builds a Record straight from boxed fixture bytes instead of through a RecordReader, and
	 * expects the same data fields.
	 */
	public void testCreateFromByteArray() {
		Byte[] data = GetTestData("BasicTestRecord.mrc");
		Record r = new Record(data);
		assertBasicRecordDataFields(r);
	}
	
	/**
	 * A Record built from a string alone must carry that string as its 001 content.
	 */
	public void testCreateNewEmptyRecord() {
		String control = "1258896369887455665QWB";
		assertControlNumber(control,new Record(control));
	}
	
	/**
	 * Changing the status of one freshly built record must not change the default status 'n' of
	 * records built later, with or without a control number. This guards against new records
	 * sharing one template leader.
	 */
	public void testNewRecordsStartFromTheirOwnCopy() {
		new Record().setStatus('c');
		Assert.assertEquals('n',new Record().getStatus());
		Assert.assertEquals('n',new Record("ABC123").getStatus());
	}
	
	/**
	 * Compares the raw bytes of the first 001 with the string's bytes in the platform default
	 * charset. That is sufficient because the control numbers used here are ASCII.
	 */
	private void assertControlNumber(String control, Record actual) {
		assertByteArraysTheSame(control.getBytes(),actual.getControlFields("001")[0].getContent());
	}

	/**
	 * Appending a character outside ASCII to a control number must make the constructor throw
	 * FieldOnlyAllowsAsciiCharactersException.
	 */
	public void testDisallowNonAsciiCharacters() {
		boolean fail = false;
		try {
			new Record("1258896369887455665QWB" + "\u06C1");
		} catch (FieldOnlyAllowsAsciiCharactersException e) {
			fail = true;
		}
		Assert.assertTrue(fail);
	}
	
	/**
	 * Indicator count comes from leader position 10: 2 for the basic fixture and 3 for the
	 * dedicated fixture.
	 */
	public void testReturnsIndicatorCount() {
		Assert.assertEquals(2,GetTestRecord("BasicTestRecord").getIndicatorCount());
		Assert.assertEquals(3,GetTestRecord("3IndicatorsTestRecord").getIndicatorCount());
	}

	/**
	 * Identifier length comes from leader position 11: 2 for the basic fixture and 5 for the
	 * dedicated fixture.
	 */
	public void testReturnsIdentifierLength() {
		Assert.assertEquals(2,GetTestRecord("BasicTestRecord").getIdentifierLength());
		Assert.assertEquals(5,GetTestRecord("5IdentifierLengthTestRecord").getIdentifierLength());
	}

	/**
	 * Status is read from leader position 5 and can be written back with setStatus.
	 */
	public void testStatus() {
		Assert.assertEquals('n',GetTestRecord("BasicTestRecord").getStatus());
		Record r = GetTestRecord("StatusTestRecord");
		char status = 'X';
		Assert.assertEquals(status,r.getStatus());
		status = 'Y';
		r.setStatus(status);
		Assert.assertEquals(status,r.getStatus());
	}

	/**
	 * Type of record is read from leader position 6 and can be written back with setTypeOfRecord.
	 */
	public void testTypeOfRecord() {
		Assert.assertEquals('a',GetTestRecord("BasicTestRecord").getTypeOfRecord());
		Record r = GetTestRecord("TypeOfRecordTestRecord");
		char type = 'F';
		Assert.assertEquals(type,r.getTypeOfRecord());
		type = 'Z';
		r.setTypeOfRecord(type);
		Assert.assertEquals(type,r.getTypeOfRecord());
	}

	/**
	 * getLength reports what the leader says, not the real byte count. The faulty fixture's leader
	 * claims 99626 even though its data is 626 bytes long.
	 */
	public void testLength() {
		Assert.assertEquals(626,GetTestRecord("BasicTestRecord").getLength());
		Assert.assertEquals(99626,GetTestRecord("IncorrectLengthTestRecord").getLength());
	}

	/**
	 * Replaces 001 with longer content, then checks that both 003 occurrences and all data fields
	 * survive the shift.
	 */
	public void testAlters001ContentLonger() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		ControlField originalNumber = test.getControlFields("001")[0];
		int originalLength = originalNumber.getContent().length;
		int originalRecordLength = test.getLength();
		
		byte[] control = "Hello World this is 001 !!!".getBytes(Record.ASCII_ENCODING);
		
		AssertControlFieldChangedCorrectly(test,control,"001",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_0".getBytes(Record.ASCII_ENCODING),"003",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_1".getBytes(Record.ASCII_ENCODING),"003",1);
		
		// The record length changes by exactly the content length difference. For example,
		// "LocalControlNumber001" is 21 bytes and the new value is 27 bytes, so 626 becomes 632.
		int newRecordLength = originalRecordLength + (control.length - originalLength);
		Assert.assertEquals(newRecordLength,test.getLength());
	}
	
	/**
	 * Same check as above with shorter content.
	 */
	public void testAlters001ContentShorter() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		ControlField originalNumber = test.getControlFields("001")[0];
		int originalLength = originalNumber.getContent().length;
		int originalRecordLength = test.getLength();
		
		byte[] control = "HaHa".getBytes(Record.ASCII_ENCODING);
		
		AssertControlFieldChangedCorrectly(test,control,"001",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_0".getBytes(Record.ASCII_ENCODING),"003",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_1".getBytes(Record.ASCII_ENCODING),"003",1);
		
		// "HaHa" is 4 bytes against the original 21, so the expected length is 626 - 17 = 609.
		int newRecordLength = originalRecordLength + (control.length - originalLength);
		Assert.assertEquals(newRecordLength,test.getLength());
	}
	
	/**
	 * Same check with content of equal length, where the record length must not change.
	 */
	public void testAlters001ContentSameLength() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		ControlField originalNumber = test.getControlFields("001")[0];
		int originalLength = originalNumber.getContent().length;
		int originalRecordLength = test.getLength();
		
		byte[] control = "ZZZZZControlNumber999".getBytes(Record.ASCII_ENCODING);
		
		AssertControlFieldChangedCorrectly(test,control,"001",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_0".getBytes(Record.ASCII_ENCODING),"003",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_1".getBytes(Record.ASCII_ENCODING),"003",1);
		
		// Both values are 21 bytes long, so the difference is 0 and the length stays at 626.
		int newRecordLength = originalRecordLength + (control.length - originalLength);
		Assert.assertEquals(newRecordLength,test.getLength());
	}

	/**
	 * Changes each of the two 003 occurrences separately. Each change is followed by a check that
	 * every data field is untouched.
	 */
	public void testAltersControlFields() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		AssertControlFieldChangedCorrectly(test,"Hello, I'm 003 _ 0".getBytes(Record.ASCII_ENCODING),"003",0);
		byte[] field003_1 = "Hello, I'm not 003 _ 0, I'm 003 _ 1".getBytes(Record.ASCII_ENCODING); 
		AssertControlFieldChangedCorrectly(test,field003_1,"003",1);
	}

	/**
	 * The basic fixture holds one 001 and two 003 occurrences, indexed by their order in the
	 * record.
	 */
	public void testReturnsControlFields() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		AssertControlFieldContent(test,"LocalControlNumber001".getBytes(Record.ASCII_ENCODING),"001",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_0".getBytes(Record.ASCII_ENCODING),"003",0);
		AssertControlFieldContent(test,"ExampleUnitTestRecord003_1".getBytes(Record.ASCII_ENCODING),"003",1);
	}

	/**
	 * Asking for "010" as a control field must throw NotAControlFieldException, because it is a
	 * data field tag.
	 */
	public void testRefusesNonControlFields() {
		Record test = GetTestRecord("BasicTestRecord");
		boolean fail = false;
		try {
			test.getControlFields("010");
		} catch (NotAControlFieldException e) {
			fail  = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * A four-character tag is rejected with InvalidIdentifierException before any field lookup
	 * happens.
	 */
	public void testRefusesInvalidControlIdentifier() {
		Record test = GetTestRecord("BasicTestRecord");
		boolean fail = false;
		try {
			test.getControlFields("0001");
		} catch (InvalidIdentifierException e) {
			fail  = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * Adding a 004 must produce a record that is byte-identical to the BasicTestRecordPlus004
	 * fixture. This covers the directory entry, the base address and the length in the leader.
	 */
	public void testAddsControlField() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		byte[] new004Content = "ThisIsANew004".getBytes(Record.ASCII_ENCODING);
		test.addControlField("004", new004Content);
		Byte[] expected = GetTestData("BasicTestRecordPlus004.mrc");
		assertByteArraysTheSame(expected,test.ToISO2709());		
	}

	/**
	 * Repeated tags keep the order in which they were added: occurrence 0 is the first call and
	 * occurrence 1 the second.
	 */
	public void testAddsRepeatedControlFields() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		byte[] new004_1Content = "This is the first new 004".getBytes(Record.ASCII_ENCODING);
		byte[] new004_2Content = "This is the second new 004".getBytes(Record.ASCII_ENCODING);
		test.addControlField("004", new004_1Content);
		test.addControlField("004", new004_2Content);

		Assert.assertEquals(2,test.getControlFields("004").length);
		Assert.assertEquals("This is the first new 004",new String(test.getControlFields("004")[0].getContent(),"UTF8"));
		Assert.assertEquals("This is the second new 004",new String(test.getControlFields("004")[1].getContent(),"UTF8"));
	}

	public void testReturnsDataFields() {
		assertBasicRecordDataFields(GetTestRecord("BasicTestRecord"));
	}

	/**
	 * Asking for "001" as a data field must throw NotADataFieldException.
	 */
	public void testRefusesNonDataFields() {
		Record test = GetTestRecord("BasicTestRecord");
		boolean fail = false;
		try {
			test.getDataFields("001");
		} catch (NotADataFieldException e) {
			fail  = true;
		}		
		Assert.assertTrue(fail);		
	}

	/**
	 * A four-character data field tag is rejected with InvalidIdentifierException.
	 */
	public void testRefusesInvalidDataIdentifier() {
		Record test = GetTestRecord("BasicTestRecord");
		boolean fail = false;
		try {
			test.getDataFields("1000");
		} catch (InvalidIdentifierException e) {
			fail  = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * Changes one subfield in 010 and one inside a repeated 200 $b. Each time it checks that the
	 * record length tracks the change and that neighbouring subfields keep their content.
	 */
	public void testAltersDataFields() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		byte[] original010_0_a_0 = test.getDataFields("010")[0].getSubfields("a")[0].getContent();
		byte[] original200_0_b_1 = test.getDataFields("200")[0].getSubfields("b")[1].getContent();
		int currentLength = test.getLength();
		
		byte[] newValue = "aThis is 010_0 a_0.".getBytes(Record.ASCII_ENCODING);
		test.getDataFields("010")[0].getSubfields("a")[0].setContent(newValue);
		AssertDataFieldContent(test,newValue,"010",0,"a",0);
		// "This is 010_0 a_0." is 18 bytes and the new value is 19, so the length goes from 626 to
		// 627.
		int lengthDiff = newValue.length - original010_0_a_0.length;
		Assert.assertEquals(currentLength + lengthDiff,test.getLength());
		// currentLength carries the first change forward, so the second check only measures the
		// 200 $b change.
		currentLength += lengthDiff;
		
		AssertDataFieldContent(test,"This is 200_0 a_0.".getBytes(Record.ASCII_ENCODING),"200",0,"a",0);
		AssertDataFieldContent(test,"This is 200_0 b_0.".getBytes(Record.ASCII_ENCODING),"200",0,"b",0);
		AssertDataFieldContent(test,"This is 200_0 b_1.".getBytes(Record.ASCII_ENCODING),"200",0,"b",1);
		AssertDataFieldContent(test,"This is 200_0 b_2.".getBytes(Record.ASCII_ENCODING),"200",0,"b",2);
		
		// Changes the middle of three $b subfields so that content both before and after it has to
		// be preserved.
		byte[] newValue2 = "I don't know what this is going to do AAAAAAArgh".getBytes(Record.ASCII_ENCODING);
		test.getDataFields("200")[0].getSubfields("b")[1].setContent(newValue2);
		lengthDiff = newValue2.length - original200_0_b_1.length;
		Assert.assertEquals(currentLength + lengthDiff,test.getLength());
		
		AssertDataFieldContent(test,"This is 200_0 a_0.".getBytes(Record.ASCII_ENCODING),"200",0,"a",0);
		AssertDataFieldContent(test,"This is 200_0 b_0.".getBytes(Record.ASCII_ENCODING),"200",0,"b",0);
		AssertDataFieldContent(test,newValue2,"200",0,"b",1);
		AssertDataFieldContent(test,"This is 200_0 b_2.".getBytes(Record.ASCII_ENCODING),"200",0,"b",2);
	}

	/**
	 * Content with multi-byte UTF-8 sequences must come back byte-identical after setContent.
	 */
	public void testHandlesUTF8Characters() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		String str = "\u221a\u2022\u00ac\u00c5\u201a\u00c4\u00ec\u221a\u2022\u00ac\u00c5\u201a\u00c4\u00ee\u221a\u2022\u00ac\u00c5\u00ac\u00b4\u221a\u2022\u201a\u00c4\u00f6\u201a\u00c7\u00a8\u221a\u00a3\u2206\u00ed\u00ac\u00e7\u221a\u00a3\u2206\u00ed\u00ac\u2265\u221a\u00a3\u00ac\u00c5\u00ac\u2264\u221a\u00a3\u00ac\u00c5\u2248\u220f\u221a\u00dc\u00ac\u2211";
		byte[] data = str.getBytes("UTF8");
		test.getDataFields("200")[0].getSubfields("b")[1].setContent(data);
		assertByteArraysTheSame(data,test.getDataFields("200")[0].getSubfields("b")[1].getContent());
	}

	/**
	 * Content containing byte 31, the ISO 2709 subfield delimiter, must be rejected, because it
	 * would split the subfield when the record is written out.
	 */
	public void testThrowsOnSubfieldDelimiter() {
		boolean fail = false;
		try {
			Record test = GetTestRecord("BasicTestRecord");		
			byte[] delimiterOnly = {31};
			test.getDataFields("200")[0].getSubfields("a")[0].setContent(delimiterOnly);
		} catch (SubfieldDelimiterException e) {
			fail = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * Smoke test that only checks that a realistic fixture parses and a field lookup does not
	 * throw.
	 */
	public void testParsingGoodRecord() {
		Record r = GetTestRecord("SubstantialRecord");
		r.getDataFields("245");
		Assert.assertNotNull(r);
	}

	/**
	 * Adding an empty 555 must produce the exact bytes of the BasicTestRecordPlus555 fixture.
	 */
	public void testAddsDataField() {
		Record test = GetTestRecord("BasicTestRecord");
		test.addDataField("555");
		Byte[] expected = GetTestData("BasicTestRecordPlus555.mrc");
		assertByteArraysTheSame(expected,test.ToISO2709());
	}

	/**
	 * addDataField returns the new field, so a subfield can be chained onto it. Each 555 gets its
	 * own single subfield.
	 */
	public void testAddsRepeatedDataField() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		test.addDataField("555").addSubfield("a", "First 555 subfield a".getBytes());
		test.addDataField("555").addSubfield("a", "Second 555 subfield a".getBytes());

		Assert.assertEquals(2,test.getDataFields("555").length);
		Assert.assertEquals(1,test.getDataFields("555")[0].getSubfields().length);
		Assert.assertEquals(1,test.getDataFields("555")[1].getSubfields().length);
		Assert.assertEquals("First 555 subfield a",new String(test.getDataFields("555")[0].getSubfields()[0].getContent(),"UTF8"));
		Assert.assertEquals("Second 555 subfield a",new String(test.getDataFields("555")[1].getSubfields()[0].getContent(),"UTF8"));
	}

	/**
	 * Adding a field to a record that holds only a 001 must match the EmptyRecordPlus555 fixture
	 * byte for byte.
	 */
	public void testAddsDataFieldToEmptyRecord() {
		Record test = new Record("0000000");
		test.addDataField("555");
		Byte[] expected = GetTestData("EmptyRecordPlus555.mrc");
		assertByteArraysTheSame(expected,test.ToISO2709());		
	}

	/**
	 * The tag "3E0" contains a letter. The output must match AddsSubfieldTestRecord.mrc, which
	 * testSubfieldCount later reads back.
	 */
	public void testAddsSubfield() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		byte[] subContent = "I Added This.".getBytes(Record.ASCII_ENCODING); 
		test.addDataField("3E0").addSubfield("f",subContent);
		
		Byte[] expected = GetTestData("AddsSubfieldTestRecord.mrc");
		assertByteArraysTheSame(expected,test.ToISO2709());
	}

	/**
	 * Subfields stay in insertion order rather than being sorted by code, which is why "z" comes
	 * before "c".
	 */
	public void testAddsSubfieldsInOrder() {
		Record test = GetTestRecord("BasicTestRecord");
		DataField df399 = test.addDataField("399");
		df399.addSubfield("a", "subfield a, first".getBytes());
		df399.addSubfield("b", "subfield b, second".getBytes());
		df399.addSubfield("z", "subfield z, third".getBytes());
		df399.addSubfield("c", "subfield c, fourth".getBytes());
		df399 = test.getDataFields("399")[0];
		Assert.assertEquals(4,df399.getSubfields().length);
		Assert.assertEquals("a",df399.getSubfields()[0].getIdentifier());
		Assert.assertEquals("b",df399.getSubfields()[1].getIdentifier());
		Assert.assertEquals("z",df399.getSubfields()[2].getIdentifier());
		Assert.assertEquals("c",df399.getSubfields()[3].getIdentifier());
	}
	
	/**
	 * A subfield added to the last field in the record, which starts out empty, must be readable
	 * again through the record.
	 */
	public void testAddsSubfieldToLastEmptyField() throws UnsupportedEncodingException {
		byte[] content = "Hello World".getBytes(Record.ASCII_ENCODING);
		Record r = GetTestRecord("BasicTestRecord");
		DataField newField = r.addDataField("ZZZ");
		newField.addSubfield("a", content);
		assertByteArraysTheSame(content,r.getDataFields("ZZZ")[0].getSubfields("a")[0].getContent());
	}
	
	/**
	 * Counts subfields per field in the fixture written by testAddsSubfield, including the added
	 * 3E0 with its single subfield.
	 */
	public void testSubfieldCount() {
		Record test = GetTestRecord("AddsSubfieldTestRecord");
		Assert.assertEquals(2,test.getDataFields("010")[0].getSubfields().length);
		Assert.assertEquals(2,test.getDataFields("100")[0].getSubfields().length);
		Assert.assertEquals(2,test.getDataFields("100")[1].getSubfields().length);
		Assert.assertEquals(4,test.getDataFields("200")[0].getSubfields().length);
		Assert.assertEquals(1,test.getDataFields("3E0")[0].getSubfields().length);
		Assert.assertEquals(2,test.getDataFields("A10")[0].getSubfields().length);
		Assert.assertEquals(4,test.getDataFields("ZZ9")[0].getSubfields().length);
	}
	
	/**
	 * Reads a fixture whose data field carries one indicator and checks that the subfields after
	 * it are parsed as two subfields "T" and "U".
	 */
	public void testSubfieldsAfterOneIndicator() {
		Subfield[] subfields = GetTestRecord("OneIndicatorTestRecord").getDataFields("245")[0].getSubfields();
		Assert.assertEquals(2,subfields.length);
		Assert.assertEquals("T",subfields[0].getContent("UTF8"));
		Assert.assertEquals("U",subfields[1].getContent("UTF8"));
	}
	
	/**
	 * addSubfield returns the subfield it has just created, not the first subfield with the same
	 * code.
	 */
	public void testAddSubfieldReturnsTheAddedSubfield() {
		DataField df = GetTestRecord("BasicTestRecord").addDataField("650");
		df.addSubfield("a", "Subject one".getBytes());
		Assert.assertEquals("Subject two",df.addSubfield("a", "Subject two".getBytes()).getContent("UTF8"));
	}
	
	/**
	 * Removing occurrence 0 of 100 must match a fixture in which only the first 100 is gone.
	 */
	public void testDeleteDataField() {
		Record test = GetTestRecord("BasicTestRecord");
		test.removeDataField("100", 0);
		Byte[] expected = GetTestData("BasicTestRecordMinus100_0.mrc");
		assertByteArraysTheSame(expected,test.ToISO2709());		
	}

	/**
	 * Removing an occurrence that does not exist throws FieldNotFoundException.
	 */
	public void testDeleteAbsentDataField() {
		Record test = GetTestRecord("BasicTestRecord");
		boolean fail  = false;
		try {
			test.removeDataField("972", 99);
		} catch (FieldNotFoundException e) {
			fail = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * Field and subfield objects obtained before their field is removed must throw
	 * FieldNotFoundException on any write, and must leave the record untouched.
	 */
	public void testChangingAbsentFieldsThrows() {
		Record test = GetTestRecord("BasicTestRecord");
		ControlField cf = test.getControlFields("005")[0];
		DataField df = test.getDataFields("200")[0];
		Subfield sf = df.getSubfields("a")[0];
		test.removeControlField("005", 0);
		test.removeDataField("200", 0);
		// Snapshot taken after the removals, so the final comparison proves the failed writes
		// changed nothing.
		byte[] before = test.ToISO2709();
		try {
			cf.setContent("x".getBytes());
			Assert.fail("control field");
		} catch (FieldNotFoundException e) { }
		try {
			sf.setContent("x".getBytes());
			Assert.fail("subfield");
		} catch (FieldNotFoundException e) { }
		try {
			df.setIndicator(0, 'x');
			Assert.fail("indicator");
		} catch (FieldNotFoundException e) { }
		try {
			df.addSubfield("a", "x".getBytes());
			Assert.fail("added subfield");
		} catch (FieldNotFoundException e) { }
		assertByteArraysTheSame(before, test.ToISO2709());
	}

	/**
	 * Indicators are read per field and per occurrence and can be any character, including
	 * letters.
	 */
	public void testReturnsIndicators() {
		Record test = GetTestRecord("IndicatorTestRecord");
		Assert.assertEquals('0',test.getDataFields("010")[0].getIndicator(0));
		Assert.assertEquals('1',test.getDataFields("010")[0].getIndicator(1));
		Assert.assertEquals('1',test.getDataFields("100")[0].getIndicator(0));
		Assert.assertEquals('1',test.getDataFields("100")[0].getIndicator(1));
		Assert.assertEquals('1',test.getDataFields("100")[1].getIndicator(0));
		Assert.assertEquals('2',test.getDataFields("100")[1].getIndicator(1));
		Assert.assertEquals('a',test.getDataFields("200")[0].getIndicator(0));
		Assert.assertEquals('b',test.getDataFields("200")[0].getIndicator(1));
		Assert.assertEquals('9',test.getDataFields("A10")[0].getIndicator(0));
		Assert.assertEquals('9',test.getDataFields("A10")[0].getIndicator(1));
		Assert.assertEquals('3',test.getDataFields("ZZ9")[0].getIndicator(0));
		Assert.assertEquals('2',test.getDataFields("ZZ9")[0].getIndicator(1));
		
		boolean fail = false;
		try {
			// getDataFields() with no tag returns all data fields. The basic layout has two
			// indicators, so index 2 is out of range.
			test.getDataFields()[0].getIndicator(2);
		} catch (IndexOutOfBoundsException outofbounds) {
			fail = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * getIndicator returns a char, so comparing it with a char literal works directly.
	 */
	public void testIndicatorEqualityWithChar() {
		Record test = GetTestRecord("IndicatorTestRecord");
		DataField df010 = test.getDataFields("010")[0];
		Assert.assertEquals('0',df010.getIndicator(0));
		Assert.assertEquals('1',df010.getIndicator(1));
	}

	/**
	 * Indicators accept punctuation such as '~' and '<' as well as letters and digits.
	 */
	public void testUpdateIndicators() {
		Record test = GetTestRecord("IndicatorTestRecord");
		test.getDataFields("010")[0].setIndicator(0,'Z');
		Assert.assertEquals(test.getDataFields("010")[0].getIndicator(0),'Z');
		test.getDataFields("010")[0].setIndicator(1,'9');
		Assert.assertEquals(test.getDataFields("010")[0].getIndicator(1),'9');		
		test.getDataFields("010")[0].setIndicator(1,'~');
		Assert.assertEquals(test.getDataFields("010")[0].getIndicator(1),'~');		
		test.getDataFields("010")[0].setIndicator(0,'<');
		Assert.assertEquals(test.getDataFields("010")[0].getIndicator(0),'<');
	}
	
	/**
	 * Writing indicator index 2 on a two-indicator field throws IndexOutOfBoundsException.
	 */
	public void testThrowsIndexOutOfRange() {
		Record test = GetTestRecord("IndicatorTestRecord");
		boolean fail = false;
		try {
			test.getDataFields("010")[0].setIndicator(2,'Z');			
		} catch (IndexOutOfBoundsException outofbounds) {
			fail = true;
		}
		Assert.assertTrue(fail);
	}

	/**
	 * Serialising an unchanged record must give back the original fixture bytes. After changes to
	 * status, type and one subfield, the output must match a second fixture.
	 */
	public void testReturnsISO2709Bytes() throws UnsupportedEncodingException {
		Record test = GetTestRecord("BasicTestRecord");
		
		Byte[] target = GetTestData("BasicTestRecord.mrc");
		byte[] data = test.ToISO2709();
		
		assertByteArraysTheSame(target, data);
		
		// Status and type are single leader bytes, so only the subfield change alters the length.
		test.setStatus('d');
		test.setTypeOfRecord('f');
		test.getDataFields("010")[0].getSubfields("a")[0].setContent("Hello World".getBytes("ASCII"));
		
		target = GetTestData("ToISO2709TestRecord.mrc");
		data = test.ToISO2709();
		assertByteArraysTheSame(target, data);
	}
	
	/**
	 * Equals and getHashCode agree for two records read from the same file, and a changed status
	 * makes them unequal.
	 */
	public void testEquals() {
		Record a = GetTestRecord("BasicTestRecord");
		Record b = GetTestRecord("BasicTestRecord");
		Assert.assertTrue(a.Equals(b));
		Assert.assertEquals(a.getHashCode(),b.getHashCode());
		b.setStatus('c');
		Assert.assertFalse(a.Equals(b));
	}
	
	/**
	 * A valid record reports isValid true and an empty validate result.
	 */
	public void testValidateAValidRecord() {
		Record test = GetTestRecord("BasicTestRecord");
		Assert.assertTrue("BasicTestRecord should be found to be valid",test.isValid());
		Assert.assertEquals(0,test.validate().length);
	}
		
	/**
	 * The expected message gives the leader length, the actual length padded to five digits, and
	 * the difference: 99626 - 626 = 99000.
	 */
	public void testRecordLengthDoesNotMatch() {
		Record test = GetTestRecord("IncorrectLengthTestRecord");
		AssertValidationFailure(test,RecordLengthMismatch.class,"Record length in leader does not match actual length, leader says 99626, but actual length is 00626, difference of 99000");
	}
		
	/**
	 * The leader base address at positions 12 to 16 reads 00177, which does not fit the record's
	 * directory.
	 */
	public void testBaseAddressDoesNotMatch() {
		Record test = GetTestRecord("BaseAddressDoesNotMatchTestRecord");
		AssertValidationFailure(test,BaseAddressMismatch.class,"The Base Address of the data, leader positions 12 to 16, appears to be wrong, leader says 00177");
	}

	/**
	 * Each of the following fixtures carries a single defect. AssertValidationFailure requires
	 * exactly that one failure, and a null message skips the message check.
	 */
	public void testMissing001() {
		Record test = GetTestRecord("Missing001Test");
		AssertValidationFailure(test,MissingControlNumber.class,null);
	}
	
	public void testZeroLength001() {
		Record test = GetTestRecord("ZeroLength001Test");
		AssertValidationFailure(test,ZeroLengthControlNumber.class,null);
	}
	
	public void testMoreThanOne001() {
		Record test = GetTestRecord("MoreThanOne001TestRecord");
		AssertValidationFailure(test,MoreThanOneControlNumber.class,null);
	}
	
	/**
	 * Builds the expected 001 from escapes, to confirm that the fixture really holds this
	 * non-ASCII content before validation is checked.
	 */
	public void testNonAscii001() throws UnsupportedEncodingException {
		String u823 = "\u00c1\u00a2" + "\u00ec"
					+ "\u00c1\u00a2" + "\u00ee"; 
		String u827 = "\u00c1\u00a2" + "\u00ef"
					+ "\u00c1\u00a2" + "\u00f1"
					+ "\u00c1\u00a2" + "\u00f3"
					+ "\u00c1\u00a2" + "\u00f2"
					+ "\u00c1\u00a2" + "\u00f4" + "\u00c1\u00a2" + "\u00f4";

		String ctrl = u823 + u827;
		
		Record test = GetTestRecord("NonAscii001TestRecord");
		ControlField cf001 = test.getControlFields("001")[0];
		byte[] data = cf001.getContent();
		String faulty = new String(data,"UTF8");
		Assert.assertEquals(ctrl,faulty);
		
		// The content is non-ASCII, so validation must report NonAsciiControlNumber and nothing
		// else.
		AssertValidationFailure(test,NonAsciiControlNumber.class,null);
	}
	
	/**
	 * The 001 exists but is not the first field in the record.
	 */
	public void testControlNumberNotAtStart() {
		Record test = GetTestRecord("ControlNumberNotAtStartTest");
		AssertValidationFailure(test,ControlNumberNotAtStartOfRecord.class,null);
	}
	
	public void testNonAsciiTags() {
		Record test = GetTestRecord("NonAsciiTagsTest");
		AssertValidationFailure(test,NonAsciiTags.class,null);
	}
	
	/**
	 * Also checks that a freshly added field, with no indicators set, is reported as having the
	 * wrong number of indicators.
	 */
	public void testWrongNumberOfIndicators() {
		Record test = GetTestRecord("WrongNumberOfIndicatorsTest");
		AssertValidationFailure(test,WrongNumberOfIndicators.class,null);
		// Starts from a valid record, so the only failure comes from the new 650.
		Record added = GetTestRecord("BasicTestRecord");
		added.addDataField("650");
		AssertValidationFailure(added,WrongNumberOfIndicators.class,null);
	}

	public void testNonAsciiIndicators() {
		Record test = GetTestRecord("NonAsciiIndicatorsTest");
		AssertValidationFailure(test,NonAsciiIndicators.class,null);
	}

	
	/**
	 * Fields in the fixture lack their terminator bytes.
	 */
	public void testMissingFieldterminators() {
		Record test = GetTestRecord("MissingFieldterminatorsTest");
		AssertValidationFailure(test,MissingFieldTerminators.class,null);
	}
	
	/**
	 * The fixture ends without the record terminator byte.
	 */
	public void testMissingRecordTerminator() {
		Record test = GetTestRecord("MissingRecordTerminatorTest");
		AssertValidationFailure(test,MissingRecordTerminator.class,null);
	}
	
	/**
	 * Parses MARC XML into a DOM with the standard JAXP builder, then builds a Record from the
	 * Document.
	 */
	public void testConstructFromMarcXml() throws SAXException, IOException, ParserConfigurationException {
		Byte[] data = GetTestData("BasicTestRecord.mrcxml");
		ByteArrayInputStream stream = new ByteArrayInputStream(ByteArrayHelper.ByteTobyte(data));
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();		
		Document doc = documentBuilder.parse(stream);

		Record r = new Record(doc);
		// The comparison trims the control number, so whitespace around it in the XML makes no
		// difference.
		Assert.assertEquals("should get control number","LocalControlNumber001",r.getControlNumber().trim());
		Assert.assertEquals("should get 2 003s",2,r.getControlFields("003").length);
		Assert.assertEquals("ExampleUnitTestRecord003_0",new String(r.getControlFields("003")[0].getContent(),"UTF8"));
		Assert.assertEquals("ExampleUnitTestRecord003_1",new String(r.getControlFields("003")[1].getContent(),"UTF8"));
		
		Assert.assertEquals("should get 2 title fields",2,r.getDataFields("100").length);
		Assert.assertEquals("should get 2 subfields in title",2,r.getDataFields("100")[0].getSubfields().length);
		Assert.assertEquals("should get 2 subfields in title",2,r.getDataFields("100")[1].getSubfields().length);
		Assert.assertEquals("should get subfields in right order","a",r.getDataFields("100")[0].getSubfields()[0].getIdentifier());
		Assert.assertEquals("should get subfields in right order","b",r.getDataFields("100")[0].getSubfields()[1].getIdentifier());
		
		assertBasicRecordDataFields(r);
	}

	/**
	 * Round trip: record to MARC XML and back must give identical ISO 2709 bytes.
	 */
	public void testReturnsMarcXml() {
		Record test = GetTestRecord("BasicTestRecord");
		Document doc = test.toMarcXml();
		// Prints the XML to stderr for inspection only; nothing asserts on it.
		streamDocument(doc, System.err);
		
		Record r2 = new Record(doc);
		assertByteArraysTheSame(test.ToISO2709(),r2.ToISO2709());
	}

	/**
	 * Non-ASCII UTF-8 content in both a control field and a subfield must survive the XML round
	 * trip unchanged.
	 */
	public void testMarcXmlRoundTripKeepsUTF8() throws UnsupportedEncodingException {
		Record test = new Record("cn-1");
		test.addControlField("005", "Caf\u00e9".getBytes("UTF8"));
		test.addDataField("245").addSubfield("a", "Caf\u00e9".getBytes("UTF8"));
		assertByteArraysTheSame(test.ToISO2709(),new Record(test.toMarcXml()).ToISO2709());
	}

	/**
	 * Converts a large binary record to text display format and compares it with the .mrk fixture.
	 */
	public void testLargeRecordParsing() throws IOException {
		byte[] expected = GetRawTestData("OneRadioactiveMarc.mrk");
		String target = new String(expected, "UTF8");		

		byte[] mrc = GetRawTestData("OneRadioactiveMarc.mrc");
		String test = new ParseTextDisplayFormat().parse(mrc);
		System.out.println(test);
		// Writes the generated text into the fixture directory. This overwrites any earlier output
		// file but not the expected fixture.
		PutRawTestData("OneRadioactiveMarcTest.mrk",test.getBytes());
				
		Assert.assertEquals(target,test);
	}

	/**
	 * Same as the text test, using the XML formatter and the .xml fixture.
	 */
	public void testLargeRecordXMLParsing() throws IOException {
		byte[] expected = GetRawTestData("OneRadioactiveMarc.xml");
		String target = new String(expected, "UTF8");		

		byte[] mrc = GetRawTestData("OneRadioactiveMarc.mrc");
		String test = new ParseXMLFormat().parse(mrc);
		System.out.println(test);
		PutRawTestData("OneRadioactiveMarcTest.xml",test.getBytes());
				
		Assert.assertEquals(target,test);
	}

	/**
	 * Occurrence numbers count from 0 per tag, so the repeated 003 is reported as 003/0 and then
	 * 003/1.
	 */
	public void testParserSendsControlFieldOccurrences() {
		final StringBuilder seen = new StringBuilder();
		RecordParser parser = new RecordParser(GetRawTestData("BasicTestRecord.mrc"));
		// Only controlFieldEncountered is overridden. Other events fall through to the
		// ToTextRecordParserEvent behaviour.
		parser.setEventHandler(new ToTextRecordParserEvent() {
			public void controlFieldEncountered(ControlFieldEvent e) {
				seen.append(e.getFieldIdentifier() + "/" + e.getFieldOccurence() + " ");
			}
		});
		parser.parse();
		Assert.assertEquals("001/0 003/0 003/1 005/0 008/0 ",seen.toString());
	}

	/**
	 * Runs the large text parse again under a second test name.
	 */
	public void testLargeRecordToText() throws IOException {
		testLargeRecordParsing();
	}

	
	/**
	 * Serialises a DOM through a default identity Transformer, and wraps both checked transformer
	 * exceptions as RuntimeException.
	 */
	static void streamDocument(Document doc, PrintStream ps) {
        Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.transform(new DOMSource(doc),new StreamResult(ps));
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Checks every subfield of the basic fixture's data fields. Other tests call it after changing
	 * control fields or subfields to prove the rest of the record did not move.
	 */
	private void assertBasicRecordDataFields(Record r) {
		try {
			AssertDataFieldContent(r,"This is 010_0 a_0.".getBytes(Record.ASCII_ENCODING),"010",0,"a",0);
			AssertDataFieldContent(r,"This is 010_0 b_0.".getBytes(Record.ASCII_ENCODING),"010",0,"b",0);
			AssertDataFieldContent(r,"This is 100_0 a_0.".getBytes(Record.ASCII_ENCODING),"100",0,"a",0);
			AssertDataFieldContent(r,"This is 100_0 b_0.".getBytes(Record.ASCII_ENCODING),"100",0,"b",0);
			AssertDataFieldContent(r,"This is 100_1 a_0.".getBytes(Record.ASCII_ENCODING),"100",1,"a",0);
			AssertDataFieldContent(r,"This is 100_1 b_0.".getBytes(Record.ASCII_ENCODING),"100",1,"b",0);
			AssertDataFieldContent(r,"This is 200_0 a_0.".getBytes(Record.ASCII_ENCODING),"200",0,"a",0);
			AssertDataFieldContent(r,"This is 200_0 b_0.".getBytes(Record.ASCII_ENCODING),"200",0,"b",0);
			AssertDataFieldContent(r,"This is 200_0 b_1.".getBytes(Record.ASCII_ENCODING),"200",0,"b",1);
			AssertDataFieldContent(r,"This is 200_0 b_2.".getBytes(Record.ASCII_ENCODING),"200",0,"b",2);
			AssertDataFieldContent(r,"This is A10_0 a_0.".getBytes(Record.ASCII_ENCODING),"A10",0,"a",0);
			AssertDataFieldContent(r,"This is A10_0 b_0.".getBytes(Record.ASCII_ENCODING),"A10",0,"b",0);
			AssertDataFieldContent(r,"This is ZZ9_0 a_0.".getBytes(Record.ASCII_ENCODING),"ZZ9",0,"a",0);
			AssertDataFieldContent(r,"This is ZZ9_0 b_0.".getBytes(Record.ASCII_ENCODING),"ZZ9",0,"b",0);
			AssertDataFieldContent(r,"This is ZZ9_0 b_1.".getBytes(Record.ASCII_ENCODING),"ZZ9",0,"b",1);
			AssertDataFieldContent(r,"This is ZZ9_0 b_2.".getBytes(Record.ASCII_ENCODING),"ZZ9",0,"b",2);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UnsupportedEncodingException");
		}
	}

	/**
	 * Writes the new content, reads it back, then checks all data fields, so an offset error
	 * caused by the change in length would show up.
	 */
	private void AssertControlFieldChangedCorrectly(Record r, byte[] target,String identifier,int index) {
		r.getControlFields(identifier)[index].setContent(target);
		AssertControlFieldContent(r,target,identifier,index);
		assertBasicRecordDataFields(r);
	}
		
	/**
	 * Builds a Record from "<testfile>.mrc" in the fixture directory.
	 */
	static Record GetTestRecord(String testfile) {
		Record returnRecord;
		
		Byte[] data = GetTestData(testfile + ".mrc");
		returnRecord = new Record(data);
		
		return returnRecord;
	}

	/**
	 * Reads a whole file one byte at a time into a boxed Byte array sized from File.length. Any
	 * exception is rethrown as RuntimeException("file not found").
	 */
	private static Byte[] GetTestData(String testfile) {
		try
		{
			String rootpath  = TEST_DATA_ROOT +  testfile;
			File f = new File(rootpath);
			// The cast to int assumes the fixtures are smaller than 2 GB.
			int size = (int)f.length();
			Byte bytearray  [] = new Byte[size];
			FileInputStream in2 = new FileInputStream(f);
			int b2 ;
			int x = 0;
			// read returns 0 to 255 or -1 at the end, and the cast to byte keeps the low eight
			// bits.
			while ((b2 = in2.read()) !=-1)
				bytearray[x++] = (byte)b2;
			in2.close();
			
			return bytearray;
			
		}catch(Exception e){
		 	e.printStackTrace();
		 	throw new RuntimeException("file not found");
		}
	}

	/**
	 * Reads a whole file into a primitive byte array in a single read call, for code that needs
	 * raw bytes.
	 */
	private static byte[] GetRawTestData(String testfile) {
		try
		{
			String rootpath  = TEST_DATA_ROOT +  testfile;
			File f = new File(rootpath);
			int size = (int)f.length();
			byte bytearray  [] = new byte[size];
			FileInputStream in2 = new FileInputStream(f);
			int x = 0;
			in2.read(bytearray);
			in2.close();
			
			return bytearray;
			
		}catch(Exception e){
		 	e.printStackTrace();
		 	throw new RuntimeException("file not found");
		}
	}

	/**
	 * Writes bytes into the fixture directory, replacing any existing file with the same name.
	 */
	private void PutRawTestData(String testfile,byte[] data) {
		try
		{
			String rootpath  = TEST_DATA_ROOT +  testfile;
			File f = new File(rootpath);
			FileOutputStream out2 = new FileOutputStream(f);
			out2.write(data);
			out2.close();
			
		}catch(Exception e){
		 	e.printStackTrace();
		 	throw new RuntimeException("file not found");
		}
	}

	/**
	 * Fetches occurrence index of the given control tag and compares its bytes. A failure on the
	 * length check means the occurrence does not exist.
	 */
	private void AssertControlFieldContent(Record r, byte[] target,String identifier, int index) {
		ControlField[] cf001 = r.getControlFields(identifier);
		Assert.assertNotNull(cf001);
		Assert.assertTrue(cf001.length > index);
		assertByteArraysTheSame(target,cf001[index].getContent());			
	}
	
	/**
	 * Looks up occurrence fieldIndex of a data tag, then occurrence subFieldIndex of a subfield
	 * code, and compares the content bytes.
	 */
	private void AssertDataFieldContent(Record r, byte[] target, String fieldIdentifier,int fieldIndex, String subfieldIdentifier, int subFieldIndex) {
		DataField[] dfs = r.getDataFields(fieldIdentifier);
		Assert.assertNotNull("expected fields missing, received null",dfs);
		Assert.assertTrue(dfs.length > fieldIndex);
		Subfield[] sfs = dfs[fieldIndex].getSubfields(subfieldIdentifier);
		Assert.assertNotNull("expected subfields missing, received null",sfs);
		Assert.assertTrue("number of subfields was too short",sfs.length > subFieldIndex);
		assertByteArraysTheSame(target,sfs[subFieldIndex].getContent());			
		
	}
	
	/**
	 * Requires isValid false and exactly one validation failure of the given class. The message is
	 * compared only when one is given.
	 */
	private void AssertValidationFailure(Record test,Class expected, String message) {
		Assert.assertFalse("Record should not be valid",test.isValid());
		ValidationFailure[] failures = test.validate();
		// A fixture with a second defect would fail this test even if the expected failure were
		// present.
		Assert.assertEquals(1,failures.length);
		Assert.assertEquals(expected,failures[0].getClass());
		if ( message != null ) Assert.assertEquals(message,failures[0].getMessage());		
	}

	/**
	 * Unboxes both arrays and delegates to the primitive comparison.
	 */
	private void assertByteArraysTheSame(Byte[] achar, Byte[] bchar) {
		assertByteArraysTheSame(ByteArrayHelper.ByteTobyte(achar),ByteArrayHelper.ByteTobyte(bchar));
	}
	private void assertByteArraysTheSame(Byte[] achar, byte[] bchar) {
		assertByteArraysTheSame(ByteArrayHelper.ByteTobyte(achar),bchar);
	}
	
	/**
	 * Checks the lengths first. Then, at the first byte that differs, the assertion fails with a
	 * message that shows both whole arrays decoded as ASCII.
	 */
	static void assertByteArraysTheSame(byte[] achar, byte[] bchar) {
		
		// check both are the same length
		Assert.assertEquals("lengths differ: ",achar.length,bchar.length);
		
		// check each character has the correct value
		String errmsg = "";
		// errmsg stays empty while bytes match, so a message is built only at the failing byte.
		for (int x = 0 ; x < bchar.length; x++) {
			if ( achar[x] != bchar[x] ) {
				errmsg = getByteDifferenceMessage(achar,bchar,x);
			}
			Assert.assertEquals(errmsg,achar[x],bchar[x]);
		}

	}

	/**
	 * Builds a message from both arrays decoded as ASCII on separate lines. The start and end
	 * values around index x are computed but not applied.
	 */
	private static String getByteDifferenceMessage(byte[] achar,byte[] bchar, int x) {
		
		String curerr = "";
		
		int start = Math.max(0, x-10);
		int end = Math.min(achar.length, x+10);
		
		try {
			curerr+= "\n\n";
			curerr+= new String(achar,Record.ASCII_ENCODING);
			curerr+= "\n";
			curerr+= new String(bchar,Record.ASCII_ENCODING);
			curerr += "\n\n";
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UnsupportedEncoding");
		}
		return curerr;
	}

}
