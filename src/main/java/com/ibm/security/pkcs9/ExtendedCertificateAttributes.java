package com.ibm.security.pkcs9;

import com.ibm.misc.Debug;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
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
 * This class represents the extendedCertificateAttributes PKCS9DerObject.
 * <p>
 * The ASN1 notation of ExtendedCertificateAttributes is:
 *
 * <pre style="font-family:arial">
 * attribute ATTRIBUTE ::= {
 *       WITH SYNTAX SET  ATTRIBUTE.&Type
 *       ID pkcs-9-oid-ExtendedCertificateAttributes}
 * </pre>
 * <p>
 * Clients should use the ExtendedCertificateAttributes class to create
 * extendedCertificateAttributes PKCS9DerObjects.
 * <p>
 * The value (a PKCSAttributes object) of an extendedCertificateAttributes
 * attribute can be got from getExtendedCertificateAttributes() and set
 * via the object constructors.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */

public final class ExtendedCertificateAttributes
						extends PKCS9DerObject
						implements Cloneable
{
            /**
             * The value of this attribute. It stays null until a constructor or decode sets it,
             * and encode throws IOException while it is null.
             */
            private PKCSAttributes attributes;

				static private com.ibm.misc.Debug debug
									 = com.ibm.misc.Debug.getInstance("ibmpkcs");
				static private String className = "com.ibm.security.pkcs9.ExtendedCertificateAttributes";
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from its
 * DER encoding. The provider is that of the default Cryptographic Service Provider.
 * @param	encoding The DER encoding of an extendedCertificateAttributes
 * PKCS9DerObject. The object identifier followed by a SET of PKCSAttributes
 * is expected after the tag.
 * @exception IOException If a problem occurs parsing the encoding.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (byte[] encoding)
							   throws IOException
{
	super(encoding);
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", encoding);
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from its
 * DER encoding. The provider is the one specified.
 * @param	encoding The DER encoding of an extendedCertificateAttributes
 * PKCS9DerObject. The object identifier followed by a SET of PKCSAttributes
 * is expected after the tag.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @exception IOException If a problem occurs parsing the encoding.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (byte[] encoding, String providerName)
							   throws IOException
{
	super(encoding, providerName);
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", encoding, providerName);
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from a PKCS9 Attribute.
 * The provider is the default Cryptographic Service Provider.
 * @param	attribute The PKCS9 Attribute representing an extendedCertificateAttributes
 * PKCS9DerObject.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (PKCSAttribute attribute)
{
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", attribute);
	}

	// The single attribute is wrapped in a one-element array, so the resulting set holds exactly
	// this attribute.
	PKCSAttribute[] temp = { attribute };
	// No provider is passed here, unlike the providerName overload below.
	attributes = new PKCSAttributes(temp);

	if (debug != null) {
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from a PKCS9 Attribute.
 * The provider is the one specified.
 * @param	attribute The PKCS9 Attribute representing an extendedCertificateAttributes
 * PKCS9DerObject.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (PKCSAttribute attribute,
									  String providerName)
{
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", attribute, providerName);
	}

	PKCSAttribute[] temp = { attribute };
	attributes = new PKCSAttributes(temp, providerName);

	if (debug != null) {
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject. The provider is
 * that of the default Cryptographic Service Provider.
 * @param	pattributes The PKCSAttributes, the value of an extendedCertificateAttributes
 * PKCS9DerObject.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (PKCSAttributes pattributes)
{
	// There is no explicit super call, so the superclass no-argument constructor runs. The doc
	// comment ties this to the default provider.
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", pattributes);
	}

	// The reference is stored as given, not copied. Later changes made through pattributes show up
	// in this object's encoding. A null value is accepted here and only fails later, in encode.
	attributes = pattributes;

	if (debug != null) {
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}

/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject. The provider is that
 * specified.
 * @param	pattributes The PKCSAttributes, the value of an extendedCertificateAttributes
 * PKCS9DerObject.
 * @param	providerName The provider of the Cryptographic Service Provider
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (PKCSAttributes pattributes,
									  String providerName)
{
	// The super call has to be the first statement in a Java constructor, so the provider is set
	// before any tracing.
	super(providerName);

	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", pattributes, providerName);
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}

	attributes = pattributes;
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from its
 * ASCII (Base64 or hex) text representation. Use an alternative
 * constructor to pass a byte array.<br>
 * If hex is true the text must represent an ASCII hex byte array. That is,
 * the bytes are represented by their hex ASCII text equivalents. For example,
 * the text  "1234" represents 2 hex bytes 0x12, 0x34
 * The provider is that of the default Cryptographic Service Provider.
 * @param	text The ASCII text representing an extendedCertificateAttributes
 * PKCS9DerObject. The object identifier followed by a SET of PKCSAttributes
 * is expected after the tag.
 * @param	hex True, if text represents ASCII hex.
 * @exception IllegalArgumentException If text is not valid ASCII.
 * @exception IOException If a problem occurs parsing the text.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (String text, boolean hex)
							   throws IOException
{
	super(text, hex);
	if (debug != null) {
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", text, new Boolean(hex));
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
	}
}
/**
 * Constructs an extendedCertificateAttributes PKCS9DerObject from its
 * ASCII (Base64 or hex) text representation. Use an alternative
 * constructor to pass a byte array.<br>
 * If hex is true the text must represent an ASCII hex byte array. That is,
 * the bytes are represented by their hex ASCII text equivalents. For example,
 * the text  "1234" represents 2 hex bytes 0x12, 0x34
 * The provider is that of the specified Cryptographic Service Provider.
 * @param	text The ASCII text representing an extendedCertificateAttributes
 * PKCS9DerObject. The object identifier followed by a SET of PKCSAttributes
 * is expected after the tag.
 * @param	hex True, if text represents ASCII hex.
 * @param	providerName The provider of the Cryptographic Service Provider.
 * @exception IllegalArgumentException If text is not valid ASCII.
 * @exception IOException If a problem occurs parsing the text.
 * @see PKCS9DerObject
 * @see PKCSAttributes
 */
public ExtendedCertificateAttributes (String text, boolean hex,
									  String providerName)
							   throws IOException
{
	super(text, hex, providerName);
	if (debug != null) {
		Object args[] = { text, new Boolean(hex), providerName };
		debug.entry(16384L, className,
			"ExtendedCertificateAttributes", args);
		debug.exit(16384L, className,
			"ExtendedCertificateAttributes");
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

	// The copy is made by encoding this object and parsing the bytes back with the same provider.
	// Every exception is swallowed, so a copy that cannot be encoded comes back as null. For
	// example, clone returns null when attributes is null.
	try {
	   ByteArrayOutputStream os = new DerOutputStream();
	   encode(os);
	   o = new ExtendedCertificateAttributes(os.toByteArray(), provider);
	} catch (Exception e) { }

	if (debug != null) {
		debug.exit(16384L, className, "clone", o);
	}

	return o;
}
/**
 * Compares this object with the specified object. Returns true only if
 * the encodings of the objects match. Note that this does not mean that
 * the values of the two objects match. For example, a PrintableString and
 * an IA5String with the same ASCII values do not compare equally.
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
	if (obj instanceof ExtendedCertificateAttributes)
	{
		if (debug != null) {
			// With tracing on, the private overload runs twice. Each run encodes both objects.
			debug.exit(16384L, className, "equals", new Boolean(equals((ExtendedCertificateAttributes)obj)));
		}

		// The cast makes overload resolution pick the private
		// equals(ExtendedCertificateAttributes). Without it, this method would call itself
		// endlessly.
		return equals((ExtendedCertificateAttributes) obj);
	}

	if (debug != null) {
		debug.exit(16384L, className, "equals", new Boolean(false));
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
			PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID);
	}

	return PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID;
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

	if (attributes == null) {
		if (debug != null) {
			debug.text(16384L, className,
				"encode", "Attributes not specified.");
		}
		throw new IOException("Attributes not specified.");
	}

	DerOutputStream temp1 = new DerOutputStream();
	DerOutputStream temp2 = new DerOutputStream();

	// The layout built here is SEQUENCE { OID, SET OF { attributes } }. decode reads the same
	// layout back, taking element 1 of the sequence and element 0 of the set.
	temp1.putOID(getObjectIdentifier());
	attributes.encode(temp2);
	// The attributes' own encoding becomes the one element of a SET OF. This is the tag that
	// isTagValid accepts.
	temp1.write(DerValue.tag_SetOf, temp2.toByteArray());

	// The outer SEQUENCE is built in its own stream because its length is known only once temp1 is
	// complete.
	DerOutputStream temp3 = new DerOutputStream();
	temp3.write(DerValue.tag_Sequence, temp1.toByteArray());

	// Everything goes to os in one write. An IOException from the earlier steps leaves os
	// untouched.
	os.write(temp3.toByteArray());

	if (debug != null) {
		debug.exit(16384L, className, "encode");
	}
}
/**
 * Gets the extendedCertificateAttributes.
 * @return The extendedCertificateAttributes.
 */
public PKCSAttributes getExtendedCertificateAttributes()
{
	if (debug != null) {
		debug.entry(16384L, className,
			"getExtendedCertificateAttributes");
		debug.exit(16384L, className,
			"getExtendedCertificateAttributes", attributes);
	}

	// The stored reference is returned, not a copy.
	return attributes;
}
/**
 * Gets the extendedCertificateAttributes. The returned object will be cast
 * to a PKCSAttributes.
 * @return The valid object type for this attribute as an Object.
 */
public Object getValue()
{
	if (debug != null) {
		debug.entry(16384L, className, "getValue");
		debug.exit(16384L, className, "getValue",
			getExtendedCertificateAttributes());
	}

	return getExtendedCertificateAttributes();
}
/**
 * Returns true, if the tag is that of a SET.
 * @return true, if the tag is that of a SET.
 */
public boolean isTagValid(byte tag)
{
	if (debug != null) {
		debug.entry(16384L, className, "isTagValid", new Byte(tag));
	}

	// Only the SET OF tag is accepted. All other tags return false.
	if (tag == DerValue.tag_SetOf) {
		if (debug != null) {
			debug.exit(16384L,
				className, "isTagValid", new Boolean(true));
		}
		return true;
	} else {
		if (debug != null) {
			debug.exit(16384L,
				className, "isTagValid", new Boolean(false));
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
			className, "isSingleValued", new Boolean(true));
	}

	return true;
}
/**
 * Gets the name of the attribute.
 * @return ExtendedCertificateAttributes
 */
public String getAttributeName()
{
	if (debug != null) {
		debug.entry(16384L, className, "getAttributeName");
		debug.exit(16384L,
			className, "getAttributeName", "ExtendedCertificateAttributes");
	}

	return "ExtendedCertificateAttributes";
}
/**
 * Provides a human readable representation of the ExtendedCertificateAttributes
 * PKCS9DerObject.
 *
 * @return	The extendedCertificateAttributes.
 */
public String toString()
{
	String temp = "PKCS9 ExtendedCertificateAttributes:\r\n";

	// A null value and an empty one print the same placeholder line.
	if ((attributes == null) || (attributes.size() == 0))
	{
		temp += "\tNo PKCSAttributes value set.\r\n";
	} else {
		PKCSAttribute[] attributeList = attributes.getAttributes();

		for (int i = 0; i < attributeList.length; i++)
		{
			temp +=
					("PKCSAttribute[" + i + "]:\r\n");
			temp += attributeList[i].toString();
		}
	}

	return temp;
}
/**
 * Parses the value in the DerValue.
 * @param	derVal The DerValue to parse.
 * @exception IOException if an error occurs parsing the value.
 */
protected void decode(DerValue derVal)
			   throws IOException
{
	if (debug != null) {
		debug.entry(16384L, className, "decode", derVal);
	}

	// The superclass decode runs first. The value below is parsed from the same derVal.
	super.decode(derVal);

	DerValue[] derVal2 = null;

	// Two input shapes are accepted. The first is the full SEQUENCE { OID, SET }, where element 1
	// is the set. The second is the set on its own.
	if (derVal.getTag() == DerValue.tag_Sequence) {
		DerInputStream in1 = new DerInputStream(derVal.toByteArray());
		DerValue[] derVal1 = in1.getSequence(2);
		DerInputStream in2 = new DerInputStream(derVal1[1].toByteArray());
		derVal2 = in2.getSet(1);
	} else {
		DerInputStream in2 = new DerInputStream(derVal.toByteArray());
		derVal2 = in2.getSet(1);
	}

	// Only the first element of the set is read. Any further elements are ignored, which matches
	// encode writing exactly one.
	DerInputStream in3 = new DerInputStream(derVal2[0].toByteArray());
	// The decoded attributes get this object's provider, so the parsed value uses the same
	// provider as its holder.
	attributes = new PKCSAttributes(in3, provider);

	if (debug != null) {
		debug.exit(16384L, className, "decode");
	}
}
/**
 * Compares this object with the specified object. Returns true only if
 * the encodings of the objects match. Note that this does not mean that
 * the values of the two objects match. For example, a PrintableString and
 * an IA5String with the same ASCII values do not compare equally.
 *
 * @param   obj   The object with which to compare.
 * @return  true if this object is the same as the object argument;
 * false otherwise.
 */
private boolean equals(ExtendedCertificateAttributes obj)
{
	if (debug != null) {
		debug.entry(8192L, className, "equals", obj);
	}

	// The identity shortcut also makes an object equal to itself when it cannot be encoded.
	if (obj == this) {
		if (debug != null) {
			debug.exit(8192L,
				className, "equals", new Boolean(true));
		}
		return true;
	}

	DerValue derVal1 = null, derVal2 = null;

	// The full DER encodings are compared, not the values. If either object fails to encode, for
	// example because its attributes are null, the result is false.
	try
	{
		ByteArrayOutputStream os1 = new DerOutputStream();
		ByteArrayOutputStream os2 = new DerOutputStream();
		encode(os1);
		derVal1 = new DerValue(os1.toByteArray());
		obj.encode(os2);
		derVal2 = new DerValue(os2.toByteArray());
	} catch (Exception e) {
		if (debug != null) {
			debug.exception(8192L, className, "equals", e);
			debug.exit(8192L, className, "equals", new Boolean(false));
		}

		return false;
	}

	if (!derVal1.equals(derVal2))
	{
		if (debug != null) {
			debug.exit(8192L,
				className, "equals", new Boolean(false));
		}
		return false;
	}

	if (debug != null) {
		debug.exit(8192L,
			className, "equals", new Boolean(true));
	}
	return true;
}
}
