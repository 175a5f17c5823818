package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * GeneralNames of RFC 5280, a SEQUENCE OF GeneralName, as in the subject alternative name
 * extension.
 */
public class GeneralNames
{
  private final List<GeneralName> names = new ArrayList<>();

  /**
   * Parses the names from an extension value as X509Certificate.getExtensionValue returns it:
   * an OCTET STRING whose contents are the GeneralNames SEQUENCE.
   *
   * @param v the OCTET STRING (or the SEQUENCE itself).
   *
   * @exception IOException if the DER is malformed.
   * @exception GeneralNamesException if the value holds no SEQUENCE of general names.
   */
  public GeneralNames(DerValue v)
      throws IOException, GeneralNamesException
  {
    DerValue seq = v.getTag() == DerValue.tag_OctetString ? new DerValue(v.getOctetString()) : v;
    if (seq.getTag() != DerValue.tag_Sequence)
      throw new GeneralNamesException("GeneralNames is not a SEQUENCE, tag " + seq.getTag());
    DerInputStream in = new DerInputStream(seq.getValue());
    while (in.available() > 0)
      names.add(new GeneralName(in.getDerValue()));
    if (names.isEmpty())
      throw new GeneralNamesException("GeneralNames holds no name");
  }

  /**
   * Returns the first name of a kind.
   *
   * @param tagNumber the CHOICE tag number of the kind, such as 1 for rfc822Name.
   *
   * @return the first name whose tag number is tagNumber.
   *
   * @exception GeneralNamesException if there is no name of that kind.
   */
  public GeneralName getGeneralName(int tagNumber)
      throws GeneralNamesException
  {
    for (GeneralName name : names)
    {
      if (name.getTagNumber() == tagNumber)
        return name;
    }
    throw new GeneralNamesException("No general name with tag [" + tagNumber + "]");
  }
}
