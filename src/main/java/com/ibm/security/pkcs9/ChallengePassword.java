package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.pkcsutil.SmudgedChars;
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
 *   ChallengePassword ::= PrintableString
 * </pre>
 * </p> 
 * Example:
 * <pre> 
 * {@code
 * 	ChallengePassword certCP = new ChallengePassword("challengePassword".toCharArray());
 * } </pre>
 * 
 */

public final class ChallengePassword extends PKCS9DerObject implements Cloneable {

	/** Use the 16384L mask for tracing. */
	private static Debug debug = Debug.getInstance("ibmpkcs");

	/** Class name used for tracing. */
	private static String className = "com.ibm.security.pkcs9.ChallengePassWord";
	
	/** The obfuscated password. */
	private SmudgedChars pwd;

	/** One of the PrintableString or T61String. */
	private byte type;
	
	
	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param value The attribute-value.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ChallengePassword(byte[] value) throws IOException {
		// Nothing is decoded in this class body; any password or type comes from the superclass
		// constructor.
		super(value);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", value);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}
		
		
	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param value The attribute-value.
	 * @param provider The provider name.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ChallengePassword(byte[] value, String provider) throws IOException {
		super(value, provider);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", value, provider);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}
	

	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param challenge Password encoded in PrintableString.
	 */
	public ChallengePassword(char[] challenge) {
	  	if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", challenge);
	  	}
	  	
	  	// We'll clone our parameters for security.
	  	char param[] = challenge.clone();
	  	setPasswordValue(param);

		// Constructors without a type argument always record PrintableString.
		type = DerValue.tag_PrintableString;
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}


	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param challenge Password encoded in PrintableString.
	 * @param provider The provider name.
	 */
	public ChallengePassword(char[] challenge, String provider) {
		// The provider is passed up first because setPasswordValue reads the provider field when
		// building the SmudgedChars.
		super(provider);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", challenge, provider);
	  	}

	  	// We'll clone our parameters for security.
	  	char param[] = challenge.clone();
	  	setPasswordValue(param);
		
		type = DerValue.tag_PrintableString;
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}
	
	
	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param challenge Password encoded in type parameter.
	 * @param type One of the PrintableString or T61String.
	 */
	public ChallengePassword(char[] challenge, byte type) {
		if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", challenge, new Byte(type));
	  	}

		// The password is stored before the type is checked. An invalid type still ends the
		// construction with IllegalArgumentException, so no instance escapes.
		setPasswordValue(challenge.clone());
		
		// Check the type.
		if (type != DerValue.tag_PrintableString && type != DerValue.tag_T61String) {
			if (debug != null) {
		  		debug.exit(16384, className, "ChallengePassword", "tag " + type + " not valid.");
		  	}
			throw new IllegalArgumentException("tag " + type + " not valid.");
		}
		this.type = type;
		
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}


	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param challenge Password encoded in type parameter.
	 * @param type One of the PrintableString or T61String.
	 * @param provider The provider name.
	 */
	public ChallengePassword(char[] challenge, byte type, String provider) {
		super(provider);
		if (debug != null) {
	  		Object params[] = {challenge, new Byte(type), provider};
	  		debug.entry(16384, className, "ChallengePassword", params);
	  	}

		setPasswordValue( challenge.clone() );
		
		// Check the type.
		if (type != DerValue.tag_PrintableString && type != DerValue.tag_T61String) {
			if (debug != null) {
		  		debug.exit(16384, className, "ChallengePassword", "tag " + type + " not valid.");
		  	}
			throw new IllegalArgumentException("tag " + type + " not valid.");
		}
		this.type = type;
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}


	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param text The DER encoding as hex digits or as Base64.
	 * @param hex True if text is hex digits, false if it is Base64.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ChallengePassword(String  text, boolean hex) throws IOException {
		super(text, hex);
	  	if (debug != null) {
	  		debug.entry(16384, className, "ChallengePassword", text, new Boolean(hex));
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
	  	}
	}
		
		
	/**
	 * Construct the ChallengePassword class.
	 * 
	 * @param text The DER encoding as hex digits or as Base64.
	 * @param hex True if text is hex digits, false if it is Base64.
	 * @param provider The provider name.
	 * @exception IOException Thrown if a decoding error occurs.
	 */
	public ChallengePassword(String text, boolean hex, String provider) throws IOException {
		super(text, hex, provider);
	  	if (debug != null) {
	  		Object params[] = {text, new Boolean(hex), provider};
	  		debug.entry(16384, className, "ChallengePassword", params);
	  	}
		if (debug != null) {
	  		debug.exit(16384, className, "ChallengePassword");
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
		
		// Copying by encoding and decoding keeps the provider and type of the original. Any
		// failure, including an unset password, makes clone return null rather than throw, so
		// callers must check for null.
		try {
			// Copy by encoding and decoding again.
			ByteArrayOutputStream out = new DerOutputStream();
			encode(out);
			ChallengePassword certCP = new ChallengePassword(out.toByteArray(), provider);
			if (debug != null) {
		  		debug.exit(16384, className, "clone", certCP);
		  	}
			return ( certCP );
		}
		catch (Exception e) {
			if (debug != null) {
		  		debug.exit(16384, className, "clone", null);
		  	}
			return (null);
		}
	}


	/**
	 * Indicates whether some other object is "equal to" this one.
	 * We check to see if the underlying Der objects  
	 * are equal to one another. 
	 * 
	 * @param obj Other <code>Object</code> to compare this <code>ChallengePassword</code> to.
	 * @return True if the objects are equal.
	 */
	public boolean equals(Object obj) {
		if (debug != null) {
	  		debug.entry(16384, className, "equals", obj);
	  	}
		
		if (obj instanceof ChallengePassword) {
			// Equality is decided by comparing the DER encodings in the private overload.
			boolean result = equals( (ChallengePassword)obj);
			if (debug != null) {
		  		debug.exit(16384, className, "equals", new Boolean(result));
		  	}
			return result;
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
	  		debug.exit(16384, className, "getObjectIdentifier", PKCSOID.CHALLENGE_PASSWORD_OID);
	  	}

		return ( PKCSOID.CHALLENGE_PASSWORD_OID );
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

		// Objects built from the name and isCritical constructors have no password until one is
		// decoded, so they cannot be encoded.
		if (getPasswordValue() == null) {
			if (debug != null) {
		  		debug.text(16384, className, "encode", "Password not specified.");
		  	}
			throw new IOException("Password not specified.");
		}

		// The output is SEQUENCE { attribute OID, SET { password string } }. For the password
		// "abc" the inner value is 13 03 61 62 63, and the set wrapping it has length 5.
		DerOutputStream tmpOut = new DerOutputStream();
		DerOutputStream valueOut = new DerOutputStream();
		tmpOut.putOID(getObjectIdentifier());
		if (type == DerValue.tag_T61String) 
			valueOut.write(DerValue.tag_T61String, new String(getPasswordValue()).getBytes("ISO-8859-1"));
		else 
			valueOut.putPrintableString(getPasswordValue());
		tmpOut.write(DerValue.tag_Set, valueOut.toByteArray());
		DerOutputStream valueSeq = new DerOutputStream();
		valueSeq.write(DerValue.tag_Sequence, tmpOut.toByteArray());
		
		// Write out what we've done.
		out.write(valueSeq.toByteArray());
		if (debug != null) {
	  		debug.exit(16384, className, "encode");
	  	}
	}


	/**
	 * Return the password.
	 * 
	 * @return The password.
	 */
	public char[] getPassword() {
		if (debug != null) {
	  		debug.entry(16384, className, "getPassword");
	  		// When no password is set, getPasswordValue returns null and the clone call throws
	  		// NullPointerException.
	  		debug.exit(16384, className, "getPassword", getPasswordValue().clone());
	  	}
		// We'll clone our parameters for security.
		return(getPasswordValue().clone());
	}
	
	
	/**
	 * Return the encoding tag for the attribute value.
	 * 
	 * @return Either tag_PrintableString or tag_T61String.
	 */
	public byte getType() {
		if (debug != null) {
	  		debug.entry(16384, className, "getType");
	  		debug.exit(16384, className, "getType", new Byte(type));
	  	}
		return(type);
	}


	/**
	 * Return the value of the attribute.
	 * 
	 * @return The value of the attribute.
	 */
	public Object getValue() {
		// Unlike getPassword, this does not clone the array. It returns null when no password is
		// set.
		if (debug != null) {
	  		debug.entry(16384, className, "getPasswordValue");
	  		debug.exit(16384, className, "getPasswordValue", getPasswordValue());
	  	}
		return (getPasswordValue());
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
		if (tag == DerValue.tag_PrintableString || tag == DerValue.tag_T61String) {
			if (debug != null) {
		  		debug.exit(16384, className, "isTagValid", new Boolean(true));
		  	}
			return true;
		}
		if (debug != null) {
	  		debug.exit(16384, className, "isTagValid", new Boolean(false));
	  	}
		return false;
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
			debug.exit(16384, className, "getAttributeName", "ChallengePassword");
	  	}
		return("ChallengePassword");
	}

	
	/**
	 * Returns a string  of this object.
	 * 
	 * @return String of this object.
	 */
	public String toString() {
	// We won't show the challenge password to the caller;
	// getPassword() returns it if it is really needed.
		String string = "PKCS9 ChallengePassword:\r\n";
		// The password itself is never put into the string. Only whether one is present is shown.
		if (getPasswordValue() != null)
			string += "\t<NOT SHOWN>\r\n";
		else 
			string += "\tnull\r\n";
		if (type == DerValue.tag_T61String)
			string += "\tEncoded in T61String\r\n";
		else
			string += "\tEncoded in PrintableString\r\n";
		return(string);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Overriding method to handle PKCS9Attributes.
	 */
	protected void decode(DerValue stream) throws IOException {
		// The superclass processes the value first. This class then parses either a whole
		// attribute, SEQUENCE { OID, SET }, or a bare SET.
		super.decode(stream);
	  	if (debug != null) {
	  		debug.entry(16384, className, "decode", stream);
	  	}
	  	
		DerValue set[];
		if (stream.getTag() == DerValue.tag_Sequence) {
			// Element 0 of the sequence is the attribute OID and is not checked here. Element 1
			// holds the value set.
			DerValue sequence[] = (new DerInputStream(stream.toByteArray())).getSequence(2);
			set = (new DerInputStream(sequence[1].toByteArray())).getSet(1);
		}
		else
			set = (new DerInputStream(stream.toByteArray())).getSet(1);
			
		// Only the first set element is read. The recorded type follows its tag, so a decoded
		// value keeps its original string type.
		if (set[0].getTag() == DerValue.tag_T61String) {
			setPasswordValue(set[0].getAsString().toCharArray());
			type = DerValue.tag_T61String;
			if (debug != null) {
		  		debug.exit(16384, className, "decode");
		  	}
			return;
		}
		if (set[0].getTag() == DerValue.tag_PrintableString) {
			setPasswordValue(set[0].getAsString().toCharArray());
			type = DerValue.tag_PrintableString;
			if (debug != null) {
		  		debug.exit(16384, className, "decode");
		  	}
			return;
		}
	
		if (debug != null) {
	  		debug.text(16384, className, "decode", "tag " + set[0].getTag() + " not valid.");
	  	}
		// Any other string tag is rejected, and the password and type are left as they were before
		// this decode.
		throw new IOException("tag " + set[0].getTag() + " not valid.");
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the password and obfuscate it in the structure as well.
	 * 
	 * @param param The password.
	 */
	private void setPasswordValue(char[] param) {
	  	if (debug != null) {
	  		debug.entry(8192, className, "setPasswordValue", param);
	  		debug.exit(8192, className, "setPasswordValue");
	  	}

		// The SmudgedChars is created with the current provider, so provider must already be set
		// when this runs.
		pwd = new SmudgedChars(param, provider);
	}
	
		
	/**
	 * Return the password in clear text.
	 * 
	 * @return The password in clear text.
	 */
	private char[] getPasswordValue() {
		if (debug != null) {
	  		debug.entry(8192, className, "getPasswordValue");
	  	}
		if (pwd == null) {
			if (debug != null) {
		  		debug.exit(8192, className, "getPasswordValue", null);
		  	}
			return(null);
		}
		if (debug != null) {
	  		debug.exit(8192, className, "getPasswordValue", "password in clear text");
	  	}
		// This is the only place the clear-text form is produced. Every reader of the password
		// goes through here.
		return (pwd.getClearText());
	}


	/**
	 * Clear the password from the structure so it can be
	 * garbage collected.
	 */
	protected void finalize() {
		// Dropping the reference removes the last link from this object to the password holder.
		pwd = null;
	}


	/**
	 * Check whether the contents of this ChallengePassword 
	 * equals to the contents of another ChallengePassword.
	 *
	 * @param that The challenge with which to compare.
	 * @return True if the contents of the two challenges are the same.
	 */
	private boolean equals(ChallengePassword that) {
		if (debug != null) {
	  		debug.entry(8192, className, "equals", that);
	  	}
		
		// The identity check comes first, so an object always equals itself even when it cannot be
		// encoded.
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
			// If either side fails to encode, for example because no password is set, the two
			// objects count as unequal.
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

		// The encodings carry the string tag and the password, so two passwords written with
		// different tags can compare unequal.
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
