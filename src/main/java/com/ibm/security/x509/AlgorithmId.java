package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * An AlgorithmIdentifier (RFC 5280): an algorithm's object identifier and its optional
 * parameters. Known algorithms are named by their JCA names without hyphens ("SHA1",
 * "SHA256withRSA", "AES_128"), so that a name goes straight into the JCA getInstance calls.
 */
public class AlgorithmId
{
  // JCA name, dotted OID, whether a NULL parameter is written for it.
  private static final Object[][] KNOWN =
  {
    { "MD5", "1.2.840.113549.2.5", Boolean.TRUE },
    { "SHA1", "1.3.14.3.2.26", Boolean.TRUE },
    { "SHA256", "2.16.840.1.101.3.4.2.1", Boolean.TRUE },
    { "SHA384", "2.16.840.1.101.3.4.2.2", Boolean.TRUE },
    { "SHA512", "2.16.840.1.101.3.4.2.3", Boolean.TRUE },
    { "RSA", "1.2.840.113549.1.1.1", Boolean.TRUE },
    { "DSA", "1.2.840.10040.4.1", Boolean.FALSE },
    { "MD5withRSA", "1.2.840.113549.1.1.4", Boolean.TRUE },
    { "SHA1withRSA", "1.2.840.113549.1.1.5", Boolean.TRUE },
    { "SHA256withRSA", "1.2.840.113549.1.1.11", Boolean.TRUE },
    { "SHA384withRSA", "1.2.840.113549.1.1.12", Boolean.TRUE },
    { "SHA512withRSA", "1.2.840.113549.1.1.13", Boolean.TRUE },
    { "SHA1withDSA", "1.2.840.10040.4.3", Boolean.FALSE },
    { "SHA256withDSA", "2.16.840.1.101.3.4.3.2", Boolean.FALSE },
    { "DESede", "1.2.840.113549.3.7", Boolean.FALSE },
    { "AES_128", "2.16.840.1.101.3.4.1.2", Boolean.FALSE },
    { "AES_192", "2.16.840.1.101.3.4.1.22", Boolean.FALSE },
    { "AES_256", "2.16.840.1.101.3.4.1.42", Boolean.FALSE },
    // Password-based encryption of PKCS #8 keys (PKCS #5 v2.0 and PKCS #12).
    { "PBES2", "1.2.840.113549.1.5.13", Boolean.FALSE },
    { "PBKDF2", "1.2.840.113549.1.5.12", Boolean.FALSE },
    { "HmacSHA1", "1.2.840.113549.2.7", Boolean.TRUE },
    { "HmacSHA256", "1.2.840.113549.2.9", Boolean.TRUE },
    { "HmacSHA384", "1.2.840.113549.2.10", Boolean.TRUE },
    { "HmacSHA512", "1.2.840.113549.2.11", Boolean.TRUE },
    { "PBEWithSHA1AndDESede", "1.2.840.113549.1.12.1.3", Boolean.FALSE },
  };

  private static final byte[] NULL_PARAMS = { DerValue.tag_Null, 0 };

  private final ObjectIdentifier oid;
  private final byte[] params;
  private final String name;

  /**
   * Creates an algorithm identifier from an object identifier and parameters.
   *
   * @param oid the algorithm's object identifier.
   * @param params the DER encoding of the parameters, or null when there are none.
   * @param provider the provider name, or null; an identifier makes no JCA lookups itself.
   */
  public AlgorithmId(ObjectIdentifier oid, byte[] params, String provider)
  {
    this.oid = oid;
    int known = indexOf(oid);
    this.name = known < 0 ? oid.toString() : (String) KNOWN[known][0];
    // Algorithms written with NULL parameters read the same whether the NULL is there or not.
    if (params == null && known >= 0 && ((Boolean) KNOWN[known][2]).booleanValue())
      this.params = NULL_PARAMS.clone();
    else
      this.params = params == null ? null : params.clone();
  }

  /**
   * Returns the identifier of a known algorithm, with the parameters it is written with.
   *
   * @param name the JCA name without hyphens (any case), or a dotted object identifier.
   *
   * @return the algorithm identifier.
   *
   * @exception NoSuchAlgorithmException if the name is no known algorithm and no object
   *          identifier.
   */
  public static AlgorithmId get(String name)
      throws NoSuchAlgorithmException
  {
    if (name == null)
      throw new NoSuchAlgorithmException("No algorithm name");
    for (Object[] entry : KNOWN)
    {
      if (((String) entry[0]).equalsIgnoreCase(name))
        return fromDotted((String) entry[1]);
    }
    if (name.length() > 0 && Character.isDigit(name.charAt(0)))
      return fromDotted(name);
    throw new NoSuchAlgorithmException("Unknown algorithm: " + name);
  }

  private static AlgorithmId fromDotted(String dotted)
      throws NoSuchAlgorithmException
  {
    try
    {
      return new AlgorithmId(new ObjectIdentifier(dotted), null, null);
    }
    catch (IOException e)
    {
      throw new NoSuchAlgorithmException("Unknown algorithm: " + dotted);
    }
  }

  /**
   * Parses an AlgorithmIdentifier SEQUENCE.
   *
   * @param v the SEQUENCE.
   *
   * @return the algorithm identifier.
   *
   * @exception IOException if v is no AlgorithmIdentifier.
   */
  public static AlgorithmId parse(DerValue v)
      throws IOException
  {
    if (v.getTag() != DerValue.tag_Sequence)
      throw new IOException("AlgorithmIdentifier is not a SEQUENCE, tag " + v.getTag());
    DerInputStream in = new DerInputStream(v.getValue());
    ObjectIdentifier oid = in.getOID();
    byte[] params = null;
    if (in.available() > 0)
      params = in.getDerValue().toByteArray();
    if (in.available() > 0)
      throw new IOException("Extra data in AlgorithmIdentifier");
    return new AlgorithmId(oid, params, null);
  }

  private static int indexOf(ObjectIdentifier oid)
  {
    String dotted = oid.toString();
    for (int i = 0; i < KNOWN.length; i++)
    {
      if (KNOWN[i][1].equals(dotted))
        return i;
    }
    return -1;
  }

  /**
   * Returns the algorithm's object identifier.
   */
  public ObjectIdentifier getOID()
  {
    return oid;
  }

  /**
   * Returns the DER encoding of the parameters, or null when there are none.
   */
  public byte[] getParameters()
  {
    return params == null ? null : params.clone();
  }

  /**
   * Returns the JCA name of the algorithm, or the dotted object identifier when it is not known.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Writes the AlgorithmIdentifier SEQUENCE.
   *
   * @param out the stream written to.
   */
  public void encode(DerOutputStream out)
      throws IOException
  {
    DerOutputStream seq = new DerOutputStream();
    seq.putOID(oid);
    if (params != null)
      seq.write(params);
    out.write(DerValue.tag_Sequence, seq);
  }

  /**
   * Returns the algorithm name, as getName does.
   */
  public String toString()
  {
    return name;
  }
}
