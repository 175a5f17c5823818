package com.ibm.security.pkcs7;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs9.ContentType;
import com.ibm.security.pkcs9.MessageDigest;
import com.ibm.security.pkcs9.PKCS9DerObject;
import com.ibm.security.pkcs9.SigningTime;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X500Name;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents information about a signer of a data block.
 *
 * @see ContentInfo
 * @see SignedData
 * @see SignerIdentifier
 */
public final class SignerInfo
    extends PKCSDerObject
    implements Cloneable, DerEncoder
{
  /**
   * These are the context tags [0] and [1] of the ASN.1 below. They also serve as the verify and
   * calculatePreMessageDigest mode: 0 re-encodes the signed attributes, 1 uses their original
   * encoding when kept.
   */
  private static final byte TAG_SIGNED_ATTRS = 0;
  private static final byte TAG_UNSIGNED_ATTRS = 1;

  //SignerInfo ::= SEQUENCE {
  //          version       Version,
  //          sid           SignerIdentifier,
  //          digestAlg      AlgorithmIdentifier
  //          signedAttrs     [0] IMPLICIT PKCSAttributes OPTIONAL,
  //          signatureAlgorithm  AlgorithmIdentifier,
  //          signature       EncryptedDigest,
  //          unsignedAttrs   [1] IMPLICIT PKCSAttributes OPTIONAL
  // }
  // Note: signedAttributes is a set of 0 or more Attributes

  private BigInteger version;
  /**
   * sid, digestAlgorithm, signatureAlgorithm and signature must all be set before encode. The
   * attribute sets may be null or empty.
   */
  private SignerIdentifier sid;
  private AlgorithmId digestAlgorithm;
  private PKCSAttributes signedAttrs;
  /**
   * Holds the combined digest-and-signature algorithm. encode writes only the part after "WITH".
   */
  private AlgorithmId signatureAlgorithm;
  private byte[] signature;
  private PKCSAttributes unsignedAttrs;

  /**
   * Null when tracing is off, which is why every trace call is guarded.
   */
  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.pkcs7.SignerInfo";

  /**
   * Initializes the encoded SignerInfo.
   *
   * @param encoded The encoded signerInfo.
   *
   * @exception IOException
   */
  public SignerInfo(byte[] encoded)
      throws IOException
  {
    super(encoded);
    if (debug != null)
    {
      debug.entry(16384L, className, "SignerInfo", encoded);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Initializes the encoded SignerInfo.
   *
   * @param encoded The encoded signerInfo.
   * @param provider The name of the security provider.
   *
   * @exception IOException
   */
  public SignerInfo(byte[] encoded, String provider)
      throws IOException
  {
    super(encoded, provider);
    if (debug != null)
    {
      debug.entry(16384L, className, "SignerInfo", encoded, provider);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Initializes fields.
   *
   * @param cert The certificate.
   *
   * @exception IOException
   */
  SignerInfo(Certificate cert)
      throws IOException
  {
    this(cert, null);
    if (debug != null)
    {
      debug.entry(16384L, className, "SignerInfo", cert);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Initializes fields.
   *
   * @param cert The certificate.
   * @param provider The name of the security provider.
   *
   * @exception IOException
   */
  SignerInfo(Certificate cert, String provider)
      throws IOException
  {
    super(provider);
    if (debug != null)
    {
      debug.entry(16384L, className, "SignerInfo", cert, provider);
    }

    // This constructor sets only sid and version. The algorithms and signature stay unset, so
    // encoding this instance as built throws IOException from checkValues.
    if (cert == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "SignerInfo", "Certificate must be specified.");
      }

      throw new IllegalArgumentException("Certificate must be specified.");
    }

    setIssuer(cert);
    calculateVersion();

    if (debug != null)
    {
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Constructs a digital signature over the specified content data using the
   * specified private key and signature algorithm, and sets the contents of
   * this SignerInfo to the sign data.
   * <p>
   * The default provider of the signature algorithm is used.
   *
   * @param sid The signer identifier.
   * @param contentInfo The content information of the same content type as the
   *          signed data wrapper.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   * @param signedAttrs The signed attributes. If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param unsignedAttrs The unsigned attributes.  If no attributes are being
   *          specified then <code>null</code> may be used.
   *
   * @exception PKCSException If the content information type is not supported
   *          or is not the same as the signed data wrapper.
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception NoSuchProviderException
   */
  public SignerInfo(SignerIdentifier sid,
                    ContentInfo contentInfo,
                    String sigalg,
                    PrivateKey key,
                    PKCSAttributes signedAttrs,
                    PKCSAttributes unsignedAttrs)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException,
             NoSuchProviderException
  {
    this(sid, contentInfo, sigalg, key, signedAttrs, unsignedAttrs, null);
    if (debug != null)
    {
      Object[] o = {sid, contentInfo, sigalg, key, signedAttrs, unsignedAttrs};
      debug.entry(16384L, className, "SignerInfo", o);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Constructs a digital signature over the specified content data using the
   * specified private key and signature algorithm, and sets the contents of
   * this SignerInfo to the sign data.
   *
   * @param sid The signer identifier.
   * @param contentInfo The content information of the same content type as the
   *          signed data wrapper.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   * @param signedAttrs The signed attributes. If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param unsignedAttrs The unsigned attributes.  If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param provider The name of the security provider.
   *
   * @exception PKCSException If the content information type is not supported
   *          or is not the same as the signed data wrapper.
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception NoSuchProviderException
   */
  public SignerInfo(SignerIdentifier sid,
                    ContentInfo contentInfo,
                    String sigalg,
                    PrivateKey key,
                    PKCSAttributes signedAttrs,
                    PKCSAttributes unsignedAttrs,
                    String provider)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException,
             NoSuchProviderException
  {
    super(provider);
    if (debug != null)
    {
      Object[] o = {sid, contentInfo, sigalg, key, signedAttrs, unsignedAttrs, provider};
      debug.entry(16384L, className, "SignerInfo", o);
    }

    // sigalg is needed to derive both the digest and the signature algorithm. It is checked before
    // any field is touched.
    if (sigalg == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "SignerInfo", "Digest and signature algorithm not specified.");
      }

      throw new IllegalArgumentException("Digest and signature algorithm not specified.");
    }

    // Caller attributes are stored before signing. The content type, message digest and signing
    // time attributes are then merged into them, and one signature covers all of them.
    this.signedAttrs = signedAttrs;
    this.unsignedAttrs = unsignedAttrs;

    this.sid = sid;

    sign(contentInfo, sigalg, key);
    // calculateVersion reads sid, so it must run after sid has been assigned.
    calculateVersion();

    if (debug != null)
    {
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Constructs a digital signature over the specified content data using the
   * specified private key and signature algorithm, and sets the contents of
   * this SignerInfo to the sign data.
   * <p>
   * The default provider of the signature algorithm is used.
   *
   * @param certificate The certificate corresponding to the signers private key.
   * @param contentInfo The content information of the same content type as the
   *          signed data wrapper.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   * @param signedAttrs The signed attributes. If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param unsignedAttrs The unsigned attributes.  If no attributes are being
   *          specified then <code>null</code> may be used.
   *
   * @exception PKCSException If the content information type is not supported
   *          or is not the same as the signed data wrapper.
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   */
  public SignerInfo(Certificate certificate,
                    ContentInfo contentInfo,
                    String sigalg,
                    PrivateKey key,
                    PKCSAttributes signedAttrs,
                    PKCSAttributes unsignedAttrs)
      throws PKCSException,
      IOException,
      NoSuchAlgorithmException
  {
    this(certificate, contentInfo, sigalg, key, signedAttrs, unsignedAttrs, null);
    if (debug != null)
    {
      Object[] o = {certificate, contentInfo, sigalg, key, signedAttrs, unsignedAttrs};
      debug.entry(16384L, className, "SignerInfo", o);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Constructs a digital signature over the specified content data using the
   * specified private key and signature algorithm, and sets the contents of
   * this SignerInfo to the sign data.
   *
   * @param certificate The certificate corresponding to the signers private key.
   * @param contentInfo The content information of the same content type as the
   *          signed data wrapper.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   * @param signedAttrs The signed attributes. If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param unsignedAttrs The unsigned attributes.  If no attributes are being
   *          specified then <code>null</code> may be used.
   * @param provider The name of the security provider.
   *
   * @exception PKCSException If the content information type is not supported
   *          or is not the same as the signed data wrapper.
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   */
  public SignerInfo(Certificate certificate,
                    ContentInfo contentInfo,
                    String sigalg,
                    PrivateKey key,
                    PKCSAttributes signedAttrs,
                    PKCSAttributes unsignedAttrs,
                    String provider)
      throws PKCSException,
      IOException,
      NoSuchAlgorithmException
  {
    super(provider);
    if (debug != null)
    {
      Object[] o = {certificate, contentInfo, sigalg, key, signedAttrs, unsignedAttrs, provider};
      debug.entry(16384L, className, "SignerInfo", o);
    }

    if (certificate == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "SignerInfo", "Certificate not specified.");
      }

      throw new IllegalArgumentException("Certificate not specified.");
    }

    // Here sid is built by SignerIdentifier from the certificate. The one-argument certificate
    // constructor builds an issuer-and-serial pair through setIssuer instead.
    sid = new SignerIdentifier(certificate, provider);
    // Stored before sign so that the attributes this class adds are merged into the caller's set
    // rather than replacing it.
    this.signedAttrs = signedAttrs;
    this.unsignedAttrs = unsignedAttrs;

    // sign derives the digest algorithm, adds the content type and message digest, adds the
    // signing time, and then signs. The fields are fully set only once it returns.
    sign(contentInfo, sigalg, key);
    calculateVersion();

    if (debug != null)
    {
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Initializes the encoded SignerInfo.
   *
   * @param encoded The encoded signerInfo.
   * @param isBase64 <code>true</code> if encode is a base64 encoded String,
   *          otherwise <code>false</code> if simple ascii.
   *
   * @exception IOException
   */
  public SignerInfo(String encoded, boolean isBase64)
      throws IOException
  {
    super(encoded, isBase64);
    if (debug != null)
    {
      debug.entry(16384L, className, "SignerInfo", encoded, new Boolean(isBase64));
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Initializes the encoded SignerInfo.
   *
   * @param encoded The encoded signerInfo.
   * @param isBase64 <code>true</code> if encode is a base64 encoded String,
   *          otherwise <code>false</code> if simple ascii.
   * @param provider The name of the security provider.
   *
   * @exception IOException
   */
  public SignerInfo(String encoded, boolean isBase64, String provider)
      throws IOException
  {
    super(encoded, isBase64, provider);
    if (debug != null)
    {
      Object[] o = {encoded, new Boolean(isBase64), provider};
      debug.entry(16384L, className, "SignerInfo", o);
      debug.exit(16384L, className, "SignerInfo");
    }
  }

  /**
   * Creates and returns a clone of this signerInfo.
   *
   * @return A clone of this signerInfo.
   */
  public Object
  clone()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "clone");
    }

    try
    {
      // The copy is made by encoding and decoding, so it shares no field objects with this
      // instance. Any failure, including checkValues rejecting an instance without a signature,
      // returns null rather than throwing.
      ByteArrayOutputStream out = new DerOutputStream();
      encode(out);
      SignerInfo other = new SignerInfo(out.toByteArray());

      if (debug != null)
      {
        debug.exit(16384L, className, "clone", other);
      }

      return other;
    }
    catch (Exception ex)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "clone", null);
      }

      return null;
    }
  }

  /**
   * Sets the issuer in the signerIdentifier from the certificate.
   *
   * @param cert The X509 certificate.
   *
   * @exception IOException
   */
  private void setIssuer(Certificate cert)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setIssuer", cert);
    }

    if (cert == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "setIssuer", "Certificate must be specified.");
      }

      throw new IllegalArgumentException("Certificate must be specified.");
    }

    X500Name issuer;
    // Only X509Certificate is supported. Any other Certificate fails here with ClassCastException.
    X509Certificate x509Cert = (X509Certificate)cert;
    String name = x509Cert.getIssuerDN().getName();

    // The issuer goes through its string form into X500Name. hasCertificate builds its comparison
    // name the same way, so a certificate used here matches itself there.
    issuer = new X500Name(name);
    BigInteger serial = x509Cert.getSerialNumber();

    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer, serial, provider);
    sid = new SignerIdentifier(issuerAndSerialNumber, provider);

    if (debug != null)
    {
      debug.exit(8192L, className, "setIssuer");
    }
  }

  /**
   * Computes a digital signature using the specified data bytes, private key,
   * and signature algorithm. The digest is computed on the entire data without
   * parsing and signed attributes are not included.
   *
   * @param bytes The data to be sign.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   *
   * @return The encoded digital signature.
   *
   * @exception PKCSException If the content information type is not supported
   *          or is not the same as the signed data wrapper.
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception IOException
   */
  byte[]
  signSignatureOnly(byte[] bytes, String sigalg, PrivateKey key)
    throws PKCSException,
           NoSuchAlgorithmException,
           IOException
  {
    if (debug != null)
    {
      Object[] o = {bytes, sigalg, key};
      debug.entry(16384L, className, "signSignatureOnly", o);
    }

    if (sigalg == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "signSignatureOnly", "Digest and signature algorithm must be specified.");
      }

      throw new IllegalArgumentException("Digest and signature algorithm must be specified.");
    }

    // Cleared so a failure below leaves no signature. The digest algorithm is derived from sigalg
    // and set before setSignatureAlgorithm, which combines the two names.
    signature = null;

    // create a signature of the data and set the SignerInfo values; return signature
    String digestAlgorithm = PKCS7.getDigestAlgorithm(sigalg);
    setDigestAlgorithm(digestAlgorithm);
    setSignatureAlgorithm(sigalg);
    // Signs bytes as given, without adding content type, message digest or signing time
    // attributes.
    byte[] signature = signSignatureOnly(bytes, key);

    if (debug != null)
    {
      debug.exit(16384L, className, "signSignatureOnly", signature);
    }

    return signature;
  }

  /**
   * Computes a digital signature using the specified data bytes, private key,
   * and using to the already set signature algorithm. The digest is computed
   * on the entire data without parsing and signed attributes are not included.
   * <p>
   * The digest and signature algorithms must be set before this method is called.
   *
   * @param bytes The data to be sign.
   * @param key The private key used in signing.
   *
   * @return The encoded digital signature.
   *
   * @exception PKCSException If the signature algorithm could not be obtained
   *          or if there is a runtime exception while computing the signature.
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   */
  private byte[]
  signSignatureOnly(byte[] bytes, PrivateKey key)
    throws PKCSException,
           IOException,
           NoSuchAlgorithmException
   {
      if (debug != null)
      {
        Object[] o = {bytes, key};
        debug.entry(8192L, className, "signSignatureOnly", o);
      }

      if (this.signatureAlgorithm == null)
      {
        if (debug != null)
        {
          debug.text(8192L, className, "signSignatureOnly", "Signature algorithm was not set.");
        }

        throw new IllegalArgumentException("Signature algorithm was not set.");
      }

      if (key == null)
      {
        if (debug != null)
        {
          debug.text(8192L, className, "signSignatureOnly", "Private key was not specified.");
        }

        throw new IllegalArgumentException("Private key was not specified.");
      }

      if (bytes == null)
      {
        if (debug != null)
        {
          debug.text(8192L, className, "signSignatureOnly", "Message was not specified.");
        }

        throw new IllegalArgumentException("Message was not specified.");
      }

      signature = null;

      // get the name of the signature algorithm
      String algorithm = signatureAlgorithm.getName();

      // obtain the signature object
      Signature sigObj = null;
      try
      {
        // A null provider uses the default provider lookup. A named provider that is not installed
        // is reported as PKCSException.
        if (provider != null)
          sigObj = Signature.getInstance(algorithm, provider);
        else
          sigObj = Signature.getInstance(algorithm);
      }
      catch (NoSuchAlgorithmException ex)
      {
        if (debug != null)
        {
          debug.exception(8192L, className, "signSignatureOnly", ex);
        }

        // A failed lookup removes the content type, message digest and signing time attributes
        // before the error is reported.
        removeSignedAttributes();
        throw new PKCSException(ex, "Could not obtain the algorithm for "+algorithm);
      }
      catch (NoSuchProviderException ex)
      {
        if (debug != null)
        {
          debug.exception(8192L, className, "signSignatureOnly", ex);
        }

        removeSignedAttributes();
        throw new PKCSException(ex, "Provider "+provider+" not found");
      }

      // compute signature on content
      try
      {
        // The raw bytes are signed directly, with no signed attributes. Any exception from
        // signing, including runtime ones, is wrapped in PKCSException.
        sigObj.initSign(key);
        sigObj.update(bytes);
        signature = sigObj.sign();
      }
      catch (Exception ex)
      {
        if (debug != null)
        {
          debug.exception(8192L, className, "signSignatureOnly", ex);
        }

        throw new PKCSException(ex, "Error signing digest: "+ex.toString());
      }

      if (debug != null)
      {
        debug.exit(8192L, className, "signSignatureOnly", signature);
      }

    return signature;
  }

  /**
   * Computes a digital signature on the specified content using the specified
   * private key and signature algorithm, and sets the contents of this
   * SignerInfo to the signed data.
   * @param contentInfo The content information to be signed.
   * @param sigalg The signature algorithm used in signing.
   * @param key The private key used in signing.
   *
   * @return The encoded digital signature.
   * @exception PKCSException
   * @exception NoSuchAlgorithmException
   * @exception IOException
   */
  private byte[]
  sign(ContentInfo contentInfo, String sigalg, PrivateKey key)
      throws PKCSException,
             NoSuchAlgorithmException,
             IOException
   {
      if (debug != null)
      {
        Object[] o = {contentInfo, sigalg, key};
        debug.entry(8192L, className, "sign", o);
      }

      if (sigalg == null)
      {
        if (debug != null)
        {
          debug.text(8192L, className, "sign", "Message digest and signature algorithm must be specified.");
        }

        throw new IllegalArgumentException("Message digest and signature algorithm must be specified.");
      }

      // Order matters here. The digest algorithm is set first because setSignatureAlgorithm
      // combines it with sigalg into one name, and setSignedAttributes digests the content with
      // it.
      String digestAlgorithm = PKCS7.getDigestAlgorithm(sigalg);
      signature = null;

      // need to set digest and sign algorithm
      setDigestAlgorithm(digestAlgorithm);
      // sign(sigalg, key) below sets the signature algorithm again from the same sigalg and
      // digest, so the stored value does not change.
      setSignatureAlgorithm(sigalg);

      // add the content type and message digest signed attributes
      setSignedAttributes(contentInfo);

      // sign the content
      byte[] signedData = sign(sigalg, key);

      if (debug != null)
      {
        debug.exit(8192L, className, "sign", signedData);
      }

      return signedData;
  }

  /**
   * Computes a digital signature on signed attributes using the specified
   * private key and set signature algorithm. The signed sets the contents of
   * this SignerInfo to the signature.
   *
   * @param key The private key used in signing.
   *
   * @return The encoded digital signature.
   *
   * @exception PKCSException If the digest could not be calculated or the
   *              signature could not be computed.
   * @exception NoSuchAlgorithmException
   * @exception IOException
   */
  private byte[]
  sign(PrivateKey key)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "sign", key);
    }

    if (this.signatureAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "sign", "Signature algorithm was not set.");
      }

      throw new IllegalArgumentException("Signature algorithm was not set.");
    }

    if (key == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "sign", "Private key was not specified.");
      }

      throw new IllegalArgumentException("Private key was not specified.");
    }

    // The message digest attribute is what ties the signature to the content. Without it the
    // signature would cover the attributes alone, so this is rejected before anything is computed.
    if (!hasSignedAttribute(PKCSOID.MESSAGE_DIGEST_OID))
    {
      String msg = "Could not find the MESSAGE_DIGEST_OID signed attribute.  Message digest needs to be calculated.";

      if (debug != null)
      {
        debug.text(8192L, className, "sign", msg);
      }

      throw new IllegalArgumentException(msg);
    }

    // The old signature is dropped first, so a failure below leaves none. The signing time is
    // added before the attributes are encoded so that it is covered by the signature; it is always
    // the current time.
    signature = null;

    // set the signing time
    setSigningTime();

    // calculate the digest from the signed attributes
    byte[] digest = calculatePreMessageDigest(TAG_SIGNED_ATTRS);
    if (digest == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "sign", "Could not calculate a message digest.");
      }

      // Every failure path removes the content type, message digest and signing time attributes. A
      // failed attempt therefore leaves only attributes the caller supplied, and no signature.
      removeSignedAttributes();
      throw new PKCSException("Could not calculate a message digest.");
    }

    // obtain the signature object
    String algorithm = signatureAlgorithm.getName();
    Signature sigobj = null;

    try
    {
      if (provider != null)
        sigobj = Signature.getInstance(algorithm, provider);
      else
        sigobj = Signature.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException ex)
    {
      if (debug != null)
      {
        debug.exception(8192L, className, "sign", ex);
        debug.text(8192L, className, "sign", "Could not obtain the algorithm for "+algorithm);
      }

      removeSignedAttributes();
      throw new PKCSException(ex, "Could not obtain the algorithm for "+algorithm);
    }
    catch (NoSuchProviderException ex)
    {
      if (debug != null)
      {
        debug.exception(8192L, className, "sign", ex);
        debug.text(8192L, className, "sign", "Provider "+provider+" not found.");
      }

      removeSignedAttributes();
      throw new PKCSException(ex, "Provider "+provider+" not found.");
    }

    // sign the accumulated, signed attributes
    try
    {
      sigobj.initSign(key);
      sigobj.update(digest);
      signature = sigobj.sign();
    }
    catch (Exception ex)
    {
      removeSignedAttributes();

      if (debug != null)
      {
        debug.exception(8192L, className, "sign", ex);
        debug.text(8192L, className, "sign", "Error signing digest: "+ex.toString());
      }

      throw new PKCSException(ex, "Error signing digest: "+ex.toString());
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "sign", signature);
    }

    return signature;
  }

  /**
   * Sets the signing time attribute using the current time.
   * @exception PKCSException
   */
  private void
  setSigningTime()
    throws PKCSException,
           IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setSigningTime");
    }

    Calendar calendar = Calendar.getInstance();
    Date time = calendar.getTime();

    SigningTime signingTime = new SigningTime(time);
    PKCSAttribute attribute = signingTime.getPKCSAttribute();

    addSignedAttribute(attribute);

    if (debug != null)
    {
      debug.exit(8192L, className, "setSigningTime");
    }
  }

  /**
   * Gets the signing time signer has signed.
   *
   * <pre> Example:
   *   SigningTime signingTime = signerInfo.getSigningTime();
   * </pre>
   *
   * @return The signing time signer has signed.  If the signer has not signed
   *           the time then <code>null</code> is returned.
   */
  public SigningTime
  getSigningTime()
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "getSigningTime");
    }

    SigningTime signingTime = null;
    PKCSAttribute attribute = getSignedAttribute(PKCSOID.SIGNING_TIME_OID);

    if (attribute != null)
    {
      // The cast expects a SigningTime for SIGNING_TIME_OID; an attribute holding another type
      // throws ClassCastException.
      signingTime = (SigningTime)attribute.getPKCS9DerObject();

      if (debug != null)
      {
        debug.exit(8192L, className, "getSigningTime", signingTime);
      }

      return signingTime;
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "getSigningTime", null);
    }

    return null;
  }

  /**
   * Computes a digital signature using the specified private key and signature
   * algorithm. The digest is computed on the message digest attribute and
   * signed attributes are included.
   *
   * @param sigalg The signature algorithm used in signing.
   * @param signingKey The private key used in signing.
   *
   * @return The encoded digital signature.
   *
   * @exception PKCSException If there is a runtime exception while computing
   *          the signature.
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception IOException
   */
  private byte[]
  sign(String sigalg, PrivateKey signingKey)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "sign", sigalg, signingKey);
    }

    if (sigalg == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "sign", "Signature algorithm was not specified.");
      }

      throw new IllegalArgumentException("Signature algorithm was not specified.");
    }

    if (signingKey == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "sign", "Private key was not specified.");
      }

      throw new IllegalArgumentException("Private key was not specified.");
    }

    signature = null;

    // Deriving the signature algorithm here needs digestAlgorithm to be set already. Otherwise a
    // null digest name is passed to PKCS7.getDigestSignatureAlgorithm.
    setSignatureAlgorithm(sigalg);

    byte[] signature = sign(signingKey);

    if (debug != null)
    {
      debug.exit(8192L, className, "sign", signature);
    }

    return signature;
  }

  /**
   * Verifies a digital signature using the specified content data.
   *
   * <pre> Example:
   *   boolean verifies = signerInfo.verify(Certificate, dataBlock);
   * </pre>
   *
   * @param cert The X509Certificate corresponding to the private key that
   *          created the digital signature.
   * @param bytes The data that the signature was based on.
   *
   * @return <code>true</code> if the ContentInfo was verified,
   *          <code>false</code> if not.
   *
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception PKCSException If the signature could not be verified.
   */
  public boolean
  verify(Certificate cert, byte[] bytes)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "verify", cert, bytes);
    }

    if (cert == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "verify", "Certificate was not specified.");
      }

      throw new IllegalArgumentException("Certificate was not specified.");
    }

    // Same X509Certificate requirement as setIssuer; any other Certificate throws
    // ClassCastException.
    X509Certificate x509cert = (X509Certificate)cert;
    PublicKey publicKey = x509cert.getPublicKey();

    boolean valid = verify(publicKey, bytes);

    if (debug != null)
    {
      debug.exit(16384L, className, "verify", new Boolean(valid));
    }

    return valid;
  }

  /**
   * Verifies a digital signature using the specified content data.
   *
   * @param publicKey The public key of the signer.
   * @param bytes The data that the signature was based on.
   *
   * @return <code>true</code> if the ContentInfo was verified,
   *          <code>false</code> if not.
   *
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception PKCSException If the signature could not be verified.
   */
  public boolean
  verify(PublicKey publicKey, byte[] bytes)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException
  {
    return verify(publicKey, bytes, TAG_SIGNED_ATTRS);
  }

  /**
   * Verifies a digital signature using the specified content data.
   *
   * @param publicKey The public key of the signer.
   * @param bytes The data used to verify against the message digest attribute.
   * @param tag Selects how the signed attributes are encoded for the digest:
   *          0 re-encodes them, 1 uses the original encoding if available.
   *
   * @return <code>true</code> if the ContentInfo was verified,
   *          <code>false</code> if not.
   *
   * @exception IOException
   * @exception NoSuchAlgorithmException If the signature algorithm is not
   *          available in the caller's environment.
   * @exception PKCSException If the signature could not be verified.
   */
  boolean verify(PublicKey publicKey, byte[] bytes, byte tag)
      throws PKCSException,
             IOException,
             NoSuchAlgorithmException
  {
    // Checks run in a fixed order: the arguments first, then the message digest attribute against
    // bytes, then the signature. A digest mismatch returns false and the signature is never
    // checked. A missing input throws IllegalArgumentException. Lookup and verification failures
    // become PKCSException.
    if (debug != null)
    {
      debug.entry(16384L, className, "verify", publicKey, bytes);
    }

    if (publicKey == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Private key was not specified.");
      }

      throw new IllegalArgumentException("Private key was not specified.");
    }

    // verify the signature is set
    if (signature == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Signature was not set.");
      }

      throw new IllegalArgumentException("Signature was not set.");
    }

    // verify the signature algorithm is set
    if (signatureAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Signature algorithm was not set.");
      }

      throw new IllegalArgumentException("Signature algorithm was not set.");
    }

    // verify the bytes to check against the message digest are set
    if (bytes == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Byte array to compute the message digest comparision was not set.");
      }

      throw new IllegalArgumentException("Byte array to compute the message digest comparision was not set.");
    }

    // verify the signer info message digest to the one that was passed in
    if (!compareDigest(bytes))
    {
      // the signer did not sign the data
      return false;
    }

    // get the digest of the signed attributes
    byte[] digest = calculatePreMessageDigest(tag);
    // With no signed attributes, the signature covers the content itself, so bytes go to the
    // signature check unchanged. With signed attributes present but incomplete, digest stays null
    // and the exception below is thrown instead.
    if (digest == null && !hasSignedAttributes())
      digest = bytes;
    if (digest == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Could not calculate the signature verification digest.");
      }

      throw new PKCSException("Could not calculate the signature verification digest.");
    }

    // find signature algorithm
    String algorithm = signatureAlgorithm.getName();
    // If the signature algorithm name does not already contain the digest name, the two are joined
    // as digest name, "with", signature name. A digest "SHA1" with a signature "RSA" gives
    // "SHA1withRSA". "SHA1withDSA" already contains "SHA1" and is used as it is.
    if (algorithm.indexOf(digestAlgorithm.getName())==-1)
      algorithm = digestAlgorithm.getName()+"with"+signatureAlgorithm.getName();

    // obtain the signature object
    Signature sigobj = null;
    try
    {
      if (provider != null)
        sigobj = Signature.getInstance(algorithm, provider);
      else
        sigobj = Signature.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException ex)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, "verify", ex);
        debug.text(16384L, className, "verify", "Could not obtain the algorithm for "+algorithm);
      }

      throw new PKCSException(ex, "Could not obtain the algorithm for "+algorithm);
    }
    catch (NoSuchProviderException ex)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, "verify", ex);
        debug.text(16384L, className, "verify", "Provider "+provider+" not found");
      }

      throw new PKCSException(ex, "Provider "+provider+" not found");
    }

    // verify the signature
    try
    {
      // The input here is the encoded attributes or the content, not a hash, so the whole of it is
      // fed to the Signature object, which applies its own digest.
      sigobj.initVerify(publicKey);
      sigobj.update(digest);
      boolean valid = sigobj.verify(signature);

      if (debug != null)
      {
        debug.exit(16384L, className, "verify", new Boolean(valid));
      }

      return valid;
    }
    catch (Exception ex)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "verify", "Error verifying signature: "+ex.toString());
      }

      throw new PKCSException(ex, "Error verifying signature: "+ex.toString());
    }
  }

  /**
   * Compares the specified content data using the signerInfo message digest.
   *
   * @param bytes The data used to compare for signerInfo verification against the message digest.
   *
   * @exception IOException
   */
  public boolean
  compareDigest(byte[] bytes)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "compareDigest", bytes);
    }

    // verify the bytes to check against the message digest are set
    if (bytes == null)
    {
      throw new IllegalArgumentException("Byte array to compute the message digest comparision was not set.");
    }

    // calculate the digest over the passed in bytes
    byte[] digestContent = calculateMessageDigest(bytes);
    if (digestContent == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "compareDigest_1", new Boolean(false));
      }

      return false;
    }

    // get the message digest attribute
    byte[] messageDigest = getMessageDigest();
    if (messageDigest == null)
    {
      // without signed attributes the signature covers the content itself;
      // with signed attributes the message digest attribute is required
      boolean noSignedAttrs = !hasSignedAttributes();

      if (debug != null)
      {
        debug.exit(16384L, className, "compareDigest_2", new Boolean(noSignedAttrs));
      }

      return noSignedAttrs;
    }

    // verify the signer info message digest to the one that was passed in
    if (digestContent.length != messageDigest.length)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "compareDigest_3", new Boolean(false));
      }

      return false;
    }

    // Lengths were compared first, so the loop cannot index past messageDigest. A 20-byte computed
    // digest against a 32-byte attribute already returned false above.
    for (int i = 0; i < digestContent.length; i++)
    {
      if (digestContent[i] != messageDigest[i])
      {
        if (debug != null)
        {
          debug.exit(16384L, className, "compareDigest_4", new Boolean(false));
        }

        return false;
      }
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "compareDigest", new Boolean(true));
    }

    return true;
  }

  /**
   * Calculates a digest of the signed attributes which is signed as the
   * signature.
   *
   * @return The calculated digest.
   *
   * @exception IOException
   */
  private byte[]
  calculatePreMessageDigest(byte tag)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "calculatePreMessageDigest");
    }

    // Fewer than two signed attributes cannot hold both a content type and a message digest, so
    // null is returned. Callers treat null as "no attribute input". verify then falls back to the
    // raw content only when there are no signed attributes at all.
    if (signedAttrs == null || signedAttrs.size() < 2)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "calculatePreMessageDigest_1", null);
      }

      return null;
    }

    // verify the content type attribute and message digest attribute exists
    PKCSAttribute attribute = getSignedAttribute(PKCSOID.MESSAGE_DIGEST_OID);
    // Both required attributes must be present. A set of, say, three attributes without a content
    // type still yields null.
    if ((getSignedAttribute(PKCSOID.CONTENT_TYPE_OID) == null) || (attribute == null))
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "calculatePreMessageDigest_2", null);
      }

      return null;
    }

    byte[] signedAttrSet = null;
    // Despite the method name, this returns the encoded signed attributes, not a hash of them; the
    // Signature object does the hashing. Tag 0 always re-encodes the attributes as a plain SET.
    // That SET form is what the signature covers, not the [0]-tagged form that encode writes into
    // the SignerInfo.
    if (tag == TAG_SIGNED_ATTRS)
    {
      DerOutputStream out = new DerOutputStream();
      encodeSignedAttributesExplicit(out);
      signedAttrSet = out.toByteArray();
    }
    else if (tag == TAG_UNSIGNED_ATTRS)
    {
      if (signedAttrs != null && signedAttrs.size() > 0)
      {
        // Tag 1 prefers the bytes the attributes were decoded from. A signature made over an
        // ordering or encoding that re-encoding would change can then still verify. Only when no
        // original bytes were kept does it fall back to re-encoding.
        signedAttrSet = signedAttrs.getOriginalEncoded();
        if (signedAttrSet == null)
        {
          DerOutputStream out = new DerOutputStream();
          encodeSignedAttributesExplicit(out);
          signedAttrSet = out.toByteArray();
        }
      }
      else
      {
        DerOutputStream out = new DerOutputStream();
        signedAttrSet = out.toByteArray();
      }
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "calculatePreMessageDigest", signedAttrSet);
    }

    return signedAttrSet;
  }

  /**
   * Gets the message digest attribute.
   *
   * @return The message digest attribute.
   *
   * @exception IOException
   */
  public byte[]
  getMessageDigest()
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getMessageDigest");
    }

    //  verify the signed attributes
    if (signedAttrs == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getMessageDigest_1", null);
      }

      return null;
    }

    // get the message digest attribute
    PKCSAttribute attribute = getSignedAttribute(PKCSOID.MESSAGE_DIGEST_OID);
    if (attribute == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getMessageDigest_2", null);
      }

      return null;
    }

    MessageDigest messageDigest = (MessageDigest)attribute.getPKCS9DerObject();
    if (messageDigest == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getMessageDigest_3", null);
      }

      return null;
    }

    // Returned as a copy so callers cannot change the value held in the attribute.
    byte[] digest = messageDigest.getBytes().clone();

    if (debug != null)
    {
      debug.exit(16384L, className, "getMessageDigest", digest);
    }

    return digest;
  }

  /**
   * Sets the signed attributes (i.e. content type, message digest).
   *
   * @param contentInfo The content information.
   *
   * @exception IOException
   * @exception PKCSException
   */
  private void
  setSignedAttributes(ContentInfo contentInfo)
      throws IOException,
             PKCSException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setSignedAttributes", contentInfo);
    }

    // calculateMessageDigest needs the digest algorithm. Checking it here reports the missing
    // algorithm before any attribute is built.
    if (digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "setSignedAttributes", "Digest algorithm was not set.");
      }

      throw new IllegalArgumentException("Digest algorithm was not set.");
    }

    if (contentInfo == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "setSignedAttributes", "ContentInfo was not specified.");
      }

      throw new IllegalArgumentException("ContentInfo was not specified.");
    }

    // get content type
    ObjectIdentifier contentType = contentInfo.getContentType();
    // The content type is recorded as a signed attribute so that it is bound by the signature
    // together with the content digest.
    PKCS9DerObject pkcsDerObject = new ContentType(contentType, provider);

    // get message digest of the content
    byte[] digest = calculateMessageDigest(contentInfo);
    MessageDigest messageDigest = new MessageDigest(provider);
    messageDigest.setData(digest);

    // add the signed attributes
    addSignedAttribute(pkcsDerObject.getPKCSAttribute());
    // Both attributes are merged into the current set through addSignedAttribute, which creates
    // the set on first use.
    addSignedAttribute(messageDigest.getPKCSAttribute());

    if (debug != null)
    {
      debug.exit(8192L, className, "setSignedAttributes");
    }
  }

  /**
   * Removes the signed attributes (i.e. content type, message digest, signing time).
   *
   * @exception IOException
   */
  private void
  removeSignedAttributes()
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "removeSignedAttributes");
    }

    // These are the only three attributes this class adds while signing. Other attributes the
    // caller supplied are not targeted.
    removeSignedAttribute(PKCSOID.CONTENT_TYPE_OID);
    removeSignedAttribute(PKCSOID.MESSAGE_DIGEST_OID);
    removeSignedAttribute(PKCSOID.SIGNING_TIME_OID);

    if (debug != null)
    {
      debug.exit(8192L, className, "removeSignedAttributes");
    }
  }

  /**
   * Adds the specified signed attributes. If the attributes already exists it
   * will be replaced.
   *
   * @param attrs The signed attributes.
   */
  private void
  addSignedAttribute(PKCSAttributes attrs)
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "addSignedAttribute", attrs);
    }

    if (attrs == null || attrs.size() == 0)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "addSignedAttribute_1");
      }

      return;
    }

    // The incoming set is cloned when nothing is stored yet, so the stored set is not the caller's
    // instance.
    if (signedAttrs == null)
      signedAttrs = (PKCSAttributes)attrs.clone();
    else
      signedAttrs = signedAttrs.addAttributes(attrs);

    if (debug != null)
    {
      debug.exit(8192L, className, "addSignedAttribute");
    }
  }

  /**
   * Adds the specified signed attribute.  If the attribute already exists it
   * will be replaced.
   *
   * @param attribute The signed attribute.
   */
  private void addSignedAttribute(PKCSAttribute attribute)
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "addSignedAttribute", attribute);
    }

    if (attribute == null)
    {
      if (debug != null)
      {
        debug.entry(8192L, className, "addSignedAttribute_1");
      }

      return;
    }

    if (signedAttrs == null)
      signedAttrs = new PKCSAttributes(provider);

    signedAttrs = signedAttrs.addAttribute(attribute);

    if (debug != null)
    {
      debug.entry(8192L, className, "addSignedAttribute");
    }
  }

  /**
   * Removes the specified signed attribute.
   *
   * @param oid The signed attribute OID to remove.
   */
  void
  removeSignedAttribute(ObjectIdentifier oid)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "removeSignedAttribute", oid);
    }

    if (oid == null || signedAttrs == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "removeSignedAttribute_1");
      }

      return;
    }

    signedAttrs = signedAttrs.deleteAttribute(oid);

    if (debug != null)
    {
      debug.exit(16384L, className, "removeSignedAttribute");
    }

    return;
  }

  /**
   * Adds the specified unsigned attributes. If the attributes already exists it
   * will be replaced.
   *
   * @param attrs The unsigned attributes.
   */
  private void
  addUnsignedAttribute(PKCSAttributes attrs)
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "addUnsignedAttribute", attrs);
    }

    if (attrs == null || attrs.size() == 0)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "addUnsignedAttribute_1");
      }

      return;
    }

    if (unsignedAttrs == null)
      unsignedAttrs = (PKCSAttributes)attrs.clone();
    else
      unsignedAttrs = unsignedAttrs.addAttributes(attrs);

    if (debug != null)
    {
      debug.exit(8192L, className, "addUnsignedAttribute");
    }
  }

  /**
   * Adds the specified unsigned attribute.  If the attribute already exists it
   * will be replaced.
   *
   * @param attribute The unsigned attribute.
   */
  private void addUnsignedAttribute(PKCSAttribute attribute)
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "addUnsignedAttribute", attribute);
    }

    if (attribute == null)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "addUnsignedAttribute_1");
      }

      return;
    }

    if (unsignedAttrs == null)
      unsignedAttrs = new PKCSAttributes(new PKCSAttribute[]{attribute}, provider);
    else
      unsignedAttrs = unsignedAttrs.addAttribute(attribute);

    if (debug != null)
    {
      debug.exit(8192L, className, "addUnsignedAttribute");
    }
  }

  /**
   * Removes the specified unsigned attribute.
   *
   * @param oid The unsigned attribute OID to remove.
   */
  void
  removeUnsignedAttribute(ObjectIdentifier oid)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "removeUnsignedAttribute", oid);
    }

    if (oid == null || unsignedAttrs == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "removeUnsignedAttribute_1");
      }

      return;
    }

    unsignedAttrs = unsignedAttrs.deleteAttribute(oid);

    if (debug != null)
    {
      debug.exit(16384L, className, "removeUnsignedAttribute");
    }

    return;
  }

  /**
   * Gets an attribute from the signed data with the specified object identifier.
   *
   * <pre> Example:
   *   PKCSAttribute attribute = signerInfo.getSignedAttribute(PKCSOID.MESSAGE_DIGEST_OID);
   * </pre>
   *
   * @param oid The object identifier for the attribute.
   *
   * @return The attribute identified by the object identifier.
   */
  public PKCSAttribute
  getSignedAttribute(ObjectIdentifier oid)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getSignedAttribute", oid);
    }

    if (oid == null || signedAttrs == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getSignedAttribute_1", null);
      }

      return null;
    }

    PKCSAttribute attr = signedAttrs.getAttribute(oid);
    if (attr == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getSignedAttribute_2", null);
      }

      return null;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "getSignedAttribute", attr);
    }

    return attr;
  }

  /**
   * Gets an attribute from the unsigned data with the specified object identifier.
   *
   * @param oid The object identifier for the attribute.
   *
   * @return The attribute identified by the object identifier.
   */
  public PKCSAttribute
  getUnsignedAttribute(ObjectIdentifier oid)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getUnsignedAttribute", oid);
    }

    if (oid == null || unsignedAttrs == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getUnsignedAttribute_1", null);
      }

      return null;
    }

    PKCSAttribute attr = unsignedAttrs.getAttribute(oid);
    if (attr == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "getUnsignedAttribute_2", null);
      }

      return null;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "getUnsignedAttribute", attr);
    }

    return attr;
  }

  /**
   * Determines if a signed attribute with the specified object identifier
   * exists in the signer information.
   *
   * @param oid The attribute object identifier.
   *
   * @return <code>true</code> if the attribute exists, otherwise
   *          <code>false</code> if the attribute doesn't exist.
   */
  public boolean
  hasSignedAttribute(ObjectIdentifier oid)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "hasSignedAttribute", oid);
    }

    PKCSAttribute attribute = getSignedAttribute(oid);

    boolean exists = false;
    if (attribute != null)
      exists = true;

    if (debug != null)
    {
      debug.exit(16384L, className, "hasSignedAttribute", new Boolean(exists));
    }

    return exists;
  }

  /**
   * Gets the message digest using the specified content information bytes and
   * message digest algorithm.
   *
   * @param contentInfo The content information bytes to compute a message digest.
   * @param digestAlgorithm The message digest algorithm name.
   *
   * @return The message digest.
   *
   * @exception IOException
   * @exception NoSuchAlgorithmException If the message digest algorithm is not
   *          available in the caller's environment.
   * @exception PKCSException
   */
  private byte[]
  getMessageDigest(ContentInfo contentInfo, String digestAlgorithm)
      throws IOException,
             PKCSException,
             NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "getMessageDigest", contentInfo, digestAlgorithm);
    }

    if (contentInfo == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "getMessageDigest", "ContentInfo was not specified.");
      }

      throw new IllegalArgumentException("ContentInfo was not specified.");
    }

    // A null argument is allowed when a digest algorithm is already set. A non-null argument
    // replaces the stored one.
    if (digestAlgorithm == null && this.digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "getMessageDigest", "Message digest algorithm was not specified.");
      }

      throw new IllegalArgumentException("Message digest algorithm was not specified.");
    }

    if (digestAlgorithm != null)
      setDigestAlgorithm(digestAlgorithm);

    byte[] digest = getMessageDigest(contentInfo);

    if (debug != null)
    {
      debug.exit(8192L, className, "getMessageDigest", digest);
    }

    return digest;
  }

  /**
   * Gets a message digest using the message digest algorithm. The digest is
   * calulated on the content and stored as the signed message digest
   * attribute.
   *
   * @param contentInfo The content information bytes to compute a message digest.
   *
   * @return The message digest.
   *
   * @exception IOException
   * @exception PKCSException
   */
  private byte[]
  getMessageDigest(ContentInfo contentInfo)
      throws IOException,
             PKCSException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "getMessageDigest", contentInfo);
    }

    if (contentInfo == null)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "getMessageDigest", "Content info was not specified.");
      }

      throw new IllegalArgumentException("Content info was not specified.");
    }

    if (digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.exit(8192L, className, "getMessageDigest", "Digest algorithm was not set.");
      }

      throw new IllegalArgumentException("Digest algorithm was not set.");
    }

    // Rebuilding the content type and message digest attributes invalidates any signature, so it
    // is cleared before they are replaced. The digest is then read back from the new attribute.
    signature = null;

    setSignedAttributes(contentInfo);
    byte[] digest = getMessageDigest();

    if (debug != null)
    {
      debug.exit(8192L, className, "getMessageDigest", digest);
    }

    return digest;
  }

  /**
   * Calculates a message digest of the contents of the specified content information.
   *
   * @param contentInfo The content information to calculate the digest over.
   *
   * @return The calculated message digest.
   *
   * @exception IOException If an accessor method failed or if the message
   *          digest algorithm is not available in the caller's environment.
   */
  private byte[]
  calculateMessageDigest(ContentInfo contentInfo)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "calculateMessageDigest", contentInfo);
    }

    if (contentInfo == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "calculateMessageDigest", "ContentInfo was not specified.");
      }

      throw new IllegalArgumentException("ContentInfo was not specified.");
    }

    if (digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "calculateMessageDigest", "Digest algorithm was not set.");
      }

      throw new IllegalArgumentException("Digest algorithm was not set.");
    }

    // Any stored signature no longer matches once the digest is recomputed, so it is cleared
    // first.
    signature = null;

    // create digester and compute digest over the encoded content
    ByteArrayOutputStream temp = new DerOutputStream();
    // The content is encoded whole, and then only its value bytes are digested, not its tag and
    // length. For an encoded OCTET STRING 04 03 61 62 63 the digest covers 61 62 63.
    contentInfo.getContent().encode(temp);

    DerValue content = new DerValue(temp.toByteArray());
    byte[] bytes = calculateMessageDigest(content.getData().toByteArray());

    if (debug != null)
    {
      debug.exit(8192L, className, "calculateMessageDigest", bytes);
    }

    return bytes;
  }

  /**
   * Calculates a message digest using the set message digest algorithm.
   *
   * @param bytes The bytes of the value to calculate the message digest over.
   *
   * @return The calculated message digest.
   *
   * @exception IOException If an accessor method failed or if the message
   *          digest algorithm is not available in the caller's environment.
   */
  private byte[]
  calculateMessageDigest(byte[] bytes)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "calculateMessageDigest", bytes);
    }

    // verify the digest algorithm is set
    if (digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "calculateMessageDigest", "Digest algorithm was not set.");
      }

      throw new IllegalArgumentException("Digest algorithm was not set.");
    }

    // get the name of the digest algorithm
    String algorithm = digestAlgorithm.getName();

    // obtain the digest algorithm object
    java.security.MessageDigest digestObj = null;
    try
    {
      if (provider != null)
        digestObj = java.security.MessageDigest.getInstance(algorithm, provider);
      else
        digestObj = java.security.MessageDigest.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException ex)
    {
      if (debug != null)
      {
        debug.exception(8192L, className, "calculateMessageDigest", ex);
        debug.text(8192L, className, "calculateMessageDigest", "Could not obtain the algorithm for "+algorithm);
      }

      throw new IOException("Could not obtain the algorithm for "+algorithm);
    }
    catch (NoSuchProviderException ex)
    {
      if (debug != null)
      {
        debug.exception(8192L, className, "calculateMessageDigest", ex);
        debug.text(8192L, className, "calculateMessageDigest", "Could not obtain the provider for "+provider);
      }

      throw new IOException("Could not obtain the provider for "+provider);
    }

    // digest the byte array to obtain the message digest
    byte[] digest = digestObj.digest(bytes);

    if (debug != null)
    {
      debug.exit(8192L, className, "calculateMessageDigest", digest);
    }

    return digest;
  }

  /**
   * Determines if the passed in certificate is associated with the SignerInfo.
   *
   * <pre> Example:
   *   boolean certificateOwned = signerInfo.hasCertificate(ownedCertificate);
   * </pre>
   *
   * @param certificate The certificate to check on.
   *
   * @return <code>true</code> if the certificate is associated with ths
   *          SignerInfo, otherwise <code>false</code> if not associated with
   *          SignerInfo.
   *
   * @exception IOException
   */
  public boolean
  hasCertificate(Certificate certificate)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "hasCertificate", certificate);
    }

    if (certificate == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasCertificate_1", new Boolean(false));
      }

      return false;
    }

    // signer identification must be an issuer; if not then it is incompatible
    if (!sid.isIssuer())
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasCertificate_2", new Boolean(false));
      }

      return false;
    }

    // get the certificate information to compare
    X509Certificate x509Cert = (X509Certificate)certificate;

    // compare the object values with the actual data fields
    Principal prin = x509Cert.getIssuerDN();
    // Built from the DN string exactly as in setIssuer, so both sides of the comparison come from
    // the same conversion.
    X500Name x500Issuer = new X500Name(prin.getName());

    if (!x500Issuer.equals(sid.getIssuer().getIssuer()))
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasCertificate_3", new Boolean(false));
      }

      return false;
    }

    BigInteger serialNumber = x509Cert.getSerialNumber();

    // Issuer and serial must both match. The serial is compared by numeric value.
    if (!serialNumber.equals(sid.getIssuer().getSerialNumber()))
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasCertificate_4", new Boolean(false));
      }

      return false;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "hasCertificate", new Boolean(true));
    }

    return true;
  }

  /**
   * Determines if the passed in issuer is associated with the SignerInfo.
   *
   * <pre> Example:
   *   boolean issuerOwned = signerInfo.hasIssuer(ownedIssuer);
   * </pre>
   *
   * @param issuer The issuer to check on.
   *
   * @return <code>true</code> if the issuer is associated with ths SignerInfo,
   *          otherwise <code>false</code> if not associated with SignerInfo.
   *
   * @exception IOException
   */
  public boolean
  hasIssuer(IssuerAndSerialNumber issuer)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "hasIssuer", issuer);
    }

    if (issuer == null)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasIssuer_1", new Boolean(false));
      }

      return false;
    }

    // Only issuer-and-serial identifiers can match. Every other kind gives false, whatever issuer
    // is passed.
    if (!sid.isIssuer())
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "hasIssuer_1", new Boolean(false));
      }

      return false;
    }

    IssuerAndSerialNumber issuerSigner = sid.getIssuer();

    if (debug != null)
    {
      debug.exit(16384L, className, "hasIssuer_2", new Boolean(issuerSigner.equals(issuer)));
    }

    return issuerSigner.equals(issuer);
  }

  /**
   * Outputs the DER encoded value of this signerInfo.
   *
   * @param out The outputstream to output the encoded version.
   *
   * @exception IOException
   */
  public void
  derEncode(OutputStream out)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "derEncode", out);
    }

    encode(out);

    if (debug != null)
    {
      debug.exit(16384L, className, "derEncode", out);
    }
  }

  /**
   * DER encoding of SignerInfo information.
   *
   * @param out The outputstream to output the encoded version.
   *
   * @exception IOException
   */
  public void
  encode(OutputStream out)
      throws IOException
  {
    // The signed attributes are re-encoded here, so the output may differ from decoded input.
    // encodeWithOriginalAttrs writes the decoded bytes back instead.
    if (debug != null)
    {
      debug.entry(16384L, className, "encode", out);
    }

    // checkValues throws before anything is written, so out never receives a partial SignerInfo.
    checkValues();

    // Recomputed on every call so the version written always matches the current sid.
    calculateVersion();

    // create the value and sequence to wrap it
    DerOutputStream encodeValue = new DerOutputStream();
    DerOutputStream encoded = new DerOutputStream();

    encodeValue.putInteger(version);

    // output the signer information
    sid.encode(encodeValue);

    // encode the digest algorithmId
    digestAlgorithm.encode(encodeValue);

    // encode the signed attributes
    encodeSignedAttributes(encodeValue);

    // use the signature algorithm name or check if AlgorithmId exists
    AlgorithmId algorithmId = getSignatureAlgorithmOnly();
    // Only the signature part of the combined algorithm name is written. "SHA256withRSA" is
    // written as the AlgorithmId for "RSA". If that part is not a known algorithm, encoding fails
    // with IOException.
    if (algorithmId == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "encode", "Cannot retrieve signature algorithm from "+signatureAlgorithm+".");
      }

      throw new IOException("Cannot retrieve signature algorithm from "+signatureAlgorithm+".");
    }
    algorithmId.encode(encodeValue);

    // output the digest encryption/signature information and result
    encodeValue.putOctetString(signature);

    // encode the unsigned attributes if present
    if (unsignedAttrs != null && unsignedAttrs.size() > 0)
    {
      // Unsigned attributes are written under [1] only when the set is non-empty. An empty set is
      // dropped, and a fresh decode of the output then has unsignedAttrs null.
      DerOutputStream derOut = new DerOutputStream();
      unsignedAttrs.encode(derOut);
      encodeValue.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_UNSIGNED_ATTRS), derOut);
    }

    // wrap up the encoded value in a sequence
    encoded.write(DerValue.tag_Sequence, encodeValue);

    // output the final encoding
    out.write(encoded.toByteArray());

    if (debug != null)
    {
      debug.exit(16384L, className, "encode");
    }
  }

  /**
   * Encodes the SignerInfo including the original signed attributes if available.
   *
   * @param out The outputstream to output the encoded version.
   *
   * @exception IOException
   */
  void
  encodeWithOriginalAttrs(OutputStream out)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "encode", out);
    }

    checkValues();

    calculateVersion();

    // create the value and sequence to wrap it
    DerOutputStream encodeValue = new DerOutputStream();
    DerOutputStream encoded = new DerOutputStream();

    encodeValue.putInteger(version);

    // output the signer information
    sid.encode(encodeValue);

    // encode the digest algorithmId
    digestAlgorithm.encode(encodeValue);

    // encode the signed attributes
    encodeOriginalSignedAttributes(encodeValue);

    // use the signature algorithm name or check if AlgorithmId exists
    AlgorithmId algorithmId = getSignatureAlgorithmOnly();
    if (algorithmId == null)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "encode", "Cannot retrieve signature algorithm from "+signatureAlgorithm+".");
      }

      throw new IOException("Cannot retrieve signature algorithm from "+signatureAlgorithm+".");
    }
    algorithmId.encode(encodeValue);

    // output the digest encryption/signature information and result
    encodeValue.putOctetString(signature);

    // encode the unsigned attributes if present
    if (unsignedAttrs != null && unsignedAttrs.size() > 0)
    {
      DerOutputStream derOut = new DerOutputStream();

      // Decoded attribute sets are written back byte for byte when their original encoding was
      // kept. A signature checked against the received attributes still matches after the
      // SignerInfo is emitted again.
      byte[] bytes = unsignedAttrs.getOriginalEncoded();
      if (bytes != null)
        derOut.write(bytes);
      else
        unsignedAttrs.encode(derOut);

      encodeValue.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_UNSIGNED_ATTRS), derOut);
    }

    // wrap up the encoded value in a sequence
    encoded.write(DerValue.tag_Sequence, encodeValue);

    // output the final encoding
    out.write(encoded.toByteArray());

    if (debug != null)
    {
      debug.exit(16384L, className, "encode");
    }
  }

  /**
   * Encodes the signedAttributes as a Context Tag value.
   *
   * @param attributes The outputstream to write encoded attributes.
   *
   * @exception IOException
   */
  private void
  encodeSignedAttributes(DerOutputStream attributes)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "encodeSignedAttributes", attributes);
    }

    // output the signed attributes with context tag [0]
    if (signedAttrs != null && signedAttrs.size() > 0)
    {
      DerOutputStream derOut = new DerOutputStream();
      signedAttrs.encode(derOut);

      attributes.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_SIGNED_ATTRS), derOut);
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "encodeSignedAttributes");
    }
  }

  /**
   * Encodes the signedAttributes as a Context Tag value using original encode
   * value if available. Instead of the set type, the context tag is used.
   *
   * @param attributes The outputstream to write encoded attributes.
   *
   * @exception IOException
   */
  private void
  encodeOriginalSignedAttributes(DerOutputStream attributes)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "encodeSignedAttributes", attributes);
    }

    // output the signed attributes with context tag [0]
    if (signedAttrs != null && signedAttrs.size() > 0)
    {
      DerOutputStream derOut = new DerOutputStream();
      // The contents come from the original bytes when present. Only the [0] tag is written in
      // place of the set tag, so the signed attribute bytes themselves are unchanged.
      byte[] bytes = signedAttrs.getOriginalEncoded();
      if (bytes != null)
        derOut.write(bytes);
      else
        signedAttrs.encode(derOut);

      attributes.writeImplicit(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_SIGNED_ATTRS), derOut);
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "encodeSignedAttributes");
    }
  }

  /**
   * Encodes the signedAttributes set value type.
   *
   * @param attributes The outputstream to write encoded attributes.
   *
   * @exception IOException
   */
  void encodeSignedAttributesExplicit(DerOutputStream attributes)
      throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "encodeSignedAttributesExplicit", attributes);
    }

    if (signedAttrs != null && signedAttrs.size() > 0)
    {
      // generateDerEncoding yields the SET-tagged form used as signature input. Nothing is written
      // when there are no attributes.
      attributes.write(signedAttrs.generateDerEncoding());
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "encodeSignedAttributesExplicit");
    }
  }

  /**
   * Decodes the SignerInfo ASN.1 information.
   *
   * <pre> SignerInfo ::= SEQUENCE {
   *   version Version,
   *   issuerAndSerialNumber IssuerAndSerialNumber,
   *   digestAlgorithm DigestAlgorithmIdentifier,
   *   authenticatedAttributes [0] IMPLICIT PKCSAttributes OPTIONAL,
   *   digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
   *   encryptedDigest EncryptedDigest,
   *   unauthenticatedAttributes [1] IMPLICIT PKCSAttributes OPTIONAL }
   * </pre>
   *
   * @param derInput The DER value to read from.
   *
   * @exception IOException
   */
  protected void
  decode(DerValue derInput)
      throws IOException
  {
    // Elements are read in order from the SEQUENCE contents, and each derInput.getData() call
    // consumes the next one. The version must be 1 or 3. Both attribute sets are optional, so the
    // element after the digest algorithm is either [0] signed attributes or already the signature
    // algorithm.
    if (debug != null)
    {
      debug.entry(16384L, className, "decode", derInput);
    }

    // verify the first tag
    if (derInput.getTag() != DerValue.tag_Sequence)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "decode", "SignedData parsing error");
      }

      throw new IOException("SignedData parsing error");
    }

    // set the version
    version = derInput.getData().getInteger();

    // verify the version
    if (version.intValue() != 1 && version.intValue() != 3)
    {
      if (debug != null)
      {
        debug.text(16384L, className, "decode", "Invalid SignerInfo version = "+version+" (must be 1 or 3).");
      }

      throw new IOException("Invalid SignerInfo version = "+version+" (must be 1 or 3).");
    }

    // decode signer identification
    sid = new SignerIdentifier(derInput.getData().getDerValue().toByteArray(), provider);

    // decode hash algorithm
    digestAlgorithm = AlgorithmId.parse(derInput.getData().getDerValue());

    // decode authentication attributes [0]
    boolean containsSignedAttrs = false;
    // This element is read before its kind is known. If it is not a constructed [0], it is the
    // signature algorithm, and it is parsed from derValue below instead of reading another
    // element.
    DerValue derValue = derInput.getData().getDerValue();
    if (derValue.isContextSpecific(TAG_SIGNED_ATTRS) && derValue.isConstructed())
    {
      // The attribute set is parsed from the whole element, tag included.
      DerInputStream dis = new DerInputStream(derValue.toByteArray());
      signedAttrs = new PKCSAttributes(dis, provider);
      containsSignedAttrs = true;
    }
    else
    {
      // Explicitly null so that a decoded SignerInfo without [0] reports no signed attributes, and
      // verify falls back to the raw content.
      signedAttrs = null;
    }

    // decode the digest encryption/signature algorithm
    if (containsSignedAttrs)
    {
      signatureAlgorithm = AlgorithmId.parse(derInput.getData().getDerValue());
    }
    else
    {
      signatureAlgorithm = AlgorithmId.parse(derValue);
    }

    // read the signature
    signature = derInput.getData().getOctetString();

    // get the unsignedAttrs in a [1] tag
    if (derInput.getData().available() != 0)
    {
      // Only one trailing element is examined. If it is not a constructed [1], unsignedAttrs
      // becomes null. When nothing follows the signature, unsignedAttrs keeps its current value.
      derValue = derInput.getData().getDerValue();
      if (derValue.isContextSpecific(TAG_UNSIGNED_ATTRS) && derValue.isConstructed())
      {
        DerInputStream in = new DerInputStream(derValue.toByteArray());
        unsignedAttrs = new PKCSAttributes(in, provider);
      }
      else
      {
        unsignedAttrs = null;
      }
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "decode");
    }
  }

  /**
   * Indicates whether some other object is "equal to" this signerInfo.
   *
   * @param obj The object to check against.
   *
   * @return <code>true</code> if the objects are the same,
   *          <code>false</code> if not.
   */
  public boolean
  equals(Object obj)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "equals", obj);
    }

    // instanceof runs first, so null is never equal.
    if (!(obj instanceof SignerInfo))
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "equals_1", new Boolean(false));
      }

      return false;
    }

    // The identity check returns true even for an instance that cannot be encoded; the encoding
    // comparison below would report false.
    if (obj == this)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "equals_2", new Boolean(true));
      }

      return true;
    }

    DerValue thisValue;
    DerValue objValue;
    try
    {
      ByteArrayOutputStream out = new DerOutputStream();
      ByteArrayOutputStream other = new DerOutputStream();

      // Equality is by DER encoding. Instances that differ only in what encode does not write,
      // such as the provider name, compare equal. If either side fails to encode, the result is
      // false.
      encode(out);
      thisValue = new DerValue(out.toByteArray());

      ((SignerInfo)obj).encode(other);
      objValue = new DerValue(other.toByteArray());
    }
    catch (Exception ex)
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "equals_3", new Boolean(false));
      }

      return false;
    }

    if (!thisValue.equals(objValue))
    {
      if (debug != null)
      {
        debug.exit(16384L, className, "equals_4", new Boolean(false));
      }

      return false;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "equals", new Boolean(true));
    }

    return true;
  }

  /**
   * Gets the string representation of this signerInfo.
   *
   * @return The string representation of this signerInfo.
   */
  public String
  toString()
  {
    CharacterEncoder encoder = new HexDumpEncoder();
    String value = ("PKCS7 SignerInfo:\r\n\tversion: "+version.intValue());

    value += "\r\n"+sid;
    value += "\r\n\tdigestAlgorithm: "+digestAlgorithm;
    value += "\r\n\tsignatureAlgorithm: "+signatureAlgorithm+"\r\n";

    if (signedAttrs != null)
      value += "\r\n\tsignedAttributes ("+signedAttrs.size()+"):\r\n"+signedAttrs+"\r\n";
    else
      value += "\tsignedAttributes: null\r\n";

    value += "\tdigestEncryptionAlgorithmId: "+digestAlgorithm;
    if (signature != null)
      value += "\r\n\tsignature: \r\n"+encoder.encodeBuffer(signature);
    else
      value += "\r\n\tsignature: null\r\n";

    if (unsignedAttrs != null)
      value += "\r\n\tunsignedAttributes ("+unsignedAttrs.size()+"):\r\n"+unsignedAttrs+"\r\n";
    else
      value += "\tunsignedAttributes: null\r\n";

    SigningTime signingTime = getSigningTime();
    if (signingTime == null)
    {
      value += "\tSigning Time = not set\r\n";
    }
    else
    {
      Date date = signingTime.getDate();
      if (date != null)
        value += "\tSigning Time = "+date+"\r\n";
      else
        value += "\tSigning Time = not set\r\n";
    }

    return value;
  }

  /**
   * Determines if this SignerInfo has signed attributes.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   // Check to see if signer has signed attributes.
   *   if (signerInfo[0].hasSignedAttributes()) { ... }
   * </pre>
   *
   * @return <code>true</code> if this SignerInfo has signed attributes,
   *          otherwise <code>false</code>.
   */
  public boolean
  hasSignedAttributes()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "hasSignedAttributes");
    }

    boolean exists = false;
    // An empty set counts as no signed attributes. verify and compareDigest rely on this for the
    // case where the signature covers the content directly.
    if (signedAttrs != null && signedAttrs.size() > 0)
    {
      exists = true;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "hasSignedAttributes", new Boolean(exists));
    }

    return exists;
  }

  /**
   * Determines if this SignerInfo has unsigned attributes.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   // Check to see if signer has unsigned attributes.
   *   if (signerInfo[0].hasUnsignedAttributes()) { ... }
   * </pre>
   *
   * @return <code>true</code> if this SignerInfo has unsigned attributes,
   *          otherwise <code>false</code>.
   */
  public boolean
  hasUnsignedAttributes()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "hasUnsignedAttributes");
    }

    boolean exists = false;
    if (unsignedAttrs != null && unsignedAttrs.size() > 0)
    {
      return true;
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "hasUnsignedAttributes", new Boolean(exists));
    }

    return exists;
  }

  /**
   * Gets the signerInfo version.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   // Get version of this SignerInfo object.
   *   BigInteger version = signerInfo[0].getVersion();
   * </pre>
   *
   * @return The signerInfo version.
   */
  public BigInteger
  getVersion()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getVersion");
      debug.exit(16384L, className, "getVersion", version);
    }

    return version;
  }

  /**
   * Gets the signerInfo signer identifier.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   signerIdentifier = signerInfo[0].getSignerIdentifier();
   * </pre>
   *
   * @return A copy of the signer identifier.
   */
  public SignerIdentifier
  getSignerIdentifier()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getSignerIdentifier");
    }

    SignerIdentifier identifier = null;
    // A clone is returned, and null when no identifier is set.
    if (sid != null)
      identifier = (SignerIdentifier)sid.clone();

    if (debug != null)
    {
      debug.exit(16384L, className, "getSignerIdentifier", identifier);
    }

    return identifier;
  }

  /**
   * Gets the digest algorithm used by the signerInfo.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   AlgorithmId algorithmId = signerInfo[0].getDigestAlgorithm();
   * </pre>
   *
   * @return The digest algorithm.
   *
   * @exception IOException
   */
  public AlgorithmId
  getDigestAlgorithm()
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getDigestAlgorithm");
    }

    AlgorithmId algorithmId = null;
    // A new AlgorithmId is built from the OID and parameters, so changes the caller makes to it do
    // not reach this SignerInfo.
    if (digestAlgorithm != null)
      algorithmId = new AlgorithmId(digestAlgorithm.getOID(), digestAlgorithm.getParameters(), provider);

    if (debug != null)
    {
      debug.exit(16384L, className, "getDigestAlgorithm", algorithmId);
    }

    return algorithmId;
  }

  /**
   * Gets the signed attributes used by the signerInfo. The actual attributes
   * themselves are not copied.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   PKCSAttributes signedAttributes = signerInfo[0].getSignedAttributes();
   * </pre>
   *
   * @return The signed attributes.
   */
  public PKCSAttributes
  getSignedAttributes()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getSignedAttributes");
    }

    PKCSAttributes attributes = null;
    if (signedAttrs != null)
      attributes = signedAttrs;

    if (debug != null)
    {
      debug.exit(16384L, className, "getSignedAttributes", attributes);
    }

    return attributes;
  }

  /**
   * Gets the unsigned attributes used by the signerInfo. The actual attributes
   * themselves are not copied.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   PKCSAttributes unsignedAttributes = signerInfo[0].getUnsignedAttributes();
   * </pre>
   *
   * @return The unsigned attributes.
   */
  public PKCSAttributes
  getUnsignedAttributes()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getUnsignedAttributes");
    }

    PKCSAttributes attributes = null;
    if (unsignedAttrs != null)
      attributes = unsignedAttrs;

    if (debug != null)
    {
      debug.exit(16384L, className, "getUnsignedAttributes", attributes);
    }

    return attributes;
  }

  /**
   * Gets the encrypted digest algorithm used by the signerInfo. Returns a copy of
   * the encrypted digest algorithm.
   *
   * <pre> Example:
   *   // Get the list of signer information.
   *   SignerInfo [] signerInfo = signedData.getSignerInfos();
   *
   *   AlgorithmId algorithmId = signerInfo[0].getSignatureAlgorithm();
   * </pre>
   *
   * @return The encrypted digest algorithm.
   *
   * @exception IOException
   */
  public AlgorithmId
  getSignatureAlgorithm()
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "getSignatureAlgorithm");
    }

    AlgorithmId algorithmId = null;
    // Rebuilt from OID and parameters, as for the digest algorithm, so the stored combined
    // algorithm is not handed out.
    if (signatureAlgorithm != null)
      algorithmId = new AlgorithmId(signatureAlgorithm.getOID(), signatureAlgorithm.getParameters(), provider);

    if (debug != null)
    {
      debug.exit(16384L, className, "getSignatureAlgorithm", algorithmId);
    }

    return algorithmId;
  }

  /**
   * Gets the signature-only part of the signature algorithm (the part after
   * "WITH") as an AlgorithmId.
   *
   * @return The signature algorithm, or <code>null</code> if it is not a
   *          known algorithm.
   */
  private AlgorithmId
  getSignatureAlgorithmOnly()
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "getSignatureAlgorithmOnly");
    }

    // get just the signature algorithm if given an encryption/signature algorithm
    String name = signatureAlgorithm.toString();
    // The match is case-insensitive. "SHA256withRSA" upper-cases to "SHA256WITHRSA", "WITH" is
    // found at index 6, and the substring from index 10 of the original name is "RSA". A name
    // without "WITH" is used unchanged.
    int index = name.toUpperCase().indexOf("WITH");
    if (index != -1)
    {
      name = name.substring(index+4);
    }

    // attempt to get the AlgorithmId
    try
    {
      AlgorithmId algorithmId = AlgorithmId.get(name);

      if (debug != null)
      {
        debug.exit(8192L, className, "getSignatureAlgorithmOnly", algorithmId);
      }

      return algorithmId;
    }
    catch (NoSuchAlgorithmException ex)
    {
      if (debug != null)
      {
        debug.exception(8192L, className, "getSignatureAlgorithmOnly", ex);
        debug.exit(8192L, className, "getSignatureAlgorithmOnly", null);
      }

      return null;
    }
  }

  /**
   * Sets the signature algorithm from the digest algorithm and the specified
   * signature algorithm.
   *
   * @param signatureAlgorithm The signature algorithm.
   *
   * @exception NoSuchAlgorithmException If the signature algorithm is not a
   *          known signature algorithm.
   */
  private void
  setSignatureAlgorithm(AlgorithmId signatureAlgorithm)
    throws NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setSignatureAlgorithm", signatureAlgorithm);
    }

    // The stored value is the combined digest-and-signature algorithm, not the AlgorithmId passed
    // in.
    this.signatureAlgorithm = AlgorithmId.get(PKCS7.getDigestSignatureAlgorithm(digestAlgorithm, signatureAlgorithm));

    if (debug != null)
    {
      debug.exit(8192L, className, "setSignatureAlgorithm");
    }
  }

  /**
   * Sets the signature algorithm from the digest algorithm name and the
   * specified signature algorithm.
   *
   * @param signatureAlgorithm The signature algorithm.
   *
   * @exception NoSuchAlgorithmException If the signature algorithm is not a
   *          known signature algorithm.
   */
  private void
  setSignatureAlgorithm(String signatureAlgorithm)
    throws NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setSignatureAlgorithm", signatureAlgorithm);
    }

    String digestAlgorithmName = null;
    if (digestAlgorithm != null)
      digestAlgorithmName = digestAlgorithm.getName();

    // AlgorithmId.get runs before the assignment, so an unknown combined name throws and leaves
    // the previous signature algorithm in place.
    this.signatureAlgorithm = AlgorithmId.get(PKCS7.getDigestSignatureAlgorithm(digestAlgorithmName, signatureAlgorithm));

    if (debug != null)
    {
      debug.exit(8192L, className, "setSignatureAlgorithm");
    }
  }

  /**
   * Sets the digest algorithm.
   *
   * @param digestAlgorithm The digest algorithm.
   */
  private void
  setDigestAlgorithm(AlgorithmId digestAlgorithm)
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setDigestAlgorithm", digestAlgorithm);
    }

    this.digestAlgorithm = digestAlgorithm;

    if (debug != null)
    {
      debug.exit(8192L, className, "setDigestAlgorithm");
    }
  }

  /**
   * Sets the digest algorithm from its name.
   *
   * @param digestAlgorithm The digest algorithm.
   *
   * @exception IOException
   * @exception NoSuchAlgorithmException If the digest algorithm is not a known
   *          digest algorithm.
   */
  private void
  setDigestAlgorithm(String digestAlgorithm)
    throws IOException,
           NoSuchAlgorithmException
  {
    if (debug != null)
    {
      debug.entry(8192L, className, "setDigestAlgorithm", digestAlgorithm);
    }

    // An unknown name throws NoSuchAlgorithmException before the assignment, so the previous
    // digest algorithm is kept.
    this.digestAlgorithm = AlgorithmId.get(digestAlgorithm);

    if (debug != null)
    {
      debug.exit(8192L, className, "setDigestAlgorithm");
    }
  }

  /**
   * Gets the signature used in this signerInfo. A copy of the signature byte array is returned.
   *
   * @return The signature.
   */
  public byte[]
  getSignature()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "setSignature");
    }

    byte[] bytes = null;
    // A copy is returned so callers cannot alter the stored signature bytes.
    if (signature != null)
      bytes = signature.clone();

    if (debug != null)
    {
      debug.exit(16384L, className, "setSignature", bytes);
    }

    return bytes;
  }

  /**
   * Casts to a DerEncoder Object array.
   *
   * @param objects The objects to cast to DerEncoder.
   */
  static DerEncoder []
  castToDerEncoder(Object[] objects)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, "castToDerEncoder", objects);
    }

    // Every element must implement DerEncoder or the cast throws ClassCastException. Null elements
    // stay null, and a null array throws NullPointerException.
    DerEncoder[] encoders = new DerEncoder[objects.length];
    for (int i = 0; i < encoders.length; i++)
    {
      encoders[i] = (DerEncoder)objects[i];
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "castToDerEncoder", encoders);
    }

    return encoders;
  }

  /**
   * Calculates the version.
   */
  private void
  calculateVersion()
  {
    if (debug !=null)
    {
      debug.entry(16384L, className, "castToDerEncoder");
    }

    // calculate the version
    version = BigInteger.ONE;

    // check the signerIdentifier field for the version
    if (!sid.isIssuer())
    {
      // Any identifier that is not issuer-and-serial gives version 3, otherwise it is 1. decode
      // accepts exactly these two values.
      version = BigInteger.valueOf(3);
    }

    if (debug != null)
    {
      debug.exit(16384L, className, "castToDerEncoder");
    }
  }

  /**
   * Verify SignerInfoValue fields are set
   *
   * @exception IOException
   */
 private void
  checkValues()
    throws IOException
  {
    // These four fields are the ones encode cannot do without. Signed and unsigned attributes may
    // be null or empty.
    if (debug != null)
    {
      debug.entry(8192L, className, "checkValues");
    }

    // need to check if signerInfo values were set
    if (this.sid == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "checkValues", "SignerInfo missing sid value.");
      }

      throw new IOException("SignerInfo missing sid value.");
    }
    if (this.digestAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "checkValues", "SignerInfo missing digestAlgorithm value.");
      }

      throw new IOException("SignerInfo missing digestAlgorithm value.");
    }
    if (this.signatureAlgorithm == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "checkValues", "SignerInfo missing signatureAlgorithm value.");
      }

      throw new IOException("SignerInfo missing signatureAlgorithm value.");
    }
    if (this.signature == null)
    {
      if (debug != null)
      {
        debug.text(8192L, className, "checkValues", "SignerInfo missing signature value.");
      }

      throw new IOException("SignerInfo missing signature value.");
    }

    if (debug != null)
    {
      debug.exit(8192L, className, "checkValues");
    }
  }
}
