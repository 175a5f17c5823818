package com.ibm.security.pkcs9;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * The PKCS #9 signingTime attribute value.
 * <pre>
 * SigningTime ::= Time    -- UTCTime before 2050, GeneralizedTime from 2050 on
 * </pre>
 */
public final class SigningTime extends PKCS9DerObject
{
    /** The signing time; set by the constructors or decode. */
    private Date time;

    /**
     * Constructs a signing time.
     *
     * @param time The time; DER keeps it to the second.
     */
    public SigningTime(Date time)
    {
        this.time = (Date) time.clone();
    }

    /**
     * Constructs a signing time from the DER encoding of the attribute.
     *
     * @param encoding SEQUENCE { OID, SET { Time } } or the bare SET.
     * @param provider The provider name, or null for the default.
     * @exception IOException If the encoding cannot be decoded.
     */
    public SigningTime(byte[] encoding, String provider) throws IOException
    {
        super(encoding, provider);
    }

    /**
     * Returns the signing time.
     *
     * @return A copy of the time.
     */
    public Date getDate()
    {
        return (Date) time.clone();
    }

    /**
     * Returns the signingTime type OID.
     *
     * @return PKCSOID.SIGNING_TIME_OID.
     */
    public ObjectIdentifier getObjectIdentifier()
    {
        return PKCSOID.SIGNING_TIME_OID;
    }

    /**
     * Returns the signing time.
     *
     * @return A copy of the time, as a Date.
     */
    public Object getValue()
    {
        return getDate();
    }

    /**
     * Returns true for UTCTime and GeneralizedTime.
     *
     * @param tag The tag.
     * @return True if the tag is UTCTime or GeneralizedTime.
     */
    public boolean isTagValid(byte tag)
    {
        return tag == DerValue.tag_UtcTime || tag == DerValue.tag_GeneralizedTime;
    }

    /**
     * The signing time is single valued.
     *
     * @return true.
     */
    public boolean isSingleValued()
    {
        return true;
    }

    /**
     * Returns the name of the attribute.
     *
     * @return SigningTime
     */
    public String getAttributeName()
    {
        return "SigningTime";
    }

    /**
     * Writes SEQUENCE { SIGNING_TIME_OID, SET { Time } }.
     *
     * @param out The stream to write to.
     * @exception IOException If the time cannot be encoded.
     */
    public void encode(OutputStream out) throws IOException
    {
        DerOutputStream value = new DerOutputStream();
        value.putTime(time);
        DerOutputStream body = new DerOutputStream();
        body.putOID(getObjectIdentifier());
        body.write(DerValue.tag_Set, value);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        out.write(seq.toByteArray());
    }

    /**
     * Returns the time in readable form.
     *
     * @return The signing time.
     */
    public String toString()
    {
        return "PKCS9 SigningTime: " + time + "\r\n";
    }

    /**
     * Reads the time after the checks of the superclass.
     *
     * @param value The DER value.
     * @exception IOException If the value is not a signing time.
     */
    protected void decode(DerValue value) throws IOException
    {
        super.decode(value);
        DerValue set = value;
        if (value.getTag() == DerValue.tag_Sequence)
            set = new DerInputStream(value.toByteArray()).getSequence(2)[1];
        time = new DerInputStream(set.toByteArray()).getSet(1)[0].getTime();
    }
}
