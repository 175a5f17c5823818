package com.ibm.security.pkcs7;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.SmudgedBytes;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * One PKCS#7 recipient entry: a version, exactly one recipient identifier, an optional originator,
 * the key encryption algorithm and the encrypted key.
 */
public final class RecipientInfo extends PKCSDerObject implements Cloneable
{
    /**
     * Context tag numbers for the two tagged RecipientIdentifier alternatives;
     * IssuerAndSerialNumber stays an untagged SEQUENCE.
     */
    private static final byte TAG_RKEY  = 0;
    private static final byte TAG_MLKEY = 1;

    /**
     * Class names compared exactly in the field constructor to decide which field an identifier
     * goes into.
     */
    private static final String ISSUER   = "com.ibm.security.pkcs7.IssuerAndSerialNumber";
    private static final String RKEYID   = "com.ibm.security.pkcs7.RecipientKeyIdentifier";
    private static final String MLKEYID  = "com.ibm.security.pkcs7.MailListKeyIdentifier";
    private static final String SKEYID   = "com.ibm.security.pkcs7.SubjectKeyIdentifier";

    /**
     * Always 0 or 2 once constructed or decoded.
     */
    private BigInteger version;
    /**
     * Exactly one of the three recipient fields is non-null after construction or decoding; encode
     * fails with IOException otherwise.
     */
    private IssuerAndSerialNumber    recipientIdIssuer;   // At most one of recipientIds will be non-null
    private RecipientKeyIdentifier   recipientIdRKeyId;
    private MailListKeyIdentifier    recipientIdMLKeyId;
    /**
     * When both originator fields are null, no originator is encoded.
     */
    private IssuerAndSerialNumber    originatorCertIssuer; // Optional and at most one of certs
    private byte[]                   originatorCertSKeyId; // will be non-null
    private AlgorithmId              keyEncryptionAlgorithm;
    private SmudgedBytes             encryptedKey;

    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.pkcs7.RecipientInfo";


/**
 * Creates a parsable object from DER-encoded data.
 *
 * @param  encoding  The binary DER-encoded data.
 *
 * @exception  java.io.IOException  If the data is not a valid encoding
 *                                  of an object of this type.
 */
public RecipientInfo(byte[] encoding) throws IOException
{
    super(encoding);
    if (debug != null)
    {
        debug.entry(16384L, className, "RecipientInfo", encoding);
        debug.exit(16384L, className, "RecipientInfo");
    }
}

/**
 * Creates a parsable object from DER-encoded data.
 *
 * @param  encoding  The binary DER-encoded data.
 * @param  providerName The cryptographic provider to use for cryptographic
 *                      operations.  Specify <code>null</code> to use the
 *                      default provider.
 *
 * @exception  java.io.IOException  If the data is not a valid encoding
 *                                  of an object of this type.
 */
public RecipientInfo(byte[] encoding,
                     String providerName) throws IOException
{
    super(encoding, providerName);
    if (debug != null)
    {
        debug.entry(16384L, className, "RecipientInfo", encoding, providerName);
        debug.exit(16384L, className, "RecipientInfo");
    }
}

/**
 * Creates a <code>RecipientInfo</code> by encrypting the key with the
 * public key of the recipient certificate, which is identified by
 * its issuer and serial number.
 *
 * @param  keyBytes   The key to be wrapped.
 * @param  c          The recipient certificate.
 *
 * @exception  PKCSException  If the key cannot be encrypted using
 *                            the algorithm associated with the
 *                            public key of the certificate.
 */
public RecipientInfo(byte[]      keyBytes,
                     Certificate c)
        throws IOException, PKCSException
{
    // The delegated constructor has finished before this entry is logged.
    this(keyBytes, c, null);
    if (debug != null)
    {
        debug.entry(16384L, className, "RecipientInfo", keyBytes, c);
        debug.exit(16384L, className, "RecipientInfo");
    }
}

/**
 * Creates a <code>RecipientInfo</code> by encrypting the key with the
 * public key of the recipient certificate, which is identified by
 * its issuer and serial number.
 *
 * @param  keyBytes   The key to be wrapped.
 * @param  cert       The recipient certificate.
 * @param  providerName The cryptographic provider to use for cryptographic
 *                      operations.  Specify <code>null</code> to use the
 *                      default provider.
 *
 * @exception  PKCSException  If the key cannot be encrypted using
 *                            the algorithm associated with the
 *                            public key of the certificate.
 */
public RecipientInfo(byte[]      keyBytes,
                     Certificate cert,
                     String      providerName)
        throws IOException, PKCSException
{
    super(providerName);

    if (debug != null)
    {
        Object[] parms = new Object[] { keyBytes, cert, providerName };
        debug.entry(16384L, className, "RecipientInfo", parms);
    }

    // A certificate that is not an X509Certificate fails with ClassCastException here, outside the
    // try, so it is not turned into a PKCSException.
    X509Certificate xCert = (X509Certificate)cert;
    Principal       name  = xCert.getIssuerDN();
    // The issuer is rebuilt from the DN string form; identifies uses the same conversion so the
    // names compare alike.
    X500Name        x500Name   = new X500Name(name.getName());

    recipientIdIssuer = new IssuerAndSerialNumber(x500Name, xCert.getSerialNumber(), providerName);
    recipientIdRKeyId = null;
    recipientIdMLKeyId = null;
    originatorCertIssuer = null;
    originatorCertSKeyId = null;
    try
    {
        // Encryption must run first: the algorithm is only recorded when it succeeded, and any
        // failure in either step is reported as a PKCSException.
        encryptKey(keyBytes, cert);
        keyEncryptionAlgorithm = AlgorithmId.get(cert.getPublicKey().getAlgorithm());
    }
    catch (Exception e)
    {
        if (debug != null) debug.exception(16384L, className, "RecipientInfo", e);
        throw new PKCSException(e, "Key encryption error (" + e.toString() + ")");
    }
    // With an issuer identifier and no originator this always yields version 0.
    calculateVersion();

    if (debug != null) debug.exit(16384L, className, "RecipientInfo");
}

/**
 * Creates a <code>RecipientInfo</code> from the specified fields.
 *
 * @param ri The recipient identifier for this object.
 * @param ei The (optional) entity identifier for this object.
 * @param kea The algorithm used to encrypt the key for this object.
 * @param k The encrypted key for this object.  This method does
 *          not actually do the encryption.
 */
public RecipientInfo(RecipientIdentifier ri,
                     EntityIdentifier ei,
                     AlgorithmId kea,
                     byte[] k)
{
   // The delegated constructor has finished before this entry is logged.
   this(ri, ei, kea, k, null);
   if (debug != null)
   {
       Object[] parms = new Object[] { ri, ei, kea, k };
       debug.entry(16384L, className, "RecipientInfo", parms);
       debug.exit(16384L, className, "RecipientInfo");
   }
}

/**
 * Creates a <code>RecipientInfo</code> from the specified fields.
 *
 * @param ri The recipient identifier for this object.
 * @param ei The (optional) entity identifier for this object.
 * @param kea The algorithm used to encrypt the key for this object.
 * @param k The encrypted key for this object.  This method does
 *          not actually do the encryption.
 * @param providerName The cryptographic provider to use for cryptographic
 *                     operations.  Specify <code>null</code> to use the
 *                     default provider.
 */
public RecipientInfo(RecipientIdentifier ri,
                     EntityIdentifier    ei,
                     AlgorithmId         kea,
                     byte[]              k,
                     String              providerName)
{
    super(providerName);

    if (debug != null)
    {
        Object[] parms = new Object[] { ri, ei, kea, k, providerName };
        debug.entry(16384L, className, "RecipientInfo", parms);
    }

    // Matching is by exact class name, so a subclass of an accepted type is rejected with
    // IllegalArgumentException.
    String name = ri.getClass().getName();

    if (name.equals(ISSUER))
    {
        recipientIdIssuer = (IssuerAndSerialNumber)ri;
        recipientIdRKeyId = null;
        recipientIdMLKeyId = null;
    }
    else if (name.equals(RKEYID))
    {
        recipientIdIssuer = null;
        recipientIdRKeyId = (RecipientKeyIdentifier)ri;
        recipientIdMLKeyId = null;
    }
    else if (name.equals(MLKEYID))
    {
        recipientIdIssuer = null;
        recipientIdRKeyId = null;
        recipientIdMLKeyId = (MailListKeyIdentifier)ri;
    }
    else
    {
        if (debug != null) debug.text(16384L, className, "RecipientInfo", "Invalid RecipientIdentifier");
        throw new IllegalArgumentException("Invalid RecipientIdentifier");
    }

    // A null entity identifier means no originator, which together with an issuer recipient gives
    // version 0.
    if (ei != null)
    {
        name = ei.getClass().getName();
        if (name.equals(ISSUER))
        {
            originatorCertIssuer = (IssuerAndSerialNumber)ei;
            originatorCertSKeyId = null;
        }
        else if (name.equals(SKEYID))
        {
            originatorCertIssuer = null;
            // Only the identifier bytes are kept; getEntityIdentifier builds a new
            // SubjectKeyIdentifier from them.
            originatorCertSKeyId = ((SubjectKeyIdentifier)ei).getIdentifier();
        }
        else
        {
            if (debug != null) debug.text(16384L, className, "RecipientInfo", "Invalid EntityIdentifier");
            throw new IllegalArgumentException("Invalid EntityIdentifier");
        }
    }
    else
    {
        originatorCertIssuer = null;
        originatorCertSKeyId = null;
    }

    keyEncryptionAlgorithm = kea;
    // k is stored as given, already encrypted; no cipher is run here.
    setEncryptedKeyValue(k);
    calculateVersion();

    if (debug != null) debug.exit(16384L, className, "RecipientInfo");
}

/**
 * Creates a parsable object from the Base64-encoded string.
 *
 * @param  encoding  The Base64-encoded string.
 * @param  ignoreJunk   If <code>true</code>, tolerate junk
 *                      (non-Base64) characters in the input data.  The
 *                      junk characters are ignored.  If <code>false</code>,
 *                      cause an error when junk characters appear
 *                      on the input.
 *
 * @exception  java.io.IOException  If the data is not a valid encoding
 *                                  of an object of this type.
 */
public RecipientInfo(String  encoding,
                     boolean ignoreJunk)
        throws IOException
{
    super(encoding, ignoreJunk);
    if (debug != null)
    {
        debug.entry(16384L, className, "RecipientInfo", encoding, ignoreJunk ? Boolean.TRUE: Boolean.FALSE);
        debug.exit(16384L, className, "RecipientInfo");
    }
}

/**
 * Creates a parsable object from the Base64-encoded string.
 *
 * @param  encoding  The Base64-encoded string.
 * @param  ignoreJunk   If <code>true</code>, tolerate junk
 *                      (non-Base64) characters in the input data.  The
 *                      junk characters are ignored.  If <code>false</code>,
 *                      cause an error when junk characters appear
 *                      on the input.
 * @param  providerName The cryptographic provider to use for cryptographic
 *                      operations.  Specify <code>null</code> to use the
 *                      default provider.
 *
 * @exception  java.io.IOException  If the data is not a valid encoding
 *                                  of an object of this type.
 */
public RecipientInfo(String  encoding,
                     boolean ignoreJunk,
                     String  providerName)
        throws IOException
{
    super(encoding, ignoreJunk, providerName);
    if (debug != null)
    {
        Object[] parms = new Object[] { encoding, ignoreJunk ? Boolean.TRUE : Boolean.FALSE, providerName };
        debug.entry(16384L, className, "RecipientInfo", parms);
        debug.exit(16384L, className, "RecipientInfo");
    }
}

/**
 * Generates a DER encoding of this object.
 *
 * @param  os  The output stream to write the DER encoding to.
 *
 * @exception  java.io.IOException  If the data cannot be written to the
 *                                  output stream.
 */
public void encode(OutputStream os) throws IOException
{
    if (debug != null) debug.entry(16384L, className, "encode", os);

    // Write the sequence
    DerOutputStream out = new DerOutputStream();
    DerOutputStream seq = new DerOutputStream();

    // The version must already be set; constructors compute it and decode takes it from the
    // encoding.
    out.putInteger(version);

    // Exactly one of the recipient identifiers will be non-null
    if (recipientIdIssuer != null)
    {
        recipientIdIssuer.encode(out);
    }
    else if (recipientIdRKeyId != null)
    {
        DerOutputStream tmp = new DerOutputStream();
        recipientIdRKeyId.encode(tmp);
        // writeImplicit swaps the SEQUENCE tag of the key identifier for constructed context tag
        // [0] (0xA0); decode restores SEQUENCE for this tag.
        out.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_RKEY), tmp);
    }
    else if (recipientIdMLKeyId != null)
    {
        DerOutputStream tmp = new DerOutputStream();
        recipientIdMLKeyId.encode(tmp);
        out.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_MLKEY), tmp);
    }
    else
    {
        if (debug != null) debug.text(16384L, className, "encode", "RecipientInfo encoding error");
        throw new IOException("RecipientInfo encoding error");
    }

    // At most one of the optional certificates might be non-null
    if (originatorCertIssuer != null)
    {
        DerOutputStream tmp = new DerOutputStream();
        originatorCertIssuer.encode(tmp);
        // The originator is explicitly tagged: the full inner encoding is wrapped in [0], unlike
        // the implicit recipient tags, and decode reads it back through getData().
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), tmp);
    }
    else if (originatorCertSKeyId != null)
    {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOctetString(originatorCertSKeyId);
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), tmp);
    }

    // keyEncryptionAlgorithm must be non-null here; every constructor and decode sets it.
    keyEncryptionAlgorithm.encode(out);

    out.putOctetString(getEncryptedKeyValue());

    // All fields are wrapped in one outer SEQUENCE, the tag decode checks first.
    seq.write(DerValue.tag_Sequence, out);
    os.write(seq.toByteArray());

    if (debug != null) debug.exit(16384L, className, "encode");
}


/**
 * Parse the data from a <code>DerValue</code> object.
 *
 * @param  val  The DerValue object to be parsed.
 * @exception  IOException  If a parsing error occurs.
 */
protected void decode(DerValue val) throws IOException
{
    if (debug != null) debug.entry(16384L, className, "decode", val);

    if (val.getTag() != DerValue.tag_Sequence)
    {
        if (debug != null) debug.text(16384L, className, "decode", "RecipientInfo parsing error");
        throw new IOException("RecipientInfo parsing error");
    }

    version = val.getData().getInteger();
    // Only the versions that calculateVersion can produce are accepted. A decoded version is kept
    // as read and written back unchanged by encode.
    if ((version.intValue() != 0) && (version.intValue() != 2))
    {
        if (debug != null) debug.text(16384L, className, "decode", "RecipientInfo version must be zero or two");
        throw new IOException("RecipientInfo version must be zero or two");
    }

    // Exactly one of the CHOICE for recipient identifier will be non-null
    int peek = val.getData().peekByte();
    // The tag byte must be peeked before getDerValue consumes the element, since it alone tells
    // which RecipientIdentifier alternative follows.
    DerValue tmp = val.getData().getDerValue();
    if (peek == DerValue.tag_Sequence)  // IssuerAndSerialNumber
    {
        recipientIdIssuer = new IssuerAndSerialNumber(tmp.toByteArray(),provider);
        recipientIdRKeyId = null;
        recipientIdMLKeyId = null;
    }
    else if ((byte)peek == DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_RKEY)) // RecipientKeyIdentifier
    {
        // The implicit [0] tag replaced the SEQUENCE tag when encoding, so it is restored here
        // before the bytes are handed to the RecipientKeyIdentifier parser; this mirrors
        // writeImplicit in encode.
        tmp.resetTag(DerValue.tag_Sequence);
        recipientIdIssuer = null;
        recipientIdRKeyId = new RecipientKeyIdentifier(tmp.toByteArray(),provider);
        recipientIdMLKeyId = null;
    }
    else if ((byte)peek == DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_MLKEY)) // MailListKeyIdentifier
    {
        // Same restoration for the implicit [1] tag of a MailListKeyIdentifier.
        tmp.resetTag(DerValue.tag_Sequence);
        recipientIdIssuer = null;
        recipientIdRKeyId = null;
        recipientIdMLKeyId = new MailListKeyIdentifier(tmp.toByteArray(),provider);
    }
    else
    {
        if (debug != null) debug.text(16384L, className, "decode", "RecipientInfo parsing error");
        throw new IOException("RecipientInfo parsing error");
    }

    // Exactly one of the possible non-null certificates may or may not be present
    boolean certExists = false;
    // This element is either the optional context-specific originator or already the key
    // encryption AlgorithmId; it is reused below when no originator is present.
    DerValue derCert = val.getData().getDerValue();
    // Any context-specific tag number is accepted here, not only [0].
    if (derCert.isContextSpecific())
    {
        certExists = true;
        tmp = derCert.getData().getDerValue();
        if (tmp.getTag() == DerValue.tag_Sequence)
        {
            originatorCertIssuer = new IssuerAndSerialNumber(tmp.toByteArray(),provider);
            originatorCertSKeyId = null;
        }
        else if (tmp.getTag() == DerValue.tag_OctetString)
        {
            originatorCertIssuer = null;
            originatorCertSKeyId = tmp.getOctetString();
        }
        else
        {
            // Ignore, but don't fail, any non-Issuer/Serial/Subject-Key identifier
            originatorCertIssuer = null;
            // An unrecognised inner type still counts as present, so the following element is read
            // as the algorithm; a later encode then omits the originator altogether.
            originatorCertSKeyId = null;
        }
    }

    // Without an originator certificate the value already read is the algorithm
    if (certExists)
        keyEncryptionAlgorithm = AlgorithmId.parse(val.getData().getDerValue());
    else
        keyEncryptionAlgorithm = AlgorithmId.parse(derCert);

    setEncryptedKeyValue(val.getData().getOctetString());

    if (debug != null) debug.exit(16384L, className, "decode");
}

/**
 * Compares an object for equality.
 *
 * @param  obj  The object to be compared.
 * @return  <code>true</code> if this object is equal to <code>obj</code>.  <code>false</code> otherwise.
 */
public boolean equals(Object obj)
{
    if (debug != null) debug.entry(16384L, className, "equals", obj);

    if (!(obj instanceof RecipientInfo))
    {
        if (debug != null) debug.exit(16384L, className, "equals", Boolean.FALSE);
        return false;
    }

    if (obj == this)
    {
        if (debug != null) debug.exit(16384L, className, "equals", Boolean.TRUE);
        return true;
    }

    // Compare the DER encodings of both objects
    DerValue thisValue;
    DerValue otherValue;
    try
    {
        DerOutputStream thisOut = new DerOutputStream();
        DerOutputStream otherOut = new DerOutputStream();
        // Equality is decided on the DER encodings, so two objects built differently but encoding
        // identically are equal. Any encoding failure makes the result false rather than throwing.
        encode(thisOut);
        thisValue = new DerValue(thisOut.toByteArray());
        ((RecipientInfo)obj).encode(otherOut);
        otherValue = new DerValue(otherOut.toByteArray());
    }
    catch (Exception e)
    {
        if (debug != null)
        {
            debug.exception(16384L, className, "equals", e);
            debug.exit(16384L, className, "equals", Boolean.FALSE);
        }
        return false;
    }

    if (!thisValue.equals(otherValue))
    {
        if (debug != null) debug.exit(16384L, className, "equals", Boolean.FALSE);
        return false;
    }

    if (debug != null) debug.exit(16384L, className, "equals", Boolean.TRUE);
    return true;
}

/**
 * Returns a printable representation of this object.
 */
public String toString()
{
    HexDumpEncoder encoder = new HexDumpEncoder();

    String req = "";
    req = req + "\tversion: " + version.intValue();

    req = req + "\r\n\trecipient identifier: \r\n";
    if (recipientIdIssuer != null)
        req = req + recipientIdIssuer;
    else if (recipientIdRKeyId != null)
        req = req + recipientIdRKeyId;
    else if (recipientIdMLKeyId != null)
        req = req + recipientIdMLKeyId;

    req = req + "\r\n\toriginator certificate: ";
    if ((originatorCertIssuer != null) || (originatorCertSKeyId != null))
    {
        if (originatorCertIssuer != null)
            req = req + "\r\n" + originatorCertIssuer;
        else if (originatorCertSKeyId != null)
            req = req + "\r\n" + encoder.encode(originatorCertSKeyId);
    }
    else
    {
        req = req + "null";
    }

    req = req + "\r\n\tkey encryption algorithm: " + (keyEncryptionAlgorithm);

    // The hex dump includes the encrypted key bytes in full.
    req = req + "\r\n\tencrypted key: \r\n" + encoder.encode(getEncryptedKeyValue());

    return req;
}

/**
 * Returns a copy of this object.
 */
public Object clone()
{
    if (debug != null) debug.entry(16384L, className, "clone");
    
    try
    {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        // The copy is made by an encode and decode round trip with the same provider; on any
        // failure null is returned instead of an exception.
        RecipientInfo ri = new RecipientInfo(out.toByteArray(), provider);
        if (debug != null) debug.exit(16384L, className, "clone", ri);
        return ri;
    }
    catch (Exception e)
    {
        if (debug != null) debug.exit(16384L, className, "clone", null);
        return null;
    }
}

/**
 * Returns the version associated with this object.
 * 
 * @return The version associated with this object.
 */
public BigInteger getVersion()
{
    if (debug != null)
    {
        debug.entry(16384L, className, "getVersion");
        debug.exit(16384L, className, "getVersion", version);
    }
    return version;
}

/**
 * Returns the encrypted key associated with this object.
 * 
 * @return The encrypted key associated with this object.
 */
public byte[] getEncryptedKey()
{
    if (debug != null) debug.entry(16384L, className, "getEncryptedKey");
    
    if (encryptedKey == null)
    {
        if (debug != null) debug.exit(16384L, className, "getEncryptedKey", null);
        return null;
    }

    // A copy is returned so callers cannot alter the stored encrypted key.
    byte[] tmp = getEncryptedKeyValue().clone();
    if (debug != null) debug.exit(16384L, className, "getEncryptedKey", tmp);
    return tmp;
}

/**
 * Returns the key encryption algorithm associated with this object.
 *
 * @return The key encryption algorithm associated with this object.
 *
 * @exception IOException An I/O exception occurred during conversion.
 */
public AlgorithmId getKeyEncryptionAlgorithm() throws IOException
{
    if (debug != null) debug.entry(16384L, className, "getKeyEncryptionAlgorithm");
        
    if (keyEncryptionAlgorithm == null)
    {
        if (debug != null) debug.exit(16384L, className, "getKeyEncryptionAlgorithm", null);
        return null;
    }
    // A new AlgorithmId is built from OID and parameters, so the caller never shares the stored
    // instance and gets this provider.
    AlgorithmId tmp = new AlgorithmId(keyEncryptionAlgorithm.getOID(), keyEncryptionAlgorithm.getParameters(), provider);
    if (debug != null) debug.exit(16384L, className, "getKeyEncryptionAlgorithm", tmp);
    return tmp;
}

/**
 * Returns the recipient identifier associated with this object.
 * 
 * @return The recipient identifier associated with this object.
 */
public RecipientIdentifier getRecipientIdentifier()
{
    if (debug != null) debug.entry(16384L, className, "getRecipientIdentifier");
    
    RecipientIdentifier ri = null;
    // Each branch returns a clone; at most one recipient field is set, and null is returned if
    // none is.
    if (recipientIdIssuer != null)
        ri = (RecipientIdentifier)recipientIdIssuer.clone();
    else if (recipientIdRKeyId != null)
        ri = (RecipientIdentifier)recipientIdRKeyId.clone();
    else if (recipientIdMLKeyId != null)
        ri = (RecipientIdentifier)recipientIdMLKeyId.clone();

    if (debug != null) debug.exit(16384L, className, "getRecipientIdentifier", ri);
    return ri;
}

/**
 * Returns the (optional) entity identifier associated with this object.
 * 
 * @return The (optional) entity identifier associated with this object.
 */
public EntityIdentifier getEntityIdentifier()
{
    if (debug != null) debug.entry(16384L, className, "getEntityIdentifier");
    
    if (originatorCertIssuer != null)
    {
        EntityIdentifier ei = (EntityIdentifier)originatorCertIssuer.clone();
        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier", ei);
        return ei;
    }
    else if (originatorCertSKeyId != null)
    {
        SubjectKeyIdentifier skid = null;

        try
        {
            // If the SubjectKeyIdentifier cannot be built, null is returned, the same as having no
            // originator.
            skid = new SubjectKeyIdentifier(provider);
            skid.setIdentifier(originatorCertSKeyId);
        }
        catch (PKCSException e)
        {
            if (debug != null) debug.exception(16384L, className, "getEntityIdentifier", e);
            skid = null;
        }

        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier", skid);
        return skid;
    }

    if (debug != null) debug.exit(16384L, className, "getEntityIdentifier", null);
    return null;
}

/**
 * Determines if the cert passed in identifies the recpient.
 * 
 * @param cert certificate.
 * @return true if the cert identifies the recipient. false means cannot determine.
 */
public boolean identifies(Certificate cert)
                   throws IOException
{
    if (debug != null) debug.entry(16384L, className, "identifies", cert);
    
    // Only an issuer and serial number identifier can be matched against a certificate; for key
    // identifiers false means undetermined, not a mismatch.
    if (recipientIdIssuer == null)
    {
        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier_1", Boolean.FALSE);
        return false;
    }
    X509Certificate xCert = (X509Certificate)cert;
    Principal name = xCert.getIssuerDN();
    X500Name x500Name  = new X500Name(name.getName());

    // Both issuer name and serial number must match; issuer is tested first.
    if (!x500Name.equals(recipientIdIssuer.getIssuer()))
    {
        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier_1", Boolean.FALSE);
        return false;
    }
    else if (!xCert.getSerialNumber().equals(recipientIdIssuer.getSerialNumber()))
    {
        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier_1", Boolean.FALSE);
        return false;
    }
    else
    {
        if (debug != null) debug.exit(16384L, className, "getEntityIdentifier", Boolean.TRUE);
        return true;
    }
}


/**
 * Encrypts keyBytes with the certificate's public key and stores the result; any failure is
 * rethrown as PKCSException.
 */
private void encryptKey(byte[] keyBytes, Certificate cert)
        throws PKCSException
{
    if (debug != null) debug.entry(16384L, className, "encryptKey", keyBytes, cert);
    
    PublicKey key = cert.getPublicKey();
    // The public key algorithm name, for example "RSA", is used directly as the Cipher
    // transformation, so the provider's default mode and padding apply.
    String keyAlg = cert.getPublicKey().getAlgorithm();

    try
    {
        Cipher rsaCipher;
        // A null provider selects the highest-priority installed provider for this transformation.
        if (provider != null)
            rsaCipher = Cipher.getInstance(keyAlg, provider);
        else
            rsaCipher = Cipher.getInstance(keyAlg);

        rsaCipher.init(Cipher.ENCRYPT_MODE, key);
        setEncryptedKeyValue(rsaCipher.doFinal(keyBytes));
    }
    catch (Exception e)
    {
        if (debug != null) debug.exception(16384L, className, "encryptKey", e);
        throw new PKCSException(e, "Key encryption error (" + e.toString() + ")");
    }
    if (debug != null) debug.exit(16384L, className, "encryptKey");
}

/**
 * Decrypts the stored encrypted key with the recipient's private key and returns the plain key;
 * every failure, including a wrong key, surfaces as PKCSException.
 */
public byte[] decryptKey(PrivateKey key)
        throws PKCSException
{
    if (debug != null) debug.entry(16384L, className, "decryptKey", key);
    
    try
    {
        // The transformation name comes from the stored algorithm, which for keys made by
        // encryptKey is the public key algorithm name.
        String keyAlg = keyEncryptionAlgorithm.getName();

        Cipher rsaCipher = null;
        if (provider != null)
            rsaCipher = Cipher.getInstance(keyAlg, provider);
        else
            rsaCipher = Cipher.getInstance(keyAlg);

        rsaCipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = rsaCipher.doFinal(getEncryptedKeyValue());

        if (debug != null) debug.exit(16384L, className, "decryptKey", decrypted);
        return decrypted;
    }
    catch (Exception e)
    {
        if (debug != null) debug.exception(16384L, className, "decryptKey", e);
        throw new PKCSException(e, "Key decryption error (" + e.toString() + ")");
    }
}

private void calculateVersion()
{
    if (debug != null) debug.entry(8192L, className, "calculateVersion");
    
    // Version is 0 only when the recipient is named by issuer and serial number and no originator
    // is present; every other combination gives 2. Call this after all identifier fields are set.
    version = BigInteger.valueOf(2);
    if ((originatorCertIssuer == null) && (originatorCertSKeyId == null) && (recipientIdIssuer != null))
        version= BigInteger.ZERO;

    if (debug != null) debug.exit(8192L, className, "calculateVersion");
    
}

/**
 * Every store of the encrypted key goes through here so it is always held as SmudgedBytes.
 */
private void setEncryptedKeyValue(byte[] encryptedKey0)
{
    if (debug != null) debug.entry(8192L, className, "setEncryptedKeyValue", encryptedKey0);
    encryptedKey = new SmudgedBytes(encryptedKey0);
    if (debug != null) debug.exit(8192L, className, "setEncryptedKeyValue");
}

/**
 * Returns the clear bytes of the stored key, or null when none has been set.
 */
private byte[] getEncryptedKeyValue()
{
    if (debug != null) debug.entry(8192L, className, "getEncryptedKeyValue");
    
    if (encryptedKey == null)
    {
        if (debug != null) debug.exit(8192L, className, "getEncryptedKeyValue", null);
        return null;
    }
    if (debug != null) debug.exit(8192L, className, "getEncryptedKeyValue", encryptedKey.getClearText());
    return encryptedKey.getClearText();
}

protected void finalize()
{
    encryptedKey = null;
}
}
