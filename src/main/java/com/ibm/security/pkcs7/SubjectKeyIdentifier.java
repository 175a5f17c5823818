package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSException;

/**
 * A key named by its subject key identifier.
 *
 * <pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class SubjectKeyIdentifier implements EntityIdentifier
{
    private byte[] identifier;

    /**
     * Creates an identifier without a value; setIdentifier gives it one.
     *
     * @param provider The name of the security provider, or <code>null</code>; an identifier
     *                 makes no provider lookup.
     */
    public SubjectKeyIdentifier(String provider)
    {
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
}
