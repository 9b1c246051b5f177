/*
 * Reads one ISO 2709 record. The constructor decodes the leader's numeric settings and loads the
 * directory into FieldEntry objects. parse() then walks those entries and reports the leader, each
 * control field, and each data field with its subfields to a RecordParserEventHandler.
 * setEventHandler must be called before parse(), because every event goes straight to the handler.
 * Tags starting with "00" are treated as control fields, and all others are split on subfield
 * delimiters. Occurrence numbers count repeats of a tag in the directory, and of a subfield code
 * within a field, both starting at 0.
 */
package com.norlerio.data.iso2709;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class RecordParser
{
    private byte[] _bytes;
    private RecordParserEventHandler _handler;
    /**
     * Subtracted from an ASCII digit byte to get its value, e.g. '7' (0x37) gives 7.
     */
    private static byte ASCII_INTEGER_OFFSET = 0x30;
    static byte SUBFIELD_DELIMITER = 0x1F;
    static int LENGTH_OF_TAG = 3;
    /**
     * The leader has a fixed size, and the directory begins right after it.
     */
    private static int LENGTH_OF_LEADER = 24;
    private static int LENGTH_OF_DELIMETER = 1;
    public static byte FIELD_TERMINATOR = 0x1E;
    public static byte RECORD_TERMINATOR = 0x1D;

    private int _identifierLength;
    private int _baseAddressOfData;
    private int _lengthOfLengthOfField;
    private int _lengthOfFieldAddress;
    private int _lengthOfDirectory;
    private int _directoryEntryLength;
	private int _numberOfFields;
    private FieldEntry[] _fields;
	
    public RecordParser(byte[] bytes)
    {
        _bytes = bytes;
        // Leader positions 11, 12-16, 20 and 21 hold, as ASCII digits, the identifier length, base
        // address of data, length-of-field width and field-address width.
        _identifierLength = getIntFrombytes(11, 1);
        _baseAddressOfData = getIntFrombytes(12, 5);
        _lengthOfLengthOfField = getIntFrombytes(20, 1);
        _lengthOfFieldAddress = getIntFrombytes(21, 1);
        // The directory runs from the end of the leader up to the one-byte terminator before the
        // base address. For example, base address 61 gives 61 - 1 - 24 = 36 directory bytes.
        _lengthOfDirectory = _baseAddressOfData - LENGTH_OF_DELIMETER - LENGTH_OF_LEADER;
        _directoryEntryLength = LENGTH_OF_TAG + _lengthOfFieldAddress + _lengthOfLengthOfField;
		// With a 4-digit length and a 5-digit address, each entry is 3 + 4 + 5 = 12 bytes, so 36
		// directory bytes hold 3 fields. Integer division drops any remainder.
		_numberOfFields = _lengthOfDirectory/_directoryEntryLength;
	    // Must run after the sizes above are set, since it sizes _fields from _numberOfFields.
	    loadDirectory();
    }

    public void setEventHandler(RecordParserEventHandler handler)
    {
        _handler = handler;
    }

    public void parse()
    {
        String leaderString;
        String identifierString;
        try
        {
            leaderString = new String(_bytes, 0, LENGTH_OF_LEADER, "ASCII");
            sendLeaderEvent(leaderString);
        }
        catch(UnsupportedEncodingException e)
        {
            // An encoding failure is only printed, so no leader event is sent, yet field parsing
            // continues.
            e.printStackTrace();
        }

		for(int i = 0; i < _numberOfFields; i++)
		{
			identifierString = _fields[i].identifier;
			if(identifierString.charAt(0) == '0' && identifierString.charAt(1) == '0')
			{
				parseControlfield(_fields[i]);
			}
			else
			{
				parseSubfields(_fields[i]);
			}
		}
        // End-of-record is sent once, after every directory entry has been handled.
        terminate();
    }

    private void terminate()
    {
        _handler.endOfRecordEncountered();
    }

	private void parseControlfield(FieldEntry field)
	{
		String indicators = "";
		String content;
		// Directory offsets are relative to the base address of data, so pos is the absolute index
		// of the field's first byte.
		int pos = field.index + _baseAddressOfData;
		try
		{
			// The field length includes the trailing field terminator, which is dropped by
			// subtracting one. For example, length 13 yields 12 bytes decoded as UTF-8.
			content = new String(_bytes,
								pos,
								field.length - LENGTH_OF_DELIMETER, "UTF8");
			ControlFieldEvent e = new ControlFieldEvent(field.identifier, indicators, field.occurrence, content);
			// A control field has no nested parts, so start and end fire back to back with the
			// same event object.
			_handler.controlFieldEncountered(e);
            _handler.controlFieldEndEncountered(e);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Scans one data field byte by byte. The bytes before the first delimiter are the indicators,
     * and each later delimiter or the terminator closes the previous subfield.
     */
    private void parseSubfields(FieldEntry field)
    {
		String identifier = "";
		String data;
		String indicators = "";
		int occurrence = 0;
		int previousDelimeterLocation = 0;
		boolean firstLoop = true;
        int pos = field.index + _baseAddressOfData;
		Hashtable occurrenceTable = new Hashtable();
		
        try
        {
        	// Starts one byte past pos, so the first indicator byte is never tested. The last byte
        	// checked is the field terminator at pos + length - 1.
        	for(int i = pos + LENGTH_OF_DELIMETER; i < pos + field.length; i++)
			{
				if (_bytes[i] == SUBFIELD_DELIMITER || _bytes[i] == FIELD_TERMINATOR)
				{
					// The first delimiter has no subfield before it; it ends the indicators and
					// opens the data field instead.
					if(!firstLoop)
					{
						// Data starts identifierLength bytes past the previous delimiter and runs
						// up to the current one. For example, with identifier length 2 and
						// delimiters at 10 and 17, the data is bytes 12 to 16.
						data = new String(_bytes,
								previousDelimeterLocation + _identifierLength,
								i - (previousDelimeterLocation + _identifierLength), "UTF8");
						
						SubFieldEvent e = new SubFieldEvent(field.identifier, indicators,
								field.occurrence, identifier, occurrence, data);
						_handler.subFieldEncountered(e);
                        _handler.subFieldEndEncountered(e);
						//now send end of field
						if(_bytes[i] == FIELD_TERMINATOR)
						{
							// Only the terminator ends the data field, and it does so after the
							// last subfield's events.
							DataFieldEvent e2 = new DataFieldEvent(field.identifier, indicators, field.occurrence);
							_handler.dataFieldEndEncountered(e2);
						}
					}
					else
					{
						// Indicators are every byte from the field start up to the first
						// delimiter, e.g. two bytes when that delimiter is at pos + 2.
						indicators = new String(_bytes,
								pos,
								i - pos, "ASCII");
						DataFieldEvent e = new DataFieldEvent(field.identifier, indicators, field.occurrence);
						_handler.dataFieldEncountered(e);
					}
					// The subfield code is the identifierLength - 1 bytes after the delimiter,
					// e.g. one byte when the identifier length is 2.
					identifier = new String(_bytes, i + LENGTH_OF_DELIMETER, _identifierLength - LENGTH_OF_DELIMETER, "ASCII");
					
					if(occurrenceTable.get(identifier) == null)
					{
						occurrence = 0;
					}
					else
					{
						// A repeated code gets the previous occurrence plus one, so the second 'a'
						// in a field is occurrence 1. The table is local, so counts restart in
						// each field.
						occurrence = ((Integer)occurrenceTable.get(identifier)).intValue() + 1;
					}
					occurrenceTable.put(identifier, occurrence);
					firstLoop = false;
					previousDelimeterLocation = i;
				} 
			}
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
			
        }
    }

    private void sendLeaderEvent(String Leader)
    {
        LeaderEvent e = new LeaderEvent(Leader);
        _handler.leaderEncountered(e);
    }
	
	/**
	 * Reads fixed-size entries from just after the leader until the directory length is used up,
	 * storing them in directory order.
	 */
	private void loadDirectory()
	{
		int pos = LENGTH_OF_LEADER;
		String identifier;
        int identifierOccurrence;
        int length;
        int start;
		int index = 0;
		_fields = new FieldEntry[_numberOfFields];
		Hashtable occurrenceTable = new Hashtable();
		while(pos < _lengthOfDirectory + LENGTH_OF_LEADER)
		{
			try
			{
            	identifier = new String(_bytes, pos, LENGTH_OF_TAG, "ASCII");
            	// Each entry is the tag, then the field length, then the start address, with
            	// widths taken from the leader, e.g. "245", "0087", "00120".
            	length = getIntFrombytes(pos + LENGTH_OF_TAG, _lengthOfLengthOfField);
            	start = getIntFrombytes(pos + LENGTH_OF_TAG + _lengthOfLengthOfField, _lengthOfFieldAddress);
            	
            	// Determine the number of the occurence of this identifier in the record [ <nnn>{2} ]
            	if(occurrenceTable.get(identifier) == null)
            	{
            		identifierOccurrence = 0;
            	}
            	else
            	{
            		// Repeated tags are numbered in directory order, so the third "650" gets
            		// occurrence 2.
            		identifierOccurrence = ((Integer)occurrenceTable.get(identifier)).intValue() + 1;
            	}
            	occurrenceTable.put(identifier, identifierOccurrence);
				_fields[index] = new FieldEntry(identifier, identifierOccurrence, start, length);
			}
			catch(UnsupportedEncodingException e)
			{
				// pos and index still advance after a decode failure, keeping later entries
				// aligned with their directory slots.
				e.printStackTrace();
			}
			pos += _directoryEntryLength;
			index++;
		}
	}

    /**
     * Parses an unsigned decimal written as ASCII digits, e.g. bytes "00120" give 120. Any byte
     * outside '0'-'9' (48-57) throws IllegalArgumentException.
     */
    private int getIntFrombytes(int pos, int numberOfCharacters)
    {
        int count = 0;
        byte character;

        for (int i = 0; i < numberOfCharacters; i++)
        {
            character = _bytes[pos + i];

            if ((character < 48 || character > 57))
            {
                throw new IllegalArgumentException();
            }

            character -= ASCII_INTEGER_OFFSET;

            count = count * 10 + character;
        }

        return count;
    }
}
