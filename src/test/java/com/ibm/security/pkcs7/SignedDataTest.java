/*
 * Tests ContentInfo.sign and SignedData in three forms: with the content inside, with the content
 * removed and passed to verify, and signature-only. Most tests encode a result and parse it back
 * before checking it. Verification must fail for altered content, for another certificate, and for
 * detached content given no bytes. A hand-built SignedData, whose signed attributes are out of DER
 * order, must verify and re-encode to the same bytes.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.Test;

/**
 * ContentInfo.sign and SignedData: encapsulated, detached, and signature-only forms.
 */
class SignedDataTest
{
    private static final byte[] CONTENT = "Content to sign\r\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Encodes and parses again, so the checks run on the decoded SignedData.
     */
    private static SignedData parse(ContentInfo ci) throws IOException
    {
        ContentInfo back = new ContentInfo(TestCerts.encode(ci), null);
        assertTrue(back.isSignedData());
        return (SignedData)back.getContent();
    }

    @Test
    void signEncodeParseVerifyThenDetach() throws Exception
    {
        TestCerts signer = TestCerts.get(0);
        // The checks below show that with false the signed result carries the content.
        ContentInfo signed = TestCerts.data(CONTENT).sign(signer.cert, "SHA256withRSA", signer.key, false);
        byte[] der = TestCerts.encode(signed);
        ContentInfo parsed = new ContentInfo(der, null);
        SignedData sd = (SignedData)parsed.getContent();

        assertTrue(sd.hasContent() && sd.hasSignerInfos() && !sd.hasCertificatesOnly());
        // A null content means the signature is checked against the content held inside.
        assertTrue(sd.verify(signer.cert, null));

        // Re-encoding after removing the content gives the detached form, which verifies only with
        // CONTENT supplied.
        sd.removeContent();
        SignedData detached = parse(new ContentInfo(sd, null));
        assertFalse(detached.hasContent());
        assertTrue(detached.verify(signer.cert, CONTENT));
    }

    @Test
    void verifyRejectsAlteredContentAndOtherCertificates() throws Exception
    {
        TestCerts signer = TestCerts.get(0);
        SignedData sd = parse(TestCerts.data(CONTENT).sign(signer.cert, "SHA1withRSA", signer.key, false));
        byte[] altered = CONTENT.clone();
        // Byte 3 is the 't' of "Content"; xor 0x20 makes it 'T'.
        altered[3] ^= 0x20;

        assertFalse(sd.verify(signer.cert, altered));
        assertFalse(sd.verify(TestCerts.get(1).cert, null));

        sd.removeContent();
        // Detached and given no content, there is nothing to check the signature against.
        assertThrows(PKCSException.class, () -> sd.verify(signer.cert, null));
    }

    @Test
    void signatureOnlySignsTheContentBytes() throws Exception
    {
        TestCerts signer = TestCerts.get(0);
        // The test's name and the checks below show that with true the signature covers the
        // content bytes alone.
        SignedData made = new SignedData(signer.cert, TestCerts.data(CONTENT), "SHA256withRSA", signer.key, true, null);
        SignedData sd = parse(new ContentInfo(made, null));
        byte[] altered = CONTENT.clone();
        // 'C' (0x43) becomes 'B' (0x42).
        altered[0] ^= 1;

        assertTrue(sd.verify(signer.cert, null));
        assertFalse(sd.verify(signer.cert, altered));
    }

    @Test
    void contentInfoRules() throws Exception
    {
        // The content bytes of data are kept as they are; an unsupported type is refused.
        byte[] bytes = { 0, 1, 2, (byte)0xff };
        ContentInfo ci = new ContentInfo(TestCerts.encode(TestCerts.data(bytes)), null);
        assertTrue(ci.isData());
        assertEquals("data", ci.getContentTypeString());
        // The bytes, 0xff included, survive the parse and a clone.
        assertArrayEquals(bytes, TestCerts.bytesOf((ContentInfo)ci.clone()));

        DerOutputStream body = new DerOutputStream();
        // The PKCS #7 encryptedData type, given with no content; parsing it must fail.
        body.putOID(new ObjectIdentifier("1.2.840.113549.1.7.6"));
        byte[] encrypted = new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
        assertThrows(IOException.class, () -> new ContentInfo(encrypted, null));

        TestCerts signer = TestCerts.get(0);
        // A data ContentInfo holds nothing to decrypt.
        assertThrows(PKCSException.class, () -> ci.decrypt(signer.key, signer.cert));
    }

    /**
     * Writes the parts one after another under a single tag, with the DER length of them all.
     */
    private static byte[] tlv(byte tag, byte[]... parts) throws IOException
    {
        DerOutputStream body = new DerOutputStream();
        for (byte[] p : parts)
            body.write(p);
        return new DerValue(tag, body.toByteArray()).toByteArray();
    }

    /**
     * An Attribute: SEQUENCE of the type OID and a SET holding the one value.
     */
    private static byte[] attribute(String oid, byte[] value) throws IOException
    {
        DerOutputStream type = new DerOutputStream();
        type.putOID(new ObjectIdentifier(oid));
        return tlv(DerValue.tag_Sequence, type.toByteArray(), tlv(DerValue.tag_Set, value));
    }

    @Test
    void signedAttributesAreVerifiedAndWrittenAsReceived() throws Exception
    {
        // A signer whose signed attributes are not in DER SET OF order (message digest before
        // content type), as some agents send them; re-encoding would sort them.
        TestCerts signer = TestCerts.get(0);
        DerOutputStream v = new DerOutputStream();
        v.putOctetString(MessageDigest.getInstance("SHA-256").digest(CONTENT));
        // The PKCS #9 messageDigest attribute, holding the SHA-256 digest of CONTENT.
        byte[] md = attribute("1.2.840.113549.1.9.4", v.toByteArray());
        v = new DerOutputStream();
        v.putOID(new ObjectIdentifier("1.2.840.113549.1.7.1"));
        // The contentType attribute, naming the PKCS #7 data type.
        byte[] ct = attribute("1.2.840.113549.1.9.3", v.toByteArray());
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(signer.key);
        // The signature covers the attributes under a SET tag in this order. The digest attribute
        // encodes as 30 2F and the content type as 30 18, so DER order would put the content type
        // first.
        sig.update(tlv(DerValue.tag_Set, md, ct));

        DerOutputStream si = new DerOutputStream();
        // SignerInfo fields in order: version, signer identifier, digest algorithm, [0] signed
        // attributes, signature algorithm and signature.
        si.putInteger(BigInteger.ONE);
        new SignerIdentifier(signer.cert, null).encode(si);
        AlgorithmId.get("SHA256").encode(si);
        si.write(tlv((byte)0xA0, md, ct));
        AlgorithmId.get("RSA").encode(si);
        si.putOctetString(sig.sign());
        byte[] signerInfo = new DerValue(DerValue.tag_Sequence, si.toByteArray()).toByteArray();

        DerOutputStream sd = new DerOutputStream();
        sd.putInteger(BigInteger.ONE);
        DerOutputStream alg = new DerOutputStream();
        AlgorithmId.get("SHA256").encode(alg);
        // SignedData: version, SET of digest algorithms, the encapsulated data, [0] certificates,
        // and the SET of signer infos.
        byte[] signedData = tlv(DerValue.tag_Sequence, sd.toByteArray(), tlv(DerValue.tag_Set, alg.toByteArray()),
            TestCerts.encode(TestCerts.data(CONTENT)), tlv((byte)0xA0, signer.cert.getEncoded()),
            tlv(DerValue.tag_Set, signerInfo));
        DerOutputStream type = new DerOutputStream();
        type.putOID(new ObjectIdentifier("1.2.840.113549.1.7.2"));
        byte[] der = tlv(DerValue.tag_Sequence, type.toByteArray(), tlv((byte)0xA0, signedData));

        ContentInfo parsed = new ContentInfo(der, null);
        assertTrue(((SignedData)parsed.getContent()).verify(signer.cert, null));
        // The encoding must match byte for byte, so the signed attributes are written as received
        // and not sorted again.
        assertArrayEquals(der, TestCerts.encode(parsed));
    }
}
