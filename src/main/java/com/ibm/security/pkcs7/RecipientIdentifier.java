package com.ibm.security.pkcs7;

/**
 * The recipient identifier CHOICE of a RecipientInfo: an IssuerAndSerialNumber, a
 * RecipientKeyIdentifier (tagged [0]) or a MailListKeyIdentifier (tagged [1]).
 *
 * @see RecipientInfo
 */
public interface RecipientIdentifier
{
}
