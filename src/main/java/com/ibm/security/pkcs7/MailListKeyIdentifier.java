package com.ibm.security.pkcs7;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A mail list key (the KEKIdentifier of RFC 5652): a previously distributed key-encryption key
 * named by its identifier, with an optional date and other key attribute. Its encoding has the
 * shape of a RecipientKeyIdentifier.
 *
 * <pre>
 * KEKIdentifier ::= SEQUENCE {
 *     keyIdentifier  OCTET STRING,
 *     date  GeneralizedTime OPTIONAL,
 *     other OtherKeyAttribute OPTIONAL }
 * </pre>
 *
 * RecipientInfo writes it with the SEQUENCE tag replaced by [1] and restores the tag before
 * decoding.
 */
public class MailListKeyIdentifier extends RecipientKeyIdentifier
{
    /**
     * Decodes an identifier from its DER encoding (a SEQUENCE).
     *
     * @param encoding The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no KEKIdentifier.
     */
    public MailListKeyIdentifier(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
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
            return new MailListKeyIdentifier(out.toByteArray(), provider);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
