package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 OBJECT IDENTIFIER, held as its arcs and compared by value.
 */
public final class ObjectIdentifier
{
  private final BigInteger[] arcs;

  /**
   * Creates an object identifier from its dotted form, such as "1.2.840.113549.1.7.1".
   *
   * @param dotted the dotted form.
   *
   * @exception IOException if the text is no valid object identifier.
   */
  public ObjectIdentifier(String dotted)
      throws IOException
  {
    if (dotted == null)
      throw new IOException("Object identifier is null");
    String[] parts = dotted.trim().split("\\.", -1);
    if (parts.length < 2)
      throw new IOException("Object identifier needs at least two arcs: " + dotted);
    arcs = new BigInteger[parts.length];
    try
    {
      for (int i = 0; i < parts.length; i++)
      {
        if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit))
          throw new IOException("Invalid object identifier: " + dotted);
        arcs[i] = new BigInteger(parts[i]);
      }
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid object identifier: " + dotted);
    }
    if (arcs[0].intValue() > 2 || arcs[0].bitLength() > 2
        || (arcs[0].intValue() < 2 && arcs[1].compareTo(BigInteger.valueOf(40)) >= 0))
      throw new IOException("Invalid first arcs in object identifier: " + dotted);
  }

  /**
   * Decodes the contents octets of an OBJECT IDENTIFIER.
   */
  ObjectIdentifier(byte[] value)
      throws IOException
  {
    if (value.length == 0 || (value[value.length - 1] & 0x80) != 0)
      throw new IOException("Invalid object identifier encoding");
    java.util.List<BigInteger> list = new java.util.ArrayList<>();
    BigInteger arc = BigInteger.ZERO;
    for (byte b : value)
    {
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
      if ((b & 0x80) == 0)
      {
        if (list.isEmpty())
        {
          int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
          list.add(BigInteger.valueOf(first));
          list.add(arc.subtract(BigInteger.valueOf(40L * first)));
        }
        else
          list.add(arc);
        arc = BigInteger.ZERO;
      }
    }
    arcs = list.toArray(new BigInteger[0]);
  }

  /**
   * Returns the contents octets of the DER encoding.
   */
  byte[] encodeValue()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BigInteger sevenBits = BigInteger.valueOf(0x7f);
    for (int i = 1; i < arcs.length; i++)
    {
      BigInteger arc = (i == 1) ? arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1]) : arcs[i];
      int groups = Math.max(1, (arc.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--)
      {
        int b = arc.shiftRight(7 * g).and(sevenBits).intValue();
        out.write(g == 0 ? b : (b | 0x80));
      }
    }
    return out.toByteArray();
  }

  /**
   * Returns the dotted form.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < arcs.length; i++)
    {
      if (i > 0)
        sb.append('.');
      sb.append(arcs[i]);
    }
    return sb.toString();
  }

  /**
   * Compares two object identifiers by value.
   */
  public boolean equals(Object other)
  {
    return (other instanceof ObjectIdentifier) && java.util.Arrays.equals(arcs, ((ObjectIdentifier) other).arcs);
  }

  /**
   * Returns a hash code consistent with equals.
   */
  public int hashCode()
  {
    return java.util.Arrays.hashCode(arcs);
  }
}
