package com.ibm.security.pkcsutil;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs9.ChallengePassword;
import com.ibm.security.pkcs9.ContentType;
import com.ibm.security.pkcs9.ExtendedCertificateAttributes;
import com.ibm.security.pkcs9.FriendlyName;
import com.ibm.security.pkcs9.LocalKeyId;
import com.ibm.security.pkcs9.MessageDigest;
import com.ibm.security.pkcs9.PKCS9DerObject;
import com.ibm.security.pkcs9.SigningTime;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One attribute: its type and its values.
 * <pre>
 * Attribute ::= SEQUENCE {
 *   type   OBJECT IDENTIFIER,
 *   values SET OF AttributeValue }
 * </pre>
 * An attribute does not change once built.
 */
public final class PKCSAttribute extends PKCSDerObject
{
    /** The attribute type; set by decode. */
    private ObjectIdentifier oid;

    /** The DER encoding of each value; set by decode. */
    private byte[][] values;

    /**
     * Constructs an attribute from its DER encoding.
     *
     * @param encoding The DER encoding of the attribute SEQUENCE.
     * @param provider The provider name, or null for the default.
     * @exception IOException If the encoding is not an attribute.
     */
    public PKCSAttribute(byte[] encoding, String provider) throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Returns the attribute type.
     *
     * @return The attribute type.
     */
    ObjectIdentifier getOID()
    {
        return oid;
    }

    /**
     * Returns the value as the PKCS #9 class of its type (ChallengePassword, ContentType,
     * ExtendedCertificateAttributes, FriendlyName, LocalKeyId, MessageDigest or SigningTime).
     *
     * @return The value, or null if the type is not one of these or the value does not decode.
     */
    public PKCS9DerObject getPKCS9DerObject()
    {
        try
        {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            byte[] der = out.toByteArray();
            if (oid.equals(PKCSOID.CHALLENGE_PASSWORD_OID))
                return new ChallengePassword(der, provider);
            if (oid.equals(PKCSOID.CONTENT_TYPE_OID))
                return new ContentType(der, provider);
            if (oid.equals(PKCSOID.EXTENDED_CERTIFICATE_ATTRIBUTES_OID))
                return new ExtendedCertificateAttributes(der, provider);
            if (oid.equals(PKCSOID.FRIENDLY_NAME_OID))
                return new FriendlyName(der, provider);
            if (oid.equals(PKCSOID.LOCAL_KEY_ID_OID))
                return new LocalKeyId(der, provider);
            if (oid.equals(PKCSOID.MESSAGE_DIGEST_OID))
                return new MessageDigest(der, provider);
            if (oid.equals(PKCSOID.SIGNING_TIME_OID))
                return new SigningTime(der, provider);
        }
        catch (IOException e)
        {
        }
        return null;
    }

    /**
     * Writes the DER encoding of the attribute; the values are written in DER SET OF order.
     *
     * @param out The stream to write to.
     * @exception IOException If the attribute cannot be encoded.
     */
    public void encode(OutputStream out) throws IOException
    {
        DerOutputStream body = new DerOutputStream();
        body.putOID(oid);
        body.write(DerValue.tag_Set, PKCSAttributes.sortedConcat(values));
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        out.write(seq.toByteArray());
    }

    /**
     * Reads the attribute SEQUENCE.
     *
     * @param value The DER value.
     * @exception IOException If the value is not a SEQUENCE of a type and a SET of values.
     */
    protected void decode(DerValue value) throws IOException
    {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("Attribute is not a SEQUENCE, tag " + value.getTag());
        DerInputStream in = new DerInputStream(value.getValue());
        oid = in.getOID();
        DerValue set = in.getDerValue();
        if (set.getTag() != DerValue.tag_Set)
            throw new IOException("Attribute values are not a SET, tag " + set.getTag());
        DerInputStream setIn = new DerInputStream(set.getValue());
        List<byte[]> list = new ArrayList<>();
        while (setIn.available() > 0)
            list.add(setIn.getDerValue().toByteArray());
        values = list.toArray(new byte[0][]);
    }

    /**
     * Returns the type and the value, as its PKCS #9 class prints it or else in hex.
     *
     * @return A readable form of the attribute.
     */
    public String toString()
    {
        String s = "PKCSAttribute " + oid + ":\r\n";
        PKCS9DerObject p9 = getPKCS9DerObject();
        if (p9 != null)
            return s + p9.toString() + "\r\n";
        HexDumpEncoder hex = new HexDumpEncoder();
        for (int i = 0; i < values.length; i++)
            s += hex.encodeBuffer(values[i]) + "\r\n";
        return s;
    }
}
