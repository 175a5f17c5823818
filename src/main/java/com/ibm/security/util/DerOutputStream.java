package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collects DER (X.690) encodings.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
  /**
   * Creates an empty stream.
   */
  public DerOutputStream()
  {
    super();
  }

  /**
   * Writes a value: the tag, the definite length and the contents.
   *
   * @param tag the identifier octet.
   * @param contents the contents octets.
   */
  public void write(byte tag, byte[] contents)
      throws IOException
  {
    write(tag);
    putLength(contents.length);
    write(contents);
  }

  /**
   * Writes a value whose contents are what another stream holds.
   *
   * @param tag the identifier octet.
   * @param contents the stream holding the contents octets.
   */
  public void write(byte tag, DerOutputStream contents)
      throws IOException
  {
    write(tag, contents.toByteArray());
  }

  /**
   * Writes the one value that another stream holds, with its identifier octet replaced
   * (IMPLICIT tagging).
   *
   * @param tag the new identifier octet.
   * @param value the stream holding one encoded value.
   */
  public void writeImplicit(byte tag, DerOutputStream value)
      throws IOException
  {
    byte[] bytes = value.toByteArray();
    if (bytes.length == 0)
      throw new IOException("Nothing to tag");
    write(tag);
    write(bytes, 1, bytes.length - 1);
  }

  private void putLength(int length)
  {
    if (length < 0x80)
    {
      write(length);
      return;
    }
    int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
    write(0x80 | count);
    for (int i = count - 1; i >= 0; i--)
      write(length >>> (8 * i));
  }

  /**
   * Writes an OBJECT IDENTIFIER.
   */
  public void putOID(ObjectIdentifier oid)
      throws IOException
  {
    write(DerValue.tag_ObjectId, oid.encodeValue());
  }

  /**
   * Writes an INTEGER.
   */
  public void putInteger(BigInteger i)
      throws IOException
  {
    write(DerValue.tag_Integer, i.toByteArray());
  }

  /**
   * Writes an OCTET STRING.
   */
  public void putOctetString(byte[] octets)
      throws IOException
  {
    write(DerValue.tag_OctetString, octets);
  }

  /**
   * Writes a PrintableString.
   */
  public void putPrintableString(char[] s)
      throws IOException
  {
    byte[] bytes = new byte[s.length];
    for (int i = 0; i < s.length; i++)
      bytes[i] = (byte) s[i];
    write(DerValue.tag_PrintableString, bytes);
  }

  /**
   * Writes a BMPString from its UTF-16BE octets.
   */
  public void putBMPString(byte[] bmp)
      throws IOException
  {
    write(DerValue.tag_BMPString, bmp);
  }

  /**
   * Writes a BIT STRING with no unused bits.
   */
  public void putBitString(byte[] bits)
      throws IOException
  {
    byte[] contents = new byte[bits.length + 1];
    System.arraycopy(bits, 0, contents, 1, bits.length);
    write(DerValue.tag_BitString, contents);
  }

  /**
   * Writes a time as UTCTime for the years 1950 to 2049 and as GeneralizedTime otherwise.
   */
  public void putTime(Date time)
      throws IOException
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calendar.setTime(time);
    int year = calendar.get(Calendar.YEAR);
    boolean utc = year >= 1950 && year < 2050;
    SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    write(utc ? DerValue.tag_UtcTime : DerValue.tag_GeneralizedTime,
        format.format(time).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }

  /**
   * Writes an already parsed value.
   */
  public void putDerValue(DerValue value)
      throws IOException
  {
    write(value.toByteArray());
  }
}
