/*
 * Unchecked exception for an identifier that is not a data field, with a default message.
 */
package com.norlerio.data.iso2709;

public class NotADataFieldException extends RuntimeException
{
    public NotADataFieldException()
    {
        super("The given identifier was not a datafield");
    }

    public NotADataFieldException(String message)
    {
        super(message);
    }
}
