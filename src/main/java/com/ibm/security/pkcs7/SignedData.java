package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Signed content with its signers and certificates (RFC 5652, compatible with RFC 2315 for the
 * data content type).
 *
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version           CMSVersion,
 *     digestAlgorithms  SET OF DigestAlgorithmIdentifier,
 *     encapContentInfo  EncapsulatedContentInfo,
 *     certificates      [0] IMPLICIT CertificateSet OPTIONAL,
 *     crls              [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *     signerInfos       SET OF SignerInfo }
 * </pre>
 *
 * The encapsulated content is a ContentInfo whose content is absent once removed (a detached
 * signature) and in the certs-only form.
 *
 * @see ContentInfo
 * @see SignerInfo
 */
public class SignedData extends PKCSDerObject
{
    private static final byte TAG_CERTS = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0);
    private static final byte TAG_CRLS = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1);
    // Verification uses the signed attributes in the bytes they were decoded from.
    private static final byte ORIGINAL_ATTRS = 1;

    // No field initializers: decode runs inside the super constructor.
    private List<AlgorithmId> digestAlgorithms;
    private ContentInfo contentInfo;
    private List<Certificate> certificates;
    // The [1] crls element as it was read, or null.
    private byte[] crls;
    private List<SignerInfo> signerInfos;

    /**
     * Creates a SignedData without signers holding certificates. With a <code>null</code>
     * content this is the certs-only form.
     *
     * @param certs The certificates.
     * @param content The content, or <code>null</code>.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the empty content cannot be built.
     */
    public SignedData(Certificate[] certs, ContentInfo content, String provider)
        throws IOException
    {
        super(provider);
        digestAlgorithms = new ArrayList<AlgorithmId>();
        contentInfo = content != null ? content : new ContentInfo(PKCSOID.DATA_OID, null, provider);
        certificates = new ArrayList<Certificate>();
        if (certs != null)
        {
            for (Certificate cert : certs)
                certificates.add(cert);
        }
        signerInfos = new ArrayList<SignerInfo>();
    }

    /**
     * Signs a content, which is kept inside; the signer's certificate is included.
     *
     * @param signer The signer's certificate.
     * @param content The content to sign.
     * @param digestSigAlg The combined algorithm name, such as "SHA256withRSA".
     * @param key The signer's private key.
     * @param signatureOnly <code>true</code> to sign the content bytes without signed
     *          attributes, <code>false</code> to sign content type, message digest and signing
     *          time attributes.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception PKCSException If there is no content or signing fails.
     * @exception IOException If an encoding fails.
     * @exception NoSuchAlgorithmException If an algorithm is not available.
     */
    public SignedData(Certificate signer, ContentInfo content, String digestSigAlg, PrivateKey key,
                      boolean signatureOnly, String provider)
        throws PKCSException, IOException, NoSuchAlgorithmException
    {
        super(provider);
        if (content == null || content.getContent() == null)
            throw new PKCSException("There is no content to sign.");
        SignerInfo signerInfo;
        if (signatureOnly)
        {
            signerInfo = new SignerInfo(signer, provider);
            signerInfo.signSignatureOnly(contentBytes(content), digestSigAlg, key);
        }
        else
        {
            signerInfo = new SignerInfo(signer, content, digestSigAlg, key, null, null, provider);
        }
        digestAlgorithms = new ArrayList<AlgorithmId>();
        digestAlgorithms.add(signerInfo.getDigestAlgorithm());
        contentInfo = content;
        certificates = new ArrayList<Certificate>();
        certificates.add(signer);
        signerInfos = new ArrayList<SignerInfo>();
        signerInfos.add(signerInfo);
    }

    /**
     * Decodes a SignedData from its DER encoding.
     */
    SignedData(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Drops the encapsulated content, leaving a detached signature.
     *
     * @exception IOException If the empty content cannot be built.
     */
    public void removeContent()
        throws IOException
    {
        contentInfo = new ContentInfo(contentInfo.getContentType(), null, provider);
    }

    /**
     * Tells whether this is the certs-only form: no signers and no content.
     */
    public boolean hasCertificatesOnly()
    {
        return signerInfos.isEmpty() && contentInfo.getContent() == null;
    }

    /**
     * Tells whether there is at least one signer.
     */
    public boolean hasSignerInfos()
    {
        return !signerInfos.isEmpty();
    }

    /**
     * Tells whether the content is encapsulated.
     */
    public boolean hasContent()
    {
        return contentInfo.getContent() != null;
    }

    /**
     * Verifies the signature of the signer that a certificate names.
     *
     * @param signer The signer's certificate.
     * @param content The signed bytes, or <code>null</code> to use the encapsulated content.
     *
     * @return <code>true</code> if the signature verifies, <code>false</code> if not or if no
     *          signer is named by the certificate.
     *
     * @exception PKCSException If there is no content to verify against or verification fails.
     * @exception IOException If an encoding fails.
     * @exception NoSuchAlgorithmException If an algorithm is not available.
     */
    public boolean verify(Certificate signer, byte[] content)
        throws PKCSException, IOException, NoSuchAlgorithmException
    {
        byte[] bytes = content;
        if (bytes == null)
        {
            if (!hasContent())
                throw new PKCSException("No content to verify the signature against.");
            bytes = contentBytes(contentInfo);
        }
        for (SignerInfo signerInfo : signerInfos)
        {
            if (signerInfo.hasCertificate(signer))
                return signerInfo.verify(signer.getPublicKey(), bytes, ORIGINAL_ATTRS);
        }
        return false;
    }

    /**
     * Writes the DER encoding; decoded signers are written with their signed attributes as
     * they were read.
     *
     * @param out The stream written to.
     *
     * @exception IOException If writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        DerOutputStream seq = new DerOutputStream();
        seq.putInteger(calculateVersion());

        DerOutputStream algs = new DerOutputStream();
        for (AlgorithmId alg : digestAlgorithms)
            alg.encode(algs);
        seq.write(DerValue.tag_Set, algs);

        contentInfo.encode(seq);

        if (!certificates.isEmpty())
        {
            DerOutputStream certs = new DerOutputStream();
            try
            {
                for (Certificate cert : certificates)
                    certs.write(cert.getEncoded());
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException("Certificate encoding error (" + e + ")", e);
            }
            seq.write(TAG_CERTS, certs);
        }
        if (crls != null)
            seq.write(crls);

        DerOutputStream signers = new DerOutputStream();
        for (SignerInfo signerInfo : signerInfos)
            signerInfo.encodeWithOriginalAttrs(signers);
        seq.write(DerValue.tag_Set, signers);

        DerOutputStream tmp = new DerOutputStream();
        tmp.write(DerValue.tag_Sequence, seq);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses the SignedData SEQUENCE; certificates are read with the provider's
     * CertificateFactory.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no SignedData.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("SignedData parsing error");
        DerInputStream in = value.getData();
        in.getInteger();

        digestAlgorithms = new ArrayList<AlgorithmId>();
        for (DerValue alg : in.getSet(1))
            digestAlgorithms.add(AlgorithmId.parse(alg));

        contentInfo = new ContentInfo(in.getDerValue().toByteArray(), provider);

        certificates = new ArrayList<Certificate>();
        if (in.available() > 0 && (byte)in.peekByte() == TAG_CERTS)
        {
            try
            {
                CertificateFactory factory = provider == null
                    ? CertificateFactory.getInstance("X.509")
                    : CertificateFactory.getInstance("X.509", provider);
                for (DerValue cert : in.getSet(1))
                    certificates.add(factory.generateCertificate(
                        new ByteArrayInputStream(cert.toByteArray())));
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException("Certificate parsing error (" + e + ")", e);
            }
        }
        crls = null;
        if (in.available() > 0 && (byte)in.peekByte() == TAG_CRLS)
            crls = in.getDerValue().toByteArray();

        signerInfos = new ArrayList<SignerInfo>();
        for (DerValue signerInfo : in.getSet(1))
            signerInfos.add(new SignerInfo(signerInfo.toByteArray(), provider));
        if (in.available() != 0)
            throw new IOException("SignedData parsing error");
    }

    /**
     * Returns the content, the certificates' subjects and the signers as text.
     */
    public String toString()
    {
        String s = "SignedData:\r\n\tversion: " + calculateVersion() + "\r\n\tdigest algorithms:";
        for (AlgorithmId alg : digestAlgorithms)
            s += " " + alg;
        s += "\r\n" + contentInfo + "\tcertificates (" + certificates.size() + "):\r\n";
        for (Certificate cert : certificates)
        {
            if (cert instanceof X509Certificate)
                s += "\t\t" + ((X509Certificate)cert).getSubjectX500Principal().getName() + "\r\n";
            else
                s += "\t\t" + cert.getType() + "\r\n";
        }
        s += "\tsigner infos (" + signerInfos.size() + "):\r\n";
        for (SignerInfo signerInfo : signerInfos)
            s += signerInfo + "\r\n";
        return s;
    }

    /**
     * Version 3 when a signer is named by subject key identifier or the content is not data,
     * else 1 (RFC 5652, 5.1).
     */
    private BigInteger calculateVersion()
    {
        boolean v3 = !contentInfo.isData();
        for (SignerInfo signerInfo : signerInfos)
            v3 |= signerInfo.getVersion().intValue() == 3;
        return BigInteger.valueOf(v3 ? 3 : 1);
    }

    /**
     * The bytes a signature covers: the contents octets of the content's DER encoding, the data
     * bytes themselves for the data type.
     */
    private static byte[] contentBytes(ContentInfo content)
        throws IOException
    {
        DerOutputStream tmp = new DerOutputStream();
        content.getContent().encode(tmp);
        return new DerValue(tmp.toByteArray()).getValue();
    }
}
