package com.ibm.security.pkcs9;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Base of the PKCS #9 attribute values. A subclass encodes itself as the whole attribute,
 * SEQUENCE { type OID, SET { value } }, and decodes either that or the bare SET.
 * <p>
 * {@link #decode(DerValue)} here checks the shape, the attribute type, the number of
 * values and the tag of each value; a subclass calls it first and then reads the value.
 */
public abstract class PKCS9DerObject extends PKCSDerObject
{
    /**
     * Constructs a value with the default provider.
     */
    public PKCS9DerObject()
    {
    }

    /**
     * Constructs a value with the given provider.
     *
     * @param provider The provider name, or null for the default.
     */
    public PKCS9DerObject(String provider)
    {
        super(provider);
    }

    /**
     * Constructs a value from the DER encoding of the attribute, with the default provider.
     *
     * @param encoding SEQUENCE { OID, SET } or the bare SET.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCS9DerObject(byte[] encoding) throws IOException
    {
        super(encoding);
    }

    /**
     * Constructs a value from the DER encoding of the attribute.
     *
     * @param encoding SEQUENCE { OID, SET } or the bare SET.
     * @param provider The provider name, or null for the default.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCS9DerObject(byte[] encoding, String provider) throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Constructs a value from the DER encoding of the attribute given as text, with the
     * default provider.
     *
     * @param text The DER encoding as hex digits ("1234" is 0x12 0x34) or as Base64.
     * @param hex True if text is hex digits, false if it is Base64.
     * @exception IllegalArgumentException If text is not valid hex or Base64.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCS9DerObject(String text, boolean hex) throws IOException
    {
        this(text, hex, null);
    }

    /**
     * Constructs a value from the DER encoding of the attribute given as text.
     *
     * @param text The DER encoding as hex digits ("1234" is 0x12 0x34) or as Base64.
     * @param hex True if text is hex digits, false if it is Base64.
     * @param provider The provider name, or null for the default.
     * @exception IllegalArgumentException If text is not valid hex or Base64.
     * @exception IOException If the encoding cannot be decoded.
     */
    public PKCS9DerObject(String text, boolean hex, String provider) throws IOException
    {
        super(hex ? HexFormat.of().parseHex(text) : Base64.getMimeDecoder().decode(text), provider);
    }

    /**
     * Checks an attribute encoding: SEQUENCE { this type's OID, SET } or the bare SET, the
     * SET holding at least one value, exactly one when the attribute is single valued, each
     * value with a tag that {@link #isTagValid(byte)} accepts.
     *
     * @param value The DER value.
     * @exception IOException If any of these does not hold.
     */
    protected void decode(DerValue value) throws IOException
    {
        DerValue set = value;
        if (value.getTag() == DerValue.tag_Sequence)
        {
            DerValue[] seq = new DerInputStream(value.toByteArray()).getSequence(2);
            if (seq.length != 2)
                throw new IOException(getAttributeName() + ": attribute must hold a type and a SET of values.");
            ObjectIdentifier oid = seq[0].getOID();
            if (!oid.equals(getObjectIdentifier()))
                throw new IOException(getAttributeName() + ": attribute type " + oid + " is not " + getObjectIdentifier() + ".");
            set = seq[1];
        }
        if (set.getTag() != DerValue.tag_Set)
            throw new IOException(getAttributeName() + ": values are not a SET, tag " + set.getTag() + ".");
        DerValue[] values = new DerInputStream(set.toByteArray()).getSet(1);
        if (values.length == 0 || (isSingleValued() && values.length != 1))
            throw new IOException(getAttributeName() + ": " + values.length + " values.");
        for (int i = 0; i < values.length; i++)
        {
            if (!isTagValid(values[i].getTag()))
                throw new IOException(getAttributeName() + ": tag " + values[i].getTag() + " not valid.");
        }
    }

    /**
     * Returns this value as an attribute.
     *
     * @return The attribute.
     * @exception IOException If this value cannot be encoded.
     */
    public PKCSAttribute getPKCSAttribute() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return new PKCSAttribute(out.toByteArray(), provider);
    }

    /**
     * Returns the attribute type.
     *
     * @return The attribute type OID.
     */
    public abstract ObjectIdentifier getObjectIdentifier();

    /**
     * Returns the attribute value.
     *
     * @return The value, as the type the subclass documents.
     */
    public abstract Object getValue();

    /**
     * Tells whether a value may carry a tag.
     *
     * @param tag The tag.
     * @return True if the tag is valid for this attribute's values.
     */
    public abstract boolean isTagValid(byte tag);

    /**
     * Tells whether the attribute holds exactly one value.
     *
     * @return True if it is single valued.
     */
    public abstract boolean isSingleValued();

    /**
     * Returns the name of the attribute.
     *
     * @return The name.
     */
    public abstract String getAttributeName();
}
