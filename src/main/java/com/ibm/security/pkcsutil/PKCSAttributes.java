package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SET OF attributes, at most one per type when built locally.
 * <p>
 * A set read from DER keeps the bytes it was read from, in SET form, for
 * {@link #getOriginalEncoded()}. The mutators leave this set as it is and return the
 * resulting set, which is built locally.
 */
public class PKCSAttributes implements Cloneable
{
    /** The attributes, in the order they were read or added. */
    private final List<PKCSAttribute> attributes = new ArrayList<>();

    /** The provider name, or null for the default. */
    private final String provider;

    /** The SET-tagged bytes this set was read from, or null when built locally. */
    private byte[] originalEncoded;

    /**
     * Constructs an empty set.
     *
     * @param provider The provider name, or null for the default.
     */
    public PKCSAttributes(String provider)
    {
        this.provider = provider;
    }

    /**
     * Constructs a set of the given attributes with the default provider; a later attribute
     * replaces an earlier one of the same type.
     *
     * @param attrs The attributes.
     */
    public PKCSAttributes(PKCSAttribute[] attrs)
    {
        this(attrs, null);
    }

    /**
     * Constructs a set of the given attributes; a later attribute replaces an earlier one
     * of the same type.
     *
     * @param attrs The attributes.
     * @param provider The provider name, or null for the default.
     */
    public PKCSAttributes(PKCSAttribute[] attrs, String provider)
    {
        this.provider = provider;
        for (int i = 0; i < attrs.length; i++)
            put(attrs[i]);
    }

    /**
     * Reads a set from the next value of a stream. The value is a SET, or a constructed
     * context-specific tag standing for an IMPLICIT SET (such as [0] or [1]).
     *
     * @param in The stream to read from.
     * @param provider The provider name, or null for the default.
     * @exception IOException If the next value is not a set of attributes.
     */
    public PKCSAttributes(DerInputStream in, String provider) throws IOException
    {
        this.provider = provider;
        DerValue set = in.getDerValue();
        if (set.getTag() != DerValue.tag_Set && !(set.isContextSpecific() && set.isConstructed()))
            throw new IOException("Attributes are not a SET, tag " + set.getTag());
        DerInputStream elements = new DerInputStream(set.getValue());
        while (elements.available() > 0)
            attributes.add(new PKCSAttribute(elements.getDerValue().toByteArray(), provider));
        originalEncoded = new DerValue(DerValue.tag_Set, set.getValue()).toByteArray();
    }

    /**
     * Writes the DER SET OF the attributes, in DER order.
     *
     * @param out The stream to write to.
     * @exception IOException If an attribute cannot be encoded.
     */
    public void encode(OutputStream out) throws IOException
    {
        out.write(generateDerEncoding());
    }

    /**
     * Returns the DER SET OF the attributes, in DER order, tagged SET (0x31); this is what
     * a signature over signed attributes covers.
     *
     * @return The DER encoding.
     * @exception IOException If an attribute cannot be encoded.
     */
    public byte[] generateDerEncoding() throws IOException
    {
        byte[][] encodings = new byte[attributes.size()][];
        for (int i = 0; i < encodings.length; i++)
        {
            DerOutputStream out = new DerOutputStream();
            attributes.get(i).encode(out);
            encodings[i] = out.toByteArray();
        }
        DerOutputStream set = new DerOutputStream();
        set.write(DerValue.tag_Set, sortedConcat(encodings));
        return set.toByteArray();
    }

    /**
     * Returns the bytes this set was read from, tagged SET (0x31) even when they were read
     * under an IMPLICIT tag.
     *
     * @return A copy of the bytes, or null if the set was built locally.
     */
    public byte[] getOriginalEncoded()
    {
        return (originalEncoded == null) ? null : originalEncoded.clone();
    }

    /**
     * Returns the number of attributes.
     *
     * @return The number of attributes.
     */
    public int size()
    {
        return attributes.size();
    }

    /**
     * Returns the attributes.
     *
     * @return A new array of the attributes.
     */
    public PKCSAttribute[] getAttributes()
    {
        return attributes.toArray(new PKCSAttribute[0]);
    }

    /**
     * Returns the attribute of a type.
     *
     * @param oid The attribute type.
     * @return The first attribute of that type, or null if there is none.
     */
    public PKCSAttribute getAttribute(ObjectIdentifier oid)
    {
        for (PKCSAttribute a : attributes)
        {
            if (a.getOID().equals(oid))
                return a;
        }
        return null;
    }

    /**
     * Adds an attribute, replacing the one of the same type.
     *
     * @param attribute The attribute to add.
     * @return The resulting set.
     */
    public PKCSAttributes addAttribute(PKCSAttribute attribute)
    {
        PKCSAttributes result = copy();
        result.put(attribute);
        return result;
    }

    /**
     * Adds attributes, each replacing the one of the same type.
     *
     * @param more The attributes to add.
     * @return The resulting set.
     */
    public PKCSAttributes addAttributes(PKCSAttributes more)
    {
        PKCSAttributes result = copy();
        for (PKCSAttribute a : more.attributes)
            result.put(a);
        return result;
    }

    /**
     * Removes the attributes of a type.
     *
     * @param oid The attribute type.
     * @return The resulting set; this set when it holds no attribute of that type.
     */
    public PKCSAttributes deleteAttribute(ObjectIdentifier oid)
    {
        if (getAttribute(oid) == null)
            return this;
        PKCSAttributes result = new PKCSAttributes(provider);
        for (PKCSAttribute a : attributes)
        {
            if (!a.getOID().equals(oid))
                result.attributes.add(a);
        }
        return result;
    }

    /**
     * Returns a copy of this set, original encoding included.
     *
     * @return The copy.
     */
    public Object clone()
    {
        PKCSAttributes c = copy();
        c.originalEncoded = getOriginalEncoded();
        return c;
    }

    /**
     * Returns each attribute in readable form.
     *
     * @return A readable form of the set.
     */
    public String toString()
    {
        String s = "PKCSAttributes (" + attributes.size() + "):\r\n";
        for (PKCSAttribute a : attributes)
            s += a.toString();
        return s;
    }

    /** Returns a locally built set holding the same attributes. */
    private PKCSAttributes copy()
    {
        PKCSAttributes c = new PKCSAttributes(provider);
        c.attributes.addAll(attributes);
        return c;
    }

    /** Puts an attribute in place of the one of the same type, or at the end. */
    private void put(PKCSAttribute attribute)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            if (attributes.get(i).getOID().equals(attribute.getOID()))
            {
                attributes.set(i, attribute);
                return;
            }
        }
        attributes.add(attribute);
    }

    /**
     * Joins DER encodings in the order X.690 gives the elements of a SET OF: ascending as
     * octet strings, the shorter one first when one is a prefix of the other.
     */
    static byte[] sortedConcat(byte[][] encodings)
    {
        byte[][] sorted = encodings.clone();
        Arrays.sort(sorted, Arrays::compareUnsigned);
        DerOutputStream out = new DerOutputStream();
        for (byte[] e : sorted)
            out.write(e, 0, e.length);
        return out.toByteArray();
    }
}
