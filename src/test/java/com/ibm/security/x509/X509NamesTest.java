/*
 * Pins down the name and algorithm rules of X500Name, GeneralNames and AlgorithmId. Distinguished
 * names must survive a trip from JDK-made DER to the certificate's issuer string and back to
 * identical DER, and must compare case-insensitively but order- and value-sensitively.
 * GeneralNames is fed hand-built extension values to check lookup by tag, and AlgorithmId is
 * checked for name lookup, fixed encodings, NULL parameters and unknown OIDs. Small helpers build
 * the DER, namely der, extensionValue and tagged.
 */
package com.ibm.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * The rules of X500Name, GeneralNames and AlgorithmId that the PKCS #7 and S/MIME code rests on.
 */
class X509NamesTest
{
  private static byte[] der(X500Name name)
      throws Exception
  {
    DerOutputStream out = new DerOutputStream();
    name.encode(out);
    return out.toByteArray();
  }

  // The issuer string that this JDK's certificates give, Principal.getName(), must come back to
  // the certificate's issuer DER; the JDK's own encoder makes that DER here.
  @Test
  void nameFromCertificateStringMatchesIssuerDer()
      throws Exception
  {
    // The name mixes the hard cases on purpose: an email attribute, a non-ASCII letter, escaped
    // quotes and comma, a multi-valued RDN joined by '+', a '#' inside a value, and a DC
    // attribute.
    byte[] jdkDer = new X500Principal("EMAILADDRESS=a@b.c, CN=J\u00f6hn \\\"Q\\\" Doe\\, Jr., "
        + "OU=Dev+L=Town, O=Acme #1, C=US, DC=example").getEncoded();
    CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
    gen.generate(1024);
    // The generated certificate is used only as a carrier, so that the JDK itself produces the
    // issuer string that is parsed below.
    X509Certificate cert = gen.getSelfCertificate(new X500Name(jdkDer), 3600);
    assertArrayEquals(jdkDer, cert.getIssuerX500Principal().getEncoded());

    @SuppressWarnings("deprecation")
    String dn = cert.getIssuerDN().getName();
    X500Name fromString = new X500Name(dn);
    X500Name fromDer = new X500Name(jdkDer);
    // Getting identical bytes back from the string means every value's type and the multi-valued
    // RDN come through the string form intact.
    assertArrayEquals(jdkDer, der(fromString));
    assertEquals(fromDer, fromString);
    // Checking hashCode alongside equals keeps names built from strings and from DER usable as
    // keys of the same hash map.
    assertEquals(fromDer.hashCode(), fromString.hashCode());
    assertEquals("a@b.c", fromString.getEmail());
    assertEquals(dn, fromDer.toString());
  }

  @Test
  void equalityIgnoresCaseButNotValuesOrOrder()
      throws Exception
  {
    X500Name name = new X500Name("Java User", "JavaSec", "IBM", "US");
    // This passes although case differs and "JAVA  USER" has two spaces, so comparison both folds
    // case and collapses inner whitespace.
    assertEquals(name, new X500Name("cn=JAVA  USER, ou=javasec, o=ibm, c=us"));
    assertNotEquals(name, new X500Name("CN=Java User, OU=JavaSec, O=IBM, C=DE"));
    // The same RDNs in reverse order form a different name.
    assertNotEquals(name, new X500Name("C=US, O=IBM, OU=JavaSec, CN=Java User"));
    // A UTF8String value decoded from DER equals the PrintableString one built from text.
    DerOutputStream utf8 = new DerOutputStream();
    utf8.write(DerValue.tag_UTF8String, "IBM".getBytes(StandardCharsets.UTF_8));
    // The "#" form hands X500Principal the raw UTF8String DER, so the two sides differ in string
    // type as well as case.
    assertEquals(new X500Name("O=ibm"), new X500Name(new X500Principal("O=#" + HexFormat.of().formatHex(utf8.toByteArray())).getEncoded()));
    assertNull(name.getEmail());
    assertThrows(java.io.IOException.class, () -> new X500Name("CN=x, NOSUCHTYPE=y"));
  }

  /** The subject alternative name as X509Certificate.getExtensionValue returns it. */
  private static DerValue extensionValue(byte[]... names)
      throws Exception
  {
    // The names are concatenated into a SEQUENCE and wrapped in an OCTET STRING, which is the
    // extnValue layer that getExtensionValue leaves on.
    DerOutputStream seq = new DerOutputStream();
    for (byte[] name : names)
      seq.write(name);
    DerOutputStream generalNames = new DerOutputStream();
    generalNames.write(DerValue.tag_Sequence, seq);
    DerOutputStream octets = new DerOutputStream();
    octets.putOctetString(generalNames.toByteArray());
    return new DerValue(octets.toByteArray());
  }

  private static byte[] tagged(int number, byte[] contents)
      throws Exception
  {
    DerOutputStream out = new DerOutputStream();
    // An implicit, primitive context tag [number] around the raw text; in GeneralName, 1 is
    // rfc822Name and 2 is dNSName.
    out.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) number), contents);
    return out.toByteArray();
  }

  @Test
  void generalNamesFindsTheFirstNameOfAKind()
      throws Exception
  {
    byte[] dns = tagged(2, "mail.example".getBytes(StandardCharsets.US_ASCII));
    byte[] mail1 = tagged(1, "first@example.org".getBytes(StandardCharsets.US_ASCII));
    byte[] mail2 = tagged(1, "second@example.org".getBytes(StandardCharsets.US_ASCII));
    GeneralNames names = new GeneralNames(extensionValue(dns, mail1, mail2));

    // Lookup by tag skips the dNSName and returns the first of the two rfc822Names.
    assertEquals("first@example.org", names.getGeneralName(1).toString());
    // No name carries tag 6, so lookup throws instead of returning null.
    assertThrows(GeneralNamesException.class, () -> names.getGeneralName(6));

    DerOutputStream notASequence = new DerOutputStream();
    // The OCTET STRING wraps a NULL instead of a SEQUENCE, so construction fails.
    notASequence.putOctetString(new byte[] { DerValue.tag_Null, 0 });
    assertThrows(GeneralNamesException.class,
        () -> new GeneralNames(new DerValue(notASequence.toByteArray())));
  }

  @Test
  void algorithmIdNamesAndEncodings()
      throws Exception
  {
    assertThrows(NoSuchAlgorithmException.class, () -> AlgorithmId.get("SHA1withNothing"));

    // Lookup ignores case, while toString and getName give the canonical spelling.
    AlgorithmId rsa = AlgorithmId.get("sha256WITHrsa");
    assertEquals("SHA256withRSA", rsa.toString());
    DerOutputStream out = new DerOutputStream();
    rsa.encode(out);
    // The bytes form a SEQUENCE (30, length 0d) holding the OID (06, length 09) followed by a NULL
    // parameter (05 00).
    assertEquals("300d06092a864886f70d01010b0500", HexFormat.of().formatHex(out.toByteArray()));
    AlgorithmId back = AlgorithmId.parse(new DerValue(out.toByteArray()));
    assertEquals("SHA256withRSA", back.getName());

    // A digest without parameters reads the same as one with NULL, and is written with NULL.
    DerOutputStream bare = new DerOutputStream();
    DerOutputStream oid = new DerOutputStream();
    oid.putOID(new ObjectIdentifier("1.3.14.3.2.26"));
    bare.write(DerValue.tag_Sequence, oid);
    AlgorithmId sha1 = AlgorithmId.parse(new DerValue(bare.toByteArray()));
    // The parsed SEQUENCE holds only the OID, yet getParameters still returns an encoded NULL.
    assertArrayEquals(new byte[] { DerValue.tag_Null, 0 }, sha1.getParameters());

    // An unknown algorithm keeps its parameters and is named by its OID.
    byte[] iv = { 4, 2, 1, 2 };
    // The parameter bytes are themselves a complete DER value (tag 4, length 2) and must come back
    // from parse unchanged.
    AlgorithmId unknown = new AlgorithmId(new ObjectIdentifier("1.2.3.4"), iv, null);
    DerOutputStream unknownOut = new DerOutputStream();
    unknown.encode(unknownOut);
    AlgorithmId parsed = AlgorithmId.parse(new DerValue(unknownOut.toByteArray()));
    assertEquals("1.2.3.4", parsed.getName());
    assertArrayEquals(iv, parsed.getParameters());
  }
}
