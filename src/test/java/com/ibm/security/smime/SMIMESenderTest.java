/*
 * Drives SMIMESender through each message form it writes (opaque signed, enveloped for three
 * cipher codes, detached multipart signed, certificates-only and a PKCS #10 request) and parses
 * each result back with SMIMEMessage or SMIMEMimeMessage to verify or decrypt it with
 * SMIMETestKeys' keys. Other tests cover the content type names without "x-", writing one file or
 * one numbered file per certificate address, delivery to a GreenMail SMTP server started on port
 * 25, and the refusals for a missing host, missing recipients or an address not in the recipient
 * certificates. Most tests start from sender(), which stores the text with a header.
 */
package com.ibm.security.smime;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.smime.jmail.SMIMEMimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class SMIMESenderTest
{
    /**
     * The decrypt checks expect this header before the text, as setMessageWithHeader stored it.
     */
    private static final String HEADER = "Content-Type: text/plain; charset=\"us-ascii\"\r\n\r\n";

    /**
     * JUnit gives each test a new empty directory here, so file names can repeat across tests.
     */
    @TempDir
    Path dir;

    private static SMIMESender sender(String text) throws Exception
    {
        SMIMESender s = new SMIMESender();
        s.setMessageWithHeader(text);
        return s;
    }

    private static SMIMEMimeMessage parse(byte[] bytes) throws Exception
    {
        // Parses the bytes as a mail message in the shared SMIMETestKeys session.
        return new SMIMEMimeMessage(SMIMETestKeys.session(), new ByteArrayInputStream(bytes));
    }

    private static String text(Data d) throws Exception
    {
        // ISO-8859-1 maps each byte to one character, so string comparisons here compare bytes
        // exactly.
        return new String(d.getData(), ISO_8859_1);
    }

    @Test
    void signGivesAMessageWhoseSignedDataVerifies() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        byte[] msg = sender("Hello, signed.").sign(alice.cert, "SHA256withRSA", alice.key);
        assertTrue(new String(msg, ISO_8859_1).startsWith(
            "Content-Type: application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n"));
        ContentInfo ci = new SMIMEMessage(msg, null).getContentInfo();
        assertTrue(ci.isSignedData());
        // With null content the signature is checked against the content embedded in the message;
        // other bytes must fail.
        assertTrue(((SignedData) ci.getContent()).verify(alice.cert, null));
        assertFalse(((SignedData) ci.getContent()).verify(alice.cert, "other".getBytes()));
    }

    @Test
    void encryptForEachCodeDecryptsForEveryRecipient() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMETestKeys bob = SMIMETestKeys.bob();
        // Codes 1 to 3 each select a cipher; each must give a message both recipients can open.
        for (int code = 1; code <= 3; code++)
        {
            SMIMESender s = sender("Secret " + code);
            s.setRecipientCertificate(new Certificate[] { alice.cert, bob.cert });
            byte[] msg = s.encrypt(code);
            assertTrue(new String(msg, ISO_8859_1).contains("Content-Description: S/MIME Encrypted Message\r\n"));
            ContentInfo ci = new SMIMEMessage(msg, null).getContentInfo();
            assertTrue(ci.isEnvelopedData());
            for (SMIMETestKeys k : new SMIMETestKeys[] { alice, bob })
            {
                // Each recipient decrypts the same message with only its own key and certificate.
                assertEquals(HEADER + "Secret " + code, text((Data) ci.decrypt(k.key, k.cert).getContent()));
            }
            // SMIMEMimeMessage takes smime-type=enveloped-data as enveloped.
            assertEquals(HEADER + "Secret " + code,
                text((Data) parse(msg).decrypt(bob.key, bob.cert).getContent()));
        }
        // Code 4, one past the last code used above, and code 0 are both refused.
        assertThrows(NoSuchAlgorithmException.class, () -> SMIME.getEncryptionAlgorithm(4));
        assertThrows(NoSuchAlgorithmException.class, () -> SMIME.getEncryptionKeySize(0));
    }

    @Test
    void signSignatureOnlyGivesAMultipartSignedThatVerifies() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        // SHA1 with the umlaut and sharp s puts bytes above 0x7F into the detached signed part.
        byte[] msg = sender("Gr\u00fc\u00dfe, detached.").signSignatureOnly(alice.cert, "SHA1withRSA", alice.key);
        SMIMEMimeMessage m = parse(msg);
        assertTrue(m.isSignedDataSignatureOnly());
        assertTrue(m.verify(alice.cert));
        // The default output never names application/pkcs7, unlike the output after
        // setSMIMEContentType(false) below.
        assertEquals(-1, new String(msg, ISO_8859_1).indexOf("application/pkcs7"));
    }

    @Test
    void setCertificateOnlyGivesCertsOnly() throws Exception
    {
        SMIMESender s = new SMIMESender();
        s.setCertificateOnly(new Certificate[] { SMIMETestKeys.alice().cert, SMIMETestKeys.bob().cert });
        Path file = dir.resolve("certs.eml");
        // The certificates-only message is not enveloped, so the explicit recipient is accepted.
        s.writeMailToFile(file.toString(), "me@example.com", "you@example.com", "Certificates");
        SMIMEMimeMessage m = parse(Files.readAllBytes(file));
        assertTrue(m.isSignedDataCertificateOnly());
        assertEquals("attachment; filename=\"smime.p7c\"", m.getHeader("Content-Disposition", null));
        SignedData sd = (SignedData) m.getContentInfo().getContent();
        // The SignedData carries certificates but no signer infos.
        assertTrue(sd.hasCertificatesOnly());
        assertFalse(sd.hasSignerInfos());
    }

    @Test
    void certificationRequestGivesAPkcs10Message() throws Exception
    {
        byte[] der = SMIMETestKeys.bobRequest();
        SMIMESender s = new SMIMESender(new CertificationRequest(der, null));
        Path file = dir.resolve("req.eml");
        s.writeMailToFile(file.toString(), "me@example.com", "ca@example.com", "Request");
        SMIMEMimeMessage m = parse(Files.readAllBytes(file));
        assertTrue(m.getContentType().startsWith("application/x-pkcs10; name=smime.p10"));
        assertTrue(m.isCertificationRequest());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.getCertificationRequest().encode(out);
        // The parsed request must re-encode to exactly the DER it was built from.
        assertEquals(new String(der, ISO_8859_1), new String(out.toByteArray(), ISO_8859_1));
    }

    @Test
    void setSMIMEContentTypeFalseWritesTheNamesWithoutX() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMESender s = sender("New names.");
        // false switches every message form to the names without "x-", checked below for signed,
        // detached and request messages.
        s.setSMIMEContentType(false);
        SMIMEMimeMessage signed = parse(s.sign(alice.cert, "SHA256withRSA", alice.key));
        assertTrue(signed.getContentType().startsWith("application/pkcs7-mime; smime-type=signed-data"));
        assertTrue(signed.isSignedData() && signed.verify(alice.cert));

        SMIMESender d = sender("New names, detached.");
        d.setSMIMEContentType(false);
        byte[] msg = d.signSignatureOnly(alice.cert, "SHA256withRSA", alice.key, false);
        assertEquals(-1, new String(msg, ISO_8859_1).indexOf("x-pkcs7"));
        SMIMEMimeMessage detached = parse(msg);
        assertTrue(detached.isSignedDataSignatureOnly() && detached.verify(alice.cert));

        SMIMESender r = new SMIMESender(new CertificationRequest(SMIMETestKeys.bobRequest(), null));
        r.setSMIMEContentType(false);
        Path file = dir.resolve("req.eml");
        // A null subject is accepted when writing to a file.
        r.writeMailToFile(file.toString(), "me@example.com", "ca@example.com", null);
        assertTrue(parse(Files.readAllBytes(file)).getContentType().startsWith("application/pkcs10;"));
    }

    @Test
    void writeMailToFileWritesFileForOneAddressAndNumberedFilesForCertificateAddresses() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMETestKeys bob = SMIMETestKeys.bob();
        SMIMESender one = sender("To one.");
        // The returned bytes are ignored; the sender keeps the signed message that writeMailToFile
        // then writes.
        one.sign(alice.cert, "SHA256withRSA", alice.key);
        Path single = dir.resolve("one.eml");
        one.writeMailToFile(single.toString(), "me@example.com", "carol@example.com", "One");
        // An explicit recipient gives exactly the named file, with no numbered copy.
        assertFalse(Files.exists(dir.resolve("one.eml.0")));
        SMIMEMimeMessage m = parse(Files.readAllBytes(single));
        assertEquals("<carol@example.com>", m.getHeader("To", null));
        assertTrue(m.verify(alice.cert));

        // No address given: alice's comes from EMAILADDRESS, bob's from the subject alternative name.
        SMIMESender two = sender("To two.");
        two.setRecipientCertificate(new Certificate[] { alice.cert, bob.cert });
        two.encrypt(2);
        Path several = dir.resolve("two.eml");
        // With a null recipient, one file per recipient certificate is written as name.0, name.1
        // in certificate order, and no file under the bare name.
        two.writeMailToFile(several.toString(), "me@example.com", null, "Two");
        assertFalse(Files.exists(several));
        SMIMETestKeys[] keys = { alice, bob };
        String[] to = { "<alice@example.com>", "<bob@example.com>" };
        for (int i = 0; i < 2; i++)
        {
            // File i belongs to keys[i], matching the order of the certificates given to
            // setRecipientCertificate.
            byte[] bytes = Files.readAllBytes(dir.resolve("two.eml." + i));
            assertTrue(new SMIMEMessage(bytes, null).getContentInfo().isEnvelopedData());
            SMIMEMimeMessage e = parse(bytes);
            assertEquals(to[i], e.getHeader("To", null));
            assertEquals(HEADER + "To two.", text((Data) e.decrypt(keys[i].key, keys[i].cert).getContent()));
        }
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void bothMailFormsDeliverToTheLocalServer() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMETestKeys bob = SMIMETestKeys.bob();
        GreenMail server = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        server.start();
        try
        {
            // Enveloped content, recipients from the certificates.
            SMIMESender enc = sender("By mail.");
            enc.setRecipientCertificate(new Certificate[] { alice.cert, bob.cert });
            enc.encrypt(3);
            enc.setMailhost("localhost");
            // A null recipient makes one delivery per certificate address, two messages here.
            enc.mail("me@example.com", null, "Encrypted");
            // A detached signature over bytes above 0x7F and a line of only ".", sent as given.
            byte[] signed = sender("Gr\u00fc\u00dfe.\r\n.\r\nEnd.").signSignatureOnly(alice.cert, "SHA256withRSA", alice.key);
            SMIMESender raw = new SMIMESender();
            raw.setMailhost("localhost");
            raw.mail(signed, "me@example.com", "carol@example.com", "Signed");
            // The server refuses an empty recipient.
            IOException refused = assertThrows(IOException.class, () -> raw.mail(signed, "me@example.com", "", "Nobody"));
            // The exception text carries the server's 501 reply to the empty recipient.
            assertTrue(refused.getMessage().contains(" 501 "), refused.getMessage());

            // Three messages are expected: two enveloped and one signed; the refused send adds
            // none. The wait is at most 10 seconds.
            assertTrue(server.waitForIncomingEmail(10000, 3));
            MimeMessage[] got = server.getReceivedMessages();
            Set<String> seen = new TreeSet<>();
            for (MimeMessage g : got)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                g.writeTo(out);
                SMIMEMimeMessage m = parse(out.toByteArray());
                String to = m.getHeader("To", null);
                seen.add(to);
                // Carol's message is the detached signed one; any other recipient got the
                // enveloped one.
                if (to.equals("<carol@example.com>"))
                {
                    assertTrue(m.isSignedDataSignatureOnly());
                    assertTrue(m.verify(alice.cert));
                }
                else
                {
                    SMIMETestKeys k = to.equals("<alice@example.com>") ? alice : bob;
                    assertEquals(HEADER + "By mail.", text((Data) m.decrypt(k.key, k.cert).getContent()));
                }
            }
            // The TreeSet sorts the recipients, so the check does not depend on arrival order.
            assertEquals("[<alice@example.com>, <bob@example.com>, <carol@example.com>]", seen.toString());
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void mailAndWriteMailToFileRefuseMissingHostRecipientsAndForeignAddresses() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMESender s = sender("Refused.");
        s.setRecipientCertificate(new Certificate[] { alice.cert });
        byte[] msg = s.encrypt(1);
        String file = dir.resolve("x.eml").toString();

        // Without a mail host, mail throws a PKCSException.
        assertThrows(PKCSException.class, () -> s.mail("me@example.com", "alice@example.com", "No host"));
        s.setMailhost("localhost");
        // The message is enveloped for alice only, so carol's address is refused both for the
        // stored message and for bytes passed in, by mail and by writeMailToFile.
        assertThrows(PKCSException.class, () -> s.mail(msg, "me@example.com", "carol@example.com", "Foreign"));
        assertThrows(PKCSException.class,
            () -> s.writeMailToFile(file, "me@example.com", "carol@example.com", null));
        assertThrows(PKCSException.class,
            () -> s.writeMailToFile(msg, file, "me@example.com", "carol@example.com", null));

        SMIMESender none = new SMIMESender();
        none.setMailhost("localhost");
        // No recipient certificates and a null recipient leave no address at all, which throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> none.mail(msg, "me@example.com", null, "Nobody"));
        assertThrows(IllegalArgumentException.class,
            () -> none.writeMailToFile(msg, file, "me@example.com", null, null));
        // None of the refused calls left a file behind.
        assertFalse(Files.exists(Path.of(file)));
        // A message without a PKCS #7 part cannot be wrapped.
        byte[] plain = "Content-Type: text/plain\r\n\r\nPlain.".getBytes(ISO_8859_1);
        // A message with no PKCS #7 part yields null content bytes, and building a sender from it
        // throws.
        assertNull(new SMIMEMessage(plain, null).getContentInfoBytes());
        assertThrows(IOException.class, () -> new SMIMESender(new SMIMEMessage(plain, null)));
        // A signed message is not enveloped, so any address is taken.
        SMIMESender signed = sender("Anyone.");
        byte[] signedMsg = signed.sign(alice.cert, "SHA256withRSA", alice.key);
        // Only enveloped messages tie recipients to certificates, so a signed message may go to
        // any address.
        signed.writeMailToFile(signedMsg, file, "me@example.com", "carol@example.com", null);
        assertTrue(Files.exists(Path.of(file)));
    }
}
