/*
 * Checked exception, since it extends Throwable directly, carrying a message plus an optional
 * detail string and numeric code. With the one-argument constructor, code stays 0 and detail null.
 */
package com.elrilor.garrivan.facebook;

public class FacebookException extends Throwable
{
    private int code = 0;
    private String detail;
    
    public FacebookException(String message)
    {
        super(message);
    }
    
    public FacebookException(String message, String detail, int code)
    {
        super(message);
        this.detail = detail;
        this.code = code;
    }
}
