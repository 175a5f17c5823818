package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A key named by its subject key identifier.
 *
 * <pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class SubjectKeyIdentifier extends PKCSDerObject implements EntityIdentifier
{
    private byte[] identifier;

    /**
     * Creates an identifier without a value; setIdentifier gives it one.
     *
     * @param provider The name of the security provider, or <code>null</code>.
     */
    public SubjectKeyIdentifier(String provider)
    {
        super(provider);
    }

    /**
     * Sets the key identifier.
     *
     * @param keyId The key identifier bytes.
     *
     * @exception PKCSException If keyId is null or empty.
     */
    public void setIdentifier(byte[] keyId)
        throws PKCSException
    {
        if (keyId == null || keyId.length == 0)
            throw new PKCSException("Subject key identifier must not be empty.");
        identifier = keyId.clone();
    }

    /**
     * Returns a copy of the key identifier, or <code>null</code> when none is set.
     */
    public byte[] getIdentifier()
    {
        return identifier == null ? null : identifier.clone();
    }

    /**
     * Writes the identifier as an OCTET STRING.
     *
     * @param out The stream written to.
     *
     * @exception IOException If no identifier is set or writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        if (identifier == null)
            throw new IOException("Subject key identifier not set.");
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOctetString(identifier);
        out.write(tmp.toByteArray());
    }

    /**
     * Reads the identifier from an OCTET STRING.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no OCTET STRING.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        identifier = value.getOctetString();
    }
}
