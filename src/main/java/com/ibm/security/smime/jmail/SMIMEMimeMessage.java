package com.ibm.security.smime.jmail;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.smime.SMIME;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * <p>
 * This class extends javax.mail.internet.MimeMessage to add S/MIME capability.
 * It contains an ContentInfo or CertificateRequest object to be converted to
 * S/MIME format.
 * 
 * <p>
 * The following table defines the possible objects to be found
 * SMIMEMimeMessage:
 * <table border=1 width=100% cellpadding=5>
 * <tr valign="top" align="left">
 * <th scope="col" width="15%">SMIMEMimeMessage Class</th>
 * <th scope="col" width="20%">Messaging MIME Type</th>
 * <th scope="col" width="15%">Contained Object</th>
 * <th scope="col" width="5%">Object Method</th>
 * <th scope="col" width="20%">Resulting Object Type</th>
 * <th scope="col" width="45%">getContent() Method Return Type</th>
 * </tr>
 * 
 * <tr valign="top" align="left">
 * <td rowspan="5">SMIMEMimeMessage</td>
 * <td>application/pkcs7-mime;smime-type=certs-only</td>
 * <td>ContentInfo</td>
 * <td>isSignedDataCertificateOnly()</td>
 * <td>ContentInfo(SignedData) Cert Only Type</td>
 * <td>ContentInfo(SignedData) Cert Only</td>
 * </tr>
 * 
 * <tr valign="top" align="left">
 * <td>application/pkcs7-mime;smime-type=signed-data</td>
 * <td>ContentInfo</td>
 * <td>isSignedData()</td>
 * <td>ContentInfo(SignedData)</td>
 * <td>ContentInfo(SignedData)</td>
 * </tr>
 * 
 * <tr valign="top" align="left">
 * <td>application/pkcs7-mime;smime-type=enveloped-data (or no smime-type)</td>
 * <td>ContentInfo</td>
 * <td>isEnvelopedData()</td>
 * <td>ContentInfo(EnvelopedData)</td>
 * <td>ContentInfo(EnvelopedData)</td>
 * </tr>
 * 
 * <tr valign="top" align="left">
 * <td>application/pkcs10</td>
 * <td>CertificateRequest</td>
 * <td>isCertificationRequest()</td>
 * <td>CertificateRequest</td>
 * <td>CertificateRequest</td>
 * </tr>
 * 
 * <tr valign="top" align="left">
 * <td>multipart/signed;protocol=application/pkcs7-signature</td>
 * <td>Data</td>
 * <td>isSignedDataSignatureOnly()</td>
 * <td>MimeMultipart(MimeBodyPart(Data), MimeBodyPart(ContentInfo(SignedData)))</td>
 * <td>MimeMultipart object</td>
 * </tr>
 * </table>
 * 
 * <p>
 * These objects can be retrieved from the SMIMEMimeMessage object using the
 * standard MimeMessage getContent() method.
 * </p>
 * 
 * <p>
 * The contained ContentInfo or CertificationRequest object can be cast to the
 * proper PKCS #7 or #10 object.
 * 
 * 
 * @see com.ibm.security.pkcs7.ContentInfo
 * @see com.ibm.security.pkcs7.SignedData
 * @see com.ibm.security.pkcs7.EnvelopedData
 */
public class SMIMEMimeMessage extends MimeMessage {

	/**
	 * This field indicates whether to use the old (original S/MIME specification
	 * (RFC 2311 & 2312) MIME types when creating messages, or to
	 * use the newer S/MIME specification (RFC 2630 - CMS and RFC 2633 - S/MIME
	 * v3) MIME types.  By default, the old types are used.  To use the 
	 * newer types, specify setSMIMEContentType(false) after creating the message.
	 * 
	 * @see #setSMIMEContentType
	 * @see #getSMIMEContentType
	 */
	private boolean 
	oldTypes = true;
	
	/**
	 * This is the ContentInfo object contained in the SMIMEMimeMessage
	 * object.
	 */
	ContentInfo contentInfo;

	/**
	 * This is the CertificateRequest object contained in the SMIMEMimeMessage
	 * object.
	 */
	CertificationRequest certificationRequest;

	/**
	 * This is an array of one or more recipient Certificate objects that
	 * this SMIMEMimeMessage will be encrypted for if an enveloped message
	 * is going to be created from it.

	 * This parameter is required when creating an enveloped message, and
	 * ignored for all other types of messages.
	 */
	private Certificate[] 
	recipientCerts;

	/**
	 * This is the optional name of the provider that should be used for any
	 * required PKCS #7 functions.
	 */
	private String 
	provider = null;

	/**
	 * This is the content bytes saved when the message is signed or
	 * encrypted, or read from a signature-only message.  This copy is
	 * needed to verify the signature.
	 */
	private byte[] 
	messageContent;

	/**
	* This is the Debug object used for debugging information.
	*/
	private static Debug
	debug = Debug.getInstance("ibmpkcs");

	/**
	* This is the class name displayed in debugging information.
	*/
	private static String
	className = "com.ibm.security.smime.jmail.SMIMEMimeMessage";

	/**
	* Constructs a SMIMEMimeMessage object with the given folder, input
	* stream, and message number.
	* @param folder    The folder for this message.
	* @param is        The MIME message input stream.
	* @param msgnum    The number for this message.
	* @exception MessagingException occurs if there was a problem with
	* the message.
	* @see javax.mail.internet.MimeMessage
	*/
	protected SMIMEMimeMessage(Folder folder, InputStream is, int msgnum)
		throws MessagingException {
		super(folder, is, msgnum);
		if (debug != null) {
			Object parms[] = {folder, is, new Integer(msgnum)};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}

		// super has already parsed the stream at this point, so the content can be inspected.
		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
		}

	/**
	* Constructs a SMIMEMimeMessage object with the given folder, input
	* stream, and message number.
	* @param folder    The folder for this message.
	* @param is        The MIME message input stream.
	* @param msgnum    The number for this message.
	* @param provider The name of the JCE provider to be used.
	* @exception MessagingException occurs if there was a problem with
	* the message.
	* @see javax.mail.internet.MimeMessage
	*/
	protected SMIMEMimeMessage(Folder folder, InputStream is, int msgnum, String provider)
		throws MessagingException {
		super(folder, is, msgnum);
		if (debug != null) {
			Object parms[] = {folder, is, new Integer(msgnum), provider};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}
		// A null provider leaves the field null, and that null is then passed to every PKCS #7
		// constructor this class uses.
		if (provider != null)
			this.provider = new String(provider);

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
		}

	/**
	* Constructs a SMIMEMimeMessage object with the given folder and
	* message number.
	* @param folder    The folder for this message.
	* @param msgnum    The number for this message.
	* @see javax.mail.internet.MimeMessage
	*/
	protected SMIMEMimeMessage(Folder folder, int msgnum)
		throws MessagingException {
		super(folder, msgnum);
		if (debug != null) {
			Object parms[] = {folder, new Integer(msgnum)};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	* Constructs a SMIMEMimeMessage object with the given folder and
	* message number.
	* @param folder    The folder for this message.
	* @param msgnum    The number for this message.
	* @param provider  The name of the JCE provider to be used.
	* @see javax.mail.internet.MimeMessage
	*/
	protected SMIMEMimeMessage(Folder folder, int msgnum, String provider)
		throws MessagingException {
		super(folder, msgnum);
		if (debug != null) {
			Object parms[] = {folder, new Integer(msgnum), provider};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}
		if (provider != null)
			this.provider = new String(provider);

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	 * Constructs a SMIMEMimeMessage object with the given folder, headers,
	 *  content, and message number.
	 * @param folder         The folder for this message.
	 * @param headers        The headers for this message.
	 * @param content        The content of this message.
	 * @param msgnum         The number for this message.
	 * @exception MessagingException occurs if there was a problem with
	 * the message.
	 * @see javax.mail.internet.MimeMessage
	 */
	protected SMIMEMimeMessage(
		Folder folder,
		InternetHeaders headers,
		byte[] content,
		int msgnum)
		throws MessagingException {
		super(folder, headers, content, msgnum);
		if (debug != null) {
			Object parms[] =
				{
					folder,
					headers,
					content,
					new Integer(msgnum)};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	 * Constructs a SMIMEMimeMessage object with the given folder, headers,
	 *  content, and message number.
	 * @param folder         The folder for this message.
	 * @param headers        The headers for this message.
	 * @param content        The content of this message.
	 * @param msgnum         The number for this message.
	 * @param provider The name of the JCE provider to be used.
	 * @exception MessagingException occurs if there was a problem with
	 * the message.
	 * @see javax.mail.internet.MimeMessage
	 */
	protected SMIMEMimeMessage(
		Folder folder,
		InternetHeaders headers,
		byte[] content,
		int msgnum,
		String provider)
		throws MessagingException {
		super(folder, headers, content, msgnum);
		if (debug != null) {
			Object parms[] =
				{
					folder,
					headers,
					content,
					new Integer(msgnum),
					provider};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}
		if (provider != null)
			this.provider = new String(provider);

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	* Constructs a SMIMEMimeMessage object.
	* @param     session The session for this message.
	* @see javax.mail.internet.MimeMessage
	*/
	public SMIMEMimeMessage(Session session) {
		// No content exists yet, so setContainedObjects is not called. Content arrives later
		// through sign, encrypt, setCertificateOnly or setCertificationRequest.
		super(session);
		if (debug != null) {
			debug.entry(16384, className, "SMIMEMimeMessage", session);
			debug.exit(16384, className, "SMIMEMimeMessage");
		}
	}

	/**
	* Constructs a SMIMEMimeMessage object.
	* @param     session The session for this message.
	* @param     provider The name of the JCE provider to be used.
	* @see javax.mail.internet.MimeMessage
	*/
	public SMIMEMimeMessage(Session session, String provider) {
		super(session);
		if (debug != null)
			debug.entry(16384, className, "SMIMEMimeMessage", session, provider);
		if (provider != null)
			this.provider = new String(provider);
		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
		}
		
	/**
	 * Constructs a SMIMEMimeMessage object given an InputStream.
	 * The contents of the supplied InputStream must
	 *  be a MimeMessage.
	 * @param     session The session for this message.
	 * @param     is InputStream.
	 * @exception MessagingException occurs if there was a problem with
	 * the message.
	 * @see javax.mail.internet.MimeMessage
	 */
	public SMIMEMimeMessage(Session session, InputStream is)
		throws MessagingException {
		super(session, is);
		if (debug != null) {
			debug.entry(16384, className, "SMIMEMimeMessage", session, is);
		}

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	 * Constructs a SMIMEMimeMessage object given an InputStream.
	 * The contents of the supplied InputStream must
	 *  be a MimeMessage.
	 * @param     session The session for this message.
	 * @param     is InputStream.
	 * @param     provider The name of the JCE provider to be used.
	 * @exception MessagingException occurs if there was a problem with
	 * the message.
	 * @see javax.mail.internet.MimeMessage
	 */
	public SMIMEMimeMessage(Session session, InputStream is, String provider)
		throws MessagingException {
		super(session, is);
		if (debug != null) {
			Object parms[] = {session, is, provider};
			debug.entry(16384, className, "SMIMEMimeMessage", parms);
		}
		if (provider != null)
			this.provider = new String(provider);

		setContainedObjects();

		if (debug != null)
			debug.exit(16384, className, "SMIMEMimeMessage");
	}

	/**
	* Returns a boolean indicating if this S/MIME message is of type
	* signedDataSignatureOnly which contains the original datatype in the
	* first MimeBodyPart object and a ContentInfo(SignedData) object
	* in the second.
	* <p>
	* The check is made on the content type of this message
	* (multipart/signed with a PKCS #7 signature protocol).
	* @return A boolean indicating if this message is of type
	* signedDataSignatureOnly.
	*/
	public boolean isSignedDataSignatureOnly() {

		try {
			if (debug != null)
				debug.entry(16384, className, "isSignedDataSignatureOnly");

            // MimeMessage.getContentType falls back to text/plain when the header is absent, so
            // baseType is seldom null. A header that cannot be parsed ends in the catch below and
            // gives false.
            ContentType ct = new ContentType(this.getContentType());
            String baseType = ct.getBaseType();
            String protocol = ct.getParameter("protocol");
            
            if ( (baseType == null) || (protocol == null) ) {
                if (debug != null)
                    debug.exit(16384, className, "isSignedDataSignatureOnly_1", false);
                return false;
            }
            
			// Both the x- prefixed and the unprefixed protocol names are accepted, and case is
			// ignored.
			if (baseType.equalsIgnoreCase("multipart/signed") &&
                (protocol.equalsIgnoreCase("application/x-pkcs7-signature") ||
                 protocol.equalsIgnoreCase("application/pkcs7-signature"))) {
				
                if (debug != null)
					debug.exit(16384, className, "isSignedDataSignatureOnly_2", true);
			    return true;
            }
            else {
				if (debug != null)
					debug.exit(16384, className, "isSignedDataSignatureOnly_3", false);
				return false;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384, className, "isSignedDataSignatureOnly", e);
				debug.exit(16384, className, "isSignedDataSignatureOnly_4", false);
			}
			return false;
		}
	}

	/**
	* Returns a boolean indicating if this S/MIME message is of type
	* signedDataCertificateOnly.
	* <p>
	* The check is made on the content type of this message
	* (PKCS #7 MIME type with smime-type=certs-only).
	* @return A boolean indicating if this message is of type
	* signedDataCertificateOnly.
	*/
	public boolean isSignedDataCertificateOnly() {

		try {
			if (debug != null)
				debug.entry(16384, className, "isSignedDataCertificateOnly");

            ContentType ct = new ContentType(this.getContentType());
            String baseType = ct.getBaseType();
            String smimeType = ct.getParameter("smime-type");
            
            if ( (baseType == null) || (smimeType == null) ) {
                if (debug != null)
                    debug.exit(16384, className, "isSignedDataCertificateOnly_1", false);
                return false;
            }
            
			// certs-only and signed-data share the pkcs7-mime base type and differ only in the
			// smime-type parameter.
			if ((baseType.equalsIgnoreCase("application/x-pkcs7-mime") ||
                baseType.equalsIgnoreCase("application/pkcs7-mime")) &&
                 smimeType.equalsIgnoreCase("certs-only")) {
				
                if (debug != null)
					debug.exit(16384, className, "isSignedDataCertificateOnly_2", true);
			    return true;
            }
            else {
                if (debug != null)
                    debug.exit(16384, className, "isSignedDataCertificateOnly_3", false);
                    return false;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384, className, "isSignedDataCertificateOnly", e);
				debug.exit(16384, className, "isSignedDataCertificateOnly_4", false);
			}
			return false;
		}
	}

	/**
	* Returns a boolean indicating if this SMIMEMimeMessage uses
	* the specified messaging MIME types for a signed-data S/MIME
	* message.
	* <p>
	* The MIME types being checked are one of the following, with
	* smime-type=signed-data:
	* <ul>
	* <li>content-type: application/pkcs7-mime
	* <li>content-type: application/x-pkcs7-mime
	* </ul>
	*
	* @return A boolean indicating if this message is of type
	* signed-data.
	*/
	public boolean isSignedData() {

		try {
			if (debug != null)
				debug.entry(16384, className, "isSignedData");

            ContentType ct = new ContentType(this.getContentType());
            String baseType = ct.getBaseType();
            String smimeType = ct.getParameter("smime-type");
            
            if ( (baseType == null) || (smimeType == null) ) {
                if (debug != null)
                    debug.exit(16384, className, "isSignedData_1", false);
                return false;
            }
            
            if ( (baseType.equalsIgnoreCase("application/x-pkcs7-mime") ||
                baseType.equalsIgnoreCase("application/pkcs7-mime")) &&
                 smimeType.equalsIgnoreCase("signed-data") ) {
				
                if (debug != null)
					debug.exit(16384, className, "isSignedData_2", true);
			    return true;
            }
            else {
				if (debug != null)
					debug.exit(16384, className, "isSignedData_3", false);
				return false;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384, className, "isSignedData", e);
				debug.exit(16384, className, "isSignedData_4", false);
			}
			return false;
		}
	}

	/**
	* Returns a boolean indicating if this S/MIME message is of type
	* enveloped-data.
	* <p>
	* The check is made on the content type of this message
	* (PKCS #7 MIME type with smime-type=enveloped-data or without an smime-type).
	* @return A boolean indicating if this message is of type
	* enveloped-data.
	*/
	public boolean isEnvelopedData() {

		try {
			if (debug != null)
				debug.entry(16384, className, "isEnvelopedData");

            ContentType ct = new ContentType(this.getContentType());
            String baseType = ct.getBaseType();
            String smimeType = ct.getParameter("smime-type");
            
            // smime-type may be absent or enveloped-data. Any other value gives false.
            if (baseType == null) {
                if (debug != null)
                    debug.exit(16384, className, "isEnvelopedData_1", false);
                return false;
            }
            
            // Check base type and smimeType
			if ((baseType.equalsIgnoreCase("application/x-pkcs7-mime") ||
                baseType.equalsIgnoreCase("application/pkcs7-mime")) &&
                 (smimeType == null || smimeType.equalsIgnoreCase("enveloped-data"))) {
				
                if (debug != null)
					debug.exit(16384, className, "isEnvelopedData_2", true);
			    return true;
            }
            else {
				if (debug != null)
					debug.exit(16384, className, "isEnvelopedData_3", false);
				return false;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384, className, "isEnvelopedData", e);
				debug.exit(16384, className, "isEnvelopedData", false);
			}
			return false;
		}
	}

	/**
	* Returns a boolean indicating if this S/MIME message is of type
	* certificationRequest.
	* <p>
	* The check is made on the content type of this message
	* (PKCS #10 MIME type).
	* @return A boolean indicating if this message is of type
	* certificationRequest.
	*/
	public boolean isCertificationRequest() {

		try {
			if (debug != null)
				debug.entry(16384, className, "isCertificationRequest");

            ContentType ct = new ContentType(this.getContentType());
            String baseType = ct.getBaseType();
            
            // Unlike the pkcs7 checks, no parameter is consulted; the base type alone decides.
            if ( baseType == null ) {
                if (debug != null)
                    debug.exit(16384, className, "isCertificationRequest_1", false);
                return false;
            }

            // Check base type
			if ( baseType.equalsIgnoreCase("application/x-pkcs10") ||
                 baseType.equalsIgnoreCase("application/pkcs10")) {
				
                if (debug != null)
					debug.exit(16384, className, "isCertificationRequest_2", true);
			    return true;
            }
            else {
				if (debug != null)
					debug.exit(16384, className, "isCertificationRequest_3", false);
				return false;
			}
		} catch (Exception e) {
			if (debug != null) {
				debug.exception(16384, className, "isCertificationRequest", e);
				debug.exit(16384, className, "isCertificationRequest_4", false);
			}
			return false;
		}
	}

	/**
	 * This method checks if a contained object already exists within this
	 *  object, and throws an exception if so.
	 */
	private void checkContainedObjects() throws PKCSException {
		if (debug != null)
			debug.entry(16384, className, "checkContainedObjects");

		if (contentInfo != null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"checkContainedObjects",
					"ContentInfo object already set for this SMIMEMimeMessage object.");
			throw new PKCSException(
				"ContentInfo object already set for this SMIMEMimeMessage object.");
		}

		if (certificationRequest != null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"checkContainedObjects",
					"CertificationRequest object already set for this SMIMEMimeMessage object.");
			throw new PKCSException(
				"CertificationRequest object already set for this SMIMEMimeMessage object.");
		}

		if (debug != null)
			debug.exit(16384, className, "checkContainedObjects");
	}

	/**
	 * Specify whether to use the old (RFC 2311 & 2312) or new (RFC 2630 or 3369 & 2633)
	 * S/MIME MIME types when creating messages.  This method must be used before creating
	 * each message that should use the non-default types.
	 * 
     * @see #getSMIMEContentType
	 * @param useOldTypes Set to true to use the old MIME types, or false to use the new types.
	 */
	public void setSMIMEContentType(boolean useOldTypes) {
		// Takes effect only for content set after this call. Headers already saved by sign,
		// encrypt or the other setters keep the types chosen when they were set.
		oldTypes = useOldTypes;
	}

    /**
     * Returns whether the old (RFC 2311 & 2312) or new (RFC 2630 or 3369 & 2633)
     * S/MIME MIME types are set for this object.
     *
     * @see #setSMIMEContentType
     * @return true if the old MIME type is set, otherwise false.
     */
    public boolean getSMIMEContentType() {
        return oldTypes;
    }

	/**
	 * Sets the content object as a CertificateRequest object.
	 * This sets the message content to be a certificateRequest object
	 * as required by the PKCS #10 specification.
	 * 
	 * @param certificationRequest   The certificationRequest object to add
	 * to this S/MIME message.
	 * @exception MessagingException occurs when accessing the MimeMessage
	 * object.
	 */
	public void setCertificationRequest(CertificationRequest certificationRequest)
		throws MessagingException, PKCSException {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"setCertificationRequest",
				certificationRequest);

		// Runs before the null check, so a message that already holds an object fails with
		// PKCSException even when the argument is null.
		checkContainedObjects();

		if (certificationRequest == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"setCertificationRequest",
					"CertificationRequest is null.");
			throw new IllegalArgumentException("CertificationRequest is null.");
		}

		// The field is set before setContent. If setContent or saveChanges throws, the field stays
		// set and checkContainedObjects will refuse any later setter on this message.
		this.certificationRequest = certificationRequest;

		// Get MIME type from contained object
		String contentType;
		contentType = SMIMEUtils.getContentType(certificationRequest, this.oldTypes);
		String disposition = SMIMEUtils.getDisposition(certificationRequest);

		this.setContent(this.certificationRequest, contentType);
		this.setDisposition(disposition);

		this.saveChanges();

		if (debug != null)
			debug.exit(16384, className, "setCertificationRequest");
	}

	/**
	 * Adds a certificate to the array of recipient certificates.
	 * 
	 * @param     recipientCert   A Certificate object that this message
	 *            will be encrypted for.
	 * @see       java.security.cert.Certificate
	 */
	private void addRecipientCertificate(Certificate recipientCert) {
		if (debug != null)
			debug.entry(
				8192,
				className,
				"addRecipientCertificate",
				recipientCert);
		if (recipientCert == null) {
			if (debug != null)
				debug.exit(
					8192,
					className,
					"addRecipientCertificate_1");
			return;
		}

		// Each call copies the array into one a slot longer, so adding n certificates one at a
		// time makes n copies. A null argument is ignored and duplicates are kept.
		if (this.recipientCerts != null) {
			// Set recipientCerts to new array with recipientCert added
			int currentLength = this.recipientCerts.length;
			Certificate tmpCerts[] =
				new Certificate[currentLength + 1];
			// Copy old recipient cert array into new one
			for (int i = 0; i < currentLength; i++) {
				tmpCerts[i] = this.recipientCerts[i];
			}
			// Add new recipient cert to end of tmpCerts
			tmpCerts[currentLength] = recipientCert;
			// Set recipientCerts to tmpCerts
			this.recipientCerts = tmpCerts;
		}
		else {
			// This is the first cert
			this.recipientCerts = new Certificate[1];
			this.recipientCerts[0] = recipientCert;
		}

		if (debug != null)
			debug.exit(
				8192,
				className,
				"addRecipientCertificate_2");
	}

	/**
	 * Adds an array of certificates to the array of recipient certificates.
	 * @param recipientCerts   An array of recipient Certificate objects that
	 * this message will be encrypted for.
	 * @see com.ibm.security.pkcs7.EnvelopedData
	 * @see java.security.cert.Certificate
	 */
	public void addRecipientCertificate(Certificate[] recipientCerts) {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"addRecipientCertificate",
				recipientCerts);

		// Return if there are no entries for recipientCerts
		if ((recipientCerts == null) || (recipientCerts.length == 0)) {
			if (debug != null)
				debug.exit(
					16384,
					className,
					"addRecipientCertificate_1");
			return;
		}

		// Elements are copied, so later changes to the caller's array do not affect this message,
		// though the certificates themselves are shared. Null elements are copied as they are.
		if (this.recipientCerts == null) {
			// If recipient certs don't exist, assign recipient cert array parameter
			this.recipientCerts = new Certificate[recipientCerts.length];
			for (int i = 0; i < recipientCerts.length; i++) {
				this.recipientCerts[i] = recipientCerts[i];
			}
		}
		else {
			// Add new recipient certificates to existing recipient certificates
			int currentRecipients = this.recipientCerts.length;

			// For example, 2 held and 3 added give an array of 5, the old ones at 0 to 1 and the
			// new ones at 2 to 4.
			Certificate tmpCerts[] =
				new Certificate[currentRecipients + recipientCerts.length];

			// Add old certs to new certs in tmpCerts
			for (int i = 0; i < currentRecipients; i++) {
				tmpCerts[i] = this.recipientCerts[i];
			}

			// Add new certs to tmpCerts
			for (int i = 0; i < recipientCerts.length; i++) {
				tmpCerts[currentRecipients + i] = recipientCerts[i];
			}

			// Set recipientCerts to tmpCerts
			this.recipientCerts = tmpCerts;
		}

		if (debug != null)
			debug.exit(
				16384,
				className,
				"addRecipientCertificate_2");
	}

	/**
	 * Sets the certificate array to contain only this certificate.
	 * If its not empty, the current recipient certificate array
	 * is destroyed and reallocated for one element.
	 * @param     recipientCert   A Certificate object that this message
	 *            will be encrypted for.
	 */
	private void setRecipientCertificate(Certificate recipientCert) {
		if (debug != null)
			debug.entry(
				8192,
				className,
				"setRecipientCertificate",
				recipientCert);

		// If recipientCert is null then destroy any previous recipientCert(s)
		if (recipientCert == null) {
			this.recipientCerts = null;
			if (debug != null)
				debug.exit(
					8192,
					className,
					"setRecipientCertificate_1");
			return;
		}

		// Clearing first turns the append below into a replace.
		this.recipientCerts = null;
		addRecipientCertificate(recipientCert);

		if (debug != null)
			debug.exit(
				8192,
				className,
				"setRecipientCertificate_2");
	}

	/**
	 * Sets the certificate array to contain only these certificates.
	 * If its not empty, the current recipient certificate array
	 * is destroyed and reallocated for "recipientCerts.length" elements.
	 * @param     recipientCerts   An array of certificates that this message
	 *            will be encrypted for.
	 */
	public void setRecipientCertificate(Certificate recipientCerts[]) {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"setRecipientCertificate",
				recipientCerts);

		// If recipientCerts is null then destroy any previous recipientCert(s)
		if (recipientCerts == null) {
			this.recipientCerts = null;
			if (debug != null)
				debug.exit(
					16384,
					className,
					"setRecipientCertificate_1");
			return;
		}

		// An empty array also leaves recipientCerts null, because addRecipientCertificate ignores
		// it; encrypt then refuses with no recipients.
		this.recipientCerts = null;
		addRecipientCertificate(recipientCerts);

		if (debug != null)
			debug.exit(
				16384,
				className,
				"setRecipientCertificate_2");
	}

	/**
	 * Sets the certificate(s) to send in the S/MIME message.  This format is
	 * useful when sending certificate chains, or a certificate to be added to
	 * a browser's trusted certificate list of another user, site, or CA.

	 * This method creates a new ContentInfo(SignedData) object, converts this
	 * object to MIME format, sets the appropriate content headers and the
	 * data as content, and then saves the headers and content until the
	 * message is sent.
	 * 
	 * @param certificate     An array of one or more Certificate objects to be
	 * included in the S/MIME message.
	 * 
	 * @exception PKCSException If there was an error adding the certificates.
	 * @exception IOException Occurs when a problem occurs converting the
	 * signed object to a byte array.
	 * @exception NoSuchAlgorithmException Occurs when a required algorithm
	 * does not exist.
	 * @exception MessagingException Occurs when accessing the Mime object.
	 */
	public void setCertificateOnly(Certificate[] certificate)
		throws PKCSException, IOException, NoSuchAlgorithmException, MessagingException {
		if (debug != null)
			debug.entry(16384, className, "setCertificateOnly", certificate);

		checkContainedObjects();

		if (certificate == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"setCertificateOnly",
					"Certificate must be specified.");
			throw new IllegalArgumentException("Certificate must be specified.");
		}

		if (certificate.length == 0) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"setCertificateOnly",
					"Certificate array is empty.");
			throw new IllegalArgumentException("Certificate array is empty.");
		}

		// Create a SignedData object holding the certificates
		SignedData signedData = new SignedData(certificate, null, this.provider);

		// Create a ContentInfo object for this message & add certificate to it
		this.contentInfo = new ContentInfo(signedData, this.provider);

		// Get MIME type from contained object
		String contentType;
		contentType = SMIMEUtils.getContentType(this.contentInfo, this.oldTypes);
		String disposition = SMIMEUtils.getDisposition(this.contentInfo);

		this.setContent(this.contentInfo, contentType);
		this.setDisposition(disposition);

		this.saveChanges();

		if (debug != null)
			debug.exit(16384, className, "setCertificateOnly");
	}

	/**
	 * This method signs the original data and creates a new ContentInfo
	 * object for the S/MIME message.  It formats the data for the message
	 * into the correct MIME type and saves them as part of the S/MIME message.
	 * 
	 * @param  data                        Data to sign.  It must be a String,
	 *                                     byte[], Data or Multipart object
	 * 									   representing the message to sign.
	 * @param  certificate                 Certificate.
	 * @param  key                         Private key.
	 * @param digestAlgorithm Message digest algorithm.
	 * @exception PKCSException Occurs when an inconsistency occurs during
	 * the S/MIME message creation process.
	 * @exception IOException Occurs when a problem occurs converting the
	 * signed object to a byte array.
	 * @exception NoSuchAlgorithmException Occurs when a required algorithm
	 * does not exist.
	 * @exception MessagingException Occurs when accessing the Mime object.
	 */
	public void sign(
		Object data,
		Certificate certificate,
		PrivateKey key,
		String digestAlgorithm)
		throws PKCSException, IOException, NoSuchAlgorithmException, MessagingException {
		if (debug != null) {
			Object parameters[] =
				{ data, certificate, key, digestAlgorithm };
			debug.entry(16384, className, "sign", parameters);
		}

		checkContainedObjects();

		if (data == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"sign",
					"Message must be specified.");
			throw new IllegalArgumentException("Message must be specified.");
		}

		byte[] messageBytes = null;

		// Extract body as a byte array from the message given
		if (data instanceof String) {
			try {
				// ISO-8859-1 maps each char below 256 to exactly one byte, so for such text the
				// signed bytes match the string one to one. Chars above that range are replaced.
				messageBytes = ((String) data).getBytes("8859_1");
			} catch (UnsupportedEncodingException e) {
				if (debug != null)
					debug.exception(16384, className, "sign", e);
				// This fallback uses the platform default charset, which can give different bytes
				// for the same string than the branch above.
				messageBytes = ((String) data).getBytes();
			}

		}
		else if (data instanceof byte[]) {
			// Cloned so that later changes to the caller's array alter neither the signed content
			// nor the copy kept in messageContent.
			messageBytes = ((byte[]) data).clone();
		}
		else if (data instanceof Data) {
			// The bytes are taken as getData returns them, with no copy made here.
			messageBytes = ((Data) data).getData();
		}
		else if (data instanceof Multipart) {
			Multipart multiPart = (Multipart) data;
			ByteArrayOutputStream mpbaos = new ByteArrayOutputStream();
			// Only the boundary-delimited body of the multipart is signed, with no Content-Type
			// header of its own, unlike the multipart branch of encrypt.
			updatePartHeaders(multiPart);
			multiPart.writeTo(mpbaos);
			messageBytes = mpbaos.toByteArray();
		}
		else {
				if (debug != null)
					debug.text(
						16384,
						className,
						"sign",
						"Message must be an instance of String or Multipart.  Instead message is an instance of "
							+ data.getClass().getName());
				throw new IllegalArgumentException(
					"Message must be an instance of String or Multipart.  Instead message is an instance of "
						+ data.getClass().getName());
		}
		// Save a copy of the message
		this.messageContent = messageBytes;

		// Wrap the message bytes in a Data object
		Data contentObject = new Data(this.provider);
		contentObject.setData(messageBytes);

		// Create a ContentInfo object holding the data to be signed
		ContentInfo contentInfo = new ContentInfo(contentObject, this.provider);

		// Create a SignedData object for this message
		SignedData signedData =
			new SignedData(
				certificate,
				contentInfo,
				digestAlgorithm,
				key,
				false,
				this.provider);

		// Create a ContentInfo object for this message holding the signedData
		this.contentInfo = new ContentInfo(signedData, this.provider);

		// Get MIME type from contained object
		String contentType;
		contentType = SMIMEUtils.getContentType(this.contentInfo, this.oldTypes);
		String disposition = SMIMEUtils.getDisposition(this.contentInfo);

		this.setContent(this.contentInfo, contentType);
		this.setDisposition(disposition);

		// Runs last so the content type and disposition set above are part of the saved headers.
		this.saveChanges();

		if (debug != null)
			debug.exit(16384, className, "sign");
	}
	

	/**
	 * Encrypts a message for S/MIME using the data and properties specified.
	 * This method encrypts the message, creates a new ContentInfo
	 * object for the S/MIME message, formats the data for the message into
	 * the correct MIME type, and saves them as part of the S/MIME message.
	 * <p>
	 * The encryption algorithm and key size are taken from the SMIME class
	 * for the given encryption type.
	 *
	 * @param  message               The message to encrypt.
	 * @param	encryptionType encryption type specified ala SMIME class.
	 * @exception PKCSException Occurs when an inconsistency occurs during
	 * the S/MIME message creation process.
	 * @exception IOException Occurs when a problem occurs converting the
	 * signed object to a byte array.
	 * @exception NoSuchAlgorithmException Occurs when a required algorithm
	 * does not exist.
	 * @exception MessagingException Occurs when accessing the Mime object.
	 */
	public void encrypt(
		Object message,
		int encryptionType)
		throws PKCSException, IOException, NoSuchAlgorithmException, MessagingException {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"encrypt",
				message,
				new Integer(encryptionType));

		String algorithm = null;
		int keySize = 0;

		// The SMIME class maps the encryption type to an algorithm and a key size. All checks on
		// the message and recipients happen in the overload called below.
		algorithm = SMIME.getEncryptionAlgorithm(encryptionType);
		keySize = SMIME.getEncryptionKeySize(encryptionType);

		encrypt(message, algorithm, keySize);

		if (debug != null)
			debug.exit(16384, className, "encrypt");
	}
		
	/**
	 * Encrypts a message for S/MIME using the data and properties specified.
	 * This method encrypts the message, creates a new ContentInfo
	 * object for the S/MIME message, formats the data for the message into
	 * the correct MIME type, and saves them as part of the S/MIME message.
	 *
	 * @param  message               The message to encrypt.
	 * @param	encryptionAlgOID The encryption algorithm
	 * to be used.
	 * @param	keySize The size of the encryption key to be used.
	 * @exception PKCSException Occurs when an inconsistency occurs during
	 * the S/MIME message creation process.
	 * @exception IOException Occurs when a problem occurs converting the
	 * signed object to a byte array.
	 * @exception NoSuchAlgorithmException Occurs when a required algorithm
	 * does not exist.
	 * @exception MessagingException Occurs when accessing the Mime object.
	 */
	public void encrypt(
		Object message,
		String encryptionAlgOID,
		int keySize)
		throws PKCSException, IOException, NoSuchAlgorithmException, MessagingException {
		if (debug != null) {
			Object parameters[] =
				{ message, encryptionAlgOID, new Integer(keySize) };
			debug.entry(16384, className, "encrypt", parameters);
		}

		checkContainedObjects();

		if (encryptionAlgOID == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"encrypt",
					"encryptionAlgorithm not specified.");
			throw new IllegalArgumentException("encryptionAlgorithm not specified.");
		}

		if (message == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"encrypt",
					"Message must be specified.");
			throw new IllegalArgumentException("Message must be specified.");
		}

		// Recipients must be set through addRecipientCertificate or setRecipientCertificate before
		// this call. The algorithm and message checks come first, so their errors are reported
		// before this one.
		if ((this.recipientCerts == null) || (this.recipientCerts.length == 0)) {
			// recipientCert must be specified before encrypting a message
			if (debug != null)
				debug.text(
					16384,
					className,
					"encrypt",
					"One or more recipient certificates must be specified.");
			throw new IllegalArgumentException(
				"One or more recipient certificates must be specified.");
		}

		byte[] messageBytes = null;
		// Extract body as a byte array from the message given
		if (message instanceof String) {
			String tmpString = (String) message;
			MimeBodyPart contentPart = new MimeBodyPart();
			// The text is wrapped in a body part so that the encrypted bytes form a complete MIME
			// entity, headers included, rather than bare characters. sign, by contrast, uses the
			// string's bytes directly.
			contentPart.setText(tmpString);
			updatePartHeaders(new MimeMultipart(contentPart));
			ByteArrayOutputStream mpbaos = new ByteArrayOutputStream();
			contentPart.writeTo(mpbaos);
			messageBytes = mpbaos.toByteArray();
		} else if (message instanceof Multipart) {      // Multipart object
			Multipart multiPart = (Multipart) message;
			ByteArrayOutputStream mpbaos = new ByteArrayOutputStream();
			// MimeMultipart.writeTo emits only the boundary-delimited parts, not a header. So a
			// Content-Type line and the blank line that ends a header block are written first.
			// Without them the boundary parameter would be lost, and the decrypted bytes could not
			// be split back into their parts.
			String contentTypeHeader =
				"Content-Type: " + multiPart.getContentType() + "\r\n\r\n";
			try {
				mpbaos.write(contentTypeHeader.getBytes("8859_1"));
			} catch (UnsupportedEncodingException e) { 
				if (debug != null)
					debug.exception(16384, className, "encrypt", e);
				mpbaos.write(contentTypeHeader.getBytes());
			}
				updatePartHeaders(multiPart);
				multiPart.writeTo(mpbaos);
				messageBytes = mpbaos.toByteArray();
		} else if (message instanceof SMIMEMimeMessage) {
			// Only a signed-data message is accepted. The whole message, headers included, becomes
			// the content to encrypt, giving a signed-then-enveloped message.
			if ( ((SMIMEMimeMessage)message).isSignedData() ) {
				ByteArrayOutputStream mpbaos = new ByteArrayOutputStream();
				((SMIMEMimeMessage)message).writeTo(mpbaos);
				messageBytes = mpbaos.toByteArray();
			}
			else {
				if (debug != null)
					debug.text(
						16384,
						className,
						"encrypt",
						"SMIMEMimeMessage must be of type SignedData");
				throw new PKCSException(
					"SMIMEMimeMessage must be of type SignedData");
			}
		} else {
			// The message is not in a supported type
			if (debug != null)
				debug.text(
					16384,
					className,
					"encrypt",
					"message must be an instance of String or Multipart.  Instead message is an instance of "
						+ message.getClass().getName());
			throw new IllegalArgumentException(
				"message must be an instance of String or Multipart.  Instead message is an instance of "
					+ message.getClass().getName());
		}

		// Save a copy of the message
		this.messageContent = messageBytes;

		// Wrap the message bytes in a Data object
		Data contentObject = new Data(this.provider);
		contentObject.setData(messageBytes);

		// Create a ContentInfo object holding the data to be encrypted
		ContentInfo contentInfo = new ContentInfo(contentObject, this.provider);

		// Create a ContentInfo object representing this enveloped message
		this.contentInfo = contentInfo.encrypt(this.recipientCerts, encryptionAlgOID, keySize);

		// Get MIME type from contained object
		String contentType;
		contentType = SMIMEUtils.getContentType(this.contentInfo, this.oldTypes);
		String disposition = SMIMEUtils.getDisposition(this.contentInfo);
		String description = SMIMEUtils.getDescription(this.contentInfo);

		this.setContent(this.contentInfo, contentType);
		this.setDisposition(disposition);
		// Only the enveloped form also sets a Content-Description besides the disposition.
		this.setDescription(description);

		// saveChanges updates the message headers from the new content. It runs last so the
		// Content-Type, disposition and description set above are included.
		this.saveChanges();

		if (debug != null)
			debug.exit(16384, className, "encrypt");
	}

	/**
	* This method verifies the signature of this message with the given
	* signer certificate, using the message content held by this object.
	* <p>
	* For a signature-only message the first body part is the signed
	* content; for a signed-data message the saved message content is used.
	*
	* @param signerCert The certificate of the signer.
	* @return boolean indicating if the verification passed (true) or
	* failed (false).
	* @exception PKCSException If unable to verify the object.
	* @exception IOException Occurs when a problem occurs converting the
	* signed object to a byte array.
	* @exception NoSuchAlgorithmException Occurs when a required algorithm
	* does not exist.
	**/
	public boolean verify(Certificate signerCert)
		throws PKCSException, IOException, NoSuchAlgorithmException {
		if (debug != null) {
			debug.entry(16384, className, "verify", signerCert);
			debug.exit(16384, className, "verify", verify(signerCert, null));
		}
		return verify(signerCert, null);
	}

	/**
	* This method verifies the signature of this message with the given
	* signer certificate.
	* <p>
	* If messageBytes is null, the message content held by this object is
	* used: for a signature-only message the first body part, for a
	* signed-data message the saved message content.
	*
	* @param signerCert The certificate of the signer.
	* @param messageBytes The content being verified, or null.
	* @return boolean indicating if the verification passed (true) or
	* failed (false).
	* @exception PKCSException If unable to verify the object or the
	* message is not signed.
	* @exception IOException Occurs when a problem occurs converting the
	* signed object to a byte array.
	* @exception NoSuchAlgorithmException Occurs when a required algorithm
	* does not exist.
	**/
	public boolean verify(Certificate signerCert, byte[] messageBytes)
		throws PKCSException, IOException, NoSuchAlgorithmException {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"verify",
				signerCert,
				messageBytes);

		// If original data exists in this.content, use it in the verifyer
		// in the signature; otherwise expect the data to be supplied to the
		// verifyer
		if (isSignedDataSignatureOnly() ) {
			// Signature-only is tested before signed-data. Without supplied bytes, the content is
			// re-read from the first body part of the parsed content rather than taken from
			// messageContent. Supplied bytes are cloned and take precedence.
			byte[] originalData = null;
			if ( messageBytes == null )
				originalData = getSignatureOnlyMessage();
			else originalData = messageBytes.clone();
			// The second body part holds the ContentInfo whose content is the SignedData.
			SignedData signedData = (SignedData)(getSignatureOnlyContentInfo().getContent());
			if (debug != null)
				debug.exit(
					16384,
					className,
					"verify_1",
					signedData.verify(signerCert, originalData));
			return signedData.verify(signerCert, originalData);
		}
		else if (isSignedData()) {
			// contentInfo is set only by sign or by parsing. A pkcs7-mime header alone is not
			// enough to verify.
			if (this.contentInfo == null) {
				if (debug != null)
					debug.text(
						16384,
						className,
						"verify",
						"SMIMEMimeMessage does not contain a contentInfo to verify.");
				throw new PKCSException("SMIMEMimeMessage does not contain a contentInfo to verify.");
			}
			else if (! this.contentInfo.isSignedData()) {
				if (debug != null)
					debug.text(
						16384,
						className,
						"verify",
						"SMIMEMimeMessage contentInfo is not of type SignedData.");
				throw new PKCSException("SMIMEMimeMessage contentInfo is not of type SignedData.");
			}
			byte[] originalData = null;
			// Supplied bytes win. Otherwise the bytes saved by sign are used. A signed-data
			// message read from a stream has no saved bytes, so originalData stays null and null
			// is passed to SignedData.verify as it is.
			if ( (messageBytes == null) && (this.messageContent != null))
				originalData = this.messageContent;
			else if ( messageBytes != null )
				originalData = messageBytes.clone();
			SignedData signedData = (SignedData) this.contentInfo.getContent();
			if (debug != null)
				debug.exit(
					16384,
					className,
					"verify_2",
					signedData.verify(signerCert, originalData));
			return signedData.verify(signerCert, originalData);

		}
		else {
			// Any other type, including enveloped-data and certs-only, is refused here.
			if (debug != null)
				debug.text(
					16384,
					className,
					"verify_2",
					"SMIMEMimeMessage is not of type signed-data or signed/multipart");
			throw new PKCSException("SMIMEMimeMessage is not of type signed-data or signed/multipart");
		}
	}

	/**
	* This method decrypts an enveloped message using the recipient's
	* private key and certificate, returning the contained ContentInfo.
	* <p>
	* @param     recipientPrivateKey The private key to be used to decode the
	*            message.
	* @param     recipientCert The certificate associated with the private key.
	* @exception IOException Occurs when a problem occurs converting the
	* signed object to a byte array.
	* @exception PKCSException occurs when the message is not enveloped data
	*            or cannot be decrypted.
	* @exception MessagingException Occurs when a problem occurs accessing the
	* Mime parts.
	* @return The decrypted contentInfo
	**/
	public ContentInfo decrypt(
		PrivateKey recipientPrivateKey,
		Certificate recipientCert)
		throws IOException, PKCSException, MessagingException {
		if (debug != null)
			debug.entry(
				16384,
				className,
				"decrypt",
				recipientPrivateKey,
				recipientCert);

		if (recipientPrivateKey == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"decrypt",
					"recipientPrivateKey not specified.");
			throw new IllegalArgumentException("recipientPrivateKey not specified.");
		}

		if (recipientCert == null) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"decrypt",
					"recipientCert not specified.");
			throw new IllegalArgumentException("recipientCert not specified.");
		}

		// The type check reads only the Content-Type header, and it comes after both argument
		// checks.
		if (!this.isEnvelopedData()) {
			if (debug != null)
				debug.text(
					16384,
					className,
					"decrypt",
					"SMIMEMimeMessage is not of type enveloped-data");
			throw new PKCSException("SMIMEMimeMessage is not of type enveloped-data");
		}

		// Get the ContentInfo object from the data in the MimeMessage
		ContentInfo aContentInfo = (ContentInfo) this.getContent();

		if (debug != null)
			debug.exit(
				16384,
				className,
				"decrypt",
				aContentInfo
					.decrypt(recipientPrivateKey, recipientCert));

		// The ContentInfo comes from getContent, not from the contentInfo field, so it reflects
		// the parsed content of this message.
		return aContentInfo.decrypt(recipientPrivateKey, recipientCert);
	}

	/**
	 * Returned the original message content from the signed Multipart message
	 *  type (application/x-pkcs7-signature).
	 */
	private byte[] getSignatureOnlyMessage()
		throws PKCSException, IOException {
		if (debug != null)
			debug.entry(8192, className, "getSignatureOnlyMessage");

		if (!isSignedDataSignatureOnly()) {
			if (debug != null)
				debug.entry(
					8192,
					className,
					"getSignatureOnlyMessage",
					"SMIMEMimeMessage is not of type signature-only SignedData.");
			throw new PKCSException(
				"SMIMEMimeMessage is not of type signature-only SignedData.");
		}

		try {
			Object content = this.getContent();
			if (content instanceof MimeMultipart) {
				MimeMultipart multiPart = (MimeMultipart) content;
				// Exactly two parts are required, the signed content first and the signature
				// second. Any other count is refused.
				if (multiPart.getCount() == 2) {
					MimeBodyPart mbp = (MimeBodyPart) multiPart.getBodyPart(0);
					ByteArrayOutputStream mbpbaos = new ByteArrayOutputStream();
					// writeTo emits the part's headers as well as its body, so the returned bytes
					// cover the whole first MIME entity, which is what a multipart/signed
					// signature is computed over.
					mbp.writeTo(mbpbaos);
					byte[] mbpb = mbpbaos.toByteArray();
					if (debug != null)
						debug.exit(8192, className, "getSignatureOnlyMessage", mbpb);
					return mbpb;
				}
				else {
					if (debug != null)
						debug.text(
							8192,
							className,
							"getSignatureOnlyMessage",
							"SMIMEMimeMessage MimeMultipart object does not contain two MimeBodyPart objects.");
					throw new PKCSException(
						"SMIMEMimeMessage MimeMultipart object does not contain two MimeBodyPart objects.");
				}
			}
			else {
				if (debug != null)
					debug.text(
						8192,
						className,
						"getSignatureOnlyMessage",
						"SMIMEMimeMessage does not contain a MimeMultipart object.");
				throw new PKCSException(
					"SMIMEMimeMessage does not contain a MimeMultipart object.");
			}
		} catch (Exception e) {
			// The PKCSExceptions thrown inside the try are caught here as well and come back
			// wrapped in a new PKCSException.
			if (debug != null)
				debug.exception(8192, className, "getSignatureOnlyMessage", e);
			throw new PKCSException(e, e.toString());
		}
	}

	/**
	 * Returned the ContentInfo(SignedData) object from the signed
	 * Multipart message type (application/x-pkcs7-signature).
	 */
	private ContentInfo getSignatureOnlyContentInfo()
		throws PKCSException {
		if (debug != null)
			debug.entry(8192, className, "getSignatureOnlyContentInfo");

		if (!isSignedDataSignatureOnly()) {
			if (debug != null)
				debug.text(
					8192,
					className,
					"getSignatureOnlyContentInfo",
					"SMIMEMimeMessage is not of type signature-only SignedData.");
			throw new PKCSException(
				"SMIMEMimeMessage is not of type signature-only SignedData.");
		}

		try {
			Object content = this.getContent();
			if (content instanceof MimeMultipart) {
				MimeMultipart multiPart = (MimeMultipart) content;
				if (multiPart.getCount() == 2) {
					// If the second part's content is not a ContentInfo, the resulting
					// ClassCastException is wrapped by the catch below.
					MimeBodyPart mbp = (MimeBodyPart) multiPart.getBodyPart(1);
					if (debug != null)
						debug.exit(8192, className,
							   	   "getSignatureOnlyContentInfo",
							       (ContentInfo)(mbp.getContent()));
					return (ContentInfo)(mbp.getContent());
				}
				else {
					if (debug != null)
						debug.text(
							8192,
							className,
							"getSignatureOnlyContentInfo",
							"SMIMEMimeMessage MimeMultipart object does not contain two MimeBodyPart objects.");
					throw new PKCSException(
						"SMIMEMimeMessage MimeMultipart object does not contain two MimeBodyPart objects.");
				}
			}
			else {
				if (debug != null)
					debug.text(
						8192,
						className,
						"getSignatureOnlyContentInfo",
						"SMIMEMimeMessage does not contain a MimeMultipart object.");
				throw new PKCSException(
					"SMIMEMimeMessage does not contain a MimeMultipart object.");
			}
		} catch (Exception e) {
			if (debug != null)
				debug.exception(8192, className, "getSignatureOnlyContentInfo", e);
			throw new PKCSException(e, e.toString());
		}
	}

	/**
	 * This method searches for a ContentInfo or CertificationRequest
	 * object in the MimeMessage returned from getContent().
	 */
	private void setContainedObjects() throws MessagingException {
		// Called by every constructor that parses content, right after super has read the message.
		// At most one of contentInfo and certificationRequest is set; any other content leaves
		// both null.
		try {
			if (debug != null)
				debug.entry(8192, className, "setContainedObjects");

			Object obj = this.getContent();
			if (obj != null) {
				if (obj instanceof ContentInfo) {
					this.contentInfo = (ContentInfo) obj;
				}
				else if (obj instanceof CertificationRequest) {
					this.certificationRequest = (CertificationRequest) obj;
				}
			}

			// Save the byte[] message content if the message is signature-only
			if ( (isSignedDataSignatureOnly()) && (obj instanceof MimeMultipart) ) {
				MimeBodyPart mbp = (MimeBodyPart)(((MimeMultipart)obj).getBodyPart(0));
				ByteArrayOutputStream mbpbaos = new ByteArrayOutputStream();
				mbp.writeTo(mbpbaos);
				this.messageContent = mbpbaos.toByteArray();
			}

			if (debug != null)
				debug.exit(8192, className, "setContainedObjects");
		} catch (IOException e) {
			// Only IOException is converted here; a MessagingException from getContent passes
			// through unchanged.
			if (debug != null)
				debug.exception(8192, className, "setContainedObjects", e);
			e.printStackTrace();
			throw new MessagingException(e.toString());
		}
	}

	/**
	 * This method reads the content and the content type of this
	 * message.
	 */
	private void debugContainedObjects() throws MessagingException {
		try {
			if (debug != null)
				debug.entry(8192, className, "debugContainedObjects");

			// Both results are discarded; the calls only make parse errors surface as exceptions.
			this.getContent();
			new ContentType(this.getContentType());

			if (debug != null)
				debug.exit(8192, className, "debugContainedObjects");
		} catch (IOException e) {
			if (debug != null)
				debug.exception(8192, className, "debugContainedObjects", e);
            throw new MessagingException(e.toString());
		}
    }

	/**
	 * Sets the headers of each part of a multipart from its content, as saveChanges does for
	 * a message, so that writeTo writes them. The multipart keeps its parent.
	 */
	private static void updatePartHeaders(Multipart multiPart) throws MessagingException {
		Part parent = multiPart.getParent();
		MimeMessage holder = new MimeMessage((Session) null);
		holder.setContent(multiPart);
		holder.saveChanges();
		multiPart.setParent(parent);
	}

	/**
	 * This method returns a copy of the ContentInfo object in this message.
	 */
	public ContentInfo getContentInfo() {
		if (debug != null)
			debug.entry(16384, className, "getContentInfo");

		if (this.contentInfo == null) {
			if (debug != null)
				debug.exit(16384, className, "getContentInfo_1", null);
			return null;
		}
		else {
			if (debug != null)
				debug.exit(16384, className, "getContentInfo_2", this.contentInfo.clone());
			// A clone is returned, so changes made by the caller do not reach this message, unlike
			// getCertificationRequest.
			return (ContentInfo) this.contentInfo.clone();
		}
	}

	/**
	 * This method returns the CertificateRequest object in this
	 * message itself, not a copy (note:  modifying the returned object
	 * modifies the one in this message as well).
	 */
	public CertificationRequest getCertificationRequest() {
		if (debug != null)
			debug.entry(16384, className, "getCertificationRequest");

		if (this.certificationRequest == null) {
			if (debug != null)
				debug.exit(16384, className, "getCertificationRequest_1", null);
			return null;
		}
		else {
			if (debug != null)
				debug.exit(16384, className, "getCertificationRequest_2", this.certificationRequest);
			return this.certificationRequest;
		}
	}

	/**
	* Returns a copy of the content bytes contained in the MimeMessage,
	* or null if there are none.
	* @return The bytes of the content.
	*/
	byte[] getContentBytes() {
		if (debug != null)
			debug.entry(16384, className, "getContentBytes");

		if (super.content == null) {
			if (debug != null)
				debug.exit(16384, className, "getContentBytes_1", null);
			return null;
		}
		else {
			if (debug != null)
				debug.exit(16384, className, "getContentBytes_2", super.content.clone());
			// The clone keeps callers from altering the raw content bytes held by MimeMessage.
			return super.content.clone();
		}
	}
	
	/**
	 * Get string representation of this object.
	 *
	 * @return String representation of this object.
	 */
	public String toString() {
		String header = "SMIMEMimeMessage:  ";
		String s = "PKCS #7 or #10 message type not set or unknown.";

		if (debug != null)
			debug.entry(16384, className, "toString");

		// Only the first matching type is named. The contained-object line below is added
		// independently of which type matched.
		if (isSignedData())
			s = header + "PKCS #7 SignedData message.";
		else if (isSignedDataSignatureOnly())
			s = header + "PKCS #7 SignedData signature-only message.";
		else if (isSignedDataCertificateOnly())
			s = header + "PKCS #7 SignedData certificate-only message.";
		else if (isEnvelopedData())
			s = header + "PKCS #7 EnvelopedData message.";
		else if (isCertificationRequest())
			s = header + "PKCS #10 CertificationRequest message.";
		else
			s = header + s;
			
		if (contentInfo != null)
			s = s + "\r\n\tContains a ContentInfo object of type " +
				contentInfo.getContentTypeString() + ".";
		else if (certificationRequest != null)
			s = s + "\r\n\tContains a CertificationRequest object.";
		else
			s = s + "\r\n\tDoes not contain a ContentInfo or CertificationRequest object.";

		if (debug != null)
			debug.exit(16384, className, "toString", s);

		return s;
	}

}
