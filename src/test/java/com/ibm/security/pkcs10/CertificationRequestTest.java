package com.ibm.security.pkcs10;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * CertificationRequest read from a DER request and written back.
 */
class CertificationRequestTest
{
    /** A PKCS #10 request signed SHA256withRSA, with an empty attribute set. */
    private static byte[] request(String subject) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        DerOutputStream info = new DerOutputStream();
        info.putInteger(BigInteger.ZERO);
        new X500Name(subject).encode(info);
        info.write(pair.getPublic().getEncoded());
        info.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), new byte[0]);
        byte[] infoDer = new DerValue(DerValue.tag_Sequence, info.toByteArray()).toByteArray();

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(infoDer);
        DerOutputStream req = new DerOutputStream();
        req.write(infoDer);
        AlgorithmId.get("SHA256withRSA").encode(req);
        req.putBitString(signer.sign());
        return new DerValue(DerValue.tag_Sequence, req.toByteArray()).toByteArray();
    }

    @Test
    void encodesBackUnchanged() throws Exception
    {
        byte[] der = request("CN=Requester, O=Test, C=US");
        CertificationRequest cr = new CertificationRequest(der, null);

        DerOutputStream out = new DerOutputStream();
        cr.encode(out);
        assertArrayEquals(der, out.toByteArray());
        DerOutputStream copy = new DerOutputStream();
        ((CertificationRequest)cr.clone()).encode(copy);
        assertArrayEquals(der, copy.toByteArray());

        String text = cr.toString();
        assertTrue(text.contains("CN=Requester") && text.contains("RSA"), text);

        assertThrows(IOException.class, () -> new CertificationRequest(Arrays.copyOf(der, der.length - 10), null));
    }
}
