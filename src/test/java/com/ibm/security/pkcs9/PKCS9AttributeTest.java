/*
 * Builds one instance of each of six PKCS #9 attribute classes with samples(), each paired with a
 * constructor reference that decodes that class from DER, and runs every test over that list. The
 * round-trip test compares a decoded copy, a clone and a copy unwrapped from the PKCSAttribute
 * form against the original's bytes, equality and text. The refusal test hands each decoder
 * hand-made attribute DER with a wrong tag, a wrong type or two values and expects an IOException.
 * Separate tests cover a challenge password kept as T61String and BMPString bytes that do not
 * decode.
 */
package com.ibm.security.pkcs9;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs12.PKCS12Utils;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The six PKCS #9 attributes: round trip through DER and text, and the decoding rules.
 */
class PKCS9AttributeTest
{
    /** Decodes an attribute of one class from its DER. */
    interface Decoder
    {
        /**
         * Lets samples pair each object with its class's byte[] constructor as a method reference,
         * so the loops decode without naming the class.
         */
        PKCS9DerObject der(byte[] der) throws IOException;
    }

    private static byte[] encode(PKCS9DerObject o) throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        o.encode(out);
        return out.toByteArray();
    }

    /** SEQUENCE { oid, SET { values... } } built by hand. */
    private static byte[] attribute(ObjectIdentifier oid, byte[]... values) throws IOException
    {
        // Values are copied into the SET contents as given, unsorted and unchecked, so a caller
        // can supply zero, two or wrongly tagged values.
        DerOutputStream set = new DerOutputStream();
        for (byte[] v : values)
            set.write(v);
        DerOutputStream body = new DerOutputStream();
        body.putOID(oid);
        // The SET holds the values, then a SEQUENCE holds the OID and that SET, which is the
        // attribute layout the decoders read.
        body.write(DerValue.tag_Set, set);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        return seq.toByteArray();
    }

    private static byte[] tlv(byte tag, byte[] contents) throws IOException
    {
        // Wraps raw contents in one tag-length-value without checking that the contents suit the
        // tag.
        return new DerValue(tag, contents).toByteArray();
    }

    /** Each attribute built from a value, with the decoder of its class. */
    private static List<Object[]> samples() throws Exception
    {
        SecureRandom random = new SecureRandom();
        byte[] keyId = new byte[20];
        random.nextBytes(keyId);
        // Hashing the random key id gives 32 bytes, a SHA-256-length value for the MessageDigest
        // sample.
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(keyId);
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[] { new ChallengePassword(("pw" + random.nextInt(1000)).toCharArray()),
            (Decoder) ChallengePassword::new });
        list.add(new Object[] { new ContentType(PKCSOID.DATA_OID), (Decoder) ContentType::new });
        // The inner FriendlyName's PKCSAttribute is nested inside, so decoding this sample must
        // also decode an attribute within it.
        list.add(new Object[] {
            new ExtendedCertificateAttributes(new FriendlyName("inner " + random.nextInt()).getPKCSAttribute()),
            (Decoder) ExtendedCertificateAttributes::new });
        // The accented letter and the CJK character need more than Latin-1, so the BMPString path
        // is exercised with two-byte characters.
        list.add(new Object[] { new FriendlyName("Key \u00e9\u4e2d " + random.nextInt()),
            (Decoder) FriendlyName::new });
        // LocalKeyId has no value constructor; it is made from the DER of its value.
        list.add(new Object[] {
            new LocalKeyId(attribute(PKCSOID.LOCAL_KEY_ID_OID, tlv(DerValue.tag_OctetString, keyId))),
            (Decoder) LocalKeyId::new });
        list.add(new Object[] { new MessageDigest(digest, 0), (Decoder) MessageDigest::new });
        return list;
    }

    @Test
    void eachAttributeRoundTripsThroughDerAndText() throws Exception
    {
        for (Object[] s : samples())
        {
            PKCS9DerObject built = (PKCS9DerObject) s[0];
            Decoder decoder = (Decoder) s[1];
            String name = built.getAttributeName();
            byte[] der = encode(built);
            // Three independent copies: one parsed from DER, one from clone called by reflection
            // through the shared type, and one unwrapped from the PKCSAttribute wrapper.
            PKCS9DerObject[] copies = {
                decoder.der(der),
                (PKCS9DerObject) built.getClass().getMethod("clone").invoke(built),
                built.getPKCSAttribute().getPKCS9DerObject() };
            for (PKCS9DerObject c : copies)
            {
                assertEquals(built.getClass(), c.getClass(), name);
                // Equality is checked in both directions so a one-sided equals fails; bytes and
                // text must then match exactly.
                assertTrue(built.equals(c) && c.equals(built), name);
                assertArrayEquals(der, encode(c), name);
                assertEquals(built.toString(), c.toString(), name);
            }
        }
        // The text forms, hex when true and Base64 when false, are read the same for every class.
        FriendlyName friendly = new FriendlyName("Key \u00e9");
        byte[] der = encode(friendly);
        // The boolean picks hex when true and MIME Base64 when false; both strings carry the same
        // DER and must give an equal FriendlyName.
        assertEquals(friendly, new FriendlyName(HexFormat.of().formatHex(der), true));
        assertEquals(friendly, new FriendlyName(Base64.getMimeEncoder().encodeToString(der), false));
    }

    @Test
    void valueOfWrongTagOrShapeIsRefused() throws Exception
    {
        // A UTF8String holding "x" has the wrong tag for each of the six attributes, as the loop
        // below requires.
        byte[] utf8 = tlv(DerValue.tag_UTF8String, "x".getBytes("UTF-8"));
        for (Object[] s : samples())
        {
            PKCS9DerObject built = (PKCS9DerObject) s[0];
            Decoder decoder = (Decoder) s[1];
            String name = built.getAttributeName();
            ObjectIdentifier oid = built.getObjectIdentifier();
            // getSequence(2) splits the attribute into OID and SET; element 1 is the SET, and its
            // first value is a well-formed value reused to build the bad cases.
            DerValue value = new DerInputStream(encode(built)).getSequence(2)[1].getData().getDerValue();
            // a value of another tag
            assertThrows(IOException.class, () -> decoder.der(attribute(oid, utf8)), name);
            // the bare SET form with a value of another tag
            assertThrows(IOException.class, () -> decoder.der(tlv(DerValue.tag_Set, utf8)), name);
            // a good value under another attribute type
            ObjectIdentifier other = oid.equals(PKCSOID.CONTENT_TYPE_OID) ? PKCSOID.MESSAGE_DIGEST_OID : PKCSOID.CONTENT_TYPE_OID;
            // Content type is swapped for message digest when the sample is itself a content type,
            // so the OID used here always differs from the sample's own.
            assertThrows(IOException.class, () -> decoder.der(attribute(other, value.toByteArray())), name);
            // two values of a single-valued attribute
            assertThrows(IOException.class, () -> decoder.der(attribute(oid, value.toByteArray(), value.toByteArray())), name);
        }
    }

    @Test
    void t61PasswordStaysT61() throws Exception
    {
        char[] pw = ("secret" + new SecureRandom().nextInt(1000)).toCharArray();
        // Passing the T61String tag overrides the string type the one-argument constructor uses.
        ChallengePassword t61 = new ChallengePassword(pw, DerValue.tag_T61String);
        byte[] der = encode(t61);
        // The value is dug out of the SET so the written tag itself is checked, not just the
        // decoded text.
        DerValue value = new DerInputStream(der).getSequence(2)[1].getData().getDerValue();
        assertEquals(DerValue.tag_T61String, value.getTag());

        ChallengePassword decoded = new ChallengePassword(der);
        // The T61String tag must survive both decoding and clone.
        assertEquals(DerValue.tag_T61String, decoded.getType());
        assertEquals(DerValue.tag_T61String, ((ChallengePassword) t61.clone()).getType());
        assertArrayEquals(pw, decoded.getPassword());
        assertEquals(t61, decoded);
        // The same characters under the default string type are not equal, so equals compares the
        // string type as well as the password.
        assertNotEquals(new ChallengePassword(pw), decoded);
        assertTrue(decoded.toString().contains("T61String"));
    }

    @Test
    void badBmpStringIsRefused() throws Exception
    {
        // Three bytes is an odd length for two-byte BMP units; 0xD800 is a high surrogate followed
        // by 0x0041 rather than a low surrogate, so both inputs fail.
        assertThrows(IllegalArgumentException.class, () -> PKCS12Utils.bmp2string(new byte[] { 0, 0x41, 0 }));
        assertThrows(IllegalArgumentException.class, () -> PKCS12Utils.bmp2string(new byte[] { (byte) 0xD8, 0, 0, 0x41 }));
        // through FriendlyName: an odd-length BMPString does not decode
        byte[] odd = attribute(PKCSOID.FRIENDLY_NAME_OID, tlv(DerValue.tag_BMPString, new byte[] { 0, 0x41, 0 }));
        // The same odd-length value reaches FriendlyName's decoder as an IOException, not the
        // IllegalArgumentException bmp2string throws.
        assertThrows(IOException.class, () -> new FriendlyName(odd));
    }
}
