package com.ibm.security.tools;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

/**************************************************************
	dumpASN1 *************************
*******************************************************************************
This class takes a byte array known to contain a single ASN.1 object and attempts to print out
everything that goes to make up that ASN.1 object--tags, octets, sub-objects and their bytes,
and so on.  
*/

public final class dumpASN1 {
        /**
         * Sentinel meaning the length is not yet known. The first definite-length atom read
         * replaces it with its header size plus content length.
         */
        static final long LENGTH_MAGIC = 177545;
        public static boolean printDots = false;
        public static boolean doPure = false;
        /**
         * Counts the 'H' options. One prints each atom's header bytes; two or more also print
         * content bytes, up to 24 bytes in all.
         */
        private static int doDumpHeader = 0;
        public static int tryBSConstructed = 0, tryOSConstructed = 0;
        public static boolean extraOIDinfo = false;
        public static boolean doHexValues = false;
        public static boolean useStdin = false;
        /**
         * Start index set by a numeric option. Only the one-argument constructor uses it.
         */
        private static int offset = 0;
        public static boolean pd = false;
        public static int noErrors, noWarnings;
        /**
         * Static and shared, so setPrintStream redirects the output of every dumpASN1 instance.
         */
        public static PrintStream ps = System.out;
        public static dumpASN1OidList oidList;
        

        byte[] bytes;                  // gets set by the constructor to the byte array we're printing
        int bInd;                      // the index of our byte array we're at

public dumpASN1(byte[] b)
        throws IOException
{
    // The OID list and counters are static, so each new top-level dumper resets them for all
    // instances.
    this(b, offset);
    oidList = new dumpASN1OidList();
    noErrors = noWarnings = 0;
}

public dumpASN1(byte[] b, int bIndex)
{
        bytes = b;
        bInd = bIndex;
        if (pd) ps.print("***Inside dumpASN1 constructor. bytesIndex:" + bIndex);
}

public int printASN1()
        throws IOException
{
        // Returns how many bytes the last atom ran past the expected length, or 0.
        int bytesLeftOver = printASN1(0, LENGTH_MAGIC, false);
        if (!doPure)
            ps.print("\n" + noWarnings + " warning" + (noWarnings != 1 ? "s" : "")
                        + ", " + noErrors + " error" + (noErrors != 1 ? "s" : "") + ".");
        return bytesLeftOver;
}

public int printASN1(int level, long length, boolean isIndefinite)
        throws IOException
{
        int lastPos = bInd;
        int stage = 0;
        boolean foundEndOfIndefinite = false;
        int limit = 0;
        String s = "";
        String header = "";
        if (pd) ps.print("\n-> Entering Steam's printASN1.  level:" + level + " length:" + length);

// otherwise this would loop past the length of the OCTET STRING and clobber another atom.
        if (length == 0 && !isIndefinite)
                return 0;

        while (bInd < bytes.length)
        {
                if (pd) ps.print("\n Stream's printASN1: getting an dumpASN1Atom.  level:"+level+" bInd:"+bInd);
                dumpASN1Atom item = new dumpASN1Atom(bytes, bInd);
                bInd = item.getByteIndex();
                if (pd) ps.print("\n Stream's printASN1: back from getting an dumpASN1Atom.  level:"+level+" bInd:"+bInd);
                if (length == LENGTH_MAGIC && !item.indefinite)   // a tiny sentinel
                        length = item.headerSize + item.length;   // and don't depend on this (duh)
// do NOT break out of this loop yet, as we may be an NDEF atom and have to process stuff
// that appears after us, but we have to set up everything just in case.
                if (stage != 0)
                        stage--;
                if (item.tag == 0x0a)
                        stage = 2;
                if (doDumpHeader > 0)
                    dumpHeader(item);
                if (doPure)
                        foundEndOfIndefinite = !item.indefinite && (item.id | item.tag) == 0;
                else
                {
                        boolean print = true;
                        if (item.indefinite)
                                s = "NDEF";
                        else if ((item.id | item.tag) == 0)
                        {
                                foundEndOfIndefinite = true;
                                print = false;
                        }
                        else
                                if (doHexValues)
                                        // show this hex one in upper-case
                                        s = dumpASN1Atom.format(Long.toHexString(item.length).toUpperCase(), 4);
                                else
                                        s = dumpASN1Atom.format(item.length, 4);
                        if (print)
                        {
                            String s2;
                            if (doHexValues)
                                // show this hex one in upper-case'n'stuff
                                s2 = dumpASN1Atom.format(Integer.toHexString(lastPos).toUpperCase(), 4, '0');
                            else
                                s2 = dumpASN1Atom.format(lastPos, 4);
                            ps.print(s2 + " "
                                        + dumpASN1Atom.hexDigit(item.idOctet1)
                                        + " " + s + ": ");
                        }
                }
                if (!foundEndOfIndefinite)
                {
                        dumpASN1Atom.doIndent(level);
                        item.printASN1Object(level, stage);
                        bInd = item.getByteIndex();
                }
                if (pd) ps.print("\nStream's printASN1 back from item's printASN1Object. length: "+length+" lastPos: "+lastPos+"bInd:"+bInd);
                // length shrinks by the bytes consumed. E.g. length 10 and a 12-byte atom leave
                // -2, which is returned as 2 overrun bytes.
                length -= (bInd - lastPos);
                lastPos = bInd;
                if (pd) ps.print("\nUpdated.  Now                                        length: "+length+" lastPos: "+lastPos);
                // Definite lengths end when the count reaches zero. Indefinite ones ignore length
                // and end only on the end-of-contents marker.
                if (!isIndefinite ? length <= 0 : false)
                {
                        if (pd) ps.print("\n<- Exiting Stream's printASN1.  level:"+level+" bInd:"+bInd+" length:"+length);
                        return length < 0 ? (int)-length : 0;
                }
                else if (isIndefinite)
                {
        // indefinite values only terminate on a 'real' zero.
                        if (foundEndOfIndefinite)
                        {
                                if (pd) ps.print("\n<- Exiting Stream's printASN1. **isIndefinite** level:"+level+" bInd:"+bInd+" length:"+length);
                                return 0;
                        }
                }
        }
        // Running out of bytes returns 0 even when length was not used up.
        return 0;
}



// DUMPHEADER *************************************************************************************

/******
 void dumpHeader(dumpASN1Atom item)
<p>
dump this atom's header out on a fulla hex line.  If '-H' was given more than once then we also print out
enough of the atom's content bytes to fill 24 bytes in all.
**/

private void dumpHeader(dumpASN1Atom item)
{
        // E.g. a 2-byte header leaves room for 22 content bytes. For a definite-length atom this
        // is capped at its length.
        int rest = 24 - item.headerSize;             // cough up data, too?
        if (!doPure)
                ps.print("    ");
        ps.print("<" + dumpASN1Atom.hexDigit(item.header[0]));
        for (int h=1; h < item.headerSize; ++h)
                ps.print(" " + dumpASN1Atom.hexDigit(item.header[h]));
        if (rest > 0 && doDumpHeader > 1)
        {
                if (rest > item.length && !item.indefinite)        // another constraint learned.
                        rest = (int)item.length;
                rest = Math.min(rest, bytes.length - bInd);           // a truncated file has no more
                for (int i=0; i < rest; ++i)
                        ps.print(" " + dumpASN1Atom.hexDigit(bytes[bInd+i]));
        }
        ps.print(">\n");
}

public static void setOptions(String what)
        throws IOException
{
        boolean stillLooking = true;
                // this when given arguments in a string, like "DHX".  Leading '-' will already have been
                // thrown away by our caller.  A number in there will be taken as the offset of the first byte
                // of our object.
        int offs = 0;
        // Upper-casing makes the option letters case-insensitive.
        what = what.toUpperCase();
        try
        {
                // A string that is entirely a number sets the start offset, and no letters are
                // parsed, e.g. "16" gives offset 16. "16X" fails as a number and then throws on
                // the letter '1'.
                offs = Integer.valueOf(what).intValue();
                stillLooking = false; offset = offs;
        }
        catch (NumberFormatException nfe) {}
        if (stillLooking)
        for (int which=0; which < what.length() && stillLooking; ++which)
        {
                char c = what.charAt(which);
                switch (c)
                {
                        // a '-' means we wanna stop looking.
                        case '-':
                                stillLooking = false;
                                break;
                        case 'B':
                                tryBSConstructed++;
                                break;
                        case 'D':
                                printDots = true;
                                break;
                        case 'H':
                                ++doDumpHeader;
                                break;
                        case 'L':
                                extraOIDinfo = true;
                                break;
                        case 'O':
                                tryOSConstructed++;
                                break;
                        case 'P':
                                doPure = true;
                                break;
                        case 'X':
                                doHexValues = true;
                                break;
                        default:
                                throw new IOException("Unknown argument '" + c + "'.\n");
                }
        }
}
public int getByteIndex() {
        return bInd;
}

public void setPrintStream(PrintStream ostream) {
        ps = ostream;
}


public void test(String suffix)
        throws IOException {
        Random r = new Random();
        // The suffix is 0 to 9998, so repeated runs can overwrite earlier output files.
        int extension = r.nextInt(9999);
        System.out.print("\ndumpASN1.test.  Output in extension " + extension + "\n");     
        String javaName = suffix + "javaASN1." + extension;
        String byteName = suffix + "byteASN1." + extension;
        String hexName = suffix + "hexdASN1." + extension;
        CharacterEncoder encoder = new HexDumpEncoder();
        FileOutputStream hexdos = new FileOutputStream(hexName);
        PrintStream hexd = new PrintStream(hexdos);
        hexd.println("Encoding:");
        hexd.println(encoder.encodeBuffer(bytes));
        hexd.close();
        FileOutputStream bytedos = new FileOutputStream(byteName);
        try
        {
                bytedos.write(bytes);
        }
        finally
        {
                bytedos.close();
        }
        FileOutputStream javados = new FileOutputStream(javaName);
        PrintStream printStream = new PrintStream(javados);
        // Until the dump ends, all dumpASN1 output goes to this file; then the earlier stream is back.
        PrintStream saved = ps;
        setPrintStream(printStream);
        try
        {
                printASN1();
        }
        finally
        {
                setPrintStream(saved);
                javados.close();
        }
}

public static void main
(
	String args[]
)
	throws IOException
{
        // this could be argv[0], indicating a flag...
        int curArg = 0;
        // At least one argument must follow any option string, or indexing args throws.
        if (args[curArg].startsWith("-"))
                setOptions(args[curArg++].substring(1));
        // ok, done with that, we assume the rest is a file of bytes to load up.
        FileInputStream fIn = new FileInputStream(args[curArg]);
        byte[] b = new byte[fIn.available()];
        fIn.read(b);
        // yeah, we know, using new in this main() implies some issues maybe reentrancy.  so?
        // this is just a silly little command-line ad hoc main we run in isolation and then go away.
        dumpASN1 pASN = new dumpASN1(b);
        pASN.printASN1();
        // ok, don't worry about the FileInputStream...
}   // end main

} // end public class dumpASN1
