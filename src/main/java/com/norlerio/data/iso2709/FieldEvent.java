/*
 * Base event for parser callbacks, holding a field's tag, its indicator text and its occurrence
 * number as passed in. The values are set once in the constructor and only read afterwards.
 */
package com.norlerio.data.iso2709;

public class FieldEvent
{
    private String identifier;
    private String indicators;
    private int occurence;

    public FieldEvent(String identifier, String indicators, int occurence)
    {
        this.identifier = identifier;
        this.indicators = indicators;
        this.occurence = occurence;
    }

    public String getFieldIdentifier()
    {
        return identifier;
    }

    public int getFieldOccurence()
    {
        return occurence;
    }

    public String getIndicators()
    {
        return indicators;
    }

}
