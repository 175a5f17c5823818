/*
 * Runs the dumpASN1 tool's main on DER written to temporary files and compares the printed text.
 * The tool keeps its option flags, output stream, offset and error count in static fields, so run
 * resets them and swaps the output stream before every call. Assertions that read noErrors
 * therefore see the count from the latest run only. The tests cover the offset, tag and length
 * columns, options, indefinite lengths, truncated input and the warnings and errors raised on
 * badly encoded values.
 */
package com.ibm.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * dumpASN1 [-OPTIONS] FILE: the structure of a DER/BER file with each atom's type and value.
 */
class DumpASN1Test
{
    /**
     * JUnit injects one temporary directory into this static field for all tests of the class.
     */
    @TempDir
    static Path dir;

    // SEQUENCE { SEQUENCE(indefinite) { INTEGER 5 } INTEGER 7 }
    private static final byte[] NESTED_INDEFINITE = HexFormat.of().parseHex("300a30800201050000020107");

    /** Runs dumpASN1.main on der with the option string (or none), with the statics reset; returns ps. */
    private static String run(byte[] der, String options)
        throws Exception
    {
        // Options stay set in static fields from one call to the next, so each run starts from the
        // defaults.
        dumpASN1.printDots = dumpASN1.doPure = dumpASN1.extraOIDinfo = dumpASN1.doHexValues = false;
        dumpASN1.tryBSConstructed = dumpASN1.tryOSConstructed = 0;
        // These two fields are not public, so they are reset to 0 through reflection.
        for (String name : new String[] { "doDumpHeader", "offset" })
        {
            Field f = dumpASN1.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        // Each call writes a new file, so runs never read each other's input.
        Path file = Files.createTempFile(dir, "in", ".der");
        Files.write(file, der);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = dumpASN1.ps;
        // Output is captured as UTF-8 with autoflush; the finally block puts the old stream back
        // even when main throws, as it does for an unknown option.
        dumpASN1.ps = new PrintStream(out, true, "UTF-8");
        try
        {
            // Option letters travel together in one argument such as "-LB".
            dumpASN1.main(options == null ? new String[] { file.toString() }
                                          : new String[] { options, file.toString() });
        }
        finally
        {
            dumpASN1.ps = old;
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void dumpsGeneratedPublicKey()
        throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) kpg.generateKeyPair().getPublic();
        String out = run(key.getEncoded(), "-LB");

        // A 1024-bit RSA SubjectPublicKeyInfo: a 3-byte header and 159 content bytes, the key in a
        // BIT STRING at offset 18, and a 129-byte modulus (a 00 sign octet plus 128 bytes) at
        // offset 25.
        assertTrue(out.startsWith("   0 30  159: SEQUENCE {\n"
            + "   3 30   13:   SEQUENCE {\n"
            + "   5 06    9:     OBJECT IDENTIFIER rsaEncryption (1.2.840.113549.1.1.1)\n"
            + "            :       (RSA public key (PKCS #1))\n"
            + "  16 05    0:     NULL\n"
            + "            :   }\n"
            + "  18 03  141:   BIT STRING, encapsulates {\n"
            + "  22 30  137:     SEQUENCE {\n"
            + "  25 02  129:       INTEGER\n"), out);
        assertTrue(out.endsWith("\n 157 02    3:       INTEGER 65537\n"
            + "            :     }\n            :   }\n            : }\n\n0 warnings, 0 errors."), out);
        // the hex lines under the modulus INTEGER are its 129 content octets
        StringBuilder hex = new StringBuilder();
        // Hex lines under the modulus share a 22-character prefix of spaces and a colon;
        // substring(22) removes it before the spaces between bytes are dropped.
        for (String line : out.split("\n"))
            if (line.matches("            :         [0-9A-F ]+"))
                hex.append(line.substring(22).replace(" ", ""));
        // Both values are read as two's-complement bytes and the dumped hex keeps the leading 00,
        // so a match shows that no content octet was lost or reordered.
        assertEquals(new BigInteger(key.getModulus().toByteArray()), new BigInteger(HexFormat.of().parseHex(hex)));
    }

    @Test
    void pureOutputClosesIndefiniteLengths()
        throws Exception
    {
        // -P prints bare structure without offsets or a summary line, and closes the indefinite
        // SEQUENCE with a brace like a definite one.
        assertEquals("SEQUENCE {\n  SEQUENCE {\n    INTEGER 5\n  }\n  INTEGER 7\n}\n", run(NESTED_INDEFINITE, "-P"));
        // The default form shows NDEF for the indefinite length and hides the end-of-contents
        // octets, so INTEGER 7 appears at offset 9.
        assertEquals("   0 30   10: SEQUENCE {\n"
            + "   2 30 NDEF:   SEQUENCE {\n"
            + "   4 02    1:     INTEGER 5\n"
            + "            :   }\n"
            + "   9 02    1:   INTEGER 7\n"
            + "            : }\n\n0 warnings, 0 errors.", run(NESTED_INDEFINITE, null));
    }

    @Test
    void truncatedInputCountsErrors()
        throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        byte[] der = kpg.generateKeyPair().getPublic().getEncoded();
        // a cut inside a header, inside a length and inside the contents is an error and no exception,
        // also when the header dump shows content bytes
        for (int n : new int[] { 1, 2, 40 })
        {
            String out = run(Arrays.copyOf(der, n), "-BHH");
            // The summary uses the singular "error." only when exactly one error was counted.
            assertTrue(dumpASN1.noErrors > 0 && out.endsWith(" " + dumpASN1.noErrors
                + (dumpASN1.noErrors == 1 ? " error." : " errors.")), n + " bytes:\n" + out);
        }
        // The BIT STRING's contents start at 21, so 30 bytes leave 9 of its 141 octets and 141 - 9
        // = 132 are missing.
        String out = run(Arrays.copyOf(der, 30), null);
        assertTrue(out.contains("  18 03  141:   BIT STRING 00 30 81 89 02 81 81 00 ")
            && out.contains("Error: the contents run 132 bytes past the end of the data."), out);
        // an indefinite length without its end-of-contents octets
        out = run(HexFormat.of().parseHex("3080020105"), null);
        assertTrue(out.contains("   0 30 NDEF: SEQUENCE {\n"
            + "            :   Error: no end-of-contents octets before the end of the data.\n"
            + "   2 02    1:   INTEGER 5\n"), out);
        // The missing end-of-contents octets are the only error in this last run.
        assertEquals(1, dumpASN1.noErrors);
    }

    @Test
    void unknownOptionStops()
    {
        // L is accepted and Q is not; main throws instead of printing a dump.
        IOException e = assertThrows(IOException.class, () -> run(NESTED_INDEFINITE, "-LQ"));
        assertTrue(e.getMessage().startsWith("Unknown argument 'Q'"), e.getMessage());
    }

    @Test
    void optionsChangeTheOutput()
        throws Exception
    {
        // SEQUENCE { OCTET STRING { INTEGER 5 } INTEGER 65537 }
        byte[] der = HexFormat.of().parseHex("300a0403020105020301000100");
        assertTrue(run(der, null).contains("   2 04    3:   OCTET STRING 02 01 05\n   7 02    3:   INTEGER 65537\n"));
        assertTrue(run(der, "-O").contains("   2 04    3:   OCTET STRING, encapsulates {\n"
            + "   4 02    1:     INTEGER 5\n            :   }\n"));
        assertTrue(run(der, "-D").contains("   7 02    3: . INTEGER 65537\n            : }\n"));
        // -X prints offsets and lengths in hexadecimal, so the length 10 appears as A.
        assertTrue(run(der, "-X").startsWith("0000 30    A: SEQUENCE {\n0002 04    3:"));
        assertTrue(run(der, "-H").contains("    <02 03>\n   7 02    3:   INTEGER 65537\n"));
        // -H shows only the header octets, and -HH also shows the contents.
        assertTrue(run(der, "-HH").contains("    <02 03 01 00 01>\n   7 02    3:   INTEGER 65537\n"));
        // With -7 the dump begins at byte 7, so only the last INTEGER is printed at depth zero.
        assertTrue(run(der, "-7").startsWith("   7 02    3: INTEGER 65537\n\n0 warnings"));
        assertEquals("SEQUENCE {\n  OCTET STRING 02 01 05\n  INTEGER 65537\n}\n", run(der, "-P"));
    }

    @Test
    void valuesAndEncodingFaults()
        throws Exception
    {
        // Everything sits inside one indefinite SEQUENCE closed by the trailing 0000, so every
        // value prints at the same depth and a single summary counts all faults.
        String out = run(HexFormat.of().parseHex("3080"
            + "0101ff" + "010101" + "01020000"                          // BOOLEAN: DER, non-DER TRUE, length 2
            + "0202ff7f" + "02020005" + "0a0103" + "050100"             // INTEGER -129, 5 with a spare octet
            + "060388370106022a80"                                      // OID 2.999.1, OID cut in an arc
            + "130341" + "2a42" + "0c02c3a9" + "0c01ff" + "1e04005400e9"  // strings
            + "170d3439313233313233353935395a" + "170d3530303130313030303030305a"
            + "180f32303233303233303132303030305a"                     // 30 February
            + "030205a0" + "03020800" + "9f1f0141" + "bf810000" + "308103020105" + "0000"), null);
        // The two UTCTime lines show the century rule: years 49 and below map to 20xx, and 50 and
        // above map to 19xx.
        for (String line : new String[] {
            "BOOLEAN TRUE\n", "Warning: TRUE is not encoded as FF", "Error: a BOOLEAN has exactly one",
            "INTEGER -129\n", "Warning: the INTEGER has a superfluous leading octet",
            "ENUMERATED 3\n", "Error: a NULL has no content octets", "OBJECT IDENTIFIER 2.999.1\n",
            "OBJECT IDENTIFIER 2A 80\n", "Error: this is not a valid OBJECT IDENTIFIER",
            "Warning: the PrintableString holds the character '*'", "UTF8String 'é'\n",
            "Error: the UTF8String is not valid UTF-8", "BMPString 'Té'\n",
            "UTCTime '491231235959Z' (2049-12-31 23:59:59 UTC)", "UTCTime '500101000000Z' (1950-01-01 00:00:00 UTC)",
            "Error: this is not a valid GeneralizedTime", "BIT STRING '101'B\n", "Error: the BIT STRING's first octet",
            "[31] 'A'\n", "[128] {}\n", "Warning: the length is not in its shortest form" })
            assertTrue(out.contains(line), line + " in\n" + out);
        // Four warnings (non-FF TRUE, extra leading INTEGER octet, '*' in a PrintableString,
        // long-form length 81 03) and six errors (BOOLEAN length, NULL contents, OID, UTF-8,
        // GeneralizedTime, BIT STRING first octet).
        assertTrue(out.endsWith("\n4 warnings, 6 errors."), out);
    }
}
