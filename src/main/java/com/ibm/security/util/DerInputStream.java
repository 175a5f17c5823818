package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream
{
  private final byte[] buf;
  private int pos;

  /**
   * Creates a reader over the bytes.
   *
   * @param data the encoded values.
   *
   * @exception IOException if data is null.
   */
  public DerInputStream(byte[] data)
      throws IOException
  {
    if (data == null)
      throw new IOException("No data");
    buf = data.clone();
    pos = 0;
  }

  /**
   * Reads the next value.
   *
   * @exception IOException if no complete value follows.
   */
  public DerValue getDerValue()
      throws IOException
  {
    int[] bounds = scan(pos);
    DerValue v = new DerValue(buf[pos], Arrays.copyOfRange(buf, bounds[0], bounds[1]));
    pos = bounds[2];
    return v;
  }

  /**
   * Finds the value at start: returns the start and end of its contents and the index after it.
   */
  private int[] scan(int start)
      throws IOException
  {
    if (start >= buf.length)
      throw new IOException("End of data");
    if ((buf[start] & 0x1f) == 0x1f)
      throw new IOException("High tag numbers are not supported");
    if (start + 1 >= buf.length)
      throw new IOException("Truncated length");
    int first = buf[start + 1] & 0xff;
    int contents = start + 2;
    if (first == 0x80)
    {
      // Indefinite length: the contents run up to the end-of-contents octets.
      if ((buf[start] & 0x20) == 0)
        throw new IOException("Indefinite length on a primitive value");
      int p = contents;
      while (true)
      {
        if (p + 1 >= buf.length)
          throw new IOException("Missing end-of-contents");
        if (buf[p] == 0 && buf[p + 1] == 0)
          return new int[] { contents, p, p + 2 };
        p = scan(p)[2];
      }
    }
    long length = first;
    if (first > 0x80)
    {
      int count = first & 0x7f;
      if (count > 4)
        throw new IOException("Length too large");
      length = 0;
      for (int i = 0; i < count; i++)
      {
        if (contents >= buf.length)
          throw new IOException("Truncated length");
        length = (length << 8) | (buf[contents++] & 0xff);
      }
    }
    if (length > buf.length - contents)
      throw new IOException("Value runs past the end of the data");
    return new int[] { contents, contents + (int) length, contents + (int) length };
  }

  /**
   * Reads a SEQUENCE and returns its elements.
   *
   * @param sizeHint the expected number of elements.
   */
  public DerValue[] getSequence(int sizeHint)
      throws IOException
  {
    DerValue v = getDerValue();
    if (v.getTag() != DerValue.tag_Sequence)
      throw new IOException("Expected SEQUENCE, found tag " + v.getTag());
    return elements(v, sizeHint);
  }

  /**
   * Reads a SET, or a constructed context-specific value standing for an IMPLICIT SET, and
   * returns its elements.
   *
   * @param sizeHint the expected number of elements.
   */
  public DerValue[] getSet(int sizeHint)
      throws IOException
  {
    DerValue v = getDerValue();
    if (v.getTag() != DerValue.tag_Set && !(v.isContextSpecific() && v.isConstructed()))
      throw new IOException("Expected SET, found tag " + v.getTag());
    return elements(v, sizeHint);
  }

  private static DerValue[] elements(DerValue v, int sizeHint)
      throws IOException
  {
    List<DerValue> list = new ArrayList<>(Math.max(sizeHint, 1));
    DerInputStream in = new DerInputStream(v.getValue());
    while (in.available() > 0)
      list.add(in.getDerValue());
    return list.toArray(new DerValue[0]);
  }

  /**
   * Reads an OBJECT IDENTIFIER.
   */
  public ObjectIdentifier getOID()
      throws IOException
  {
    return getDerValue().getOID();
  }

  /**
   * Reads an OCTET STRING.
   */
  public byte[] getOctetString()
      throws IOException
  {
    return getDerValue().getOctetString();
  }

  /**
   * Reads an INTEGER.
   */
  public BigInteger getInteger()
      throws IOException
  {
    return getDerValue().getInteger();
  }

  /**
   * Reads a BMPString and returns its contents octets (UTF-16BE).
   */
  public byte[] getBMPString()
      throws IOException
  {
    DerValue v = getDerValue();
    if (v.getTag() != DerValue.tag_BMPString)
      throw new IOException("Expected BMPString, found tag " + v.getTag());
    return v.getValue();
  }

  /**
   * Returns the next identifier octet without consuming it.
   *
   * @exception IOException at the end of the data.
   */
  public int peekByte()
      throws IOException
  {
    if (pos >= buf.length)
      throw new IOException("End of data");
    return buf[pos] & 0xff;
  }

  /**
   * Returns the number of bytes left.
   */
  public int available()
  {
    return buf.length - pos;
  }

  /**
   * Returns the bytes left, without consuming them.
   */
  public byte[] toByteArray()
  {
    return Arrays.copyOfRange(buf, pos, buf.length);
  }
}
