/*
 * Creates the RSA identities the S/MIME tests share and caches each in a static field, so each is
 * generated at most once per JVM. Alice's self-signed certificate is made in-process with
 * CertAndKeyGen. Bob's key pair, certificate and certification request are made by running the
 * JDK's keytool in a child process against a PKCS12 keystore in a temporary directory, then loaded
 * back. Every accessor is static synchronized, so callers on any thread get the same cached
 * objects, and bobRequest is only filled as a side effect of the first bob() call.
 */
package com.ibm.security.smime;

import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.mail.Session;

/**
 * Keys and certificates made once per test run for the S/MIME tests: alice@example.com in the
 * subject's EMAILADDRESS (CertAndKeyGen), bob@example.com only in the subject alternative name
 * (keytool), and bob's PKCS #10 request.
 */
public final class SMIMETestKeys
{
    /**
     * The public certificate and its matching private key; callers read these fields directly.
     */
    public final X509Certificate cert;
    public final PrivateKey key;

    /**
     * Lazily filled caches, null until the first call to the matching accessor and only touched
     * under the class lock that the synchronized methods hold.
     */
    private static SMIMETestKeys alice;
    private static SMIMETestKeys bob;
    private static byte[] bobRequest;

    private SMIMETestKeys(X509Certificate cert, PrivateKey key)
    {
        this.cert = cert;
        this.key = key;
    }

    /** alice@example.com as EMAILADDRESS in the subject. */
    public static synchronized SMIMETestKeys alice() throws Exception
    {
        // The first call generates a 2048-bit pair; later calls return the same object.
        if (alice == null)
        {
            CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
            gen.generate(2048);
            X509Certificate cert = gen.getSelfCertificate(
                new X500Name("EMAILADDRESS=alice@example.com, CN=Alice, O=Test, C=US"), 3600);
            alice = new SMIMETestKeys(cert, gen.getPrivateKey());
        }
        return alice;
    }

    /** bob@example.com only as rfc822Name in the subject alternative name. */
    public static synchronized SMIMETestKeys bob() throws Exception
    {
        if (bob == null)
        {
            // A fresh directory per JVM holds the keystore and the request file that keytool
            // writes.
            Path dir = Files.createTempDirectory("smimekeys");
            String ks = dir.resolve("bob.p12").toString();
            String csr = dir.resolve("bob.csr").toString();
            // The subject has no EMAILADDRESS, so bob's address is reachable only through the
            // rfc822Name in the subject alternative name extension.
            keytool("-genkeypair", "-keystore", ks, "-storepass", "secret", "-alias", "bob",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=Bob, O=Test, C=US",
                "-ext", "san=email:bob@example.com");
            // Reads the same alias and password as the step above, so it must run after
            // -genkeypair; it writes the request as PEM text.
            keytool("-certreq", "-keystore", ks, "-storepass", "secret", "-alias", "bob", "-file", csr);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks))
            {
                // The store password also protects the key entry, so the same password is reused
                // for getKey.
                store.load(in, "secret".toCharArray());
            }
            bob = new SMIMETestKeys((X509Certificate) store.getCertificate("bob"),
                (PrivateKey) store.getKey("bob", "secret".toCharArray()));
            // The regex drops the BEGIN and END armor lines, and the MIME decoder then skips the
            // line breaks that remain in the Base64 text.
            String pem = Files.readString(Path.of(csr)).replaceAll("-----[^-]*-----", "");
            bobRequest = Base64.getMimeDecoder().decode(pem.trim());
        }
        return bob;
    }

    /** The DER of bob's certification request, as keytool -certreq writes it. */
    public static synchronized byte[] bobRequest() throws Exception
    {
        // bobRequest is only set inside bob(), so this call makes sure it exists before it is
        // read.
        bob();
        // Cloned so that no caller can change the cached DER that later callers receive.
        return bobRequest.clone();
    }

    /** A JavaMail session with no properties. */
    public static Session session()
    {
        // Every call returns a new Session built from an empty Properties object.
        return Session.getInstance(new Properties());
    }

    private static void keytool(String... args) throws Exception
    {
        String[] cmd = new String[args.length + 1];
        // Uses the keytool next to the running JVM, so the keystore format and algorithms match
        // the runtime that loads them.
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Error output is merged into standard output, so a single read drains both and the child
        // cannot block on a full pipe before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit code becomes an exception carrying keytool's full output.
        if (p.waitFor() != 0)
        {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }
}
