package com.ibm.security.pkcs7;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Names the certificate of a signer.
 *
 * <pre>
 * SignerIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier  [0] SubjectKeyIdentifier }
 * </pre>
 *
 * Two instances are equal when they are of the same kind and name the same certificate.
 *
 * @see SignerInfo
 */
public class SignerIdentifier extends PKCSDerObject implements Cloneable
{
    private static final byte TAG_SKID = DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte)0);

    // Exactly one of the two is set.
    private IssuerAndSerialNumber issuer;
    private byte[] subjectKeyId;

    /**
     * Decodes a signer identifier from its DER encoding.
     *
     * @param encoding The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no SignerIdentifier.
     */
    public SignerIdentifier(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Creates the issuer and serial number identifier of an X.509 certificate; the issuer name is
     * taken in its encoded form.
     *
     * @param cert The signer's certificate.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the issuer name cannot be decoded.
     */
    public SignerIdentifier(Certificate cert, String provider)
        throws IOException
    {
        super(provider);
        X509Certificate x509 = (X509Certificate)cert;
        X500Name name = new X500Name(x509.getIssuerX500Principal().getEncoded());
        issuer = new IssuerAndSerialNumber(name, x509.getSerialNumber(), provider);
    }

    /**
     * Creates an identifier from an issuer and serial number.
     *
     * @param ias The issuer and serial number.
     * @param provider The name of the security provider, or <code>null</code>.
     */
    public SignerIdentifier(IssuerAndSerialNumber ias, String provider)
    {
        super(provider);
        if (ias == null)
            throw new IllegalArgumentException("IssuerAndSerialNumber must be specified.");
        issuer = ias;
    }

    /**
     * Tells whether the signer is named by issuer and serial number.
     */
    public boolean isIssuer()
    {
        return issuer != null;
    }

    /**
     * Returns the issuer and serial number, or <code>null</code> for a subject key identifier.
     */
    public IssuerAndSerialNumber getIssuer()
    {
        return issuer;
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
        if (issuer != null)
        {
            issuer.encode(out);
            return;
        }
        DerOutputStream tmp = new DerOutputStream();
        tmp.write(TAG_SKID, subjectKeyId);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses either alternative of the CHOICE.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is neither alternative.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() == DerValue.tag_Sequence)
        {
            issuer = new IssuerAndSerialNumber(value.toByteArray(), provider);
            subjectKeyId = null;
        }
        else if (value.getTag() == TAG_SKID)
        {
            issuer = null;
            subjectKeyId = value.getValue();
        }
        else
        {
            throw new IOException("SignerIdentifier parsing error");
        }
    }

    /**
     * Returns a copy of this identifier, or <code>null</code> if it cannot be encoded.
     */
    public Object clone()
    {
        if (issuer != null)
            return new SignerIdentifier((IssuerAndSerialNumber)issuer.clone(), provider);
        try
        {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            return new SignerIdentifier(out.toByteArray(), provider);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the identifier as text.
     */
    public String toString()
    {
        if (issuer != null)
            return "\tsigner identifier (issuer and serial number):\r\n" + issuer;
        return "\tsigner identifier (subject key identifier):\r\n"
            + new HexDumpEncoder().encodeBuffer(subjectKeyId);
    }
}
