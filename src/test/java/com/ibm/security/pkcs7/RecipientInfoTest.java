/*
 * Tests RecipientInfo and SignerInfo. A random content key is wrapped for a certificate, encoded
 * and decoded again. The decoded entry must identify only that certificate and give the key back
 * only to the matching private key. The second test checks that SignerInfo and RecipientInfo read
 * line-broken MIME Base64 when the flag is true, giving objects equal to those parsed from DER.
 * Without the flag, RecipientInfo refuses that text.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * RecipientInfo: a key encrypted for a certificate, encoded, decoded and decrypted.
 */
class RecipientInfoTest
{
    @Test
    void encryptEncodeDecodeDecrypt() throws Exception
    {
        TestCerts recipient = TestCerts.get(1);
        // 24 bytes, the size of a three-key DESede key. Any bytes serve, since only the round trip
        // is compared.
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);

        DerOutputStream out = new DerOutputStream();
        new RecipientInfo(key, recipient.cert, null).encode(out);
        // Decoded from its own encoding, so the checks below use only what was written.
        RecipientInfo ri = new RecipientInfo(out.toByteArray());

        assertTrue(ri.identifies(recipient.cert));
        assertFalse(ri.identifies(TestCerts.get(2).cert));
        assertArrayEquals(key, ri.decryptKey(recipient.key));
        // A private key that does not match must raise PKCSException rather than return other
        // bytes.
        assertThrows(PKCSException.class, () -> ri.decryptKey(TestCerts.get(2).key));
    }

    @Test
    void signerAndRecipientInfoReadLineBrokenBase64() throws Exception
    {
        TestCerts party = TestCerts.get(0);
        DerOutputStream signer = new DerOutputStream();
        new SignerInfo(party.cert, TestCerts.data("text".getBytes(StandardCharsets.US_ASCII)),
            "SHA256withRSA", party.key, null, null).encode(signer);
        String signerText = Base64.getMimeEncoder().encodeToString(signer.toByteArray());
        assertEquals(new SignerInfo(signer.toByteArray()), new SignerInfo(signerText, true));

        DerOutputStream recipient = new DerOutputStream();
        new RecipientInfo(new byte[24], party.cert, null).encode(recipient);
        String recipientText = Base64.getMimeEncoder().encodeToString(recipient.toByteArray());
        // The encoding is long enough for the MIME encoder to break it at 76 characters, so the
        // parse really meets line breaks.
        assertTrue(recipientText.contains("\r\n"));
        assertEquals(new RecipientInfo(recipient.toByteArray()), new RecipientInfo(recipientText, true));
        // With false the same line-broken text is refused.
        assertThrows(IllegalArgumentException.class, () -> new RecipientInfo(recipientText, false));
    }
}
