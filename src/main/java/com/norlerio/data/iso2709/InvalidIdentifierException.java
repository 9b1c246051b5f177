/*
 * Unchecked exception for a rejected identifier, with a default message when none is given.
 */
package com.norlerio.data.iso2709;

public class InvalidIdentifierException extends RuntimeException
{
    public InvalidIdentifierException()
    {
        super("The identifier was not valid");
    }

    public InvalidIdentifierException(String message)
    {
        super(message);
    }
}
