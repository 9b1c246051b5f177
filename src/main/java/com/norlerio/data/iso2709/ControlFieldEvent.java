/*
 * Event carrying a control field's decoded text on top of the tag, indicators and occurrence.
 */
package com.norlerio.data.iso2709;

public class ControlFieldEvent extends FieldEvent
{

  private String fieldData;

  public ControlFieldEvent(String identifier, String indicators, int occurence, String fieldData)
  {
    super(identifier, indicators, occurence);
    this.fieldData = fieldData;
  }

  public String getFieldData()
  {
    return fieldData;
  }

}
