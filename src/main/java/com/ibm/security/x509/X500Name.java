package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/**
 * An X.500 distinguished name (the Name of RFC 5280): a sequence of relative distinguished names,
 * each a set of attribute type and value pairs. Its string form is the one Principal.getName()
 * gives for a certificate's name on this JDK, "EMAILADDRESS=a@b.c, CN=x, O=y, C=US": the most
 * significant name last, so the DER holds the names in the opposite order. Two names are equal
 * when their attribute values match without regard to case or repeated white space.
 */
public class X500Name
{
  // Keywords of the string form, each with its object identifier; the first of an OID is written.
  private static final String[][] KEYWORDS =
  {
    { "CN", "2.5.4.3" },
    { "C", "2.5.4.6" },
    { "L", "2.5.4.7" },
    { "ST", "2.5.4.8" },
    { "S", "2.5.4.8" },
    { "O", "2.5.4.10" },
    { "OU", "2.5.4.11" },
    { "T", "2.5.4.12" },
    { "STREET", "2.5.4.9" },
    { "DC", "0.9.2342.19200300.100.1.25" },
    { "DNQ", "2.5.4.46" },
    { "DNQUALIFIER", "2.5.4.46" },
    { "SURNAME", "2.5.4.4" },
    { "GIVENNAME", "2.5.4.42" },
    { "INITIALS", "2.5.4.43" },
    { "GENERATION", "2.5.4.44" },
    { "EMAILADDRESS", "1.2.840.113549.1.9.1" },
    { "EMAIL", "1.2.840.113549.1.9.1" },
    { "UID", "0.9.2342.19200300.100.1.1" },
    { "SERIALNUMBER", "2.5.4.5" },
  };

  private static final String EMAIL_OID = "1.2.840.113549.1.9.1";
  private static final String DC_OID = "0.9.2342.19200300.100.1.25";
  private static final String C_OID = "2.5.4.6";

  /** One attribute type and value. */
  private static final class Ava
  {
    final ObjectIdentifier oid;
    final DerValue value;

    Ava(ObjectIdentifier oid, DerValue value)
    {
      this.oid = oid;
      this.value = value;
    }

    byte[] encoding()
        throws IOException
    {
      DerOutputStream seq = new DerOutputStream();
      seq.putOID(oid);
      seq.putDerValue(value);
      DerOutputStream out = new DerOutputStream();
      out.write(DerValue.tag_Sequence, seq);
      return out.toByteArray();
    }

    // The value compared by equals: a string folded to lower case with white space collapsed,
    // any other value as its encoding in hex.
    String canonical()
        throws IOException
    {
      String text = stringValue(value);
      if (text != null)
        return oid + "=" + text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
      return oid + "=#" + HexFormat.of().formatHex(value.toByteArray());
    }
  }

  // RDNs in DER order.
  private final List<List<Ava>> rdns = new ArrayList<>();
  private final List<List<String>> canonical = new ArrayList<>();

  /**
   * Parses a distinguished name in the form Principal.getName() gives, such as
   * "EMAILADDRESS=a@b.c, CN=x, O=y, C=US". Values may be quoted ("a, b") or escaped with a
   * backslash; a value "#hex" is the DER encoding of the value; a type is a keyword or a dotted
   * object identifier, with or without "OID.".
   *
   * @param dn the distinguished name.
   *
   * @exception IOException if dn is no distinguished name.
   */
  public X500Name(String dn)
      throws IOException
  {
    if (dn == null)
      throw new IOException("Name is null");
    List<List<Ava>> parsed = new ArrayList<>();
    if (dn.trim().length() > 0)
    {
      List<Ava> rdn = new ArrayList<>();
      int pos = 0;
      while (true)
      {
        int eq = dn.indexOf('=', pos);
        if (eq < 0)
          throw new IOException("Missing '=' in name: " + dn);
        ObjectIdentifier oid = keywordOid(dn.substring(pos, eq).trim());
        boolean hexValue = dn.substring(eq + 1).trim().startsWith("#");
        StringBuilder value = new StringBuilder();
        pos = readValue(dn, eq + 1, value);
        rdn.add(new Ava(oid, hexValue ? new DerValue(unhex(value.substring(1)))
                                      : stringDer(oid.toString(), value.toString())));
        if (pos >= dn.length() || dn.charAt(pos) != '+')
        {
          parsed.add(rdn);
          rdn = new ArrayList<>();
        }
        if (pos >= dn.length())
          break;
        pos++;
      }
    }
    Collections.reverse(parsed);
    for (List<Ava> rdn : parsed)
      addRdn(sortByEncoding(rdn));
  }

  /**
   * Builds the name "CN=cn, OU=ou, O=o, C=c".
   *
   * @param cn the common name.
   * @param ou the organizational unit.
   * @param o the organization.
   * @param c the two-letter country code.
   */
  public X500Name(String cn, String ou, String o, String c)
  {
    String[][] parts = { { C_OID, c }, { "2.5.4.10", o }, { "2.5.4.11", ou }, { "2.5.4.3", cn } };
    try
    {
      for (String[] part : parts)
        addRdn(Collections.singletonList(new Ava(new ObjectIdentifier(part[0]), stringDer(part[0], part[1]))));
    }
    catch (IOException e)
    {
      // The identifiers are fixed and valid, and string values always encode.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Decodes the DER encoding of a Name.
   *
   * @param derName the encoding, a SEQUENCE of SETs of attribute type and value.
   *
   * @exception IOException if derName is no Name.
   */
  public X500Name(byte[] derName)
      throws IOException
  {
    DerInputStream in = new DerInputStream(derName);
    for (DerValue set : in.getSequence(4))
    {
      if (set.getTag() != DerValue.tag_Set)
        throw new IOException("RelativeDistinguishedName is not a SET, tag " + set.getTag());
      List<Ava> rdn = new ArrayList<>();
      DerInputStream avas = new DerInputStream(set.getValue());
      while (avas.available() > 0)
      {
        DerValue[] pair = avas.getSequence(2);
        if (pair.length != 2)
          throw new IOException("AttributeTypeAndValue needs a type and a value");
        rdn.add(new Ava(pair[0].getOID(), pair[1]));
      }
      if (rdn.isEmpty())
        throw new IOException("Empty RelativeDistinguishedName");
      addRdn(rdn);
    }
  }

  private void addRdn(List<Ava> rdn)
      throws IOException
  {
    rdns.add(rdn);
    List<String> values = new ArrayList<>();
    for (Ava ava : rdn)
      values.add(ava.canonical());
    Collections.sort(values);
    canonical.add(values);
  }

  // A DER SET OF is written in the order of its elements' encodings.
  private static List<Ava> sortByEncoding(List<Ava> rdn)
      throws IOException
  {
    List<byte[]> keys = new ArrayList<>();
    for (Ava ava : rdn)
      keys.add(ava.encoding());
    List<Ava> sorted = new ArrayList<>(rdn);
    sorted.sort((a, b) -> Arrays.compareUnsigned(keys.get(rdn.indexOf(a)), keys.get(rdn.indexOf(b))));
    return sorted;
  }

  private static ObjectIdentifier keywordOid(String keyword)
      throws IOException
  {
    for (String[] entry : KEYWORDS)
    {
      if (entry[0].equalsIgnoreCase(keyword))
        return new ObjectIdentifier(entry[1]);
    }
    String dotted = keyword.toUpperCase(Locale.ROOT).startsWith("OID.") ? keyword.substring(4) : keyword;
    if (dotted.isEmpty() || !Character.isDigit(dotted.charAt(0)))
      throw new IOException("Unknown attribute keyword: " + keyword);
    return new ObjectIdentifier(dotted);
  }

  private static String keyword(ObjectIdentifier oid)
  {
    String dotted = oid.toString();
    for (String[] entry : KEYWORDS)
    {
      if (entry[1].equals(dotted))
        return entry[0];
    }
    return "OID." + dotted;
  }

  /*
   * Reads one value starting at pos into value and returns the index of the ',', ';' or '+'
   * that ends it, or the length of dn.
   */
  private static int readValue(String dn, int pos, StringBuilder value)
      throws IOException
  {
    int n = dn.length();
    while (pos < n && dn.charAt(pos) == ' ')
      pos++;
    if (pos < n && dn.charAt(pos) == '"')
    {
      pos++;
      while (true)
      {
        if (pos >= n)
          throw new IOException("Unterminated quoted value in name: " + dn);
        char ch = dn.charAt(pos++);
        if (ch == '"')
          break;
        if (ch == '\\')
        {
          if (pos >= n)
            throw new IOException("Escape at end of name: " + dn);
          ch = dn.charAt(pos++);
        }
        value.append(ch);
      }
      while (pos < n && dn.charAt(pos) == ' ')
        pos++;
      if (pos < n && ",;+".indexOf(dn.charAt(pos)) < 0)
        throw new IOException("Text after quoted value in name: " + dn);
      return pos;
    }
    int keep = 0; // length of value up to its last escaped character, which trimming keeps
    while (pos < n && ",;+".indexOf(dn.charAt(pos)) < 0)
    {
      char ch = dn.charAt(pos++);
      if (ch == '\\')
      {
        if (pos >= n)
          throw new IOException("Escape at end of name: " + dn);
        value.append(dn.charAt(pos++));
        keep = value.length();
        continue;
      }
      value.append(ch);
    }
    int end = value.length();
    while (end > keep && value.charAt(end - 1) == ' ')
      end--;
    value.setLength(end);
    return pos;
  }

  // The value for a string: IA5String for e-mail and domain components, PrintableString where
  // the characters allow it, otherwise UTF8String.
  private static DerValue stringDer(String oid, String text)
  {
    boolean ascii = text.chars().allMatch(ch -> ch < 0x80);
    if ((oid.equals(EMAIL_OID) || oid.equals(DC_OID)) && ascii)
      return new DerValue(DerValue.tag_IA5String, text.getBytes(StandardCharsets.US_ASCII));
    if (text.chars().allMatch(X500Name::isPrintable))
      return new DerValue(DerValue.tag_PrintableString, text.getBytes(StandardCharsets.US_ASCII));
    return new DerValue(DerValue.tag_UTF8String, text.getBytes(StandardCharsets.UTF_8));
  }

  private static boolean isPrintable(int ch)
  {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
        || " '()+,-./:=?".indexOf(ch) >= 0;
  }

  // The text of a character string value, or null for any other value.
  private static String stringValue(DerValue value)
  {
    try
    {
      return value.getAsString();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static byte[] unhex(String text)
      throws IOException
  {
    try
    {
      return HexFormat.of().parseHex(text);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("Invalid hex digits in name value #" + text);
    }
  }

  /**
   * Writes the DER encoding of the Name.
   *
   * @param out the stream written to.
   */
  public void encode(DerOutputStream out)
      throws IOException
  {
    DerOutputStream seq = new DerOutputStream();
    for (List<Ava> rdn : rdns)
    {
      DerOutputStream set = new DerOutputStream();
      for (Ava ava : rdn)
        set.write(ava.encoding());
      seq.write(DerValue.tag_Set, set);
    }
    out.write(DerValue.tag_Sequence, seq);
  }

  /**
   * Returns the value of the first EMAILADDRESS attribute, or null when there is none.
   */
  public String getEmail()
  {
    for (List<Ava> rdn : rdns)
    {
      for (Ava ava : rdn)
      {
        if (ava.oid.toString().equals(EMAIL_OID))
          return stringValue(ava.value);
      }
    }
    return null;
  }

  /**
   * Compares two names attribute by attribute, ignoring case and repeated white space in values.
   */
  public boolean equals(Object other)
  {
    return (other instanceof X500Name) && canonical.equals(((X500Name) other).canonical);
  }

  /**
   * Returns a hash code consistent with equals.
   */
  public int hashCode()
  {
    return canonical.hashCode();
  }

  /**
   * Returns the name in the form Principal.getName() gives, most significant name last.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = rdns.size() - 1; i >= 0; i--)
    {
      List<Ava> rdn = rdns.get(i);
      for (int j = 0; j < rdn.size(); j++)
      {
        Ava ava = rdn.get(j);
        sb.append(keyword(ava.oid)).append('=');
        String text = stringValue(ava.value);
        if (text == null)
        {
          try
          {
            sb.append('#').append(HexFormat.of().formatHex(ava.value.toByteArray()));
          }
          catch (IOException e)
          {
            sb.append('#');
          }
        }
        else
          sb.append(quote(text));
        if (j < rdn.size() - 1)
          sb.append(" + ");
      }
      if (i > 0)
        sb.append(", ");
    }
    return sb.toString();
  }

  // Quotes a value holding a special character, leading or trailing space or a double space.
  private static String quote(String text)
  {
    boolean special = text.startsWith(" ") || text.endsWith(" ") || text.contains("  ")
        || text.chars().anyMatch(ch -> ",+=\"\\<>#;\n\r".indexOf(ch) >= 0);
    if (!special)
      return text;
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
