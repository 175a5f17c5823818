package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A certificate named by its issuer and serial number.
 *
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *     issuer        Name,
 *     serialNumber  CertificateSerialNumber }
 * </pre>
 *
 * Two instances are equal when their issuer names and serial numbers are equal.
 */
public class IssuerAndSerialNumber extends PKCSDerObject
    implements RecipientIdentifier, EntityIdentifier, Cloneable
{
    private X500Name issuer;
    private BigInteger serialNumber;

    /**
     * Creates an identifier from an issuer name and a serial number.
     *
     * @param issuer The issuer of the certificate.
     * @param serialNumber The serial number of the certificate.
     * @param provider The name of the security provider, or <code>null</code>.
     */
    public IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber, String provider)
    {
        super(provider);
        if (issuer == null || serialNumber == null)
            throw new IllegalArgumentException("Issuer and serial number must be specified.");
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    /**
     * Decodes an identifier from its DER encoding.
     *
     * @param encoding The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no IssuerAndSerialNumber.
     */
    public IssuerAndSerialNumber(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Returns the issuer name.
     */
    public X500Name getIssuer()
    {
        return issuer;
    }

    /**
     * Returns the serial number.
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Writes the DER encoding.
     *
     * @param out The stream written to.
     *
     * @exception IOException If writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        issuer.encode(seq);
        seq.putInteger(serialNumber);
        DerOutputStream tmp = new DerOutputStream();
        tmp.write(DerValue.tag_Sequence, seq);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses the SEQUENCE of issuer and serial number.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no IssuerAndSerialNumber.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("IssuerAndSerialNumber parsing error");
        DerInputStream in = value.getData();
        issuer = new X500Name(in.getDerValue().toByteArray());
        serialNumber = in.getInteger();
        if (in.available() != 0)
            throw new IOException("Extra data in IssuerAndSerialNumber");
    }

    /**
     * Compares issuer names and serial numbers.
     *
     * @param obj The object compared with.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IssuerAndSerialNumber))
            return false;
        IssuerAndSerialNumber other = (IssuerAndSerialNumber)obj;
        return issuer.equals(other.issuer) && serialNumber.equals(other.serialNumber);
    }

    /**
     * Returns a hash code consistent with equals.
     */
    public int hashCode()
    {
        return 31 * issuer.hashCode() + serialNumber.hashCode();
    }

    /**
     * Returns a copy of this identifier.
     */
    public Object clone()
    {
        return new IssuerAndSerialNumber(issuer, serialNumber, provider);
    }

    /**
     * Returns the issuer and the serial number (hexadecimal) as text.
     */
    public String toString()
    {
        return "\tissuer: " + issuer + "\r\n\tserial number: " + serialNumber.toString(16);
    }
}
