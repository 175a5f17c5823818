package com.ibm.security.tools;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ASN.1 atom of a byte array, as dumpASN1 prints it. The constructor reads the identifier
 * and length octets at an index; printASN1Object prints the type and the value, recursing into
 * constructed contents and, under options B and O, into BIT and OCTET STRINGs that hold
 * encapsulated ASN.1. Broken encodings get a line of their own and are counted in
 * dumpASN1.noErrors and dumpASN1.noWarnings.
 */
public class dumpASN1Atom
{
    private static final String[] UNIVERSAL =
    {
        null, "BOOLEAN", "INTEGER", "BIT STRING", "OCTET STRING", "NULL", "OBJECT IDENTIFIER",
        "ObjectDescriptor", "EXTERNAL", "REAL", "ENUMERATED", "EMBEDDED PDV", "UTF8String", "RELATIVE-OID",
        null, null, "SEQUENCE", "SET", "NumericString", "PrintableString", "T61String", "VideotexString",
        "IA5String", "UTCTime", "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString",
        "UniversalString", "CHARACTER STRING", "BMPString"
    };
    // content octets shown in hex before the rest is skipped
    private static final int MAX_HEX = 1024;
    private static final Pattern UTC_TIME =
        Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?(Z|[+-]\\d{4})");
    private static final Pattern GENERALIZED_TIME =
        Pattern.compile("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?(\\d\\d)?([.,]\\d+)?(Z|[+-]\\d{4})?");

    /** True for the indefinite-length form (length octet 80): the contents end with 00 00. */
    public boolean indefinite;
    /** Number of identifier and length octets. */
    public int headerSize;
    /** Number of content octets given by the length octets; 0 when indefinite. */
    public long length;
    /** Tag number: the low five bits of the first octet, or the value of the high-tag-number form. */
    public int tag;
    /** Class and constructed bits of the first identifier octet (mask E0). */
    public int id;
    /** The first identifier octet. */
    public byte idOctet1;
    /** The identifier and length octets as they stand in the data. */
    public byte[] header;

    private final byte[] bytes;
    private final int start;
    private final int contentStart;
    private int index;
    private String headerError;
    private String headerWarning;

    /**
     * Reads the identifier and length octets of the atom at index. A header that runs past the
     * end of the data, or that cannot be read, counts an error; the dump then stops after this
     * atom. Throws IOException when index is outside the data.
     */
    public dumpASN1Atom(byte[] bytes, int index)
        throws IOException
    {
        if (index < 0 || index >= bytes.length)
            throw new IOException("No ASN.1 atom at index " + index + " of " + bytes.length + " bytes");
        this.bytes = bytes;
        start = index;
        int i = readHeader(index);
        headerSize = i - index;
        header = Arrays.copyOfRange(bytes, index, i);
        contentStart = i;
        this.index = headerError == null ? i : bytes.length;
        if (headerError != null)
            dumpASN1.noErrors++;
        if (headerWarning != null)
            dumpASN1.noWarnings++;
    }

    /**
     * Returns the index after what has been consumed: after the header once constructed, after
     * the whole atom once printed.
     */
    public int getByteIndex()
    {
        return index;
    }

    /**
     * Prints the atom's type and value to dumpASN1.ps, the rest of a line that dumpASN1 began,
     * and for constructed and encapsulating atoms the inner atoms at level + 1 and a closing
     * brace. stage is 2 at an ENUMERATED and 1 at the atom after it; it is shown only in the
     * trace (option pd).
     */
    public void printASN1Object(int level, int stage)
        throws IOException
    {
        PrintStream ps = dumpASN1.ps;
        if (dumpASN1.pd)
            ps.print("\n***printASN1Object level:" + level + " stage:" + stage + " index:" + start + "\n");
        String name = typeName();
        if (headerError != null)
        {
            ps.print(name + "\n");
            newLine(level + 1);
            ps.print("Error: " + headerError + ".\n");
        }
        else if ((id & 0x20) != 0)
            printConstructed(name, level);
        else
            printPrimitive(name, level);
    }

    /**
     * Returns v as decimal digits, right-justified in width characters.
     */
    public static String format(long v, int width)
    {
        return format(String.valueOf(v), width, ' ');
    }

    /**
     * Returns s right-justified in width characters.
     */
    public static String format(String s, int width)
    {
        return format(s, width, ' ');
    }

    /**
     * Returns s right-justified in width characters, padded on the left with pad.
     */
    public static String format(String s, int width, char pad)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++)
            sb.append(pad);
        return sb.append(s).toString();
    }

    /**
     * Returns b as two upper-case hex digits.
     */
    public static String hexDigit(byte b)
    {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Prints the indentation of a nesting level to dumpASN1.ps: two characters a level, ". "
     * under option D, else blanks.
     */
    public static void doIndent(int level)
    {
        for (int i = 0; i < level; i++)
            dumpASN1.ps.print(dumpASN1.printDots ? ". " : "  ");
    }

    // Reads identifier and length octets from i; returns the index after them.
    private int readHeader(int i)
    {
        idOctet1 = bytes[i++];
        id = idOctet1 & 0xE0;
        tag = idOctet1 & 0x1F;
        if (tag == 0x1F)
        {
            tag = 0;
            int b;
            do
            {
                if (i >= bytes.length)
                {
                    headerError = "the identifier octets run past the end of the data";
                    return i;
                }
                if (tag >= 1 << 24)
                {
                    headerError = "the tag number is too large";
                    return i;
                }
                b = bytes[i++];
                tag = (tag << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        if (i >= bytes.length)
        {
            headerError = "the length octets are missing at the end of the data";
            return i;
        }
        int first = bytes[i++] & 0xFF;
        if (first == 0x80)
        {
            if ((id & 0x20) == 0)
                headerError = "a primitive encoding cannot have an indefinite length";
            else
                indefinite = true;
            return i;
        }
        if (first < 0x80)
        {
            length = first;
            return i;
        }
        int n = first & 0x7F;
        if (n > 8 || n > bytes.length - i)
        {
            headerError = n > 8 ? "a length of " + n + " octets is not supported"
                                : "the length octets run past the end of the data";
            return Math.min(i + n, bytes.length);
        }
        for (int k = 0; k < n; k++)
            length = (length << 8) | (bytes[i++] & 0xFF);
        if (length < 0)
        {
            headerError = "the length is too large";
            length = 0;
        }
        else if (length < 0x80 || bytes[i - n] == 0)
            headerWarning = "the length is not in its shortest form, as DER requires";
        return i;
    }

    private String typeName()
    {
        switch (id & 0xC0)
        {
            case 0x80:
                return "[" + tag + "]";
            case 0x40:
                return "[APPLICATION " + tag + "]";
            case 0xC0:
                return "[PRIVATE " + tag + "]";
            default:
                return tag < UNIVERSAL.length && UNIVERSAL[tag] != null ? UNIVERSAL[tag] : "[UNIVERSAL " + tag + "]";
        }
    }

    private void printConstructed(String name, int level)
        throws IOException
    {
        PrintStream ps = dumpASN1.ps;
        if (!indefinite && length == 0)
        {
            ps.print(name + " {}\n");
            report(level);
            return;
        }
        ps.print(name + " {\n");
        report(level);
        if (indefinite && skip(bytes, start, bytes.length) < 0)
            problem(level, "no end-of-contents octets before the end of the data", true);
        dumpASN1 inner = new dumpASN1(bytes, contentStart);
        int over = inner.printASN1(level + 1, length, indefinite);
        if (indefinite)
            index = inner.getByteIndex();
        else
        {
            // go on at the end the length gives, so the levels above stay as encoded
            index = (int) Math.min(contentStart + length, bytes.length);
            if (over > 0)
                problem(level, "the last atom inside runs " + count(over) + " past the end of this " + name, true);
        }
        newLine(level);
        ps.print("}\n");
    }

    private void printPrimitive(String name, int level)
        throws IOException
    {
        PrintStream ps = dumpASN1.ps;
        int c = contentStart;
        int len = (int) Math.min(length, bytes.length - c);
        index = c + len;
        if (len < length || (id & 0xC0) != 0)
        {
            // truncated, or not universal: the content as text when it is printable, else hex
            if (len > 0 && isText(c, len))
                ps.print(name + " '" + new String(bytes, c, len, StandardCharsets.ISO_8859_1) + "'\n");
            else
                printHex(name, level, c, len);
            report(level);
            return;
        }
        switch (tag)
        {
            case 1:
                if (len != 1)
                {
                    printHex(name, level, c, len);
                    problem(level, "a BOOLEAN has exactly one content octet", true);
                }
                else
                {
                    ps.print(name + (bytes[c] == 0 ? " FALSE\n" : " TRUE\n"));
                    if (bytes[c] != 0 && bytes[c] != (byte) 0xFF)
                        problem(level, "TRUE is not encoded as FF, as DER requires", false);
                }
                break;
            case 2:
            case 10:
                if (len == 0)
                {
                    ps.print(name + "\n");
                    problem(level, "an " + name + " has at least one content octet", true);
                    break;
                }
                if (len > 8)
                    printHex(name, level, c, len);
                else
                    ps.print(name + " " + new BigInteger(Arrays.copyOfRange(bytes, c, c + len)) + "\n");
                if (len > 1 && (bytes[c] == 0 && bytes[c + 1] >= 0 || bytes[c] == -1 && bytes[c + 1] < 0))
                    problem(level, "the " + name + " has a superfluous leading octet", false);
                break;
            case 3:
                printBitString(name, level, c, len);
                break;
            case 4:
                if (dumpASN1.tryOSConstructed > 0 && encapsulates(c, len))
                    printEncapsulated(name, level, c, len);
                else
                    printHex(name, level, c, len);
                break;
            case 5:
                if (len == 0)
                    ps.print(name + "\n");
                else
                {
                    printHex(name, level, c, len);
                    problem(level, "a NULL has no content octets", true);
                }
                break;
            case 6:
                printOid(name, level, c, len);
                break;
            case 7:
            case 12:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
                printString(name, level, c, len);
                break;
            case 23:
            case 24:
                printTime(name, level, c, len);
                break;
            default:
                printHex(name, level, c, len);
        }
        report(level);
    }

    private void printBitString(String name, int level, int c, int len)
        throws IOException
    {
        int unused = len == 0 ? 0 : bytes[c] & 0xFF;
        if (len == 0 || unused > 7 || (len == 1 && unused != 0))
        {
            printHex(name, level, c, len);
            problem(level, "the BIT STRING's first octet must count 0 to 7 unused bits", true);
        }
        else if (dumpASN1.tryBSConstructed > 0 && unused == 0 && encapsulates(c + 1, len - 1))
            printEncapsulated(name, level, c + 1, len - 1);
        else if (len <= 5)
        {
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < (len - 1) * 8 - unused; i++)
                bits.append((bytes[c + 1 + i / 8] >> (7 - i % 8)) & 1);
            dumpASN1.ps.print(name + " '" + bits + "'B\n");
        }
        else
            printHex(name + (unused == 0 ? "" : ", " + unused + " unused bits"), level, c + 1, len - 1);
    }

    private void printEncapsulated(String name, int level, int from, int len)
        throws IOException
    {
        dumpASN1.ps.print(name + ", encapsulates {\n");
        new dumpASN1(bytes, from).printASN1(level + 1, len, false);
        newLine(level);
        dumpASN1.ps.print("}\n");
    }

    private void printOid(String name, int level, int c, int len)
    {
        PrintStream ps = dumpASN1.ps;
        StringBuilder oid = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        boolean startOfArc = true;
        for (int i = c; i < c + len && oid != null; i++)
        {
            int b = bytes[i] & 0xFF;
            if (startOfArc && b == 0x80)
                oid = null;   // a leading 80 octet is not allowed
            else
            {
                v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
                startOfArc = (b & 0x80) == 0;
                if (startOfArc && oid.length() == 0)
                {
                    // the first subidentifier holds the first two arcs: 40 * x + y
                    int x = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    oid.append(x).append('.').append(v.subtract(BigInteger.valueOf(40 * x)));
                    v = BigInteger.ZERO;
                }
                else if (startOfArc)
                {
                    oid.append('.').append(v);
                    v = BigInteger.ZERO;
                }
            }
        }
        if (oid == null || len == 0 || !startOfArc)
        {
            printHex(name, level, c, len);
            problem(level, "this is not a valid OBJECT IDENTIFIER encoding", true);
            return;
        }
        if (dumpASN1.oidList == null)
            dumpASN1.oidList = new dumpASN1OidList();
        String dotted = oid.toString();
        String known = dumpASN1.oidList.getName(dotted);
        ps.print(name + " " + (known == null ? dotted : known + " (" + dotted + ")") + "\n");
        if (dumpASN1.extraOIDinfo && known != null)
        {
            newLine(level + 1);
            ps.print("(" + dumpASN1.oidList.getDescription(dotted) + ")\n");
        }
    }

    private void printString(String name, int level, int c, int len)
    {
        Charset cs = tag == 12 ? StandardCharsets.UTF_8
                   : tag == 30 ? StandardCharsets.UTF_16BE
                   : tag == 28 ? Charset.forName("UTF-32BE") : StandardCharsets.ISO_8859_1;
        String s;
        try
        {
            s = cs.newDecoder().decode(ByteBuffer.wrap(bytes, c, len)).toString();
        }
        catch (CharacterCodingException e)
        {
            printHex(name, level, c, len);
            problem(level, "the " + name + " is not valid " + cs.name(), true);
            return;
        }
        dumpASN1.ps.print(name + " '" + s.replaceAll("\\p{Cntrl}", ".") + "'\n");
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (tag == 19 && !(Character.isLetterOrDigit(ch) && ch < 0x80 || " '()+,-./:=?".indexOf(ch) >= 0)
                || tag == 22 && ch > 0x7F)
            {
                problem(level, "the " + name + " holds the character '" + ch + "', outside its set", false);
                break;
            }
        }
    }

    private void printTime(String name, int level, int c, int len)
    {
        String s = new String(bytes, c, len, StandardCharsets.ISO_8859_1);
        Matcher m = (tag == 23 ? UTC_TIME : GENERALIZED_TIME).matcher(s);
        String when = null;
        if (m.matches())
        {
            int year = Integer.parseInt(m.group(1));
            if (tag == 23)
                year += year < 50 ? 2000 : 1900;   // RFC 5280: YY below 50 is 20YY
            int minute = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
            int second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
            String fraction = tag == 24 && m.group(7) != null ? m.group(7) : "";
            String zone = m.group(tag == 23 ? 7 : 8);
            try
            {
                LocalDateTime t = LocalDateTime.of(year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                                                   Integer.parseInt(m.group(4)), minute, second);
                when = String.format("%04d-%02d-%02d %02d:%02d:%02d", t.getYear(), t.getMonthValue(),
                                     t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond())
                       + fraction + (zone == null ? " local time" : zone.equals("Z") ? " UTC" : " UTC" + zone);
            }
            catch (DateTimeException e)
            {
                when = null;
            }
        }
        dumpASN1.ps.print(name + " '" + s.replaceAll("\\p{Cntrl}", ".") + "'"
                          + (when == null ? "" : " (" + when + ")") + "\n");
        if (when == null)
            problem(level, "this is not a valid " + name, true);
    }

    // Prints name and the octets in hex: on the same line up to 16 octets, else 16 a line
    // below, at most MAX_HEX of them.
    private void printHex(String name, int level, int from, int len)
    {
        PrintStream ps = dumpASN1.ps;
        ps.print(name);
        if (len > 16)
            ps.print("\n");
        int shown = Math.min(len, MAX_HEX);
        for (int i = 0; i < shown; i += 16)
        {
            if (len > 16)
                newLine(level + 1);
            for (int j = i; j < Math.min(i + 16, shown); j++)
                ps.print((j > i || len <= 16 ? " " : "") + hexDigit(bytes[from + j]));
            if (len > 16)
                ps.print("\n");
        }
        if (len <= 16)
            ps.print("\n");
        if (len > shown)
        {
            newLine(level + 1);
            ps.print("[ Another " + count(len - shown) + " skipped ]\n");
        }
    }

    // Starts a line that continues the atom: blanks under the offset and length columns
    // (none under option P), then the indentation of level.
    private static void newLine(int level)
    {
        if (!dumpASN1.doPure)
            dumpASN1.ps.print("            : ");
        doIndent(level);
    }

    // Prints the header warning and a truncation error, if any.
    private void report(int level)
    {
        if (headerWarning != null)
        {
            newLine(level + 1);
            dumpASN1.ps.print("Warning: " + headerWarning + ".\n");
        }
        if (!indefinite && length > bytes.length - contentStart)
            problem(level, "the contents run " + count(length - (bytes.length - contentStart))
                           + " past the end of the data", true);
    }

    private static String count(long n)
    {
        return n + (n == 1 ? " byte" : " bytes");
    }

    private static void problem(int level, String text, boolean error)
    {
        if (error)
            dumpASN1.noErrors++;
        else
            dumpASN1.noWarnings++;
        newLine(level + 1);
        dumpASN1.ps.print((error ? "Error: " : "Warning: ") + text + ".\n");
    }

    private boolean isText(int from, int len)
    {
        for (int i = from; i < from + len; i++)
            if (bytes[i] < 0x20 || bytes[i] > 0x7E)
                return false;
        return true;
    }

    // True when the len octets at from are one or more whole atoms, none of them an end-of-contents.
    private boolean encapsulates(int from, int len)
    {
        int end = from + len;
        int i = from;
        while (i < end && i >= 0)
            i = bytes[i] == 0 ? -1 : skip(bytes, i, end);
        return len > 0 && i == end;
    }

    // Returns the index after the atom at i, if it ends by end; else -1.
    private static int skip(byte[] b, int i, int end)
    {
        if (i >= end)
            return -1;
        int first = b[i++] & 0xFF;
        if ((first & 0x1F) == 0x1F)
        {
            int octets = 0;
            do
            {
                if (i >= end || ++octets > 4)
                    return -1;
            } while ((b[i++] & 0x80) != 0);
        }
        if (i >= end)
            return -1;
        int lb = b[i++] & 0xFF;
        if (lb == 0x80)
        {
            if ((first & 0x20) == 0)
                return -1;
            while (i >= 0 && !(i + 2 <= end && b[i] == 0 && b[i + 1] == 0))
                i = skip(b, i, end);
            return i < 0 ? -1 : i + 2;
        }
        long len = lb;
        if (lb > 0x80)
        {
            int n = lb & 0x7F;
            if (n > 8 || n > end - i)
                return -1;
            len = 0;
            for (int k = 0; k < n; k++)
                len = (len << 8) | (b[i++] & 0xFF);
        }
        return len < 0 || len > end - i ? -1 : (int) (i + len);
    }
}
