/*
 * Checks that BASE64Encoder's stream form is MIME-style Base64: lines of at most 76 characters,
 * each ended by CRLF, which the JDK's MIME decoder turns back into the input bytes.
 */
package com.ibm.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class BASE64EncoderTest
{
  @Test
  void streamFormIsMimeLinesEndedByCrlf() throws Exception
  {
    byte[] data = new byte[200];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) (i * 7);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new BASE64Encoder().encode(data, out);
    String text = out.toString("US-ASCII");
    assertTrue(text.endsWith("\r\n"));
    String[] lines = text.split("\r\n");
    // 200 bytes make 67 groups of four, 268 characters, so at 76 per line that is three full lines
    // and one of 40.
    assertEquals(4, lines.length);
    for (String line : lines)
      assertTrue(line.length() <= 76 && line.indexOf('\n') < 0, line);
    assertArrayEquals(data, Base64.getMimeDecoder().decode(text));
  }
}
