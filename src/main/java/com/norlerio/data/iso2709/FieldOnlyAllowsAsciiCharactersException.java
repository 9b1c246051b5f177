/*
 * Unchecked exception for non-ASCII content in a field, with an optional message.
 */
package com.norlerio.data.iso2709;

public class FieldOnlyAllowsAsciiCharactersException extends RuntimeException {
  public FieldOnlyAllowsAsciiCharactersException() {
    super();
  }

  public FieldOnlyAllowsAsciiCharactersException(String s) {
    super(s);
  }
}
