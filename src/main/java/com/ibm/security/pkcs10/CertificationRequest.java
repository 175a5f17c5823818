package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A PKCS #10 certification request (RFC 2986), as <code>openssl req -outform DER</code> or
 * <code>keytool -certreq</code> writes it. It is kept in the encoding it was read from and
 * written back unchanged.
 *
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *     certificationRequestInfo  SEQUENCE {
 *         version        INTEGER,
 *         subject        Name,
 *         subjectPKInfo  SubjectPublicKeyInfo,
 *         attributes     [0] IMPLICIT Attributes },
 *     signatureAlgorithm  AlgorithmIdentifier,
 *     signature           BIT STRING }
 * </pre>
 */
public class CertificationRequest extends PKCSDerObject implements Cloneable
{
    // No field initializers: decode runs inside the super constructor.
    private byte[] encoding;
    private BigInteger version;
    private X500Name subject;
    private AlgorithmId publicKeyAlgorithm;
    private AlgorithmId signatureAlgorithm;

    /**
     * Decodes a certification request from its DER encoding.
     *
     * @param der The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no certification request.
     */
    public CertificationRequest(byte[] der, String provider)
        throws IOException
    {
        super(der, provider);
    }

    /**
     * Writes the encoding the request was read from.
     *
     * @param out The stream written to.
     *
     * @exception IOException If writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        out.write(encoding);
    }

    /**
     * Parses the request.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no certification request.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("CertificationRequest parsing error");
        DerInputStream in = value.getData();
        DerValue info = in.getDerValue();
        if (info.getTag() != DerValue.tag_Sequence)
            throw new IOException("CertificationRequestInfo parsing error");
        signatureAlgorithm = AlgorithmId.parse(in.getDerValue());
        in.getDerValue().getBitString();
        if (in.available() != 0)
            throw new IOException("CertificationRequest parsing error");

        DerInputStream infoIn = info.getData();
        version = infoIn.getInteger();
        subject = new X500Name(infoIn.getDerValue().toByteArray());
        DerValue[] spki = infoIn.getSequence(2);
        if (spki.length != 2)
            throw new IOException("SubjectPublicKeyInfo parsing error");
        publicKeyAlgorithm = AlgorithmId.parse(spki[0]);

        encoding = value.toByteArray();
    }

    /**
     * Returns a copy, or <code>null</code> if it cannot be made.
     */
    public Object clone()
    {
        try
        {
            return new CertificationRequest(encoding, provider);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the version, subject, public key algorithm and signature algorithm as text.
     */
    public String toString()
    {
        return "PKCS10 CertificationRequest:\r\n\tversion: " + version
            + "\r\n\tsubject: " + subject
            + "\r\n\tpublic key algorithm: " + publicKeyAlgorithm
            + "\r\n\tsignature algorithm: " + signatureAlgorithm + "\r\n";
    }
}
