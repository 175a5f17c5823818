package com.ibm.security.pkcs7;

import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content encrypted with a fresh content-encryption key, and that key encrypted for each
 * recipient (RFC 5652, compatible with RFC 2315). The content is encrypted with DESede or AES
 * in CBC mode with PKCS #5 padding; the IV is the OCTET STRING parameter of the algorithm.
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version               CMSVersion,
 *     originatorInfo        [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos        SET OF RecipientInfo,
 *     encryptedContentInfo  EncryptedContentInfo,
 *     unprotectedAttrs      [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 *
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType                 ContentType,
 *     contentEncryptionAlgorithm  ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent            [0] IMPLICIT OCTET STRING OPTIONAL }
 * </pre>
 *
 * Made by {@link ContentInfo#encrypt} and opened by {@link ContentInfo#decrypt}.
 */
public class EnvelopedData extends PKCSDerObject
{
    private static final byte TAG_ORIGINATOR = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0);
    private static final byte TAG_UNPROTECTED = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1);
    private static final byte TAG_ENCRYPTED = DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte)0);

    // No field initializers: decode runs inside the super constructor.
    // originatorInfo and unprotectedAttrs are kept as read (null when absent) and written back.
    private byte[] originatorInfo;
    private List<RecipientInfo> recipientInfos;
    private ObjectIdentifier contentType;
    private AlgorithmId contentEncryptionAlgorithm;
    private byte[] encryptedContent;
    private byte[] unprotectedAttrs;

    /**
     * Encrypts a content for recipients with a fresh key.
     *
     * @param content The content to encrypt: for data its bytes, else its DER encoding.
     * @param recipients The recipients' certificates.
     * @param alg "DESede", "AES" (the size from keySize), "AES_128", "AES_192", "AES_256", or the
     *          dotted object identifier of one of these.
     * @param keySize The key size in bits; for DESede 112 or 168 (0 gives 168).
     * @param provider The name of the security provider, or <code>null</code>.
     */
    EnvelopedData(ContentInfo content, Certificate[] recipients, String alg, int keySize, String provider)
        throws PKCSException, IOException, NoSuchAlgorithmException
    {
        super(provider);
        if (recipients == null || recipients.length == 0)
            throw new PKCSException("No recipient certificates specified.");
        if (content == null || content.getContent() == null)
            throw new PKCSException("There is no content to encrypt.");
        if (alg == null)
            throw new NoSuchAlgorithmException("No content-encryption algorithm specified.");

        AlgorithmId id = AlgorithmId.get(alg.equalsIgnoreCase("AES") ? "AES_" + keySize : alg);
        String cipherName = cipherName(id);
        if (cipherName == null)
            throw new NoSuchAlgorithmException("Unsupported content-encryption algorithm " + alg);
        int bits = cipherName.equals("AES") ? Integer.parseInt(id.getName().substring(4))
                                            : (keySize > 0 ? keySize : 168);

        byte[] plain;
        if (content.isData())
        {
            plain = ((Data)content.getContent()).getData();
        }
        else
        {
            DerOutputStream der = new DerOutputStream();
            content.getContent().encode(der);
            plain = der.toByteArray();
        }

        SecretKey key;
        byte[] iv;
        try
        {
            KeyGenerator generator = provider == null ? KeyGenerator.getInstance(cipherName)
                                                      : KeyGenerator.getInstance(cipherName, provider);
            generator.init(bits);
            key = generator.generateKey();
            Cipher cipher = cipher(cipherName);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getIV();
            encryptedContent = cipher.doFinal(plain);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw e;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new PKCSException(e, "Content encryption error (" + e + ")");
        }

        DerOutputStream params = new DerOutputStream();
        params.putOctetString(iv);
        contentEncryptionAlgorithm = new AlgorithmId(id.getOID(), params.toByteArray(), provider);
        contentType = content.getContentType();

        byte[] keyBytes = key.getEncoded();
        recipientInfos = new ArrayList<RecipientInfo>();
        for (Certificate cert : recipients)
            recipientInfos.add(new RecipientInfo(keyBytes, cert, provider));
        originatorInfo = null;
        unprotectedAttrs = null;
    }

    /**
     * Decodes an EnvelopedData from its DER encoding.
     */
    EnvelopedData(byte[] encoding, String provider)
        throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Decrypts the content with the key of the recipient that a certificate names.
     *
     * @return The ContentInfo that was encrypted.
     *
     * @exception PKCSException If the certificate names no recipient or decryption fails.
     * @exception IOException If the decrypted content cannot be decoded.
     */
    ContentInfo decrypt(PrivateKey key, Certificate cert)
        throws PKCSException, IOException
    {
        RecipientInfo recipient = null;
        for (RecipientInfo recipientInfo : recipientInfos)
        {
            if (recipientInfo.identifies(cert))
            {
                recipient = recipientInfo;
                break;
            }
        }
        if (recipient == null)
            throw new PKCSException("The certificate is not among the recipients.");
        if (encryptedContent == null)
            throw new PKCSException("There is no encrypted content.");
        String cipherName = cipherName(contentEncryptionAlgorithm);
        if (cipherName == null)
            throw new PKCSException("Unsupported content-encryption algorithm "
                                    + contentEncryptionAlgorithm);

        byte[] keyBytes = recipient.decryptKey(key);
        byte[] plain;
        try
        {
            byte[] iv = new DerValue(contentEncryptionAlgorithm.getParameters()).getOctetString();
            Cipher cipher = cipher(cipherName);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, cipherName),
                        new IvParameterSpec(iv));
            plain = cipher.doFinal(encryptedContent);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new PKCSException(e, "Content decryption error (" + e + ")");
        }
        return new ContentInfo(contentType, plain, provider);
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
        seq.putInteger(BigInteger.valueOf(calculateVersion()));
        if (originatorInfo != null)
            seq.write(originatorInfo);

        DerOutputStream recipients = new DerOutputStream();
        for (RecipientInfo recipientInfo : recipientInfos)
            recipientInfo.encode(recipients);
        seq.write(DerValue.tag_Set, recipients);

        DerOutputStream eci = new DerOutputStream();
        eci.putOID(contentType);
        contentEncryptionAlgorithm.encode(eci);
        if (encryptedContent != null)
            eci.write(TAG_ENCRYPTED, encryptedContent);
        seq.write(DerValue.tag_Sequence, eci);

        if (unprotectedAttrs != null)
            seq.write(unprotectedAttrs);

        DerOutputStream tmp = new DerOutputStream();
        tmp.write(DerValue.tag_Sequence, seq);
        out.write(tmp.toByteArray());
    }

    /**
     * Parses the EnvelopedData SEQUENCE; a constructed encrypted content is joined.
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no EnvelopedData.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EnvelopedData parsing error");
        DerInputStream in = value.getData();
        in.getInteger();

        originatorInfo = null;
        if ((byte)in.peekByte() == TAG_ORIGINATOR)
            originatorInfo = in.getDerValue().toByteArray();

        recipientInfos = new ArrayList<RecipientInfo>();
        for (DerValue recipientInfo : in.getSet(1))
            recipientInfos.add(new RecipientInfo(recipientInfo.toByteArray(), provider));

        DerValue eci = in.getDerValue();
        if (eci.getTag() != DerValue.tag_Sequence)
            throw new IOException("EncryptedContentInfo parsing error");
        DerInputStream ein = eci.getData();
        contentType = ein.getOID();
        contentEncryptionAlgorithm = AlgorithmId.parse(ein.getDerValue());
        encryptedContent = null;
        if (ein.available() > 0)
        {
            DerValue ec = ein.getDerValue();
            if (!ec.isContextSpecific((byte)0) || ein.available() != 0)
                throw new IOException("EncryptedContentInfo parsing error");
            // A BER encoder may split the content into OCTET STRING segments.
            ec.resetTag(ec.isConstructed() ? (byte)(DerValue.tag_OctetString | 0x20)
                                           : DerValue.tag_OctetString);
            encryptedContent = ec.getOctetString();
        }

        unprotectedAttrs = null;
        if (in.available() > 0 && (byte)in.peekByte() == TAG_UNPROTECTED)
            unprotectedAttrs = in.getDerValue().toByteArray();
        if (in.available() != 0)
            throw new IOException("EnvelopedData parsing error");
    }

    /**
     * Returns the recipients, content type and algorithm as text.
     */
    public String toString()
    {
        String s = "EnvelopedData:\r\n\tversion: " + calculateVersion()
            + "\r\n\trecipient infos (" + recipientInfos.size() + "):\r\n";
        for (RecipientInfo recipientInfo : recipientInfos)
            s += recipientInfo + "\r\n";
        s += "\tcontent type: " + contentType + "\r\n\tcontent encryption algorithm: "
            + contentEncryptionAlgorithm + "\r\n\tencrypted content: "
            + (encryptedContent == null ? "absent" : encryptedContent.length + " bytes") + "\r\n";
        return s;
    }

    /**
     * 0 when there are no originator information and no unprotected attributes and every
     * recipient is version 0, else 2 (RFC 5652, 6.1).
     */
    private int calculateVersion()
    {
        boolean v0 = originatorInfo == null && unprotectedAttrs == null;
        for (RecipientInfo recipientInfo : recipientInfos)
            v0 &= recipientInfo.getVersion().intValue() == 0;
        return v0 ? 0 : 2;
    }

    /**
     * The JCA cipher name of a content-encryption algorithm, or null if it is not supported.
     */
    private static String cipherName(AlgorithmId id)
    {
        String name = id.getName();
        if (name.equals("DESede"))
            return name;
        if (name.startsWith("AES_"))
            return "AES";
        return null;
    }

    private Cipher cipher(String cipherName)
        throws GeneralSecurityException
    {
        String transformation = cipherName + "/CBC/PKCS5Padding";
        return provider == null ? Cipher.getInstance(transformation)
                                : Cipher.getInstance(transformation, provider);
    }
}
