/*
 * Tests the epki2pki tool on EncryptedPrivateKeyInfo files built here with the JDK's own
 * password-based ciphers, one PBES2 scheme and one PKCS #12 scheme. A correct password runs main
 * in-process with System.out captured, and the decrypted output must equal the original PKCS #8
 * key. A wrong password runs the tool in a child JVM, because a failed run ends the process. A
 * separate test checks the Base64 text that PrivateKeyInfo.write produces.
 */
package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * epki2pki SRC PASSWORD OUT, on keys encrypted with the JDK's own password-based ciphers.
 */
class Epki2pkiTest
{
  /**
   * One generator supplies every salt and IV.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /** Encrypts data as an EncryptedPrivateKeyInfo with a JCE password-based scheme. */
  private static byte[] encrypt(byte[] data, String scheme, String password)
      throws Exception
  {
    byte[] salt = new byte[8];
    RANDOM.nextBytes(salt);
    // 16 bytes matches the AES block size used by the PBES2 scheme.
    byte[] iv = new byte[16];
    RANDOM.nextBytes(iv);
    // PBES2 schemes take the IV through the spec; the PKCS #12 scheme derives its IV from the
    // password, so it gets only salt and iteration count (2048).
    PBEParameterSpec spec = scheme.startsWith("PBEWithHmac")
        ? new PBEParameterSpec(salt, 2048, new IvParameterSpec(iv)) : new PBEParameterSpec(salt, 2048);
    Cipher cipher = Cipher.getInstance(scheme);
    cipher.init(Cipher.ENCRYPT_MODE,
        SecretKeyFactory.getInstance(scheme).generateSecret(new PBEKeySpec(password.toCharArray())), spec);
    // SEQUENCE { AlgorithmIdentifier { OID, parameters }, OCTET STRING }; written here because
    // javax.crypto.EncryptedPrivateKeyInfo of this JDK does not take PBES2 parameters.
    DerOutputStream algorithm = new DerOutputStream();
    // The PBES2 identifier or the PKCS #12 identifier, matching the scheme that encrypted the
    // data.
    algorithm.putOID(new ObjectIdentifier(scheme.startsWith("PBEWithHmac")
        ? "1.2.840.113549.1.5.13" : "1.2.840.113549.1.12.1.3"));
    // The cipher's parameter DER (salt, iteration count and, for PBES2, the KDF and IV) follows
    // the OID inside the AlgorithmIdentifier.
    algorithm.write(cipher.getParameters().getEncoded());
    DerOutputStream fields = new DerOutputStream();
    fields.write(DerValue.tag_Sequence, algorithm);
    fields.putOctetString(cipher.doFinal(data));
    DerOutputStream epki = new DerOutputStream();
    epki.write(DerValue.tag_Sequence, fields);
    return epki.toByteArray();
  }

  private static byte[] newKey()
      throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    // getEncoded of an RSA private key gives its PKCS #8 PrivateKeyInfo, the exact bytes the tool
    // must write back.
    return generator.generateKeyPair().getPrivate().getEncoded();
  }

  /** Runs the tool and returns what it printed. */
  private static String run(String... args)
  {
    PrintStream saved = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output goes to a buffer for the run only; finally restores the real System.out even if main
    // throws.
    System.setOut(new PrintStream(printed, true));
    try
    {
      epki2pki.main(args);
    }
    finally
    {
      System.setOut(saved);
    }
    return printed.toString();
  }

  // PBES2 (PBKDF2 with HMAC-SHA256, AES-256-CBC), as openssl pkcs8 -topk8 writes by default, and
  // the PKCS #12 scheme of openssl pkcs8 -topk8 -v1 PBE-SHA1-3DES.
  @ParameterizedTest
  @ValueSource(strings = { "PBEWithHmacSHA256AndAES_256", "PBEWithSHA1AndDESede" })
  void decryptsTheKeyAndRefusesAWrongPassword(String scheme, @TempDir Path dir)
      throws Exception
  {
    byte[] key = newKey();
    Path src = dir.resolve("key.epk");
    Files.write(src, encrypt(key, scheme, "secret"));

    Path out = dir.resolve("key.pki");
    // Arguments are source file, password and output file, in that order.
    String printed = run(src.toString(), "secret", out.toString());
    assertFalse(printed.contains("ERROR"), printed);
    assertTrue(printed.contains("privateKeyAlgorithm: RSA"), printed);
    // The written file must equal the original key byte for byte.
    assertArrayEquals(key, Files.readAllBytes(out));

    // in a JVM of its own, since the tool ends a failed run with System.exit(1)
    Path bad = dir.resolve("bad.pki");
    // The child uses the same JVM and class path, and its password "Secret" differs from the right
    // one only in case.
    Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), epki2pki.class.getName(), src.toString(), "Secret", bad.toString())
        .redirectErrorStream(true).start();
    printed = new String(tool.getInputStream().readAllBytes());
    // Exit code 1 and an ERROR line are expected, and no output file may be left behind.
    assertEquals(1, tool.waitFor(), printed);
    assertTrue(printed.contains("ERROR: "), printed);
    assertFalse(Files.exists(bad));
  }

  @Test
  void writesBase64TextWhenAsked(@TempDir Path dir)
      throws Exception
  {
    byte[] key = newKey();
    Path text = dir.resolve("key.b64");
    new PrivateKeyInfo(key).write(text.toString(), true);
    String written = new String(Files.readAllBytes(text), StandardCharsets.US_ASCII);
    // No line may be longer than the 76 characters MIME allows.
    assertTrue(written.lines().allMatch(line -> line.length() <= 76), written);
    // The MIME decoder skips line breaks, so the text decodes back to the original key.
    assertArrayEquals(key, Base64.getMimeDecoder().decode(written));
  }
}
