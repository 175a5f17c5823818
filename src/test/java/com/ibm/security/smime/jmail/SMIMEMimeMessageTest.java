/*
 * Round-trips SMIMEMimeMessage through MIME bytes so that each assertion checks what a receiver
 * would parse, not the object that was built. A message is built and then signed, enveloped, set
 * to certificates only or set to a certification request. write serializes it and parse rebuilds
 * it from those bytes with the shared test keys and session. The checks cover signature
 * verification and tampering, decryption by each recipient, content types and charsets, and the
 * old and new application/pkcs7 type names. write, parse and twoParts are package-visible so
 * SMIMEMimeMultipartTest reuses them.
 */
package com.ibm.security.smime.jmail;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.Data;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.smime.SMIMETestKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

class SMIMEMimeMessageTest
{
    /**
     * Gives the exact wire form, headers and body, that parse reads back.
     */
    static byte[] write(MimeMessage m) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toByteArray();
    }

    static SMIMEMimeMessage parse(byte[] bytes) throws Exception
    {
        // Builds the message from a stream, which is the receiving side's path.
        return new SMIMEMimeMessage(SMIMETestKeys.session(), new ByteArrayInputStream(bytes));
    }

    /**
     * A two-part multipart holding "first part" and "second part", used as the multipart content
     * in several tests.
     */
    static MimeMultipart twoParts() throws Exception
    {
        MimeMultipart mp = new MimeMultipart();
        for (String t : new String[] { "first part", "second part" })
        {
            MimeBodyPart p = new MimeBodyPart();
            p.setText(t);
            mp.addBodyPart(p);
        }
        return mp;
    }

    /**
     * Encrypts for every given certificate, then writes and parses the message so the caller gets
     * the received form.
     */
    private static SMIMEMimeMessage encrypted(Object content, Certificate... to) throws Exception
    {
        SMIMEMimeMessage m = new SMIMEMimeMessage(SMIMETestKeys.session());
        m.setRecipientCertificate(to);
        m.encrypt(content, 2);
        return parse(write(m));
    }

    /** The message with the first occurrence of from in its DER body replaced by to. */
    private static byte[] tamper(byte[] msg, String from, String to)
    {
        // ISO-8859-1 maps each byte to one char and back unchanged, so binary DER survives the
        // String round trip.
        String s = new String(msg, ISO_8859_1);
        // Headers end at the first blank line; adding four skips the CRLF CRLF so body starts at
        // the Base64 text.
        int body = s.indexOf("\r\n\r\n") + 4;
        String der = new String(Base64.getMimeDecoder().decode(s.substring(body).trim()), ISO_8859_1);
        // Fails the test early if the text is absent, since otherwise nothing would be tampered
        // and a later assertFalse would test nothing.
        assertTrue(der.contains(from));
        // replaceFirst takes from as a regular expression; the digit strings passed here match
        // literally.
        byte[] changed = der.replaceFirst(from, to).getBytes(ISO_8859_1);
        // The original headers are kept and only the re-encoded body changes, so the result still
        // parses as the same kind of message.
        return (s.substring(0, body) + Base64.getMimeEncoder().encodeToString(changed) + "\r\n")
            .getBytes(ISO_8859_1);
    }

    @Test
    void signEachKindThenParseVerifiesAndATamperedCopyDoesNot() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        Data data = new Data(null);
        data.setData("Data to sign".getBytes(ISO_8859_1));
        // Four content kinds: a String, a byte array, a PKCS #7 Data object and a MimeMultipart;
        // each must produce a verifiable SignedData message.
        Object[] kinds = { "String to sign", "Bytes to sign".getBytes(ISO_8859_1), data, twoParts() };
        for (Object kind : kinds)
        {
            SMIMEMimeMessage m = new SMIMEMimeMessage(SMIMETestKeys.session());
            m.sign(kind, alice.cert, alice.key, "SHA256withRSA");
            byte[] bytes = write(m);
            SMIMEMimeMessage parsed = parse(bytes);
            assertTrue(parsed.isSignedData());
            assertEquals("attachment; filename=\"smime.p7m\"", parsed.getHeader("Content-Disposition", null));
            assertTrue(parsed.getContentInfo().isSignedData());
            assertTrue(parsed.verify(alice.cert));
            assertTrue(parsed.toString().contains("PKCS #7 SignedData message."));
        }
        SMIMEMimeMessage m = new SMIMEMimeMessage(SMIMETestKeys.session());
        m.sign("Pay 100 to Bob", alice.cert, alice.key, "SHA256withRSA");
        // Changing "100" to "900" inside the encoded content keeps the DER structure intact but
        // breaks the signature, so verify returns false instead of throwing.
        assertFalse(parse(tamper(write(m), "100", "900")).verify(alice.cert));
        // Verifying against other content bytes fails as well.
        assertFalse(m.verify(alice.cert, "Pay 900 to Bob".getBytes(ISO_8859_1)));
    }

    @Test
    void encryptEachKindThenParseDecryptsToTheContent() throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMETestKeys bob = SMIMETestKeys.bob();

        // Two recipients, so the loop below proves that each private key alone can open the same
        // message.
        SMIMEMimeMessage text = encrypted("Secret text", alice.cert, bob.cert);
        assertTrue(text.isEnvelopedData());
        assertEquals("S/MIME Encrypted Message", text.getDescription());
        for (SMIMETestKeys k : new SMIMETestKeys[] { alice, bob })
        {
            // The decrypted Data holds a complete MIME entity, headers included, so it is parsed
            // as a body part before the text is compared.
            byte[] plain = ((Data) text.decrypt(k.key, k.cert).getContent()).getData();
            assertEquals("Secret text", new MimeBodyPart(new ByteArrayInputStream(plain)).getContent());
        }

        SMIMEMimeMessage multi = encrypted(twoParts(), bob.cert);
        byte[] plain = ((Data) multi.decrypt(bob.key, bob.cert).getContent()).getData();
        // The multipart entity is parsed as a whole message with no session, and its content
        // yields the two original parts.
        MimeMultipart mp = (MimeMultipart) new MimeMessage((javax.mail.Session) null,
            new ByteArrayInputStream(plain)).getContent();
        assertEquals(2, mp.getCount());
        assertEquals("second part", mp.getBodyPart(1).getContent());

        SMIMEMimeMessage signed = new SMIMEMimeMessage(SMIMETestKeys.session());
        // A signed message as the content of an encryption: decrypting gives the bytes of the
        // whole signed message, which parse and verify again.
        signed.sign("Signed, then enveloped", alice.cert, alice.key, "SHA1withRSA");
        SMIMEMimeMessage both = encrypted(signed, bob.cert);
        SMIMEMimeMessage inner = parse(((Data) both.decrypt(bob.key, bob.cert).getContent()).getData());
        assertTrue(inner.isSignedData());
        assertTrue(inner.verify(alice.cert));

        // Only a recipient can open it; verify refuses enveloped data.
        assertThrows(PKCSException.class, () -> multi.decrypt(alice.key, alice.cert));
        assertThrows(PKCSException.class, () -> multi.verify(bob.cert));
    }

    @Test
    void encryptedTextAndPartsKeepTheirTypesAndCharset() throws Exception
    {
        SMIMETestKeys bob = SMIMETestKeys.bob();
        // Holds non-ASCII characters, so the text only survives if the charset parameter goes
        // through encryption with it.
        String text = "Gr\u00fc\u00dfe \u20ac 100";
        byte[] plain = ((Data) encrypted(text, bob.cert).decrypt(bob.key, bob.cert).getContent()).getData();
        MimeBodyPart entity = new MimeBodyPart(new ByteArrayInputStream(plain));
        // The message argument prints the actual type if the check fails.
        assertTrue(entity.getContentType().startsWith("text/plain; charset="), entity.getContentType());
        assertEquals(text, entity.getContent());

        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text);
        mp.addBodyPart(textPart);
        MimeBodyPart htmlPart = new MimeBodyPart();
        // A second part of another type shows that each part keeps its own Content-Type inside the
        // encrypted multipart.
        htmlPart.setContent("<p>Hello</p>", "text/html");
        mp.addBodyPart(htmlPart);
        plain = ((Data) encrypted(mp, bob.cert).decrypt(bob.key, bob.cert).getContent()).getData();
        MimeMultipart parts = (MimeMultipart) new MimeBodyPart(new ByteArrayInputStream(plain)).getContent();
        assertEquals(text, parts.getBodyPart(0).getContent());
        assertTrue(parts.getBodyPart(1).isMimeType("text/html"), parts.getBodyPart(1).getContentType());
    }

    @Test
    void certificateOnlyAndCertificationRequestParseBack() throws Exception
    {
        SMIMEMimeMessage certs = new SMIMEMimeMessage(SMIMETestKeys.session());
        // Certificate-only SignedData with both certificates and no signer.
        certs.setCertificateOnly(new Certificate[] { SMIMETestKeys.alice().cert, SMIMETestKeys.bob().cert });
        SMIMEMimeMessage parsedCerts = parse(write(certs));
        assertTrue(parsedCerts.isSignedDataCertificateOnly());
        // A certificate-only message is not reported as ordinary signed data.
        assertFalse(parsedCerts.isSignedData());
        ContentInfo ci = parsedCerts.getContentInfo();
        assertTrue(ci.isSignedData() && ((SignedData) ci.getContent()).hasCertificatesOnly());

        byte[] der = SMIMETestKeys.bobRequest();
        SMIMEMimeMessage req = new SMIMEMimeMessage(SMIMETestKeys.session());
        // Selects the new type names before the request is set, so the parsed Content-Type begins
        // with application/pkcs10.
        req.setSMIMEContentType(false);
        req.setCertificationRequest(new CertificationRequest(der, null));
        SMIMEMimeMessage parsedReq = parse(write(req));
        assertTrue(parsedReq.isCertificationRequest());
        assertTrue(parsedReq.getContentType().startsWith("application/pkcs10"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parsedReq.getCertificationRequest().encode(out);
        // Re-encoding the parsed request gives back the exact DER keytool wrote, byte for byte.
        assertArrayEquals(der, out.toByteArray());
        // Once a certification request is set, turning the same message into certificate-only
        // content is refused.
        assertThrows(PKCSException.class,
            () -> req.setCertificateOnly(new Certificate[] { SMIMETestKeys.alice().cert }));
    }

    @Test
    void envelopedTypeIsTakenWithOrWithoutSmimeTypeAndNewNamesParse() throws Exception
    {
        SMIMETestKeys bob = SMIMETestKeys.bob();
        SMIMEMimeMessage m = new SMIMEMimeMessage(SMIMETestKeys.session());
        // With false the encrypted message uses application/pkcs7-mime with
        // smime-type=enveloped-data and name smime.p7m, as the assertion below spells out.
        m.setSMIMEContentType(false);
        m.setRecipientCertificate(new Certificate[] { bob.cert });
        m.encrypt("New names", 1);
        SMIMEMimeMessage parsed = parse(write(m));
        ContentType type = new ContentType(parsed.getContentType());
        assertEquals("application/pkcs7-mime enveloped-data smime.p7m", type.getBaseType() + " "
            + type.getParameter("smime-type") + " " + type.getParameter("name"));
        assertTrue(parsed.isEnvelopedData());
        // The older x-pkcs7-mime type without any smime-type parameter is still taken as enveloped
        // data and still decrypts.
        parsed.setHeader("Content-Type", "application/x-pkcs7-mime; name=\"smime.p7m\"");
        assertTrue(parsed.isEnvelopedData());
        assertTrue(parsed.decrypt(bob.key, bob.cert).isData());
        // An explicit smime-type other than enveloped-data overrides the base type, and decrypt
        // then throws.
        parsed.setHeader("Content-Type", "application/pkcs7-mime; smime-type=signed-data");
        assertFalse(parsed.isEnvelopedData());
        assertThrows(PKCSException.class, () -> parsed.decrypt(bob.key, bob.cert));
    }
}
