package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A content together with its type, as RFC 2315 and RFC 5652 define it. The content is a
 * {@link Data}, a {@link SignedData} or an {@link EnvelopedData}, or absent.
 *
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *     contentType  ContentType,
 *     content      [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </pre>
 */
public class ContentInfo extends PKCSDerObject implements Cloneable
{

    private static final byte TAG_CONTENT = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0);

    private ObjectIdentifier contentType;
    // Null when the content is absent.
    private PKCSDerObject content;

    /**
     * Decodes a ContentInfo from its DER encoding.
     *
     * @param encoding The DER encoding.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the encoding is no ContentInfo of a supported type.
     */
    public ContentInfo(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Creates a ContentInfo of a type from the bytes of its content: for data the bytes
     * themselves, for the other types the DER encoding of the content.
     *
     * @param type The content type: data, signedData or envelopedData.
     * @param content The content bytes, or <code>null</code> for no content.
     * @param provider The name of the security provider, or <code>null</code>.
     *
     * @exception IOException If the type is not supported or the content cannot be decoded.
     */
    public ContentInfo(ObjectIdentifier type, byte[] content, String provider)
        throws IOException
    {
        super(provider);
        if (type == null)
            throw new IllegalArgumentException("Content type must be specified.");
        contentType = type;
        if (content == null)
        {
            checkType(type);
        }
        else if (type.equals(PKCSOID.DATA_OID))
        {
            Data data = new Data(provider);
            data.setData(content);
            this.content = data;
        }
        else
        {
            this.content = parseContent(type, new DerValue(content));
        }
    }

    /**
     * Creates a ContentInfo holding a content object; the type follows from its class.
     *
     * @param content A Data, SignedData or EnvelopedData.
     * @param provider The name of the security provider, or <code>null</code>.
     */
    public ContentInfo(PKCSDerObject content, String provider)
    {
        super(provider);
        if (content instanceof Data)
            contentType = PKCSOID.DATA_OID;
        else if (content instanceof SignedData)
            contentType = PKCSOID.SIGNED_DATA_OID;
        else if (content instanceof EnvelopedData)
            contentType = PKCSOID.ENVELOPED_DATA_OID;
        else
            throw new IllegalArgumentException("Content must be Data, SignedData or EnvelopedData.");
        this.content = content;
    }

    /**
     * Returns the content object (Data, SignedData or EnvelopedData), or <code>null</code> when
     * the content is absent.
     */
    public PKCSDerObject getContent()
    {
        return content;
    }

    /**
     * Returns the content type.
     */
    public ObjectIdentifier getContentType()
    {
        return contentType;
    }

    /**
     * Returns the name of the content type: "data", "signedData" or "envelopedData".
     */
    public String getContentTypeString()
    {
        if (isData())
            return "data";
        if (isSignedData())
            return "signedData";
        if (isEnvelopedData())
            return "envelopedData";
        return contentType.toString();
    }

    /**
     * Tells whether the content type is data.
     */
    public boolean isData()
    {
        return contentType.equals(PKCSOID.DATA_OID);
    }

    /**
     * Tells whether the content type is signedData.
     */
    public boolean isSignedData()
    {
        return contentType.equals(PKCSOID.SIGNED_DATA_OID);
    }

    /**
     * Tells whether the content type is envelopedData.
     */
    public boolean isEnvelopedData()
    {
        return contentType.equals(PKCSOID.ENVELOPED_DATA_OID);
    }

    /**
     * Signs this content, which is kept inside the result.
     *
     * @param cert The signer's certificate.
     * @param digestSigAlg The combined algorithm name, such as "SHA256withRSA".
     * @param key The signer's private key.
     * @param signatureOnly <code>true</code> to sign the content bytes without signed
     *          attributes, <code>false</code> to sign content type, message digest and signing
     *          time attributes.
     *
     * @return A ContentInfo holding the SignedData.
     *
     * @exception PKCSException If signing fails.
     * @exception IOException If an encoding fails.
     * @exception NoSuchAlgorithmException If an algorithm is not available.
     */
    public ContentInfo sign(Certificate cert, String digestSigAlg, PrivateKey key, boolean signatureOnly)
        throws PKCSException, IOException, NoSuchAlgorithmException
    {
        return new ContentInfo(new SignedData(cert, this, digestSigAlg, key, signatureOnly, provider),
                               provider);
    }

    /**
     * Encrypts this content for recipients.
     *
     * @param recipients The recipients' certificates.
     * @param alg The content-encryption algorithm: "DESede", "AES" (with keySize), "AES_128",
     *          "AES_192", "AES_256", or its dotted object identifier.
     * @param keySize The key size in bits (168 for DESede).
     *
     * @return A ContentInfo holding the EnvelopedData.
     *
     * @exception PKCSException If encryption fails or no recipient is given.
     * @exception IOException If an encoding fails.
     * @exception NoSuchAlgorithmException If the algorithm is not supported.
     */
    public ContentInfo encrypt(Certificate[] recipients, String alg, int keySize)
        throws PKCSException, IOException, NoSuchAlgorithmException
    {
        return new ContentInfo(new EnvelopedData(this, recipients, alg, keySize, provider), provider);
    }

    /**
     * Decrypts an envelopedData content for one of its recipients.
     *
     * @param key The recipient's private key.
     * @param recipientCert The recipient's certificate.
     *
     * @return The ContentInfo that was encrypted.
     *
     * @exception PKCSException If this is no envelopedData, the certificate is not among the
     *          recipients, or decryption fails.
     * @exception IOException If the decrypted content cannot be decoded.
     */
    public ContentInfo decrypt(PrivateKey key, Certificate recipientCert)
        throws PKCSException, IOException
    {
        if (!isEnvelopedData() || content == null)
            throw new PKCSException("ContentInfo is not of the EnvelopedData type.");
        return ((EnvelopedData)content).decrypt(key, recipientCert);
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
        seq.putOID(contentType);
        if (content != null)
        {
            DerOutputStream inner = new DerOutputStream();
            content.encode(inner);
            seq.write(TAG_CONTENT, inner);
        }
        DerOutputStream tmp = new DerOutputStream();
        tmp.write(DerValue.tag_Sequence, seq);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses the SEQUENCE of content type and optional content.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no ContentInfo of a supported type.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("ContentInfo parsing error");
        DerInputStream in = value.getData();
        contentType = in.getOID();
        content = null;
        if (in.available() == 0)
        {
            checkType(contentType);
            return;
        }
        DerValue explicit = in.getDerValue();
        if (explicit.getTag() != TAG_CONTENT || in.available() != 0)
            throw new IOException("ContentInfo parsing error");
        content = parseContent(contentType, explicit.getData().getDerValue());
    }

    /**
     * Returns a copy made through the DER encoding, or <code>null</code> if that fails.
     */
    public Object clone()
    {
        try
        {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            return new ContentInfo(out.toByteArray(), provider);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the content type and the content as text.
     */
    public String toString()
    {
        return "ContentInfo:\r\n\tcontent type: " + getContentTypeString() + "\r\n"
            + (content == null ? "\tcontent: absent\r\n" : content.toString());
    }

    private PKCSDerObject parseContent(ObjectIdentifier type, DerValue value)
        throws IOException
    {
        if (type.equals(PKCSOID.DATA_OID))
        {
            Data data = new Data(provider);
            data.setData(value.getOctetString());
            return data;
        }
        if (type.equals(PKCSOID.SIGNED_DATA_OID))
            return new SignedData(value.toByteArray(), provider);
        if (type.equals(PKCSOID.ENVELOPED_DATA_OID))
            return new EnvelopedData(value.toByteArray(), provider);
        throw new IOException("Unsupported content type " + type);
    }

    private static void checkType(ObjectIdentifier type)
        throws IOException
    {
        if (!type.equals(PKCSOID.DATA_OID) && !type.equals(PKCSOID.SIGNED_DATA_OID)
            && !type.equals(PKCSOID.ENVELOPED_DATA_OID))
            throw new IOException("Unsupported content type " + type);
    }
}
