/*
 * Live view of one occurrence of a control field in a Record. It keeps only the tag, the
 * occurrence number and the owning record, so each read and write goes through the record's field
 * bytes.
 */
package com.norlerio.data.iso2709;

import java.io.UnsupportedEncodingException;

public class ControlField
{
    private String _identifier;
    private int _occurrence;
    private Record _record;

    ControlField(String fieldIdentifier, int occurrence, Record record)
    {
        _identifier = fieldIdentifier;
        _occurrence = occurrence;
        _record = record;
    }

    public byte[] getContent()
    {
        return ByteArrayHelper.ByteTobyte(_record.getFieldBytes(_identifier, _occurrence));
    }

    public String getContent(String Charset)
    {
        try
        {
            // An unknown charset name surfaces as an unchecked RuntimeException wrapping the
            // UnsupportedEncodingException.
            return new String(getContent(), Charset);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }
    public void setContent(byte[] content)
    {
        _record.setFieldBytes(_identifier, _occurrence, content);
    }

    public String getIdentifier()
    {
        return _identifier;
    }

}
