/*
 * Holds one ISO 2709 record as a boxed byte array and reads or edits it in place. The array holds
 * the 24-byte leader, then a directory of fixed-width entries, then the field data that starts at
 * the base address. Every accessor turns a tag and zero-based occurrence into a directory entry,
 * giving an offset relative to the base address and a length that counts the field terminator.
 * Edits must therefore keep directory offsets, the leader's record length and the base address in
 * step, and the mutating methods do so under a reentrant lock: first the bytes move, then the
 * directory is rewritten, then the length. The class also validates the layout, renders a
 * line-per-field text view, and builds or reads MARC XML DOM trees.
 */
package com.norlerio.data.iso2709;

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

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ControlField, DataField and Subfield wrappers are constructed with a tag, an occurrence and this
 * record; the package-private methods below take that same tag and occurrence pair.
 */
public class Record
{
	/**
	 * The whole record, from the leader through the record terminator. Inserting or removing bytes
	 * assigns a new array to this reference, so no method should keep an earlier reference across
	 * an edit.
	 */
	private Byte[] _bytes;
	/**
	 * Taken by the methods that change the byte layout. Because it is reentrant, addField can hold
	 * it and still call setBytesFromString, which locks it again.
	 */
	private ReentrantLock bytesLock = new ReentrantLock();
	
	/**
	 * Charset name used for tags, control numbers and leader digits; any
	 * UnsupportedEncodingException from it is turned into a RuntimeException by
	 * unsupportedEncoding.
	 */
	public static String ASCII_ENCODING = "ASCII";
	
	/// <summary>
	/// An empty record, guaranteed to be valid
	/// </summary>
	private static Byte[] EMPTY_RECORD = 
	{
        0x30, 0x30, 0x30, 0x34, 0x39, 0x6E, 0x61, 0x20, 0x20, 0x61, 0x32, 0x32, 0x30, 0x30, 0x30, 0x33,
        0x37, 0x20, 0x61, 0x20, 0x34, 0x35, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x31, 0x30,    
		0x30, 0x30, 0x30, 0x30, 0x1E, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
		0x1E, 0x1D
    };

	/**
	 * Read from leader positions 10 and 11, and only the constructor assigns it.
	 */
	private int _indicatorCount;
	private int _identifierLength;

	private static String MARC_XML_DOCUMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<collection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.loc.gov/MARC21/slim http://www.loc.gov/standards/marcxml/schema/MARC21slim.xsd\" xmlns=\"http://www.loc.gov/MARC21/slim\"></collection>";
	private static String MARC_XML_NAMESPACE = "http://www.loc.gov/MARC21/slim";

	/**
	 * Byte values of the ISO 2709 separators: 0x1F starts each subfield, 0x1E (FIELD_TERMINATOR)
	 * ends the directory and every field, and 0x1D (RECORD_TERMINATOR) ends the record.
	 */
	static Byte SUBFIELD_DELIMITER = 0x1F;
	/**
	 * Tags are three bytes; getControlFields and getDataFields reject longer identifiers with
	 * this.
	 */
	static int LENGTH_OF_TAG = 3;
	private static int LENGTH_OF_LEADER = 24;
	/**
	 * One byte. It is used for both the subfield delimiter and the field terminator when positions
	 * and lengths are adjusted.
	 */
	private static int LENGTH_OF_DELIMETER = 1;
	public static Byte FIELD_TERMINATOR = 0x1E;
	public static Byte RECORD_TERMINATOR = 0x1D;
	/**
	 * A space. It fills the indicators of a new data field, and renderDataField shows it as a
	 * backslash.
	 */
	private static Byte EMPTY_INDICATOR = 0x20;
	/**
	 * These three come from leader positions 20, 21 and 22, and set the width of each part of a
	 * directory entry.
	 */
	private int _lengthOfLengthOfField;
	private int _lengthOfFieldAddress;
	private int _lengthOfImplentationDefinedSection;
	/**
	 * Cached copy of leader positions 12 to 16; setBaseAddressOfData writes both, so they stay
	 * equal.
	 */
	private int _baseAddressOfData = -1;
	/**
	 * Byte of the digit '0'. Subtracting it from a digit byte gives the digit's value.
	 */
	private static byte ASCII_INTEGER_OFFSET = 0x30;
	static String MARC_SLIM_SCHEMA = "http://www.loc.gov/MARC21/slim";

	/// <summary>
	/// Create a new Record object, which has the default constructor
	/// </summary>
	public Record() {
		this(EMPTY_RECORD.clone());
	}
	
	/// <summary>
	/// Create a new Record object, which has the default constructor
	/// </summary>
	/// <param name="controlNumber"></param>
	public Record(String controlNumber) {
		// Goes through the private constructor, which rejects a non-ASCII control number before
		// writing it into field 001.
		this(controlNumber, EMPTY_RECORD.clone());
	}
	
	/// <summary>
	/// Create a new Record object, which has the default constructor
	/// </summary>
	/// <param name="document"></param>
	public Record(Document document) {
		// Starts from an empty control number; setFieldsFromDom then replaces it when the document
		// has a 001 controlfield.
		this("");
		setFieldsFromDom(document);
	}
	
	/// <summary>
	/// Parse an ISO2709 record and set its control number
	/// </summary>
	/// <param name="controlNumber"></param>
	/// <param name="bytes"></param>
	private Record(String controlNumber, Byte[] bytes)
	{
		this(bytes);
		// Rejects characters that do not survive an ASCII round trip, so the getBytes call below
		// cannot substitute replacement bytes for them.
		validateForAscii(controlNumber);
		try { //this wont have control characters
			// Rewrites the content of occurrence 0 of tag 001 through the directory, adjusting its
			// entry, later offsets and the record length for the size change.
			setFieldBytes("001", 0, controlNumber.getBytes(ASCII_ENCODING));
		} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
    }

	/// <summary>
	/// Parse an ISO2709 record
	/// </summary>
	/// <param name="bytes"></param>
	public Record(byte[] bytes)  
	{
		// Boxes the primitive bytes and parses them the same way as the Byte[] constructor.
		this(ByteArrayHelper.byteToByte(bytes));
	}
	
	/// <summary>
	/// Parse an ISO2709 record
	/// </summary>
	/// <param name="bytes"></param>
	public Record(Byte[] bytes) {
		
		// Only the leader is parsed here; the directory and fields are read on demand from _bytes.
		// A non-digit in any of these positions except 22 makes getIntFromBytes throw
		// IllegalArgumentException out of the constructor.
		_bytes = bytes;
		_indicatorCount = getIntFromBytes(10, 1);
		_identifierLength = getIntFromBytes(11, 1);
		// Field addresses in the directory are relative to this value; for example, base 49 and
		// field address 10 put the field at byte 59.
		_baseAddressOfData = getIntFromBytes(12, 5);
		_lengthOfLengthOfField = getIntFromBytes(20, 1);
		_lengthOfFieldAddress = getIntFromBytes(21, 1);
		
		try{
			// Position 22 alone may be non-numeric, for instance blank. The exception is caught
			// and the implementation-defined section is taken as zero bytes wide.
			_lengthOfImplentationDefinedSection = getIntFromBytes(22, 1);
		} catch (IllegalArgumentException e) {
			//set it at zero if its blank
			_lengthOfImplentationDefinedSection = 0;
		}
	}

	public byte getLeaderByte(int index) {
		
		// Only leader positions 5 to 23 are exposed. The record length in 0 to 4, and anything
		// past the leader, raise IllegalArgumentException.
		if (index < 5 || index > 23) {
			throw new IllegalArgumentException();
		}
		
		return _bytes[index];
	}

	static void unsupportedEncoding() {
		// Every catch of UnsupportedEncodingException in this class ends here, turning the checked
		// exception into an unchecked one.
		throw new RuntimeException("Encoding ASCII, not supported");
	}
	
	/// <summary>
	/// The length of the record as an integer
	/// </summary>
	public int getLength() {
		// Parsed from the five leader digits on every call, not cached, so it reflects
		// updateLength at once; for example, "00049" gives 49.
		return getIntFromBytes(0, 5);
	}
	
	/// <summary>
	/// The number of indicators a datafield has
	/// </summary>
	public int getIndicatorCount() {
		return _indicatorCount;
	}

	/// <summary>
	/// The length of a field identifier
	/// </summary>
	public int getIdentifierLength() {
		return _identifierLength;
	}

	/// <summary>
	/// The status of the record
	/// </summary>
	public char getStatus() {
		return getCharFromBytes(5);
	}
	
	public void setStatus(char status) {
		// Status and type are leader bytes 5 and 6, written in place. The char is narrowed to its
		// low byte, and the record length and directory are unaffected.
		setByteFromChar(5, status);
	}
	
	/// <summary>
	/// The type of record, such as a map or a serial
	/// </summary>
	public char getTypeOfRecord() {
		return getCharFromBytes(6);
	}
	
	public void setTypeOfRecord(char type) {
		setByteFromChar(6, type);
	}
	
	/// <summary>
	/// The control number of the record
	/// </summary>
	public String getControlNumber() {

		// Takes the 001 content without its terminator and decodes it as ASCII; a record without
		// a 001 gives null.
		Byte[] fieldBytes = getFieldBytes("001", 0);
		
		String controlNumber = null;
		
		try {
			if (fieldBytes != null) {
				controlNumber = new String(ByteArrayHelper.ByteTobyte(fieldBytes), ASCII_ENCODING);
			}
		} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
		
		return controlNumber;
	}
	
	public void setControlNumber(String controlNumber) {
		try {
			// A record without a 001 gets one; otherwise the first 001's content is replaced.
			if (!findField("001", 0).found) {
				addControlField("001", controlNumber.getBytes(ASCII_ENCODING));
			} else {
				setFieldBytes("001", 0, controlNumber.getBytes(ASCII_ENCODING));
			}
		} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
	}
	
	/// <summary>
	/// All of the control fields in this Record
	/// </summary>
	public ControlField[] getControlFields()
	{
		// Each wrapper gets the tag and the per-tag occurrence number that getFieldEntries
		// assigns, in directory order.
		FieldEntry[] fieldEntries = getFieldEntriesStartingWith("00");

		ControlField[] fields = new ControlField[fieldEntries.length];
		
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new ControlField(fieldEntries[i].identifier,
					fieldEntries[i].occurrence, this);
		}
		
		return fields;
	}
	
	/// <summary>
	/// All of the control fields with that have indentifier
	/// </summary>
	/// <param name="identifier"></param>
	/// <returns></returns>
	public ControlField[] getControlFields(String identifier)
	{
		// The identifier must begin with "00" and be no longer than a tag; shorter strings pass
		// both checks.
		if (!identifier.startsWith("00"))
		{
			throw new NotAControlFieldException();
		}
		
		if (identifier.length() > Record.LENGTH_OF_TAG)
		{
			throw new InvalidIdentifierException();
		}

		// Wrappers are numbered 0 to count - 1 under this identifier, matching the occurrence
		// numbers findField counts.
		int count = getFieldCount(identifier);
		ControlField[] fields = new ControlField[count];
		
		for (int i = 0; i < count; i++)
		{
			fields[i] = new ControlField(identifier, i, this);
		}
		
		return fields;
	}
	
    /// <summary>
    /// All of the data fields in this Record
    /// </summary>
	public DataField[] getDataFields()
	{
		// Built from the entries getFieldEntriesNotStartingWith selects for "00", keeping
		// directory order and per-tag occurrence numbers.
		FieldEntry[] fieldEntries = getFieldEntriesNotStartingWith("00");
		DataField[] fields = new DataField[fieldEntries.length];
		
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = new DataField(fieldEntries[i].identifier,
					fieldEntries[i].occurrence, this);
		}

		return fields;
	}
	
	/// <summary>
	/// All of the data fields with that have indentifier
	/// </summary>
	/// <param name="identifier"></param>
	/// <returns></returns>
	public DataField[] getDataFields(String identifier)
	{
		// Mirrors getControlFields(String): an identifier with a "00" prefix is refused here, as
		// is one longer than a tag.
		if (identifier.startsWith("00"))
		{
			throw new NotADataFieldException();
		}

		if (identifier.length() > Record.LENGTH_OF_TAG)
		{
			throw new InvalidIdentifierException();
		}

		int count = getFieldCount(identifier);
		DataField[] fields = new DataField[count];
        
		for (int i = 0; i < count; i++)
		{
			fields[i] = new DataField(identifier, i, this);
		}
		
		return fields;
	}
	
	/// <summary>
    /// Checks if two Record objects have the same data
    /// </summary>
    /// <param name="other">the Record to compare with this one</param>
    /// <returns>true if the records have the same contents</returns>
	public boolean Equals(Object other)
    {
        // Equality is byte-for-byte over the whole record, leader and directory included. Two
        // records with the same fields stored in a different order therefore compare unequal.
        if (!(other instanceof Record))
        {
            return false;
        }

        Record otherRecord = (Record) other;

        if (_bytes.length != otherRecord._bytes.length)
        {
            return false;
        }

        for (int i = 0; i < _bytes.length; i++)
        {
            if (!_bytes[i].equals(otherRecord._bytes[i]))
            {
                return false;
            }
        }

        return true;
    }

    /// <summary>
    /// Get this Records hashcode
    /// </summary>
    /// <returns>an integer hashcode</returns>
	public int getHashCode()
    {
		// Adds the signed byte values; bytes 0x30 and 0x31 give 97, and bytes from 0x80 up
		// subtract. Records that Equals accepts always produce the same sum.
		int hashValue = 0;
		
        for (int i = 0; i < _bytes.length; i++)
        {
        	hashValue += _bytes[i];
        }
        
        return hashValue;
    }
	
    /// <summary>
    /// Determines if the current Record is valid
    /// </summary>
    /// <returns>true if this data is ISO2709</returns>
	public boolean isValid()
	{
		if (validate().length == 0)
		{
			return true;
		}

		return false;
	}
	
    /// <summary>
    /// Checks this Record, and returns a list of problems this has with it
    /// </summary>
    /// <returns>A list of problems with this Record. if this is empty, the Record is valid</returns>
    public ValidationFailure[] validate()
    {
    	// Failures are gathered in order. When the leader's length or base address is wrong, the
    	// remaining checks are skipped, because they locate fields through that directory.
    	ArrayList<ValidationFailure> failures = new ArrayList<ValidationFailure>();

        if (checkLeader(failures))
        {
            checkControlNumber(failures);
            checkTagCharacters(failures);
            checkNumberOfIndicators(failures);
            checkIndicatorsForAscii(failures);
            checkFieldTerminators(failures);
            checkRecordTerminator(failures);
        }
        
        // Copied by hand into an array; an empty array means the record passed every check.
        ValidationFailure[] failureArray = new ValidationFailure[failures.size()];
        
        for (int i = 0; i < failures.size(); i++) {
        	failureArray[i] = failures.get(i);
        }

        return failureArray;
    }

    /// <summary>
    /// Copies record data to a buffer, in ISO2709
    /// </summary>
    /// <returns>a buffer of ISO2709 data</returns>
    public byte[] ToISO2709()
    {
    	return ByteArrayHelper.ByteTobyte(_bytes);
    }
	
    /**
     * Builds a text view with CRLF line ends: "=LDR  " and the leader, then one "=tag  " line per
     * control field, then one per data field, each group in directory order.
     */
    public String toTextDisplayFormat()
    {
    	ControlField[] controlFields = getControlFields();
    	DataField[] dataFields = getDataFields();
    	Byte[] leader = getLeader();

    	StringBuilder strBuilder = new StringBuilder();

    	try {
	    	strBuilder.append("=LDR  ");
	    	strBuilder.append(new String(ByteArrayHelper.ByteTobyte(leader), "UTF8"));
	    	strBuilder.append("\r\n");
	
	    	for (int i = 0; i < controlFields.length; i++)
	    	{
	    		renderControlField(controlFields, strBuilder, i);
	    	}
	    	
	    	for (int i = 0; i < dataFields.length; i++) {
	    		renderDataField(dataFields, strBuilder, i);
	    	}
    	
    	} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
    	
    	return strBuilder.toString();
    }
	
	/**
	 * Builds a new namespace-aware DOM with a record root that holds leader, controlfield and
	 * datafield elements in the MARC slim namespace. Tag, indicator and subfield code values go
	 * into attributes without a namespace. Checked parser, DOM and encoding exceptions are
	 * rethrown wrapped in RuntimeException.
	 */
	public Document toMarcXml() 
	{
		DocumentBuilderFactory factory;
		try {
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.newDocument();
		    
			Element recordEl = document.createElementNS(Record.MARC_SLIM_SCHEMA, "record");
			document.appendChild(recordEl);
	
			Element leaderEl = document.createElementNS(Record.MARC_SLIM_SCHEMA, "leader");
			recordEl.appendChild(leaderEl);
			// The leader text is the first 24 bytes decoded as UTF-8.
			leaderEl.setTextContent(new String(ByteArrayHelper.ByteTobyte(getLeader()), "UTF8"));
			
			for (ControlField field : getControlFields()) {
				Element controlFieldEl = document.createElementNS(Record.MARC_SLIM_SCHEMA, "controlfield");
				recordEl.appendChild(controlFieldEl);
				controlFieldEl.setAttribute("tag", field.getIdentifier());
				controlFieldEl.setTextContent(field.getContent("UTF8"));
			}
			
			for (DataField dataField : getDataFields()) {
				Element dataFieldEl = document.createElementNS(Record.MARC_SLIM_SCHEMA, "datafield");
				recordEl.appendChild(dataFieldEl);
				dataFieldEl.setAttribute("tag", dataField.getIdentifier());
				// Only indicators 0 and 1 are written, as ind1 and ind2.
				dataFieldEl.setAttribute("ind1", dataField.getIndicatorAsString(0));
				dataFieldEl.setAttribute("ind2", dataField.getIndicatorAsString(1));
				
				// Subfields become child elements in the order the wrapper returns them, each with
				// its code as an attribute and its UTF-8 content as text.
				for (Subfield subfield : dataField.getSubfields()) {
					Element subfieldEl = document.createElementNS(Record.MARC_SLIM_SCHEMA, "subfield");
					dataFieldEl.appendChild(subfieldEl);
					subfieldEl.setAttribute("code", subfield.getIdentifier());
					subfieldEl.setTextContent(subfield.getContent("UTF8"));
				}
			}
			
			return document;
			
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (DOMException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes "=tag  ", then each of the record's indicators with a space shown as a backslash,
	 * then each subfield as "$", its code and its UTF-8 content. For example, tag 245 with
	 * indicators '1' and ' ' and subfield a "Title" gives "=245  1\$aTitle".
	 */
	private void renderDataField(DataField[] dataFields,
			StringBuilder strBuilder, int i) throws UnsupportedEncodingException
	{
		strBuilder.append("=");
		strBuilder.append(dataFields[i].getIdentifier());
		strBuilder.append("  ");
		
		for (int j = 0; j < this.getIndicatorCount(); j++) 
		{
			char c = dataFields[i].getIndicator(j);
			
			if (c == EMPTY_INDICATOR)
			{
				strBuilder.append('\\');
			}
			else
			{
				strBuilder.append(c);
			}
		}

		Subfield[] subfields = dataFields[i].getSubfields();
		
		for (int j = 0; j < subfields.length; j++) 
		{
			strBuilder.append("$");
			strBuilder.append(subfields[j].getIdentifier());
			strBuilder.append(new String(subfields[j].getContent(), "UTF8"));
		}

		strBuilder.append("\r\n");
	}

	private void renderControlField(ControlField[] controlFields,
			StringBuilder strBuilder, int i) throws UnsupportedEncodingException
	{
		strBuilder.append("=");
		strBuilder.append(controlFields[i].getIdentifier());
		strBuilder.append("  ");

		// Only field 008 gets the positional blank-to-backslash treatment; every other control
		// field is copied as it is.
		if (controlFields[i].getIdentifier().equals("008")) 
		{
			handle008Formatting(strBuilder, new String(controlFields[i].getContent(), "UTF8"));
		}
		else
		{
			strBuilder.append(new String(controlFields[i].getContent(), "UTF8"));
		}
		
		strBuilder.append("\r\n");
	}

	/**
	 * Copies the first 40 characters. Spaces become backslashes only in positions 6, 11 to 17, 22
	 * to 34 and 38 to 39; positions 0 to 5, 7 to 10, 18 to 21 and 35 to 37 are copied unchanged. A
	 * string shorter than 40 makes substring throw StringIndexOutOfBoundsException, and characters
	 * from position 40 on are not written.
	 */
	private void handle008Formatting(StringBuilder strBuilder, String str) 
	{
		strBuilder.append(str.substring(0, 6));
		strBuilder.append(str.substring(6, 7).replace(' ', '\\'));
		strBuilder.append(str.substring(7, 11));
		strBuilder.append(str.substring(11, 15).replace(' ', '\\'));
		strBuilder.append(str.substring(15, 18).replace(' ', '\\'));
		strBuilder.append(str.substring(18, 22));
		strBuilder.append(str.substring(22, 35).replace(' ', '\\'));
		strBuilder.append(str.substring(35, 38));
		strBuilder.append(str.substring(38, 40).replace(' ', '\\'));
	}

	private void checkRecordTerminator(ArrayList<ValidationFailure> failures)
    {
        // Only the final byte is examined.
        if (!_bytes[_bytes.length - 1].equals(RECORD_TERMINATOR))
        {
            failures.add(new MissingRecordTerminator());
        }
    }

	private void checkFieldTerminators(ArrayList<ValidationFailure> failures)
    {
        // Directory lengths count the terminator, so each data field's last byte sits at base +
        // offset + length - 1. For example, base 49, offset 12 and length 30 check byte 90.
        FieldEntry[] entries = getDataFieldEntries();

        for (int i = 0; i < entries.length; i++)
        {
            FindPosition find = findField(entries[i].identifier, entries[i].occurrence);

            // the last byte of the field should be the field terminator
            if (find.found)
            {
                // The first miss records a single failure and stops the scan.
                if (!getBytes(find.index + getBaseAddressOfData() + find.length - 1, 1)[0].equals(FIELD_TERMINATOR))
                {
                    failures.add(new MissingFieldTerminators());
                    return;
                }
            }
        }
    }

	private void checkIndicatorsForAscii(ArrayList<ValidationFailure> failures)
    {
        // The flag carries the inner break out to the outer loop, so at most one
        // NonAsciiIndicators failure is added.
        boolean found = false;

        DataField[] fields = getDataFields();

        for (int i = 0; i < fields.length; i++)
        {
            DataField field = fields[i];

            for (int j = 0; j < getIndicatorCount(); j++)
            {
                // Indicators may be any byte from 0x20 to 0x7E, so a blank indicator passes.
                if (!isAsciiGraphic(field.getIndicator(j)))
                {
                    failures.add(new NonAsciiIndicators());
                    found = true;
                    break;
                }
            }

            if (found)
            {
                break;
            }
        }
    }

	private void checkNumberOfIndicators(ArrayList<ValidationFailure> failures)
    {
        FieldEntry[] entries = getDataFieldEntries();

        int indicators = getIndicatorCount();

        for (int i = 0; i < entries.length; i++)
        {
            Byte[] bytes = getFieldBytes(entries[i].identifier, entries[i].occurrence);

            // The byte right after the indicators must be the subfield delimiter; with two
            // indicators, content byte 2 must be 0x1F, and a field with no byte there fails too.
            // At most one failure is reported.
            if (bytes.length <= indicators || !bytes[indicators].equals(SUBFIELD_DELIMITER))
            {
                failures.add(new WrongNumberOfIndicators());
                break;
            }
        }
    }

	private void checkControlNumber(ArrayList<ValidationFailure> failures)
    {
        // Exactly one 001 is required; a missing one and duplicates are reported as different
        // failures.
        ControlField[] fields = getControlFields("001");

        if (fields.length == 0)
        {
            failures.add(new MissingControlNumber());
        }
        else if (fields.length > 1)
        {
            failures.add(new MoreThanOneControlNumber());
        }

        // The first 001 must also sit at relative offset 0, directly at the base address, have a
        // non-zero directory length, and hold only bytes 0x21 to 0x7E.
        FindPosition find = findField("001", 0);

        if (find.found)
        {
            if (find.index > 0)
            {
                failures.add(new ControlNumberNotAtStartOfRecord());
            }

            if (find.length == 0)
            {
                failures.add(new ZeroLengthControlNumber());
            }

            if (find.length > 0)
            {
                if (!isAscii(fields[0].getContent()))
                {
                    failures.add(new NonAsciiControlNumber());
                }
            }
        }
    }

    private void checkTagCharacters(ArrayList<ValidationFailure> failures)
    {
        // Any entry the NonAsciiCharactersDelegate accepts with an empty prefix adds one
        // NonAsciiTags failure, however many tags match.
        FieldEntry[] entries = getFieldEntries("", new NonAsciiCharactersDelegate());

        if (entries.length > 0)
        {
            failures.add(new NonAsciiTags());
        }
    }

    /**
     * Accepts 0x20 to 0x7E, space included. The char is narrowed to a byte first, so a char of
     * 0xE9 becomes -23 and is rejected as below 0x20.
     */
    static boolean isAsciiGraphicChar(char value)
    {
        if (((byte) value) < 0x20 || ((byte) value) > 0x7e)
        {
            return false;
        }

        return true;
    }
    
    private boolean isAsciiGraphic(char value)
    {
    	return isAsciiGraphicChar(value);
    }
    
    private boolean isAscii(String value)
    {
        boolean result = false;
        
        try {
        	result = isAscii(value.getBytes(ASCII_ENCODING));
        } catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
        
        return result;
    }

    /**
     * Stricter than isAsciiGraphicChar: space (0x20) is rejected here, so a control number with an
     * embedded space fails.
     */
    private boolean isAscii(byte[] bytes)
    {

        for (int i = 0; i < bytes.length; i++)
        {
            // 0x21 - 0x7E

            if (bytes[i] < 0x21 || bytes[i] > 0x7E)
            {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Both checks always run, so both failures can be reported together. The byte just before the
     * base address must be the terminator that closes the directory; base 49 requires byte 48 to
     * be 0x1E.
     */
    private boolean checkLeader(ArrayList<ValidationFailure> failures)
    {
        boolean result = true;

        // the length given in the leader must match the actual record length
        if (getLength() != _bytes.length)
        {
            failures.add(new RecordLengthMismatch(getLength(), _bytes.length));
            result = false;
        }

        // the base address of data should be immediately after the directory
        if (!_bytes[getBaseAddressOfData() - 1].equals(FIELD_TERMINATOR))
        {
            failures.add(new BaseAddressMismatch(getBaseAddressOfData()));
            result = false;
        }

        return result;
    }

    private Byte[] getLeader()
    {
    	return ByteArrayHelper.GetRange(_bytes, 0, LENGTH_OF_LEADER);
    }
    
    
    /*** Control Fields ***/

    /// <summary>
    /// Get all of the control fields
    /// </summary>
    /// <returns>an array of entries in the order in which they are found</returns>
    FieldEntry[] getControlFieldEntries()
    {
        return getFieldEntriesStartingWith("00");
    }

    /// <summary>
    /// Get the number of control fields
    /// </summary>
    /// <returns>An int of control fields in the record. The size of the array from GetControlFieldEntries()</returns>
    int getControlFieldCount()
    {
        return getFieldCountStartingWith("00");
    }
    
    /**
     * Stores the bytes plus a field terminator as a new field placed by tag order, and wraps the
     * occurrence number that addField chose.
     */
    public ControlField addControlField(String tag, byte[] bytes) 
    {
    	int occurence = addField(tag, bytes);
    	return new ControlField(tag, occurence, this);
    }
    
    /*** Data Fields ***/

    /// <summary>
    /// Get all of the data fields
    /// </summary>
    /// <returns>an array of entries in the order in which they are found</returns>
    FieldEntry[] getDataFieldEntries()
    {
        return getFieldEntriesNotStartingWith("00");
    }

    /// <summary>
    /// Get the number of data fields
    /// </summary>
    /// <returns>an int of data fields in the record, the size of the array from GetDataFieldEntries()</returns>
    int getDataFieldCount()
    {
        return getFieldCountNotStartingWith("00");
    }

    /// <summary>
    /// Check if a byte is a subfield delimeter
    /// </summary>
    /// <param name="value"></param>
    /// <returns>true if the byte is the subfield delimiter</returns>
    private boolean isSubfieldDelimiter(Byte value)
    {
        return value.equals(SUBFIELD_DELIMITER);
    }

    /// <summary>
    /// Get the number of subfields in a data field
    /// </summary>
    /// <param name="identifier">the 3 character data feild</param>
    /// <param name="occurrence">the occurrence number, starting at zero</param>
    /// <returns>The number of subfields in the data field</returns>
    int getSubfieldCount(String tag, int occurrence)
    {
        // Counts every 0x1F in the field content without its terminator, one per subfield.
        // Indicators followed by $a and $b content give 2.
        Byte[] bytes = getFieldBytes(tag, occurrence);

        int total = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            if (isSubfieldDelimiter(bytes[i]))
            {
                total++;
            }
        }

        return total;
    }
    
	/// <summary>
	/// Add a data field to the Record
	/// </summary>
	/// <param name="identifier"></param>
	/// <returns></returns>
	public DataField addDataField(String identifier)
	{
		// A new data field holds only its indicators, one space for each indicator in the leader
		// count. With two indicators, the stored field is three bytes once addField appends the
		// terminator.
		Byte[] indicators = new Byte[getIndicatorCount()];
		ByteArrayHelper.Fill(indicators, EMPTY_INDICATOR);

		int occurrence = addField(identifier, indicators);
		return new DataField(identifier, occurrence, this);
	}
	
    /// <summary>
    /// Append a subfield to the Record
    /// </summary>
    /// <param name="identifier">the 3 letter identifer of the data field</param>
    /// <param name="fieldOccurrence">the zero based occurrence number of the data field</param>
    /// <param name="subfieldName">the single character name of the subfield</param>
    /// <param name="subfieldContent">the byte content of the subfield</param>
    /// <returns>A wrapper class of the subfield</returns>
    Subfield addSubfield(String identifier, int fieldOccurrence, String subfieldName, byte[] subfieldContent)
    {
    	try {
        	// The whole insert runs under the lock, so other locked edits see the byte shift, the
        	// directory rewrite and the length update together.
        	bytesLock.lock();
			
	        FindPosition find = findField(identifier, fieldOccurrence);
	        if (!find.found)
	        {
	            throw new FieldNotFoundException();
	        }
	        
	        int startIndex = getIdentifierLength() - 1;
	        // Absolute position of the field's terminator. Inserting there makes the new subfield
	        // the last one, just before the terminator; base 49, offset 12 and length 30 give 90.
	        int index = getBaseAddressOfData() + find.index + find.length - Record.LENGTH_OF_DELIMETER;
	       
	        // The inserted run is the delimiter, the subfield code and the content, so code "a"
	        // with 5 content bytes adds 7 bytes.
	        byte[] bytes = ByteArrayHelper.Join(new byte[][] {
	        		{ Record.SUBFIELD_DELIMITER.byteValue() },
	        		subfieldName.getBytes(ASCII_ENCODING), 
	        		subfieldContent });
	        
	        _bytes = ByteArrayHelper.InsertAt(_bytes, index, bytes.length);
			ByteArrayHelper.CopyTo(bytes, _bytes, index);
	
	        // Lengthens this field's directory entry and shifts the offsets after it, then raises
	        // the leader length by the same count.
	        updateDirectory(identifier, fieldOccurrence, bytes.length);
	        updateLength(bytes.length);
        } catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
        finally {
        	bytesLock.unlock();
        }
        
        // The added subfield is the field's last, so it takes the last entry's occurrence.
        SubfieldEntry[] entries = getSubfieldEntries(identifier, fieldOccurrence);
        return new Subfield(identifier, fieldOccurrence, subfieldName, entries[entries.length - 1].Occurrence, this);
    }
    
    /// <summary>
    /// The bytes for a field
    /// </summary>
    /// <param name="identifier">the 3 character data feild</param>
    /// <param name="occurrence">the occurrence number, starting at zero</param>
    /// <returns>the content of the field</returns>
    Byte[] getFieldBytes(String identifier, int occurrence)
    {
        // get the position that the field is in
        FindPosition find = findField(identifier, occurrence);

        // Directory lengths include the terminator, so one byte fewer is returned; a field of
        // length 11 at offset 20 with base 49 yields bytes 69 to 78. A missing field gives null.
        if (find.found)
        {
            // return the byte of the data, minus the field terminator
            return getBytes(find.index + getBaseAddressOfData(), find.length - (LENGTH_OF_DELIMETER));
        }

        return null;
    }

    /// <summary>
    /// Change the contents of a field
    /// </summary>
    /// <param name="identifier">the 3 character data feild</param>
    /// <param name="occurrence">the occurrence number, starting at zero</param>
    /// <param name="content">the content of the field</param>
    void setFieldBytes(String identifier, int occurrence, byte[] content)
    {
    	try {
        	bytesLock.lock();
			
	        FindPosition position = findField(identifier, occurrence);
	
	        // A missing tag or occurrence throws FieldNotFoundException before anything changes.
	        if (!position.found)
	        {
	            throw new FieldNotFoundException();
	        }
	
	        // Taking the terminator off the span makes updateField replace only the content,
	        // leaving the existing 0x1E after it.
	        position.length -= Record.LENGTH_OF_DELIMETER;
	
	        // For example, with old content of 10 bytes and new content of 7, the change is -3:
	        // three bytes are removed, the new bytes are copied in, and the entry's length drops
	        // from 11 to 8.
	        updateField(identifier, occurrence, position.index, position.length, content);
    	}
        finally {
        	bytesLock.unlock();
        }
    }
    
	/// <summary>
	/// Remove a data field with the specified identifier and occurrence
	/// </summary>
	/// <param name="identifier">the identifer of the field</param>
	/// <param name="occurrence">the zero-based number of the occurrence to remove</param>
	public void removeDataField(String identifier, int occurrence)
	{
		removeField(identifier, occurrence);
	}

	/// <summary>
	/// Remove a control field with the specified identifier and occurrence
	/// </summary>
	/// <param name="identifier">the identifer of the field</param>
	/// <param name="occurrence">the zero-based number of the occurrence to remove</param>
	public void removeControlField(String identifier, int occurrence)
	{
		removeField(identifier, occurrence);
	}
    
    /// <summary>
    /// Remove a field with the specified identifier and occurrence
    /// </summary>
    /// <param name="identifier">the identifer of the field</param>
    /// <param name="occurrence">the zero-based number of the occurrence to remove</param>
    void removeField(String identifier, int occurrence)
    {
    	try {
	    	bytesLock.lock();
		    
	        // A missing tag or occurrence throws FieldNotFoundException before anything changes.
	        FindPosition find = findField(identifier, occurrence);
	
	        if (!find.found)
	        {
	            throw new FieldNotFoundException();
	        }
	
	        // remove the bytes for the field
	        find.index += getBaseAddressOfData();
	        // The data bytes, terminator included, go first: they lie after the directory, so the
	        // directory positions stay valid for the lookups that follow. Next, updateDirectory
	        // sets this entry's length to 0 and moves later offsets back. It must run before the
	        // entry is removed, because it locates that entry itself.
	        addOrRemoveBytes(find.index, -find.length);
	
	        // update the directory (for data fields, this will only update values
	        // further on than this entry)
	        updateDirectory(identifier, occurrence, -find.length);
	
	        // remove the entry for the field
	        addOrRemoveBytes(getIndexOfDirectoryEntry(identifier, occurrence) + Record.LENGTH_OF_LEADER, -getDirectoryEntryLength());
	
	        // update the length and base address of data
	        updateLength(-find.length - getDirectoryEntryLength());
	        // The leader length drops by the field plus one entry, and the base moves back one
	        // entry. For example, a 30-byte field with 12-byte entries cuts the length by 42 and
	        // the base by 12. The base is corrected last because getIndexOfDirectoryEntry sizes
	        // the directory from it.
	        DeltaBaseAddressOfData(-getDirectoryEntryLength());
    	} finally {
    		bytesLock.unlock();
    	}
    }
    
    /// <summary>
    /// Get the number of the number of fields with the same identifer
    /// </summary>
    /// <param name="identifier">the identifer of the field</param>
    /// <returns>an integer which is the number of fields with the same identifier</returns>
    int getFieldCount(String identifier)
    {
        return getFieldCountStartingWith(identifier);
    }

    /*** Subfields ***/

    /// <summary>
    /// Get a subfield
    /// </summary>
    /// <param name="identifier">the 3 character data feild</param>
    /// <param name="occurrence">the occurrence number, starting at zero</param>
    /// <param name="subfieldName">the subfield name</param>
    /// <param name="subfieldOccurrence">the occurrence number, starting at zero</param>
    /// <returns>the content of the field</returns>
    Byte[] getSubfieldBytes(String identifier, int occurrence, String subfieldName, int subfieldOccurrence)
    {
        FindPosition find = findSubfield(identifier, occurrence, subfieldName, subfieldOccurrence);
        
        if (find.found)
        {
            // return the content of the subfield if it was found
            return getBytes(find.index + this.getBaseAddressOfData(), find.length);
        }

        // Unlike getFieldBytes, a missing field or subfield throws FieldNotFoundException instead
        // of returning null.
        throw new FieldNotFoundException();
    }

    /// <summary>
    /// Get all of the subfield entries
    /// </summary>
    /// <param name="identifier"></param>
    /// <param name="occurrence"></param>
    /// <returns>an array of SubfieldEntry containing the field names and occurrence numbers of the subfields</returns>
    SubfieldEntry[] getSubfieldEntries(String identifier, int occurrence)
    {
    	// Skips the indicators at the start of the field content before scanning for delimiters.
    	Byte[] fieldContent = ByteArrayHelper.GetRange(getFieldBytes(identifier, occurrence), getIndicatorCount());

        ArrayList<SubfieldEntry> entries = new ArrayList<SubfieldEntry>();

        Hashtable<String, Integer> occurrenceTable = new Hashtable<String, Integer>();
        
        try {
	        for (int i = 0; i < fieldContent.length; i++)
	        {
	            if (fieldContent[i].equals(SUBFIELD_DELIMITER))
	            {
	                // The subfield code is the identifierLength - 1 bytes after each delimiter;
	                // with identifier length 2, that is one byte.
	                Byte[] identifierBytes = ByteArrayHelper.GetRange(fieldContent,
	                			i + LENGTH_OF_DELIMETER, 
	                			getIdentifierLength() - LENGTH_OF_DELIMETER);
	                
	                String subfieldIdentifier = new String(ByteArrayHelper.ByteTobyte(identifierBytes), ASCII_ENCODING);
	
	                // Counters per code start at 0, so codes a, b, a yield the entries (a,0),
	                // (b,0), (a,1).
	                if (occurrenceTable.get(subfieldIdentifier) == null)
	                {
	                	occurrenceTable.put(subfieldIdentifier, 0);
	                }
	                else
	                {
	                	occurrenceTable.put(subfieldIdentifier, occurrenceTable.get(subfieldIdentifier) + 1);
	                }
	
	                entries.add(new SubfieldEntry(subfieldIdentifier, occurrenceTable.get(subfieldIdentifier)));
	            }
	        }
	    } catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
        
        SubfieldEntry[] entryArray = new SubfieldEntry[entries.size()];
                
        for (int i = 0; i < entries.size(); i++) {
        	entryArray[i] = entries.get(i);
        }
        
        return entryArray;
    }

    /// <summary>
    /// Change the contents of a subfield
    /// </summary>
    /// <param name="identifier">the 3 character data feild</param>
    /// <param name="occurrence">the occurrence number, starting at zero</param>
    /// <param name="subfieldName">the subfield name</param>
    /// <param name="subfieldOccurrence">the occurrence number, starting at zero</param>
    void setSubfieldBytes(String identifier, int occurrence, String subfieldName, int subfieldOccurrence, byte[] content)
    {
        // Content holding 0x1F would be read back as extra subfields, so it is refused before
        // locking, with the offset of the delimiter in the message.
        int index = ByteArrayHelper.IndexOf(content, SUBFIELD_DELIMITER.byteValue(), 0);

        if (index != -1)
        {
            throw new SubfieldDelimiterException(String.format("Content content a delimiter at offset %d", Integer.valueOf(index)));
        }

        try {
        	bytesLock.lock();
	        // The span findSubfield returns is relative to the base and excludes the delimiter and
	        // code, so updateField replaces only the content.
	        FindPosition find = findSubfield(identifier, occurrence, subfieldName, subfieldOccurrence);
	
	        if (!find.found)
	        {
	            throw new FieldNotFoundException();
	        }
	
	        updateField(identifier, occurrence, find.index, find.length, content);
        } finally {
        	bytesLock.unlock();
        }
    }
    
	/// <summary>
	/// Changes the value of an indicator
	/// </summary>
	/// <param name="identifier">the field identifier</param>
	/// <param name="occurrence">the occurrence of the field</param>
	/// <param name="indicatorIndex">the index number of the indicator</param>
	/// <param name="indicator">the new indicator value</param>
	void setIndicatorByte(String identifier, int occurrence, int indicatorIndex, Byte indicator)
	{
        try {
        	bytesLock.lock();

        	FindPosition find = findField(identifier, occurrence);
	        if (!find.found)
	        {
	            throw new FieldNotFoundException();
	        }
	        find.index += getBaseAddressOfData();
	        find.index += indicatorIndex;
	        // Indicators are the first bytes of the field, so indicator 1 of a field at offset 12
	        // with base 49 is byte 62. The field size is unchanged, so no directory or length
	        // update follows.
	        _bytes[find.index] = indicator;
	        
        } finally {
        	bytesLock.unlock();
        }
	}

    /*** Lengths ***/

    /// <summary>
    /// Update the Record length
    /// </summary>
    /// <param name="increment"></param>
    private void updateLength(int increment)
    {
        // Rewrites the five leader digits with zero padding; 00049 plus 7 becomes 00056.
        setBytesFromInt(0, 5, getLength() + increment);
    }

    /// <summary>
    /// Update the base address of data
    /// </summary>
    /// <param name="increment"></param>
    private void DeltaBaseAddressOfData(int increment)
    {
        setBaseAddressOfData(getBaseAddressOfData() + increment);
    }

    /*** ISO2709 Lengths ***/

    /// <summary>
    /// Length of the 'length of a field' field in the directory
    /// </summary>
    private int getLengthOfLengthOfField()
    {
        return _lengthOfLengthOfField;
    }

    /// <summary>
    /// Length of the 'starting address of a field' field in the directory
    /// </summary>
    private int getLengthOfFieldAddress()
    {
        return _lengthOfFieldAddress;
    }

    /// <summary>
    /// Length of the 'implementation defined' section of a directory entry
    /// </summary>
    private int getLengthOfImplentationDefinedSection()
    {
        return _lengthOfImplentationDefinedSection;
    }

    /// <summary>
    /// The offset of the data from the start of the Record including directory.
    /// A record with no directory and no fields would have an offset of 25
    /// </summary>
    private int getBaseAddressOfData()
    {
        return _baseAddressOfData;
    }

    /// <summary>
    /// Set the base address of data
    /// </summary>
    private void setBaseAddressOfData(int value)
    {
        _baseAddressOfData = value;
        // Keeps the cached value and leader bytes 12 to 16 equal, zero-padded to five digits; 61
        // is written as 00061.
        setBytesFromInt(12, 5, value);
    }

    /*** Directory ***/

    /**
     * Update the offsets of all fields with content further along than the
     * current field, including the field itself. If another result with the
     * same field prefix exists, then that will not be modified.
     * 
     * @param identifier
     * @param occurrence
     * @param changeInFieldContent
     */
    private void updateDirectory(String identifier, int occurrence,
            int changeInFieldContent) {

        // Reads the entry as it stands before this call, so callers move the data bytes first and
        // rewrite the directory before adding the field entry's size elsewhere. find.index is
        // relative to the base, like every stored offset.
        FindPosition find = findField(identifier, occurrence);

        int counter = 0;

        // loop over the directory and amend offsets that are further along than
        // this one
        for (int fo = 0; fo < getLengthOfDirectory(); fo += getDirectoryEntryLength())
        {
            // fo is an offset within the directory; ffo is the same position in the whole record.
            int ffo = fo + Record.LENGTH_OF_LEADER;

            String entryIdentifier = getStringFromBytes(ffo, Record.LENGTH_OF_TAG);

            int fieldLength = getIntFromBytes(ffo + Record.LENGTH_OF_TAG, getLengthOfLengthOfField());

            // Any other entry whose data starts at or after the changed field's offset moves by
            // the change. With a change of +7, an entry at 40 following a field at 12 moves to 47,
            // while one at 0 stays.
            int fieldOffset = getIntFromBytes(ffo + Record.LENGTH_OF_TAG + getLengthOfLengthOfField(), getLengthOfFieldAddress());

            // counter advances only on entries with this tag, because && skips counter++
            // otherwise, so it counts that tag's occurrences. The matching entry keeps its offset
            // and gets its length adjusted; length 11 with change -3 becomes 8.
            if (entryIdentifier.equals(identifier) && counter++ == occurrence)
            {
                updateDirectoryAt(fo, entryIdentifier, find.length + changeInFieldContent, find.index);
            }
            else if (fieldOffset >= find.index)
            {
                // if the offset < find.index, then... the offset
                // is within the previous field, (before the change)
                // so should not be adjusted.

                updateDirectoryAt(fo, entryIdentifier, fieldLength, fieldOffset + changeInFieldContent);
            }
        }
    }

    /**
     * offset is relative to the directory start. The tag, length and address are rewritten at
     * their leader-given widths, and the implementation-defined part is left untouched.
     */
    private void updateDirectoryAt(int offset, String identifier, int length, int fieldStart)
    {
        int index = offset + Record.LENGTH_OF_LEADER;

        // replace identifier, length and offset

        setBytesFromString(index, identifier);
        setBytesFromInt(index + Record.LENGTH_OF_TAG, getLengthOfLengthOfField(), length);
        setBytesFromInt(index + Record.LENGTH_OF_TAG + getLengthOfLengthOfField(), getLengthOfFieldAddress(), fieldStart);
    }

    /**
     * @param identifier
     * @return the index in the directory
     */
    private int getIndexOfDirectoryEntry(String identifier, int occurence) {

    	byte[] bytes;
    	
    	try { //directory entries won't contain control characters
    		bytes = identifier.getBytes("ISO-8859-1");
    	} catch (UnsupportedEncodingException e) {
    		unsupportedEncoding();
    		// unsupportedEncoding always throws; this return only satisfies definite assignment of
    		// bytes.
    		return -1;
    	}
         
        // Returns the directory-relative offset of the matching entry, or -1 when none matches.
        // The entry is the occurrence-th one whose bytes begin with the identifier; with 12-byte
        // entries, the second entry is at 12. Counting starts at -1, so the first match is
        // occurrence 0.
        int occurenceCount = -1;

        for (int i = 0; i < getLengthOfDirectory(); i += getDirectoryEntryLength()) {
            
        	int entryIndex = i + Record.LENGTH_OF_LEADER;

            if (!ByteArrayHelper.StartsWith(_bytes, bytes, entryIndex)) continue;
            
            occurenceCount++;

            if (occurenceCount == occurence) {
                return i;
            }
        }

        return -1;
    }

    private int getDirectoryEntryLength()
    {
        // With lengths 4 and 5 and no implementation-defined section, an entry is 3 + 4 + 5 + 0 =
        // 12 bytes.
        return Record.LENGTH_OF_TAG + getLengthOfFieldAddress() + getLengthOfImplentationDefinedSection() + getLengthOfLengthOfField();
    }

    private int getEndOfDirectory()
    {
        // Index of the last directory byte: the base address, less the directory's terminator,
        // less one for an inclusive index. Base 49 gives 47.
        return getBaseAddressOfData() - Record.LENGTH_OF_DELIMETER - 1;
    }

    private int getLengthOfDirectory()
    {
        // The byte count between the leader and the directory terminator. Base 49 gives 47 - 24 +
        // 1 = 24, two 12-byte entries, and base 25 gives 0.
        return getEndOfDirectory() - Record.LENGTH_OF_LEADER + 1;
    }
    
    /**
     * Replaces length bytes at index, relative to the base, with the new bytes. The array first
     * grows or shrinks at the span's start by the difference, then the new bytes are copied over,
     * then the directory and leader length follow. Callers pass a span without terminator or
     * delimiter, so those bytes survive.
     */
    private void updateField(String identifier, int occurrence, int index, int length, byte[] bytes)
    {
        int change = bytes.length - length;
        addOrRemoveBytes(index + getBaseAddressOfData(), change);
        ByteArrayHelper.CopyTo(bytes, _bytes, index + getBaseAddressOfData());
        updateDirectory(identifier, occurrence, change);
        updateLength(change);
    }
    
    private int addField(String identifier, byte[] content)
    {
        return addField(identifier, ByteArrayHelper.byteToByte(content));
    }
    
    /**
     * Append a field to the Record
     * @param identifier
     * @param content
     * @return the occurrence of the field
     */
    private int addField(String identifier, Byte[] content)
    {
    	// A field terminator is appended, so the stored length and the directory length are the
    	// content length plus one.
    	Byte[] newContent = ByteArrayHelper.Join(new Byte[][] {
    			content, 
    			{ FIELD_TERMINATOR } });
        
    	FieldInsertionPoint insertionPoint;

		try {
	    	bytesLock.lock();
			
	        // try and find a place to put the field
	        insertionPoint = findInsertionPoints(identifier);
	        
	        // findInsertionPoints gives positions relative to the directory and to the base;
	        // adding the leader size makes the directory position absolute.
	        insertionPoint.directoryPoint += LENGTH_OF_LEADER;
	        
	        // Opens a blank entry and fills it with the tag, length 0 and the data offset, so
	        // updateDirectory below can find it and set its real length.
	        addOrRemoveBytes(insertionPoint.directoryPoint, getDirectoryEntryLength());
	        
	        setBytesFromString(insertionPoint.directoryPoint, identifier);
	        setBytesFromInt(insertionPoint.directoryPoint + LENGTH_OF_TAG, getLengthOfLengthOfField(), 0);
	        setBytesFromInt(insertionPoint.directoryPoint + LENGTH_OF_TAG + getLengthOfLengthOfField(), getLengthOfFieldAddress(), insertionPoint.contentPoint);
	        
	        updateLength(getDirectoryEntryLength());
	        // The directory grew by one entry, so the base moves by that much before the data
	        // offset is made absolute.
	        DeltaBaseAddressOfData(getDirectoryEntryLength());
	        
	        // add content
	        insertionPoint.contentPoint += getBaseAddressOfData();
	        // For example, contentPoint 30 with a new base of 61 inserts at byte 91.
	        // updateDirectory then sets the new entry's length and shifts every other entry at
	        // offset 30 or later, including the one that used to start there.
	        addOrRemoveBytes(insertionPoint.contentPoint, newContent.length);
			ByteArrayHelper.CopyTo(newContent, _bytes, insertionPoint.contentPoint);
	
	        // update directory offsets for fields after field that is added
	        updateDirectory(identifier, insertionPoint.occurrence, newContent.length);
	        
	        // update length of Record
	        updateLength(newContent.length);
        }
		finally {
			bytesLock.unlock();
		}
	        
        // The occurrence counts the same-tag fields placed before the new one, which is its index
        // among that tag.
        return insertionPoint.occurrence;
    }

    /// <summary>
    /// Finds insertion points for a directory entry and for data
    /// </summary>
    /// <param name="identifier"></param>
    private FieldInsertionPoint findInsertionPoints(String identifier)
    {
    	FieldInsertionPoint insertionPoint = new FieldInsertionPoint();

    	// Walks the entries in directory order and stops at the first tag that sorts above the new
    	// one. Equal tags are passed, so the new field lands after them. The data position is the
    	// sum of the preceding lengths, which assumes data is stored in directory order.
    	FieldEntry[] entries = GetAllFieldEntries();
        
        int contentPosition = 0;
        int directoryPoint = 0;
        int occurrence = 0;

        for (int i = 0; i < entries.length; i++)
        {
            // Example: entries 001 (11), 008 (41), 500 (20) and new tag 245 stop at 500, giving
            // directoryPoint 24 with 12-byte entries, contentPoint 52 and occurrence 0.
            if (firstIsGreaterThanSecond(entries[i].identifier, identifier))
            {
                break;
            }

            if (entries[i].identifier.equals(identifier))
            {
                occurrence++;
            }

            directoryPoint += getDirectoryEntryLength();
            contentPosition += entries[i].length;
        }
        
        insertionPoint.occurrence = occurrence;
        insertionPoint.contentPoint = contentPosition;
        insertionPoint.directoryPoint = directoryPoint;
        
        return insertionPoint;
    }
    
    private int getFieldCountNotStartingWith(String identifier)
    {
        return getFieldEntriesNotStartingWith(identifier).length;
    }
    
    private int getFieldCountStartingWith(String identifier)
    {
        return getFieldEntriesStartingWith(identifier).length;
    }
    
    private FieldEntry[] getFieldEntriesNotStartingWith(String identifier)
    {
        return getFieldEntries(identifier, new DoesNotStartWithDelegate());
    }
    
    private FieldEntry[] getFieldEntriesStartingWith(String identifier)
    {
        return getFieldEntries(identifier, new StartsWithDelegate());
    }
     
    private FieldEntry[] GetAllFieldEntries()
    {
    	return getFieldEntries("", new AlwaysMatchesDelegate());
    }
    
    /**
     * Visits each directory entry after the leader and keeps those the delegate accepts for the
     * prefix bytes at that entry. Each tag's occurrences are numbered from 0 through a per-tag
     * table. Offset and length are copied from the entry, and the length includes the terminator.
     */
    private FieldEntry[] getFieldEntries(String startsWith, IByteMatchDelegate entryMatchesTest)
    {
    	ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>();
        
        try {
            Hashtable<String, Integer> maxOccurrences = new Hashtable<String, Integer>();
    	
	    	byte[]bytes = startsWith.getBytes(ASCII_ENCODING);
	    	for (int fo = Record.LENGTH_OF_LEADER; fo < (Record.LENGTH_OF_LEADER + getLengthOfDirectory()); fo += getDirectoryEntryLength())
	        {
	            if (!entryMatchesTest.Matches(_bytes, bytes, fo))
	            {
	                continue;
	            }

	            String identifier = getStringFromBytes(fo, Record.LENGTH_OF_TAG);
	
	            // A tag not yet seen starts at -1, so its first entry becomes occurrence 0.
	            Integer occurence = maxOccurrences.get(identifier);
	
	            if (occurence == null)
	            {
	                occurence = -1;
	            }
	            
	            occurence++;
	            maxOccurrences.put(identifier, occurence);
	
	            int length = getIntFromBytes(fo + Record.LENGTH_OF_TAG, getLengthOfLengthOfField());
	            
	            int offset = getIntFromBytes(fo + Record.LENGTH_OF_TAG + getLengthOfLengthOfField(), getLengthOfFieldAddress());
	
	            entries.add(new FieldEntry(identifier, occurence, offset, length));
	        }

        } catch (UnsupportedEncodingException e) {
        	unsupportedEncoding();
        }
        
        FieldEntry[] fieldEntryArray = new FieldEntry[entries.size()];
        
        for (int i = 0; i < entries.size(); i++) {
        	fieldEntryArray[i] = entries.get(i);
        }
        
		return fieldEntryArray;
    }
    
    /// <summary>
    /// Finds the location of a field
    /// </summary>
    /// <param name="identifier">3 character identifier</param>
    /// <param name="occurrence">occurrence of field</param>
    /// <returns>the zero-based starting position of the field and its length, including
    /// the field terminator; found is true if the field was found</returns>
    private FindPosition findField(String identifier, int occurrence)
    {
    	FindPosition find = new FindPosition();
        int offset = getIndexOfDirectoryEntry(identifier, occurrence);

        // Reads the length and the base-relative address from the matched entry; with widths 4 and
        // 5, "245" "0030" "00012" gives length 30 and index 12.
        if (offset > -1)
        {
            // get the index and length of the subfield

            int o = offset + Record.LENGTH_OF_LEADER;

            find.length = getIntFromBytes(o + Record.LENGTH_OF_TAG, getLengthOfLengthOfField());
            find.index = getIntFromBytes(o + Record.LENGTH_OF_TAG + getLengthOfLengthOfField(), getLengthOfFieldAddress());
            find.found = true;
        }
        else
        {
            find.found = false;
        }

        return find;
    }

    /// <summary>
    /// Find a subfield
    /// </summary>
    /// <param name="identifier"></param>
    /// <param name="occurrence"></param>
    /// <param name="subfieldName"></param>
    /// <param name="subfieldOccurrence"></param>
    /// <returns>the zero-based starting position of the subfield content and its length;
    /// found is true if the subfield was found</returns>
    private FindPosition findSubfield(String identifier, int occurrence, String subfieldName, int subfieldOccurrence)
    {
        FindPosition find = new FindPosition();

        try {
	        
	        FindPosition fieldFind = findField(identifier, occurrence);
	
	        if (fieldFind.found)
	        {
	            // now look for the subfield in the content
	
	            int contentStart = fieldFind.index + this.getBaseAddressOfData();
	
	            int index = 0;
	            int currentOccurrence = -1;
	
	            int contentEnd = contentStart + fieldFind.length;
	
	            // The search pattern is the delimiter followed by the subfield code, so a code
	            // byte inside content does not match on its own.
	            byte[] bytes = ByteArrayHelper.Join(new byte[][] {
	            		{ Record.SUBFIELD_DELIMITER.byteValue() },
	            		subfieldName.getBytes(ASCII_ENCODING) });
	            
	            // The scan starts after the indicators and takes the occurrence-th position where
	            // the pattern begins.
	            for (int i = getIndicatorCount(); i < fieldFind.length; i++)
	            {
	                if (ByteArrayHelper.StartsWith(_bytes, bytes, i + contentStart))
	                {
	                    currentOccurrence++;
	
	                    if (currentOccurrence == subfieldOccurrence)
	                    {
	                        index = i;
	
	                        // The content starts identifierLength bytes after the delimiter, past
	                        // the delimiter and code, and is relative to the base.
	                        int newContentStart = index + fieldFind.index + getIdentifierLength();
	                        
	                        int newContentEnd = ByteArrayHelper.IndexOf(
	                        		_bytes, 
	                        		Record.SUBFIELD_DELIMITER.byteValue(), 
	                        		newContentStart + getBaseAddressOfData());
	                        
	                        // The content ends at the next delimiter, or at this field's
	                        // terminator when the next delimiter is missing or lies beyond the
	                        // field.
	                        if (newContentEnd == -1 || newContentEnd > contentEnd)
	                        {
	                            newContentEnd = contentEnd - Record.LENGTH_OF_DELIMETER;
	                        }

	                        find.index = newContentStart;
	                        // Example: a field at offset 100 with length 11, holding two
	                        // indicators, 0x1F a "abc", 0x1F b "x" and 0x1E. Searching for b hits
	                        // at i 7, giving index 109 and an end at the terminator, so the length
	                        // is 1.
	                        find.length = newContentEnd - (find.index + getBaseAddressOfData());

	                        find.found = true;
	                        return find;
	                    }
	                }
	            }
	        }
        
        } catch (UnsupportedEncodingException e) { unsupportedEncoding(); }

        find.found = false;
        return find;
    }

    /*** Byte Helpers ***/

    /// <summary>
    /// Treat a sequence of bytes as an integer
    /// </summary>
    private int getIntFromBytes(int index, int length)
    {
        // Reads length ASCII digits as a decimal number; "049" gives 49. Any non-digit throws
        // IllegalArgumentException, which the constructor catches for position 22.
        int result = 0;

        for (int i = 0; i < length; i++)
        {
            byte value = _bytes[index + i];

            if (value < 0x30 || value > 0x39)
            {
                throw new IllegalArgumentException();
            }

            result *= 10;
            result += value - ASCII_INTEGER_OFFSET;
        }

        return result;
    }

    private void setBytesFromInt(int index, int length, int value)
    {
    	try {
	    	// DecimalFormat pads with zeros to length digits, and turning grouping off keeps
	    	// separators out, so 49 with length 5 becomes "00049".
	    	DecimalFormat formatter = new DecimalFormat();
	    	
	    	formatter.setMinimumIntegerDigits(length);
	    	
	    	formatter.setGroupingUsed(false);
	    	
	    	ByteArrayHelper.CopyTo(formatter.format(value).getBytes(ASCII_ENCODING), _bytes, index);
    	
    	} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
    }

    private String getStringFromBytes(int index, int length)
    {
    	String result = null;
    	
    	try {
    		// Unboxes the whole record and decodes only the requested range, one char per byte, so
    		// a tag byte from 0x80 up keeps its value and setBytesFromString writes it back.
    		result = new String(ByteArrayHelper.ByteTobyte(_bytes), index, length, "ISO-8859-1");
    	} catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
    	
    	return result;
    }

    private void setBytesFromString(int index, String value)
    {
    	try {
        	bytesLock.lock();

	        for (int i = 0; i < value.length(); i++)
	        {
	            // Each char is narrowed to its low byte.
	            _bytes[index + i] = new Byte((byte) value.charAt(i));
	        }
        }
        finally{
        	bytesLock.unlock();
        }
    }

    private char getCharFromBytes(int index)
    {
    	// The byte is widened back to a char, so values from 0x80 up sign-extend, for example -23
    	// becomes 0xFFE9.
    	return (char) _bytes[index].byteValue();
    }
    
    private void setByteFromChar(int index, char value)
    {
        _bytes[index] = new Byte((byte) value);
    }

    private Byte[] getBytes(int index, int length)
    {
        return ByteArrayHelper.GetRange(_bytes, index, length);
    }
    
    /*** Misc Helpers ***/

    private boolean firstIsGreaterThanSecond(String a, String b)
    {    
    	// Plain String ordering; for three-digit tags this matches numeric order, so "245" sorts
    	// above "100".
    	if (a.compareTo(b) > 0)
    		return true;
        
        return false;
    }
    
    private void addOrRemoveBytes(int index, int length)
    {
        // Positive lengths insert that many bytes at index; zero and negative lengths go to
        // RemoveAt with -length.
        if (length > 0)
        {
            _bytes = ByteArrayHelper.InsertAt(_bytes, index, length);
        }
        else
        {
            _bytes = ByteArrayHelper.RemoveAt(_bytes, index, -length);
        }
    }


    private void validateForAscii(String value)
    {
    	try {
	        byte[] bytes = value.getBytes(ASCII_ENCODING);
	
	        // String.getBytes replaces characters the charset cannot map, so any such character
	        // makes the decoded copy differ, and FieldOnlyAllowsAsciiCharactersException is
	        // thrown.
	        if (!value.equals(new String(bytes, ASCII_ENCODING)))
	        {
	            throw new FieldOnlyAllowsAsciiCharactersException();
	        }
    	} 
        catch (UnsupportedEncodingException e) { unsupportedEncoding(); }
    }

	/**
	 * Only the status and type characters of the first leader element are copied; the other leader
	 * bytes stay as parsed in the constructor. Control field 001 rewrites the existing control
	 * number, while other control fields are appended in document order and placed by tag. Each
	 * data field gets two indicators, one from the first character of ind1 and one from ind2, and
	 * its subfields are appended in order.
	 */
	private void setFieldsFromDom(Document document) {
		try {
			String leader = document.getElementsByTagName("leader").item(0).getTextContent();
			setStatus(leader.charAt(5));
			setTypeOfRecord(leader.charAt(6));
			
			NodeList controlFieldNodes = document.getElementsByTagName("controlfield");
			
			for (int i = 0; i < controlFieldNodes.getLength(); i++) {
				Node controlFieldNode = controlFieldNodes.item(i);
				String tag = controlFieldNode.getAttributes().getNamedItem("tag").getTextContent();
				String content = controlFieldNode.getTextContent();
				
				// 001 already exists from the constructor, so it is overwritten instead of added a
				// second time.
				if (tag.equals("001")) {
					setControlNumber(content);
					continue;
				}
				
				addControlField(tag, content.getBytes("UTF8"));
			}
			
			NodeList dataFieldNodes = document.getElementsByTagName("datafield");
			
			for (int i = 0; i < dataFieldNodes.getLength(); i++) {
				Node dataFieldNode = dataFieldNodes.item(i);
				// addDataField fills the indicators with spaces; the two setIndicator calls below
				// then replace them in place without changing the field size.
				DataField dataField = addDataField(dataFieldNode.getAttributes().getNamedItem("tag").getTextContent());
				dataField.setIndicator(0, dataFieldNode.getAttributes().getNamedItem("ind1").getTextContent().charAt(0));
				dataField.setIndicator(1, dataFieldNode.getAttributes().getNamedItem("ind2").getTextContent().charAt(0));
				
				NodeList subfieldNodes = dataFieldNode.getChildNodes();
				
				for (int j = 0; j < subfieldNodes.getLength(); j++) {
					Node subfieldNode = subfieldNodes.item(j);
				
					// Text and whitespace children have no attribute map, so getAttributes returns
					// null and they are skipped; only element children are taken as subfields.
					if (subfieldNode.getAttributes() == null) continue;
					
					dataField.addSubfield(subfieldNode.getAttributes().getNamedItem("code").getTextContent(), subfieldNode.getTextContent().getBytes("UTF8"));
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
