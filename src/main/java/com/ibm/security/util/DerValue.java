package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;

/**
 * One parsed DER (X.690) value: an identifier octet, a length and the contents octets.
 * Indefinite-length (BER) input is accepted and re-encoded with a definite length.
 */
public class DerValue
{
  /** INTEGER tag. */
  public static final byte tag_Integer = 0x02;
  /** BIT STRING tag. */
  public static final byte tag_BitString = 0x03;
  /** OCTET STRING tag. */
  public static final byte tag_OctetString = 0x04;
  /** NULL tag. */
  public static final byte tag_Null = 0x05;
  /** OBJECT IDENTIFIER tag. */
  public static final byte tag_ObjectId = 0x06;
  /** UTF8String tag. */
  public static final byte tag_UTF8String = 0x0C;
  /** PrintableString tag. */
  public static final byte tag_PrintableString = 0x13;
  /** T61String tag. */
  public static final byte tag_T61String = 0x14;
  /** IA5String tag. */
  public static final byte tag_IA5String = 0x16;
  /** UTCTime tag. */
  public static final byte tag_UtcTime = 0x17;
  /** GeneralizedTime tag. */
  public static final byte tag_GeneralizedTime = 0x18;
  /** BMPString tag. */
  public static final byte tag_BMPString = 0x1E;
  /** SEQUENCE tag. */
  public static final byte tag_Sequence = 0x30;
  /** SET tag. */
  public static final byte tag_Set = 0x31;
  /** SET OF tag. */
  public static final byte tag_SetOf = 0x31;
  /** Context-specific class bits. */
  public static final byte TAG_CONTEXT = (byte) 0x80;

  private byte tag;
  private final byte[] value;
  private DerInputStream data;

  /**
   * Parses the first DER value of an encoding; bytes after it are ignored.
   *
   * @param encoding the encoding.
   *
   * @exception IOException if the encoding is malformed.
   */
  public DerValue(byte[] encoding)
      throws IOException
  {
    if (encoding == null)
      throw new IOException("No encoding");
    DerValue v = new DerInputStream(encoding).getDerValue();
    this.tag = v.tag;
    this.value = v.value;
  }

  /**
   * Creates a value from its tag and contents octets.
   *
   * @param tag the identifier octet.
   * @param value the contents octets.
   */
  public DerValue(byte tag, byte[] value)
  {
    this.tag = tag;
    this.value = value.clone();
  }

  /**
   * Builds an identifier octet from a class, the constructed flag and a tag number.
   *
   * @param tagClass the class bits, such as TAG_CONTEXT.
   * @param constructed whether the value is constructed.
   * @param number the tag number (below 31).
   *
   * @return the identifier octet.
   */
  public static byte createTag(byte tagClass, boolean constructed, byte number)
  {
    return (byte) (tagClass | (constructed ? 0x20 : 0) | (number & 0x1f));
  }

  /**
   * Returns the identifier octet.
   */
  public byte getTag()
  {
    return tag;
  }

  /**
   * Replaces the identifier octet, as when an IMPLICIT tag is turned back into the universal one.
   *
   * @param tag the new identifier octet.
   */
  public void resetTag(byte tag)
  {
    this.tag = tag;
  }

  /**
   * Tells whether the value is constructed.
   */
  public boolean isConstructed()
  {
    return (tag & 0x20) != 0;
  }

  /**
   * Tells whether the tag is of the context-specific class.
   */
  public boolean isContextSpecific()
  {
    return (tag & 0xc0) == 0x80;
  }

  /**
   * Tells whether the tag is the context-specific tag with this number.
   *
   * @param number the tag number.
   */
  public boolean isContextSpecific(byte number)
  {
    return isContextSpecific() && (tag & 0x1f) == number;
  }

  /**
   * Returns the stream over the contents octets. Every call returns the same stream, so a read
   * continues where the previous one stopped.
   */
  public DerInputStream getData()
      throws IOException
  {
    if (data == null)
      data = new DerInputStream(value);
    return data;
  }

  /**
   * Returns a copy of the contents octets.
   */
  public byte[] getValue()
  {
    return value.clone();
  }

  /**
   * Returns the whole encoding: identifier, definite length and contents.
   */
  public byte[] toByteArray()
      throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    out.write(tag, value);
    return out.toByteArray();
  }

  /**
   * Returns the value of a character string (PrintableString, T61String, IA5String,
   * VisibleString, UTF8String or BMPString).
   */
  public String getAsString()
      throws IOException
  {
    switch (tag)
    {
      case tag_PrintableString:
      case tag_T61String:
      case tag_IA5String:
      case 0x1A:
        return new String(value, StandardCharsets.ISO_8859_1);
      case tag_UTF8String:
        return new String(value, StandardCharsets.UTF_8);
      case tag_BMPString:
        return new String(value, StandardCharsets.UTF_16BE);
      default:
        throw new IOException("Not a character string, tag " + tag);
    }
  }

  /**
   * Returns the octets of an OCTET STRING, joining the segments of a constructed one.
   */
  public byte[] getOctetString()
      throws IOException
  {
    if (tag == tag_OctetString)
      return value.clone();
    if (tag != (tag_OctetString | 0x20))
      throw new IOException("Not an OCTET STRING, tag " + tag);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    DerInputStream in = new DerInputStream(value);
    while (in.available() > 0)
      out.write(in.getDerValue().getOctetString());
    return out.toByteArray();
  }

  /**
   * Returns the value of an OBJECT IDENTIFIER.
   */
  public ObjectIdentifier getOID()
      throws IOException
  {
    checkTag(tag_ObjectId, "OBJECT IDENTIFIER");
    return new ObjectIdentifier(value);
  }

  /**
   * Returns the value of an INTEGER.
   */
  public BigInteger getInteger()
      throws IOException
  {
    checkTag(tag_Integer, "INTEGER");
    if (value.length == 0)
      throw new IOException("Empty INTEGER");
    return new BigInteger(value);
  }

  /**
   * Returns the bits of a BIT STRING, without its unused-bits octet.
   */
  public byte[] getBitString()
      throws IOException
  {
    checkTag(tag_BitString, "BIT STRING");
    if (value.length == 0)
      throw new IOException("Empty BIT STRING");
    return Arrays.copyOfRange(value, 1, value.length);
  }

  /**
   * Returns the time of a UTCTime or GeneralizedTime.
   */
  public Date getTime()
      throws IOException
  {
    String text = new String(value, StandardCharsets.ISO_8859_1);
    String pattern;
    if (tag == tag_UtcTime)
      pattern = text.length() == 11 ? "yyMMddHHmm'Z'" : "yyMMddHHmmss'Z'";
    else if (tag == tag_GeneralizedTime)
    {
      int dot = text.indexOf('.');
      if (dot > 0)
        text = text.substring(0, dot) + "Z";
      pattern = "yyyyMMddHHmmss'Z'";
    }
    else
      throw new IOException("Not a time, tag " + tag);
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    format.setLenient(false);
    if (tag == tag_UtcTime)
    {
      // Two-digit years 50-99 are 19xx and 00-49 are 20xx (RFC 5280).
      java.util.Calendar start = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      start.clear();
      start.set(1950, 0, 1);
      format.set2DigitYearStart(start.getTime());
    }
    try
    {
      return format.parse(text);
    }
    catch (ParseException e)
    {
      throw new IOException("Invalid time: " + text);
    }
  }

  private void checkTag(byte expected, String name)
      throws IOException
  {
    if (tag != expected)
      throw new IOException("Expected " + name + ", found tag " + tag);
  }

  /**
   * Compares two values by their encodings.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof DerValue))
      return false;
    DerValue v = (DerValue) other;
    return tag == v.tag && Arrays.equals(value, v.value);
  }

  /**
   * Returns a hash code consistent with equals.
   */
  public int hashCode()
  {
    return 31 * tag + Arrays.hashCode(value);
  }

  /**
   * Returns the tag and the contents in hex.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("[tag 0x").append(Integer.toHexString(tag & 0xff))
        .append(", length ").append(value.length).append("] ");
    return sb.append(HexFormat.of().withUpperCase().formatHex(value)).toString();
  }
}
