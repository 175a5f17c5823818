/*
 * Tests ContentInfo.encrypt and decrypt for EnvelopedData. The envelope helper encrypts CONTENT
 * for the first two test certificates, then encodes and parses the result again, so every check
 * runs on the decoded form. The tests check that each listed recipient gets the content back and
 * that others do not. They check the layout of the encoding, including the IV in the content
 * algorithm identifier, and that an unsupported algorithm or an empty recipient list is refused.
 */
package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * ContentInfo.encrypt and decrypt through EnvelopedData.
 */
class EnvelopedDataTest
{
    /**
     * 43 bytes, so the content spans several 8-byte DESede or 16-byte AES blocks.
     */
    private static final byte[] CONTENT = "Secret content, more than one block long.\r\n"
        .getBytes(StandardCharsets.US_ASCII);

    private static ContentInfo envelope(String alg, int keySize) throws Exception
    {
        Certificate[] recipients = { TestCerts.get(0).cert, TestCerts.get(1).cert };
        ContentInfo env = TestCerts.data(CONTENT).encrypt(recipients, alg, keySize);
        // Parsed back from DER, so decryption works only from what the encoding carries.
        return new ContentInfo(TestCerts.encode(env), null);
    }

    @Test
    void encryptForTwoDecryptWithEach() throws Exception
    {
        ContentInfo env = envelope("DESede", 168);
        assertTrue(env.isEnvelopedData());
        for (int i = 0; i < 2; i++)
        {
            TestCerts recipient = TestCerts.get(i);
            ContentInfo plain = env.decrypt(recipient.key, recipient.cert);
            assertTrue(plain.isData());
            assertArrayEquals(CONTENT, TestCerts.bytesOf(plain));
        }
        TestCerts other = TestCerts.get(2);
        // The third certificate is not among the recipients, so there is nothing it can decrypt.
        assertThrows(PKCSException.class, () -> env.decrypt(other.key, other.cert));
    }

    @Test
    void algorithmIdentifierCarriesTheIv() throws Exception
    {
        ContentInfo env = envelope("AES", 256);
        // ContentInfo [0] -> EnvelopedData: version, recipientInfos, encryptedContentInfo.
        DerInputStream in = new DerValue(TestCerts.encode(env)).getData();
        in.getOID();
        // The [0] wrapper after the content type OID, and then the EnvelopedData SEQUENCE inside
        // it.
        DerInputStream enveloped = in.getDerValue().getData().getDerValue().getData();
        assertEquals(0, enveloped.getInteger().intValue());
        // One RecipientInfo for each of the two certificates.
        assertEquals(2, enveloped.getSet(2).length);
        DerInputStream eci = enveloped.getDerValue().getData();
        eci.getOID();
        DerInputStream alg = eci.getDerValue().getData();
        // The identifier of AES-256 in CBC mode. Its parameters are an OCTET STRING holding the
        // IV, one 16-byte AES block.
        assertEquals("2.16.840.1.101.3.4.1.42", alg.getOID().toString());
        assertEquals(16, alg.getOctetString().length);
        assertArrayEquals(CONTENT, TestCerts.bytesOf(env.decrypt(TestCerts.get(1).key, TestCerts.get(1).cert)));
    }

    @Test
    void errorPaths() throws Exception
    {
        ContentInfo env = envelope("AES_128", 128);
        // The right certificate with another private key.
        assertThrows(PKCSException.class, () -> env.decrypt(TestCerts.get(2).key, TestCerts.get(0).cert));

        Certificate[] recipients = { TestCerts.get(0).cert };
        assertThrows(NoSuchAlgorithmException.class, () -> TestCerts.data(CONTENT).encrypt(recipients, "RC2", 128));
        // With no certificates there is no recipient to encrypt the key for.
        assertThrows(PKCSException.class, () -> TestCerts.data(CONTENT).encrypt(new Certificate[0], "DESede", 168));
    }
}
