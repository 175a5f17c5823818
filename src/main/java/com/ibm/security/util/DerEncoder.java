package com.ibm.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object that can write its own DER encoding.
 */
public interface DerEncoder
{
  /**
   * Writes the DER encoding of this object.
   *
   * @param out the stream the encoding is written to.
   *
   * @exception IOException if the object cannot be encoded.
   */
  void derEncode(OutputStream out) throws IOException;
}
