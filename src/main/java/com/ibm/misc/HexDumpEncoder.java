package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes bytes as a hex dump: per line an offset, 16 bytes in hex and the same bytes as
 * printable characters.
 */
public class HexDumpEncoder extends CharacterEncoder
{
  /**
   * Writes the hex dump of buf, one line per 16 bytes, each ended by a newline.
   */
  public void encode(byte[] buf, OutputStream out)
      throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (int line = 0; line < buf.length; line += 16)
    {
      sb.append(String.format("%04X: ", line));
      StringBuilder text = new StringBuilder();
      for (int i = line; i < line + 16; i++)
      {
        if (i == line + 8)
          sb.append(' ');
        if (i < buf.length)
        {
          int b = buf[i] & 0xff;
          sb.append(String.format("%02X ", b));
          text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        else
          sb.append("   ");
      }
      sb.append(' ').append(text).append('\n');
    }
    out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
  }
}
