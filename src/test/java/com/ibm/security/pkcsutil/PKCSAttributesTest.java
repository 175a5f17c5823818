/*
 * Checks two PKCSAttributes rules that signed attributes rely on. A set decoded from IMPLICIT [0]
 * contents keeps its received bytes, retagged as SET, through clone, while re-encoding sorts the
 * attributes into DER order; any change drops those kept bytes. Adding an attribute whose type is
 * already present replaces the old one, whether by addAttribute, addAttributes or an array given
 * to the constructor.
 */
package com.ibm.security.pkcsutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.security.pkcs9.ContentType;
import com.ibm.security.pkcs9.MessageDigest;
import com.ibm.security.pkcs9.SigningTime;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The rules of PKCSAttributes that signed attributes rely on.
 */
class PKCSAttributesTest
{
    private static byte[] encode(PKCSAttribute a) throws Exception
    {
        DerOutputStream out = new DerOutputStream();
        a.encode(out);
        return out.toByteArray();
    }

    @Test
    void originalEncodingIsKeptThroughImplicitTag() throws Exception
    {
        byte[] digest = new byte[32];
        new SecureRandom().nextBytes(digest);
        PKCSAttribute md = new MessageDigest(digest, 0).getPKCSAttribute();
        PKCSAttribute ct = new ContentType(PKCSOID.DATA_OID).getPKCSAttribute();
        PKCSAttribute st = new SigningTime(new Date()).getPKCSAttribute();

        // Contents in an order that is not the DER order, under IMPLICIT [0].
        DerOutputStream contents = new DerOutputStream();
        // Signing time, then digest, then content type, an order chosen to differ from the sorted
        // DER order so the checks below can tell the two apart.
        for (PKCSAttribute a : new PKCSAttribute[] { st, md, ct })
            contents.write(encode(a));
        // createTag(TAG_CONTEXT, true, 0) gives the constructed context tag [0] that stands where
        // the SET tag would be in a signed SignerInfo.
        byte[] implicit = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), contents.toByteArray()).toByteArray();

        PKCSAttributes decoded = new PKCSAttributes(new DerInputStream(implicit), null);
        byte[] original = decoded.getOriginalEncoded();
        assertEquals(DerValue.tag_Set, original[0]);
        // Only the first byte may differ: the SET tag replaces [0], and the length and contents
        // are kept byte for byte.
        assertArrayEquals(Arrays.copyOfRange(implicit, 1, implicit.length), Arrays.copyOfRange(original, 1, original.length));
        assertArrayEquals(original, ((PKCSAttributes) decoded.clone()).getOriginalEncoded());

        // Re-encoding gives the DER order, the same as a set built locally from the same attributes.
        PKCSAttributes local = new PKCSAttributes(new PKCSAttribute[] { ct, md, st }, null);
        // A set built from objects has no received bytes to keep.
        assertNull(local.getOriginalEncoded());
        assertArrayEquals(local.generateDerEncoding(), decoded.generateDerEncoding());
        // Since the received order was not DER order, the kept bytes differ from the re-encoding,
        // which shows that the re-encoding sorted rather than copied.
        assertFalse(Arrays.equals(original, decoded.generateDerEncoding()));
        assertArrayEquals(digest, ((MessageDigest) decoded.getAttribute(PKCSOID.MESSAGE_DIGEST_OID).getPKCS9DerObject()).getBytes());

        // A changed set no longer claims the original bytes.
        assertNull(decoded.deleteAttribute(PKCSOID.SIGNING_TIME_OID).getOriginalEncoded());
        // Deleting a type that is absent returns the very same set, so it needs no new encoding.
        assertSame(decoded, decoded.deleteAttribute(PKCSOID.LOCAL_KEY_ID_OID));
    }

    @Test
    void addReplacesAttributeOfSameType() throws Exception
    {
        PKCSAttribute data = new ContentType(PKCSOID.DATA_OID).getPKCSAttribute();
        PKCSAttribute other = new ContentType("1.2.840.113549.1.7.2").getPKCSAttribute();
        PKCSAttribute md = new MessageDigest(new byte[] { 1, 2, 3 }, 0).getPKCSAttribute();

        // Two content types and one digest leave two entries, and the last content type added is
        // the one kept.
        PKCSAttributes set = new PKCSAttributes((String) null).addAttribute(data).addAttribute(md).addAttribute(other);
        assertEquals(2, set.size());
        assertSame(other, set.getAttribute(PKCSOID.CONTENT_TYPE_OID));

        // Attributes merged in from another set also replace entries of the same type already
        // present.
        PKCSAttributes merged = new PKCSAttributes(new PKCSAttribute[] { data }).addAttributes(set);
        assertEquals(2, merged.size());
        assertSame(other, merged.getAttribute(PKCSOID.CONTENT_TYPE_OID));

        // Duplicate types in the constructor's array collapse to one entry.
        assertEquals(1, new PKCSAttributes(new PKCSAttribute[] { data, other }).size());
    }
}
