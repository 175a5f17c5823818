package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Generates a key pair and a self-signed X.509 version 1 certificate for its public key.
 */
public class CertAndKeyGen
{
  private final String keyAlg;
  private final String sigAlg;
  private final SecureRandom random = new SecureRandom();
  private KeyPair keyPair;

  /**
   * Creates a generator that uses the default providers.
   *
   * @param keyAlg the key algorithm, such as "RSA".
   * @param sigAlg the signature algorithm of the certificate, such as "MD5withRSA".
   */
  public CertAndKeyGen(String keyAlg, String sigAlg)
  {
    this.keyAlg = keyAlg;
    this.sigAlg = sigAlg;
  }

  /**
   * Generates a new key pair.
   *
   * @param keyBits the key size in bits.
   *
   * @exception InvalidParameterException if the key algorithm does not allow that size.
   * @exception GeneralSecurityException if the key algorithm is not available.
   */
  public void generate(int keyBits)
      throws GeneralSecurityException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg);
    generator.initialize(keyBits, random);
    keyPair = generator.generateKeyPair();
  }

  /**
   * Returns the generated public key, or null before generate.
   */
  public PublicKey getPublicKey()
  {
    return keyPair == null ? null : keyPair.getPublic();
  }

  /**
   * Returns the generated private key, or null before generate.
   */
  public PrivateKey getPrivateKey()
  {
    return keyPair == null ? null : keyPair.getPrivate();
  }

  /**
   * Builds a certificate for the generated public key, issued by and to subject and signed with
   * the generated private key. It is valid from now for the given number of seconds.
   *
   * @param subject the subject and issuer name.
   * @param validity the validity period in seconds.
   *
   * @return the certificate, as CertificateFactory reads it.
   *
   * @exception IOException if the certificate cannot be encoded.
   * @exception GeneralSecurityException if signing or parsing fails, or no key pair was generated.
   */
  public X509Certificate getSelfCertificate(X500Name subject, long validity)
      throws IOException, GeneralSecurityException
  {
    if (keyPair == null)
      throw new InvalidKeyException("No key pair generated");
    AlgorithmId algorithm = AlgorithmId.get(sigAlg);

    // TBSCertificate, version 1: serialNumber, signature, issuer, validity, subject,
    // subjectPublicKeyInfo.
    DerOutputStream tbs = new DerOutputStream();
    tbs.putInteger(new BigInteger(64, random).setBit(63));
    algorithm.encode(tbs);
    subject.encode(tbs);
    Date notBefore = new Date();
    DerOutputStream times = new DerOutputStream();
    times.putTime(notBefore);
    times.putTime(new Date(notBefore.getTime() + validity * 1000L));
    tbs.write(DerValue.tag_Sequence, times);
    subject.encode(tbs);
    tbs.write(keyPair.getPublic().getEncoded());
    DerOutputStream tbsSeq = new DerOutputStream();
    tbsSeq.write(DerValue.tag_Sequence, tbs);
    byte[] tbsBytes = tbsSeq.toByteArray();

    Signature signer = Signature.getInstance(algorithm.getName());
    signer.initSign(keyPair.getPrivate(), random);
    signer.update(tbsBytes);

    DerOutputStream cert = new DerOutputStream();
    cert.write(tbsBytes);
    algorithm.encode(cert);
    cert.putBitString(signer.sign());
    DerOutputStream certSeq = new DerOutputStream();
    certSeq.write(DerValue.tag_Sequence, cert);

    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certSeq.toByteArray()));
  }
}
