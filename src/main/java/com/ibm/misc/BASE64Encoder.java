package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes bytes as Base64 (RFC 2045) in lines of at most 76 characters, each ended by CRLF,
 * as a MIME body needs.
 */
public class BASE64Encoder extends CharacterEncoder
{
  /**
   * Writes the Base64 form of buf in lines of at most 76 characters ended by CRLF.
   */
  public void encode(byte[] buf, OutputStream out)
      throws IOException
  {
    String text = Base64.getEncoder().encodeToString(buf);
    for (int i = 0; i < text.length(); i += 76)
    {
      out.write(text.substring(i, Math.min(text.length(), i + 76)).getBytes(StandardCharsets.US_ASCII));
      out.write('\r');
      out.write('\n');
    }
  }
}
