/*
 * Field event marking the start or end of a data field.
 */
package com.norlerio.data.iso2709;

public class DataFieldEvent extends FieldEvent
{
  public DataFieldEvent(String identifier, String indicators, int occurence)
  {
    super(identifier, indicators, occurence);
  }
}
