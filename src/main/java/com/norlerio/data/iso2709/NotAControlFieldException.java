/*
 * Unchecked exception for an identifier that is not a control field, with a default message.
 */
package com.norlerio.data.iso2709;

public class NotAControlFieldException extends RuntimeException
{
    public NotAControlFieldException()
    {
        super("The identifier given is not for a control field.");
    }

    public NotAControlFieldException(String message)
    {
        super(message);
    }
}
