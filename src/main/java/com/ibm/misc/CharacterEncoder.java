package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns bytes into lines of text. The stream form ends every line with the encoder's line
 * separator.
 */
public abstract class CharacterEncoder
{
  /**
   * Writes the text form of buf to out, every line ended by the line separator.
   *
   * @param buf the bytes to encode.
   * @param out the stream the text is written to.
   *
   * @exception IOException if out cannot be written.
   */
  public abstract void encode(byte[] buf, OutputStream out) throws IOException;

  /**
   * Returns the text form of buf, every line ended by the line separator.
   *
   * @param buf the bytes to encode.
   */
  public String encodeBuffer(byte[] buf)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      encode(buf, out);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  /**
   * Returns the text form of buf, without a line separator after the last line.
   *
   * @param buf the bytes to encode.
   */
  public String encode(byte[] buf)
  {
    String text = encodeBuffer(buf);
    int end = text.length();
    while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'))
      end--;
    return text.substring(0, end);
  }
}
