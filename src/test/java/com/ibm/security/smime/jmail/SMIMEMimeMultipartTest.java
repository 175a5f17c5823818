/*
 * Checks detached signatures built with SMIMEMimeMultipart, where the content travels in clear
 * beside a signature part. signAndParse signs, places the multipart in an SMIMEMimeMessage and
 * round-trips it with SMIMEMimeMessageTest's write and parse. The boolean passed to
 * setSMIMEContentType picks the older x-pkcs7 or the newer pkcs7 type names, and the tests confirm
 * each choice in the protocol parameter and the signature part. The two data source classes
 * rebuild a multipart from a raw body and its Content-Type, and each accepts only bodies that use
 * its own names.
 */
package com.ibm.security.smime.jmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.smime.SMIMETestKeys;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

class SMIMEMimeMultipartTest
{
    /** Signs content signature-only, sets it as a message's content, writes and parses it. */
    private static SMIMEMimeMessage signAndParse(Object content, boolean oldTypes) throws Exception
    {
        SMIMETestKeys alice = SMIMETestKeys.alice();
        SMIMEMimeMultipart mm = new SMIMEMimeMultipart();
        // true gives the x-pkcs7 names and false the pkcs7 names, as the tests below assert.
        mm.setSMIMEContentType(oldTypes);
        mm.signSignatureOnly(content, alice.cert, alice.key, "SHA256withRSA");
        SMIMEMimeMessage m = new SMIMEMimeMessage(SMIMETestKeys.session());
        // saveChanges updates the headers, including the multipart boundary, from the new content
        // before the message is written.
        m.setContent(mm);
        m.saveChanges();
        return SMIMEMimeMessageTest.parse(SMIMEMimeMessageTest.write(m));
    }

    private static byte[] body(SMIMEMimeMessage m) throws Exception
    {
        // The raw stream gives the body bytes as they were received; try-with-resources closes it.
        try (InputStream in = m.getRawInputStream())
        {
            return in.readAllBytes();
        }
    }

    @Test
    void signSignatureOnlyOfTextAndMultipartParsesAndVerifies() throws Exception
    {
        for (Object content : new Object[] { "Signed text", SMIMEMimeMessageTest.twoParts() })
        {
            SMIMEMimeMessage parsed = signAndParse(content, true);
            assertTrue(parsed.isSignedDataSignatureOnly());
            ContentType type = new ContentType(parsed.getContentType());
            assertEquals("application/x-pkcs7-signature", type.getParameter("protocol"));
            // micalg is compared case-insensitively; SHA256withRSA gives sha256.
            assertEquals("sha256", type.getParameter("micalg").toLowerCase());
            MimeMultipart parts = (MimeMultipart) parsed.getContent();
            // Part 0 is the signed content and part 1 the signature.
            assertEquals("S/MIME Cryptographic Signature", parts.getBodyPart(1).getDescription());
            assertTrue(parsed.verify(SMIMETestKeys.alice().cert));
            // The signature covers the original content only, so verifying it against other bytes
            // fails.
            assertFalse(parsed.verify(SMIMETestKeys.alice().cert, "other content".getBytes()));
        }
    }

    @Test
    void newNamesWithSetSMIMEContentTypeFalse() throws Exception
    {
        SMIMEMimeMessage parsed = signAndParse("New names", false);
        assertEquals("application/pkcs7-signature",
            new ContentType(parsed.getContentType()).getParameter("protocol"));
        MimeMultipart parts = (MimeMultipart) parsed.getContent();
        assertTrue(parts.getBodyPart(1).isMimeType("application/pkcs7-signature"));
        assertTrue(parsed.isSignedDataSignatureOnly() && parsed.verify(SMIMETestKeys.alice().cert));
    }

    @Test
    void dataSourcesOverASignedBodyShowItsContentInfo() throws Exception
    {
        SMIMEMimeMessage oldMsg = signAndParse("Old names body", true);
        // Needs the exact raw body and its Content-Type, since the boundary in the type splits the
        // parts.
        PKCS7MimeDataSource ds = new PKCS7MimeDataSource(body(oldMsg), oldMsg.getContentType());
        assertTrue(ds.getContentInfo().isSignedData());
        assertTrue(((SignedData) ds.getContentInfo().getContent()).hasSignerInfos());
        // The multipart built from the source has two parts, the content and the signature.
        SMIMEMimeMultipart mm = new SMIMEMimeMultipart(ds);
        assertEquals(2, mm.getCount());
        assertEquals("SMIMEMimeMultipart:  " + ds.getContentInfo(), mm.toString());
        assertTrue(mm.getSMIMEContentType());
        // A multipart that already holds a received signature cannot be signed a second time.
        assertThrows(PKCSException.class,
            () -> mm.signSignatureOnly("again", SMIMETestKeys.alice().cert, SMIMETestKeys.alice().key,
                "SHA1withRSA"));

        SMIMEMimeMessage newMsg = signAndParse("New names body", false);
        SMIMEMimeMultipart nm = new SMIMEMimeMultipart(
            new PKCS7NewMimeDataSource(body(newMsg), newMsg.getContentType()), null);
        assertFalse(nm.getSMIMEContentType());
        assertFalse(nm.toString().contains("Does not contain"));

        // Each source takes only its own protocol names, and only a two-part signed body.
        assertThrows(MessagingException.class,
            () -> new PKCS7MimeDataSource(body(newMsg), newMsg.getContentType()));
        assertThrows(MessagingException.class,
            () -> new PKCS7NewMimeDataSource(body(oldMsg), oldMsg.getContentType()));
        // A body whose Content-Type is not multipart/signed is rejected even when it came from a
        // signed message.
        assertThrows(MessagingException.class,
            () -> new PKCS7MimeDataSource(body(oldMsg), "multipart/mixed; boundary=x"));
    }
}
