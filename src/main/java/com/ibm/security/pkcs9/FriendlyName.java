package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs12.PKCS12Utils;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This class represents the Friendly Name PKCS9DerObject. The friendly
 * name is held as a BMPString.
 * <p>
 * Clients should use the FriendlyName class to create
 * FriendlyName PKCS9DerObjects.
 * <p>
 * The value (a "friendly" name) of a FriendlyName attribute can be got
 * from getFriendlyName() and set via the object constructors.
 * @see PKCS9DerObject
 */

public final class FriendlyName
						extends PKCS9DerObject
						implements Cloneable
{
            /**
             * name holds the cached text form. It is set by the String constructors and by decode.
             */
            private String name;
            /**
             * bmpName holds the BMPString bytes. They are the only thing encode writes and equals
             * compares.
             */
            private byte[] bmpName;

				static private com.ibm.misc.Debug debug = com.ibm.misc.Debug.getInstance("ibmpkcs");
				static private String className = "com.ibm.security.pkcs9.FriendlyName";

/**
 * Constructs a FriendlyName PKCS9DerObject from its
 * DER encoding. The provider is that of the default Cryptographic Service Provider.
 * @param	encoding The DER encoding of a FriendlyName
 * PKCS9DerObject. The object identifier followed by a SET of String
 * is expected after the tag.
 * @exception IOException If a problem occurs parsing the encoding.
 * @see PKCS9DerObject
 */
public FriendlyName (byte[] encoding)
					   throws IOException
{
	super(encoding);
	if (debug != null) {
		debug.entry(16384L, className,
			"FriendlyName", encoding);
		debug.exit(16384L, className,
			"FriendlyName");
	}
}
/**
 * Constructs a FriendlyName PKCS9DerObject from its
 * DER encoding. The provider is the one specified.
 * @param	encoding The DER encoding of a FriendlyName
 * PKCS9DerObject. The object identifier followed by a SET of String
 * is expected after the tag.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @exception IOException If a problem occurs parsing the encoding.
 * @see PKCS9DerObject
 */
public FriendlyName (byte[] encoding, String providerName)
						throws IOException
{
	super(encoding, providerName);
	if (debug != null) {
		debug.entry(16384L, className,
			"FriendlyName", encoding, providerName);
		debug.exit(16384L, className,
			"FriendlyName");
	}
}
/**
 * Constructs a FriendlyName PKCS9DerObject from a String.
 * The provider is the default Cryptographic Service Provider.
 * @param	friendlyName The String representing a FriendlyName
 * PKCS9DerObject.
 * @see PKCS9DerObject
 */
public FriendlyName (String friendlyName)
{
	// A null friendlyName throws NullPointerException at toCharArray on the next line, before any
	// tracing.
	name = friendlyName;
	// The bytes are produced up front, so encode and equals never need name.
	bmpName = PKCS12Utils.ascii2bmp(friendlyName.toCharArray());
	if (debug != null) {
		debug.entry(16384L, className,
			"FriendlyName", friendlyName);
		debug.exit(16384L, className, "FriendlyName");
	}
}
/**
 * Constructs a FriendlyName PKCS9DerObject from a String.
 * The provider is the one specified.
 * @param	friendlyName The String representing a FriendlyName
 * PKCS9DerObject.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @see PKCS9DerObject
 */
public FriendlyName (String friendlyName, String providerName)
{
	// The super call has to come first in a Java constructor, so the provider is set before the
	// fields.
	super(providerName);
	name = friendlyName;
	bmpName = PKCS12Utils.ascii2bmp(friendlyName.toCharArray());
	if (debug != null) {
		debug.entry(16384L, className,
			"FriendlyName", friendlyName, providerName);
		debug.exit(16384L, className,
			"FriendlyName");
	}
}
/**
 * Constructs an FriendlyName PKCS9DerObject
 * from its ASCII (Base64 or hex) text representation. Use an alternative
 * constructor to pass a byte array.<br>
 * If hex is true the text must represent an ASCII hex byte array. That is,
 * the bytes are represented by their hex ASCII text equivalents. For example,
 * the text  "1234" represents 2 hex bytes 0x12, 0x34
 * The provider is that of the default Cryptographic Service Provider.
 * @param	text The ASCII text representing a FriendlyName
 * PKCS9DerObject. The object identifier followed by a SET of String
 * is expected after the tag.
 * @param	hex True, if text represents ASCII hex.
 * @exception IllegalArgumentException If text is not valid ASCII.
 * @exception IOException If a problem occurs parsing the text.
 * @see PKCS9DerObject
 */
public FriendlyName(String text, boolean hex) throws IOException
{
	super(text, hex);
	if (debug != null) {
		debug.entry(16384L, className,
		"FriendlyName", text, new Boolean(hex));
		debug.exit(16384L, className,
		"FriendlyName");
	}
}
/**
 * Constructs a FriendlyName PKCS9DerObject
 * from its ASCII (Base64 or hex) text representation. Use an alternative
 * constructor to pass a byte array.<br>
 * If hex is true the text must represent an ASCII hex byte array. That is,
 * the bytes are represented by their hex ASCII text equivalents. For example,
 * the text  "1234" represents 2 hex bytes 0x12, 0x34
 * The provider is that of the specified Cryptographic Service Provider.
 * @param	text The ASCII text representing a FriendlyName
 * PKCS9DerObject. The object identifier followed by a SET of String
 * is expected after the tag.
 * @param	hex True, if text represents ASCII hex.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @exception IllegalArgumentException If text is not valid ASCII.
 * @exception IOException If a problem occurs parsing the text.
 * @see PKCS9DerObject
 */
public FriendlyName(String text, boolean hex, String providerName) throws IOException
{
	super(text, hex, providerName);
	if (debug != null) {
		Object[] args = {text, new Boolean(hex), providerName};
		debug.entry(16384L, className, "FriendlyName", args);
		debug.exit(16384L, className, "FriendlyName");
	}
}
/**
 * Creates and returns a copy of this object. The copy uses the same
 * provider as the original.
 *
 * @return a copy of this object, or null if it cannot be encoded.
 */
public Object clone()
{
	if (debug != null) {
		debug.entry(16384L, className, "clone");
	}

	Object o = null;
	// The copy is made by an encode and parse round trip with the same provider. Any exception
	// gives null, for example when bmpName was never set.
	try {
	 ByteArrayOutputStream os = new DerOutputStream();
	 encode(os);
	 o = new FriendlyName(os.toByteArray(), provider);
	} catch (Exception e) {
		if (debug != null) {
			debug.exit(16384L, className, "clone");
		}
		return null;
	}

	if (debug != null) {
		debug.exit(16384L, className, "clone", o);
	}

	return o;
}
/**
 * Compares this object with the specified object. Returns true only if
 * the encodings of the objects match. Note that this does not mean that
 * the values of the two objects match. For example, an IA5String and
 * a PrintableString with the same character values do not compare equally.
 *
 * @param   obj   The object with which to compare.
 * @return  true if this object is the same as the object argument;
 * false otherwise.
 */
public boolean equals(Object obj)
{
	if (debug != null) {
		debug.entry(16384L, className, "equals", obj);
	}

	// instanceof is false for null, so equals(null) returns false.
	if (obj instanceof FriendlyName)
	{
		if (debug != null) {
			// With tracing on, the private overload runs twice.
			debug.exit(16384L, className, "equals",
				new Boolean(equals((FriendlyName)obj)));
		}
		// The cast makes overload resolution pick the private equals(FriendlyName). Without it,
		// this method would recurse.
		return equals((FriendlyName) obj);
	}
	if (debug != null) {
		debug.exit(16384L, className,
		"equals", new Boolean(false));
	}
	return false;
}
/**
 * Gets the object identifier identifying this PKCS9DerObject type.
 * @return The object identifier identifying this PKCS9DerObject type.
 */
public ObjectIdentifier getObjectIdentifier()
{
	if (debug != null) {
		debug.entry(16384L, className, "getObjectIdentifier");
		debug.exit(16384L, className, "getObjectIdentifier",
			PKCSOID.FRIENDLY_NAME_OID);
	}

	return PKCSOID.FRIENDLY_NAME_OID;
}
/**
 * Encodes the PKCS9DerObject to the output stream.
 * @param	os The output stream to write an encoding of the object to.
 * @exception IOException If a problem occurs encoding the object.
 * @see PKCS9DerObject
 */
public void encode(OutputStream os)
				throws IOException
{
	if (debug != null) {
		debug.entry(16384L, className, "encode", os);
	}

	// Only bmpName is checked, because it is the value that gets written.
	if (bmpName == null) {
		if (debug != null) {
			debug.text(16384L, className,
				"encode", "Friendly Name not specified.");
		}
		throw new IOException("Friendly Name not specified.");
	}

	DerOutputStream temp1 = new DerOutputStream();
	DerOutputStream temp2 = new DerOutputStream();
	DerOutputStream temp3 = new DerOutputStream();

	// The layout is SEQUENCE { OID, SET { BMPString } }. decode reads the set element back as a
	// BMPString.
	temp1.putOID(getObjectIdentifier());

	temp2.putBMPString(bmpName);
	temp1.write(DerValue.tag_Set, temp2.toByteArray());

	// The outer SEQUENCE is built separately because its length depends on the finished temp1.
	temp3.write(DerValue.tag_Sequence, temp1.toByteArray());

	// A single write means nothing reaches os if an earlier step throws.
	os.write(temp3.toByteArray());

	if (debug != null) {
		debug.exit(16384L, className, "encode");
	}
}
/**
 * Gets the friendly name.
 * @return The friendly name.
 */
public String getFriendlyName()
{
	if (debug != null) {
		debug.entry(16384L, className, "getFriendlyName");
	}

	try {
	    // The cached name is preferred. Conversion from bmpName happens only when name is null.
	    if (name != null) {
	      if (debug != null) {
                  debug.exit(16384L, className,
                          "getFriendlyName", name);
              }
	      return  name;
	    }
	    else {
	      if (debug != null) {
                  // With tracing on, bmpName is converted twice.
                  debug.exit(16384L,
                          className, "getFriendlyName",
                          PKCS12Utils.bmp2string(bmpName));
              }
	      return PKCS12Utils.bmp2string(bmpName);
	    }
	} catch (IllegalArgumentException e) {
		if (debug != null) {
			debug.exception(16384L,
				className, "getFriendlyName", e);
			debug.exit(16384L,
				className, "getFriendlyName", "Invalid Friendly Name");
		}
		return "Invalid Friendly Name";
	}
}
/**
 * Gets the Friendly Name. The returned object will be cast
 * to a String.
 * @return The valid object type for this attribute as an Object.
 */
public Object getValue()
{
	if (debug != null) {
		debug.entry(16384L, className, "getValue");
		debug.exit(16384L, className, "getValue", getFriendlyName());
	}

	return getFriendlyName();
}
/**
 * Returns true, if the tag is that of a BMPString.
 * @return true, if the tag is that of a BMPString.
 */
public boolean isTagValid(byte tag)
{
	if (debug != null) {
		debug.entry(16384L, className, "isTagValid", new Byte(tag));
	}

	// Only the BMPString tag is accepted. All other tags return false.
	if (tag == DerValue.tag_BMPString) {
		if (debug != null) {
			debug.exit(16384L, className, "isTagValid", new Boolean(true));
		}
		return true;
	} else {
		if (debug != null) {
			debug.exit(16384L, className, "isTagValid", new Boolean(false));
		}
		return false;
	}
}
/**
 * This attribute is single valued, returns true.
 * @return true.
 */
public boolean isSingleValued()
{
	if (debug != null) {
		debug.entry(16384L, className, "isSingleValued");
		debug.exit(16384L,
			className, "isSingeValued", new Boolean(true));
	}

	return true;
}
/**
 * Gets the name of the attribute.
 * @return FriendlyName
 */
public String getAttributeName()
{
	if (debug != null) {
		debug.entry(16384L, className, "getAttributeName");
		debug.exit(16384L, className, "getAttributeName", "FriendlyName");
	}

	return "FriendlyName";
}
/**
 * Provides a human readable representation of the FriendlyName
 * PKCS9DerObject.
 *
 * @return	The friendly name.
 */
public String toString()
{
	// This goes through getFriendlyName, so an unconvertible name prints as the fixed "Invalid
	// Friendly Name" text instead of throwing.
	String fn = getFriendlyName();

	return "PKCS9 FriendlyName:\r\n\t" + fn;
}
/**
 * Parses the value in the DerValue.
 * @param	derVal The DerValue to parse.
 * @exception IOException if an error occurs parsing the value.
 */
protected void decode(DerValue derVal)
			   throws IOException
{
	// The superclass decode runs first. The value below is parsed from the same derVal.
	super.decode(derVal);

	if (debug != null) {
		debug.entry(16384L, className, "decode", derVal);
		debug.exit(16384L, className,"decode");
	}

	DerValue[] derVal2 = null;

	// Two input shapes are accepted. The first is the full SEQUENCE { OID, SET }, where element 1
	// is the set. The second is the set on its own.
	if (derVal.getTag() == DerValue.tag_Sequence)
	{
		DerInputStream in1 = new DerInputStream(derVal.toByteArray());
		DerValue[] derVal1 = in1.getSequence(2);
		DerInputStream in2 = new DerInputStream(derVal1[1].toByteArray());
		derVal2 = in2.getSet(1);
	} else {
		DerInputStream in2 = new DerInputStream(derVal.toByteArray());
		derVal2 = in2.getSet(1);
	}

	// Only the first element of the set is read as the name. Any further elements are ignored.
	DerInputStream in3 = new DerInputStream(derVal2[0].toByteArray());
	bmpName = in3.getBMPString();
	try {
            // The text is converted eagerly, so a BMPString that cannot be converted makes decode
            // throw IOException instead of failing later in getFriendlyName. bmpName has already
            // been assigned when this throws.
            name = PKCS12Utils.bmp2string(bmpName);
	} catch (IllegalArgumentException e) {
		if (debug != null) {
			debug.exception(16384L, className, "decode", e);
			debug.text(16384L, className, "decode",
				"Invalid BMP string");
		}
		throw new IOException("Invalid BMP string");
        }
	if (debug != null) {
		debug.exit(16384L, className, "decode");
	}
}
/**
 * Compares this object with the specified object. Returns true only if
 * the BMP encoded names of the objects match.
 *
 * @param   obj   The object with which to compare.
 * @return  true if this object is the same as the object argument;
 * false otherwise.
 */
private boolean equals(FriendlyName obj)
{
	if (debug != null) {
		debug.entry(8192L, className, "equals", obj);
	}

	// The lengths are checked first, so the loop below never indexes past the end of obj.bmpName.
	if (bmpName.length != obj.bmpName.length)
	{
		if (debug != null) {
			debug.exit(8192L, className, "equals",
						new Boolean(false));
		}
		return false;
	}
	// Only the BMPString bytes are compared. The cached name plays no part.
	for (int i = 0; i < bmpName.length; i++)
	{
	    if (bmpName[i] != obj.bmpName[i])
	    {
			if (debug != null) {
				debug.exit(8192L, className,
					"equals", new Boolean(false));
			}
			return false;
		}
	}

	if (debug != null) {
		debug.exit(8192L, className,
			"equals", new Boolean(true));
	}

	return true;
}
}
