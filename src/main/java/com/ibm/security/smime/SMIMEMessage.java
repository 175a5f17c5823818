package com.ibm.security.smime;

import com.ibm.security.pkcs7.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

/**
 * An S/MIME message held as its bytes: MIME headers (mail headers may come first), a blank line,
 * then the body, as SMIMESender's sign, encrypt, signSignatureOnly and writeMailToFile produce it.
 * The PKCS #7 ContentInfo inside is the body of an application/(x-)pkcs7-mime or
 * application/(x-)pkcs7-signature message, or the signature part of a multipart/signed one, decoded
 * as its Content-Transfer-Encoding says.
 */
public final class SMIMEMessage
{
    private final byte[] message;
    private final byte[] contentInfoBytes;
    private final String provider;

    /**
     * Parses the MIME headers and body of a message and extracts the DER of its ContentInfo, if
     * any.
     *
     * @param message the whole message bytes.
     * @param provider the JCE provider for the ContentInfo, or null for the default.
     * @exception IOException if the message is null or its MIME structure cannot be read.
     */
    public SMIMEMessage(byte[] message, String provider) throws IOException
    {
        if (message == null)
        {
            throw new IOException("message must be specified.");
        }
        this.message = message.clone();
        this.provider = provider;
        try
        {
            MimeMessage mime = new MimeMessage((Session) null,
                new ByteArrayInputStream(this.message));
            Part part = mime;
            if (mime.isMimeType("multipart/signed"))
            {
                // RFC 1847: the signature is the second of exactly two parts.
                MimeMultipart parts = new MimeMultipart(new MimePartDataSource(mime));
                part = parts.getCount() == 2 ? parts.getBodyPart(1) : null;
            }
            if (part != null
                && (part.isMimeType("application/pkcs7-mime")
                    || part.isMimeType("application/x-pkcs7-mime")
                    || part.isMimeType("application/pkcs7-signature")
                    || part.isMimeType("application/x-pkcs7-signature")))
            {
                try (InputStream in = part.getInputStream())
                {
                    contentInfoBytes = in.readAllBytes();
                }
            }
            else
            {
                contentInfoBytes = null;
            }
        }
        catch (MessagingException e)
        {
            throw new IOException("Cannot parse the S/MIME message: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a copy of the whole message bytes, headers included.
     *
     * @return the message bytes.
     */
    public byte[] getBytes()
    {
        return message.clone();
    }

    /**
     * Returns a copy of the DER encoding of the ContentInfo in this message.
     *
     * @return the DER bytes, or null if the message holds no PKCS #7 part.
     */
    public byte[] getContentInfoBytes()
    {
        return contentInfoBytes == null ? null : contentInfoBytes.clone();
    }

    /**
     * Parses the ContentInfo in this message.
     *
     * @return the ContentInfo, or null if the message holds no PKCS #7 part.
     * @exception IOException if the bytes are not a DER ContentInfo.
     */
    public ContentInfo getContentInfo() throws IOException
    {
        return contentInfoBytes == null ? null : new ContentInfo(contentInfoBytes, provider);
    }
}
