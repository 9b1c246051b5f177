/*
 * Handle on one occurrence of a data field in a Record, identified by tag and occurrence number.
 * It holds no bytes itself and reads or writes indicators and subfields through the record on
 * every call. Indicators are the first getIndicatorCount() bytes of the field. Subfields are found
 * by counting delimiter-plus-code sequences in the field bytes.
 */
package com.norlerio.data.iso2709;

import java.io.UnsupportedEncodingException;

public class DataField
{
    private String _identifier;
    private int _occurrence;
    private Record _record;

    /**
     * This method should only be called from Record
     *
     */
    DataField(String fieldIdentifier, int occurrence, Record record)
    {
        _identifier = fieldIdentifier;
        _occurrence = occurrence;
        _record = record;
    }

    public String getIdentifier()
    {
        return _identifier;
    }

    public char getIndicator(int IndicatorNumber)
    {
        assertIndexInsideIndicators(IndicatorNumber);
        // Indicator n is byte n of the field. The range check must run first so that only the
        // indicator area is read.
        return (char) _record.getFieldBytes(_identifier, _occurrence)[IndicatorNumber].byteValue();
    }

    public String getIndicatorAsString(int IndicatorNumber)
    {
        return new String(new char[] { getIndicator(IndicatorNumber) });
    }

    private void assertIndexInsideIndicators(int IndicatorNumber)
    {
         // Rejects numbers at or past the record's indicator count. For example, with two
         // indicators, 0 and 1 pass and 2 throws IndexOutOfBoundsException.
         if(IndicatorNumber >= _record.getIndicatorCount())
         {
             throw new IndexOutOfBoundsException();
         }
    }

    public void setIndicator(int IndicatorNumber, Character IndicatorCharacter)
    {
        assertIndexInsideIndicators(IndicatorNumber);

        // The char is narrowed to a single byte, keeping only its low eight bits.
        Byte IndicatorByte = (byte) IndicatorCharacter.charValue();

        _record.setIndicatorByte(_identifier, _occurrence, IndicatorNumber, IndicatorByte);
    }

    public Subfield[] getSubfields()
    {
        SubfieldEntry[] subfieldEntries = _record.getSubfieldEntries(_identifier, _occurrence);

        Subfield[] subfields = new Subfield[subfieldEntries.length];

        // Builds one Subfield per entry the record reports, in the record's order, copying each
        // entry's code and occurrence.
        for (int i = 0; i < subfieldEntries.length; i++)
            subfields[i] = new Subfield(_identifier, _occurrence, subfieldEntries[i].Identifier,
                    subfieldEntries[i].Occurrence, _record);

        return subfields;
    }

    public Subfield[] getSubfields(String identifier)
    {
        // Occurrences are numbered 0 to count-1, so the i-th element addresses occurrence i of
        // this code.
        int count = getSubfieldCount(identifier);

        Subfield[] returnValue = new Subfield[count];

        for (int i = 0; i < count; i++)
        {
            returnValue[i] = new Subfield(_identifier, _occurrence, identifier, i, _record);
        }

        return returnValue;
    }

    private int getSubfieldCount(String identifier)
    {
        try
        {
            // The pattern is the delimiter byte followed by the code's ASCII bytes, so code "a"
            // matches the delimiter then 'a'. Each match in the field bytes counts as one
            // subfield.
            byte[] bytesToFind = ByteArrayHelper.Join(new byte[][]{new byte[]{Record.SUBFIELD_DELIMITER},
              identifier.getBytes(Record.ASCII_ENCODING)});
            return ByteArrayHelper.CountSubByteOccurrences(_record.getFieldBytes(_identifier, _occurrence),
                    bytesToFind);
        }
        catch(UnsupportedEncodingException e)
        {
            // After Record.unsupportedEncoding returns, zero is used as the count.
            Record.unsupportedEncoding();
            return 0;
        }

    }

    public Subfield addSubfield(String subfieldIdentifier, byte[] content)
    {
        return _record.addSubfield(_identifier, _occurrence, subfieldIdentifier, content);
    }

    Byte[] getContent()
    {
        // Drops the indicator bytes. For example, with two indicators, field bytes [i1,i2,x,y]
        // yield [x,y].
        return ByteArrayHelper.GetRange(_record.getFieldBytes(_identifier, _occurrence), _record.getIndicatorCount());
    }
}
