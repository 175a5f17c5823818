package com.ibm.security.smime.jmail;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;

/**
 * The Content-Type, Content-Disposition and Content-Description header values that SMIMESender
 * writes for a PKCS #7 ContentInfo or a PKCS #10 CertificationRequest. The old types are the
 * application/x-pkcs7-* and application/x-pkcs10 names, the new ones the same without "x-".
 */
public final class SMIMEUtils
{
    private SMIMEUtils()
    {
    }

    /**
     * Returns the Content-Type for a ContentInfo: application/(x-)pkcs7-mime with smime-type
     * certs-only (smime.p7c), signed-data or enveloped-data (smime.p7m), or, for a SignedData with
     * signers but no content (a detached signature), application/(x-)pkcs7-signature
     * (smime.p7s).
     *
     * @param ci the ContentInfo, of type SignedData or EnvelopedData.
     * @param oldTypes true for the x- names, false for the names without x-.
     * @return the Content-Type value.
     * @exception PKCSException if the ContentInfo is of any other type.
     */
    public static String getContentType(ContentInfo ci, boolean oldTypes) throws PKCSException
    {
        String prefix = oldTypes ? "application/x-" : "application/";
        String name = getFileName(ci);
        if (name.equals("smime.p7s"))
        {
            return prefix + "pkcs7-signature; name=\"" + name + "\"";
        }
        String smimeType;
        if (ci.isEnvelopedData())
        {
            smimeType = "enveloped-data";
        }
        else
        {
            smimeType = ((SignedData) ci.getContent()).hasCertificatesOnly()
                ? "certs-only" : "signed-data";
        }
        return prefix + "pkcs7-mime; smime-type=" + smimeType + "; name=\"" + name + "\"";
    }

    /**
     * Returns the Content-Type for a CertificationRequest: application/(x-)pkcs10; name=smime.p10.
     *
     * @param r the request.
     * @param oldTypes true for application/x-pkcs10, false for application/pkcs10.
     * @return the Content-Type value.
     */
    public static String getContentType(CertificationRequest r, boolean oldTypes)
    {
        return (oldTypes ? "application/x-pkcs10" : "application/pkcs10") + "; name=smime.p10";
    }

    /**
     * Returns the Content-Disposition for a ContentInfo: attachment with the file name
     * smime.p7m, smime.p7c or smime.p7s.
     *
     * @param ci the ContentInfo, of type SignedData or EnvelopedData.
     * @return the Content-Disposition value.
     * @exception PKCSException if the ContentInfo is of any other type.
     */
    public static String getDisposition(ContentInfo ci) throws PKCSException
    {
        return "attachment; filename=\"" + getFileName(ci) + "\"";
    }

    /**
     * Returns the Content-Disposition for a CertificationRequest: attachment; filename=smime.p10.
     *
     * @param r the request.
     * @return the Content-Disposition value.
     */
    public static String getDisposition(CertificationRequest r)
    {
        return "attachment; filename=smime.p10";
    }

    /**
     * Returns the Content-Description for a ContentInfo: "S/MIME Encrypted Message" for
     * EnvelopedData, "S/MIME Cryptographic Signature" for a detached signature, null (no header)
     * otherwise.
     *
     * @param ci the ContentInfo, of type SignedData or EnvelopedData.
     * @return the Content-Description value, or null.
     * @exception PKCSException if the ContentInfo is of any other type.
     */
    public static String getDescription(ContentInfo ci) throws PKCSException
    {
        String name = getFileName(ci);
        if (ci.isEnvelopedData())
        {
            return "S/MIME Encrypted Message";
        }
        return name.equals("smime.p7s") ? "S/MIME Cryptographic Signature" : null;
    }

    /**
     * smime.p7c for a SignedData without signers, smime.p7s for one with signers but no content,
     * smime.p7m for any other SignedData and for EnvelopedData.
     */
    private static String getFileName(ContentInfo ci) throws PKCSException
    {
        if (ci.isEnvelopedData())
        {
            return "smime.p7m";
        }
        if (!ci.isSignedData())
        {
            throw new PKCSException("Unknown/Unsupported smime-type for ContentInfo of type "
                + ci.getContentTypeString());
        }
        SignedData signedData = (SignedData) ci.getContent();
        if (!signedData.hasSignerInfos())
        {
            return "smime.p7c";
        }
        return signedData.hasContent() ? "smime.p7m" : "smime.p7s";
    }
}
