/*
 * Maps dotted OID strings to a short name and a longer description, both taken from one fixed
 * table. The constructor copies every row of OIDS into a HashMap keyed by the dotted string, so
 * each instance has its own map but shares the row arrays. dumpASN1Atom.printOid decodes an OBJECT
 * IDENTIFIER to dotted form and creates a single dumpASN1OidList in dumpASN1.oidList the first
 * time one is needed. It then prints the name followed by the dotted form in parentheses. Under
 * extraOIDinfo it also calls getDescription, but only when getName found the OID. An OID that is
 * missing from the table is printed in dotted form only, and no error or warning is counted.
 */
package com.ibm.security.tools;

import java.util.HashMap;

/**
 * The object identifiers that dumpASN1 knows by name: PKCS #1, #5, #7, #9 and #12, X.500
 * attribute types, X.509 extensions and the common digest, signature and cipher algorithms.
 * Each has a short name and a longer description, printed under option L.
 */
public class dumpASN1OidList
{
    // dotted OID, name, description
    private static final String[][] OIDS =
    {
        { "1.2.840.113549.1.1.1", "rsaEncryption", "RSA public key (PKCS #1)" },
        { "1.2.840.113549.1.1.2", "md2WithRSAEncryption", "MD2 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA-1 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.7", "rsaesOaep", "RSAES-OAEP encryption (PKCS #1)" },
        { "1.2.840.113549.1.1.8", "mgf1", "MGF1 mask generation function (PKCS #1)" },
        { "1.2.840.113549.1.1.10", "rsassaPss", "RSASSA-PSS signature (PKCS #1)" },
        { "1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA-256 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA-384 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA-512 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA-224 with RSA signature (PKCS #1)" },
        { "1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "Password-based DES-CBC with MD5 (PKCS #5 v1.5)" },
        { "1.2.840.113549.1.5.10", "pbeWithSHA1AndDES-CBC", "Password-based DES-CBC with SHA-1 (PKCS #5 v1.5)" },
        { "1.2.840.113549.1.5.12", "pbkdf2", "PBKDF2 key derivation (PKCS #5 v2.0)" },
        { "1.2.840.113549.1.5.13", "pbes2", "PBES2 password-based encryption (PKCS #5 v2.0)" },
        { "1.2.840.113549.1.7.1", "data", "Data content type (PKCS #7)" },
        { "1.2.840.113549.1.7.2", "signedData", "SignedData content type (PKCS #7)" },
        { "1.2.840.113549.1.7.3", "envelopedData", "EnvelopedData content type (PKCS #7)" },
        { "1.2.840.113549.1.7.4", "signedAndEnvelopedData", "SignedAndEnvelopedData content type (PKCS #7)" },
        { "1.2.840.113549.1.7.5", "digestedData", "DigestedData content type (PKCS #7)" },
        { "1.2.840.113549.1.7.6", "encryptedData", "EncryptedData content type (PKCS #7)" },
        { "1.2.840.113549.1.9.1", "emailAddress", "E-mail address attribute (PKCS #9), deprecated in names" },
        { "1.2.840.113549.1.9.2", "unstructuredName", "Unstructured name attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.3", "contentType", "Content type attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.4", "messageDigest", "Message digest attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.5", "signingTime", "Signing time attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.6", "countersignature", "Countersignature attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.7", "challengePassword", "Challenge password attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.8", "unstructuredAddress", "Unstructured address attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.9", "extendedCertificateAttributes",
            "Extended certificate attributes attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.14", "extensionRequest", "Certificate extension request attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.15", "sMIMECapabilities", "S/MIME capabilities attribute (PKCS #9, RFC 8551)" },
        { "1.2.840.113549.1.9.20", "friendlyName", "Friendly name attribute (PKCS #9)" },
        { "1.2.840.113549.1.9.21", "localKeyID", "Local key identifier attribute (PKCS #9)" },
        { "1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC",
            "Password-based 3-key triple DES-CBC with SHA-1 (PKCS #12)" },
        { "1.2.840.113549.1.12.1.6", "pbtZiflQHGGmr88OvpZZ7-HXD", "Password-based 40-bit RC2-CBC with SHA-1 (PKCS #12)" },
        { "1.2.840.113549.2.2", "md2", "MD2 message digest (RFC 1319)" },
        { "1.2.840.113549.2.5", "md5", "MD5 message digest (RFC 1321)" },
        { "1.2.840.113549.2.7", "hmacWithSHA1", "HMAC with SHA-1 (PKCS #5 PRF)" },
        { "1.2.840.113549.2.9", "hmacWithSHA256", "HMAC with SHA-256 (PKCS #5 PRF)" },
        { "1.2.840.113549.3.2", "rc2CBC", "RC2 in CBC mode" },
        { "1.2.840.113549.3.7", "des-ede3-cbc", "Triple DES (DESede) in CBC mode" },
        { "1.3.14.3.2.7", "desCBC", "DES in CBC mode (OIW)" },
        { "1.3.14.3.2.26", "sha1", "SHA-1 message digest (OIW)" },
        { "2.16.840.1.101.3.4.1.2", "aes128-CBC", "AES with 128-bit key in CBC mode (NIST)" },
        { "2.16.840.1.101.3.4.1.22", "aes192-CBC", "AES with 192-bit key in CBC mode (NIST)" },
        { "2.16.840.1.101.3.4.1.42", "aes256-CBC", "AES with 256-bit key in CBC mode (NIST)" },
        { "2.16.840.1.101.3.4.2.1", "sha256", "SHA-256 message digest (NIST)" },
        { "2.16.840.1.101.3.4.2.2", "sha384", "SHA-384 message digest (NIST)" },
        { "2.16.840.1.101.3.4.2.3", "sha512", "SHA-512 message digest (NIST)" },
        { "2.16.840.1.101.3.4.2.4", "sha224", "SHA-224 message digest (NIST)" },
        { "1.2.840.10040.4.1", "dsa", "DSA public key (X9.57)" },
        { "1.2.840.10040.4.3", "dsaWithSHA1", "DSA signature with SHA-1 (X9.57)" },
        { "1.2.840.10045.2.1", "ecPublicKey", "Elliptic curve public key (X9.62)" },
        { "1.2.840.10045.3.1.7", "prime256v1", "NIST P-256 curve (X9.62)" },
        { "1.2.840.10045.4.3.2", "ecdsaWithSHA256", "ECDSA signature with SHA-256 (X9.62)" },
        { "2.5.4.3", "commonName", "Common name (X.520 attribute type)" },
        { "2.5.4.4", "surname", "Surname (X.520 attribute type)" },
        { "2.5.4.5", "serialNumber", "Serial number (X.520 attribute type)" },
        { "2.5.4.6", "countryName", "Country name (X.520 attribute type)" },
        { "2.5.4.7", "localityName", "Locality name (X.520 attribute type)" },
        { "2.5.4.8", "stateOrProvinceName", "State or province name (X.520 attribute type)" },
        { "2.5.4.9", "streetAddress", "Street address (X.520 attribute type)" },
        { "2.5.4.10", "organizationName", "Organization name (X.520 attribute type)" },
        { "2.5.4.11", "organizationalUnitName", "Organizational unit name (X.520 attribute type)" },
        { "2.5.4.12", "title", "Title (X.520 attribute type)" },
        { "2.5.4.42", "givenName", "Given name (X.520 attribute type)" },
        { "0.9.2342.19200300.100.1.25", "domainComponent", "Domain component (RFC 4519)" },
        { "2.5.29.14", "subjectKeyIdentifier", "Subject key identifier (X.509 extension)" },
        { "2.5.29.15", "keyUsage", "Key usage (X.509 extension)" },
        { "2.5.29.17", "subjectAltName", "Subject alternative name (X.509 extension)" },
        { "2.5.29.18", "issuerAltName", "Issuer alternative name (X.509 extension)" },
        { "2.5.29.19", "basicConstraints", "Basic constraints (X.509 extension)" },
        { "2.5.29.20", "cRLNumber", "CRL number (X.509 CRL extension)" },
        { "2.5.29.21", "cRLReason", "CRL reason code (X.509 CRL entry extension)" },
        { "2.5.29.31", "cRLDistributionPoints", "CRL distribution points (X.509 extension)" },
        { "2.5.29.32", "certificatePolicies", "Certificate policies (X.509 extension)" },
        { "2.5.29.35", "authorityKeyIdentifier", "Authority key identifier (X.509 extension)" },
        { "2.5.29.37", "extKeyUsage", "Extended key usage (X.509 extension)" },
        { "1.3.6.1.5.5.7.1.1", "authorityInfoAccess", "Authority information access (PKIX extension)" },
        { "1.3.6.1.5.5.7.3.1", "serverAuth", "TLS server authentication (PKIX key purpose)" },
        { "1.3.6.1.5.5.7.3.2", "clientAuth", "TLS client authentication (PKIX key purpose)" },
        { "1.3.6.1.5.5.7.3.4", "emailProtection", "E-mail protection (PKIX key purpose)" },
    };

    /**
     * Maps each dotted OID to its whole row, so one lookup gives both the name at index 1 and the
     * description at index 2. The map is filled once in the constructor and only read afterwards.
     * The same dumpASN1OidList instance is reused for every OID printed during a run.
     */
    private final HashMap<String, String[]> table = new HashMap<String, String[]>();

    /**
     * Builds the table.
     */
    public dumpASN1OidList()
    {
        // Column 0 of each row is the key. HashMap.put replaces any earlier entry with the same
        // key, so if a dotted OID appeared twice, the later row would win. A new OID needs only a
        // new row in OIDS; its dotted form must be in the canonical form that printOid builds,
        // with no leading zeros in any arc.
        for (int i = 0; i < OIDS.length; i++)
            table.put(OIDS[i][0], OIDS[i]);
    }

    /**
     * Returns the short name of a dotted OID, e.g. "rsaEncryption" for "1.2.840.113549.1.1.1",
     * or null when the OID is not in the table.
     */
    public String getName(String oid)
    {
        String[] entry = table.get(oid);
        // An absent OID yields null rather than a placeholder. printOid relies on this null to
        // print the dotted form alone and to skip the description line.
        return entry == null ? null : entry[1];
    }

    /**
     * Returns the longer description of a dotted OID, or null when the OID is not in the table.
     */
    public String getDescription(String oid)
    {
        // This uses the same map and key rules as getName, so a dotted OID that has a name also
        // has a description from the same row.
        String[] entry = table.get(oid);
        // For example, "1.3.14.3.2.26" returns "SHA-1 message digest (OIW)", which printOid wraps
        // in parentheses on a line of its own below the OID.
        return entry == null ? null : entry[2];
    }
}
