package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base of the objects that are read from and written to their DER encoding.
 * <p>
 * The constructors that take an encoding call {@link #decode(DerValue)} while the
 * subclass is still being built, before the subclass's field initializers run; a
 * subclass must therefore not give initial values to the fields that decode sets.
 */
public abstract class PKCSDerObject
{
    /** The name of the JCA provider used for every lookup, or null for the default. */
    protected String provider;

    /**
     * Constructs an object with the default provider.
     */
    public PKCSDerObject()
    {
    }

    /**
     * Constructs an object with the given provider.
     *
     * @param provider The provider name, or null for the default.
     */
    public PKCSDerObject(String provider)
    {
        this.provider = provider;
    }

    /**
     * Constructs an object from its DER encoding with the default provider.
     *
     * @param encoding The DER encoding.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCSDerObject(byte[] encoding) throws IOException
    {
        this(encoding, null);
    }

    /**
     * Constructs an object from its DER encoding.
     *
     * @param encoding The DER encoding.
     * @param provider The provider name, or null for the default.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCSDerObject(byte[] encoding, String provider) throws IOException
    {
        this.provider = provider;
        decode(new DerValue(encoding));
    }

    /**
     * Constructs an object from its DER encoding given as text, with the default provider.
     *
     * @param text The DER encoding as Base64.
     * @param ignoreJunk True to skip non-Base64 characters such as line breaks, false to refuse them.
     * @exception IllegalArgumentException If text is not valid Base64.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCSDerObject(String text, boolean ignoreJunk) throws IOException
    {
        this(text, ignoreJunk, null);
    }

    /**
     * Constructs an object from its DER encoding given as text.
     *
     * @param text The DER encoding as Base64.
     * @param ignoreJunk True to skip non-Base64 characters such as line breaks, false to refuse them.
     * @param provider The provider name, or null for the default.
     * @exception IllegalArgumentException If text is not valid Base64.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCSDerObject(String text, boolean ignoreJunk, String provider) throws IOException
    {
        this((ignoreJunk ? Base64.getMimeDecoder() : Base64.getDecoder()).decode(text), provider);
    }

    /**
     * Writes the DER encoding of this object.
     *
     * @param out The stream to write to.
     * @exception IOException If the object cannot be encoded.
     */
    public abstract void encode(OutputStream out) throws IOException;

    /**
     * Sets this object from a parsed DER value.
     *
     * @param value The DER value.
     * @exception IOException If the value is not a valid encoding of this object.
     */
    protected abstract void decode(DerValue value) throws IOException;
}
