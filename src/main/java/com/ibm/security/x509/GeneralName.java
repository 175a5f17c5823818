package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * One GeneralName of RFC 5280, a CHOICE told apart by its context tag number: 0 otherName,
 * 1 rfc822Name, 2 dNSName, 3 x400Address, 4 directoryName, 5 ediPartyName,
 * 6 uniformResourceIdentifier, 7 iPAddress, 8 registeredID.
 */
public class GeneralName
{
  private final int tagNumber;
  private final DerValue value;

  // Takes one element of a GeneralNames SEQUENCE.
  GeneralName(DerValue value)
      throws GeneralNamesException
  {
    if (!value.isContextSpecific())
      throw new GeneralNamesException("GeneralName has no context tag, tag " + value.getTag());
    this.tagNumber = value.getTag() & 0x1f;
    this.value = value;
  }

  // The CHOICE tag number.
  int getTagNumber()
  {
    return tagNumber;
  }

  /**
   * Returns the name as text: the bare address for rfc822Name, the tag and hex contents otherwise.
   */
  public String toString()
  {
    byte[] contents = value.getValue();
    if (tagNumber == 1)
      return new String(contents, StandardCharsets.US_ASCII);
    return "[" + tagNumber + "] " + HexFormat.of().withUpperCase().formatHex(contents);
  }
}
