package com.ibm.security.pkcs9;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class acts as a placeholder for the message digest
 * attribute.  It maintains the value of the message digest,
 * and is responsible for encoding and decoding it.  It also
 * contains pertinent information about message digest
 * attributes.<br>
 *
 * ASN.1 Definition<br>
 * <pre>
 * Messagedigest ::= OCTET STRING
 * </pre>
 *
 * @see Attribute
 * @see PKCS9DerObject
 */
public final class MessageDigest
extends PKCS9DerObject
implements Cloneable
{
    // debug information
    private static Debug    debug       = Debug.getInstance("ibmpkcs");
    /**
     * Used as the class name in every trace call in this class.
     */
    private static String   className   = "com.ibm.security.pkcs9.LocalKeyId";

    /**
     * The message digest.
     *
     * @serial
     */
    private byte[] bytes;

    /** Construct an empty instance of the message digest object. */
    public MessageDigest()
    {
        // Leaves bytes null. setData or decode must supply the digest before encode, getBytes or
        // clone can succeed.
        super();
        
        if (debug != null) {
            debug.entry(16384L, className, "MessageDigest");
            debug.exit (16384L, className, "MessageDigest");
        }        
    }


    /** Construct an empty instance of the message digest object. */
    public MessageDigest(String provider)
    {
        super(provider);
        
        if (debug != null) {
            debug.entry(16384L, className, "MessageDigest", provider);
            debug.exit (16384L, className, "MessageDigest");
        }        
    }


    /** Construct an message digest object from a byte array. */
    public MessageDigest(byte[] digest)
    throws IOException
    {
        // Takes the DER encoding of the attribute, not a raw digest. clone feeds encode output
        // back in through the provider variant of this constructor.
        super(digest);
        
        if (debug != null) {
            debug.entry(16384L, className, "MessageDigest", digest);
            debug.exit (16384L, className, "MessageDigest");
        }        
    }


    /** Construct an message digest object from a byte array. */
    public MessageDigest(byte[] digest, String provider)
    throws IOException
    {
        super(digest, provider);
        
        if (debug != null) {
            debug.entry(16384L, className, "MessageDigest", digest, provider);
            debug.exit (16384L, className, "MessageDigest");
        }        
    }


    /** Construct a message digest object from a raw message digest. */
    public MessageDigest(byte[] digest, int raw)
    throws IOException
    {
        // The int argument only separates this overload from the encoded-byte one. Its value is
        // traced and otherwise unused.
        super();

        // The raw digest is stored directly, not parsed. It is copied so later changes to the
        // caller's array do not reach this object. A null digest throws NullPointerException.
        bytes = digest.clone();
        
        if (debug != null) {
            debug.entry(16384L, className, "MessageDigest", digest, new Integer(raw));
            debug.exit (16384L, className, "MessageDigest");
        }        
    }


    /** Construct a message digest object from a raw message digest. */
    public MessageDigest(byte[] digest, int raw, String provider)
    throws IOException
    {
        super(provider);

        if (debug != null) {
            Object[] params =
            {
                digest,
                new Integer(raw),
                provider
            };

            debug.entry(16384L, className, "MessageDigest", params);
        }

        // Copied after the entry trace, so a null digest is logged before the
        // NullPointerException.
        bytes = digest.clone();

        if (debug != null)
            debug.exit(16384L, className, "MessageDigest");
    }

    
    /** Construct a message digest object from its DER encoding as hex or Base64 text. */
    public MessageDigest(String text, boolean hex)
    throws IOException
    {
        super(text, hex);
        if (debug != null) {
            debug.entry (16384L, className, "MessageDigest", text, new Boolean(hex));
            debug.exit(16384L, className, "MessageDigest");
        }        
    }


    /** Construct a message digest object from its DER encoding as hex or Base64 text. */
    public MessageDigest(String text, boolean hex, String provider)
    throws IOException
    {
        super(text, hex, provider);

        if (debug != null) {
            Object[] params =
            {
                text,
                new Boolean(hex),
                provider
            };

            debug.entry(16384L, className, "MessageDigest", params);
            debug.exit(16384L, className, "MessageDigest");
        }        
    }


    /**
     * Return a copy of object.<br>
     *
     * The clone method is used to create a copy of this object. This 
     * prevents subsequent changes to this object from affecting the
     * clone.
     *
     * @return a copy of this object.
     */
    public Object clone()
    {
        if (debug != null)
            debug.entry(16384L, className, "clone");

        try {
            // create a copy through serialization
            ByteArrayOutputStream baos  = new DerOutputStream();
            encode(baos);
            // The copy is rebuilt from the encoding rather than sharing this object's digest
            // array. The provider name is carried over.
            MessageDigest messageDigest = new MessageDigest(baos.toByteArray(), provider);

            if (debug != null) {
                debug.exit(16384L, className, "clone", messageDigest);
            }
            
            return messageDigest;
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "clone", e);
                debug.exit(16384L, className, "clone", null);        
            }

            // An unset digest makes encode throw, so clone returns null instead of a copy. Callers
            // must check the result.
            return null;
        }
    }


    /**
     * Compare this object with another object for equality.
     *
     * @param other The object to be compared.
     * @return true if this object equals other. Otherwise, false.
     */
    public boolean equals(Object other)
    {
        if (debug != null) {
            debug.entry(16384L, className, "equals", other);
        }
        
        if (other instanceof MessageDigest) {
            if (debug != null) {
                // With tracing on, the typed comparison runs twice: once for the trace and once
                // for the returned value.
                debug.exit(16384L, className, "equals", new Boolean(equals((MessageDigest)other)));
            }
        
            return equals((MessageDigest)other);
        } else {
            if (debug != null) {
                debug.exit(16384L, className, "equals", new Boolean(false));
            }
       
            return false;
        }
    }


    /**
     * Get the ObjectIdentifier for this attributes type.
     *
     * @return The ObjectIdentifier for this attributes type.
     */
    public ObjectIdentifier getObjectIdentifier()
    {
        if (debug != null) {
            debug.entry(16384L, className, "getObjectIdentifier");
            debug.exit(16384L, className, "getObjectIdentifier", PKCSOID.MESSAGE_DIGEST_OID);
        }        

        return PKCSOID.MESSAGE_DIGEST_OID;
    }


    /**
     * Encodes the message digest.<br>
     *
     * @param os The outputstream to which to write the encoded message digest.
     * @exception IOException When an error occurs encoding the message digest.
     */
    public void encode(OutputStream os)
    throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, className, "encode", os);
        }        

        // An empty array is accepted here; only a missing one is rejected.
        if (bytes == null) {
            if (debug != null) {
                debug.text(16384L, className, "encode", "Byte array not specified.");
            }

            throw new IOException("Byte array not specified.");
        }        

        DerOutputStream content = new DerOutputStream();
        DerOutputStream tmp     = new DerOutputStream();

        // The OID must come before the SET, because decode reads the value set as the second
        // element of the sequence.
        tmp.putOID(getObjectIdentifier());
        content.putOctetString(bytes);
        // A 32-byte digest becomes a 34-byte OCTET STRING (tag plus one length byte). Wrapped in
        // the SET it becomes 36 bytes, while each content stays under 128 bytes.
        tmp.write(DerValue.tag_Set, content.toByteArray());

        content       = new DerOutputStream();
        // The output is the full attribute SEQUENCE { OID, SET { OCTET STRING } }, not the bare
        // OCTET STRING.
        content.write(DerValue.tag_Sequence, tmp.toByteArray());
        byte[] data   = content.toByteArray();

        os.write(data, 0, data.length);

        if (debug != null) {
            debug.exit(16384L, className, "encode");
        }        
    }


    /**
     * Sets the value of the message digest. Note that this value 
     * can only be set once. This is because the attribute is 
     * defined to be a single valued attribute.
     *
     * @param digest The message digest byte array.
     * @exception PKCSException If the value is already set.
     */
    public synchronized void setData(byte[] digest) 
    throws PKCSException
    {
        if (debug != null) {
            debug.entry(16384L, className, "setData", digest);
        }

        // Only the first non-null value is kept. A second call throws, even with identical bytes.
        if (bytes != null) {
            if (debug != null) {
                debug.text(16384L, className, "setData", "Message digest byte array already set.");
            }

            throw new PKCSException("Message digest byte array already set.");
        }

        // The caller's array is kept without copying, so later changes to it show up in encode and
        // getBytes. Passing null leaves the digest unset and allows another call.
        bytes = digest;

        if (debug != null) {
            debug.exit(16384L, className, "setData");
        }
    }


    /**
     * Get the bytes of the message digest.
     *
     * @return A copy of the message digest byte array.
     */
    public byte[] getBytes()
    {
        // bytes must be set before this is called. On null, the clone throws NullPointerException,
        // both in the trace call and in the return.
        if (debug != null) {
            debug.entry(16384L, className, "getBytes");
            debug.exit(16384L, className, "getBytes", bytes.clone());
        }

        // Returns a copy, so callers cannot alter the stored digest through the result.
        return bytes.clone();
    }


    /* javadoc inherited */
    public Object getValue()
    {
        if (debug != null) {
            debug.entry(16384L, className, "getValue");
            debug.exit(16384L, className, "getValue", getBytes());
        }

        return getBytes();
    }


    /**
     * Returns true if this attribute can only have a single value. For the message digest, 
     * this is true.
     *
     * @return true
     */
    public boolean isSingleValued()
    {
        if (debug != null) {
            debug.entry(16384L, className, "isSingleValued");
            debug.exit(16384L, className, "isSingleValued", new Boolean(true));
        }        

        return true;
    }


    /** Get the name of this attribute. */
    public String getAttributeName()
    {
        if (debug != null) {
            debug.entry(16384L, className, "getAttributeName");
            debug.exit(16384L, className, "getAttributeName", "MessageDigest");
        }        
        
        return "MessageDigest";
    }


    /** Returns true if tag is 4 for the octet string. */
    public boolean isTagValid(byte tag)
    {
        if (debug != null) {
            debug.entry(16384L, className, "isTagValid", new Byte(tag));
        }        

        if (tag == DerValue.tag_OctetString) {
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
     * Returns a string representation of the message digest.
     *
     * @return The string representation of the message digest.
     */
    public String toString()
    {
        CharacterEncoder          encoder = new HexDumpEncoder();
        String string                     = "PKCS9 MessageDigest:\r\n";

        // Unlike getBytes, this accepts an unset digest and prints null.
        if (bytes != null)
            string += "\r\n" + encoder.encodeBuffer(bytes) + "\r\n";
        else
            string += "null";

        return string;
    }


    /**
     * Decodes a DER value and creates a message digest.<br>
     * 
     * @param value The DER value to decode into a message digest.
     * @exception IOException If the DER value can not be decoded into a message digest.
     */
    protected void decode(DerValue value) 
    throws IOException
    {
        // The superclass decodes first, before the entry trace. This method then reads the digest
        // from the same value itself.
        super.decode(value);

        if (debug != null) {
            debug.entry(16384L, className, "decode", value);
        }        

        DerValue[] content;

        // a full attribute sequence carries the value set as its second element
        if (value.getTag() == DerValue.tag_Sequence) {
            // The counts 2 and 1 are passed as expected sizes. Only sequence[1] and content[0] are
            // read, so any further set members are ignored.
            DerValue[] sequence = new DerInputStream(value.toByteArray()).getSequence(2);
            content = new DerInputStream(sequence[1].toByteArray()).getSet(1);
        } else
            content = new DerInputStream(value.toByteArray()).getSet(1);

        // This overwrites bytes without the once-only check that setData applies.
        bytes = new DerInputStream(content[0].toByteArray()).getOctetString();

        if (debug != null) {
            debug.exit(16384L, className, "decode");
        }        
    }


    /**
     * Compare this object with another object for equality.
     *
     * @param other The object to be compared.
     * @return true if this object equals other. Otherwise, false.
     */
    private boolean equals(MessageDigest other)
    {
        if (debug != null) {
            debug.entry(8192L, className, "equals", other);
        }        

        // Same reference short-circuits, so an instance with no digest still equals itself.
        if (other == this) {
            if (debug != null) {
                debug.exit(8192L, className, "equals", new Boolean(true));
            }

            return true;
        }

        try {
            // compare the encoded values
            ByteArrayOutputStream thisStream  = new DerOutputStream();
            ByteArrayOutputStream otherStream = new DerOutputStream();
            encode(thisStream);

            DerValue thisValue                = new DerValue(thisStream.toByteArray());
            other.encode(otherStream);
            DerValue otherValue               = new DerValue(otherStream.toByteArray());

            // Both encodings carry the same fixed OID, so this comes down to comparing the digest
            // bytes.
            if (!thisValue.equals(otherValue)) {
                if (debug != null) {
                    debug.exit(8192L, className, "equals", new Boolean(false));
                }

                return false;
            } else {
                if (debug != null) {
                    debug.exit(8192L, className, "equals", new Boolean(true));
                }

                return true;
            }
        } catch (Exception e) {
            // Any failure, such as an unset digest on either side, yields false and leaves no
            // trace output.
            return false;
        }
    }
}
