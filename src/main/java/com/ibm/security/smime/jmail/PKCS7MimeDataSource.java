package com.ibm.security.smime.jmail;

import javax.mail.MessagingException;

/**
 * A read-only DataSource over the body of a multipart/signed message whose protocol is
 * application/x-pkcs7-signature (the old S/MIME names), for SMIMEMimeMultipart(DataSource).
 * PKCS7NewMimeDataSource is the same for application/pkcs7-signature.
 */
public class PKCS7MimeDataSource extends PKCS7NewMimeDataSource
{
    /**
     * Wraps a multipart/signed body and reads the ContentInfo of its signature part.
     *
     * @param body the body bytes: the parts between and including the boundary delimiters, as
     *        MimeMultipart.writeTo writes them or a received message's raw content holds them.
     * @param contentType the Content-Type of that body, with its boundary parameter and
     *        protocol="application/x-pkcs7-signature".
     * @exception MessagingException if the content type is not that, if the body is not two parts
     *            with an application/x-pkcs7-signature second one, or if that part is not a DER
     *            ContentInfo.
     */
    public PKCS7MimeDataSource(byte[] body, String contentType) throws MessagingException
    {
        super(body, contentType, "application/x-pkcs7-signature");
    }
}
