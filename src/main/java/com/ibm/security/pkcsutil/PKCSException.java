package com.ibm.security.pkcsutil;

/**
 * Signals a failure in building, signing, verifying or decrypting a PKCS object.
 */
public class PKCSException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with a message.
     *
     * @param message The detail message.
     */
    public PKCSException(String message)
    {
        super(message);
    }

    /**
     * Constructs the exception with the exception that caused it and a message.
     *
     * @param cause The exception that caused this one.
     * @param message The detail message.
     */
    public PKCSException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
