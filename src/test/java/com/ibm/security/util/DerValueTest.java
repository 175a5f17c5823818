/*
 * Exercises the DER reader and writer: reading indefinite-length and segmented values, long-form
 * lengths and base-128 OID arcs, the choice between UTCTime and GeneralizedTime, and refusal of
 * bad input. Each test builds its bytes by hand or with DerOutputStream, reads them back through
 * DerInputStream or DerValue, and checks both the raw bytes and the decoded values.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class DerValueTest
{
  private static byte[] hex(String s)
  {
    return HexFormat.of().parseHex(s);
  }

  @Test
  void indefiniteLengthAndSegmentedOctetStringAreRead() throws Exception
  {
    // SEQUENCE (indefinite) { INTEGER 5, OCTET STRING constructed (indefinite) { AABB, CC } }, then
    // a trailing INTEGER that the SEQUENCE must not swallow.
    DerInputStream in = new DerInputStream(hex("308002010524800402aabb0401cc00000000020107"));
    // getData covers only the SEQUENCE's contents, so available() being zero shows that both
    // end-of-contents markers were consumed there, which leaves 020107 for the outer stream.
    DerInputStream seq = in.getDerValue().getData();
    assertEquals(BigInteger.valueOf(5), seq.getInteger());
    assertArrayEquals(hex("aabbcc"), seq.getOctetString());
    assertEquals(0, seq.available());
    assertEquals(BigInteger.valueOf(7), in.getInteger());
  }

  @Test
  void lengthsAndObjectIdentifiersRoundTrip() throws Exception
  {
    DerOutputStream out = new DerOutputStream();
    out.putOctetString(new byte[300]);
    out.putOID(new ObjectIdentifier("2.999.1.16384"));
    byte[] bytes = out.toByteArray();
    // A length of 300 needs the long form: 82 announces two length octets, then 012c is 300, so
    // the contents start at offset 4 and the OID starts at offset 304.
    assertEquals("0482012c", HexFormat.of().formatHex(bytes, 0, 4));
    // The first two arcs merge as 2*40+999 = 1079, which is 88 37 in base 128, and 16384 takes
    // three groups, 81 80 00, for six content bytes in all.
    assertEquals("0606883701818000", HexFormat.of().formatHex(bytes, 304, bytes.length));
    DerInputStream in = new DerInputStream(bytes);
    assertEquals(300, in.getOctetString().length);
    assertEquals(new ObjectIdentifier("2.999.1.16384"), in.getOID());
    assertThrows(IOException.class, () -> new ObjectIdentifier("1.40.1"));
  }

  @Test
  void timesBefore2050AreUtcAndLaterAreGeneralized() throws Exception
  {
    Date late2049 = new Date(2524607999000L);
    Date early2050 = new Date(2524608000000L);
    DerOutputStream out = new DerOutputStream();
    out.putTime(late2049);
    out.putTime(early2050);
    DerInputStream in = new DerInputStream(out.toByteArray());
    DerValue utc = in.getDerValue();
    DerValue generalized = in.getDerValue();
    assertEquals(DerValue.tag_UtcTime, utc.getTag());
    assertEquals(DerValue.tag_GeneralizedTime, generalized.getTag());
    assertEquals(late2049, utc.getTime());
    assertEquals(early2050, generalized.getTime());
  }

  @Test
  void malformedInputIsRefused()
  {
    // The four inputs are a declared length of 5 with only 3 bytes present, an indefinite SEQUENCE
    // with no end-of-contents, an OCTET STRING read as an INTEGER, and a peek into no bytes.
    assertThrows(IOException.class, () -> new DerValue(hex("3005020101")));
    assertThrows(IOException.class, () -> new DerValue(hex("3080020105")));
    assertThrows(IOException.class, () -> new DerInputStream(hex("0401aa")).getInteger());
    assertThrows(IOException.class, () -> new DerInputStream(new byte[0]).peekByte());
  }
}
