package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PKCS #8 EncryptedPrivateKeyInfo (RFC 5208):
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *   encryptionAlgorithm AlgorithmIdentifier,
 *   encryptedData       OCTET STRING }
 * </pre>
 * Decrypts keys encrypted with PBES2 (PBKDF2 with an HMAC, then AES or DES-EDE3 in CBC mode, RFC
 * 8018) and with the PKCS #12 password-based scheme pbeWithSHAAnd3-KeyTripleDES-CBC.
 */
public class EncryptedPrivateKeyInfo
{
  private final AlgorithmId algorithm;
  private final byte[] encryptedData;

  /**
   * Parses the DER encoding of an EncryptedPrivateKeyInfo.
   *
   * @param der the encoding.
   *
   * @exception IOException if der is no EncryptedPrivateKeyInfo.
   */
  public EncryptedPrivateKeyInfo(byte[] der)
      throws IOException
  {
    DerValue v = new DerValue(der);
    if (v.getTag() != DerValue.tag_Sequence)
      throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE, tag " + v.getTag());
    DerInputStream in = new DerInputStream(v.getValue());
    algorithm = AlgorithmId.parse(in.getDerValue());
    encryptedData = in.getOctetString();
    if (in.available() > 0)
      throw new IOException("Extra data in EncryptedPrivateKeyInfo");
  }

  /**
   * Decrypts the key with a password.
   *
   * @param password the password.
   *
   * @return the DER encoding of the PrivateKeyInfo.
   *
   * @exception NoSuchAlgorithmException if the encryption algorithm is not supported.
   * @exception GeneralSecurityException if decryption fails, as with a wrong password.
   * @exception IOException if the algorithm parameters are malformed.
   */
  public byte[] decrypt(char[] password)
      throws GeneralSecurityException, IOException
  {
    byte[] params = algorithm.getParameters();
    if (params == null)
      throw new IOException("No parameters for " + algorithm);
    byte[] plain;
    if (algorithm.getName().equals("PBES2"))
      plain = decryptPBES2(password, new DerValue(params));
    else
    {
      // PKCS #5 v1.5 and PKCS #12 schemes: the JCA name of the scheme, with salt and count.
      DerInputStream in = new DerInputStream(params);
      DerValue[] saltAndCount = in.getSequence(2);
      if (saltAndCount.length != 2)
        throw new IOException("PBE parameters need a salt and an iteration count");
      PBEParameterSpec spec = new PBEParameterSpec(saltAndCount[0].getOctetString(),
                                                   count(saltAndCount[1].getInteger()));
      SecretKey key = SecretKeyFactory.getInstance(algorithm.getName())
          .generateSecret(new PBEKeySpec(password));
      Cipher cipher = Cipher.getInstance(algorithm.getName());
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
      plain = cipher.doFinal(encryptedData);
    }
    return plain;
  }

  /*
   * PBES2-params ::= SEQUENCE { keyDerivationFunc AlgorithmIdentifier,
   *                             encryptionScheme  AlgorithmIdentifier }
   * PBKDF2-params ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER,
   *                              keyLength INTEGER OPTIONAL, prf AlgorithmIdentifier DEFAULT hmacWithSHA1 }
   */
  private byte[] decryptPBES2(char[] password, DerValue params)
      throws GeneralSecurityException, IOException
  {
    DerInputStream in = new DerInputStream(params.toByteArray());
    DerValue[] kdfAndScheme = in.getSequence(2);
    if (kdfAndScheme.length != 2)
      throw new IOException("PBES2 parameters need a key derivation function and a scheme");
    AlgorithmId kdf = AlgorithmId.parse(kdfAndScheme[0]);
    AlgorithmId scheme = AlgorithmId.parse(kdfAndScheme[1]);
    if (!kdf.getName().equals("PBKDF2"))
      throw new NoSuchAlgorithmException("Unsupported key derivation function " + kdf);

    String cipherName;
    int keyLength;
    switch (scheme.getName())
    {
      case "AES_128": cipherName = "AES"; keyLength = 16; break;
      case "AES_192": cipherName = "AES"; keyLength = 24; break;
      case "AES_256": cipherName = "AES"; keyLength = 32; break;
      case "DESede": cipherName = "DESede"; keyLength = 24; break;
      default: throw new NoSuchAlgorithmException("Unsupported encryption scheme " + scheme);
    }
    if (scheme.getParameters() == null)
      throw new IOException("No IV for " + scheme);
    byte[] iv = new DerValue(scheme.getParameters()).getOctetString();

    if (kdf.getParameters() == null)
      throw new IOException("No PBKDF2 parameters");
    DerInputStream kdfIn = new DerInputStream(kdf.getParameters());
    DerInputStream fields = new DerInputStream(kdfIn.getDerValue().getValue());
    byte[] salt = fields.getOctetString();
    int iterations = count(fields.getInteger());
    String prf = "HmacSHA1";
    while (fields.available() > 0)
    {
      if (fields.peekByte() == DerValue.tag_Integer)
      {
        if (fields.getInteger().intValue() != keyLength)
          throw new IOException("PBKDF2 key length does not fit " + scheme);
      }
      else
        prf = AlgorithmId.parse(fields.getDerValue()).getName();
    }

    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2With" + prf);
    byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8))
        .getEncoded();
    Cipher cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, cipherName), new IvParameterSpec(iv));
    return cipher.doFinal(encryptedData);
  }

  private static int count(BigInteger iterations)
      throws IOException
  {
    if (iterations.signum() <= 0 || iterations.bitLength() > 31)
      throw new IOException("Invalid iteration count " + iterations);
    return iterations.intValue();
  }
}
