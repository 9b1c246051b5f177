/*
 * Unchecked exception, without a message, for a field that cannot be found.
 */
package com.norlerio.data.iso2709;

public class FieldNotFoundException extends RuntimeException
{
  public FieldNotFoundException()
  {
    super();
  }
}
