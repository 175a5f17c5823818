package com.ibm.security.smime.jmail;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.util.DerOutputStream;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * The JavaMail content handler for application/pkcs7-mime, application/pkcs7-signature and
 * application/pkcs10 and their x- forms, registered in META-INF/mailcap. A part of such a type
 * carries the DER encoding of a ContentInfo (pkcs7 types) or a CertificationRequest (pkcs10 types):
 * writeTo writes that DER, getContent parses it back.
 */
public class SMIMEContentHandler implements DataContentHandler
{
    private static final DataFlavor[] FLAVORS = {
        new ActivationDataFlavor(ContentInfo.class, "application/pkcs7-mime", "PKCS #7 ContentInfo"),
        new ActivationDataFlavor(CertificationRequest.class, "application/pkcs10",
            "PKCS #10 CertificationRequest") };

    /**
     * Returns the flavors of the two objects this handler gives: ContentInfo and
     * CertificationRequest.
     *
     * @return the flavors.
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        return FLAVORS.clone();
    }

    /**
     * Returns the parsed content of the source if it is of the flavor's class, else null.
     *
     * @param flavor the flavor asked for.
     * @param ds the source.
     * @return the ContentInfo or CertificationRequest, or null.
     * @exception IOException if the source does not hold a DER object of its type.
     */
    public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException
    {
        Object content = getContent(ds);
        return flavor.getRepresentationClass().isInstance(content) ? content : null;
    }

    /**
     * Parses the source's bytes as a CertificationRequest for a pkcs10 content type, as a
     * ContentInfo otherwise.
     *
     * @param ds the source, with the transfer encoding already removed.
     * @return the ContentInfo or CertificationRequest.
     * @exception IOException if the bytes are not a DER object of that type.
     */
    public Object getContent(DataSource ds) throws IOException
    {
        byte[] der;
        try (InputStream in = ds.getInputStream())
        {
            der = in.readAllBytes();
        }
        if (isRequest(ds.getContentType()))
        {
            return new CertificationRequest(der, null);
        }
        return new ContentInfo(der, null);
    }

    /**
     * Writes the DER encoding of a ContentInfo (pkcs7 types) or a CertificationRequest (pkcs10
     * types).
     *
     * @param obj the object.
     * @param mimeType the content type of the part.
     * @param os the stream to write to.
     * @exception IOException if the object does not match the type, or cannot be encoded.
     */
    public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException
    {
        DerOutputStream der = new DerOutputStream();
        boolean request = isRequest(mimeType);
        if (request && obj instanceof CertificationRequest)
        {
            ((CertificationRequest) obj).encode(der);
        }
        else if (!request && obj instanceof ContentInfo)
        {
            ((ContentInfo) obj).encode(der);
        }
        else
        {
            throw new IOException("Cannot write "
                + (obj == null ? "null" : obj.getClass().getName()) + " as " + mimeType);
        }
        os.write(der.toByteArray());
    }

    /**
     * True if the base type of a content type is application/(x-)pkcs10.
     */
    private static boolean isRequest(String contentType)
    {
        String base = contentType == null ? "" : contentType.split(";")[0].trim();
        return base.equalsIgnoreCase("application/pkcs10")
            || base.equalsIgnoreCase("application/x-pkcs10");
    }
}
