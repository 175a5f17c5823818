package com.ibm.security.pkcs7;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The key agreement recipient identifier of RFC 5652: a key named by its subject key identifier,
 * with an optional date and other key attribute.
 *
 * <pre>
 * RecipientKeyIdentifier ::= SEQUENCE {
 *     subjectKeyIdentifier  OCTET STRING,
 *     date  GeneralizedTime OPTIONAL,
 *     other OtherKeyAttribute OPTIONAL }
 * </pre>
 *
 * RecipientInfo writes it with the SEQUENCE tag replaced by [0] and restores the tag before
 * decoding.
 */
public class RecipientKeyIdentifier extends PKCSDerObject
    implements RecipientIdentifier, Cloneable
{
    private byte[] keyIdentifier;
    private DerValue date;
    private DerValue other;

    /**
     * Decodes an identifier from its DER encoding (a SEQUENCE).
     *
     * @param encoding The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no RecipientKeyIdentifier.
     */
    public RecipientKeyIdentifier(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Writes the DER encoding, a SEQUENCE.
     *
     * @param out The stream written to.
     *
     * @exception IOException If writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        seq.putOctetString(keyIdentifier);
        if (date != null)
            seq.putDerValue(date);
        if (other != null)
            seq.putDerValue(other);
        DerOutputStream tmp = new DerOutputStream();
        tmp.write(DerValue.tag_Sequence, seq);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses the SEQUENCE; the optional date and other key attribute are kept as read.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no RecipientKeyIdentifier.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException(getClass().getSimpleName() + " parsing error");
        DerInputStream in = value.getData();
        keyIdentifier = in.getOctetString();
        date = null;
        other = null;
        if (in.available() > 0 && in.peekByte() == DerValue.tag_GeneralizedTime)
            date = in.getDerValue();
        if (in.available() > 0 && in.peekByte() == DerValue.tag_Sequence)
            other = in.getDerValue();
        if (in.available() != 0)
            throw new IOException(getClass().getSimpleName() + " parsing error");
    }

    /**
     * Returns a copy of this identifier, or <code>null</code> if it cannot be encoded.
     */
    public Object clone()
    {
        try
        {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            return new RecipientKeyIdentifier(out.toByteArray(), provider);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the key identifier as a hex dump, and the date when present.
     */
    public String toString()
    {
        String s = "\tsubjectKeyIdentifier: \r\n" + new HexDumpEncoder().encodeBuffer(keyIdentifier);
        if (date != null)
        {
            try
            {
                s += "\tdate: " + date.getTime() + "\r\n";
            }
            catch (IOException e)
            {
                s += "\tdate: " + date + "\r\n";
            }
        }
        return s;
    }
}
