package com.ibm.security.smime.jmail;

import com.ibm.security.pkcs7.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;

/**
 * A read-only DataSource over the body of a multipart/signed message whose protocol is
 * application/pkcs7-signature (the new S/MIME names), for SMIMEMimeMultipart(DataSource).
 * PKCS7MimeDataSource is the same for application/x-pkcs7-signature.
 */
public class PKCS7NewMimeDataSource implements DataSource
{
    private final byte[] body;
    private final String contentType;
    private final ContentInfo contentInfo;

    /**
     * Wraps a multipart/signed body and reads the ContentInfo of its signature part.
     *
     * @param body the body bytes: the parts between and including the boundary delimiters, as
     *        MimeMultipart.writeTo writes them or a received message's raw content holds them.
     * @param contentType the Content-Type of that body, with its boundary parameter and
     *        protocol="application/pkcs7-signature".
     * @exception MessagingException if the content type is not that, if the body is not two parts
     *            with an application/pkcs7-signature second one, or if that part is not a DER
     *            ContentInfo.
     */
    public PKCS7NewMimeDataSource(byte[] body, String contentType) throws MessagingException
    {
        this(body, contentType, "application/pkcs7-signature");
    }

    /**
     * Wraps a multipart/signed body whose signature part has the given MIME type.
     */
    PKCS7NewMimeDataSource(byte[] body, String contentType, String protocol)
        throws MessagingException
    {
        ContentType type = new ContentType(contentType);
        if (!type.match("multipart/signed")
            || !protocol.equalsIgnoreCase(type.getParameter("protocol")))
        {
            throw new MessagingException("Content type must be multipart/signed with protocol "
                + protocol + ", not " + contentType);
        }
        this.body = body.clone();
        this.contentType = contentType;
        MimeMultipart parts = new MimeMultipart(this);
        if (parts.getCount() != 2 || !parts.getBodyPart(1).isMimeType(protocol))
        {
            throw new MessagingException("The body must hold two parts, the second of type "
                + protocol);
        }
        try (InputStream in = parts.getBodyPart(1).getInputStream())
        {
            contentInfo = new ContentInfo(in.readAllBytes(), null);
        }
        catch (IOException e)
        {
            throw new MessagingException("The signature part is not a ContentInfo: " + e, e);
        }
    }

    /**
     * Returns the ContentInfo (SignedData) of the signature part.
     *
     * @return the ContentInfo.
     */
    public ContentInfo getContentInfo()
    {
        return contentInfo;
    }

    /**
     * Returns a new stream over the body bytes.
     *
     * @return the stream.
     */
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(body);
    }

    /**
     * Always throws: this source is read-only.
     *
     * @exception IOException always.
     */
    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException(getName() + " is read-only.");
    }

    /**
     * Returns the content type given to the constructor.
     *
     * @return the content type.
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * Returns the name of this source, its class's simple name.
     *
     * @return the name.
     */
    public String getName()
    {
        return getClass().getSimpleName();
    }
}
