package com.ibm.security.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.DerOutputStream;

import java.security.SecureRandom;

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
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);

        DerOutputStream out = new DerOutputStream();
        new RecipientInfo(key, recipient.cert, null).encode(out);
        RecipientInfo ri = new RecipientInfo(out.toByteArray());

        assertTrue(ri.identifies(recipient.cert));
        assertFalse(ri.identifies(TestCerts.get(2).cert));
        assertArrayEquals(key, ri.decryptKey(recipient.key));
        assertThrows(PKCSException.class, () -> ri.decryptKey(TestCerts.get(2).key));
    }
}
