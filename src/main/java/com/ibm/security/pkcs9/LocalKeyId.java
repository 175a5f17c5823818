package com.ibm.security.pkcs9;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class acts as a placeholder for the local key identifier attribute.
 * It maintains the value of the local key identifier, and is responsible
 * for encoding and decoding it. It also contains pertinent information 
 * about local key identifier attributes.<br>
 *
 * ASN.1 Definition<br>
 * <pre>
 * Localkeyid ::= SET SIZE (1) OF OCTET STRING
 * </pre>
 *
 * @see Attribute
 * @see PKCS9DerObject
 */
public final class LocalKeyId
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
     * The local key identifier.
     *
     * @serial
     */
    private byte[] keyId;

    /** Construct an local key identifier object from a byte array. */
    public LocalKeyId(byte[] localKeyId)
    throws IOException
    {
        // Takes the DER encoding of the attribute, not the raw identifier. clone relies on this by
        // feeding encode output back in through the provider variant.
        super(localKeyId);

        if (debug != null) {
            debug.entry(16384L, className, "LocalKeyId", localKeyId);
            debug.exit (16384L, className, "LocalKeyId");
        }        
    }

    /** Construct an local key identifier object from a byte array. */
    public LocalKeyId(byte[] localKeyId, String provider)
    throws IOException
    {
        super(localKeyId, provider);

        if (debug != null) {
            debug.entry(16384L, className, "LocalKeyId", localKeyId, provider);
            debug.exit (16384L, className, "LocalKeyId");
        }        
    }

    /** Construct a local key identifier object from its DER encoding as hex or Base64 text. */
    public LocalKeyId(String text, boolean hex)
    throws IOException
    {
        super(text, hex);

        if (debug != null) {
            debug.entry(16384L, className, "LocalKeyId", text, new Boolean(hex));
            debug.exit (16384L, className, "LocalKeyId");
        }        
    }

    /** Construct a local key identifier object from its DER encoding as hex or Base64 text. */
    public LocalKeyId(String text, boolean hex, String provider)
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

            debug.entry(16384L, className, "LocalKeyId", params);
            debug.exit (16384L, className, "LocalKeyId");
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
        if (debug != null) {
            debug.entry(16384L, className, "clone");
        }        

        try {
            // create a copy through serialization
            ByteArrayOutputStream baos = new DerOutputStream();
            // encode throws when keyId is unset. That lands in the catch, so clone returns null
            // instead of throwing.
            encode(baos);
            // The copy is rebuilt from the encoding rather than sharing this object's keyId array.
            // The provider name is carried over.
            LocalKeyId lid = new LocalKeyId(baos.toByteArray(), provider);

            if (debug != null) {
                debug.exit(16384L, className, "clone", lid);
            }
            
            return lid;
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "clone", e);
                debug.exit(16384L, className, "clone");        
            }

            // Any failure, including an unset keyId, comes back as null, so callers must check the
            // result.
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

        if (other instanceof LocalKeyId) {
            if (debug != null) {
                // With tracing on, the typed comparison runs twice: once for the trace and once
                // for the returned value.
                debug.exit(16384L, className, "equals", new Boolean(equals((LocalKeyId)other)));
            }
        
            return equals((LocalKeyId)other);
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
            debug.exit(16384L, className, "getObjectIdentifier", PKCSOID.LOCAL_KEY_ID_OID);
        }        

        return PKCSOID.LOCAL_KEY_ID_OID;
    }
    

    /**
     * Encodes the local key identifier.<br>
     *
     * @param os The outputstream to which to write the encoded local key identifier.
     * @exception IOException When an error occurs encoding the local key identifier.
     */
    public void encode(OutputStream os) 
    throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, className, "encode", os);
        }        

        // make sure everything is specified    
        if (keyId == null) {
            if (debug != null) {
                debug.text(16384L, className, "encode", "Local Key Identifier not specified.");
            }

            throw new IOException("Local Key Identifier not specified.");
        }

        // store the content and its tag
        DerOutputStream content = new DerOutputStream();
        DerOutputStream tmp     = new DerOutputStream();
        DerOutputStream data    = new DerOutputStream();

        // The OID must be written before the SET, because decode reads the value set as the second
        // element of this sequence.
        tmp.putOID(getObjectIdentifier());
        content.putOctetString(keyId);
        // A 20-byte keyId becomes a 22-byte OCTET STRING (tag plus one length byte). Wrapped in
        // the SET it becomes 24 bytes, as long as each content stays under 128 bytes.
        tmp.write(DerValue.tag_Set, content.toByteArray());

        // The result is SEQUENCE { OID, SET { OCTET STRING } }, which is the full attribute form
        // that decode accepts.
        data.write(DerValue.tag_Sequence, tmp.toByteArray());

        // output the sequence
        os.write(data.toByteArray());

        if (debug != null) {
            debug.exit(16384L, className, "encode", os);
        }        
    }


    /**
     * Returns a copy of the local key identifier.
     *
     * @return A copy of the local key identifier.
     */
    public byte[] getLocalKeyId()
    {
        // keyId must be set before this is called. On null, the clone throws NullPointerException,
        // both in the trace call and in the return.
        if (debug != null) {
            debug.entry(16384L, className, "getLocalKeyId");
            debug.exit(16384L, className, "getLocalKeyId", keyId.clone());
        }        

        // Returns a copy, so callers cannot alter the stored identifier through the result.
        return keyId.clone();
    }


    /* javadoc inherited */
    public Object getValue()
    {
        if (debug != null) {
            debug.entry(16384L, className, "getValue");
            debug.exit(16384L, className, "getValue", getLocalKeyId());
        }        

        return getLocalKeyId();
    }


    /**
     * Returns true if this attribute can only have a single value. For local key identifier, 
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
            debug.exit(16384L, className, "getAttributeName", "LocalKeyId");
        }        
        
        return "LocalKeyId";
    }


    /** Returns true if tag is 4 for the octet string. */
    public boolean isTagValid(byte tag)
    {
        if (debug != null) {
            debug.entry(16384L, className, "isTagValid");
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
     * Returns a string representation of the local key identifier.
     *
     * @return The string representation of the local key identifier.
     */
    public String toString()
    {
        CharacterEncoder          encoder   = new HexDumpEncoder();
        String                  string    = "PKCS9 LocalKeyId:\r\n";

        // Unlike getLocalKeyId, this accepts an unset identifier and prints null.
        if (keyId != null)
            string += "\r\n" + encoder.encodeBuffer(keyId) + "\r\n";
        else
            string += "null";

        return string;
    }


    /**
     * Decodes a DER value and creates an local key identifier.<br>
     * 
     * @param value The DER value to decode into an local key identifier.
     * @exception IOException If the DER value can not be decoded into an local key identifier.
     */
    protected void decode(DerValue value) 
    throws IOException
    {
        // The superclass decodes first, before the entry trace. This method then reads the
        // identifier from the same value itself.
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

        // keyId is assigned only here, so encode, clone and getLocalKeyId depend on a prior
        // decode.
        keyId = new DerInputStream(content[0].toByteArray()).getOctetString();

        if (debug != null) {
            debug.exit(16384L, className, "decode");
        }        
    }


    /**
     * Compares this object with another object for equality.
     *
     * @param other The local key identifier object to be compared.
     * @return true if this local key identifier object equals other. Otherwise, false.
     */
    private boolean equals(LocalKeyId other)
    {
        if (debug != null) {
            debug.entry(8192L, className, "equals", other);
        }        

        // Same reference short-circuits, so an instance with no keyId still equals itself.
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

            // Both encodings carry the same fixed OID, so this comes down to comparing the keyId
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
            if (debug != null) {
                debug.exception(8192L, className, "equals", e);
                debug.exit(8192L, className, "equals", new Boolean(false));
            }
                        
            // encode fails when either side has no keyId, so two distinct unset instances compare
            // unequal.
            return false;
        }
    }
}
