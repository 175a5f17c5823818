package com.ibm.security.pkcs7;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Self-signed RSA certificates with their keys, made once per test run, and small helpers
 * shared by the PKCS #7 tests.
 */
final class TestCerts
{
    final X509Certificate cert;
    final PrivateKey key;

    private static final TestCerts[] made = new TestCerts[3];

    private TestCerts(X509Certificate cert, PrivateKey key)
    {
        this.cert = cert;
        this.key = key;
    }

    /** Certificate and key number i (0 to 2), "CN=Party i, O=Test, C=US". */
    static synchronized TestCerts get(int i) throws Exception
    {
        if (made[i] == null)
        {
            CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
            gen.generate(2048);
            X509Certificate cert = gen.getSelfCertificate(new X500Name("CN=Party " + i + ", O=Test, C=US"), 3600);
            made[i] = new TestCerts(cert, gen.getPrivateKey());
        }
        return made[i];
    }

    /** A ContentInfo of type data holding bytes. */
    static ContentInfo data(byte[] bytes)
    {
        Data data = new Data(null);
        data.setData(bytes);
        return new ContentInfo(data, null);
    }

    /** The bytes a Data content holds. */
    static byte[] bytesOf(ContentInfo ci)
    {
        return ((Data)ci.getContent()).getData();
    }

    static byte[] encode(ContentInfo ci) throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        ci.encode(out);
        return out.toByteArray();
    }
}
