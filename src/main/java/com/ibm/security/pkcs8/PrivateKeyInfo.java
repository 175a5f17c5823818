package com.ibm.security.pkcs8;

import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * A PKCS #8 PrivateKeyInfo (RFC 5208, and OneAsymmetricKey of RFC 5958):
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *   version             INTEGER,
 *   privateKeyAlgorithm AlgorithmIdentifier,
 *   privateKey          OCTET STRING,
 *   attributes          [0] IMPLICIT Attributes OPTIONAL,
 *   publicKey           [1] IMPLICIT BIT STRING OPTIONAL }
 * </pre>
 */
public class PrivateKeyInfo
{
  private BigInteger version;
  private AlgorithmId algorithm;
  private byte[] privateKey;
  // The optional fields after the key, kept as they were encoded.
  private byte[] optional;

  /**
   * Parses the DER encoding of a PrivateKeyInfo.
   *
   * @param der the encoding.
   *
   * @exception IOException if der is no PrivateKeyInfo, or has bytes after it.
   */
  public PrivateKeyInfo(byte[] der)
      throws IOException
  {
    DerValue v = new DerValue(der);
    if (v.getTag() != DerValue.tag_Sequence)
      throw new IOException("PrivateKeyInfo is not a SEQUENCE, tag " + v.getTag());
    if (v.toByteArray().length != der.length)
      throw new IOException("Extra bytes after the PrivateKeyInfo");
    DerInputStream in = new DerInputStream(v.getValue());
    version = in.getInteger();
    if (version.signum() < 0 || version.compareTo(BigInteger.ONE) > 0)
      throw new IOException("Unknown PrivateKeyInfo version " + version);
    algorithm = AlgorithmId.parse(in.getDerValue());
    privateKey = in.getOctetString();
    optional = in.toByteArray();
    while (in.available() > 0)
    {
      DerValue field = in.getDerValue();
      if (!field.isContextSpecific((byte) 0) && !field.isContextSpecific((byte) 1))
        throw new IOException("Unexpected field in PrivateKeyInfo, tag " + field.getTag());
    }
  }

  private byte[] encode()
      throws IOException
  {
    DerOutputStream seq = new DerOutputStream();
    seq.putInteger(version);
    algorithm.encode(seq);
    seq.putOctetString(privateKey);
    seq.write(optional);
    DerOutputStream out = new DerOutputStream();
    out.write(DerValue.tag_Sequence, seq);
    return out.toByteArray();
  }

  /**
   * Writes the PrivateKeyInfo to a file, replacing it.
   *
   * @param fileName the file.
   * @param base64 false to write the DER encoding, true to write it as Base64 text.
   *
   * @exception IOException if the file cannot be written.
   */
  public void write(String fileName, boolean base64)
      throws IOException
  {
    byte[] der = encode();
    try (FileOutputStream out = new FileOutputStream(fileName))
    {
      if (base64)
        new BASE64Encoder().encode(der, out);
      else
        out.write(der);
    }
  }

  /**
   * Returns the version, the key algorithm and the private key octets as a hex dump.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("PrivateKeyInfo:\n");
    sb.append("\tversion: ").append(version).append('\n');
    sb.append("\tprivateKeyAlgorithm: ").append(algorithm).append('\n');
    sb.append("\tprivateKey:\n").append(new HexDumpEncoder().encodeBuffer(privateKey));
    if (optional.length > 0)
      sb.append("\tattributes and public key:\n").append(new HexDumpEncoder().encodeBuffer(optional));
    return sb.toString();
  }
}
