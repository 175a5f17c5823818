package com.ibm.security.pkcs7;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PKCS #7 data content type: arbitrary bytes.
 *
 * <pre>
 * Data ::= OCTET STRING
 * </pre>
 *
 * @see ContentInfo
 */
public class Data extends PKCSDerObject
{
    private byte[] data;

    /**
     * Creates an empty data content.
     *
     * @param provider The name of the security provider, or <code>null</code>.
     */
    public Data(String provider)
    {
        super(provider);
        data = new byte[0];
    }

    /**
     * Sets the content bytes.
     *
     * @param data The content bytes, stored as they are given.
     */
    public void setData(byte[] data)
    {
        if (data == null)
            throw new IllegalArgumentException("Data must be specified.");
        this.data = data.clone();
    }

    /**
     * Returns a copy of the content bytes.
     */
    public byte[] getData()
    {
        return data.clone();
    }

    /**
     * Writes the content as an OCTET STRING.
     *
     * @param out The stream written to.
     *
     * @exception IOException If writing fails.
     */
    public void encode(OutputStream out)
        throws IOException
    {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOctetString(data);
        out.write(tmp.toByteArray());
    }

    /**
     * Reads the content from an OCTET STRING (primitive, or constructed as BER allows).
     *
     * @param value The DER value.
     *
     * @exception IOException If the value is no OCTET STRING.
     */
    protected void decode(DerValue value)
        throws IOException
    {
        data = value.getOctetString();
    }

    /**
     * Returns the length and a hex dump of the content.
     */
    public String toString()
    {
        return "Data (" + data.length + " bytes):\r\n" + new HexDumpEncoder().encodeBuffer(data);
    }
}
