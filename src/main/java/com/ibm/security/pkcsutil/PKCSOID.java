/*
 * Builds each PKCS object identifier constant once, when the class is initialized, by passing its
 * dotted string through make. Callers share these static final instances. A string that
 * ObjectIdentifier rejects stops initialization rather than leaving a field null.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * Object identifiers of the PKCS #7 content types and PKCS #9 attribute types.
 */
public final class PKCSOID
{
    /** PKCS #7 data, 1.2.840.113549.1.7.1. */
    public static final ObjectIdentifier DATA_OID = make("1.2.840.113549.1.7.1");

    /** PKCS #7 signedData, 1.2.840.113549.1.7.2. */
    public static final ObjectIdentifier SIGNED_DATA_OID = make("1.2.840.113549.1.7.2");

    /** PKCS #7 envelopedData, 1.2.840.113549.1.7.3. */
    public static final ObjectIdentifier ENVELOPED_DATA_OID = make("1.2.840.113549.1.7.3");

    /** PKCS #9 contentType, 1.2.840.113549.1.9.3. */
    public static final ObjectIdentifier CONTENT_TYPE_OID = make("1.2.840.113549.1.9.3");

    /** PKCS #9 messageDigest, 1.2.840.113549.1.9.4. */
    public static final ObjectIdentifier MESSAGE_DIGEST_OID = make("1.2.840.113549.1.9.4");

    /** PKCS #9 signingTime, 1.2.840.113549.1.9.5. */
    public static final ObjectIdentifier SIGNING_TIME_OID = make("1.2.840.113549.1.9.5");

    /** PKCS #9 challengePassword, 1.2.840.113549.1.9.7. */
    public static final ObjectIdentifier CHALLENGE_PASSWORD_OID = make("1.2.840.113549.1.9.7");

    /** PKCS #9 extendedCertificateAttributes, 1.2.840.113549.1.9.9. */
    public static final ObjectIdentifier EXTENDED_CERTIFICATE_ATTRIBUTES_OID = make("1.2.840.113549.1.9.9");

    /** PKCS #9 friendlyName, 1.2.840.113549.1.9.20. */
    public static final ObjectIdentifier FRIENDLY_NAME_OID = make("1.2.840.113549.1.9.20");

    /** PKCS #9 localKeyId, 1.2.840.113549.1.9.21. */
    public static final ObjectIdentifier LOCAL_KEY_ID_OID = make("1.2.840.113549.1.9.21");

    /**
     * The private constructor leaves the class usable only through its static fields.
     */
    private PKCSOID()
    {
    }

    /**
     * Static field initializers cannot throw checked exceptions, so this helper turns the
     * IOException of the ObjectIdentifier constructor into an unchecked error.
     */
    private static ObjectIdentifier make(String dotted)
    {
        try
        {
            return new ObjectIdentifier(dotted);
        }
        catch (IOException e)
        {
            // Once class initialization fails this way, the JVM throws NoClassDefFoundError on any
            // later use of PKCSOID, so no half-built constant is ever seen.
            throw new ExceptionInInitializerError(e);
        }
    }
}
