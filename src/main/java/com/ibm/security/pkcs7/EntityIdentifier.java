package com.ibm.security.pkcs7;

/**
 * The originator identifier CHOICE of a RecipientInfo: an IssuerAndSerialNumber or a
 * SubjectKeyIdentifier.
 *
 * @see RecipientInfo
 */
public interface EntityIdentifier
{
}
