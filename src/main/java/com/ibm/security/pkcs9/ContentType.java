package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p> 
 * This class implements the attribute-value
 * used when requesting a certificate.  From PKCS #9:
 * <pre>
 *   ContentType ::= ObjectIdentifier
 * </pre>
 * </p> 
 * Example:
 * <pre> 
 * {@code
 * ContentType contentType = new ContentType("1.2.3.1.2.3.5");
 * } </pre>
 * 
 */

public final class ContentType extends PKCS9DerObject implements Cloneable {

	/** Use the 16384L mask for tracing. */
	private static Debug debug = Debug.getInstance("ibmpkcs");

	/** Class name used for tracing. */
	private static String className = "com.ibm.security.pkcs9.ContentType";
	
	/** The content type OID. */
	private ObjectIdentifier oid;
	
	/**
	 * Construct the ContentType class.
	 * 
	 * @param value The attribute-value.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(byte[] value) throws IOException {
		super(value);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", value);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
		
		
	/**
	 * Construct the ContentType class.
	 * 
	 * @param value The attribute-value.
	 * @param provider The provider name.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(byte[] value, String provider) throws IOException {
		super(value, provider);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", value, provider);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
	

	/**
	 * Construct the ContentType class.
	 * 
	 * @param oidString String of OID.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(String oidString) throws IOException {
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", oidString);
	  	}
	  	
	  	// This parse is the only step here that can raise the declared IOException.
	  	oid = new ObjectIdentifier(oidString);
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}


	/**
	 * Construct the ContentType class.
	 * 
	 * @param oidString String of OID.
	 * @param provider The provider name.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(String oidString, String provider) throws IOException {
		// The provider goes to the superclass before the OID is parsed.
		super(provider);
		if (debug != null) {
	  		debug.entry(16384, className, "ContentType", oidString, provider);
	  	}

	  	oid = new ObjectIdentifier(oidString);
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
	
	
	/**
	 * Construct the ContentType class.
	 * 
	 * @param objectId Object identifier.
	 */
	public ContentType(ObjectIdentifier objectId) {
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", objectId);
	  	}

		// The given identifier is stored as is. getOID hands out a fresh copy instead of this
		// reference.
		oid = objectId;
		
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}


	/**
	 * Construct the ContentType class.
	 * 
	 * @param objectId Object identifier.
	 * @param provider The provider name.
	 */
	public ContentType(ObjectIdentifier objectId, String provider) {
		super(provider);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", objectId, provider);
	  	}

	  	oid = objectId;
	  	
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
	
	

	/**
	 * Construct the ContentType class.
	 * 
	 * @param text The DER encoding as hex digits or as Base64.
	 * @param hex True if text is hex digits, false if it is Base64.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(String  text, boolean hex) throws IOException {
		super(text, hex);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ContentType", text, new Boolean(hex));
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
		
		
	/**
	 * Construct the ContentType class.
	 * 
	 * @param text The DER encoding as hex digits or as Base64.
	 * @param hex True if text is hex digits, false if it is Base64.
	 * @param provider The provider name.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ContentType(String text, boolean hex, String provider) throws IOException {
		super(text, hex, provider);
	  	if (debug != null) {
	  		Object params[] = {text, new Boolean(hex), provider};
	  		debug.entry(16384, className, "ContentType", params);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ContentType");
	  	}
	}
	

	/**
	 * Clone the class. 
	 * 
	 * @return The cloned class. 
	 */
	public Object clone() {
		if (debug != null) {
	  		debug.entry(16384, className, "clone");
	  	}
		
		try {
			// Copy by encoding and decoding again.
			ByteArrayOutputStream out = new DerOutputStream();
			encode(out);
			// Clone returns null instead of throwing on any failure, including an unset OID.
			ContentType contentType = new ContentType(out.toByteArray(), provider);
			if (debug != null) {
		  		debug.exit(16384, className, "clone", contentType);
		  	}
			return ( contentType );
		}
		catch (Exception e) {
			if (debug != null) {
		  		debug.exception(16384, className, "clone", e);
		  	}
			return (null);
		}
	}


	/**
	 * Indicates whether some other object is "equal to" this one.
	 * We check to see if the underlying Der objects  
	 * are equal to one another. 
	 * 
	 * @param obj Other <code>Object</code> to compare this <code>ContentType</code> to.
	 * @return True if the objects are equal.
	 */
	public boolean equals(Object obj) {
		if (debug != null) {
	  		debug.entry(16384, className, "equals", obj);
	  	}
		
		if (obj instanceof ContentType) {
			if (debug != null) {
		  		// With tracing on, the comparison runs twice, once for the trace and once for the
		  		// result.
		  		debug.exit(16384, className, "equals", new Boolean(equals((ContentType) obj)) );
		  	}
			return equals((ContentType)obj);
		}
		else {
			if (debug != null) {
		  		debug.exit(16384, className, "equals", new Boolean(false));
		  	}
			return false;
		}
	}


	/**
	 * Returns the object identifier which uniquely identifies
	 * this attribute value type.
	 */
	public ObjectIdentifier getObjectIdentifier() {
		if (debug != null) {
	  		debug.entry(16384, className, "getObjectIdentifier");
	  		debug.exit(16384, className, "getObjectIdentifier", PKCSOID.CONTENT_TYPE_OID);
	  	}

		return ( PKCSOID.CONTENT_TYPE_OID );
	}


	/**
	 * Encode this DerEncodable using the DER encoding rules for 
	 * that particular object type.
	 * 
	 * @param out The stream to which this object is encoded.
	 * @exception IOException Thrown if an encoding error occurs.
	 */
	public void encode(OutputStream out) throws IOException {
	  	if (debug != null) {
	  		debug.entry(16384, className, "encode", out);
	  	}

		// Objects built from the name and isCritical constructors have no OID until one is
		// decoded.
		if (oid == null) {
			if (debug != null) {
		  		debug.text(16384, className, "encode", "ObjectIdentifier not specified.");
		  	}
			throw new IOException("ObjectIdentifier not specified.");
		}

		// The output is SEQUENCE { CONTENT_TYPE_OID, SET { oid } }. The first OID names the
		// attribute; the second is the stored content type.
		DerOutputStream tmpOut = new DerOutputStream();
		DerOutputStream oidOut = new DerOutputStream();
		tmpOut.putOID(getObjectIdentifier());
		oidOut.putOID(oid);
		tmpOut.write(DerValue.tag_Set, oidOut.toByteArray());
		DerOutputStream oidSeq = new DerOutputStream();
		oidSeq.write(DerValue.tag_Sequence, tmpOut.toByteArray());
		
		// Write out what we've done.
		out.write(oidSeq.toByteArray());
		if (debug != null) {
	  		debug.exit(16384, className, "encode");
	  	}
	}


	/**
	 * Return a copy of the object identifier.
	 * 
	 * @return The object identifier, or null if it cannot be copied.
	 */
	public ObjectIdentifier getOID() {
		if (debug != null) {
	  		debug.entry(16384, className, "getOID");
	  	}
		ObjectIdentifier oidCopy = null;
		try { 
			// The copy is made by rebuilding from the dotted string. A null oid throws inside the
			// try, so the method returns null instead of failing.
			oidCopy = new ObjectIdentifier(oid.toString());
		}
		catch (Exception e) {
		}
		
		if (debug != null) {
	  		debug.exit(16384, className, "getOID", oidCopy);
	  	}
		return (oidCopy);
	}
	
	

	/**
	 * Return the value of the attribute.
	 * 
	 * @return The value of the attribute.
	 */
	public Object getValue() {
		if (debug != null) {
	  		debug.entry(16384, className, "getValue");
	  		// With tracing on, getOID is called twice and two separate copies are made.
	  		debug.exit(16384, className, "getValue", getOID());
	  	}
		return (getOID());
	}
	
	
  /**
   * Check whether the tag for the DerObject is valid for this type
   * of attribute value.
   * 
   * @param tag One of the tags to check for validity.
   * @return True if the tag is valid.
   */
	public boolean isTagValid(byte tag) {
		if (debug != null) {
	  		debug.entry(16384, className, "isTagValid", new Byte(tag));
	  	}
		// Only an OBJECT IDENTIFIER is a valid value for this attribute.
		if (tag == DerValue.tag_ObjectId) {
			if (debug != null) {
		  		debug.exit(16384, className, "isTagValid", new Boolean(true));
		  	}
			return (true);
		}
		if (debug != null) {
	  		debug.exit(16384, className, "isTagValid", new Boolean(false));
	  	}
		return (false);
	}


	/**
	 * Return true if this it a single valued attribute; ie. it would 
	 * be considered as an error for a PKCS9 object to have more than 
	 * one of this type of attribute value.
	 * 
	 * @return Always true.
	 */
	public boolean isSingleValued() {
		if (debug != null) {
	  		debug.entry(16384, className, "isSingleValued");
	  		debug.exit(16384, className, "isSingleValued", new Boolean(true));
	  	}
		return (true);
	}


	/**
	 * Return the name of the attribute.
	 * 
	 * @return The name of the attribute.
	 */
	public String getAttributeName() {
		if (debug != null) {
			debug.entry(16384, className, "getAttributeName");
			debug.exit(16384, className, "getAttributeName", "ContentType");
	  	}
		return("ContentType");
	}

	
	/**
	 * Returns a string  of this object.
	 * 
	 * @return String of this object.
	 */
	public String toString() {
		// An unset OID is printed as "null".
		String string = "PKCS9 ContentType: " + oid + "\r\n";
	  	if (debug != null) {
	  		debug.entry(16384, className, "toString");
	  		debug.exit(16384, className, "toString", string);
	  	}
		return(string);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Overriding method to handle PKCS9Attributes.
	 */
	protected void decode(DerValue stream) throws IOException {
		// The superclass processes the value first. This class then accepts either SEQUENCE { OID,
		// SET } or a bare SET.
		super.decode(stream);
		if (debug != null) {
	  		debug.entry(16384, className, "decode", stream);
	  	}
	  	
		DerValue set[];
		if (stream.getTag() == DerValue.tag_Sequence) {
			// Element 0 of the sequence, the attribute OID, is not checked. Element 1 holds the
			// value set.
			DerValue sequence[] = (new DerInputStream(stream.toByteArray())).getSequence(2);
			set = (new DerInputStream(sequence[1].toByteArray())).getSet(1);
		}
		else
			set = (new DerInputStream(stream.toByteArray())).getSet(1);
	
		// Only the first set element is read, and no tag check is made before it is parsed as an
		// OID.
		oid = (new DerInputStream(set[0].toByteArray())).getOID();
		if (debug != null) {
	  		debug.exit(16384, className, "decode");
	  	}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Check whether the contents of this ContentType 
	 * equals to the contents of another ContentType.
	 *
	 * @param that The ContentType with which to compare.
	 * @return True if the contents of the two ContentTypes are the same.
	 */
	private boolean equals(ContentType that) {
		if (debug != null) {
	  		debug.entry(8192, className, "equals", that);
	  	}
		
		// The identity check comes first, so an object always equals itself even with no OID.
		if (that == this) {
			if (debug != null) {
		  		debug.exit(8192, className, "equals", new Boolean(true));
		  	}
			return true;
		}
		
		DerValue x;
		DerValue y;

	    // Check for their encodings.
		try {
			// If either side fails to encode, for example because its OID is unset, the result is
			// false.
			ByteArrayOutputStream out1 = new DerOutputStream();
			ByteArrayOutputStream out2 = new DerOutputStream();

			encode(out1);
			x = new DerValue(out1.toByteArray());

			that.encode(out2);
			y = new DerValue(out2.toByteArray());
		}
		
	    // Catch any exceptions for mis-formated fields. 
		catch (Exception e) {
			if (debug != null) {
		  		debug.exception(8192, className, "equals", e);
		  		debug.exit(8192, className, "equals", new Boolean(false));
		  	}
			return(false);
		}

		if (x.equals(y) == false) {
			if (debug != null) {
		  		debug.exit(8192, className, "equals", new Boolean(false));
		  	}
			return (false);
		}
		if (debug != null) {
	  		debug.exit(8192, className, "equals", new Boolean(true));
	  	}
		return (true);
	}
	


}
