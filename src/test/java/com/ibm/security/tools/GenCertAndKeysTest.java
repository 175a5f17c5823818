/*
 * Runs the genCertAndKeys tool with a path prefix inside a JUnit temporary directory, then reads
 * back the three files it writes: PREFIX.cer, PREFIX.pri and PREFIX.pub. The certificate must be
 * self-signed, currently valid, 2048-bit RSA signed with SHA256withRSA, and carry a fixed subject,
 * and the two key files must parse as PKCS#8 and X.509 encodings of one matching pair.
 */
package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * genCertAndKeys PREFIX: a self-signed certificate and the matching key pair.
 */
class GenCertAndKeysTest
{
  @Test
  void writesCertificateAndMatchingKeys(@TempDir Path dir)
      throws Throwable
  {
    String prefix = dir.resolve("demo").toString();
    genCertAndKeys.main(new String[] { prefix });

    X509Certificate cert;
    try (FileInputStream in = new FileInputStream(prefix + ".cer"))
    {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    // Verifying with its own public key proves the certificate is self-signed, and checkValidity
    // throws if the current time is outside its validity window.
    cert.verify(cert.getPublicKey());
    cert.checkValidity();
    assertEquals("CN=Java User,OU=JavaSec,O=IBM,C=US", cert.getSubjectX500Principal().getName());
    assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
    assertEquals("SHA256withRSA", cert.getSigAlgName());
    assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());

    KeyFactory rsa = KeyFactory.getInstance("RSA");
    PrivateKey priv = rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(prefix + ".pri"))));
    PublicKey pub = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of(prefix + ".pub"))));
    // Key equality ties only the .pub file to the certificate, so the sign-and-verify round trip
    // below is what proves that .pri belongs to the same pair.
    assertEquals(cert.getPublicKey(), pub);

    byte[] data = "signed with demo.pri".getBytes(StandardCharsets.US_ASCII);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(priv);
    signer.update(data);
    byte[] signature = signer.sign();
    signer.initVerify(cert);
    signer.update(data);
    assertTrue(signer.verify(signature));
  }
}
