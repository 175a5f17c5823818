package com.ibm.security.smime.jmail;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.PKCS7;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.internet.MimeBodyPart;

/**
 * SMIMEMimeMultipart is used to apply/sign and remove/verify signatures to MimeMultipart body parts.
 *
 */
public class SMIMEMimeMultipart extends javax.mail.internet.MimeMultipart {
   
    /**
     * Set only by the DataSource constructors. signSignatureOnly refuses to run while it is
     * non-null, so an object built from a signed source cannot be signed again.
     */
    private ContentInfo contentInfo = null;
    private String provider = null;
    /**
     * True selects the application/x-pkcs7-signature names and false the
     * application/pkcs7-signature names, both for the signature part and for the protocol
     * parameter. It stays true unless a PKCS7NewMimeDataSource or setSMIMEContentType changes it.
     */
    private boolean oldTypes = true;
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String cn = "com.ibm.security.smime.jmail.SMIMEMimeMultipart";

    /**
     * Create an empty SMIMEMimeMultipart object that does not contain a ContentInfo object.
     */
    public SMIMEMimeMultipart() {
        super();
        final String mn = "SMIMEMimeMultipart";

        if(debug != null)
            debug.entry(16384L, cn, mn);

        this.contentInfo = null;

        if(debug != null)
            debug.exit(16384L, cn, mn);

    }  // end SMIMEMimeMultipart()
   
    /**
     * Create SMIMEMimeMultipart object from javax.activation.DataSource.
     * 
     * This constructor is used to create an object to represent a Multipart object that has
     * potentially been signature signed.  The DataSource must be a PKCS7MimeDataSource or a PKCS7NewMimeDataSource
     * object.
     * 
     * @param ds A javax.activation.DataSource object that represents a signature signed MimeMultipart object.
     * @exception javax.mail.MessagingException provider-specific exception.
     */
    public SMIMEMimeMultipart(DataSource ds)
                throws javax.mail.MessagingException {
        super(ds);
        final String mn = "SMIMEMimeMultipart";

        if(debug != null) debug.entry(16384L, cn, mn, ds);

        // Only these two DataSource kinds are accepted. Each one also fixes which content-type
        // names a later signing would use.
        if(ds instanceof PKCS7MimeDataSource) {
            this.contentInfo = ((PKCS7MimeDataSource)ds).getContentInfo();
            oldTypes = true;
        }else if(ds instanceof PKCS7NewMimeDataSource) {
            this.contentInfo =  ((PKCS7NewMimeDataSource)ds).getContentInfo();
            oldTypes = false;
	}else {
            if(debug != null) 
                debug.text(16384L, cn, mn, "DataSource must be an instance of PKCS7MimeDataSource.  "
                           +"Instead ds is an instance of "
                           + ds.getClass().getName());

            throw new IllegalArgumentException("DataSource must be an instance of PKCS7MimeDataSource.  Instead ds is an instance of "
                                               + ds.getClass().getName());
        }

        if(debug != null)
            debug.exit(16384L, cn, mn);
    }  // end SMIMEMimeMultipart(DataSource ds)
   
    /**
     * Create SMIMEMimeMultipart object from javax.activation.DataSource.
     * 
     * This constructor is used to create an object to represent a Multipart object that has
     * potentially been signature signed.  The DataSource must be a PKCS7MimeDataSource or a PKCS7NewMimeDataSource
     * object.  
     * 
     * @param ds A javax.activation.DataSource object that represents a signature signed MimeMultipart object.
     * @param provider A String provider name.
     * @exception javax.mail.MessagingException provider-specific exception.
     */
    public SMIMEMimeMultipart(DataSource ds, String provider)
                throws javax.mail.MessagingException {
        super(ds);
        final String mn = "SMIMEMimeMultipart";

        if(debug != null) debug.entry(16384L, cn, mn, ds, provider);

        // A null provider leaves the field null, and that null is what the PKCS7 objects in
        // signSignatureOnly receive.
        if(provider != null)
            this.provider = new String(provider);
         
        if(ds instanceof PKCS7MimeDataSource) {
            this.contentInfo = ((PKCS7MimeDataSource)ds).getContentInfo();
            oldTypes = true;
        }else if(ds instanceof PKCS7NewMimeDataSource) {
            this.contentInfo =  ((PKCS7NewMimeDataSource)ds).getContentInfo();
            oldTypes = false;
	}else {
            if(debug != null) 
                debug.text(16384L, cn, mn, "DataSource must be an instance of PKCS7MimeDataSource.  "
                           +"Instead ds is an instance of "
                           + ds.getClass().getName());

            throw new IllegalArgumentException("DataSource must be an instance of PKCS7MimeDataSource.  Instead ds is an instance of "
                                               + ds.getClass().getName());
        }

        if(debug != null)
            debug.exit(16384L, cn, mn);
    }  // end SMIMEMimeMultipart(DataSource ds, String provider)
   
    /**
     * Create SMIMEMimeMultipart object with the specifed subtype.  
     * 
     * @param subtype The String subtype.
     */
    public SMIMEMimeMultipart(String subtype) {
        super(subtype);
        final String mn = "SMIMEMimeMultipart";

        if(debug != null) debug.entry(16384L, cn, mn, subtype);

        this.contentInfo = null;

        if(debug != null)
            debug.exit(16384L, cn, mn);
	}  // end SMIMEMimeMultipart(String subtype)

    /**
     * Create SMIMEMimeMultipart object with the specifed subtype.  
     * 
     * @param subtype The String subtype.
     * @param provider The String provider name.
     */
    public SMIMEMimeMultipart(String subtype, String provider) {
        super(subtype);
        final String mn = "SMIMEMimeMultipart";

        if(debug != null) debug.entry(16384L, cn, mn, subtype, provider);

        if(provider != null)
            this.provider = new String(provider);
         
        this.contentInfo = null;

        if(debug != null)
            debug.exit(16384L, cn, mn);
	}  // end SMIMEMimeMultipart(String subtype, String provider)

    /**
     * Set the name of the JCE cryptographic service provider to use.  Use a null argument
     * to specify the default provider.
     * 
     * @param provider The String name of the provider to use or a null String to specify 
     * the default provider.
     */
    public void setProvider(String provider) {
        final String mn = "setProvider";
        if(debug != null) debug.entry(16384L, cn, mn, provider);

        if(provider != null)
            this.provider = new String(provider);
        else
            this.provider = null;

        if(debug != null) debug.exit(16384L, cn, mn);
    }  // end setProvider(String provider)

    /**
     * True selects the x-pkcs7 names and false the pkcs7 names. It only takes effect if called
     * before signSignatureOnly.
     */
    public void setSMIMEContentType(boolean old){
	oldTypes=old;
    }   // end setSMIMEContentType

    public boolean getSMIMEContentType(){
	return oldTypes;
    }   // end getSMIMEContentType

    /**
     * Apply/sign a digital signature-only signature to the Multipart object of the SMIMEMimeMultipart object.
     * 
     * This control method supports the signature-only (as opposed to encrypted as well as signed) 
     * S/MIME signature type.  It can be used to sign a message represented either as a String object 
     * or as a Multipart of another SMIMEMimeMultipart object.
     * 
     * @param message An object that is either a String or a Multipart containing the 
     * message to apply/sign the digital signature to.
     * @param signersCert The signer's X509Certificate object.
     * @param privateKey The signer's PrivateKey.
     * @param digestSignatureAlgorithm The String encryption algorithm to use to compute the 
     * message's digest and create a digital signature.
     * @exception com.ibm.security.pkcsutil.PKCSException A provider-specific exception.
     * @exception java.io.IOException A provider-specific exception.
     * @exception javax.mail.MessagingException A provider-specific exception.
     * @exception java.security.NoSuchAlgorithmException A provider-specific exception.
     */
    public void signSignatureOnly(Object message,
                                  Certificate signersCert,
                                  PrivateKey privateKey,
                                  String digestSignatureAlgorithm)
            throws PKCSException,
                            IOException,
                            NoSuchAlgorithmException,
                            javax.mail.MessagingException {

        final String mn = "signSignatureOnly";
        byte[] encodedData = null;
        
        if (debug != null) {
            Object[] parms = {message, signersCert, privateKey, digestSignatureAlgorithm};
            debug.entry(16384L, cn, mn, parms);
        }

        // Signing works only on an object without a ContentInfo, that is, one built with no
        // arguments or from a subtype.
        if(this.contentInfo != null) {
            if(debug != null) 
                debug.text(16384L, cn, mn, "ContentInfo must not be specified.");

            throw new PKCSException("ContentInfo must not be specified.");
        }

        if(message == null) {
            if(debug != null) 
                debug.text(16384L, cn, mn, "Message must be specified.");

            throw new IllegalArgumentException("Message must be specified.");
        }

        if(digestSignatureAlgorithm == null) {
            if(debug != null) 
                debug.text(16384L, cn, mn, "digestSignatureAlgorithm must be specified.");

            throw new IllegalArgumentException("digestSignatureAlgorithm must be specified.");
        }

        // create a MimeBodyPart containing the message
        MimeBodyPart mbp = new MimeBodyPart();
        // A String becomes a text/plain part and a Multipart is nested whole. Anything else is
        // rejected before any part is added to this object.
        if(message instanceof String) {
            mbp.setContent(message, "text/plain");
        }else {
            if(message instanceof  javax.mail.Multipart){
                mbp.setContent((javax.mail.Multipart)message);
            }else {
                if(debug != null) 
                    debug.text(16384L, cn, mn, "message must be an instance of String or Multipart.  Instead message is an instance of "
                               + message.getClass().getName());

                throw new IllegalArgumentException("message must be an instance of String or Multipart.  Instead message is an instance of "
                                                   + message.getClass().getName());
            }
        }

        // The message part goes first and the signature second, the order multipart/signed
        // requires.
        this.addBodyPart(mbp);
 
        // Headers must be set on the part before it is written, so that the bytes signed below
        // match the bytes a receiver sees.
        this.updateHeaders();

        // get a byte array containing what is represented by the bodyPart
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // These bytes, headers included, are what the signature covers. Any later change to this
        // part's headers or content makes the signature fail to verify.
        mbp.writeTo(baos);
        encodedData = baos.toByteArray();
        baos.close();

        // create data object for the content
        Data content = new Data(provider);
        content.setData(encodedData);

        // create the signed content for the contentInfo
        ContentInfo contentInfo = new ContentInfo(content, this.provider);
        // create the digital signature over the contentInfo
        SignedData signedData = new SignedData(signersCert, contentInfo, digestSignatureAlgorithm, privateKey, false, this.provider);
        // it's a signature-only type - so remove the content
        signedData.removeContent();

        // create the S/MIME signature contentInfo
        ContentInfo sigContentInfo = new ContentInfo(signedData, this.provider);

        // removeContent above leaves the content out of the SignedData, so the signed bytes travel
        // only as the first body part.
        MimeBodyPart signature = new MimeBodyPart();

	String contentType=null;
	if (oldTypes)
	    contentType="application/x-pkcs7-signature; name=\"";
	else
	    contentType="application/pkcs7-signature; name=\"";
	
        // Both content-type variants name the attachment smime.p7s.
        contentType = contentType + "smime.p7s\"";
        String dispo = "attachment; filename=\"smime.p7s\"";
        String desc = "S/MIME Cryptographic Signature";

        signature.setContent(sigContentInfo, contentType);
        signature.setDisposition(dispo);
        signature.setDescription(desc);

        // append signature to multipart
        this.addBodyPart(signature);

        // this is the micalg
        String digestAlg = null;
        // The digest name taken from digestSignatureAlgorithm becomes the micalg parameter. If
        // this throws, both body parts have already been added and stay in this object.
        try {
            digestAlg = PKCS7.getDigestAlgorithm(digestSignatureAlgorithm);
            // normalize the micalg name: md5|sha1
            digestAlg = getmicalg(digestAlg);
        }catch(NoSuchAlgorithmException nsae) {
            throw nsae;
        }

        // The protocol parameter has to match the signature part's content type chosen above, so
        // both follow oldTypes.
        String sub = null;
	if (oldTypes)
	    sub = "signed; protocol=\"application/x-pkcs7-signature\"; micalg=" 
		+ digestAlg;
	else
	    sub = "signed; protocol=\"application/pkcs7-signature\"; micalg=" 
		+ digestAlg;
        
        this.setSubType(sub);
        
        // The second update is needed so the new subtype reaches the Content-Type header.
        this.updateHeaders();

        if (debug != null) debug.exit(16384L, cn, mn);
    }  // end signSignatureOnly(Object, Certificate, PrivateKey, String)


    /**
     * Maps md5 to "md5" and sha, sha1 or sha-1, in any case, to "sha1". Any other name comes back
     * unchanged, e.g. "SHA-256" stays "SHA-256". input must not be null.
     */
    private String getmicalg(String input){
	final String mn="getmicalg";
	if (debug != null) debug.entry(8192L, cn, mn, input);
	String micalg=input;
        if(micalg.equalsIgnoreCase("md5"))
            micalg = "md5";
        else if(micalg.equalsIgnoreCase("sha")
                || micalg.equalsIgnoreCase("sha1")
                || micalg.equalsIgnoreCase("sha-1"))
            micalg = "sha1";
	if (debug != null) debug.exit(8192L, cn, mn, micalg);
	return micalg;
    } // end getmicalg

    /**
     * Create a String representation of the SMIMEMimeMultipart object.
     * @return A String that represents the SMIMEMimeMultipart object.
     */
    public String toString() {
        String out = "SMIMEMimeMultipart:  ";
        final String mn = "toString";

        if(debug != null) debug.entry(16384L, cn, mn);

        if(contentInfo != null) {
            out = out + contentInfo.toString();
        }else {
            out = out + "Does not contain a ContentInfo object.";
        }

        if(debug != null) debug.exit(16384L, cn, mn, out);
        return out;
    }  // end toString()

} // end class SMIMEMimeMultipart
