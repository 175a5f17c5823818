/*
 * Signs a data ContentInfo with a fresh test key, round-trips the SignerInfo through DER, and
 * checks that the decoded signer still verifies, holds the expected signed attributes and knows
 * its certificate. It also checks how PKCS7 splits a signature algorithm name into its digest and
 * joins a digest back onto an encryption name. signDecoded builds, encodes and re-parses the
 * signer, so every check runs on the decoded form. TestCerts.get(0) is the signer and
 * TestCerts.get(1) a certificate that did not sign.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * SignerInfo signed over a ContentInfo, decoded and verified, with the identifiers and the
 * algorithm names it rests on.
 */
class SignerInfoTest
{
    private static final byte[] CONTENT = "A signed message\r\n".getBytes(StandardCharsets.US_ASCII);

    private static SignerInfo signDecoded(String alg) throws Exception
    {
        TestCerts signer = TestCerts.get(0);
        // Both trailing arguments are null, yet the decoded signer still carries content-type,
        // message-digest and signing-time signed attributes, as the checks in
        // signEncodeDecodeVerify show.
        SignerInfo si = new SignerInfo(signer.cert, TestCerts.data(CONTENT), alg, signer.key, null, null);
        DerOutputStream out = new DerOutputStream();
        si.encode(out);
        // Parsing the encoded bytes returns an object that holds only what survived DER encoding,
        // not the fields of the object that signed.
        return new SignerInfo(out.toByteArray());
    }

    @Test
    void signEncodeDecodeVerify() throws Exception
    {
        String alg = "SHA256withRSA";
        SignerInfo si = signDecoded(alg);
        X509Certificate cert = TestCerts.get(0).cert;

        // A decoded signer holds only "RSA" as its signature algorithm; verify joins the digest.
        assertEquals("RSA", si.getSignatureAlgorithm().getName());
        assertTrue(si.verify(cert, CONTENT));
        // Cloning leaves the shared CONTENT untouched; flipping bit 0 of the first byte turns 'A'
        // (0x41) into '@' (0x40), a one-bit change the signature must catch.
        byte[] altered = CONTENT.clone();
        altered[0] ^= 1;
        assertFalse(si.verify(cert, altered));

        assertNotNull(si.getSignedAttributes().getAttribute(PKCSOID.CONTENT_TYPE_OID));
        // The stored digest must equal a fresh digest of CONTENT under the digest taken from the
        // algorithm name, "SHA256" for "SHA256withRSA".
        assertArrayEquals(MessageDigest.getInstance(PKCS7.getDigestAlgorithm(alg)).digest(CONTENT),
            si.getMessageDigest());
        assertNotNull(si.getSigningTime().getDate());

        // Only certificate 0 matches; certificate 1 is another self-signed party with its own key.
        assertTrue(si.hasCertificate(cert));
        assertFalse(si.hasCertificate(TestCerts.get(1).cert));
    }

    @Test
    void algorithmNames() throws Exception
    {
        // The digest is the text before "with", whatever its case, as "sha1WithRSA" shows. A bare
        // "RSA" has no digest part, and an unknown digest name also throws.
        assertEquals("SHA256", PKCS7.getDigestAlgorithm("SHA256withRSA"));
        assertEquals("SHA1", PKCS7.getDigestAlgorithm("sha1WithRSA"));
        assertThrows(NoSuchAlgorithmException.class, () -> PKCS7.getDigestAlgorithm("RSA"));
        assertThrows(NoSuchAlgorithmException.class, () -> PKCS7.getDigestAlgorithm("NODIGESTwithRSA"));

        // A bare encryption name gets the digest joined on, but a second argument that already
        // names a digest wins: "SHA512withRSA" stays SHA512 though SHA1 is given. A null digest
        // with a bare "RSA" leaves nothing to join and throws.
        assertEquals("SHA1withRSA", PKCS7.getDigestSignatureAlgorithm("SHA1", "RSA"));
        assertEquals("SHA512withRSA", PKCS7.getDigestSignatureAlgorithm("SHA1", "SHA512withRSA"));
        assertEquals("SHA256withRSA", PKCS7.getDigestSignatureAlgorithm((String)null, "SHA256withRSA"));
        assertThrows(NoSuchAlgorithmException.class, () -> PKCS7.getDigestSignatureAlgorithm((String)null, "RSA"));
    }
}
