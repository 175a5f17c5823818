/*
 * Builds S/MIME messages from one PKCS #7 ContentInfo or one PKCS #10 CertificationRequest. It can
 * encrypt or sign that content and then writes it as base64 text under MIME headers, sent over
 * SMTP or saved to files. The content is set once, by a constructor or a content setter, and the
 * public setters refuse when either kind is already present. Recipient certificates build up
 * separately. encrypt, sign and signSignatureOnly each replace the stored ContentInfo with their
 * result and return a MIME-formatted byte array, and mail or writeMailToFile then send or store
 * whatever content is held. The oldTypes flag chooses between the application/x- and application/
 * content types in every header built here.
 */
package com.ibm.security.smime;

import com.ibm.misc.BASE64Encoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.PKCS7;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.X500Name;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Instances carry state from one call to the next: the content, the recipient certificates, the
 * provider name, the header style and the SMTP host. Calls must come in order: content first, then
 * recipients, then encrypt or sign, then mail or writeMailToFile.
 */
public final class SMIMESender implements Cloneable {

	/**
	 * PKCS #7 content to encode; at most one of this and certRequest is meant to be set, and the
	 * public setters throw PKCSException when either already is.
	 */
	private ContentInfo contentInfo;
	/**
	 * PKCS #10 request sent instead of a ContentInfo; when non-null, the header and file-name
	 * logic switch to the PKCS #10 forms.
	 */
	private CertificationRequest certRequest;
	/**
	 * Recipient certificates; null and an empty array both mean none, as hasRecipientCertificate
	 * checks. The add methods grow the array by copying it into a longer one.
	 */
	private Certificate[] recipientCerts;
	/**
	 * Static counter shared by every instance, appended to each multipart boundary and incremented
	 * each time one is made.
	 */
	private static int msgcounter = 0;
	private static final int SMTP_PORT = 25;
	private String mailhost;
	/**
	 * Provider name passed to the ContentInfo, Data, SignedData and SMIMEMessage objects built
	 * here; stays null unless a constructor is given one.
	 */
	private String provider = null;
	/**
	 * Defaults to true, so headers use the application/x-pkcs7-* and application/x-pkcs10 types
	 * until setSMIMEContentType(false) is called.
	 */
	private boolean oldTypes = true;

	/**
	 * Older content types, used while oldTypes is true.
	 */
	private static String oldPKCS7Signature = "application/x-pkcs7-signature";
	private static String oldPKCS7MIME = "application/x-pkcs7-mime";
	private static String oldPKCS10 = "application/x-pkcs10";

	/**
	 * Newer content types without the x- prefix, used while oldTypes is false.
	 */
	private static String newPKCS7Signature = "application/pkcs7-signature";
	private static String newPKCS7MIME = "application/pkcs7-mime";
	private static String newPKCS10 = "application/pkcs10";

	/**
	 * Tracer for entry, exit and error events; it may be null, so each trace call here is guarded
	 * by a null check.
	 */
	private static Debug debug = Debug.getInstance("ibmpkcs");
	private static String className = "com.ibm.security.smime.SMIMESender";

	/**
	 * Starts with no content; a content setter must be called before encrypt, sign, mail or
	 * writeMailToFile.
	 */
	public SMIMESender() {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender");
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Takes a copy of the provider name when it is non-null; otherwise the field stays null.
	 */
	public SMIMESender(String provider) {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    provider);
		}

		if (provider != null) {
			this.provider = new String(provider);
		}

		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Parses an encoded ContentInfo. The provider field is still null at this point, so null is
	 * what is passed.
	 */
	public SMIMESender(byte[] contentEncoding)
	throws IOException {
		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    contentEncoding);
		}
		contentInfo = new ContentInfo(contentEncoding,
		    provider);
		certRequest = null;
		recipientCerts = null;
		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Stores the provider first, so that parsing the encoding below can use it.
	 */
	public SMIMESender(byte[] contentEncoding,
	    String provider)
	throws IOException {
		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    contentEncoding,
				    provider);
		}
		if (provider != null) {
			this.provider = new String(provider);
		}
		// Uses this.provider, so a null argument leaves the field and this value null.
		contentInfo = new ContentInfo(contentEncoding,
		    this.provider);
		certRequest = null;
		recipientCerts = null;
		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Keeps a clone, so later changes to the caller's ContentInfo do not reach this sender; a null
	 * argument throws NullPointerException at the clone call.
	 */
	public SMIMESender(ContentInfo contentInfo) {
		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    contentInfo);
		}
		this.contentInfo = (ContentInfo) contentInfo.clone();
		certRequest = null;
		recipientCerts = null;
		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Same as the ContentInfo constructor, but records the provider first.
	 */
	public SMIMESender(ContentInfo contentInfo,
	    String provider) {
		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    contentInfo,
				    provider);
		}
		if (provider != null) {
			this.provider = new String(provider);
		}
		this.contentInfo = (ContentInfo) contentInfo.clone();
		certRequest = null;
		recipientCerts = null;
		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Keeps a clone of the request; contentInfo stays null so that the PKCS #10 branches apply.
	 */
	public SMIMESender(CertificationRequest certRequest) {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    certRequest);
		}

		contentInfo = null;
		this.certRequest =
		    (CertificationRequest) certRequest.clone();
		recipientCerts = null;

		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	public SMIMESender(CertificationRequest certRequest,
	    String provider) {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    certRequest,
				    provider);
		}
		if (provider != null) {
			this.provider = new String(provider);
		}
		contentInfo = null;
		this.certRequest =
		    (CertificationRequest) certRequest.clone();
		recipientCerts = null;
		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Wraps the whole encoded message as the payload of a new Data ContentInfo, not the
	 * ContentInfo inside it. The message must still contain a ContentInfo, or IOException is
	 * thrown.
	 */
	public SMIMESender(SMIMEMessage message)
	throws IOException {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    message);
		}

		if (message == null) {
			if (debug != null) {
				debug.text(16384L,
					    className, "SMIMESender",
					    "message must be specified.");
			}

			throw new IOException("message must be specified.");
		}

		// The message must carry ContentInfo bytes, even though only getBytes() is used below.
		if (message.getContentInfoBytes() == null) {
			if (debug != null) {
				debug.text(16384L,
					    className, "SMIMESender",
					    "message does not "
					    + "contain a contentInfo object.");
			}

			throw new IOException("message does not "
			    + "contain a contentInfo object.");
		}

		// The full message encoding becomes the data content, so signing or encrypting later acts
		// on the entire message.
		byte[] encoding = message.getBytes();
		contentInfo = new ContentInfo(PKCSOID.DATA_OID,
		    encoding,
		    provider);
		recipientCerts = null;

		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Same as the SMIMEMessage constructor, except that the provider is stored before the checks
	 * and reaches the new ContentInfo.
	 */
	public SMIMESender(SMIMEMessage message,
	    String provider)
	throws IOException {

		if (debug != null) {
			debug.entry(16384L,
				    className, "SMIMESender",
				    message,
				    provider);
		}

		if (provider != null) {
			this.provider = new String(provider);
		}

		if (message == null) {
			if (debug != null) {
				debug.text(16384L,
					    className, "SMIMESender",
					    "message must be specified.");
			}

			throw new IOException("message must be specified.");
		}

		if (message.getContentInfoBytes() == null) {
			if (debug != null) {
				debug.text(16384L,
					    className, "SMIMESender",
					    "message does not "
					    + "contain a contentInfo object.");
			}

			throw new IOException("message does not "
			    + "contain a contentInfo object.");
		}

		byte[] encoding = message.getBytes();
		contentInfo = new ContentInfo(PKCSOID.DATA_OID,
		    encoding,
		    this.provider);
		recipientCerts = null;

		if (debug != null) {
			debug.exit(16384L,
				  className, "SMIMESender");
		}
	}

	/**
	 * Builds a new sender with the same provider and oldTypes and clones of the content. Recipient
	 * certificates and the mailhost are not carried over. Any exception while copying makes this
	 * return null.
	 */
	public Object clone() {
		try {
			if (debug != null) {
				debug.entry(16384L,
					    className, "clone");
			}

			SMIMESender clonedObject =
			    new SMIMESender (provider);
			clonedObject.oldTypes     = this.oldTypes;

			// The fresh sender has neither content set, so these setters pass their already-set
			// checks.
			if (contentInfo != null) {
				clonedObject.setContentInfo(
				    (ContentInfo) contentInfo.clone());
			}

			if (certRequest != null) {
				clonedObject.setCertificationRequest(
				    (CertificationRequest)
				    certRequest.clone());
			}

			if (debug != null) {
				debug.exit(16384L,
					    className, "clone_1",
					    clonedObject);
			}

			return clonedObject;

		} catch (Exception e) {

			if (debug != null) {
				debug.exception(16384L, className,
				    "clone", e);
				debug.exit(16384L,
					    className, "clone_2",
					    null);
			}
		}

		return null;
	}

	/**
	 * Appends one certificate by copying into an array one longer; a null certificate is ignored.
	 */
	private void addRecipientCertificate(Certificate cert) {

		if (debug != null) {
			debug.entry(8192L,
				    className, "addRecipientCertificate",
				    cert);
		}

		if (cert == null) {
			if (debug != null) {
				debug.exit(8192L,
					    className, "addRecipientCertificate_1");
			}
			return;
		}

		// Example: with two stored certificates, a new array of three is made, slots 0 and 1
		// copied and the new certificate placed at index 2.
		if (recipientCerts != null) {

			// add to array
			int length = recipientCerts.length;

			Certificate[] certs =
			    new Certificate[length + 1];

			for (int i = 0; i < length; i++) {
				certs[i] = recipientCerts[i];
			}// end for
			certs[length] = cert;

			recipientCerts = certs;

		} else {

			// create array
			recipientCerts = new Certificate[1];
			recipientCerts[0] = cert;
		}

		if (debug != null) {
			debug.exit(8192L,
				    className, "addRecipientCertificate_2");
		}
	}

	/**
	 * True only for a non-null, non-empty array. encrypt requires this, and mail and
	 * writeMailToFile require it unless a recipient address is given.
	 */
	public boolean hasRecipientCertificate() {

		if (debug != null) {
			debug.entry(16384L,
				    className,
				    "hasRecipientCertificate");
		}

		if (debug != null) {
			debug.exit(16384L,
				  className,
				  "hasRecipientCertificate",
				  (recipientCerts != null
				  && recipientCerts.length > 0));

		}

		return (recipientCerts != null
		    && recipientCerts.length > 0);
	}

	/**
	 * Appends all given certificates after any existing ones; a null or empty array leaves the
	 * list unchanged. Null entries inside the array are kept.
	 */
	public void addRecipientCertificate(Certificate [] certs) {

		if (debug != null) {
			debug.entry(16384L,
				    className, "addRecipientCertificate",
				    certs);
		}

		if (certs == null || certs.length == 0) {
			if (debug != null) {
				debug.exit(16384L,
					    className, "addRecipientCertificate_1");
			}
			return;
		}

		// The first set of certificates is copied into a fresh array, so later changes to the
		// caller's array do not show here.
		if (recipientCerts == null) {

			// create array
			recipientCerts = new Certificate[certs.length];

			for (int i = 0; i < certs.length; i++) {
				recipientCerts[i] = certs[i];
			}// end for

		} else {

			// add to array
			int length = recipientCerts.length;

			// Example: three existing plus two new gives an array of five, with the old ones at
			// 0..2 and the new ones at 3..4.
			Certificate[] newCerts =
			    new Certificate[length + certs.length];

			for (int i = 0; i < length; i++) {
				newCerts[i] = recipientCerts[i];
			}// end for

			for (int i = 0; i < certs.length; i++) {
				newCerts[length + i] = certs[i];
			}// end for

			recipientCerts = newCerts;
		}//end else

		if (debug != null) {
			debug.exit(16384L,
				    className, "addRecipientCertificate_2");
		}
	}

	/**
	 * Replaces the list with just this certificate, or clears it on null.
	 */
	private void setRecipientCertificate(Certificate cert) {

		if (debug != null) {
			debug.entry(8192L,
				    className, "setRecipientCertificate",
				    cert);
		}

		if (cert == null) {
			recipientCerts = null;

			if (debug != null) {
				debug.exit(8192L,
					    className, "setRecipientCertificate_1");
			}
			return;
		}

		recipientCerts = null;
		addRecipientCertificate(cert);

		if (debug != null) {
			debug.exit(8192L,
				    className, "setRecipientCertificate_2");
		}
	}

	/**
	 * Replaces the list with a copy of certs. Null clears it, and an empty array also leaves it
	 * null because the add method returns early.
	 */
	public void setRecipientCertificate(Certificate [] certs) {

		if (debug != null) {
			debug.entry(16384L,
				    className, "setRecipientCertificate",
				    certs);
		}

		if (certs == null) {
			recipientCerts = null;

			if (debug != null) {
				debug.exit(16384L,
					    className, "setRecipientCertificate_1");
			}

			return;
		}

		recipientCerts = null;
		addRecipientCertificate(certs);

		if (debug != null) {
			debug.exit(16384L,
				    className, "setRecipientCertificate_2");
		}
	}

	/**
	 * Unlike the public form, this does not check whether content is already set; it overwrites
	 * contentInfo and clears certRequest.
	 */
	private void setCertificateOnly(Certificate cert)
	throws IOException {

		if (debug != null) {
			debug.entry(8192L,
				    className, "setCertificateOnly",
				    cert);
		}

		if (cert == null) {
			if (debug != null) {
				debug.text(8192L,
					    className, "setCertificateOnly",
					    "Certificate not specified.");
			}
			throw new IllegalArgumentException(
			    "Certificate not specified.");
		}

		// A one-element array is built so that the same SignedData constructor as the public form
		// can be used.
		Certificate[] certs = new Certificate[1];
		certs[0] = cert;

		SignedData signedData = new SignedData(certs,
		    null, provider);

		contentInfo = new ContentInfo(signedData, provider);
		certRequest = null;

		if (debug != null) {
			debug.exit(8192L,
				    className, "setCertificateOnly");
		}
	}

    /**
     * Builds a SignedData that carries the certificates, with null as its second argument, and
     * stores it as the content. getSMIMEType and getFileName then report it by asking that
     * SignedData whether it has only certificates or signer infos.
     */
    public void setCertificateOnly(Certificate[] certs)
    throws IOException, PKCSException {

	if (debug != null) {
		debug.entry(16384L,
			    className, "setCertificateOnly",
			    certs);
	}

	// A null or empty array throws IllegalArgumentException before any state is checked.
	if (certs == null || certs.length == 0) {
		if (debug != null) {
			debug.text(16384L,
				    className, "setCertificateOnly",
				    "Certificates not specified.");
		}

		throw new IllegalArgumentException(
		    "Certificates not specified.");
	}

	if (contentInfo != null) {

		if (debug != null) {
			debug.text(16384L,
				    className, "setCertificateOnly",
				    "ContentInfo value "
				    + "already set.");
		}
		throw new PKCSException(
		    "ContentInfo value already set.");
	}

	if (certRequest != null) {

		if (debug != null) {
			debug.text(16384L,
				    className, "setCertificateOnly",
				    "CertificationRequest value "
				    + "already set.");
		}

		throw new PKCSException("CertificationRequest value "
		    + "already set.");
	}

	// With no signer, this content is not Data, so a later encrypt or sign is rejected by their
	// isData checks.
	SignedData signedData = new SignedData(certs,
	    null, provider);

	contentInfo = new ContentInfo(signedData, provider);
	certRequest = null;

	if (debug != null) {
		debug.exit(16384L,
			    className, "setCertificateOnly");
	}
    }

    /**
     * Stores a clone of the given ContentInfo. It fails with PKCSException when content of either
     * kind is already set, and with IllegalArgumentException on null.
     */
    public void setContentInfo(ContentInfo contentInfo)
    throws PKCSException {
        if (debug != null) {
            debug.entry(16384L,
                className, "setContentInfo",
                contentInfo);
        }

        // The already-set checks come before the null check, so an occupied sender reports
        // PKCSException even for a null argument.
        if (this.contentInfo != null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "setContentInfo",
                    "ContentInfo value already set.");
            }
            throw new PKCSException(
                "ContentInfo value already set.");
        }

        if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "setContentInfo",
                    "CertificationRequest value already set.");
            }
            throw new PKCSException("CertificationRequest value already set.");
        }

        if (contentInfo == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "setContentInfo",
                    "ContentInfo not specified.");
            }
            throw new IllegalArgumentException("ContentInfo not "
                + "specified.");
        }

        this.contentInfo =
            (ContentInfo) contentInfo.clone();
        certRequest = null;

        if (debug != null) {
            debug.exit(16384L,
                className, "setContentInfo");
        }
    }

    /**
     * Returns a clone, so callers cannot change the stored content; returns null when no
     * ContentInfo is held, including when a request is held.
     */
    public ContentInfo getContentInfo() {

        if (debug != null) {
            debug.entry(16384L,
                className, "getContentInfo");
        }

        if (contentInfo == null) {
            if (debug != null) {
                debug.exit(16384L,
                    className, "getContentInfo_1",
                    null);
            }
            return null;
        }

        if (debug != null) {
            debug.exit(16384L,
                className, "getContentInfo_2",
                contentInfo.clone());
        }

        return (ContentInfo)contentInfo.clone();
    }

    /**
     * Stores a clone of the request; it refuses when either kind of content is already present,
     * and throws IllegalArgumentException for null.
     */
    public void setCertificationRequest
        (CertificationRequest certRequest)
        throws PKCSException {

        if (debug != null) {
            debug.entry(16384L,
                className, "setCertificationRequest",
                certRequest);
        }

        if (contentInfo != null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "setCertificationRequest",
                    "ContentInfo value already set.");
            }

            throw new PKCSException("ContentInfo value "
                + "already set.");
        }

        if (this.certRequest != null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "setCertificationRequest",
                    "CertificationRequest value already set.");
            }

            throw new PKCSException("CertificationRequest value "
                + "already set.");
        }

        if (certRequest == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "setCertificationRequest",
                    "certRequest not specified.");
            }

            throw new IllegalArgumentException("certRequest "
                + "not specified.");
        }

        contentInfo = null;
        this.certRequest =
            (CertificationRequest) certRequest.clone();

        if (debug != null) {
            debug.exit(16384L,
                className, "setCertificationRequest");
        }
    }

    /**
     * Returns the stored request itself, not a clone, so a caller's changes reach this sender.
     */
    public CertificationRequest getCertificationRequest() {
            if (debug != null) {
                debug.entry(16384L,
                className, "getCertificationRequest");
            }
            if (debug != null) {
                debug.exit(16384L,
                className, "getCertificationRequest",
                certRequest);
            }
        return certRequest;
    }

    /**
     * The host is used as given for the SMTP socket and the HELO line; mail checks it for line
     * breaks before connecting.
     */
    public void setMailhost(String mailhost) {

        if (debug != null) {
            debug.entry(16384L,
                className, "setMailhost", mailhost);
        }

        this.mailhost = mailhost;

        if (debug != null) {
            debug.exit(16384L,
                className, "setMailhost");
        }
    }

    public String getMailhost() {
            if (debug != null) {
                debug.entry(16384L,
                className, "getMailhost");
            }
            if (debug != null) {
                debug.exit(16384L,
                className, "getMailhost");
            }
        return mailhost;
    }

    /**
     * Wraps a plain-text message in a Data ContentInfo, with a text/plain us-ascii Content-Type
     * header and a blank line in front. It refuses when content is already set and throws on null.
     */
    public void setMessageWithHeader(String message) throws PKCSException {
	    if (debug != null) {
		    debug.entry(16384L,
				className, "setMessageWithHeader",
				message);
	    }

	    if (contentInfo != null) {
		    if (debug != null) {
			    debug.text(16384L,
				       className, "setMessageWithHeader",
				       "ContentInfo value "
				       + "already set.");
		    }
		    throw new PKCSException(
			    "ContentInfo value already set.");
	    }

	    if (certRequest != null) {
		    if (debug != null) {
			    debug.text(16384L,
				       className, "setMessageWithHeader",
				       "CertificationRequest value "
				       + "already set.");
		    }
		    throw new PKCSException("CertificationRequest value already "
					    + "set.");
	    }

	    if (message == null) {
		    if (debug != null) {
			    debug.text(16384L,
				       className, "setMessageWithHeader",
				       "Message not specified.");
		    }
		    throw new IllegalArgumentException("Message not "
						       + "specified.");
	    }

	    String charsetEncoding = "us-ascii";
	    String contentType     = "text/plain";

	    // Example: "Hi" becomes Content-Type: text/plain; charset="us-ascii" followed by CR LF CR
	    // LF and then Hi. When signSignatureOnly is used, these bytes form the first part of the
	    // multipart message.
	    String dataWithHeader =
			"Content-Type: "
		    + contentType
		    + "; charset=\""
		    + charsetEncoding
		    + "\""
		    + "\r\n"
		    + "\r\n"
		    + message;

	    Data content = new Data(provider);

	    try {
		    // ISO-8859-1 maps each char to one byte; characters outside that range come out as
		    // '?'. The platform default encoding is only a fallback.
		    content.setData(dataWithHeader.getBytes("8859_1"));

	    } catch (UnsupportedEncodingException e) {
		    if (debug != null) {
			    debug.exception(16384L,
					    className, "setMessageWithHeader",
					    e);
		    }

		    content.setData(dataWithHeader.getBytes());
	    }

	    contentInfo = new ContentInfo(content, provider);

	    if (debug != null) {
		    debug.exit(16384L,
			       className, "setMessageWithHeader");
	    }
    }

    /**
     * True selects the application/x- content types in every header built afterwards; false
     * selects the application/ types.
     */
    public void setSMIMEContentType(boolean oldTypes) {
            this.oldTypes  = oldTypes;
    }

    public boolean getSMIMEContentType() {
            return oldTypes;
    }

    /**
     * Looks up the algorithm name and key size for the numeric code through SMIME, then delegates
     * to the string form.
     */
    public byte[] encrypt(int encryptionAlgorithmCode)
    throws PKCSException, IOException,
    NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L,
                className, "encrypt",
                new Integer(encryptionAlgorithmCode));
        }
        String encryptionAlgorithm =
            SMIME.getEncryptionAlgorithm
                (encryptionAlgorithmCode);
        int encryptionKeySize = SMIME.getEncryptionKeySize
            (encryptionAlgorithmCode);
        byte[] returnValue = encrypt(encryptionAlgorithm, encryptionKeySize);
        if (debug != null) {
            debug.exit(16384L,
                className, "encrypt",
                returnValue);
        }
        return returnValue;
    }

    /**
     * Encrypts the stored Data content for every recipient certificate and returns the MIME header
     * followed by the base64 encoding of the result. It needs a Data ContentInfo, no request and
     * at least one recipient certificate.
     */
    public byte[] encrypt(String encryptionAlgorithm,
    int encryptionKeySize)
    throws PKCSException, IOException,
    NoSuchAlgorithmException {

        if (debug != null) {
            debug.entry(16384L,
                className, "encrypt",
                encryptionAlgorithm,
                new Integer(encryptionKeySize));
        }

        if (contentInfo == null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "encrypt",
                    "ContentInfo must be specified.");
            }

            throw new PKCSException("ContentInfo must "
                + "be specified.");
        }

        if (certRequest != null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "encrypt",
                    "CertificationRequest must not be specified.");
            }

            throw new PKCSException("CertificationRequest must not be "
                + "specified.");
        }

        // The algorithm is checked only after the content checks, so a missing ContentInfo is
        // reported first.
        if (encryptionAlgorithm == null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "encrypt",
                    "encryptionAlgorithm not specified.");
            }

            throw new IllegalArgumentException("encryptionAlgorithm "
                + "not specified.");
        }

        if (!hasRecipientCertificate()) {
            if (debug != null) {
                debug.text(16384L,
                    className, "encrypt",
                    "One or more recipient certificates must be "
                    + "specified.");
            }

            throw new IllegalArgumentException("One or more "
                + "recipient certificates must be "
                + "specified.");
        }

        // Only plain Data can be encrypted; content that is already signed or enveloped is
        // refused, naming its type in the message.
        if (!contentInfo.isData()) {

            if (debug != null) {
                debug.text(16384L,
                    className, "encrypt",
                    "ContentInfo must be of the Data type.  "
                    + "Instead it is of type "
                    + contentInfo.getContentTypeString() + ".");
            }

            throw new PKCSException("ContentInfo must be of the Data "
                + "type.  Instead it is of type "
                + contentInfo.getContentTypeString() + ".");
        }

        // The result replaces the stored ContentInfo, so the header, getBase64Content and any
        // later mail call all describe the encrypted form.
        contentInfo = contentInfo.encrypt(recipientCerts,
            encryptionAlgorithm, encryptionKeySize);

        // Built after the replacement, so getSMIMEType inside it sees the new content type.
        String messageHeader = createMessageHeader("smime.p7m");
        byte[] headerBytes = null;

        try {
            headerBytes = messageHeader.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {

            if (debug != null) {
                debug.exception(16384L,
                    className, "encrypt",
                    e);
            }

            headerBytes = messageHeader.getBytes();
        }

        ByteArrayOutputStream encryptedMessage =
            new ByteArrayOutputStream();
        // The header ends with a blank line, so the base64 text written next becomes the body. The
        // result is a standalone MIME entity that mail(byte[],...) can send after its own headers.
        encryptedMessage.write(headerBytes);
        encryptedMessage.write(getBase64Content());

        byte[] returnValue = encryptedMessage.toByteArray();

        if (debug != null) {
            debug.exit(16384L,
                className, "encrypt",
                returnValue);
        }

        return returnValue;
    }

    /**
     * Signs the Data content with the given certificate and key and stores the resulting
     * ContentInfo. It returns one MIME entity: the header and the base64 of the whole signed
     * structure, with the content inside it.
     */
    public byte[] sign(Certificate cert,
    String digestSignatureAlgorithm,
    PrivateKey key)
    throws PKCSException, IOException,
    NoSuchAlgorithmException {

        if (debug != null) {
            Object[] input = new Object[] {
                cert,
                digestSignatureAlgorithm,
                key };

            debug.entry(16384L,
                className, "sign",
                input);
        }

        // The algorithm is checked first here, before the content, which is the reverse of
        // encrypt.
        if (digestSignatureAlgorithm == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "sign",
                    "digestSignatureAlgorithm not specified.");
            }

            throw new IllegalArgumentException("digestSignature"
                + "Algorithm not specified.");
        }

        if (contentInfo == null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "sign",
                    "ContentInfo must be specified.");
            }

            throw new PKCSException("ContentInfo must "
                + "be specified.");
        }

        if (certRequest != null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "sign",
                    "CertificationRequest must not "
                    + "be specified.");
            }

            throw new PKCSException("CertificationRequest "
                + "must not be specified.");
        }

        if (!contentInfo.isData()) {

            if (debug != null) {
                debug.text(16384L,
                    className, "sign",
                    "ContentInfo must be of the Data type.  "
                    + "Instead it is of type "
                    + contentInfo.getContentTypeString() + ".");
            }

            throw new PKCSException("ContentInfo must be of the Data "
                + "type.  Instead it is of type "
                + contentInfo.getContentTypeString() + ".");
        }

        // The signed result replaces the Data content, so a second sign or encrypt on this sender
        // fails the isData check if the result is not Data.
        contentInfo = contentInfo.sign(cert,
            digestSignatureAlgorithm, key, false);

        String messageHeader = createMessageHeader("smime.p7m");
        byte[] headerBytes = null;

        try {
            headerBytes = messageHeader.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {

            if (debug != null) {
                debug.exception(16384L,
                    className, "sign",
                    e);
            }

            headerBytes = messageHeader.getBytes();
        }

        ByteArrayOutputStream signedMessage =
            new ByteArrayOutputStream();
        signedMessage.write(headerBytes);
        signedMessage.write(getBase64Content());

        byte[] returnValue = signedMessage.toByteArray();

        if (debug != null) {
            debug.exit(16384L,
                className, "sign",
                returnValue);
        }

        return returnValue;
    }

    /**
     * Same as the full form with includeSMIMECapabilities set to true.
     */
    public byte[] signSignatureOnly(Certificate cert,
    String digestSignatureAlgorithm,
    PrivateKey key)
    throws PKCSException, IOException,
    NoSuchAlgorithmException {
        return signSignatureOnly(cert, digestSignatureAlgorithm,
            key, true);
    }//end method

    /**
     * Produces a multipart/signed message. The original data bytes are sent as they are, and a
     * second part carries a base64 SignedData with the content removed. The stored ContentInfo
     * becomes that SignedData.
     */
    public byte[] signSignatureOnly(Certificate cert,
    String digestSignatureAlgorithm, PrivateKey key,
    boolean includeSMIMECapabilities)
    throws PKCSException, IOException,
    NoSuchAlgorithmException {

        if (debug != null) {
            Object[] input = new Object[] {
                cert,
                digestSignatureAlgorithm,
                key };

            debug.entry(16384L,
                className,
                "signSignatureOnly",
                input);
        }

        if (digestSignatureAlgorithm == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "signSignatureOnly",
                    "digestSignatureAlgorithm must be specified.");
            }
            throw new IllegalArgumentException("digestSignatureAlgorithm "
                + "must be specified.");
        }

        if (contentInfo == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "signSignatureOnly",
                    "ContentInfo must be specified.");
            }
            throw new PKCSException("ContentInfo must "
                + "be specified.");
        }

        if (certRequest != null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "signSignatureOnly",
                    "CertificationRequest must not "
                    + "be specified.");
            }
            throw new PKCSException("CertificationRequest "
                + "must not be specified.");
        }

        if (!contentInfo.isData()) {
            if (debug != null) {
                debug.text(16384L,
                    className, "signSignatureOnly",
                    "ContentInfo must be of the Data type.  "
                    + "Instead it is of type "
                    + contentInfo.getContentTypeString() + ".");
            }
            throw new PKCSException("ContentInfo must be of the "
                + "Data type.  "
                + "Instead it is of type "
                + contentInfo.getContentTypeString() + ".");
        }

        // The Data must be captured now, because the stored contentInfo is replaced below and the
        // new SignedData has its content removed. Without this, the first part could not be
        // written.
        Data content = (Data) contentInfo.getContent();

        // The signature is computed over the current contentInfo before removeContent strips it,
        // so the second part holds only the signature and its certificates.
        SignedData signedData = new SignedData(cert, contentInfo,
            digestSignatureAlgorithm, key, false, provider);
        signedData.removeContent();
        contentInfo = new ContentInfo(signedData, provider);

        // Fixed name for the signature part. createMultipartMessageFileHeader adds a
        // Content-Description line only for this exact name.
        String fileName = "smime.p7s";
        String multipartBoundary = createBoundary();

        // Leading CR LF, so that the line break before each boundary belongs to the boundary and
        // not to the signed data.
        String bodyBoundary = "\r\n--" + multipartBoundary + "\r\n";
        byte[] bodyBoundaryBytes = null;

        try {
            bodyBoundaryBytes = bodyBoundary.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            if (debug != null) {
                debug.exception(16384L,
                    className, "signSignatureOnly",
                    e);
            }

            bodyBoundaryBytes = bodyBoundary.getBytes();
        }

        // The digest part of the combined algorithm name, as returned by PKCS7.getDigestAlgorithm,
        // becomes the micalg parameter.
        String headerString =
            createMultipartMessageHeader(PKCS7.
                getDigestAlgorithm(digestSignatureAlgorithm),
            multipartBoundary);

        // The text goes after the headers' blank line and before the first boundary, so it becomes
        // the multipart preamble.
        if (includeSMIMECapabilities) {
            headerString = headerString
            + "This is a cryptographically signed message in MIME format.\r\n";
        }

        byte[] multipartHeaderBytes = null;

        try {
            multipartHeaderBytes = headerString.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            if (debug != null) {
                debug.exception(16384L,
                    className, "signSignatureOnly",
                    e);
            }

            multipartHeaderBytes = headerString.getBytes();
        }

        headerString = createMultipartMessageFileHeader(fileName);
        byte[] partHeaderBytes = null;

        try {
            partHeaderBytes = headerString.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            if (debug != null) {
                debug.exception(16384L,
                    className, "signSignatureOnly",
                    e);
            }

            partHeaderBytes = headerString.getBytes();
        }

        String closingString = "\r\n--" + multipartBoundary + "--\r\n";
        byte[] closingBytes = null;

        try {
            closingBytes = closingString.getBytes("8859_1");
        } catch (UnsupportedEncodingException e) {
            if (debug != null) {
                debug.exception(16384L,
                    className, "signSignatureOnly",
                    e);
            }
            closingBytes = closingString.getBytes();
        }

        // Order of the output: multipart header, optional preamble, boundary, original data,
        // boundary, signature part header, base64 signature, closing boundary with trailing "--".
        ByteArrayOutputStream signedMessage =
            new ByteArrayOutputStream();
        signedMessage.write(multipartHeaderBytes);
        signedMessage.write(bodyBoundaryBytes);

        // The data goes in unencoded. When it came from setMessageWithHeader, it begins with its
        // own Content-Type header, so the first part has proper part headers.
        signedMessage.write(content.getData());// message

        signedMessage.write(bodyBoundaryBytes);
        signedMessage.write(partHeaderBytes);
        signedMessage.write(getBase64Content());// signature block
        signedMessage.write(closingBytes);

        byte[] returnValue = signedMessage.toByteArray();

        if (debug != null) {
            debug.exit(16384L,
                className,
                "signSignatureOnly",
                returnValue);
        }

        return returnValue;
    }//end method

    /**
     * Joins the current second, the millisecond and the shared counter without separators.
     * Example: second 7, millisecond 45 and counter 3 give "----boundary7453", and the counter
     * then becomes 4.
     */
    private String createBoundary() {
            if (debug != null) {
            debug.entry(8192L,
                className, "createBoundary");
            }

        Calendar calendar = Calendar.getInstance();
        long seconds  = calendar.get(Calendar.SECOND);
        long mseconds = calendar.get(Calendar.MILLISECOND);
        String boundary = "----boundary"
            + seconds + mseconds + msgcounter++;

        if (debug != null) {
            debug.exit(8192L,
                className, "createBoundary", boundary);
        }

        return boundary;
    }//end method

    /**
     * Returns the DER encoding of the stored ContentInfo, or of the request when no ContentInfo is
     * set, as base64 bytes. One of the two must be set; mail and writeMailToFile check this first.
     */
    public byte[] getBase64Content() throws IOException {

        DerOutputStream contentEncoding = new DerOutputStream();

            if (debug != null) {
            debug.entry(16384L,
                className, "getBase64Content");
            }

        // ContentInfo takes priority, matching the mutual exclusion kept by the setters.
        if (contentInfo != null) {
            contentInfo.encode(contentEncoding);
        } else {
            certRequest.encode(contentEncoding);
        }
        byte[] encoding = contentEncoding.toByteArray();
            if (debug != null) {
            debug.exit(16384L,
                className, "getBase64Content",
                getBase64(encoding));
            }
        return getBase64(encoding);
    }

    /**
     * Encodes the whole byte array with BASE64Encoder into a memory buffer and returns its bytes;
     * the output holds only base64 characters and whatever line breaks the encoder adds.
     */
    private byte[] getBase64(byte[] bytes)
    throws IOException {

        ByteArrayOutputStream base64Bytes =
            new ByteArrayOutputStream();

        if (debug != null) {
            debug.entry(8192L,
                className, "getBase64",
                bytes);
        }

        BASE64Encoder encoder = new BASE64Encoder();
        encoder.encode(bytes, base64Bytes);
        byte[] returnValue = base64Bytes.toByteArray();

        if (debug != null) {
            debug.exit(8192L,
                className, "getBase64",
                returnValue);
        }

        return returnValue;
    }//end method

    /**
     * Builds the top-level multipart/signed header lines, followed by the blank line that ends the
     * header block.
     */
    private String createMultipartMessageHeader
        (String digestAlgorithm, String multipartBoundary) {
        if (debug != null) {
            debug.entry(8192L,
                className, "createMultipartMessageHeader",
                digestAlgorithm, multipartBoundary);
        }

        String algorithm = digestAlgorithm;

        // Normalises common spellings: "MD5" becomes "md5", and "SHA", "SHA1" or "sha-1" become
        // "sha1". Any other name, for example "SHA256", is used unchanged.
        if (algorithm.equalsIgnoreCase("md5")) {
            algorithm = "md5";
        } else if (algorithm.equalsIgnoreCase("sha")
            || algorithm.equalsIgnoreCase("sha1")
            || algorithm.equalsIgnoreCase("sha-1")) {

            algorithm = "sha1";
        } //end else

        String multipartHeader =
            "Content-Type: multipart/signed;";

        // The protocol parameter names the signature part's type and uses the same old or new form
        // as createMultipartMessageFileHeader, so the two agree.
        if (oldTypes) {
            multipartHeader = multipartHeader
            + " protocol=\"" + oldPKCS7Signature + "\";";
            } else {
                multipartHeader = multipartHeader
                + " protocol=\"" + newPKCS7Signature + "\";";
            }//end else

            multipartHeader = multipartHeader
                + " micalg="
                + algorithm
                + ";"
                + " boundary="
                + "\""
                + multipartBoundary
                + "\""
                + "\r\n";

            // This extra CR LF ends the header block, so whatever is written next, either the
            // preamble or the first boundary, falls in the body.
            multipartHeader = multipartHeader
            + "\r\n";

        if (debug != null) {
            debug.exit(8192L,
                className, "createMultipartMessageHeader",
                multipartHeader);
        }

        return multipartHeader;
    }//end method

    /**
     * Builds the headers of the signature part: Content-Type with its name, base64 transfer
     * encoding, an attachment disposition and an optional description, followed by the blank line.
     */
    private String createMultipartMessageFileHeader(String fileName) {

        if (debug != null) {
            debug.entry(8192L,
                className, "createMultipartMessageFileHeader",
                fileName);
        }
        String multipartHeader =
            "Content-Type:";
        if (oldTypes) {
            multipartHeader = multipartHeader
                + " "
                + oldPKCS7Signature
                + ";";

        } else {
            multipartHeader = multipartHeader
                + " "
                + newPKCS7Signature
                + ";";
        }

        multipartHeader = multipartHeader
        + " name=\"" + fileName + "\"" + "\r\n";

        multipartHeader = multipartHeader
        + "Content-Transfer-Encoding: base64" + "\r\n";

        multipartHeader = multipartHeader
        + "Content-Disposition: attachment;"
        + " filename=\""
        + fileName
        + "\""
        + "\r\n";

        // Only the "smime.p7s" name gets the description line; any other file name omits it.
        if (fileName.equals("smime.p7s")) {
            multipartHeader = multipartHeader
            + "Content-Description: S/MIME Cryptographic Signature"
            + "\r\n";
        }

        multipartHeader = multipartHeader
        + "\r\n";

        if (debug != null) {
            debug.exit(8192L,
                className,
                "createMultipartMessageFileHeader",
                multipartHeader);
        }

        return multipartHeader;
    }

    /**
     * Builds the MIME entity headers for the stored content, followed by the blank line. A request
     * gets a pkcs10 type; a ContentInfo gets a pkcs7-mime type with an smime-type parameter.
     */
    private String createMessageHeader (String fileName) {

        if (debug != null) {
            debug.entry(16384L,
                className, "createMessageHeader",
                fileName);
        }

        String messageHeader = "";

        // In the PKCS #10 form the name and filename values are not quoted, unlike the PKCS #7
        // form below.
        if (certRequest != null) {
            messageHeader =
                "Content-Type:";
            if (oldTypes) {
                messageHeader = messageHeader
                    + " " + oldPKCS10
                    + "; name=" + fileName + "\r\n";

            } else {
                messageHeader = messageHeader
                    + " " + newPKCS10 + "; name="
                    + fileName + "\r\n";

            }

            messageHeader = messageHeader
            + "Content-Transfer-Encoding: base64" + "\r\n";

            messageHeader = messageHeader
            + "Content-Disposition: attachment;"
            + " filename="
            + fileName
            + "\r\n";

        } else {

            // getSMIMEType throws IllegalArgumentException for content that is neither SignedData
            // nor EnvelopedData, so plain Data cannot reach mail or writeMailToFile until it has
            // been signed, encrypted or made certs-only.
            String smimeType = getSMIMEType();

            messageHeader =
                "Content-Type:";
            if (oldTypes) {
                messageHeader = messageHeader
                    + " "
                    + oldPKCS7MIME
                     + ";";
            } else {
                messageHeader = messageHeader
                    + " "
                    + newPKCS7MIME
                + ";";
            }

            messageHeader = messageHeader
                + " smime-type=";
            messageHeader = messageHeader
            + smimeType;

            messageHeader = messageHeader
            + ";";

            messageHeader = messageHeader
            + " name="
            + "\""
            + fileName
            + "\""
            + "\r\n";

            messageHeader = messageHeader
            + "Content-Transfer-Encoding: base64" + "\r\n";

            messageHeader = messageHeader
            + "Content-Disposition: attachment;"
            + " filename="
            + "\""
            + fileName
            + "\""
            + "\r\n";

            // The description line is added only for enveloped content.
            if (contentInfo.isEnvelopedData()) {
                messageHeader = messageHeader
                + "Content-Description: S/MIME Encrypted Message"
                + "\r\n";
            }
        }

        // The blank line that ends the header block; the base64 body follows it directly.
        messageHeader = messageHeader
        + "\r\n";

        if (debug != null) {
            debug.exit(16384L,
                className, "createMessageHeader",
                messageHeader);
        }

        return messageHeader;
    }//end method

    /**
     * Chooses the smime-type parameter: null for a request, "certs-only" or "signed-data" for
     * SignedData depending on hasCertificatesOnly, and "enveloped-data" for EnvelopedData. Any
     * other type throws IllegalArgumentException. It needs a request or a ContentInfo to be set.
     */
    public String getSMIMEType() {

        if (debug != null) {
            debug.entry(16384L,
                className, "getSMIMEType");
        }

        String type = null;

        // With a request there is no smime-type; createMessageHeader does not call this method in
        // that case.
        if (certRequest != null) {
            if (debug != null) {
                debug.exit(16384L,
                    className, "getSMIMEType_1",
                    type);
            }//end if

            return type;
        }//end if

        if (contentInfo.isSignedData()) {

            SignedData signedData =
                (SignedData) contentInfo.getContent();

            if (signedData.hasCertificatesOnly()) {
                type = "certs-only";

                if (debug != null) {
                    debug.exit(16384L,
                        className, "getSMIMEType_2",
                        type);
                }

                return type;
            } else {
                type = "signed-data";

                if (debug != null) {
                    debug.exit(16384L,
                        className, "getSMIMEType_3",
                        type);
                }

                return type;
            }
        } else if (contentInfo.isEnvelopedData()) {
            type = "enveloped-data";

            if (debug != null) {
                debug.exit(16384L,
                    className, "getSMIMEType_4",
                    type);
            }

            return type;

        } else {

            if (debug != null) {
                debug.text(16384L,
                    className, "getSMIMEType",
                    "Unknown/Unsupported smime-type for "
                    + "ContentInfo of type "
                    + contentInfo.getContentTypeString());
            }

            throw new IllegalArgumentException("Unknown/Unsupported "
                + "smime-type for ContentInfo of type "
                + contentInfo.getContentTypeString());
        }
    }// end method

    /**
     * Chooses the attachment name from the content: "smime.p10" for a request; for SignedData,
     * "smime.p7c" without signer infos, "smime.p7s" without content, otherwise "smime.p7m";
     * "smime.p7m" for EnvelopedData; "smime.dat" for anything else.
     */
    public String getFileName() {

        if (debug != null) {
            debug.entry(16384L,
                className, "getFileName");
        }

        String fileName = null;

        if (certRequest != null) {
            fileName = "smime.p10";

            if (debug != null) {
                debug.exit(16384L,
                    className, "getFileName_1",
                    fileName);
            }

            return fileName;
        }

        if (contentInfo.isSignedData()) {

            SignedData signedData =
                (SignedData) contentInfo.getContent();

            // Checked before hasContent, so certificates-only SignedData is named p7c whether or
            // not it carries content.
            if (!signedData.hasSignerInfos()) {
                fileName = "smime.p7c";

                if (debug != null) {
                    debug.exit(16384L,
                        className, "getFileName_2",
                        fileName);
                }

                return fileName;
            }

            if (!signedData.hasContent()) {
                fileName = "smime.p7s";

                if (debug != null) {
                    debug.exit(16384L,
                        className, "getFileName_3",
                        fileName);
                }

                return fileName;
            }

            fileName = "smime.p7m";
            if (debug != null) {
                debug.exit(16384L,
                    className, "getFileName_4",
                    fileName);
            }

            return fileName;

        } else if (contentInfo.isEnvelopedData()) {
            fileName = "smime.p7m";

            if (debug != null) {
                debug.exit(16384L,
                    className, "getFileName_5",
                    fileName);
            }

            return fileName;

        } else {
            fileName = "smime" + ".dat";

            if (debug != null) {
                debug.exit(16384L,
                    className, "getFileName_6",
                    fileName);
            }

            return fileName;
        }
    }// end method

    /**
     * Parses pkcs7Bytes as an SMIMEMessage only so that the ContentInfo overload can tell whether
     * it is enveloped. Null bytes pass a null ContentInfo, which counts as not enveloped.
     */
    private Vector getEmailAddress(String recipientAddress,
    byte[] pkcs7Bytes)
    throws PKCSException, IOException {

        ContentInfo contentInfo = null;

        if (debug != null) {
            debug.entry(8192L,
                className, "getEmailAddress",
                recipientAddress, pkcs7Bytes);
        }

        if (pkcs7Bytes != null) {

            SMIMEMessage message =
                new SMIMEMessage (pkcs7Bytes, provider);
            contentInfo = message.getContentInfo();
        }

        if (debug != null) {
            debug.exit(8192L,
                className, "getEmailAddress",
                getEmailAddress(recipientAddress,
                    contentInfo));
        }

        return getEmailAddress(recipientAddress,
            contentInfo);
    }

    /**
     * Collects one address per recipient certificate that yields one, in array order and with
     * duplicates kept. The given recipientAddress is appended unless a certificate already matched
     * it or the content is enveloped. For enveloped content an unmatched address throws
     * PKCSException.
     */
    private Vector getEmailAddress(String recipientAddress,
    ContentInfo contentInfo)
    throws PKCSException, IOException {

        if (debug != null) {
            debug.entry(8192L,
                className, "getEmailAddress",
                recipientAddress, contentInfo);
        }

        Vector addresses = new Vector();

        boolean isEncryptionContentInfo = false;

        if (contentInfo != null) {
            isEncryptionContentInfo = contentInfo.isEnvelopedData();
        }

        boolean found = false;
        int size = 0;

        if (recipientCerts != null) {
            size = recipientCerts.length;
        }

        // Certificates with no usable address are skipped, so the list can be shorter than the
        // certificate array, or empty.
        for (int i = 0; i < size; i++) {

            String address =
                getEmailAddress(recipientCerts[i]);

            if (address != null) {
                addresses.add(address);

                if (recipientAddress != null) {

                    if (recipientAddress
                        .equalsIgnoreCase(address)) {

                        found = true;
                    }
                }
            }
        }//end for

        //If address is non-null and
        //if found is false and
        //if the contentInfo object is
        // not of the enveloped data type:
        if (recipientAddress != null && !found
            && (!isEncryptionContentInfo)) {
            // Example: certificates giving a@x and b@y. recipientAddress "c@z" with signed content
            // yields a@x, b@y and c@z, while with enveloped content it throws. "A@X" yields only
            // a@x and b@y, using the certificate's spelling.
            addresses.add(recipientAddress);
            found = true;
        }//end if

        // Reached only for enveloped content, since every other case set found to true just above.
        if (recipientAddress != null && !found) {

            if (debug != null) {
                debug.text(8192L,
                    className, "getEmailAddress",
                    "Could not find "
                    + recipientAddress
                    + " in the e-mail addresses "
                    + "for the certificates stored "
                    + "with this EnvelopedData object.");
            }

            throw new PKCSException("Could not find "
                + recipientAddress
                + " in the e-mail addresses "
                + "for the certificates stored "
                + "with this EnvelopedData object.");
        }

        if (debug != null) {
            debug.exit(8192L,
                className, "getEmailAddress",
                addresses);
        }

        return addresses;
    }

    /**
     * Finds an e-mail address for one certificate: first the email attribute of the subject name,
     * then a general name from the extension read below. It returns null for a null certificate or
     * when neither step succeeds, and throws PKCSException for non-X.509 certificates.
     */
    private String getEmailAddress(Certificate cert)
    throws PKCSException, IOException {

        String returnValue = null;

        if (debug != null) {
            debug.entry(8192L,
                className, "getEmailAddress",
                cert);
        }

        if (cert == null) {
            if (debug != null) {
                debug.exit(8192L,
                    className, "getEmailAddress_1",
                    returnValue);
            }
            return returnValue;
        }

        if (!(cert instanceof X509Certificate)) {

            if (debug != null) {
                debug.text(8192L,
                    className, "getEmailAddress",
                    "cert must be of type X509Certificate");
            }

            throw new PKCSException("cert must be of type "
                + "X509Certificate");
        }//end if

        X509Certificate X509Cert = (X509Certificate) cert;

        // The subject is rebuilt from its string form into an X500Name so that getEmail can pick
        // out the email attribute.
        X500Name subjectName =
            new X500Name(X509Cert.getSubjectDN().getName());

        returnValue = subjectName.getEmail();

        if (returnValue != null) {

            if (debug != null) {
                debug.exit(8192L,
                    className, "getEmailAddress_2",
                    returnValue);
            }

            return returnValue;
        }//end if

        byte[] altNameValue = null;

        try {
            // Extension lookup failures are traced and treated like a missing extension, which
            // returns null.
            altNameValue = X509Cert
            .getExtensionValue("2.5.29.17");
        } catch (Exception ex) {
            if (debug != null) {
                debug.exception(8192L,
                    className, "getEmailAddress",
                    ex);
            }//end if
        }

        if (altNameValue == null) {
            if (debug != null) {
                debug.exit(8192L,
                    className, "getEmailAddress_3",
                    returnValue);
            }

            return returnValue;
        }

        // The raw extension bytes are wrapped in a DerValue and parsed as GeneralNames; a parse
        // failure is traced and leads to a null result.
        DerValue altNameDer = new DerValue(altNameValue);

        GeneralNames altName = null;

        try {
            altName = new GeneralNames(altNameDer);
        } catch (GeneralNamesException e) {

            if (debug != null) {
                debug.exception(8192L,
                    className, "getEmailAddress",
                    e);
            }
        }

        if (altName == null) {
            if (debug != null) {
                debug.exit(8192L,
                    className, "getEmailAddress_4",
                    returnValue);
            }

            return returnValue;
        }

        GeneralName generalName = null;

        try {
            // Only the general name at index 1 is used, and its toString form becomes the address;
            // other entries are not examined.
            generalName = altName.getGeneralName(1);
        } catch (GeneralNamesException e) {

            if (debug != null) {
                debug.exception(8192L,
                    className, "getEmailAddress",
                    e);
            }

        }

        if (generalName == null) {

            if (debug != null) {
                debug.exit(8192L,
                    className, "getEmailAddress_5",
                    returnValue);
            }

            return returnValue;
        }

        returnValue = generalName.toString();

        if (debug != null) {
            debug.exit(8192L,
                className, "getEmailAddress_6",
                returnValue);
        }

        return returnValue;
    }

    /**
     * Sends the stored content as one SMTP transaction per recipient address. It connects to
     * mailhost on port 25 and sends the mail header, the MIME header and the base64 body. A
     * refusal or I/O error stops the loop, so earlier recipients have already been sent.
     */
    public void mail(String senderAddress,
    String recipientAddress,
    String subject)
    throws PKCSException, IOException {

        if (debug != null) {
            Object[] input = new Object[] {
                senderAddress,
                recipientAddress,
                subject };

            debug.entry(16384L,
                className, "mail",
                input);
        }//end if

        if (mailhost == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "mailhost must be specified.");
            }//end if

            throw new PKCSException("mailhost must be specified.");
        }//end if

        if (senderAddress == null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "senderAddress must be specified.");
            }//end if

            throw new IllegalArgumentException("senderAddress "
                + "must be specified.");
        }//end if

        if ((contentInfo == null)
            && (certRequest == null)) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "ContentInfo or CertificationRequest "
                    + "must be specified.");
            }//end if

            throw new PKCSException("ContentInfo or "
                + "CertificationRequest must be specified.");
        }//end if

        // Either a recipient address or at least one recipient certificate must be present for the
        // address list to be non-empty.
        if (!this.hasRecipientCertificate()
            && (recipientAddress == null)) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "recipientAddress or "
                    + "recipient certificates must be specified.");
            }//end if

            throw new IllegalArgumentException("recipientAddress "
                + "or recipient certificates must be specified.");
        }//end if

        // The body and attachment name are computed once, before the loop, and reused for every
        // recipient.
        byte[] base64Bytes = this.getBase64Content();
        String fileName = this.getFileName();

        Socket s = null;
        PrintWriter out = null;
        // The stored contentInfo decides whether an unmatched recipientAddress is refused
        // (enveloped) or added to the list.
        Vector addresses =
            getEmailAddress(recipientAddress, contentInfo);
        if (addresses == null || addresses.isEmpty()) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "No recipientAddresses found to mail.");
            }//end if

            throw new PKCSException("No recipientAddresses found "
                + "to mail.");
        }//end if

        // Each address gets its own connection and session; messages are sent one after another,
        // not as one message with several RCPT TO lines.
        for (Enumeration e = addresses.elements();
            e.hasMoreElements();) {

            recipientAddress = (String) e.nextElement();

            // These values go into SMTP commands and headers, so a CR or LF in any of them would
            // start a new line. IllegalArgumentException is thrown before connecting.
            checkHeaderValue(mailhost, "mailhost");
            checkHeaderValue(senderAddress, "senderAddress");
            checkHeaderValue(recipientAddress, "recipientAddress");
            checkHeaderValue(subject, "subject");

            s = new Socket(mailhost, SMTP_PORT);
            // SMTP needs CR LF line ends. Overriding println() makes every println, including
            // println(String), end with CR LF and flush, so each command reaches the server before
            // its reply is read. The writer uses ISO-8859-1 so that each char becomes one byte.
            out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "8859_1"), true) { public void println() { print("\r\n"); flush(); } };
            BufferedReader in = new BufferedReader(
            new InputStreamReader(s.getInputStream()));

            // Each read consumes the previous reply before the next command: the greeting before
            // HELO, then the reply to each command, to the last line of a reply of several lines. A
            // refusal (a code other than 2xx or 3xx) throws IOException.
            checkSMTPReturn(in);
            out.println("HELO " + mailhost);

            checkSMTPReturn(in);
            out.println("MAIL FROM:<" + senderAddress + ">");

            checkSMTPReturn(in);
            out.println("RCPT TO:<" + recipientAddress + ">");

            checkSMTPReturn(in);
            out.println("DATA");

            checkSMTPReturn(in);
            // The mail header has no trailing blank line; the MIME header written next continues
            // the same header block and supplies the blank line before the body.
            out.print(getMailHeader(senderAddress,
            recipientAddress,
            subject));

            String messageHeader =
            createMessageHeader(fileName);

            out.print(messageHeader);

            // Base64 text contains no '.' characters, so, unlike the raw-bytes form of mail, no
            // line here needs a period doubled.
            try {
                out.write(new String(base64Bytes, "8859_1"));

            } catch (UnsupportedEncodingException ex) {

                if (debug != null) {
                    debug.exception(16384L,
                    className, "mail",
                    ex);
                }//end if
                out.write(new String(base64Bytes));
            } //end catch

            // CR LF then "." on its own line ends the DATA section; the reply read next is the
            // server's verdict on the message.
            out.println();
            out.println(".");

            checkSMTPReturn(in);
            out.println("QUIT");

            checkSMTPReturn(in);
            // The next recipient opens a new socket and writer; this one is closed after the reply
            // to QUIT.
            out.close();
        }//end for

        if (debug != null) {
            debug.exit(16384L,
                className, "mail");
        }//end if
    }//end method

    /**
     * Sends bytes that already form a MIME entity, such as those returned by encrypt, sign or
     * signSignatureOnly, after a generated mail header. The bytes are parsed to find out whether
     * the content is enveloped; the stored content is not used.
     */
    public void mail(byte[] pkcs7Bytes,
    String senderAddress,
    String recipientAddress,
    String subject)
    throws PKCSException, IOException {

        if (debug != null) {
            Object[] input = new Object[] {
                pkcs7Bytes,
                senderAddress,
                recipientAddress,
                subject
            };

            debug.entry(16384L,
                className, "mail",
                input);
        }//end if

        if (mailhost == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "mailhost must be specified.");
            }//end if

            throw new PKCSException("mailhost must be specified.");
        }//end if

        if (pkcs7Bytes == null) {
            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "message must be specified.");
            }//end if

            throw new IllegalArgumentException("message "
                + "must be specified.");
        }//end if

        if (senderAddress == null) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "senderAddress must be specified.");
            }//end if

            throw new IllegalArgumentException("senderAddress "
                + "must be specified.");
        }//end if

        if (!this.hasRecipientCertificate()
            && (recipientAddress == null)) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "recipientAddress or "
                    + "recipient certificates must be specified.");
            }//end if

            throw new IllegalArgumentException("recipientAddress"
                + " or recipient certificates must be specified.");
        }//end if

        Socket s = null;
        PrintWriter out = null;

        // pkcs7Bytes is parsed as an SMIMEMessage here; bytes that do not parse fail with the
        // exceptions of that constructor.
        Vector addresses =
            getEmailAddress(recipientAddress, pkcs7Bytes);
        if (addresses == null || addresses.isEmpty()) {

            if (debug != null) {
                debug.text(16384L,
                    className, "mail",
                    "No recipientAddresses "
                    + "found to mail.");
            }//end if

            throw new PKCSException("No recipientAddresses "
                + "found to mail.");

        }//end if

        for (Enumeration e = addresses.elements();
            e.hasMoreElements();) {

            recipientAddress = (String) e.nextElement();

            checkHeaderValue(mailhost, "mailhost");
            checkHeaderValue(senderAddress, "senderAddress");
            checkHeaderValue(recipientAddress, "recipientAddress");
            checkHeaderValue(subject, "subject");

            s = new Socket(mailhost, SMTP_PORT);
            out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "8859_1"), true) { public void println() { print("\r\n"); flush(); } };
            BufferedReader in = new BufferedReader(
            new InputStreamReader(s.getInputStream()));

            checkSMTPReturn(in);
            out.println("HELO " + mailhost);

            checkSMTPReturn(in);
            out.println("MAIL FROM:<" + senderAddress + ">");

            checkSMTPReturn(in);
            out.println("RCPT TO:<" + recipientAddress + ">");

            checkSMTPReturn(in);
            out.println("DATA");

            checkSMTPReturn(in);
            // Only the mail header is generated here; the Content-Type and other MIME headers must
            // come from the start of pkcs7Bytes, which the header block continues.
            out.print(getMailHeader(senderAddress,
            recipientAddress,
            subject));

            try {
                // pkcs7Bytes may hold any byte values; ISO-8859-1 here and in the writer keeps each.
                // A line that starts with a period gets one more, which the server takes off, so
                // that a line of only "." in the text does not end the DATA section.
                out.write(new String(pkcs7Bytes, "8859_1").replaceAll("(?md)^\\.", ".."));

            } catch (UnsupportedEncodingException ex) {

                if (debug != null) {
                    debug.exception(16384L,
                    className, "mail",
                    ex);
                }//end if

                // The fallback writes the text without doubling leading periods.
                out.write(new String(pkcs7Bytes));
            }//end catch

            out.println();
            out.println(".");

            checkSMTPReturn(in);
            out.println("QUIT");

            checkSMTPReturn(in);
            out.close();
        }//end for

        if (debug != null) {
            debug.exit(16384L,
                className, "mail");
        }//end if

    }//end method

    /**
     * Reads one complete reply and throws IOException unless its code starts with 2 or 3, which
     * lets 354 after DATA pass.
     */
    private void checkSMTPReturn(BufferedReader in)
    throws IOException {

        if (debug != null) {
            debug.entry(8192L,
                className, "checkSMTPReturn",
                in);
        }

        // Lines of a reply of several lines have a '-' after the code, all but the last.
        String reply;
        do {
            reply = in.readLine();
        } while (reply != null && reply.length() > 3 && reply.charAt(3) == '-');
        // Example: "250-SIZE" then "250 OK" loops to "250 OK" and passes, while "550 no such user"
        // throws. A null reply at end of stream passes without an error.
        if (reply != null && !(reply.startsWith("2") || reply.startsWith("3"))) {
            throw new IOException("The SMTP server refused: " + reply);
        }
        if (debug != null) {
            debug.exit(8192L,
                className, "checkSMTPReturn");
        }
    }

    /**
     * A null value passes, so the optional subject may be null.
     */
    private static void checkHeaderValue(String value, String name) {
        if (value != null
            && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new IllegalArgumentException(name
                + " must not contain line breaks.");
        }
    }

    /**
     * Builds the RFC 822-style header lines Date, From, X-Mailer, X-Accept-Language, MIME-Version,
     * To and, if a subject is given, Subject. There is no blank line at the end; callers append
     * MIME headers that end the block.
     */
    private String getMailHeader(String senderAddress,
    String recipientAddress,
    String subject) {

        if (debug != null) {
            Object[] input = new Object[] {
            senderAddress,
            recipientAddress,
            subject};

            debug.entry(8192L,
                className, "getMailHeader",
                input);
        }

        checkHeaderValue(senderAddress, "senderAddress");
        checkHeaderValue(recipientAddress, "recipientAddress");
        checkHeaderValue(subject, "subject");

        String header = new String();
        Date today = new Date();

        // The pattern gives text such as "Mon, 03 Jun 2024 14:05:09 UTC"; the zone and day names
        // come from the JVM defaults.
        SimpleDateFormat df = new SimpleDateFormat
            ("EEE, dd MMM yyyy HH:mm:ss zzz");
        String date = df.format(today);

        header = header + "Date: " + date + "\r\n";

        header = header + "From: <" + senderAddress + ">\r\n";

        header = header
        + "X-Mailer: IBM Security Software Development Kit "
        + "SMIMESender" + "\r\n";

        header = header
        + "X-Accept-Language: en" + "\r\n";

        header = header
        + "MIME-Version: 1.0" + "\r\n";

        header = header + "To: <" + recipientAddress + ">\r\n";

        // With a null subject the Subject line is left out entirely.
        if (subject != null) {
        header = header + "Subject: " + subject + "\r\n";
        }

        if (debug != null) {
            debug.exit(8192L,
                className, "getMailHeader",
                header);
        }

        return header;
    }//end method

    /**
     * Writes the same message that mail would send into files, one per recipient address: mail
     * header, MIME header and base64 body, without the SMTP framing or the final "." line.
     */
    public void writeMailToFile(String fileName,
    String senderAddress,
    String recipientAddress,
    String subject)
    throws PKCSException, IOException {

        if (debug != null) {
            Object[] input = new Object[] {
                fileName,
                senderAddress,
                recipientAddress,
                subject};

            debug.entry(16384L,
                className, "writeMailToFile",
                input);
        }

        if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "senderAddress must be specified.");
            }

            throw new IllegalArgumentException("senderAddress "
                + "must be specified.");
        }

        if (!this.hasRecipientCertificate()
            && (recipientAddress == null)) {
            if (debug != null) {

                debug.text(16384L,
                className, "writeMailToFile",
                "recipientAddress or "
                + "recipient certificates must be specified.");
            }

            throw new IllegalArgumentException("recipientAddress or "
                + "recipient certificates must be specified.");
        }

        if (fileName == null) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "filename must be specified.");
            }

            throw new IllegalArgumentException("filename must "
                + "be specified.");
        }

        if ((contentInfo == null)
            && (certRequest == null)) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "ContentInfo or CertificationRequest "
                + "must be specified.");
            }

            throw new PKCSException("ContentInfo or "
            + "CertificationRequest must be specified.");
        }

        // Computed once and written unchanged into every file.
        byte[] base64Bytes = getBase64Content();
        String attachedfileName = getFileName();

        FileOutputStream out = null;
        Vector addresses =
        getEmailAddress(recipientAddress,
            contentInfo);
        if (addresses == null || addresses.isEmpty()) {

            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "No recipientAddresses found to mail.");
            }//end if

            throw new PKCSException("No recipientAddresses found "
                + "to mail.");
        }//end if

        // Suffix counter used only when there is more than one address.
        int j = 0;

        for (Enumeration e = addresses.elements();
            e.hasMoreElements();) {
            recipientAddress = (String) e.nextElement();

            String messageHeader =
            getMailHeader(senderAddress,
            recipientAddress,
            subject);

            messageHeader = messageHeader
            + createMessageHeader(attachedfileName);

            byte[] headerBytes = null;

            try {
                headerBytes = messageHeader.getBytes("8859_1");
            } catch (UnsupportedEncodingException ex) {
                if (debug != null) {
                    debug.exception(16384L,
                    className, "writeMailToFile",
                    ex);
                }//end if

                headerBytes = messageHeader.getBytes();
            }//end catch

            // One address writes fileName itself. Three addresses with "out.eml" write out.eml.0,
            // out.eml.1 and out.eml.2, in list order. Existing files are overwritten.
            if (addresses.size() == 1) {
                out = new FileOutputStream(fileName);
            } else {
                out = new FileOutputStream(fileName
                + "." + j++);
            }

            // The finally block closes each file even when a write fails, before the exception
            // leaves the loop.
            try {
                out.write(headerBytes);
                out.write(base64Bytes);
            } finally {
                out.close();
            }//end finally
        }//end for

        if (debug != null) {
            debug.exit(16384L,
            className, "writeMailToFile");
        }//end if
    }//end method

    /**
     * Writes a mail header followed by pkcs7Bytes unchanged into one file per address, naming them
     * as the other writeMailToFile does. The bytes must begin with their own MIME headers, since
     * no MIME header is generated here.
     */
    public void writeMailToFile(byte[] pkcs7Bytes,
    String fileName,
    String senderAddress,
    String recipientAddress,
    String subject)
    throws PKCSException, IOException {

        if (debug != null) {
        Object[] input = new Object[] {
            pkcs7Bytes,
            fileName,
            senderAddress,
            recipientAddress,
            subject};

        debug.entry(16384L,
            className,
            "writeMailToFile", input);
        }

        if (pkcs7Bytes == null) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "message must be specified.");
            }

            throw new IllegalArgumentException("message must "
                + "be specified.");
        }

        if (senderAddress == null) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "senderAddress must be specified.");
            }

            throw new IllegalArgumentException("senderAddress "
                + "must be specified.");
        }

        if (!this.hasRecipientCertificate()
            && (recipientAddress == null)) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "recipientAddress or "
                + "recipient certificates must be specified.");
            }

            throw new IllegalArgumentException("recipientAddress"
                + " or recipient certificates must be specified.");
        }

        if (fileName == null) {
            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "filename must be specified.");
            }

            throw new IllegalArgumentException("filename must "
                + "be specified.");
        }

        FileOutputStream out = null;
        Vector addresses =
            getEmailAddress(recipientAddress, pkcs7Bytes);
        if (addresses == null || addresses.isEmpty()) {

            if (debug != null) {
                debug.text(16384L,
                className, "writeMailToFile",
                "No recipientAddresses found to mail.");
            }//end if

            throw new PKCSException("No recipientAddresses "
                + "found to mail.");

        }//end if

        int j = 0;

        for (Enumeration e = addresses.elements();
            e.hasMoreElements();) {
            recipientAddress = (String) e.nextElement();

            // No MIME header is appended, unlike the other form; the bytes written next must
            // supply it and its ending blank line.
            String messageHeader =
                getMailHeader(senderAddress,
                    recipientAddress, subject);

            byte[] headerBytes = null;

            try {
                headerBytes = messageHeader.getBytes("8859_1");
            } catch (UnsupportedEncodingException ex) {
                if (debug != null) {
                    debug.exception(16384L,
                    className, "writeMailToFile",
                    ex);
                }//end if

                headerBytes = messageHeader.getBytes();
            }//end catch

            if (addresses.size() == 1) {
                out = new FileOutputStream(fileName);
            } else {
                out = new FileOutputStream(fileName + "."
                + j++);
            }

            try {
                out.write(headerBytes);
                // Written unchanged, with no period doubling, since nothing here goes through
                // SMTP.
                out.write(pkcs7Bytes);
            } finally {
                out.close();
            }//end finally
        }//end for

        if (debug != null) {
        debug.exit(16384L,
            className, "writeMailToFile");
        }//end if
    }//end method

    /**
     * Describes the held content: "SMIMESender PKCS #10:" or "SMIMESender PKCS #7:" with CR LF and
     * the object's own toString, or a note that neither is set.
     */
    public String toString() {

        final String separator = "SMIMESender ";
        String returnValue = "";

        if (debug != null) {
            debug.entry(16384L,
                className, "toString");
        }

        if (certRequest != null) {
            returnValue = returnValue
            + separator + "PKCS #10:" + "\r\n";
            returnValue = returnValue + certRequest;

        } else {
            if (contentInfo != null) {
                returnValue = returnValue
                + separator + "PKCS #7:" + "\r\n";

                returnValue = returnValue + contentInfo;

            } else {
            // The separator's trailing space gives "SMIMESender : ContentInfo or
            // CertificationRequest object not set."
            returnValue = returnValue
                + separator
                + ": ContentInfo or CertificationRequest "
                + "object not set.";
            }//end else

        }//end else

        if (debug != null) {
            debug.exit(16384L,
                className, "toString",
                returnValue);
        }

        return returnValue;
    }//end method

}//End of SMIMESender class.
